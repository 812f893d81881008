/*
 * Declares the plugin's setting keys, each prefixed with the plugin key, and builds the list of
 * property definitions that the plugin registers. All settings sit under one category, ordered by
 * index values 1 to 7. Only the enabled flag and the footer logo are offered at project level
 * through onQualifiers.
 */
package com.zalrolin.sonar.plugins.security;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.resources.Qualifiers;

public class SecurityPluginProperties {

    public static final String PLUGIN_NAME = "Security Assessment";
    public static final String PLUGIN_KEY = "zalrolinSecurity";

    public static final String PAYPAL_BUTTON_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID";

    /**
     * Resolves to zalrolinSecurity.license_cert.secured, and the same prefix rule gives each key
     * below, e.g. zalrolinSecurity.cweWeight. SonarQube handles keys ending in .secured as secured
     * settings.
     */
    public static final String LICENSE_KEY = PLUGIN_KEY + ".license_cert.secured";
    public final static String ENABLED = PLUGIN_KEY + ".enabled";
    public final static String OWASP_FACTOR_RISK = PLUGIN_KEY + ".factorRiskThreshold";
    public final static String CWE_FACTOR_RISK = PLUGIN_KEY + ".cweFactorRiskThreshold";
    public final static String OWASP_WEIGHT = PLUGIN_KEY + ".owaspWeight";
    public final static String CWE_WEIGHT = PLUGIN_KEY + ".cweWeight";
    public static final String FOOTER_LOGO_URL = PLUGIN_KEY + ".footer_logo_url";

    /**
     * Every definition below is filed under this category, so they are grouped together in the
     * settings.
     */
    public static final String CATEGORY = PLUGIN_KEY;

    /**
     * Private so the class is never instantiated; it only holds constants and a static factory.
     */
    private SecurityPluginProperties() {
    }

    /**
     * Builds new PropertyDefinition objects on each call and returns them in a fixed-size list, so
     * adding or removing entries throws UnsupportedOperationException.
     */
    public static List<PropertyDefinition> getProperties() {
        // The weight defaults map five level names to numbers as semicolon-separated NAME=value
        // pairs, from INSIGNIFICANT=0 to SEVERE=10. The factor risk thresholds map the same levels
        // to decimals from 1.0 to 100.0. OWASP and CWE start from identical defaults but use
        // separate keys, so each can be tuned alone. The license key has no default, so it reads
        // as unset until someone enters it.
        return Arrays.asList(
                PropertyDefinition.builder(ENABLED)
                        .name("Enabled")
                        .defaultValue("true")
                        .category(CATEGORY)
                        .type(PropertyType.BOOLEAN)
                        .onQualifiers(Qualifiers.PROJECT)
                        .index(1)
                        .build(),
                PropertyDefinition.builder(LICENSE_KEY)
                        .name(PLUGIN_NAME + " Plugin License Key")
                        .type(PropertyType.TEXT)
                        .category(CATEGORY)
                        .index(2)
                        .build(),
                PropertyDefinition.builder(FOOTER_LOGO_URL)
                        .name("Footer Logo")
                        .category(CATEGORY)
                        .type(PropertyType.STRING)
                        .onQualifiers(Qualifiers.PROJECT)
                        .index(3)
                        .build(),
                PropertyDefinition.builder(OWASP_WEIGHT)
                        .name("OWASP Weight")
                        .defaultValue("INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10")
                        .type(PropertyType.STRING)
                        .category(CATEGORY)
                        .index(4)
                        .build(),
                PropertyDefinition.builder(CWE_WEIGHT)
                        .name("CWE Weight")
                        .defaultValue("INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10")
                        .type(PropertyType.STRING)
                        .category(CATEGORY)
                        .index(5)
                        .build(),
                PropertyDefinition.builder(OWASP_FACTOR_RISK)
                        .name("OWASP Factor Risk threshold")
                        .defaultValue("INSIGNIFICANT=1.0;APPRECIABLE=10.0;IMPORTANT=25.0;SERIOUS=60.0;SEVERE=100.0")
                        .type(PropertyType.STRING)
                        .category(CATEGORY)
                        .index(6)
                        .build(),
                PropertyDefinition.builder(CWE_FACTOR_RISK)
                        .name("CWE Factor Risk threshold")
                        .defaultValue("INSIGNIFICANT=1.0;APPRECIABLE=10.0;IMPORTANT=25.0;SERIOUS=60.0;SEVERE=100.0")
                        .type(PropertyType.STRING)
                        .category(CATEGORY)
                        .index(7)
                        .build()
        );
    }
}
