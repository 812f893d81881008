/*
 * Records the average number of lines of code per file for a component by dividing its ncloc
 * measure by its file-count measure, both declared as inputs. Nothing is written when either input
 * is missing or the plugin is disabled.
 */
package com.zalrolin.sonar.plugins.metrics;

import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class LinesPerFileMeasureComputer implements MeasureComputer {

    private static final Logger LOG = Loggers.get(LinesPerFileMeasureComputer.class);

    @Override
    public MeasureComputerDefinition define(MeasureComputerDefinitionContext defContext) {
        return defContext.newDefinitionBuilder()
                .setInputMetrics(CoreMetrics.NCLOC_KEY, CoreMetrics.FILES_KEY)
                .setOutputMetrics(MetricsPackMetrics.NCLOC_PER_FILE.getKey())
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
        Measure filesMeasure = context.getMeasure(CoreMetrics.FILES_KEY);

        if (measure != null && filesMeasure != null) {
            LOG.debug("Files: " + filesMeasure.getIntValue());
            LOG.debug("Lines of code: " + measure.getIntValue());
            // Dividing as double never throws: 1200 lines over 8 files gives 150.0, while 0 files
            // gives infinity, or NaN when the line count is also 0.
            Double nclocPerFile = Double.valueOf((double) measure.getIntValue() / filesMeasure.getIntValue());
            // Infinite or NaN results are logged and dropped, so the metric stays unset instead of
            // holding a non-finite value.
            if (!nclocPerFile.isNaN() && !nclocPerFile.isInfinite()) {
                LOG.debug("ncloc per file: " + nclocPerFile);
                context.addMeasure(MetricsPackMetrics.NCLOC_PER_FILE.getKey(), nclocPerFile.doubleValue());
            } else {
                LOG.debug("Warning: ncloc per file is not a valid measure");
            }
        }
    }
}
