/*
 * Static helpers for report setup. One checks whether a locale's language is Spanish or English.
 * The other builds a ReportConfiguration whose header image depends on the plugin's SonarQube
 * edition and whose footer is either a custom image URL or the default ZALROLIN image.
 */
package com.zalrolin.sonar.plugins.overview.utils;

import com.zalrolin.sonar.plugins.overview.OverviewPlugin;

import es.sonar.report.manager.configuration.FontsType;
import es.sonar.report.manager.configuration.ReportConfiguration;
import es.sonar.report.manager.configuration.ReportImage;
import es.sonar.report.manager.configuration.ReportLayout;
import es.lornelio.utils.ParamsUtils;

import java.util.Locale;

import org.sonar.api.SonarEdition;

public final class ReportUtils {
	
	/**
	 * Private so this holder of static methods is never instantiated.
	 */
	private ReportUtils(){}
		
	/**
	 * Check if locale is supported.
	 * Only English and Spanish are allowed.
	 * 
	 * @param locale The locale
	 * @return 'true' if is supported, 'false' otherwise
	 */
	public static boolean isLocaleSupported(Locale locale) {
		// Null is rejected before getLanguage is called. Only the language is compared, so es_MX
		// and en_GB both pass.
		return locale != null && (locale.getLanguage().equals("es") || locale.getLanguage().equals("en"));
	}
	
	public static ReportConfiguration initializeReportConfiguration(boolean isWatermarkActivated, Locale locale,
			String footerImageUrl, ReportLayout reportLayout) {
		ReportConfiguration reportConfiguration = new ReportConfiguration();
		reportConfiguration.setLayout(reportLayout);
		reportConfiguration.setWatermark(isWatermarkActivated);
		reportConfiguration.setUserLocale(locale);

		// Determine image to include in header
		if (SonarEdition.COMMUNITY.equals(OverviewPlugin.getSonarEdition())) {
			reportConfiguration.setHeaderImage(ReportImage.SONARQUBE_COMMUNITY);
		} else {
			reportConfiguration.setHeaderImage(ReportImage.SONARQUBE_SERVER);
		}

		// When a footer URL is given, the CUSTOM image is selected and the URL stored for it;
		// otherwise the URL is ignored.
		if (ParamsUtils.hasValue(footerImageUrl)) {
			reportConfiguration.setFooterImage(ReportImage.CUSTOM);
			reportConfiguration.setCustomFooterImageUrl(footerImageUrl);
		} else {
			reportConfiguration.setFooterImage(ReportImage.ZALROLIN);
		}

		reportConfiguration.setFontType(FontsType.ROBOTO);
		return reportConfiguration;
	}
}
