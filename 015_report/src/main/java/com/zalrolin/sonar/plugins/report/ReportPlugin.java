/*
 * Registers the report plugin's extensions with SonarQube and picks which settings and tasks to
 * add from the server version and edition. The mail notification task and its email setting are
 * added only on servers older than 10.0. Application settings are added on Developer and
 * Enterprise editions, and portfolio settings only on Enterprise. define also stores a license
 * checker and the edition in static fields for other code to read; until define has run, both
 * getters return null.
 */
package com.zalrolin.sonar.plugins.report;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.report.notification.MailNotificationPostTask;
import com.zalrolin.sonar.plugins.report.ws.ReportWebService;

import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.utils.Version;

public class ReportPlugin implements Plugin {

    private static ZalrolinLicenseChecker licenseChecker;
    private static SonarEdition sonarEdition;

    public void define(Context context) {

        // Version.create(10, 0, 0) sets the cut. A 9.9 server gets the mail task and the email
        // field, while 10.0.0 and later skip both.
        if (!context.getSonarQubeVersion().isGreaterThanOrEqual(Version.create(10, 0, 0))) {
            context.addExtension(MailNotificationPostTask.class);
            context.addExtensions(ReportPluginProperties.getEmailProperties());
        }

        context.addExtensions(ReportPluginProperties.getProperties());
        context.addExtensions(ReportPluginProperties.getProjectProperties());

        if (context.getRuntime().getEdition().equals(SonarEdition.DEVELOPER) ||
            context.getRuntime().getEdition().equals(SonarEdition.ENTERPRISE)) {
            context.addExtensions(ReportPluginProperties.getAppsProperties());
        }

        if (context.getRuntime().getEdition().equals(SonarEdition.ENTERPRISE)) {
            context.addExtensions(ReportPluginProperties.getEnterpriseProperties());
        }

        context.addExtension(ReportMetrics.class);
        context.addExtension(ReportPageDefinition.class);
        context.addExtension(ReportWebService.class);

        // license
        context.addExtension(new ZalrolinLicenseWebService(context.getBootConfiguration(), ReportPluginProperties.PLUGIN_KEY));
        licenseChecker = new ZalrolinLicenseChecker(context.getBootConfiguration(), ReportPluginProperties.PLUGIN_KEY);
        sonarEdition = context.getRuntime().getEdition();
    }

    public static ZalrolinLicenseChecker getLicenseChecker() {
        return licenseChecker;
    }

    public static SonarEdition getSonarEdition() {
        return sonarEdition;
    }
}
