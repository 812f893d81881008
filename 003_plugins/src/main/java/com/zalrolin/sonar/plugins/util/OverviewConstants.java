package com.zalrolin.sonar.plugins.util;

/**
 * Constant class for this Zalrolin Overview SonarQube plugin.
 *
 */
public final class OverviewConstants {

	/**
	 * This label is used when the branch is the main one.
	 */
	public static final String MAIN_BRANCH_LABEL = "main branch";
	
	/**
	 * String value for "OK" status.
	 */
	public static final String STATUS_OK = "OK";
	
	/**
	 * String value for "ERROR" status.
	 */
	public static final String STATUS_ERROR = "ERROR";
	
	/**
	 * Constant class. 
	 */
	private OverviewConstants() {
		// Throwing stops instantiation even through reflection, which can get past the private
		// modifier.
		throw new IllegalAccessError("Constant class");
	}
}
