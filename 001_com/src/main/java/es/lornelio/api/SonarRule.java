/*
 * Holds one rule's name, description, severity, type, language and tags as plain strings and
 * lists, one field per JSON key, so Gson can fill it by name.
 */
package es.lornelio.api;

import java.util.List;

/**
 * A rule as api/rules/show describes it (Gson field names are the JSON keys).
 */
public class SonarRule {

	private String key;
	private String name;
	/**
	 * HTML markup as received; display code has to render or escape it.
	 */
	private String htmlDesc;
	/**
	 * Severity and type are strings, not enums, so any value the server sends is kept as it is.
	 */
	private String severity;
	private String type;
	private String lang;
	private String langName;
	/**
	 * Gson leaves a list null when its key is missing from the JSON, so check both tag lists
	 * before iterating.
	 */
	private List<String> sysTags;
	private List<String> tags;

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

	public String getHtmlDesc() {
		return htmlDesc;
	}

	public void setHtmlDesc(final String htmlDesc) {
		this.htmlDesc = htmlDesc;
	}

	public String getSeverity() {
		return severity;
	}

	public void setSeverity(final String severity) {
		this.severity = severity;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(final String lang) {
		this.lang = lang;
	}

	public String getLangName() {
		return langName;
	}

	public void setLangName(final String langName) {
		this.langName = langName;
	}

	public List<String> getSysTags() {
		return sysTags;
	}

	public void setSysTags(final List<String> sysTags) {
		this.sysTags = sysTags;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(final List<String> tags) {
		this.tags = tags;
	}
}
