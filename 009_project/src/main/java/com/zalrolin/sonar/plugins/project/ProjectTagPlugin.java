/*
 * Registers the plugin's properties, metrics, sensor, page, web service and license web service
 * with SonarQube, and creates the license checker that both request handlers read through
 * getLicenseChecker.
 */
package com.zalrolin.sonar.plugins.project;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import com.zalrolin.license.ws.ZalrolinLicenseWebService;

import org.sonar.api.Plugin;

public class ProjectTagPlugin implements Plugin {
    /**
     * Static, so it stays null until define runs, and each later define call replaces it.
     */
    private static ZalrolinLicenseChecker licenseChecker;
    @Override
    public void define(Context context) {
        context.addExtensions(ProjectTagProperties.getProperties());
        context.addExtension(ProjectTagMetrics.class);
        context.addExtension(ProjectTagSensor.class);
        context.addExtension(ProjectTagPageDefinition.class);
        context.addExtension(ProjectTagWebService.class);
        context.addExtension(new ZalrolinLicenseWebService(context.getBootConfiguration(),"zalrolinProjectTag"));
        licenseChecker = new ZalrolinLicenseChecker(context.getBootConfiguration(),"zalrolinProjectTag");
    }
    public static ZalrolinLicenseChecker getLicenseChecker() {
        return licenseChecker;
    }
}
