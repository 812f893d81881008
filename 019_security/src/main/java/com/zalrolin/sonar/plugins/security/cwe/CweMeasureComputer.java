/*
 * Computes measures from CWE-tagged issues for each component during compute engine processing.
 * compute checks an enabled setting and then the license; computeResource then loads severity
 * weights into the shared cweWeights field, keeps unresolved, non-hotspot issues with a tag
 * containing "cwe", and dispatches on the component type. A file's measures come from its own
 * issues only. Directories, modules, projects, views and subviews add their own counts to the sums
 * of their children's measures, so they rely on child measures being present already.
 * computeCweWeight reads cweWeights, so it must only run after computeResource has set that field.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;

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
     * Severity-to-weight map, reloaded from settings on every computeResource call and held as
     * instance state. It stays null until computeResource first runs, and computeCweWeight fails
     * without it.
     */
    private Map<String, Integer> cweWeights;

    /**
     * Ordered lowest to highest. It seeds the five zero counts in computeCweIssues and drives the
     * weighted sum in computeCweWeight, so both use the same keys.
     */
    private static final String[] SEVERITIES = new String[] { "INFO", "MINOR", "MAJOR", "CRITICAL", "BLOCKER" };

    @Override
    public MeasureComputer.MeasureComputerDefinition define(MeasureComputer.MeasureComputerDefinitionContext defContext) {
        // Declares ncloc and the five core severity counts as inputs, and eleven CWE metrics as
        // outputs; every key passed to addMeasure in this class is one of these outputs.
        return defContext.newDefinitionBuilder()
                .setInputMetrics( CoreMetrics.NCLOC_KEY
                        , CoreMetrics.BLOCKER_VIOLATIONS_KEY
                        , CoreMetrics.CRITICAL_VIOLATIONS_KEY
                        , CoreMetrics.MAJOR_VIOLATIONS_KEY
                        , CoreMetrics.MINOR_VIOLATIONS_KEY
                        , CoreMetrics.INFO_VIOLATIONS_KEY )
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
                        CweSecurityMetrics.CWE_INFO_VIOLATIONS.getKey())
                .build();
    }

    @Override
    public void compute(MeasureComputer.MeasureComputerContext comp) {

        // parseBoolean gives false for a missing value or anything other than "true" (ignoring
        // case), so an unset setting turns the computation off.
        final boolean enabled = Boolean.parseBoolean(comp.getSettings().getString("zalrolinSecurity.enabled"));
        LOG.debug("Running Security Assessment CWE...");

        if( enabled ) {
            // The license is checked only when the plugin is enabled; either failing check leaves
            // the component with no CWE measures at all.
            if( SecurityPlugin.getLicenseChecker().isValidLicense()) {
                LOG.debug("License is valid and plugin is enabled.");
                computeResource(comp);
            }
            else {
                LOG.debug("Security Assessment plugin is enabled but license status is not valid");
            }
        }
        else {
            LOG.debug("Security Assessment plugin is disabled.");
        }
    }

    public void computeResource(MeasureComputerContext comp) {

        LOG.debug("Computing CWE measures for component {}", comp.getComponent().getKey());

        // Loaded again for every component rather than cached, so a settings change applies to the
        // next component processed.
        cweWeights = SecurityPluginUtils.getSeverityWeights(comp.getSettings(), "zalrolinSecurity.cweWeight");

        final Component.Type type = comp.getComponent().getType();
        LOG.debug("component type = " + type.name());

        // collect unresolved, non-hotspot issues carrying a CWE tag
        final List<? extends Issue> issues = comp.getIssues();
        final List<Issue> cweIssues = new ArrayList<>();

        for( Issue i : issues ) {

            final String resolution = i.resolution();
            // The cast is needed to reach tags(), which the compute-engine Issue type does not
            // expose; an issue object not implementing the older interface would throw
            // ClassCastException here.
            final Collection<String> tags = ((org.sonar.api.issue.Issue) i).tags();
            LOG.debug("issue found for rule {} and resolution is {}",i.ruleKey(), resolution);
            LOG.debug("issue tags: {}", tags);
            LOG.debug("issue type: {}", i.type().name());

            // A null resolution means the issue is still open; fixed or otherwise resolved issues
            // are never counted.
            if( resolution == null ) {
                for( String t : tags ) {
                    // Substring match, so any tag containing "cwe" qualifies, not only an exact
                    // "cwe" tag.
                    if( t.contains("cwe") ) {
                        LOG.debug("issue with tag {} ... add to check CWE!", t);
                        // An issue with two matching tags reaches here twice; the contains check
                        // keeps it in the list once, and security hotspots are excluded by
                        // comparing type names.
                        if( !cweIssues.contains(i)
                                && !i.type().name().equals(RuleType.SECURITY_HOTSPOT.name())
                        ) {
                            cweIssues.add(i);
                        }
                    }
                }
            }
        }
        LOG.debug("issues in component:     " + issues.size());
        LOG.debug("CWE issues in component: " + cweIssues.size());

        LOG.debug("everything is ok! Go for it!");

        LOG.debug("running CWE analysis for " + type.name());
        if( Component.Type.FILE.equals(type) ) {
            computeFile(comp, cweIssues);
        }
        else if( Component.Type.DIRECTORY.equals(type)
                || Component.Type.MODULE.equals(type)
                || Component.Type.PROJECT.equals(type)
                || Component.Type.VIEW.equals(type)
                || Component.Type.SUBVIEW.equals(type)) {
            computeTopLevel(comp, cweIssues);
        }
    }

    /**
     * Publishes per-severity counts, their total, the weighted sum, factor risk, density,
     * technical debt and rating, all from this file's own filtered issues.
     */
    public void computeFile(final MeasureComputer.MeasureComputerContext comp, final List<? extends Issue> issues) {

        final Map<String, Integer> severityCounts = computeCweIssues(issues);

        // All five keys were seeded with zero, so none of these lookups returns null even when the
        // file has no CWE issues.
        comp.addMeasure(CweSecurityMetrics.CWE_BLOCKER_VIOLATIONS.getKey(), severityCounts.get("BLOCKER"));
        comp.addMeasure(CweSecurityMetrics.CWE_CRITICAL_VIOLATIONS.getKey(), severityCounts.get("CRITICAL"));
        comp.addMeasure(CweSecurityMetrics.CWE_MAJOR_VIOLATIONS.getKey(), severityCounts.get("MAJOR"));
        comp.addMeasure(CweSecurityMetrics.CWE_MINOR_VIOLATIONS.getKey(), severityCounts.get("MINOR"));
        comp.addMeasure(CweSecurityMetrics.CWE_INFO_VIOLATIONS.getKey(), severityCounts.get("INFO"));

        final Integer totalViolations = SecurityPluginUtils.computeTotalValueFromMap(severityCounts);
        comp.addMeasure(CweSecurityMetrics.CWE_VIOLATIONS.getKey(), totalViolations);
        LOG.debug( CweSecurityMetrics.CWE_VIOLATIONS.getKey() + " = " + totalViolations );

        final Double cweWeight = computeCweWeight(severityCounts);
        comp.addMeasure(CweSecurityMetrics.CWE_WEIGHT.getKey(), cweWeight);
        LOG.debug( CweSecurityMetrics.CWE_WEIGHT.getKey() + " = " + cweWeight );

        // get ncloc
        final Measure nclocMeasure = comp.getMeasure(CoreMetrics.NCLOC.getKey());
        // A missing ncloc measure is treated as zero lines before the factor-risk computation.
        int ncloc = 0;
        if( nclocMeasure != null ) {
            ncloc = nclocMeasure.getIntValue();
        }
        final Double factorRisk = SecurityPluginUtils.computeFactorRisk(ncloc, cweWeight);
        comp.addMeasure(CweSecurityMetrics.CWE_FACTOR_RISK.getKey(), factorRisk);
        LOG.debug( CweSecurityMetrics.CWE_FACTOR_RISK.getKey() + " = " + factorRisk );

        final Double violationsDensity = SecurityPluginUtils.computeViolationsDensity(comp, cweWeight, "zalrolinSecurity.cweWeight");
        // A negative density from the helper is not stored, so the component ends up with no
        // density measure rather than a negative one.
        if( violationsDensity >= 0 ) {
            comp.addMeasure(CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.getKey(), violationsDensity);
            LOG.debug( CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.getKey() + " = " + violationsDensity );
        }

        // Debt and rating are computed from the issue list itself, not from the severity counts.
        final Long technicalDebt = SecurityPluginUtils.computeTechnicalDebt(issues);
        comp.addMeasure(CweSecurityMetrics.CWE_TECHNICAL_DEBT.getKey(), technicalDebt);

        final String rating = SecurityPluginUtils.computeRating(issues);
        comp.addMeasure(CweSecurityMetrics.CWE_RATING.getKey(), SecurityPluginUtils.ratingToInteger(rating));

    }

    /**
     * Same outputs as computeFile, but each additive value is this component's own contribution
     * plus the sum of its children's stored measures.
     */
    public void computeTopLevel(final MeasureComputer.MeasureComputerContext comp, final List<? extends Issue> issues) {

        final Map<String, Integer> severityCounts = computeCweIssues(issues);

        // The per-severity sums start from this component's own issues and add the children's
        // values.
        Integer value = severityCounts.get("BLOCKER");
        for( Measure m : comp.getChildrenMeasures(CweSecurityMetrics.CWE_BLOCKER_VIOLATIONS.getKey()) ) {
            value += m.getIntValue();
        }
        comp.addMeasure(CweSecurityMetrics.CWE_BLOCKER_VIOLATIONS.getKey(), value);

        value = severityCounts.get("CRITICAL");
        for( Measure m : comp.getChildrenMeasures(CweSecurityMetrics.CWE_CRITICAL_VIOLATIONS.getKey()) ) {
            value += m.getIntValue();
        }
        comp.addMeasure(CweSecurityMetrics.CWE_CRITICAL_VIOLATIONS.getKey(), value);

        value = severityCounts.get("MAJOR");
        for( Measure m : comp.getChildrenMeasures(CweSecurityMetrics.CWE_MAJOR_VIOLATIONS.getKey()) ) {
            value += m.getIntValue();
        }
        comp.addMeasure(CweSecurityMetrics.CWE_MAJOR_VIOLATIONS.getKey(), value);

        value = severityCounts.get("MINOR");
        for( Measure m : comp.getChildrenMeasures(CweSecurityMetrics.CWE_MINOR_VIOLATIONS.getKey()) ) {
            value += m.getIntValue();
        }
        comp.addMeasure(CweSecurityMetrics.CWE_MINOR_VIOLATIONS.getKey(), value);

        value = severityCounts.get("INFO");
        for( Measure m : comp.getChildrenMeasures(CweSecurityMetrics.CWE_INFO_VIOLATIONS.getKey()) ) {
            value += m.getIntValue();
        }
        comp.addMeasure(CweSecurityMetrics.CWE_INFO_VIOLATIONS.getKey(), value);

        // The total is summed from the children's stored totals, not from the per-severity sums
        // above. For example, children with totals 3 and 4 plus one own issue give 8.
        value = 0;
        for( Measure m : comp.getChildrenMeasures(CweSecurityMetrics.CWE_VIOLATIONS.getKey()) ) {
            value += m.getIntValue();
        }

        // compute total violations
        final Integer totalViolations = value + SecurityPluginUtils.computeTotalValueFromMap(severityCounts);
        comp.addMeasure(CweSecurityMetrics.CWE_VIOLATIONS.getKey(), totalViolations);
        LOG.debug( CweSecurityMetrics.CWE_VIOLATIONS.getKey() + " = " + totalViolations );

        // Weights are additive too: for example, children weighing 6.0 and 2.0 plus an own weight
        // of 1.0 give 9.0.
        Double dValue = 0.0;
        for( Measure m : comp.getChildrenMeasures(CweSecurityMetrics.CWE_WEIGHT.getKey()) ) {
            dValue += m.getDoubleValue();
        }

        final Double cweWeight = dValue + computeCweWeight(severityCounts);
        comp.addMeasure(CweSecurityMetrics.CWE_WEIGHT.getKey(), cweWeight);
        LOG.debug( CweSecurityMetrics.CWE_WEIGHT.getKey() + " = " + cweWeight );

        // get ncloc
        final Measure nclocMeasure = comp.getMeasure(CoreMetrics.NCLOC.getKey());
        // As in computeFile, a missing ncloc counts as zero; factor risk and density use the
        // aggregated weight, not a sum of the children's values.
        int ncloc = 0;
        if( nclocMeasure != null ) {
            ncloc = nclocMeasure.getIntValue();
        }
        final Double factorRisk = SecurityPluginUtils.computeFactorRisk(ncloc, cweWeight);
        comp.addMeasure(CweSecurityMetrics.CWE_FACTOR_RISK.getKey(), factorRisk );
        LOG.debug( CweSecurityMetrics.CWE_FACTOR_RISK.getKey() + " = " + factorRisk );

        final Double violationsDensity = SecurityPluginUtils.computeViolationsDensity(comp, cweWeight, "zalrolinSecurity.cweWeight");
        if( violationsDensity >= 0 ) {
            comp.addMeasure(CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.getKey(), violationsDensity);
            LOG.debug( CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.getKey() + " = " + violationsDensity );
        }

        // Debt is summed as Long from children's stored values, then this component's own issue
        // debt is added.
        Long lValue = 0L;
        for( Measure m : comp.getChildrenMeasures(CweSecurityMetrics.CWE_TECHNICAL_DEBT.getKey()) ) {
            lValue += m.getLongValue();
        }
        final Long technicalDebt = lValue + SecurityPluginUtils.computeTechnicalDebt(issues);
        comp.addMeasure(CweSecurityMetrics.CWE_TECHNICAL_DEBT.getKey(), technicalDebt);

        // Starts at "A" and keeps the worst of every child's rating and the rating of this
        // component's own issues; with no children and no issues the result depends only on
        // computeRating of an empty list.
        String completeRating = "A";
        for( Measure m : comp.getChildrenMeasures(CweSecurityMetrics.CWE_RATING.getKey()) ) {
            // Child ratings are stored as integers, so each is converted back to a letter before
            // comparison.
            completeRating = SecurityPluginUtils.getWorstRating(SecurityPluginUtils.ratingToString(m.getIntValue()), completeRating);
        }
        final String rating = SecurityPluginUtils.computeRating(issues);
        completeRating = SecurityPluginUtils.getWorstRating(completeRating, rating);
        comp.addMeasure(CweSecurityMetrics.CWE_RATING.getKey(), SecurityPluginUtils.ratingToInteger(completeRating));
    }

    /**
     * Counts issues per severity, starting every one of the five severities at zero. The break
     * stops the tag loop after the first matching tag, so an issue tagged both cwe-79 and cwe-89
     * adds one to its severity, not two. An issue's severity must be one of the five keys, because
     * an absent key makes the count lookup unbox null.
     */
    public final Map<String, Integer> computeCweIssues(final List<? extends Issue> issues) {


        final Map<String, Integer> severityCounts = new HashMap<>();
        for( int i = 0; i < SEVERITIES.length; i++ ) {
            severityCounts.put(SEVERITIES[i], 0);
        }

        for( Issue i : issues ) {
            for( String t : ((org.sonar.api.issue.Issue) i).tags() ) {
                if( t.contains("cwe") ) {
                    final String severity = i.severity();
                    final int count = severityCounts.get(severity);
                    severityCounts.put(severity, count+1);
                    break;
                }
            }
        }
        return severityCounts;
    }

    /**
     * Sums count times weight over the five severities, with each severity name mapped to the
     * plugin's own key before looking up cweWeights. For example, 2 MAJOR at weight 3 and 1
     * BLOCKER at weight 10 give 16.0.
     */
    public final double computeCweWeight(final Map<String, Integer> severityCounts) {

        double cweWeight = 0;
        for( int i = 0; i < SEVERITIES.length; i++ ) {
            cweWeight += (severityCounts.get(SEVERITIES[i]).doubleValue())
                    * (cweWeights.get(SecurityPluginUtils.parseSonarQubeSeverity2SecurityPluginSeverity(SEVERITIES[i])).doubleValue());
        }
        return cweWeight;
    }
}
