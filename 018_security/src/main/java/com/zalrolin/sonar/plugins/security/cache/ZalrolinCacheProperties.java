package com.zalrolin.sonar.plugins.security.cache;

/**
 * The cache property keys.
 */
public class ZalrolinCacheProperties {

	/** The Constant ASVS_SONARQUBE_RULES. */
	public static final String ASVS_SONARQUBE_RULES = "ASVS_SONARQUBE_RULES";
	
	/** The Constant ASVS_CWE_SUPPORTED. */
	public static final String ASVS_CWE_SUPPORTED = "ASVS_CWE_SUPPORTED";

	/** The Constant ASVS_CWE_NOT_SUPPORTED. */
	public static final String ASVS_CWE_NOT_SUPPORTED = "ASVS_CWE_NOT_SUPPORTED";

	/** The Constant ALL_ASVS_CWE_WITHOUT_DUPLICATES. */
	public static final String ALL_ASVS_CWE_WITHOUT_DUPLICATES = "ALL_CWE_WITHOUT_DUPLICATES";

	/** The Constant ISO_5055_SONARQUBE_RULES. */
	public static final String ISO_5055_SONARQUBE_RULES = "ISO_5055_SONARQUBE_RULES";
	
	/** The Constant ISO_5055_CWE_SUPPORTED. */
	public static final String ISO_5055_CWE_SUPPORTED = "ISO_5055_CWE_SUPPORTED";

	/** The Constant ISO_5055_CWE_NOT_SUPPORTED. */
	public static final String ISO_5055_CWE_NOT_SUPPORTED = "ISO_5055_CWE_NOT_SUPPORTED";

	/** The Constant ALL_ISO_5055_CWE_WITHOUT_DUPLICATES. */
	public static final String ALL_ISO_5055_CWE_WITHOUT_DUPLICATES = "ALL_ISO_5055_CWE_WITHOUT_DUPLICATES";

	
	
	/**
	 * 
	 * The Constructor
	 */
	private ZalrolinCacheProperties() {
	}

}
