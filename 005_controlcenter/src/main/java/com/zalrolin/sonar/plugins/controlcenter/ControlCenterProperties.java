/*
 * Holds the plugin's setting keys and builds the one server setting it declares: a text-typed
 * license key filed under the plugin's own category at index 1.
 */
package com.zalrolin.sonar.plugins.controlcenter;

import java.util.Collections;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;

public class ControlCenterProperties {

	public static final String PLUGIN_KEY = "zalrolinControlCenter";
	/**
	 * The license key is the plugin key plus a fixed suffix, so both change together.
	 */
	public static final String LICENSE_KEY = PLUGIN_KEY + ".license_cert.secured";
	public static final String CATEGORY = PLUGIN_KEY;
	public static final String PAYPAL_BUTTON_URL = "https://store.acme.example?pluginKey=acme-sonarqube-control-center&platform=sonarqube";

	private ControlCenterProperties() {
		// Intentionally empty
	}

	public static List<PropertyDefinition> getProperties() {
		return Collections.singletonList(
				PropertyDefinition.builder(LICENSE_KEY)
						.name("Acme Control Center Plugin License Key")
						.type(PropertyType.TEXT)
						.category(CATEGORY)
						.index(1)
						.build()
		);
	}

}
