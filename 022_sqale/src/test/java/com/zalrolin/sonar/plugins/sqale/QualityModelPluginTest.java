/*
 * Registers the plugin into a context built like the host's, a 9.9 community server with an empty
 * boot configuration, and checks what the plugin registers. Other tests reuse define() to install
 * the plugin's static licence checker.
 */
package com.zalrolin.sonar.plugins.sqale;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.sqale.ce.BusinessImpactMeasureComputer;
import com.zalrolin.sonar.plugins.sqale.ce.QualityModelMeasureComputer;
import com.zalrolin.sonar.plugins.sqale.pages.AdminPageDefinition;
import com.zalrolin.sonar.plugins.sqale.pages.ComponentPageDefinition;
import com.zalrolin.sonar.plugins.sqale.ws.QualityModelWebService;

import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.utils.Version;

import static org.assertj.core.api.Assertions.assertThat;

public class QualityModelPluginTest {

  /** Defines the plugin the way the host does; the licence checker it builds refuses. */
  public static Plugin.Context define() {
    Plugin.Context context = new PluginContextImpl.Builder()
      .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
      .setBootConfiguration(new MapSettings().asConfig())
      .build();
    // define() fills the context passed in, and that same context is returned for the checks.
    new QualityModelPlugin().define(context);
    return context;
  }

  @Test
  void registers_every_extension() {
    Plugin.Context context = define();

    // Extensions given as classes are matched by identity; the licence web service is registered
    // as an instance, so it is checked by type.
    assertThat(context.getExtensions()).contains(QualityModelMetrics.class, BusinessImpactMeasureComputer.class,
      QualityModelMeasureComputer.class, ComponentPageDefinition.class, AdminPageDefinition.class, QualityModelWebService.class);
    assertThat(context.getExtensions()).hasAtLeastOneElementOfType(ZalrolinLicenseWebService.class);
    // six property definitions, six classes and the licence web service
    assertThat(context.getExtensions()).hasSize(13);
    // The checker is static, so this reads the one installed by the define() call above, and later
    // tests see it too.
    assertThat(QualityModelPlugin.getLicenseChecker().isValidLicense()).isFalse();
  }
}
