/*
 * Computes OWASP security measures on the compute engine for each component, but only when the
 * enabled setting is true and the license checker reports evaluation, licensed or supported.
 * computeResource loads severity weights into shared instance state and keeps unresolved,
 * non-hotspot issues that carry a tag containing "owasp-a". It then sends files to computeFile and
 * directories, modules, projects, views and subviews to computeTopLevel. Files derive every
 * measure from their own issues, while higher levels mostly sum their children's stored measures
 * and add their own issues. computeOwaspWeight reads the weights field, so it must run only after
 * computeResource has set it.
 */
package com.zalrolin.sonar.plugins.security;

import com.zalrolin.licenser.checker.LicenseChecker;
import com.zalrolin.licenser.common.data.LicenseStatus;
import com.zalrolin.sonar.plugins.security.util.SecurityUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.ce.measure.Component;
import org.sonar.api.ce.measure.Issue;
import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.rules.RuleFinder;
import org.sonar.api.rules.RuleType;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Compute OWASP measures
 *
 */
public class OwaspMeasureComputer implements MeasureComputer {

    private static final Logger LOG = Loggers.get(OwaspMeasureComputer.class);

    /**
     * Weight per mapped severity, read from settings on each computeResource call; it is null
     * until the first call and is overwritten for each component.
     */
    private Map<String, Integer> owaspWeights;
    /**
     * The five severity names used as map keys; both counting and weighting walk this array, so
     * the two stay aligned.
     */
    private final static String[] SEVERITIES = {"INFO", "MINOR", "MAJOR", "CRITICAL", "BLOCKER"};

    private RuleFinder ruleFinder;

    public OwaspMeasureComputer(RuleFinder ruleFinder) {
        this.ruleFinder = ruleFinder;
    }

    @Override
    public MeasureComputerDefinition define(MeasureComputerDefinitionContext defContext) {
        // Inputs are the core lines-of-code and severity counts; outputs are the eleven OWASP
        // metrics. The platform rejects addMeasure for any key not declared here.
        return defContext.newDefinitionBuilder()
                .setInputMetrics(
                        CoreMetrics.NCLOC_KEY,
                        CoreMetrics.BLOCKER_VIOLATIONS_KEY,
                        CoreMetrics.CRITICAL_VIOLATIONS_KEY,
                        CoreMetrics.MAJOR_VIOLATIONS_KEY,
                        CoreMetrics.MINOR_VIOLATIONS_KEY,
                        CoreMetrics.INFO_VIOLATIONS_KEY)
                .setOutputMetrics(
                        OwaspSecurityMetrics.OWASP_FACTOR_RISK.getKey(),
                        OwaspSecurityMetrics.OWASP_TECHNICAL_DEBT.getKey(),
                        OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey(),
                        OwaspSecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey(),
                        OwaspSecurityMetrics.OWASP_WEIGHT.getKey(),
                        OwaspSecurityMetrics.OWASP_RATING.getKey(),
                        OwaspSecurityMetrics.OWASP_BLOCKER_VIOLATIONS.getKey(),
                        OwaspSecurityMetrics.OWASP_CRITICAL_VIOLATIONS.getKey(),
                        OwaspSecurityMetrics.OWASP_MAJOR_VIOLATIONS.getKey(),
                        OwaspSecurityMetrics.OWASP_MINOR_VIOLATIONS.getKey(),
                        OwaspSecurityMetrics.OWASP_INFO_VIOLATIONS.getKey()
                ).build();
    }

    @Override
    public void compute(MeasureComputerContext context) {

        // parseBoolean yields true only for "true" in any letter case; a missing setting gives
        // null and therefore false, so the plugin stays off unless it is set.
        boolean enabled = Boolean.parseBoolean(context.getSettings().getString("zalrolinSecurity.enabled"));

        LOG.debug("Running Security Assessment OWASP...");

        if (enabled) {

            LOG.debug("Checking license status...");

            // The license lookup is keyed by the domain stored in this setting.
            String targetDomain = context.getSettings().getString("zalrolinSecurity.license_cert.secured");
            LicenseStatus licenseStatus = LicenseChecker.getLicenseStatus(targetDomain);
            String statusStr = licenseStatus.name();

            // Only these three statuses lead to computation; any other status just logs its name
            // and leaves the component without OWASP measures.
            if (licenseStatus.equals(LicenseStatus.EVALUATION)
                    || licenseStatus.equals(LicenseStatus.LICENSED)
                    || licenseStatus.equals(LicenseStatus.SUPPORTED)) {

                LOG.debug("License is valid and plugin is enabled.");
                computeResource(context);

            } else {
                LOG.debug("Security Assessment plugin is enabled but license status is not valid: {}", statusStr);

            }

        } else {
            LOG.debug("Security Assessment plugin is disabled.");

        }
    }

