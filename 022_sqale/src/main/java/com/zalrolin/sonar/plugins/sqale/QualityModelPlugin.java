/*
 * Registers the plugin's extensions with the platform when define runs: the setting definitions,
 * metrics, two measure computers, two pages and two web services. It also builds a license checker
 * from the boot configuration and stores it in a static field. The measure computers read that
 * checker through getLicenseChecker, so the getter returns null until define has run.
 */
package com.zalrolin.sonar.plugins.sqale;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.sqale.ce.BusinessImpactMeasureComputer;
import com.zalrolin.sonar.plugins.sqale.ce.QualityModelMeasureComputer;
import com.zalrolin.sonar.plugins.sqale.pages.AdminPageDefinition;
import com.zalrolin.sonar.plugins.sqale.pages.ComponentPageDefinition;
import com.zalrolin.sonar.plugins.sqale.ws.QualityModelWebService;

import org.sonar.api.Plugin;

/**
 * This class is the plugin entry point.
 */
public class QualityModelPlugin implements Plugin {

  private static ZalrolinLicenseChecker licenseChecker;

  @Override
  public void define(Context context) {
    context.addExtensions(QualityModelPluginProperties.getProperties());
    context.addExtension(QualityModelMetrics.class);
    context.addExtension(BusinessImpactMeasureComputer.class);
    context.addExtension(QualityModelMeasureComputer.class);
    context.addExtension(ComponentPageDefinition.class);
    context.addExtension(AdminPageDefinition.class);
    context.addExtension(QualityModelWebService.class);
    // The license web service is added as an instance rather than a class because it is built from
    // the boot configuration and the plugin key.
    context.addExtension(new ZalrolinLicenseWebService(context.getBootConfiguration(), QualityModelPluginProperties.PLUGIN_KEY));
    licenseChecker = new ZalrolinLicenseChecker(context.getBootConfiguration(), QualityModelPluginProperties.PLUGIN_KEY);
  }

  public static ZalrolinLicenseChecker getLicenseChecker() {
    return licenseChecker;
  }

}
