/*
 * Runs ProjectTagSensor on a SensorContextTester and reads back the tag measure saved on the
 * project.
 */
package com.zalrolin.sonar.plugins.project;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.batch.sensor.measure.Measure;

class ProjectTagSensorTest {

    /**
     * JUnit makes a new test instance for each method, so settings set in one test do not reach
     * the other.
     */
    private final SensorContextTester context = SensorContextTester.create(new File("."));

    @Test
    void savesTheAnalysisTagOnTheProject() {
        context.settings().setProperty("zalrolin.project.tag", "team-a");

        new ProjectTagSensor().execute(context);

        Measure<String> measure = context.measure(context.project().key(), ProjectTagMetrics.TAG_NAME);
        assertThat(measure.value()).isEqualTo("team-a");
    }

    @Test
    void savesNothingWhenDisabled() {
        context.settings().setProperty("zalrolin.project.tag", "team-a");
        // With enabled false the sensor returns early and saves nothing, so the measure lookup
        // gives null.
        context.settings().setProperty("zalrolinProjectTag.enabled", "false");

        new ProjectTagSensor().execute(context);

        assertThat(context.measure(context.project().key(), ProjectTagMetrics.TAG_NAME)).isNull();
    }
}
