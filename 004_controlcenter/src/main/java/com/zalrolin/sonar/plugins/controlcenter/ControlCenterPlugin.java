/*
 * Entry point of the plugin. define registers the license setting, the license web service, the
 * page definition and the control-center web service. It also keeps a license checker in a static
 * field that the request handlers read through getLicenseChecker.
 */
package com.zalrolin.sonar.plugins.controlcenter;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import com.zalrolin.license.ws.ZalrolinLicenseWebService;

import org.sonar.api.Plugin;

public class ControlCenterPlugin implements Plugin {

    private static ZalrolinLicenseChecker licenseChecker;

    @Override
    public void define(Context context) {
        context.addExtensions(ControlCenterProperties.getProperties());
        context.addExtension(
                new ZalrolinLicenseWebService(context.getBootConfiguration(), ControlCenterProperties.PLUGIN_KEY)
        );
        // Shared static state. getLicenseChecker returns null until this line has run.
        licenseChecker = new ZalrolinLicenseChecker(context.getBootConfiguration(), ControlCenterProperties.PLUGIN_KEY);
        context.addExtension(ControlCenterPageDefinition.class);
        context.addExtension(ControlCenterWebService.class);
    }

    public static ZalrolinLicenseChecker getLicenseChecker() {
        return licenseChecker;
    }

}
