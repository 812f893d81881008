/*
 * Plugin entry point whose define registers the language, built-in profile, sensor and rule
 * repository classes, plus a ZalrolinLicenseWebService built with the same string as PLUGIN_KEY.
 */
package com.zalrolin.sonar.plugins.properties;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;

import org.sonar.api.Plugin;

public class PropertiesPlugin implements Plugin {

	@Override
	public void define(Context context) {

		context.addExtension(PropertiesLanguage.class);
		context.addExtension(PropertiesProfile.class);
		context.addExtension(PropertiesSensor.class);
		context.addExtension(PropertiesRulesDefinition.class);
		context.addExtension(new ZalrolinLicenseWebService("zalrolinSonarQubeProperties"));

	}
}
