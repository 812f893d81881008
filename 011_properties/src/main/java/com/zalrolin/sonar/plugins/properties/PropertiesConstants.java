package com.zalrolin.sonar.plugins.properties;

/**
 * literals
 * 
 * @Project Zalrolin::SonarQube::Properties
 * 
 */
public final class PropertiesConstants {

	/** Plugin key */
	public static final String PLUGIN_KEY = "zalrolinSonarQubeProperties";

	/** Properties repository */
	public static final String REPOSITORY_KEY = "properties";
	/** Properties language */
	public static final String LANGUAGE_KEY = "properties";

	/** File suffix of Properties files */
	public static final String FILE_SUFFIX = "properties";

	/** Properties language name */
	public static final String LANGUAGE_NAME = "Properties";
	/** Properties repository name */
	public static final String REPOSITORY_NAME = "Properties Analyzer";

	/** Properties sensor name */
	public static final String PROPERTIES_SENSOR_NAME = "Properties Sensor";

	/** Properties quality profile name */
	public static final String PROPERTIES_PROFILE_NAME = "Properties Checks";

	/**
	 * Constructor
	 */
	private PropertiesConstants() {
		// Nothing to do here
	}

}
