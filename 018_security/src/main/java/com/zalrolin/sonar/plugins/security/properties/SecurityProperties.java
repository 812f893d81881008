package com.zalrolin.sonar.plugins.security.properties;

import java.io.InputStream;
import java.util.Properties;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class SecurityProperties {

    private static final Logger LOGGER = Loggers.get(SecurityProperties.class);

    /***** PROPERTY NAMES *****/
    public static final String BRANCH_ICON_PATH  = "zalrolin.branch.icon.path";
    public static final String BRANCH_ICON_STRING = "zalrolin.branch.icon.name";
    /***** PROPERTY NAMES *****/

    private static final String ZALROLIN_PROPERTIES_FILE_NAME = "zalrolin.properties";

    private SecurityProperties(){}

    /**
     * Reads zalrolin.properties from the classpath on every call. Returns "" when the property
     * is absent, the file is missing or loading fails; failures log the stack trace only at debug
     * level.
     */
    public static String getProperty(String propertyName) {
        Properties props;

        try (InputStream inputStream = SecurityProperties.class.getClassLoader()
                .getResourceAsStream(SecurityProperties.ZALROLIN_PROPERTIES_FILE_NAME)) {

            props = new Properties();
            props.load(inputStream);

            return props.getProperty(propertyName, "");
        } catch (Exception e) {
            LOGGER.error("Error getting zalrolin property ({}), reason -> {}", propertyName, e.getMessage());
            LOGGER.debug("Error getting zalrolin property ({})", propertyName, e);
        }

        return "";
    }

}
