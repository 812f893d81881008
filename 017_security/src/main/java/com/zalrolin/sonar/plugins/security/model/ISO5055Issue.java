/*
 * Per-CWE result record for ISO 5055 reporting. It holds the CWE code, a rating and rules as text,
 * an issue total with its keys, and a hotspot total with its keys kept both as a list and as a
 * single string. It has only accessors, so nothing keeps totalIssues equal to the size of
 * issuesKeys, or hotspotKeys in step with hotspotKeysList. Callers must set each pair consistently
 * themselves.
 */
package com.zalrolin.sonar.plugins.security.model;

import java.util.List;

public class ISO5055Issue {

	private String cweCode;
	private String rating;
	private String rules;
	private int totalIssues;
	private List<String> issuesKeys;

	private int totalHotspots;
	private List<String> hotspotKeysList;
	private String hotspotKeys;

	public String getCweCode() {
		return cweCode;
	}

	public void setCweCode(String cweCode) {
		this.cweCode = cweCode;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getRules() {
		return rules;
	}

	public void setRules(String rules) {
		this.rules = rules;
	}

	public int getTotalIssues() {
		return totalIssues;
	}

	public void setTotalIssues(int totalIssues) {
		this.totalIssues = totalIssues;
	}

	public List<String> getIssuesKeys() {
		return issuesKeys;
	}

	public void setIssuesKeys(List<String> issuesKeys) {
		this.issuesKeys = issuesKeys;
	}

	public int getTotalHotspots() {
		return totalHotspots;
	}

	public void setTotalHotspots(int totalHotspots) {
		this.totalHotspots = totalHotspots;
	}

	public List<String> getHotspotKeysList() {
		return hotspotKeysList;
	}

	public void setHotspotKeysList(List<String> hotspotKeysList) {
		this.hotspotKeysList = hotspotKeysList;
	}

	public String getHotspotKeys() {
		return hotspotKeys;
	}

	public void setHotspotKeys(String hotspotKeys) {
		this.hotspotKeys = hotspotKeys;
	}
	
	

}
