/*
 * Runs during analysis, reads two settings from the scanner configuration and saves at most one
 * project-level string measure for the tag metric.
 */
package com.zalrolin.sonar.plugins.project;

import java.util.Optional;

import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.SensorDescriptor;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Saves the analysis property zalrolin.project.tag as the project's tag measure.
 */
public class ProjectTagSensor implements Sensor {

    private static final Logger LOG = Loggers.get(ProjectTagSensor.class);

    @Override
    public void describe(SensorDescriptor descriptor) {
        descriptor.name("Project Tag Sensor");
    }

    @Override
    public void execute(SensorContext context) {
        // A missing enabled setting counts as true, so the sensor runs unless it is explicitly
        // switched off.
        if (!context.config().getBoolean(ProjectTagProperties.ENABLED).orElse(true)) {
            return;
        }
        // When the tag property is not given, nothing is logged or saved, so earlier tag values
        // are not overwritten with an empty one.
        Optional<String> tag = context.config().get(ProjectTagProperties.COMMAND_LINE_TAG_PROPERTY);
        if (tag.isPresent()) {
            LOG.info("Project tag: {}", tag.get());
            context.<String>newMeasure()
                    .on(context.project())
                    .forMetric(ProjectTagMetrics.TAG_NAME)
                    .withValue(tag.get())
                    .save();
        }
    }
}
