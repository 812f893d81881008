/*
 * Computes a debt ratio for each component. The ratio is technical debt plus reliability and
 * security remediation effort, as a percentage of an estimated development cost equal to lines of
 * code times the per-line cost setting. A missing effort measure counts as zero, while a missing
 * ncloc measure leaves the ratio unset.
 */
package com.zalrolin.sonar.plugins.metrics;

import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class TechnicalDebtRatioMeasureComputer implements MeasureComputer {

    private static final Logger LOG = Loggers.get(TechnicalDebtRatioMeasureComputer.class);

    public static final String DEVELOPMENT_COST_PROPERTY = "sonar.technicalDebt.developmentCost";

    @Override
    public MeasureComputerDefinition define(MeasureComputerDefinitionContext defContext) {
        return defContext.newDefinitionBuilder()
                .setInputMetrics(CoreMetrics.NCLOC_KEY, CoreMetrics.TECHNICAL_DEBT_KEY, CoreMetrics.RELIABILITY_REMEDIATION_EFFORT_KEY, CoreMetrics.SECURITY_REMEDIATION_EFFORT_KEY)
                .setOutputMetrics(MetricsPackMetrics.DEBT_RATIO.getKey())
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
        Measure sqaleMeasure = context.getMeasure(CoreMetrics.TECHNICAL_DEBT_KEY);
        Measure reliabilityMeasure = context.getMeasure(CoreMetrics.RELIABILITY_REMEDIATION_EFFORT_KEY);
        Measure securityMeasure = context.getMeasure(CoreMetrics.SECURITY_REMEDIATION_EFFORT_KEY);
        // Reads the same setting key as the development cost computer and parses it before the
        // ncloc check.
        Integer developmentCost = Integer.valueOf(context.getSettings().getString(DEVELOPMENT_COST_PROPERTY));

        if (nclocMeasure != null) {
            Integer linesOfCode = nclocMeasure.getIntValue();
            LOG.trace("ncloc: " + linesOfCode);
            // Widened to long so that a large line count times the per-line cost does not overflow
            // int.
            Long developmentCostTotal = Long.valueOf(linesOfCode) * Long.valueOf(developmentCost);
            LOG.trace("development cost: " + developmentCostTotal);

            Double debt = 0.0;
            if (sqaleMeasure != null) {
                LOG.trace("debt:  " + sqaleMeasure.getLongValue());
                debt = Double.valueOf(sqaleMeasure.getLongValue());
            }
            Double reliabilityEffort = 0.0;
            if (reliabilityMeasure != null) {
                LOG.trace("reliability effort:  " + reliabilityMeasure.getLongValue());
                reliabilityEffort = Double.valueOf(reliabilityMeasure.getLongValue());
            }
            Double securityEffort = 0.0;
            if (securityMeasure != null) {
                LOG.trace("security effort:  " + securityMeasure.getLongValue());
                securityEffort = Double.valueOf(securityMeasure.getLongValue());
            }
            Double debtRatio = 0.0;
            // A total of zero or less, from zero lines or a non-positive per-line cost, leaves the
            // ratio at 0 instead of dividing by it.
            if (developmentCostTotal > 0L) {
                // For example, 1000 lines at 30 per line give 30000. A debt of 600 plus
                // reliability effort of 300 and security effort of 0 gives 100 * 900 / 30000 =
                // 3.0.
                debtRatio = 100.0 * (debt + reliabilityEffort + securityEffort) / developmentCostTotal.longValue();
            }
            LOG.trace("debt ratio: " + debtRatio);
            context.addMeasure(MetricsPackMetrics.DEBT_RATIO.getKey(), debtRatio.doubleValue());

        }
    }
}
