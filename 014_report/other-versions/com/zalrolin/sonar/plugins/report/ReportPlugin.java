/*
 * Registers the report plugin's extensions with the SonarQube runtime: a post-task mail notifier,
 * settings, a metric, a page, a web service and a license web service, with extra settings only on
 * Developer and Enterprise editions. It also keeps a license checker in a static field read
 * through a static getter, so the getter returns null until define has run.
 */
package com.zalrolin.sonar.plugins.report;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import com.zalrolin.sonar.plugins.report.notification.MailNotificationPostTask;
import com.zalrolin.sonar.plugins.report.ws.ReportWebService;

import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;

public class ReportPlugin implements Plugin {
	private static ZalrolinLicenseChecker licenseChecker;

	public void define(Context context) {
		context.addExtension(MailNotificationPostTask.class);
		context.addExtensions(ReportPluginProperties.getProperties());
		context.addExtensions(ReportPluginProperties.getProjectProperties());
		// Developer and Enterprise editions both get the app settings, and Enterprise alone also
		// gets the enterprise settings below.
		if (context.getRuntime().getEdition().equals(SonarEdition.DEVELOPER) || context.getRuntime().getEdition().equals(SonarEdition.ENTERPRISE)) {
			context.addExtensions(ReportPluginProperties.getAppsProperties());
		}
		if (context.getRuntime().getEdition().equals(SonarEdition.ENTERPRISE)) {
			context.addExtensions(ReportPluginProperties.getEnterpriseProperties());
		}
		context.addExtension(ReportMetrics.class);
		context.addExtension(ReportPageDefinition.class);
		context.addExtension(ReportWebService.class);
		context.addExtension(new ZalrolinLicenseWebService(context.getBootConfiguration(), "zalrolinReport"));
		licenseChecker = new ZalrolinLicenseChecker(context.getBootConfiguration(), "zalrolinReport");
	}

	public static ZalrolinLicenseChecker getLicenseChecker() {
		return licenseChecker;
	}
}
