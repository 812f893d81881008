/*
 * Registers the plugin's extensions with SonarQube: the manager page, its web service, a license
 * web service bound to a plugin key, and two configurable update-center addresses. The property
 * defaults come from the handler constants, so the handlers that read these keys fall back to the
 * same addresses when the properties are unset.
 */
package com.zalrolin.sonar.plugins.upm;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.upm.handlers.UPMRenderZalrolinPluginsHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMUserLocalPluginsHandler;
import com.zalrolin.sonar.plugins.upm.pages.UPMPageDefinition;
import com.zalrolin.sonar.plugins.upm.properties.UPMProperties;
import com.zalrolin.sonar.plugins.upm.ws.UPMWebService;

import org.sonar.api.Plugin;
import org.sonar.api.config.PropertyDefinition;

public class UPMPlugin implements Plugin {

  @Override
  public void define(Context context) {
    context.addExtension(UPMPageDefinition.class);
    context.addExtension(UPMWebService.class);
    // This key is the same string as PLUGIN_KEY in the vendor-plugins render handler.
    context.addExtension(new ZalrolinLicenseWebService("zalrolinUniversalPluginManager"));
    context.addExtension(PropertyDefinition.builder(UPMProperties.UPDATE_CENTER_URL_KEY)
      .name("Vendor update center URL")
      .description("Address of the update-center.properties that lists the vendor plugins")
      .defaultValue(UPMRenderZalrolinPluginsHandler.ZALROLIN_URL)
      .category("Universal Plugin Manager")
      .build());
    context.addExtension(PropertyDefinition.builder(UPMProperties.SONARQUBE_UPDATE_CENTER_URL_KEY)
      .name("SonarQube update center URL")
      .description("Address of the public update-center.properties; its plugins are left out of the user local plugins")
      .defaultValue(UPMUserLocalPluginsHandler.SONARQUBE_MARKETPLACE_URL)
      .category("Universal Plugin Manager")
      .build());
  }
}
