/*
 * Mutable holder for one component of a project search answer. Every value is stored as given,
 * with no parsing or checking.
 */
package es.lornelio.api;

import java.util.List;

/**
 * A component of a project search answer.
 */
public class SonarQubeComponent {

	private String key;
	private String name;
	private String qualifier;
	/**
	 * The tags list is stored as passed and is null until set, not empty.
	 */
	private List<String> tags;
	private String visibility;
	/**
	 * Kept as the server's date-time text, not as a parsed date.
	 */
	private String analysisDate;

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

	public String getQualifier() {
		return qualifier;
	}

	public void setQualifier(final String qualifier) {
		this.qualifier = qualifier;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(final List<String> tags) {
		this.tags = tags;
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(final String visibility) {
		this.visibility = visibility;
	}

	public String getAnalysisDate() {
		return analysisDate;
	}

	public void setAnalysisDate(final String analysisDate) {
		this.analysisDate = analysisDate;
	}
}
