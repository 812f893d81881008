package com.zalrolin.sonar.plugins.project;

import java.util.Collections;
import java.util.List;

import org.sonar.api.measures.Metric;
import org.sonar.api.measures.Metrics;

/**
 * The project's tag as a text measure, saved by the sensor and turned into a project tag by
 * updateTags.
 */
public class ProjectTagMetrics implements Metrics {

    public static final Metric<String> TAG_NAME = new Metric.Builder("zalrolin_project_tag", "Project Tag", Metric.ValueType.STRING)
            .setDescription("Tag given to the project at analysis time")
            .setDomain("Project Tag")
            .setQualitative(false)
            .create();

    @Override
    public List<Metric> getMetrics() {
        return Collections.singletonList(TAG_NAME);
    }

    public static List<String> getMetricKeys() {
        return Collections.singletonList(TAG_NAME.getKey());
    }
}
