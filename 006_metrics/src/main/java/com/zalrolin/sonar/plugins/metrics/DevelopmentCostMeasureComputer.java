/*
 * Estimates development cost for each component as its lines of code times a per-line cost read
 * from the shared development-cost setting, and stores the product as a work-duration metric.
 */
package com.zalrolin.sonar.plugins.metrics;

import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class DevelopmentCostMeasureComputer implements MeasureComputer {

    private static final Logger LOG = Loggers.get(DevelopmentCostMeasureComputer.class);

    public static final String DEVELOPMENT_COST_PROPERTY = "sonar.technicalDebt.developmentCost";

    @Override
    public MeasureComputerDefinition define(MeasureComputerDefinitionContext defContext) {
        return defContext.newDefinitionBuilder()
                .setInputMetrics(new String[]{CoreMetrics.NCLOC_KEY})
                .setOutputMetrics(new String[]{MetricsPackMetrics.DEVELOPMENT_COST.getKey()})
                .build();
    }

    @Override
    public void compute(MeasureComputerContext context) {
        if (!Boolean.parseBoolean(context.getSettings().getString(MetricsPackPlugin.PLUGIN_ENABLED_PROPERTY))) {
            LOG.debug("Metrics Pack Plugin is disabled.");
            return;
        }
        LOG.debug("Running Metrics Pack Plugin...");

        Measure measure = context.getMeasure(CoreMetrics.NCLOC_KEY);
        Integer developmentCost = Integer.valueOf(context.getSettings().getString(DEVELOPMENT_COST_PROPERTY));

        if (measure != null) {
            Integer linesOfCode = measure.getIntValue();
            // Both factors are widened to long before multiplying, so 30 per line times 100000
            // lines gives 3000000 without int overflow. A component without a lines-of-code
            // measure gets no value.
            context.addMeasure(MetricsPackMetrics.DEVELOPMENT_COST.getKey(), Long.valueOf(developmentCost) * Long.valueOf(linesOfCode));
        }

    }
}