    /**
     * For a single file: counts issues per severity and stores the five counters, their total and
     * the weighted sum. It then derives factor risk from the file's lines of code, along with
     * density, technical debt and rating. No child measures are read here.
     */
    public void computeFile(MeasureComputerContext context, List<? extends Issue> issues) {

        // compute OWASP violations (by severity)
        Map<String, Integer> issuesBySeverity = computeOwaspIssues(issues);

        // store Owasp metrics.
        context.addMeasure(OwaspSecurityMetrics.OWASP_BLOCKER_VIOLATIONS.getKey(), issuesBySeverity.get("BLOCKER"));
        context.addMeasure(OwaspSecurityMetrics.OWASP_CRITICAL_VIOLATIONS.getKey(), issuesBySeverity.get("CRITICAL"));
        context.addMeasure(OwaspSecurityMetrics.OWASP_MAJOR_VIOLATIONS.getKey(), issuesBySeverity.get("MAJOR"));
        context.addMeasure(OwaspSecurityMetrics.OWASP_MINOR_VIOLATIONS.getKey(), issuesBySeverity.get("MINOR"));
        context.addMeasure(OwaspSecurityMetrics.OWASP_INFO_VIOLATIONS.getKey(), issuesBySeverity.get("INFO"));

        // Total Violations
        Integer violations = SecurityUtils.computeTotalValueFromMap(issuesBySeverity);
        // The total is the sum of the five counters, e.g. 2 MAJOR plus 1 BLOCKER gives 3.
        context.addMeasure(OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey(), violations);
        LOG.debug(OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey() + " = " + violations);

        // Weight
        Double weight = computeOwaspWeight(issuesBySeverity);
        // The weight is the severity-weighted sum from computeOwaspWeight, which needs
        // owaspWeights already loaded.
        context.addMeasure(OwaspSecurityMetrics.OWASP_WEIGHT.getKey(), weight);
        LOG.debug(OwaspSecurityMetrics.OWASP_WEIGHT.getKey() + " = " + weight);

        // NCLOC
        Measure n = context.getMeasure(CoreMetrics.NCLOC.getKey());
        // Defaults to zero lines when the core NCLOC measure is absent, so factor risk is still
        // computed rather than skipped.
        int ncloc = 0;
        if (n != null) {
            ncloc = n.getIntValue();
        }

        // Factor Risk
        Double kloc = SecurityUtils.computeFactorRisk(ncloc, weight);
        context.addMeasure(OwaspSecurityMetrics.OWASP_FACTOR_RISK.getKey(), kloc);
        LOG.debug(OwaspSecurityMetrics.OWASP_FACTOR_RISK.getKey() + " = " + kloc);

        // Density
        Double rate = SecurityUtils.computeViolationsDensity(context, weight, "zalrolinSecurity.owaspWeight");
        // Density is stored only when it is not negative; a negative result leaves the measure
        // unset for this component.
        if (rate >= 0) {
            context.addMeasure(OwaspSecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey(), rate);
            LOG.debug(OwaspSecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey() + " = " + rate);
        }

        // Technical Debt
        Long tech = SecurityUtils.computeTechnicalDebt(issues);
        // Debt and rating are computed from the issue list itself, not from the severity map.
        context.addMeasure(OwaspSecurityMetrics.OWASP_TECHNICAL_DEBT.getKey(), tech);

        // computing rating
        String rating = SecurityUtils.computeRating(issues);
        // The rating letter is converted to its integer form because the RATING metric stores
        // numbers.
        context.addMeasure(OwaspSecurityMetrics.OWASP_RATING.getKey(), SecurityUtils.ratingToInteger(rating));

    }

    /**
     * For directories and above, the five severity counters are sums of the children's stored
     * counters only. The total, weight, debt and rating add the component's own OWASP issues to
     * the children's values. The platform computes children first, so their measures are available
     * here.
     */
    public void computeTopLevel(MeasureComputerContext context, List<? extends Issue> issues) {

        // compute OWASP violations (by severity)
        Map<String, Integer> issuesBySeverity = computeOwaspIssues(issues);

        // store Owasp metrics.
        Integer blockerViolations = 0;
        // Each child's stored blocker count is added up, and the same pattern repeats for the
        // other four severities below.
        for (Measure b : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_BLOCKER_VIOLATIONS.getKey())) {
            blockerViolations += b.getIntValue();
        }
        context.addMeasure(OwaspSecurityMetrics.OWASP_BLOCKER_VIOLATIONS.getKey(), blockerViolations);

