/*
 * Registers the properties language with SonarQube under LANGUAGE_KEY and LANGUAGE_NAME, and
 * matches files by the single suffix held in FILE_SUFFIX.
 */
package com.zalrolin.sonar.plugins.properties;

import org.sonar.api.resources.AbstractLanguage;

/**
 * Implements the Properties language.
 * 
 * @Project Zalrolin::SonarQube::Properties
 * 
 */
public class PropertiesLanguage extends AbstractLanguage {

	public PropertiesLanguage() {
		super(PropertiesConstants.LANGUAGE_KEY, PropertiesConstants.LANGUAGE_NAME);
	}

	@Override
	public String[] getFileSuffixes() {
		String[] suffixes = new String[1];
		suffixes[0] = PropertiesConstants.FILE_SUFFIX;

		return suffixes;
	}

}
