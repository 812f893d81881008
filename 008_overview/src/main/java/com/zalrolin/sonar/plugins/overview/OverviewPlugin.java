/*
 * Registers the plugin's properties, three page definitions, its web service and a license web
 * service with SonarQube, and stores a license checker and the runtime edition in static fields
 * that other classes read. These fields are set only in define, so the getters return null before
 * it has run.
 */
package com.zalrolin.sonar.plugins.overview;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import com.zalrolin.license.ws.ZalrolinLicenseWebService;

import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;

public class OverviewPlugin implements Plugin {

  private static ZalrolinLicenseChecker licenseChecker;
  private static SonarEdition sonarEdition;

  @Override
  public void define(Context context) {
    context.addExtensions(OverviewPluginProperties.getProperties());

    context.addExtension(OverviewAllProjectsPageDefinition.class);
    context.addExtension(OverviewGroupsPageDefinition.class);
    context.addExtension(OverviewTagsPageDefinition.class);
    context.addExtension(OverviewWebService.class);

    // The license web service and the checker share the "zalrolinPortfolio" prefix, the same one
    // the report handler uses for its group settings.
    context.addExtension(new ZalrolinLicenseWebService(context.getBootConfiguration(), "zalrolinPortfolio"));
    
    // Load the license
    licenseChecker = new ZalrolinLicenseChecker(context.getBootConfiguration(), "zalrolinPortfolio");
    
    // Load the SonarQube edition
    sonarEdition = context.getRuntime().getEdition();
  }
  
  public static ZalrolinLicenseChecker getLicenseChecker() {
		return licenseChecker;
  }
  
  public static SonarEdition getSonarEdition() {
	  return sonarEdition;
  }
}
