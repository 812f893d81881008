/*
 * Holds the plugin's constant names and keys, and builds the list of settings the plugin declares
 * to the server.
 */
package com.zalrolin.sonar.plugins.rating;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;

public class RatingReportProperties {

    public static final String PLUGIN_NAME = "zalrolin Rating";
    public static final String PLUGIN_KEY = "zalrolinRatingReport";
    /**
     * Built from PLUGIN_KEY, so this setting key changes whenever the plugin key changes.
     */
    public static final String LICENSE_KEY = PLUGIN_KEY + ".license_cert.secured";
    public static final String CATEGORY = "zalrolin Rating";

    public static final String PAYPAL_BUTTON_URL = "https://store.vendor.example?pluginKey=zalrolin-sonarqube-rating-report&platform=sonarqube";

    /**
     * Private so that the class is used only through its static members.
     */
    private RatingReportProperties() {
    }

    /**
     * Build and return a list with plugin properties.
     *
     * @return List containing plugin properties.
     */
    @SuppressWarnings("squid:S1192")  // Define constants instead of duplicating this literals
    public static List<PropertyDefinition> getProperties() {
        // Returns a fixed-size list holding a single text setting for the license, grouped under
        // the plugin's category.
        return Arrays.asList(
                PropertyDefinition.builder(LICENSE_KEY)
                        .name("Rating Report Plugin License Key")
                        .type(PropertyType.TEXT)
                        .category(RatingReportProperties.CATEGORY)
                        .build());
    }
}
