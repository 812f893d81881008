/*
 * Plain mutable holder for one security hotspot. The hotspots breakdown groups these objects by
 * priority and then by category.
 */
package es.lornelio.api;

/**
 * One security hotspot: its key, component, line, message, security category and review priority (HIGH, MEDIUM, LOW).
 */
public class SonarQubeHotspotsPerCategory {

	private String key;
	private String component;
	/**
	 * A plain int, so it is 0 when never set.
	 */
	private int codeLine;
	private String message;
	private String category;
	/**
	 * Must be exactly HIGH, MEDIUM or LOW for the breakdown to order the hotspot. Any other value
	 * is left out of the breakdown's views.
	 */
	private String priority;

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(final String component) {
		this.component = component;
	}

	public int getCodeLine() {
		return codeLine;
	}

	public void setCodeLine(final int codeLine) {
		this.codeLine = codeLine;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(final String priority) {
		this.priority = priority;
	}
}
