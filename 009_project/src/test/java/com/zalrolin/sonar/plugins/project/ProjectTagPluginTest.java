/*
 * Defines ProjectTagPlugin against a COMMUNITY 9.9 server runtime and checks which extensions it
 * registers, and that define sets the static licence checker.
 */
package com.zalrolin.sonar.plugins.project;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;

import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.utils.Version;

class ProjectTagPluginTest {

    @Test
    void registersEveryExtension() {
        Plugin.Context context = new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .build();

        new ProjectTagPlugin().define(context);

        // Seven in all: the four classes named here, the licence web service and two further
        // extensions that this test does not name.
        assertThat(context.getExtensions())
                .contains(ProjectTagMetrics.class, ProjectTagSensor.class, ProjectTagPageDefinition.class, ProjectTagWebService.class)
                .hasAtLeastOneElementOfType(ZalrolinLicenseWebService.class)
                .hasSize(7);
        // Non-null only because define set it, so code that reads it needs define to have run
        // first.
        assertThat(ProjectTagPlugin.getLicenseChecker()).isNotNull();
    }
}
