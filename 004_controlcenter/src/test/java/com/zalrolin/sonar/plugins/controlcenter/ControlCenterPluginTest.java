/*
 * Defines ControlCenterPlugin against a SonarQube 9.9 community server runtime and checks what
 * define registers. It expects the page definition, the web service and a licence web service
 * among the extensions, and afterwards reads a licence checker through a static getter.
 */
package com.zalrolin.sonar.plugins.controlcenter;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;

import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.utils.Version;

class ControlCenterPluginTest {

    @Test
    void registersEveryExtension() {
        Plugin.Context context = new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .build();

        new ControlCenterPlugin().define(context);

        // Three entries are named but the size is four, so one more extension is registered that
        // this test leaves unnamed.
        assertThat(context.getExtensions())
                .contains(ControlCenterPageDefinition.class, ControlCenterWebService.class)
                .hasAtLeastOneElementOfType(ZalrolinLicenseWebService.class)
                .hasSize(4);
        assertThat(ControlCenterPlugin.getLicenseChecker()).isNotNull();
    }
}
