/*
 * Checks plugin registration and the report web service's action list against a SonarQube 9.9
 * community server runtime. The first test builds a plugin context, runs define and inspects the
 * registered extensions and property keys. The second test defines the web service on a fresh
 * context, using a mocked server version, and reads back the controller's action keys.
 */
package com.zalrolin.sonar.plugins.report;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.report.notification.MailNotificationPostTask;
import com.zalrolin.sonar.plugins.report.ws.ReportWebService;

import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.Version;

class ReportPluginTest {

    @Test
    void define_registers_the_report_extensions_and_the_mail_task_on_9_9() {
        // The runtime is a 9.9 server with empty boot settings, so the extensions and property
        // keys asserted below are those that define registers for this version and configuration.
        Plugin.Context context = new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .setBootConfiguration(new MapSettings().asConfig())
                .build();

        new ReportPlugin().define(context);

        assertThat(context.getExtensions()).contains(ReportMetrics.class, ReportPageDefinition.class, ReportWebService.class,
                MailNotificationPostTask.class);
        // The licence web service is registered as an object, not as a class, so it is matched by
        // type rather than by contains.
        assertThat(context.getExtensions()).anyMatch(ZalrolinLicenseWebService.class::isInstance);
        assertThat(context.getExtensions()).filteredOn(PropertyDefinition.class::isInstance)
                .extracting(e -> ((PropertyDefinition) e).key())
                .contains("zalrolinReport.license_cert.secured", "zalrolinReport.email.recipients", "zalrolinReport.pdf.summary.enabled")
                .doesNotContain("zalrolinReport.pdf.app.summary.enabled");
        // The boot configuration is empty and holds no licence, so the checker made available by
        // define reports an invalid licence.
        assertThat(ReportPlugin.getLicenseChecker().isValidLicense()).isFalse();
    }

    @Test
    void web_service_declares_every_action_and_the_email_action_on_9_9() {
        Server server = mock(Server.class);
        // This is the 9.9 version string the mocked server reports to ReportWebService, and the
        // email action is expected for it.
        when(server.getVersion()).thenReturn("9.9.8.100196");
        WebService.Context context = new WebService.Context();

        new ReportWebService(new MapSettings().asConfig(), server).define(context);

        // containsExactlyInAnyOrder fails on any missing or extra action, so declaring a new
        // action means adding its key to this list.
        assertThat(context.controller("api/zalrolin/report").actions()).extracting(WebService.Action::key)
                .containsExactlyInAnyOrder("odt", "pdf", "pdf_issues_breakdown", "pdf_full_issues_breakdown",
                        "pdf_only_issues_breakdown", "pdf_only_issues_full_breakdown", "pdf_only_hotspots_breakdown",
                        "pdf_only_hotspots_full_breakdown", "xlsx", "page", "email");
    }
}
