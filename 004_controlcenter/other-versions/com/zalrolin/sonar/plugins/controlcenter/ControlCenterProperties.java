/*
 * Holds the plugin's key constants and builds the one setting it registers at startup. That
 * setting is a text license key, filed under the plugin's own category.
 */
package com.zalrolin.sonar.plugins.controlcenter;

import java.util.Collections;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;

public class ControlCenterProperties {

    public static final String PLUGIN_KEY = "zalrolinControlCenter";
    /**
     * Derived from PLUGIN_KEY, so changing the plugin key also renames this setting.
     */
    public static final String LICENSE_KEY = PLUGIN_KEY + ".license_cert.secured";
    public static final String CATEGORY = PLUGIN_KEY;

    public static final String PAYPAL_BUTTON_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID";

    private ControlCenterProperties() {
        // Noop
    }

    /**
     * Returns an immutable one-element list. Index 1 orders the setting within its category.
     */
    public static List<PropertyDefinition> getProperties() {
        return Collections.singletonList(PropertyDefinition.builder(LICENSE_KEY)
                .name("Examplesoft Control Center Plugin License Key")
                .type(PropertyType.TEXT)
                .category(CATEGORY)
                .index(1)
                .build());
    }

}
