/*
 * Checks the plugin manager's entry point and its web service. define() must register the page,
 * the web service, an instance of the licence web service and exactly the two update-center URL
 * settings. The updateLicense action must be a POST that stores the given key through a single
 * settings call.
 */
package com.zalrolin.sonar.plugins.upm;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.upm.pages.UPMPageDefinition;
import com.zalrolin.sonar.plugins.upm.ws.UPMWebService;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.Version;

class UPMPluginTest {

  @TempDir
  Path dir;

  @Test
  void define_registers_page_web_services_and_update_center_settings() {
    // A SonarQube 9.9 server-side Community runtime for define() to register into.
    Plugin.Context context = new Plugin.Context(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY));

    new UPMPlugin().define(context);

    assertThat(context.getExtensions()).contains(UPMPageDefinition.class, UPMWebService.class);
    // The licence web service is registered as an instance, not a class, hence the type check
    // instead of contains.
    assertThat(context.getExtensions()).hasAtLeastOneElementOfType(ZalrolinLicenseWebService.class);
    // Exactly these two property keys, in any order; any further setting fails the test.
    assertThat(context.getExtensions()).filteredOn(PropertyDefinition.class::isInstance)
      .extracting(e -> ((PropertyDefinition) e).key())
      .containsExactlyInAnyOrder("zalrolinUniversalPluginManager.updateCenterUrl", "zalrolinUniversalPluginManager.sonarQubeUpdateCenterUrl");
  }

  @Test
  void update_licence_action_stores_the_key_in_the_plugin_setting() throws Exception {
    WebService.Context context = new WebService.Context();
    new UPMWebService(mock(Server.class), new MapSettings().asConfig()).define(context);
    WebService.Action action = context.controller("api/zalrolin/upm").action("updateLicense");
    UpmTestHost host = new UpmTestHost(dir);

    // pluginKey and licenseKey are the only inputs.
    action.handler().handle(host.request(Map.of("pluginKey", new String[] {"zalrolinSqale"}, "licenseKey", new String[] {"ABC"})), new UpmTestHost.Answer());

    assertThat(action.isPost()).isTrue();
    // host records each web-service call it is sent, and exactly one goes out. Its setting key is
    // the plugin key with .license_cert.secured appended, and its value is the licence key as
    // given.
    assertThat(host.calls).singleElement().satisfies(call -> {
      assertThat(call.getPath()).isEqualTo("api/settings/set");
      assertThat(call.getParam("key")).isEqualTo("zalrolinSqale.license_cert.secured");
      assertThat(call.getParam("value")).isEqualTo("ABC");
    });
  }
}
