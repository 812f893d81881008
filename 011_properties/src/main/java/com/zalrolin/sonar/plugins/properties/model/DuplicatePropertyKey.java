/*
 * Mutable holder for one key that appears more than once in a file, filled in while the duplicate
 * check walks the lines and read back when its issue is created.
 */
package com.zalrolin.sonar.plugins.properties.model;

import java.util.List;

/**
 * Model to the issue to add to duplicated properties
 */
public class DuplicatePropertyKey {


    /**
     * Line where the issue is raised; the check overwrites it on each occurrence, so it ends as
     * the last one visited.
     */
    private int issueLine;

	private int mainPropertyKeyLine;

    /**
     * Null until a second occurrence is seen; the getter returns this same list, and the check
     * appends to it in place.
     */
    private List<Integer> duplicatePropertiesLines;

    private String propertyKey;

	public int getIssueLine() {
		return issueLine;
	}

	public void setIssueLine(int issueLine) {
		this.issueLine = issueLine;
	}

	public int getMainPropertyKeyLine() {
		return mainPropertyKeyLine;
	}

	public void setMainPropertyKeyLine(int mainPropertyKeyLine) {
		this.mainPropertyKeyLine = mainPropertyKeyLine;
	}

	public List<Integer> getDuplicatePropertiesLines() {
		return duplicatePropertiesLines;
	}

	public void setDuplicatePropertiesLines(List<Integer> duplicatePropertiesLines) {
		this.duplicatePropertiesLines = duplicatePropertiesLines;
	}

	public String getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(String propertyKey) {
		this.propertyKey = propertyKey;
	}
}
