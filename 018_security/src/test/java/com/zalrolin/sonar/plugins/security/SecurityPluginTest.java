/*
 * Checks what the plugin registers: pages, web services, metrics, the mail task and settings,
 * including the extra settings an enterprise edition adds. It also checks how a user's locale is
 * read from Accept-Language, and that every security action stops at the licence check before it
 * queries the host. The define helper builds a fresh plugin context for each edition. propertyKeys
 * keeps only the keys of the extensions that are property definitions.
 */
package com.zalrolin.sonar.plugins.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.security.cwe.CweSecurityProjectPageDefinition;
import com.zalrolin.sonar.plugins.security.notification.MailNotificationPostTask;
import com.zalrolin.sonar.plugins.security.owasp.OwaspSecurityProjectPageDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.impl.ws.SimpleGetRequest;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.Version;

class SecurityPluginTest {

  private static Plugin.Context define(SonarEdition edition) {
    // The runtime is a server on version 9.9 of the given edition; extensions are collected from
    // the plugin's define call.
    Plugin.Context context = new PluginContextImpl.Builder()
        .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, edition)).build();
    new SecurityPlugin().define(context);
    return context;
  }

  private static List<String> propertyKeys(Plugin.Context context) {
    List<String> keys = new ArrayList<>();
    // Extensions registered as classes rather than PropertyDefinition instances are skipped.
    for (Object extension : context.getExtensions()) {
      if (extension instanceof PropertyDefinition) {
        keys.add(((PropertyDefinition) extension).key());
      }
    }
    return keys;
  }

  @Test
  void defineRegistersPagesWebServicesMetricsMailTaskAndSettings() {
    Plugin.Context context = define(SonarEdition.COMMUNITY);

    // These are registered as classes, so contains compares Class objects.
    assertThat(context.getExtensions()).contains(SecurityWebService.class, SecurityMetrics.class, MailNotificationPostTask.class,
        OwaspSecurityProjectPageDefinition.class, CweSecurityProjectPageDefinition.class);
    WebService.Context wsContext = new WebService.Context();
    // The licence web service is registered as an instance; defining it into a fresh context
    // exposes its controllers for lookup.
    context.getExtensions().stream().filter(ZalrolinLicenseWebService.class::isInstance).forEach(ws -> ((WebService) ws).define(wsContext));
    assertThat(wsContext.controller("api/zalrolinSecurity/license").action("status")).isNotNull();
    assertThat(propertyKeys(context)).contains("zalrolinSecurity.license_cert.secured", "zalrolinSecurity.email.recipients",
        "zalrolinSecurity.owaspWeight", "zalrolinSecurity.pdf.iso5055.disable.not.supported.cwe")
        .doesNotContain("zalrolinSecurity.pdf.iso5055.apps.disable.not.supported.cwe");
    // The static licence checker is expected to report no valid licence, which the licence-refusal
    // test depends on.
    assertThat(SecurityPlugin.getLicenseChecker().isValidLicense()).isFalse();
  }

  @Test
  void enterpriseGetsApplicationAndPortfolioSettings() {
    assertThat(propertyKeys(define(SonarEdition.ENTERPRISE))).contains("zalrolinSecurity.pdf.iso5055.apps.disable.not.supported.cwe",
        "zalrolinSecurity.pdf.iso5055.portfolios.disable.not.supported.cwe");
  }

  @Test
  void acceptLanguageWildcardFallsBackToTheDefaultLocale() {
    // A wildcard header falls back to the JVM default locale.
    assertThat(SecurityWebService.getUserLocaleFromRequest(new SimpleGetRequest().setHeader("Accept-Language", "*")))
        .isEqualTo(Locale.getDefault());
    // The first language wins and its region is dropped, so "es-ES,..." gives plain "es".
    assertThat(SecurityWebService.getUserLocaleFromRequest(new SimpleGetRequest().setHeader("Accept-Language", "es-ES,en;q=0.8")))
        .isEqualTo(new Locale("es"));
  }

  @Test
  void everyActionAnswersTheLicenceRefusal() throws Exception {
    // The return value is discarded; the call runs the plugin's define before the handlers are
    // invoked.
    define(SonarEdition.COMMUNITY);
    WebService.Context context = new WebService.Context();
    // Built with empty settings and a mocked server.
    new SecurityWebService(new MapSettings().asConfig(), mock(Server.class)).define(context);
    FakeSonarQube host = new FakeSonarQube();

    Collection<WebService.Action> actions = context.controller("api/zalrolin/security").actions();
    assertThat(actions).extracting(WebService.Action::key).contains("owasp_report", "owasp_pdf", "owasp_measures", "cwe_report",
        "cwe_measures", "cwe_pdf", "email");
    for (WebService.Action action : actions) {
      TestResponse response = new TestResponse();
      // Every action gets the same parameters; metricKeys is there for the measures actions.
      action.handler().handle(host.request().setParam("resource", FakeSonarQube.PROJECT).setParam("metricKeys", "owaspviolations"), response);
      // An action passes if it answered with no content (204) or wrote text containing "licen",
      // which matches both licence and license in any case.
      assertThat(response.status == 204 || response.text().toLowerCase().contains("licen")).as(action.key()).isTrue();
    }
    // An empty log shows that the refusal comes before any host query.
    assertThat(host.calls).isEmpty();
  }
}
