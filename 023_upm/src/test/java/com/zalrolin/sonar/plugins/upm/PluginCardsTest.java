/*
 * Renders the plugin manager page and its two plugin cards against a temporary SonarQube home
 * holding two plugin jars, one from the vendor's own organisation and one from another. The vendor
 * card compares installed plugins with an update-center properties file and shows licence state,
 * update buttons and plugins not yet installed. The local card lists the other installed plugins
 * and reports when the SonarQube update center cannot be read. Two tests check that a wildcard
 * language header still renders and that rendering leaves the JVM default locale as it was.
 */
package com.zalrolin.sonar.plugins.upm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalrolin.sonar.plugins.upm.handlers.UPMRenderHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMRenderZalrolinPluginsHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMUserLocalPluginsHandler;
import com.zalrolin.sonar.plugins.upm.properties.UPMProperties;
import com.zalrolin.sonar.plugins.upm.utils.PluginInstallerCache;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Request;

/** The page's main panel and its two cards, read after the main panel as the page does. */
class PluginCardsTest {

  @TempDir
  Path dir;

  private UpmTestHost host;
  private final Server server = mock(Server.class);
  private final MapSettings settings = new MapSettings();

  @BeforeEach
  void setUp() throws Exception {
    // The installer cache is static, so it is emptied before each test to keep one test's plugins
    // out of the next.
    PluginInstallerCache.clearAllMaps();
    when(server.getVersion()).thenReturn("9.9.8.100196");
    host = new UpmTestHost(dir);
    // Two installed jars, given as key, version and organisation; the cards split them by
    // organisation.
    UpmTestHost.jar(host.plugins(), "zalrolinSqale", "1.0.0", "zalrolin");
    UpmTestHost.jar(host.plugins(), "acmeTool", "3.0", "acme");
    new UPMRenderHandler(settings.asConfig()).handle(host.request(Map.of()), new UpmTestHost.Answer());
  }

  @Test
  void vendor_card_lists_update_center_plugins_with_licence_status() throws Exception {
    Path file = dir.resolve("update-center.properties");
    // The installed 1.0.0 has 1.1.0 offered with a download URL, so the card shows Update. Report
    // is offered but not installed. foreign belongs to another organisation and must not appear.
    Files.writeString(file, String.join("\n",
      "zalrolinSqale.name=Quality model",
      "zalrolinSqale.organization=zalrolin",
      "zalrolinSqale.versions=1.0.0,1.1.0",
      "zalrolinSqale.1.0.0.sqVersions=[LATEST]",
      "zalrolinSqale.1.1.0.sqVersions=[LATEST]",
      "zalrolinSqale.1.1.0.downloadUrl=http://host/sqale-1.1.0.jar",
      "zalrolinReport.name=Report",
      "zalrolinReport.organization=zalrolin",
      "zalrolinReport.versions=1.0.0",
      "zalrolinReport.1.0.0.sqVersions=[LATEST]",
      "zalrolinReport.1.0.0.downloadUrl=http://host/report-1.0.0.jar",
      "foreign.organization=someone",
      "foreign.versions=1.0",
      "foreign.1.0.sqVersions=[LATEST]"));
    // A file URI, so the update center is read from disk.
    settings.setProperty(UPMProperties.UPDATE_CENTER_URL_KEY, file.toUri().toString());
    UpmTestHost.Answer answer = new UpmTestHost.Answer();

    new UPMRenderZalrolinPluginsHandler(server, settings.asConfig()).handle(host.request(Map.of()), answer);

    String html = answer.text();
    // The installed plugin has no licence set, so its status is NO_LICENSE.
    assertThat(html).contains("Quality model", "NO_LICENSE", "data-download-url=\"http://host/sqale-1.1.0.jar\"", "Update");
    assertThat(html).contains("Report", "data-download-url=\"http://host/report-1.0.0.jar\"", "not installed");
    assertThat(html).doesNotContain("foreign", "could not be reached");
  }

  @Test
  void local_card_lists_other_plugins_and_tells_when_the_update_center_is_unreachable() throws Exception {
    // Points the SonarQube update center at a file that does not exist, to force the unreachable
    // message.
    settings.setProperty(UPMProperties.SONARQUBE_UPDATE_CENTER_URL_KEY, dir.resolve("missing").toUri().toString());
    UpmTestHost.Answer answer = new UpmTestHost.Answer();

    new UPMUserLocalPluginsHandler(server, settings.asConfig()).handle(host.request(Map.of()), answer);

    // The local card leaves out the vendor's plugin, which belongs on the other card.
    assertThat(answer.text()).contains("acmeTool", "could not be reached").doesNotContain("zalrolinSqale");
  }

  @Test
  void page_renders_when_the_browser_accepts_any_language() {
    Request request = host.request(Map.of());
    // host.request returns a Mockito mock, so its header can be stubbed; '*' names no concrete
    // language.
    when(request.header("Accept-Language")).thenReturn(Optional.of("*"));
    UpmTestHost.Answer answer = new UpmTestHost.Answer();

    new UPMRenderHandler(settings.asConfig()).handle(request, answer);

    assertThat(answer.text()).contains("Universal Plugin Manager");
  }

  @Test
  void rendering_leaves_the_server_default_locale_alone() {
    Locale before = Locale.getDefault();
    // A non-English default, so a handler that changed the default locale while rendering would be
    // caught.
    Locale.setDefault(Locale.GERMANY);
    try {
      new UPMRenderHandler(settings.asConfig()).handle(host.request(Map.of()), new UpmTestHost.Answer());

      assertThat(Locale.getDefault()).isEqualTo(Locale.GERMANY);
    } finally {
      // Restores the default even if the assertion fails, since all tests share the JVM default.
      Locale.setDefault(before);
    }
  }
}
