/*
 * Holds a summary of many projects as a mutable bean: totals and ratings are kept as strings ready
 * to show, and each distribution maps a bucket name to a count, also as a string. Every
 * distribution starts as an empty LinkedHashMap, so it keeps its keys in insertion order and is
 * not null unless a setter replaces it with null. Getters hand out the live maps, so a caller can
 * fill a distribution through its getter without calling the setter. getMeasureValueForMetric is
 * the one method with logic: it reads a single count and turns a missing one into a checked
 * SonarQubeException.
 */
package es.lornelio.api;

import es.lornelio.exceptions.SonarQubeException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Summary of a set of projects: totals as locale-formatted text, rating letters, and the number of projects per rating (A to E), per quality gate status (OK, ERROR) and per language.
 */
public class SonarQubeOverviewSummary {

	/**
	 * Boxed Integer, so it stays null until set, unlike a primitive count, which would read as 0.
	 */
	private Integer totalProjects;
	/**
	 * Totals are text already formatted for display; parsing them back depends on the locale that
	 * formatted them.
	 */
	private String bugs;
	private String codeSmells;
	private String vulnerabilities;
	private String securityHotspots;
	private String ncloc;
	private String coverage;
	private String duplicationDensity;
	/**
	 * Rating fields hold letters, not the numeric rating values.
	 */
	private String sizeRating;
	private String duplicationsRating;
	private String healthRating;
	private String maintainabilityRating;
	private String reliabilityRating;
	private String securityRating;
	private String securityReviewRating;
	/**
	 * Keys are rating letters and values are counts as text; LinkedHashMap keeps insertion order,
	 * which is the order readers iterate in.
	 */
	private Map<String, String> coverageRatingDistribution = new LinkedHashMap<>();
	private Map<String, String> duplicationsRatingDistribution = new LinkedHashMap<>();
	private Map<String, String> healthRatingDistribution = new LinkedHashMap<>();
	/**
	 * Language key to number of projects, as text.
	 */
	private Map<String, String> languageDistribution = new LinkedHashMap<>();
	private Map<String, String> maintainabilityRatingDistribution = new LinkedHashMap<>();
	private Map<String, String> reliabilityRatingDistribution = new LinkedHashMap<>();
	private Map<String, String> securityRatingDistribution = new LinkedHashMap<>();
	private Map<String, String> securityReviewRatingDistribution = new LinkedHashMap<>();
	private Map<String, String> sizeRatingDistribution = new LinkedHashMap<>();

	public Integer getTotalProjects() {
		return totalProjects;
	}

	public void setTotalProjects(final Integer totalProjects) {
		this.totalProjects = totalProjects;
	}

	public String getBugs() {
		return bugs;
	}

	public void setBugs(final String bugs) {
		this.bugs = bugs;
	}

	public String getCodeSmells() {
		return codeSmells;
	}

	public void setCodeSmells(final String codeSmells) {
		this.codeSmells = codeSmells;
	}

	public String getVulnerabilities() {
		return vulnerabilities;
	}

	public void setVulnerabilities(final String vulnerabilities) {
		this.vulnerabilities = vulnerabilities;
	}

	public String getSecurityHotspots() {
		return securityHotspots;
	}

	public void setSecurityHotspots(final String securityHotspots) {
		this.securityHotspots = securityHotspots;
	}

	public String getNcloc() {
		return ncloc;
	}

	public void setNcloc(final String ncloc) {
		this.ncloc = ncloc;
	}

	public String getCoverage() {
		return coverage;
	}

	public void setCoverage(final String coverage) {
		this.coverage = coverage;
	}

	public String getDuplicationDensity() {
		return duplicationDensity;
	}

	public void setDuplicationDensity(final String duplicationDensity) {
		this.duplicationDensity = duplicationDensity;
	}

	public String getSizeRating() {
		return sizeRating;
	}

	public void setSizeRating(final String sizeRating) {
		this.sizeRating = sizeRating;
	}

	public String getDuplicationsRating() {
		return duplicationsRating;
	}

	public void setDuplicationsRating(final String duplicationsRating) {
		this.duplicationsRating = duplicationsRating;
	}

