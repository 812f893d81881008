/*
 * Computes a rules compliance index. Issue counts per severity are multiplied by configured
 * weights, summed, and compared with the number of lines of code, giving 100 with no weighted
 * issues and falling toward 0 as the total nears the line count. getSeverityWeights supplies the
 * weights and falls back to the default string on a bad setting. A missing severity count counts
 * as zero, but a missing ncloc measure leaves the index unset.
 */
package com.zalrolin.sonar.plugins.metrics;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class RuleComplianceIndexMeasureComputer implements MeasureComputer {

    private static final Logger LOG = Loggers.get(RuleComplianceIndexMeasureComputer.class);

    @Override
    public MeasureComputerDefinition define(MeasureComputerDefinitionContext defContext) {
        return defContext.newDefinitionBuilder()
                .setInputMetrics(CoreMetrics.NCLOC_KEY, CoreMetrics.BLOCKER_VIOLATIONS_KEY, CoreMetrics.CRITICAL_VIOLATIONS_KEY, CoreMetrics.MAJOR_VIOLATIONS_KEY, CoreMetrics.MINOR_VIOLATIONS_KEY, CoreMetrics.INFO_VIOLATIONS_KEY)
                .setOutputMetrics(MetricsPackMetrics.RULES_COMPLIANCE_INDEX.getKey())
                .build();

    }

    @Override
    public void compute(MeasureComputerContext context) {
        if (!Boolean.parseBoolean(context.getSettings().getString(MetricsPackPlugin.PLUGIN_ENABLED_PROPERTY))) {
            LOG.debug("Metrics Pack Plugin is disabled.");
            return;
        }
        LOG.debug("Running Metrics Pack Plugin...");
        Measure nclocMeasure = context.getMeasure(CoreMetrics.NCLOC_KEY);
        Measure blockerMeasure = context.getMeasure(CoreMetrics.BLOCKER_VIOLATIONS_KEY);
        Measure criticalMeasure = context.getMeasure(CoreMetrics.CRITICAL_VIOLATIONS_KEY);
        Measure majorMeasure = context.getMeasure(CoreMetrics.MAJOR_VIOLATIONS_KEY);
        Measure minorMeasure = context.getMeasure(CoreMetrics.MINOR_VIOLATIONS_KEY);
        Measure infoMeasure = context.getMeasure(CoreMetrics.INFO_VIOLATIONS_KEY);
        // The map always holds all five severity names, because a setting lacking any of them is
        // replaced by the default, so the get calls below never return null.
        Map<String, BigDecimal> severityWeights = RuleComplianceIndexMeasureComputer.getSeverityWeights(context.getSettings());
        Double blockerWeighted = Double.valueOf((double) this.getIntValueForMeasureOrZeroIfNull(blockerMeasure) * severityWeights.get("BLOCKER").doubleValue());
        Double criticalWeighted = Double.valueOf((double) this.getIntValueForMeasureOrZeroIfNull(criticalMeasure) * severityWeights.get("CRITICAL").doubleValue());
        Double majorWeighted = Double.valueOf((double) this.getIntValueForMeasureOrZeroIfNull(majorMeasure) * severityWeights.get("MAJOR").doubleValue());
        Double minorWeighted = Double.valueOf((double) this.getIntValueForMeasureOrZeroIfNull(minorMeasure) * severityWeights.get("MINOR").doubleValue());
        Double infoWeighted = (double) this.getIntValueForMeasureOrZeroIfNull(infoMeasure) * severityWeights.get("INFO").doubleValue();
        // For example, with the default weights, 2 blocker and 3 major issues give 2*10 + 3*3 =
        // 29.
        Double issuesWeight = blockerWeighted + criticalWeighted + majorWeighted + minorWeighted + infoWeighted;
        if (nclocMeasure != null) {
            LOG.debug("Issues weight: " + issuesWeight);
            LOG.debug("Lines of code: " + nclocMeasure.getIntValue());
            Integer linesOfCode = nclocMeasure.getIntValue();
            // Using 1 line instead of 0 avoids a non-finite result: any positive weight then
            // drives the index to 0, and a zero weight gives 100.
            if (linesOfCode == 0) {
                LOG.debug("Warn: rules compliance is NaN because of ZERO lines of code, setting lines to 1");
                linesOfCode = 1;
            }
            // For example, 1000 lines with a weight of 29 give 100 * (1 - 0.029) = 97.1. A weight
            // above the line count would give a negative value, which is clamped to 0.
            Double complianceIndex = Math.max(100.0 * (1.0 - issuesWeight / (double) linesOfCode), 0.0);
            LOG.debug("Rules compliance index: " + complianceIndex);
            context.addMeasure(MetricsPackMetrics.RULES_COMPLIANCE_INDEX.getKey(), complianceIndex.doubleValue());
        }

    }

    /**
     * Treats an absent measure as zero issues of that severity.
     */
    public int getIntValueForMeasureOrZeroIfNull(Measure measure) {
        if (measure == null) {
            return 0;
        }
        return measure.getIntValue();
    }

    /**
     * Parses "SEVERITY=weight" pairs separated by semicolons. A null settings argument selects the
     * default string directly. A configured value is first screened for the five names, then
     * parsed. Any unparsable weight or missing name restarts the method with null settings.
     */
    public static Map<String, BigDecimal> getSeverityWeights(Settings settings) {
        String weightsSetting = MetricsPackPlugin.ISSUES_WEIGHT_PROPERTY_DEFAULT_VALUE;
        if (settings == null) {
            LOG.warn("Unable to load settings: Using default issue weights");
        } else {
            String configured = settings.getString(MetricsPackPlugin.ISSUES_WEIGHT_PROPERTY_KEY);
            if (configured == null || configured.length() <= 0 || !configured.contains("INFO") || !configured.contains("MINOR") || !configured.contains("MAJOR") || !configured.contains("CRITICAL") || !configured.contains("BLOCKER")) {
                LOG.warn("Invalid issues weights pattern: Using default weights");
            } else {
                weightsSetting = configured;
            }
        }
        Map<String, BigDecimal> weights = new HashMap<>();
        String[] entries = weightsSetting.split(";");
        for (int i = 0; i < entries.length; ++i) {
            String[] pair = entries[i].split("=");
            // Skips entries without exactly one "=". The later name check catches the case where a
            // skip drops a severity.
            if (pair.length != 2) continue;
            // Accept a comma as decimal separator
            if (pair[1].contains(",")) {
                // For example, "MAJOR=2,5" becomes a weight of 2.5.
                pair[1] = pair[1].replace(",", ".");
            }
            try {
                weights.put(pair[0].trim(), new BigDecimal(pair[1].trim()));
            } catch (NumberFormatException e) {
                if (settings == null) {
                    // With null settings the default string is being parsed, so an error here is
                    // rethrown rather than recursing, which limits the recursion to one level.
                    throw e;
                }
                LOG.warn("Invalid issues weights pattern: Using default weights");
                return getSeverityWeights(null);
            }
        }
        // The screen above matches substrings, so "INFORMATION=1" would pass it; here the parsed
        // keys are checked exactly.
        if (settings != null && !weights.keySet().containsAll(Arrays.asList("INFO", "MINOR", "MAJOR", "CRITICAL", "BLOCKER"))) {
            LOG.warn("Invalid issues weights pattern: Using default weights");
            return getSeverityWeights(null);
        }
        LOG.debug("Issue Severity Weights: " + weightsSetting);
        return weights;
    }
}
