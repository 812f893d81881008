package com.zalrolin.sonar.plugins.sqale.utils;

import java.util.Properties;

import org.sonar.api.config.Configuration;

/**
 * The type Settings utils.
 */
public class SettingsUtils {

    private SettingsUtils() {
    }

    /**
     * Gets public root url.
     *
     * @param configuration the configuration
     * @return the public root url
     */
    public static String getPublicRootUrl(Configuration configuration) {
        StringBuilder builder = new StringBuilder();
        String key = "sonar.web.context";
        if (configuration.hasKey(key)) {
            // Removes every trailing slash, e.g. "/sonar//" becomes "/sonar". Without the key the
            // result is an empty string.
            builder.append(configuration.get(key).orElse("").replaceFirst("(\\/+)$", ""));
        }

        if (builder.toString().endsWith("/")) {
            builder.setLength(builder.length() - 1);
        }

        return builder.toString();
    }

    /**
     * Parse properties string properties.
     *
     * @param input the input
     * @return the properties
     */
    public static Properties parsePropertiesString(String input) {
        Properties newProps = new Properties();
        String[] props = input.split(";");
        for (String prop : props) {
            // Input is "key=value" pairs joined by ';'. Each entry needs a non-empty value after
            // '=', otherwise p[1] throws. Text after a second '=' is not kept.
            String[] p = prop.split("=");
            newProps.setProperty(p[0], p[1]);
        }
        return newProps;
    }
}
