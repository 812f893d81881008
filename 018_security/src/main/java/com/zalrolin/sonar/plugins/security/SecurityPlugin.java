/*
 * Registers the plugin's extensions with the platform and, during that registration, stores two
 * pieces of process-wide static state: the runtime edition and a license checker. Which property
 * definitions are added depends on the edition. Every edition gets the project and general
 * settings, Developer and Enterprise also get the application setting, and only Enterprise gets
 * the portfolio setting. The static getters return whatever define last stored, so they return
 * null until define has run.
 */
package com.zalrolin.sonar.plugins.security;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.security.asvs.ASVSSecurityProjectPageDefinition;
import com.zalrolin.sonar.plugins.security.cwe.CweSecurityProjectPageDefinition;
import com.zalrolin.sonar.plugins.security.iso.ISO5055SecurityProjectPageDefinition;
import com.zalrolin.sonar.plugins.security.notification.MailNotificationPostTask;
import com.zalrolin.sonar.plugins.security.owasp.OwaspSecurityProjectPageDefinition;

import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;

public class SecurityPlugin implements Plugin {
	
	/**
	 * Kept static so code outside the extension container can reach it through getLicenseChecker.
	 */
	private static ZalrolinLicenseChecker licenseChecker;

	private static SonarEdition sonarEdition;

  public void define(Context context) {
    context.addExtension(MailNotificationPostTask.class);
    
    context.addExtensions(SecurityPluginProperties.getProjectProperties());
    
    sonarEdition = context.getRuntime().getEdition();
    
    if (sonarEdition.equals(SonarEdition.DEVELOPER) || sonarEdition.equals(SonarEdition.ENTERPRISE)) {
        context.addExtensions(SecurityPluginProperties.getAppsProperties());
    }

    if (sonarEdition.equals(SonarEdition.ENTERPRISE)) {
        context.addExtensions(SecurityPluginProperties.getPortfoliosProperties());
    }
    context.addExtensions(SecurityPluginProperties.getProperties());

    context.addExtension(OwaspSecurityProjectPageDefinition.class);
    context.addExtension(SecurityMetrics.class);
    context.addExtension(CweSecurityProjectPageDefinition.class);
    context.addExtension(ASVSSecurityProjectPageDefinition.class);
    context.addExtension(ISO5055SecurityProjectPageDefinition.class);
    
    context.addExtension(SecurityWebService.class);

    // The license web service and the checker below are both built from the same boot
    // configuration and plugin key.
    context.addExtension(new ZalrolinLicenseWebService(context.getBootConfiguration(), SecurityPluginProperties.PLUGIN_KEY));
   
    licenseChecker = new ZalrolinLicenseChecker(context.getBootConfiguration(), SecurityPluginProperties.PLUGIN_KEY);
    
 }
  
  public static ZalrolinLicenseChecker getLicenseChecker() {
      return licenseChecker;
 }

  public static SonarEdition getSonarEdition() {
      return sonarEdition;
  }


}
