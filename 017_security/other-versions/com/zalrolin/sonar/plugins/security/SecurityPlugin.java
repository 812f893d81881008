/*
 * Registers the security assessment extensions with the SonarQube plugin context and creates the
 * license checker that other code reaches through a static getter. It adds the property
 * definitions first, then the page definitions, the CWE metrics and measure computer, the web
 * service, and a license web service built from the boot configuration.
 */
package com.zalrolin.sonar.plugins.security;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.security.asvs.ASVSSecurityProjectPageDefinition;
import com.zalrolin.sonar.plugins.security.cwe.CweMeasureComputer;
import com.zalrolin.sonar.plugins.security.cwe.CweSecurityMetrics;
import com.zalrolin.sonar.plugins.security.cwe.CweSecurityProjectPageDefinition;
import com.zalrolin.sonar.plugins.security.iso.ISO5055SecurityProjectPageDefinition;
import com.zalrolin.sonar.plugins.security.owasp.OwaspSecurityProjectPageDefinition;

import org.sonar.api.Plugin;

public class SecurityPlugin implements Plugin {

  /**
   * Shared across the plugin. It stays null until define has run, and each later call to define
   * replaces it.
   */
  private static ZalrolinLicenseChecker licenseChecker;

  @Override
  public void define(Context context) {
    context.addExtensions(SecurityPluginProperties.getProperties());
    context.addExtension(OwaspSecurityProjectPageDefinition.class);
    context.addExtension(CweSecurityMetrics.class);
    context.addExtension(CweMeasureComputer.class);
    context.addExtension(CweSecurityProjectPageDefinition.class);
    context.addExtension(ASVSSecurityProjectPageDefinition.class);
    context.addExtension(ISO5055SecurityProjectPageDefinition.class);

    context.addExtension(SecurityWebService.class);
    // Added as a ready-made instance because it needs the boot configuration and plugin key when
    // it is built; the container builds the class extensions above itself.
    context.addExtension(new ZalrolinLicenseWebService(context.getBootConfiguration(), SecurityPluginProperties.PLUGIN_KEY));

    licenseChecker = new ZalrolinLicenseChecker(context.getBootConfiguration(), SecurityPluginProperties.PLUGIN_KEY);
  }

  public static ZalrolinLicenseChecker getLicenseChecker() {
    return licenseChecker;
  }
}
