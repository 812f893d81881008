/*
 * Reads a value from the classpath resource zalrolin.properties, loading the resource again on
 * every call. It returns an empty string when the key is absent or reading fails.
 */
package com.zalrolin.sonar.plugins.properties.config;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZalrolinProperties {
	public static final String RESOURCE_BASE_PATH = "rules.resources.base.path";
	private static final Logger LOGGER = LoggerFactory.getLogger(ZalrolinProperties.class);

	private ZalrolinProperties() {
	}

	public static String getProperty(String key) {
		try (InputStream input = ZalrolinProperties.class.getClassLoader().getResourceAsStream(ZALROLIN_PROPERTIES_FILE_NAME)){
			Properties prop = new Properties();

			prop.load(input);

			// Because of the "" default, a missing key looks the same as a key set to an empty
			// value.
			return prop.getProperty(key,"");
		} catch (Exception ex) {
			// A missing resource also ends up here, since loading from a null stream throws.
			LOGGER.error("Error getting zalrolin property ({}), reason -> {}", key, ex.getMessage());
			LOGGER.debug("Error getting zalrolin property ({})", key, ex);
			return "";
		}
	}

	private static final String ZALROLIN_PROPERTIES_FILE_NAME = "zalrolin.properties";
}
