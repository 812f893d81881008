/*
 * Computes CWE-related security measures for each component during the SonarQube compute engine
 * step. compute does the work only when the plugin's enabled setting is true and the license
 * status is evaluation, licensed or supported. For a file, it keeps the component's open,
 * CWE-tagged, non-hotspot issues and counts them per severity. It then weighs those counts with
 * configured weights and derives total, risk factor, density, technical debt and rating measures.
 * For directories, modules, projects, views and subviews, it adds the children's stored measures
 * to the figures from the component's own issues and keeps the worst rating. The weight map is
 * loaded into a field by computeResource before any weight is computed.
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
import org.sonar.api.rules.RuleType;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class CweMeasureComputer implements MeasureComputer {

    private static final Logger LOG = Loggers.get(CweMeasureComputer.class);

    /**
     * Severity weights loaded from the cweWeight settings on every computeResource call.
     * computeCweWeight reads this map, so it stays null until computeResource has run on this
     * instance.
     */
    private Map<String, Integer> cweWeights;

    /**
     * The five SonarQube severity names, used as keys of the per-severity count maps. Every map
     * built by computeCweIssues starts with each of them set to zero.
     */
    private static final String[] SEVERITIES = {"INFO", "MINOR", "MAJOR", "CRITICAL", "BLOCKER"};

    @Override
    public MeasureComputerDefinition define(MeasureComputerDefinitionContext mcdc) {
        // Declares ncloc and the five standard violation counts as inputs, and registers every CWE
        // metric written by computeFile and computeTopLevel as an output. The engine refuses a
        // measure added under a key that is not listed here.
        return mcdc.newDefinitionBuilder()
                .setInputMetrics("ncloc", "blocker_violations", "critical_violations", "major_violations", "minor_violations", "info_violations")
                .setOutputMetrics(CweSecurityMetrics.CWE_FACTOR_RISK.getKey(),
                        CweSecurityMetrics.CWE_TECHNICAL_DEBT.getKey(),
                        CweSecurityMetrics.CWE_VIOLATIONS.getKey(),
                        CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.getKey(),
                        CweSecurityMetrics.CWE_WEIGHT.getKey(),
                        CweSecurityMetrics.CWE_RATING.getKey(),
                        CweSecurityMetrics.CWE_BLOCKER_VIOLATIONS.getKey(),
                        CweSecurityMetrics.CWE_CRITICAL_VIOLATIONS.getKey(),
                        CweSecurityMetrics.CWE_MAJOR_VIOLATIONS.getKey(),
                        CweSecurityMetrics.CWE_MINOR_VIOLATIONS.getKey(),
                        CweSecurityMetrics.CWE_INFO_VIOLATIONS.getKey()
                )
                .build();
    }

    @Override
    public void compute(MeasureComputerContext mcc) {
        // A missing value or any text other than "true" (in any case) parses to false, so the
        // plugin stays off unless the setting is explicitly true.
        boolean enabled = Boolean.parseBoolean(mcc.getSettings().getString("zalrolinSecurity.enabled"));
        LOG.debug("Running Security Assessment CWE...");
        if (enabled) {
            LOG.debug("Checking license status...");
            LicenseStatus status = LicenseChecker.getLicenseStatus(mcc.getSettings().getString("zalrolinSecurity.license_cert.secured"));
            String scode = status.name();
            // Only these three license statuses lead to computation. Any other status is just
            // logged, and the component gets no CWE measures.
            if (status.equals(LicenseStatus.EVALUATION) || status.equals(LicenseStatus.LICENSED) || status.equals(LicenseStatus.SUPPORTED)) {
                LOG.debug("License is valid and plugin is enabled.");
                this.computeResource(mcc);
            } else {
                LOG.debug("Security Assessment plugin is enabled but license status is not valid: {}", scode);
            }
        } else {
            LOG.debug("Security Assessment plugin is disabled.");
        }
    }

    /**
     * Loads the weights, filters the component's issues, and then dispatches on component type.
     * Running the filtering step first means computeFile and computeTopLevel always receive only
     * the CWE subset, never the raw issue list.
     */
    public void computeResource(MeasureComputerContext mcc) {
        LOG.debug("Computing CWE measures for component {}", mcc.getComponent().getKey());
        this.cweWeights = SecurityUtils.getSeverityWeights(mcc.getSettings(), "zalrolinSecurity.cweWeight");
        LOG.debug("component type = " + mcc.getComponent().getType().name());
        List<? extends Issue> issues = mcc.getIssues();
        List<Issue> cweIssues = new ArrayList<>();
        // Collect unresolved, non-hotspot issues carrying a CWE tag
        for (Issue bugIssue : issues) {
            String resolution = bugIssue.resolution();
            // Tags are read through the org.sonar.api.issue.Issue view of the same object, so the
            // runtime issue must implement that interface as well.
            Collection<String> tags = ((org.sonar.api.issue.Issue) bugIssue).tags();
            LOG.debug("issue found for rule {} and resolution is {}", bugIssue.ruleKey(), resolution);
            LOG.debug("issue tags: {}", tags);
            LOG.debug("issue type: {}", bugIssue.type().name());
            if (resolution == null) {
                for (String tag : tags) {
                    // Matching is by substring, so any tag containing "cwe" anywhere qualifies. An
                    // issue with several such tags is still added once because of the contains
                    // check. Security hotspots are excluded even when tagged.
                    if (tag.contains("cwe")) {
                        LOG.debug("issue with tag {} ... add to check CWE!", tag);
                        if (!cweIssues.contains(bugIssue) && !bugIssue.type().name().equals(RuleType.SECURITY_HOTSPOT.name())) {
                            cweIssues.add(bugIssue);
                        }
                    }
                }
            }
        }

        LOG.debug("issues in component:     " + issues.size());
        LOG.debug("CWE issues in component: " + cweIssues.size());

        LOG.debug("everything is ok! Go for it!");

        Component.Type type = mcc.getComponent().getType();
        LOG.debug("running CWE analysis for " + type.name() );
        
        // Only these six component types get measures. Any other type falls through, and nothing
        // is written for it.
        if (Component.Type.FILE.equals(type)) {
            // We will list all Violations per CWE category
            computeFile(mcc, cweIssues);
        } else if (Component.Type.DIRECTORY.equals(type)
                || Component.Type.MODULE.equals(type)
                || Component.Type.PROJECT.equals(type)
                || Component.Type.VIEW.equals(type)
                || Component.Type.SUBVIEW.equals(type)) {
            // We will sum all CWE metrics from children
            computeTopLevel(mcc, cweIssues);
        }

    }

    public void computeFile(MeasureComputerContext mcc, List<? extends Issue> cweIssues) {
        // A file has no children, so every output comes from its own filtered issues. The weight
        // is computed before the risk factor and density because both are derived from it.
        Map<String, Integer> violations = computeCweIssues(cweIssues);
        // Save the violations measure
        mcc.addMeasure(CweSecurityMetrics.CWE_BLOCKER_VIOLATIONS.getKey(), violations.get("BLOCKER"));
        mcc.addMeasure(CweSecurityMetrics.CWE_CRITICAL_VIOLATIONS.getKey(), violations.get("CRITICAL"));
        mcc.addMeasure(CweSecurityMetrics.CWE_MAJOR_VIOLATIONS.getKey(), violations.get("MAJOR"));
        mcc.addMeasure(CweSecurityMetrics.CWE_MINOR_VIOLATIONS.getKey(), violations.get("MINOR"));
        mcc.addMeasure(CweSecurityMetrics.CWE_INFO_VIOLATIONS.getKey(), violations.get("INFO"));
        // Save the total violations measure
        Integer totalViolations = SecurityUtils.computeTotalValueFromMap(violations);
        mcc.addMeasure(CweSecurityMetrics.CWE_VIOLATIONS.getKey(), totalViolations);
        LOG.debug("{} = {}", CweSecurityMetrics.CWE_VIOLATIONS.getKey(), totalViolations);
        Double weight = computeCweWeight(violations);
        mcc.addMeasure(CweSecurityMetrics.CWE_WEIGHT.getKey(), weight);
        LOG.debug("{} = {}", CweSecurityMetrics.CWE_WEIGHT.getKey(), weight);

        //NCLOC
        Measure measure = mcc.getMeasure(CoreMetrics.NCLOC_KEY);
        // Stays 0 when the file has no ncloc measure, and computeFactorRisk then receives 0 as the
        // line count.
        int ncloc = 0;
        if (measure != null) {
            ncloc = measure.getIntValue();
        }
        // Save the Risk Factor measure
        Double factorRisk = SecurityUtils.computeFactorRisk(ncloc, weight);
        mcc.addMeasure(CweSecurityMetrics.CWE_FACTOR_RISK.getKey(), factorRisk);
        LOG.debug("{} = {}", CweSecurityMetrics.CWE_FACTOR_RISK.getKey(), factorRisk);

        Double violationsDensity = SecurityUtils.computeViolationsDensity(mcc, weight, "zalrolinSecurity.cweWeight");
        // A negative density is not stored, which leaves the metric absent for this component.
        if(violationsDensity >= 0){
            // Save the Security violations density measure
            mcc.addMeasure(CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.getKey(), violationsDensity);
            LOG.debug("{} = {}", CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.getKey(), violationsDensity);
        }

        //Get debt
        Long debt = SecurityUtils.computeTechnicalDebt(cweIssues);
        mcc.addMeasure(CweSecurityMetrics.CWE_TECHNICAL_DEBT.getKey(), debt);

        //Get rating
        String rating = SecurityUtils.computeRating(cweIssues);
        // The letter rating is stored as an integer. computeTopLevel turns children's values back
        // into letters with ratingToString before comparing them.
        mcc.addMeasure(CweSecurityMetrics.CWE_RATING.getKey(), SecurityUtils.ratingToInteger(rating));
    }

    /**
     * Children are computed before their parents, so their CWE measures are already available
     * here. Each per-severity value is the sum over direct children plus this component's own issues.
     */
    public void computeTopLevel(MeasureComputerContext mcc, List<? extends Issue> cweIssues) {
        // The counts from issues attached directly to this component are the start value of each
        // sum. For example, own BLOCKER 1 with children storing 2 and 3 gives a stored 6.
        Map<String, Integer> violations = computeCweIssues(cweIssues);
        // Save the violations measure
        Integer blockerViolationsSum = violations.get("BLOCKER");
        for(Measure blockerViolationsMeasure : mcc.getChildrenMeasures(CweSecurityMetrics.CWE_BLOCKER_VIOLATIONS.getKey())){
            blockerViolationsSum += blockerViolationsMeasure.getIntValue();
        }
        mcc.addMeasure(CweSecurityMetrics.CWE_BLOCKER_VIOLATIONS.getKey(), blockerViolationsSum);

        Integer criticalViolationsSum = violations.get("CRITICAL");
        for(Measure criticalViolationsMeasure : mcc.getChildrenMeasures(CweSecurityMetrics.CWE_CRITICAL_VIOLATIONS.getKey())){
            criticalViolationsSum += criticalViolationsMeasure.getIntValue();
        }
        mcc.addMeasure(CweSecurityMetrics.CWE_CRITICAL_VIOLATIONS.getKey(), criticalViolationsSum);

        Integer majorViolationsSum = violations.get("MAJOR");
        for(Measure majorViolationsMeasure : mcc.getChildrenMeasures(CweSecurityMetrics.CWE_MAJOR_VIOLATIONS.getKey())){
            majorViolationsSum += majorViolationsMeasure.getIntValue();
        }
        mcc.addMeasure(CweSecurityMetrics.CWE_MAJOR_VIOLATIONS.getKey(), majorViolationsSum);

        Integer minorViolationsSum = violations.get("MINOR");
        for(Measure minorViolationsMeasure : mcc.getChildrenMeasures(CweSecurityMetrics.CWE_MINOR_VIOLATIONS.getKey())){
            minorViolationsSum += minorViolationsMeasure.getIntValue();
        }
        mcc.addMeasure(CweSecurityMetrics.CWE_MINOR_VIOLATIONS.getKey(), minorViolationsSum);

        Integer infoViolationsSum = violations.get("INFO");
        for(Measure infoViolationsMeasure : mcc.getChildrenMeasures(CweSecurityMetrics.CWE_INFO_VIOLATIONS.getKey())){
            infoViolationsSum += infoViolationsMeasure.getIntValue();
        }
        mcc.addMeasure(CweSecurityMetrics.CWE_INFO_VIOLATIONS.getKey(), infoViolationsSum);


        // The total is the children's stored totals plus this component's own total; it does not
        // add up the five severity sums computed above.
        Integer totalViolationsSum = 0;
        for(Measure violationsMeasure : mcc.getChildrenMeasures(CweSecurityMetrics.CWE_VIOLATIONS.getKey())){
            totalViolationsSum += violationsMeasure.getIntValue();
        }
        Integer totalViolations = totalViolationsSum + SecurityUtils.computeTotalValueFromMap(violations);
        mcc.addMeasure(CweSecurityMetrics.CWE_VIOLATIONS.getKey(), totalViolations);
        LOG.debug("{} = {}", CweSecurityMetrics.CWE_VIOLATIONS.getKey(), totalViolations);

        // Get the weight
        Double weight = 0.0;
        // Weight is additive: children with 4.0 and 6.5 plus an own weight of 2.0 store 12.5. The
        // risk factor and density are then recomputed from this summed weight and this component's
        // own ncloc, not aggregated from the children's values.
        for(Measure weightMeasure : mcc.getChildrenMeasures(CweSecurityMetrics.CWE_WEIGHT.getKey())){
            weight += weightMeasure.getDoubleValue();
        }
        weight += computeCweWeight(violations);
        mcc.addMeasure(CweSecurityMetrics.CWE_WEIGHT.getKey(), weight);
        LOG.debug("{} = {}", CweSecurityMetrics.CWE_WEIGHT.getKey(), weight);

        //NCLOC
        Measure measure = mcc.getMeasure(CoreMetrics.NCLOC_KEY);
        int ncloc = 0;
        if (measure != null) {
            ncloc = measure.getIntValue();
        }
        // Save the Risk Factor measure
        Double factorRisk = SecurityUtils.computeFactorRisk(ncloc, weight);
        mcc.addMeasure(CweSecurityMetrics.CWE_FACTOR_RISK.getKey(), factorRisk);
        LOG.debug("{} = {}", CweSecurityMetrics.CWE_FACTOR_RISK.getKey(), factorRisk);

        Double violationsDensity = SecurityUtils.computeViolationsDensity(mcc, weight, "zalrolinSecurity.cweWeight");
        if(violationsDensity >= 0){
            // Save the Security violations density measure
            mcc.addMeasure(CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.getKey(), violationsDensity);
            LOG.debug("{} = {}", CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.getKey(), violationsDensity);
        }

        // Calculate debt
        Long debt = 0L;
        // Debt follows the same pattern: each child's stored debt is added, then the debt of this
        // component's own CWE issues.
        for(Measure debtMeasure : mcc.getChildrenMeasures(CweSecurityMetrics.CWE_TECHNICAL_DEBT.getKey())){
            debt += debtMeasure.getLongValue();
        }
        Long debtComputed = SecurityUtils.computeTechnicalDebt(cweIssues);
        debt += debtComputed;
        mcc.addMeasure(CweSecurityMetrics.CWE_TECHNICAL_DEBT.getKey(), debt);

        // Calculate rating
        String rating = "A";
        // Starting from "A", each child's stored integer rating is turned back into a letter and
        // merged with getWorstRating. The own issues' rating is merged last, so the result is the
        // worst of all of them.
        for(Measure ratingMeasure : mcc.getChildrenMeasures(CweSecurityMetrics.CWE_RATING.getKey())){
            rating = SecurityUtils.getWorstRating(SecurityUtils.ratingToString(ratingMeasure.getIntValue()), rating);
        }
        String ratingComputed = SecurityUtils.computeRating(cweIssues);
        rating = SecurityUtils.getWorstRating(rating, ratingComputed);
        mcc.addMeasure(CweSecurityMetrics.CWE_RATING.getKey(), SecurityUtils.ratingToInteger(rating));

    }

    /**
     * Each tag containing "cwe" adds one to the issue's severity. At MAJOR, tags "cwe" and
     * "injection" add 1, while "cwe" and "owasp-cwe" add 2. The severity must be one of the five
     * SEVERITIES names, or get returns null and the increment fails on unboxing.
     */
    public final Map<String, Integer> computeCweIssues(List<? extends Issue> cweIssues) {
        Map<String, Integer> violations = new HashMap<>();
        for(int i=0; i < SEVERITIES.length; i++){
            violations.put(SEVERITIES[i], 0);
        }
        for (Issue issue : cweIssues) {
            Collection<String> tags = ((org.sonar.api.issue.Issue) issue).tags();
            for (String tag : tags) {
                if (tag.contains("cwe")) {
                    String severity = issue.severity();
                    Integer violation = violations.get(severity);
                    violation++;
                    violations.put(severity, violation);
                }
            }
        }

        return violations;
    }

    public final double computeCweWeight(Map<String, Integer> violations) {
        // value = blocker x weight.blocker + critical x weight.critical + major x weight.major + minor x weight.minor + info x weight.info
        double weight = 0;
        for(int i=0; i < SEVERITIES.length; i++){
            // Each Sonar severity is first mapped to the key used by the weight settings, then
            // looked up. With a blocker weight of 10 and a minor weight of 2, counts of 1 and 3
            // give 10 + 6 = 16.0. Both maps must hold an entry for every severity.
            weight = weight + (violations.get(SEVERITIES[i]).doubleValue() * cweWeights.get(SecurityUtils.sonarSeverity2OwaspSeverity(SEVERITIES[i])).doubleValue());
        }
        return weight;
    }

}
