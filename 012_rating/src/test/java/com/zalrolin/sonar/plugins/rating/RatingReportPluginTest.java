/*
 * Defines RatingReportPlugin against a COMMUNITY 9.9 server runtime and checks its extensions and
 * the static licence checker that define sets.
 */
package com.zalrolin.sonar.plugins.rating;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.rating.utils.RatingReportUtils;

import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.utils.Version;

class RatingReportPluginTest {

    @Test
    void registersEveryExtension() {
        Plugin.Context context = new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .build();

        new RatingReportPlugin().define(context);

        // Four in all: the two classes named here, the licence web service and one more extension
        // that this test does not name.
        assertThat(context.getExtensions())
                .contains(RatingReportPageDefinition.class, RatingReportWebService.class)
                .hasAtLeastOneElementOfType(ZalrolinLicenseWebService.class)
                .hasSize(4);
        // Non-null only after define has run, which is why it is checked after the call.
        assertThat(RatingReportUtils.getLicenseChecker()).isNotNull();
    }
}
