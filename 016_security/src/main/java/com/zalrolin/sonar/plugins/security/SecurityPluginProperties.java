/*
 * Defines the plugin's setting keys and their property definitions. Every key is prefixed with the
 * plugin key, and the same constants are read elsewhere, for example the weight and factor-risk
 * thresholds used when grading the OWASP report. Weights and thresholds are semicolon-separated
 * NAME=value pairs over five levels, from INSIGNIFICANT to SEVERE.
 */
package com.zalrolin.sonar.plugins.security;

import static org.sonar.api.PropertyType.BOOLEAN;
import static org.sonar.api.PropertyType.STRING;
import static org.sonar.api.PropertyType.TEXT;
import static org.sonar.api.resources.Qualifiers.PROJECT;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.config.PropertyDefinition;

public class SecurityPluginProperties {
	
	public static final String PLUGIN_NAME ="Security Assessment";
	public static final String PLUGIN_KEY ="zalrolinSecurity";

	/**
	 * SonarQube hides settings whose key ends in ".secured" from users without administration
	 * rights.
	 */
	public static final String LICENSE_KEY = PLUGIN_KEY + ".license_cert.secured";
	public static final String ENABLED = PLUGIN_KEY + ".enabled";
	public static final String OWASP_FACTOR_RISK = PLUGIN_KEY + ".factorRiskThreshold";
	public static final String CWE_FACTOR_RISK = PLUGIN_KEY + ".cweFactorRiskThreshold";
	public static final String OWASP_WEIGHT = PLUGIN_KEY + ".owaspWeight";
	public static final String CWE_WEIGHT = PLUGIN_KEY + ".cweWeight";
	public static final String FOOTER_LOGO_URL = PLUGIN_KEY + ".footer_logo_url";
	public static final String CATEGORY = PLUGIN_KEY;

    /**
     * Holds only constants and a static factory, so it is never instantiated.
     */
    private SecurityPluginProperties() {
        // Hidden Utility Class Constructor
    }

	/**
	 * The index values 1 to 7 fix the display order within the plugin's settings category; only
	 * the enabled flag and footer logo are also settable per project, while the rest are global
	 * settings.
	 */
	public static List<PropertyDefinition> getProperties() {
        return Arrays.asList(
            PropertyDefinition.builder(ENABLED)
                .name("Enabled")
                .defaultValue("true")
                .category(CATEGORY)
                .type(BOOLEAN)
                .onQualifiers(PROJECT)
                .index(1)
                .build(),
			PropertyDefinition.builder(LICENSE_KEY)
				.name(PLUGIN_NAME + " Plugin License Key")
				.type(TEXT)
				.category(CATEGORY)
				.index(2)
				.build(),
			PropertyDefinition.builder(FOOTER_LOGO_URL)
				.name("Footer Logo")
				.category(CATEGORY)
				.type(STRING)
				.onQualifiers(PROJECT)
				.index(3)
				.build(),
			PropertyDefinition.builder(OWASP_WEIGHT)
				.name("OWASP Weight")
				.defaultValue("INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10")
				.type(STRING)
				.category(CATEGORY)
				.index(4)
				.build(),
			PropertyDefinition.builder(CWE_WEIGHT)
				.name("CWE Weight")
				.defaultValue("INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10")
				.type(STRING)
				.category(CATEGORY)
				.index(5)
				.build(),
			PropertyDefinition.builder(OWASP_FACTOR_RISK)
				.name("OWASP Factor Risk threshold")
				.defaultValue("INSIGNIFICANT=1.0;APPRECIABLE=10.0;IMPORTANT=25.0;SERIOUS=60.0;SEVERE=100.0")
				.type(STRING)
				.category(CATEGORY)
				.index(6)
				.build(),
			PropertyDefinition.builder(CWE_FACTOR_RISK)
				.name("CWE Factor Risk threshold")
				.defaultValue("INSIGNIFICANT=1.0;APPRECIABLE=10.0;IMPORTANT=25.0;SERIOUS=60.0;SEVERE=100.0")
				.type(STRING)
				.category(CATEGORY)
				.index(7)
				.build()
		);
    }
}