	public String getHealthRating() {
		return healthRating;
	}

	public void setHealthRating(final String healthRating) {
		this.healthRating = healthRating;
	}

	public String getMaintainabilityRating() {
		return maintainabilityRating;
	}

	public void setMaintainabilityRating(final String maintainabilityRating) {
		this.maintainabilityRating = maintainabilityRating;
	}

	public String getReliabilityRating() {
		return reliabilityRating;
	}

	public void setReliabilityRating(final String reliabilityRating) {
		this.reliabilityRating = reliabilityRating;
	}

	public String getSecurityRating() {
		return securityRating;
	}

	public void setSecurityRating(final String securityRating) {
		this.securityRating = securityRating;
	}

	public String getSecurityReviewRating() {
		return securityReviewRating;
	}

	public void setSecurityReviewRating(final String securityReviewRating) {
		this.securityReviewRating = securityReviewRating;
	}

	public Map<String, String> getCoverageRatingDistribution() {
		return coverageRatingDistribution;
	}

	/**
	 * Stores the given map itself, without copying it, so the caller's later changes show here and
	 * the passed map's own iteration order is the one readers get.
	 */
	public void setCoverageRatingDistribution(final Map<String, String> coverageRatingDistribution) {
		this.coverageRatingDistribution = coverageRatingDistribution;
	}

	public Map<String, String> getDuplicationsRatingDistribution() {
		return duplicationsRatingDistribution;
	}

	public void setDuplicationsRatingDistribution(final Map<String, String> duplicationsRatingDistribution) {
		this.duplicationsRatingDistribution = duplicationsRatingDistribution;
	}

	public Map<String, String> getHealthRatingDistribution() {
		return healthRatingDistribution;
	}

	public void setHealthRatingDistribution(final Map<String, String> healthRatingDistribution) {
		this.healthRatingDistribution = healthRatingDistribution;
	}

	public Map<String, String> getLanguageDistribution() {
		return languageDistribution;
	}

	public void setLanguageDistribution(final Map<String, String> languageDistribution) {
		this.languageDistribution = languageDistribution;
	}

	public Map<String, String> getMaintainabilityRatingDistribution() {
		return maintainabilityRatingDistribution;
	}

	public void setMaintainabilityRatingDistribution(final Map<String, String> maintainabilityRatingDistribution) {
		this.maintainabilityRatingDistribution = maintainabilityRatingDistribution;
	}

	public Map<String, String> getReliabilityRatingDistribution() {
		return reliabilityRatingDistribution;
	}

	public void setReliabilityRatingDistribution(final Map<String, String> reliabilityRatingDistribution) {
		this.reliabilityRatingDistribution = reliabilityRatingDistribution;
	}

	public Map<String, String> getSecurityRatingDistribution() {
		return securityRatingDistribution;
	}

	public void setSecurityRatingDistribution(final Map<String, String> securityRatingDistribution) {
		this.securityRatingDistribution = securityRatingDistribution;
	}

	public Map<String, String> getSecurityReviewRatingDistribution() {
		return securityReviewRatingDistribution;
	}

	public void setSecurityReviewRatingDistribution(final Map<String, String> securityReviewRatingDistribution) {
		this.securityReviewRatingDistribution = securityReviewRatingDistribution;
	}

	public Map<String, String> getSizeRatingDistribution() {
		return sizeRatingDistribution;
	}

	public void setSizeRatingDistribution(final Map<String, String> sizeRatingDistribution) {
		this.sizeRatingDistribution = sizeRatingDistribution;
	}

	/**
	 * Number of projects whose quality gate status is the given one ("OK" or "ERROR").
	 */
	public String getMeasureValueForMetric(final String metric) throws SonarQubeException {
		// Looks the key up in healthRatingDistribution exactly as given, with no case change: with
		// {"OK"="12"}, "OK" returns "12" while "ok" throws.
		String value = healthRatingDistribution.get(metric);
		// An absent key and a key mapped to null both land here, because Map.get returns null for
		// either.
		if (value == null) {
			throw new SonarQubeException("No value for " + metric);
		}
		// The count comes back as text; callers parse it when they need a number.
		return value;
	}
}