        Integer criticalViolations = 0;
        for (Measure b : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_CRITICAL_VIOLATIONS.getKey())) {
            criticalViolations += b.getIntValue();
        }
        context.addMeasure(OwaspSecurityMetrics.OWASP_CRITICAL_VIOLATIONS.getKey(), criticalViolations);

        Integer majorViolations = 0;
        for (Measure b : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_MAJOR_VIOLATIONS.getKey())) {
            majorViolations += b.getIntValue();
        }
        context.addMeasure(OwaspSecurityMetrics.OWASP_MAJOR_VIOLATIONS.getKey(), majorViolations);

        Integer minorViolations = 0;
        for (Measure b : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_MINOR_VIOLATIONS.getKey())) {
            minorViolations += b.getIntValue();
        }
        context.addMeasure(OwaspSecurityMetrics.OWASP_MINOR_VIOLATIONS.getKey(), minorViolations);

        Integer infoViolations = 0;
        for (Measure b : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_INFO_VIOLATIONS.getKey())) {
            infoViolations += b.getIntValue();
        }
        context.addMeasure(OwaspSecurityMetrics.OWASP_INFO_VIOLATIONS.getKey(), infoViolations);

        // Total Violations
        Integer childrenViolations = 0;
        for (Measure b : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey())) {
            childrenViolations += b.getIntValue();
        }
        // Total = children's totals plus own issues, e.g. children with 3 and 4 and one own issue
        // give 8.
        Integer violations = childrenViolations + SecurityUtils.computeTotalValueFromMap(issuesBySeverity);
        context.addMeasure(OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey(), violations);
        LOG.debug(OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey() + " = " + violations);

        // Weight
        double childrenWeight = 0.0;
        for (Measure ow : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_WEIGHT.getKey())) {
            childrenWeight += ow.getDoubleValue();
        }
        // Children's weights are summed as doubles, then the weighted count of the component's own
        // issues is added.
        Double owasp = childrenWeight + computeOwaspWeight(issuesBySeverity);
        context.addMeasure(OwaspSecurityMetrics.OWASP_WEIGHT.getKey(), owasp);
        LOG.debug(OwaspSecurityMetrics.OWASP_WEIGHT.getKey() + " = " + owasp);

        // NCLOC (if available)
        Measure n = context.getMeasure(CoreMetrics.NCLOC.getKey());
        // Uses the NCLOC of this component as a whole, not a sum over children, and falls back to
        // zero if it is missing.
        int ncloc = 0;
        if (n != null) {
            ncloc = n.getIntValue();
        }

        // OWASP Factor Risk
        Double risk = SecurityUtils.computeFactorRisk(ncloc, owasp);
        context.addMeasure(OwaspSecurityMetrics.OWASP_FACTOR_RISK.getKey(), risk);
        LOG.debug(OwaspSecurityMetrics.OWASP_FACTOR_RISK.getKey() + " = " + risk);

        // Density
        Double rate = SecurityUtils.computeViolationsDensity(context, owasp, "zalrolinSecurity.owaspWeight");
        if (rate >= 0) {
            context.addMeasure(OwaspSecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey(), rate);
            LOG.debug(OwaspSecurityMetrics.OWASP_VIOLATIONS_DENSITY.getKey() + " = " + rate);
        }

        // Technical Debt
        Long childrenDebt = 0L;
        // Debt is summed as long values across children, then the debt of the component's own
        // issues is added.
        for (Measure d : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_TECHNICAL_DEBT.getKey())) {
            childrenDebt = childrenDebt + d.getLongValue();
        }
        Long tech = childrenDebt + SecurityUtils.computeTechnicalDebt(issues);
        context.addMeasure(OwaspSecurityMetrics.OWASP_TECHNICAL_DEBT.getKey(), tech);

        // computing aggregated rating
        String aggRating = "A";
        // Starts from A and keeps the worst grade seen: children rated B and D leave D, and the
        // component's own issues can only make it worse.
        for (Measure d : context.getChildrenMeasures(OwaspSecurityMetrics.OWASP_RATING.getKey())) {
            String curRating = SecurityUtils.ratingToString(d.getIntValue());
            String tempAgg = SecurityUtils.getWorstRating(curRating, aggRating);//returns the worst one
            aggRating = tempAgg;
        }
        aggRating = SecurityUtils.getWorstRating(aggRating, SecurityUtils.computeRating(issues));
        context.addMeasure(OwaspSecurityMetrics.OWASP_RATING.getKey(), SecurityUtils.ratingToInteger(aggRating));

    }

    /**
     * Entry point after the enabled and license checks: it reloads the weights, filters the
     * issues, then dispatches on component type.
     */
    public void computeResource(MeasureComputerContext context) {

        // The weights are reloaded from the owaspWeight settings on every call, before any weight
        // computation reads them.
        LOG.debug("Computing measures for component {}", context.getComponent().getKey());

        // Load the weights from properties
        owaspWeights = SecurityUtils.getSeverityWeights(context.getSettings(), "zalrolinSecurity.owaspWeight");

        Component.Type type = context.getComponent().getType();
        LOG.debug("component type = " + type.name());

        // get OWASP issues in the component
        List<? extends Issue> issues = context.getIssues();
        List<Issue> owaspIssues = new ArrayList<>();

        for (Issue i : issues) {
            String resolution = i.resolution();
            // Tags come from the older org.sonar.api.issue.Issue interface, so each issue object
            // must implement it too, or the cast throws ClassCastException.
            Collection<String> tags = ((org.sonar.api.issue.Issue) i).tags();
            LOG.debug("issue found for rule {} and resolution is {}", i.ruleKey(), resolution);
            LOG.debug("issue tags: {}", tags);
            LOG.debug("issue type: {}", i.type().name());
            // A null resolution means the issue is still open; resolved issues are dropped.
            if (resolution == null) {
                for (String s : tags) {
                    // Any tag containing "owasp-a", e.g. "owasp-a1", qualifies, since matching is
                    // by substring.
                    if (s.contains("owasp-a")) {
                        LOG.debug("issue with tag {} ... add to check OWASP!", s);

                        // An issue with several matching tags is visited once per tag, so the
                        // contains check keeps it from being added twice; security hotspots are
                        // excluded by type name.
                        if (!owaspIssues.contains(i) && !i.type().name().equals(RuleType.SECURITY_HOTSPOT.name())) {
                            owaspIssues.add(i);
                        }
                    }
                }
            }
        }

        LOG.debug("issues in component:       " + issues.size());
        LOG.debug("owasp issues in component: " + owaspIssues.size());

        LOG.debug("everything is ok! Go for it!");
        LOG.debug("running owasp analysis for " + type.name());

        // this relies on the qualifier (that is, the type of resource)
        if (Component.Type.FILE.equals(type)) {
            // Files use only their own issues, while every type in the else branch combines its
            // children with its own issues.
            computeFile(context, owaspIssues);
        } else if (Component.Type.DIRECTORY.equals(type) || Component.Type.MODULE.equals(type) || Component.Type.PROJECT.equals(type)
                || Component.Type.VIEW.equals(type) || Component.Type.SUBVIEW.equals(type)) {
            computeTopLevel(context, owaspIssues);
        }
    }

    /*
     * Count OWASP issues by severity. Violations is equal to the sum of these values.
     */
    public final Map<String, Integer> computeOwaspIssues(List<? extends Issue> issues) {
        // All five severities start at zero, so every counter has a value and a component without
        // issues stores zeros rather than nothing.
        Map<String, Integer> issuesBySeverity = new HashMap<>();
        for (int i = 0; i < SEVERITIES.length; i++) {
            issuesBySeverity.put(SEVERITIES[i], 0);
        }
        for (Issue i : issues) {

            // get issue tags
            Collection<String> tags = ((org.sonar.api.issue.Issue) i).tags();

            // The tag test is repeated here so that only tagged issues are counted, whatever list
            // is passed in.
            for (String s : tags) {

                if (s.contains("owasp-a")) {

                    String severity = i.severity();
                    ruleFinder.findByKey(i.ruleKey());
                    // The severity must be one of the five seeded keys; any other value makes get
                    // return null, and the unboxing throws.
                    issuesBySeverity.put(severity, issuesBySeverity.get(severity) + 1);
                    // count each issue once, even with several OWASP tags
                    break;

                }
            }
        }
        return issuesBySeverity;
    }

    /**
     * Sums count times weight for each severity, mapping the severity name through
     * sonarSeverity2OwaspSeverity first; the weight map needs an entry for each mapped name. E.g.
     * 2 MAJOR and 1 CRITICAL give 2 × weight(mapped MAJOR) + 1 × weight(mapped CRITICAL).
     */
    public final double computeOwaspWeight(Map<String, Integer> issuesBySeverity) {
        double weight = 0.0;
        for (int i = 0; i < SEVERITIES.length; i++) {
            weight = weight + (issuesBySeverity.get(SEVERITIES[i]) * owaspWeights.get(SecurityUtils.sonarSeverity2OwaspSeverity(SEVERITIES[i])));
        }
        return weight;
    }

}
