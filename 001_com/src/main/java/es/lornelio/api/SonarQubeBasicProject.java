/*
 * Plain holder for one project row of a search page. All five fields are strings stored exactly as
 * given, with no parsing.
 */
package es.lornelio.api;

/**
 * Key, name and last analysis date (server date-time text) of a project.
 */
public class SonarQubeBasicProject {

	private String key;
	private String name;
	/**
	 * Kept as the server's text, so comparing or formatting it needs parsing first.
	 */
	private String lastAnalysis;
	/**
	 * Qualifier and visibility are kept as server strings, not as enums.
	 */
	private String qualifier;
	private String visibility;

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getLastAnalysis() {
		return lastAnalysis;
	}

	public void setLastAnalysis(final String lastAnalysis) {
		this.lastAnalysis = lastAnalysis;
	}

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(final String qualifier) {
		this.qualifier = qualifier;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(final String visibility) {
		this.visibility = visibility;
	}
}
