/*
 * Helper methods for a SonarQube plugin that reports findings by OWASP category. They convert
 * between Sonar severities, OWASP severity names, letter ratings and numbers, and they parse
 * semicolon-separated weight and threshold settings. They also query the server through WsClient
 * for issues, hotspots, rules, measures and analyses. The fetchers build OwaspIssue lists tagged
 * with upper-case categories such as "A3". getIssuesForOwaspCategory and getHotspotsIdsPerCategory
 * then filter those lists per category, and getOwaspRating turns the per-severity counts into a
 * letter. No mutable state is shared: every method is static and only reads its arguments, the
 * constants and LOG.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.licenser.checker.LicenseChecker;
import com.zalrolin.licenser.common.data.LicenseStatus;
import com.zalrolin.sonar.plugins.security.SecurityMetrics;
import com.zalrolin.sonar.plugins.security.model.OwaspIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.config.Configuration;
import org.sonar.api.measures.Metric;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.ProjectAnalyses;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.hotspots.HotspotsService;
import org.sonarqube.ws.client.hotspots.ShowRequest;
import org.sonarqube.ws.client.issues.IssuesService;
import org.sonarqube.ws.client.issues.SearchRequest;
import org.sonarqube.ws.client.measures.ComponentRequest;
import org.sonarqube.ws.client.measures.MeasuresService;
import org.sonarqube.ws.client.projectanalyses.ProjectAnalysesService;
import org.sonarqube.ws.client.rules.RulesService;

/**
 * Utils
 */

public final class SecurityOwaspUtil {

	/**
	 * Shared instance of a final class with a private constructor. Since every member is static,
	 * the instance carries no state.
	 */
	public static final SecurityOwaspUtil INSTANCE = new SecurityOwaspUtil();
	private static final Logger LOG = Loggers.get(SecurityOwaspUtil.class);

	private SecurityOwaspUtil() {
	}

	/**
	 * Returns the shared INSTANCE; the helpers are static, so no instance is needed to call them.
	 */
	public SecurityOwaspUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Keys of the maps built by getComponentInfo and getComponentVersion.
	 */
	public static final String SONAR_PROJECT_LONG_NAME = "project_long_name";
	public static final String SONAR_PROJECT_VERSION = "project_version";
	public static final String SONAR_PROJECT_DATE = "project_date";
	public static final String SONAR_PROJECT_UUID = "project_uuid";

	/**
	 * Maps a Sonar severity onto the OWASP scale, for example CRITICAL to SERIOUS. INFO, null and
	 * any unknown string keep the starting value, which is the same text as
	 * SEVERITY_INSIGNIFICANT.
	 */
	public static String sonarSeverity2OwaspSeverity(String sonarSeverity) {
		String owaspSeverity = "INSIGNIFICANT";
		if ("MINOR".equals(sonarSeverity)) {
			owaspSeverity = SEVERITY_APPRECIABLE;
		} else if ("MAJOR".equals(sonarSeverity)) {
			owaspSeverity = SEVERITY_IMPORTANT;
		} else if ("CRITICAL".equals(sonarSeverity)) {
			owaspSeverity = SEVERITY_SERIOUS;
		} else if ("BLOCKER".equals(sonarSeverity)) {
			owaspSeverity = SEVERITY_SEVERE;
		}
		return owaspSeverity;
	}

	/**
	 * These five names are also the keys that the owaspWeight and factorRiskThreshold setting
	 * strings must contain.
	 */
	public static final String SEVERITY_INSIGNIFICANT = "INSIGNIFICANT";
	public static final String SEVERITY_APPRECIABLE = "APPRECIABLE";
	public static final String SEVERITY_IMPORTANT = "IMPORTANT";
	public static final String SEVERITY_SERIOUS = "SERIOUS";
	public static final String SEVERITY_SEVERE = "SEVERE";

	/**
	 * Used to derive the remaining share of a percentage measure, for example 72.5 leaves 27.5.
	 */
	public static final double PERCENT = 100.0;

	/**
	 * Key of the hotspot counter in the per-category count map, and also a case label in
	 * getOwaspHotspotsForLatestVersion.
	 */
	public static final String HOTSPOTS = "HOTSPOTS";

	/**
	 * Builds a name-to-weight map from a "NAME=int;NAME=int" string. The string comes from the
	 * zalrolinSecurity.owaspWeight setting, or the default when settings are null or the value
	 * fails the check below. With the default, the map is INSIGNIFICANT 0, APPRECIABLE 1,
	 * IMPORTANT 3, SERIOUS 5 and SEVERE 10.
	 */
	public static Map<String, Integer> getSeverityWeights(Settings settings) {
		Map<String, Integer> severities = new HashMap<>();

		String defaultSeverityWeight = SEVERITY_INSIGNIFICANT + "=0;" + SEVERITY_APPRECIABLE + "=1;"
				+ SEVERITY_IMPORTANT + "=3;" + SEVERITY_SERIOUS + "=5;" + SEVERITY_SEVERE + "=10";

		String severityWeightSettings = defaultSeverityWeight;

		if (settings == null) {
			LOG.warn("Unable to load Sonar settings: Using default OWASP weights");
		} else {
			severityWeightSettings = settings.getString("zalrolinSecurity.owaspWeight");

			// The check only asks that each of the five names appears somewhere as a substring. A
			// string that passes can still hold pairs that are skipped or that fail to parse
			// below.
			if (severityWeightSettings == null || severityWeightSettings.length() <= 0
					|| !severityWeightSettings.contains(SEVERITY_INSIGNIFICANT)
					|| !severityWeightSettings.contains(SEVERITY_APPRECIABLE)
					|| !severityWeightSettings.contains(SEVERITY_IMPORTANT)
					|| !severityWeightSettings.contains(SEVERITY_SERIOUS)
					|| !severityWeightSettings.contains(SEVERITY_SEVERE)) {
				LOG.warn("Invalid OWASP weights pattern: Using default OWASP weights");
				severityWeightSettings = defaultSeverityWeight;
			}
		}

		String key;
		String value;

		String[] pairs = severityWeightSettings.split(";");

		for (int i = 0; i < pairs.length; i++) {

			// A pair without exactly one "=" (such as "SERIOUS" or "A=1=2") gives a split length
			// other than two and is skipped silently. If a name repeats, the later pair overwrites
			// the earlier one.
			String[] keyValue = pairs[i].split("=");

			if (keyValue.length == 2) {
				key = keyValue[0];
				value = keyValue[1];

				// Integer.valueOf does not trim, so a value such as " 3" or "3.5" throws
				// NumberFormatException to the caller.
				severities.put(key, Integer.valueOf(value));
			}

		}

		LOG.debug("OWASP Severity Weights: " + severityWeightSettings);

		return severities;
	}

	/**
	 * Exact, case-sensitive match against A1 to A11. "a1", "A12" and null all return false.
	 */
	public static boolean isDefaultId(String id) {

		boolean isDefault = false;

		List<String> defaults = Arrays.asList("A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "A10", "A11");

		if (defaults.contains(id)) {
			isDefault = true;
		}

		return isDefault;
	}

	/**
	 * Records the given string under the metric's key in the measure computer context.
	 */
	public static void storeDataMetric(MeasureComputer.MeasureComputerContext metriccontext, Metric metric, String value) {
		metriccontext.addMeasure(metric.getKey(), value);
	}

	/**
	 * Sums all map values; an empty map gives 0. A null value fails on unboxing, and a sum past
	 * Integer.MAX_VALUE wraps.
	 */
	public static Integer computeTotalValueFromMap(Map<String, Integer> relatedData) {
		Integer total = 0;
		for (Integer counter : relatedData.values()) {
			total += counter;
		}

		return total;
	}

	/**
	 * Inverse of ratingToString: E gives 5 down to B giving 2. "A", null, lower case and anything
	 * else give 1.
	 */
	public static Integer ratingToInteger(String rating) {

		Integer number = 1;

		if ("E".equals(rating)) {
			number = 5;
		} else if ("D".equals(rating)) {
			number = 4;
		} else if ("C".equals(rating)) {
			number = 3;
		} else if ("B".equals(rating)) {
			number = 2;
		} else {
			number = 1;
		}

		return number;
	}

	/**
	 * The comparisons unbox the argument, so null throws a NullPointerException. Any number
	 * outside 2 to 5 maps to "A".
	 */
	public static String ratingToString(Integer number) {

		String str = "A";

		if (number == 5) {
			str = "E";
		} else if (number == 4) {
			str = "D";
		} else if (number == 3) {
			str = "C";
		} else if (number == 2) {
			str = "B";
		} else {
			str = "A";
		}

		return str;
	}

	/**
	 * BLOCKER is 5 down to INFO at 1. Any other string, including null, gives 0, so higher numbers
	 * always mean worse severities.
	 */
	public static Integer severityToNumber(String severity) {

		Integer number = 0;

		if ("BLOCKER".equals(severity)) {
			number = 5;
		} else if ("CRITICAL".equals(severity)) {
			number = 4;
		} else if ("MAJOR".equals(severity)) {
			number = 3;
		} else if ("MINOR".equals(severity)) {
			number = 2;
		} else if ("INFO".equals(severity)) {
			number = 1;
		} else {
			number = 0;
		}

		return number;
	}

	/**
	 * Inverse of severityToNumber: 0 and any out-of-range number give "NONE", and null throws on
	 * unboxing.
	 */
	public static String numberToSeverity(Integer number) {

		String severity = "NONE";

		if (number == 5) {
			severity = "BLOCKER";
		} else if (number == 4) {
			severity = "CRITICAL";
		} else if (number == 3) {
			severity = "MAJOR";
		} else if (number == 2) {
			severity = "MINOR";
		} else if (number == 1) {
			severity = "INFO";
		} else {
			severity = "NONE";
		}

		return severity;
	}

	/**
	 * Reads the certificate from zalrolinSecurity.license_cert.secured, or an empty string when it
	 * is absent. The license counts as valid for the EVALUATION, LICENSED and SUPPORTED statuses;
	 * every other status returns false.
	 */
	public static boolean isValidLicense(Configuration conf) {

		LOG.debug("Checking valid license...");

		String cert = conf.get("zalrolinSecurity.license_cert.secured").orElse("");

		LicenseStatus licenseStatus = LicenseChecker.getLicenseStatus(cert);

		if (licenseStatus.equals(LicenseStatus.EVALUATION) || licenseStatus.equals(LicenseStatus.LICENSED) || licenseStatus.equals(LicenseStatus.SUPPORTED)) {
			LOG.debug("OWASP license is valid.");
			return true;
		} else {
			LOG.debug("OWASP license status is not valid: " + licenseStatus.name());
			return false;
		}

	}

	/**
	 * True only for the EVALUATION status; the certificate is read and checked again on each call.
	 */
	public static boolean isEvalLicense(Configuration conf) {

		LOG.debug("Checking eval license...");

		String cert = conf.get("zalrolinSecurity.license_cert.secured").orElse("");

		LicenseStatus licenseStatus = LicenseChecker.getLicenseStatus(cert);

		if (licenseStatus.equals(LicenseStatus.EVALUATION)) {
			LOG.debug("OWASP license is evaluation.");
			return true;
		} else {
			LOG.debug("OWASP license status is not evaluation: " + licenseStatus.name());
			return false;
		}

	}

	/**
	 * Remaining days are asked of LicenseChecker only under EVALUATION, once for the log and once
	 * for the result. Any other status returns 0.
	 */
	public static Long getEvaluationDays(Configuration conf) {

		LOG.debug("Checking evaluation days...");

		String cert = conf.get("zalrolinSecurity.license_cert.secured").orElse("");

		LicenseStatus licenseStatus = LicenseChecker.getLicenseStatus(cert);

		if (licenseStatus.equals(LicenseStatus.EVALUATION)) {
			LOG.debug("OWASP license days remaining: {}", LicenseChecker.getUseRemainingDays(cert));
			return LicenseChecker.getUseRemainingDays(cert);
		} else {
			LOG.debug("OWASP license status is not evaluation: " + licenseStatus.name());
			return 0L;
		}
	}

	/**
	 * Maps a risk factor onto a Sonar severity using ascending thresholds from
	 * zalrolinSecurity.factorRiskThreshold, or the default. With the default, 0.5 gives INFO, 1.0
	 * gives MINOR, 10.0 gives MAJOR and 30.0 gives CRITICAL (25 <= 30 < 60). Anything from 60
	 * upward gives BLOCKER. SEVERE must be present to pass validation, but it is never compared
	 * against.
	 */
	public static String getRiskFactorSeverity(double vulnerabilityFactor, Configuration conf) {

		String defaultSeverityScale = SEVERITY_INSIGNIFICANT + "=1.0;" + SEVERITY_APPRECIABLE + "=10.0;"
				+ SEVERITY_IMPORTANT + "=25.0;" + SEVERITY_SERIOUS + "=60.0;" + SEVERITY_SEVERE + "=100.0";

		String severityScaleSettings = defaultSeverityScale;

		if (conf == null) {
			LOG.warn("Unable to load Sonar settings: Using default OWASP risk factor threshold");
		} else {
			// orElse already supplies the default for a missing setting, so the checks below only
			// catch empty values or values that lack a name.
			severityScaleSettings = conf.get("zalrolinSecurity.factorRiskThreshold").orElse(defaultSeverityScale);

			if (severityScaleSettings == null || severityScaleSettings.length() <= 0
					|| !severityScaleSettings.contains(SEVERITY_INSIGNIFICANT)
					|| !severityScaleSettings.contains(SEVERITY_APPRECIABLE)
					|| !severityScaleSettings.contains(SEVERITY_IMPORTANT)
					|| !severityScaleSettings.contains(SEVERITY_SERIOUS)
					|| !severityScaleSettings.contains(SEVERITY_SEVERE)) {
				LOG.warn("Invalid OWASP risk factor threshold pattern: Using default OWASP risk factor threshold");
				severityScaleSettings = defaultSeverityScale;
			}

		}

		LOG.debug("OWASP risk factor threshold: " + severityScaleSettings);

		// Each threshold is read as a double. A passing string whose key is absent as an exact
		// pair makes getProperty return null, and parseDouble then throws.
		Properties p = parsePropertiesString(severityScaleSettings);

		String s;

		if (vulnerabilityFactor >= 0.0 && vulnerabilityFactor < Double.parseDouble(p.getProperty(SEVERITY_INSIGNIFICANT))) {
			s = "INFO";
		} else if (vulnerabilityFactor >= Double.parseDouble(p.getProperty(SEVERITY_INSIGNIFICANT)) && vulnerabilityFactor < Double.parseDouble(p.getProperty(SEVERITY_APPRECIABLE))) {
			s = "MINOR";
		} else if (vulnerabilityFactor >= Double.parseDouble(p.getProperty(SEVERITY_APPRECIABLE)) && vulnerabilityFactor < Double.parseDouble(p.getProperty(SEVERITY_IMPORTANT))) {
			s = "MAJOR";
		} else if (vulnerabilityFactor >= Double.parseDouble(p.getProperty(SEVERITY_IMPORTANT)) && vulnerabilityFactor < Double.parseDouble(p.getProperty(SEVERITY_SERIOUS))) {
			s = "CRITICAL";
		} else {
			s = "BLOCKER";
		}

		return s;
	}

	/**
	 * Splits "K=V;K=V" into Properties. Unlike getSeverityWeights, a pair without "=" (including
	 * the single pair made from an empty string) throws ArrayIndexOutOfBoundsException. Extra
	 * parts are dropped, so "K=1=2" stores K=1, and the last duplicate key wins.
	 */
	public static Properties parsePropertiesString(String s) {

		Properties p = new Properties();

		String[] pairs = s.split(";");

		for (String pair : pairs) {

			String[] keyValue = pair.split("=");

			p.setProperty(keyValue[0], keyValue[1]);
		}

		return p;
	}

	/**
	 * Returns the letter for the worst severity with a non-zero count; for example, BLOCKER 0 and
	 * CRITICAL 2 give "D". The map must hold BLOCKER, CRITICAL, MAJOR and MINOR, or unboxing a
	 * missing entry throws. INFO and HOTSPOTS counts never affect the letter.
	 */
	public static String getOwaspRating(Map<String, Long> issues) {

		// Set default
		String rating = "A";

		if (issues.get("BLOCKER") > 0) {
			rating = "E";
		} else if (issues.get("CRITICAL") > 0) {
			rating = "D";
		} else if (issues.get("MAJOR") > 0) {
			rating = "C";
		} else if (issues.get("MINOR") > 0) {
			rating = "B";
		} else {
			rating = "A";
		}

		return rating;

	}

	/**
	 * Debug listing of every key and value in a measures map.
	 */
	public static void printMeasuresMap(Map<String, String> measures) {

		for (Map.Entry<String, String> measure : measures.entrySet()) {
			LOG.debug("Measure key: " + measure.getKey() + " ... Value: " + measure.getValue());
		}

	}

	/**
	 * Counts the findings in one category, matched as exact strings such as "A3" against each
	 * entry's category list. Issue counts go into the bucket named by the issue's severity, while
	 * all hotspot counts go into HOTSPOTS whatever their severity. All six keys start at zero, so
	 * a category with no matches still yields a complete map for getOwaspRating.
	 */
	public static Map<String, Long> getIssuesForOwaspCategory(String category, List<OwaspIssue> issuesForAllCategories,
															  List<OwaspIssue> hotspotsForAllCategories) {

		LOG.debug("Getting issues for category:       {}", category);

		Map<String, Long> issuesForCategory = new HashMap<>();
		issuesForCategory.put("BLOCKER", 0L);
		issuesForCategory.put("CRITICAL", 0L);
		issuesForCategory.put("MAJOR", 0L);
		issuesForCategory.put("MINOR", 0L);
		issuesForCategory.put("INFO", 0L);
		issuesForCategory.put("HOTSPOTS", 0L);

		for (OwaspIssue o : issuesForAllCategories) {
			Long count = o.getCount();
			String sev = o.getSeverity();
			if (o.getCategories().contains(category)) {
				LOG.debug("vulnerability {} and category: {}", o.getRuleKey(), o.getCategories().toString());
				// The severity must be one of the five seeded keys. The "-" severity set by
				// getOwaspVulnerabilities when a rule is missing comes with an empty category
				// list, so such entries never reach this line. Example: a CRITICAL entry with
				// count 4 raises CRITICAL from 0 to 4.
				issuesForCategory.put(sev, issuesForCategory.get(sev) + count);
			}
		}

		LOG.debug("Blocker  vulnerabilities for category {} : {}", category, issuesForCategory.get("BLOCKER"));
		LOG.debug("Critical vulnerabilities for category {} : {}", category, issuesForCategory.get("CRITICAL"));
		LOG.debug("Major    vulnerabilities for category {} : {}", category, issuesForCategory.get("MAJOR"));
		LOG.debug("Minor    vulnerabilities for category {} : {}", category, issuesForCategory.get("MINOR"));
		LOG.debug("Info     vulnerabilities for category {} : {}", category, issuesForCategory.get("INFO"));

		for (OwaspIssue h : hotspotsForAllCategories) {
			Long count = h.getCount();
			if (h.getCategories().contains(category)) {
				LOG.debug("hotspot {} and category: {}", h.getRuleKey(), h.getCategories().toString());
				Long issuesCount = issuesForCategory.get("HOTSPOTS");
				Long newCount = issuesCount + count;
				LOG.debug("current value {} and new value {}", issuesCount, newCount);
				issuesForCategory.put("HOTSPOTS", newCount);
			}
		}

		LOG.debug("Hotspots for category {} : {}", category, issuesForCategory.get("HOTSPOTS"));

		return issuesForCategory;
	}

	/**
	 * Joins the hotspot-id strings of the matching entries with commas, for example "k1,k2" and
	 * "k3" give "k1,k2,k3"; with no match the result is "". Of the fetchers shown, only
	 * getOwaspHotspotsForLatestVersion sets these ids.
	 */
	public static String getHotspotsIdsPerCategory(String category, List<OwaspIssue> hotspotsForAllCategories) {

		LOG.debug("Getting hotspots ids for category:       {}", category);

		List<String> hotspotsIds = new ArrayList<>();

		for (OwaspIssue h : hotspotsForAllCategories) {
			if (h.getCategories().contains(category)) {
				hotspotsIds.add(h.getHotspotsIds());
			}
		}

		String ids = String.join(",", hotspotsIds);

		LOG.debug("Hotspots for category {} : {}", category, ids);

		return ids;

	}

	/**
	 * One issues search per severity returns, through the rules facet, a count of unresolved
	 * OWASP-tagged issues per rule. Each facet value then costs one rules search to fetch the
	 * rule's name and tags. The result has one OwaspIssue per rule that has issues at this
	 * severity.
	 */
	public static List<OwaspIssue> getOwaspVulnerabilities(String projectKey, String severity, WsClient client, String branch) {

		List<OwaspIssue> issues = new ArrayList<>();

		SearchRequest ownaspRequest = new SearchRequest();
		ownaspRequest.setComponentKeys(Arrays.asList(projectKey));
		ownaspRequest.setSeverities(Arrays.asList(severity));
		ownaspRequest.setFacets(Arrays.asList("rules"));
		// The ten tags go in as a single comma-joined string rather than as ten list elements.
		ownaspRequest.setTags(Arrays.asList("owasp-a1,owasp-a2,owasp-a3,owasp-a4,owasp-a5,owasp-a6,owasp-a7,owasp-a8,owasp-a9,owasp-a10"));
		ownaspRequest.setResolved("false");

		if (branch != null && !branch.isEmpty()) {
			ownaspRequest.setBranch(branch);
		}

		IssuesService issuesService = client.issues();

		Issues.SearchWsResponse searchIssuesResult = issuesService.search(ownaspRequest);

		// Only the facet counts are read; the issue entries in the response are not used.
		for (Common.Facet facet : searchIssuesResult.getFacets().getFacetsList()) {

			if ("rules".equals(facet.getProperty())) {

				for (Common.FacetValue facetValue : facet.getValuesList()) {

					String key = facetValue.getVal();
					Long count = facetValue.getCount();

					LOG.debug("Rule key:       {}", key);
					LOG.debug("Rule count:     {}", count);

					OwaspIssue o = new OwaspIssue();
					o.setRuleKey(key);
					o.setCount(count);

					Rules.Rule r = getRule(key, client);

					if (r != null) {
						o.setRuleName(r.getName());
						// The entry takes the requested severity, not the rule's own, so
						// getIssuesForOwaspCategory counts it in the bucket that was searched for.
						o.setSeverity(severity);

						LOG.debug("Rule name:      {}", o.getRuleName());
						LOG.debug("Rule severity:  {}", o.getSeverity());
					} else {
						o.setRuleName("-");
						o.setSeverity("-");
					}

					List<String> categories = new ArrayList<>();

					if (r != null) {

						for (String tag : r.getTags().getTagsList()) {
							if (tag.contains("owasp-a")) {
								// For a tag such as "owasp-a3", dropping the first six characters
								// leaves "a3", which is upper-cased to "A3".
								categories.add(tag.substring(6, tag.length()).toUpperCase());
							}
						}

						// Tags and system tags are both scanned, so a category present in both
						// appears twice. The contains test downstream is unaffected by the
						// duplicate.
						for (String sysTag : r.getSysTags().getSysTagsList()) {
							if (sysTag.contains("owasp-a")) {
								categories.add(sysTag.substring(6, sysTag.length()).toUpperCase());
							}
						}

					}

					LOG.debug("Rule categories: {}", categories.toString());

					o.setCategories(categories);

					issues.add(o);

				}

			}

		}

		return issues;

	}

	/**
	 * Same facet-based search as getOwaspVulnerabilities, but for the SECURITY_HOTSPOT type and
	 * without a severity filter, so each entry takes its rule's severity. The result is ordered
	 * BLOCKER, CRITICAL, MAJOR, MINOR, INFO, and within each group it keeps facet order.
	 */
	public static List<OwaspIssue> getOwaspHotspots(String projectKey, WsClient client, String branch) {

		LOG.debug("Retrieving hotspots...");

		List<OwaspIssue> hotspots = new ArrayList<>();
		List<OwaspIssue> hotspotsBlocker = new ArrayList<>();
		List<OwaspIssue> hotspotsCritical = new ArrayList<>();
		List<OwaspIssue> hotspotsMajor = new ArrayList<>();
		List<OwaspIssue> hotspotsMinor = new ArrayList<>();
		List<OwaspIssue> hotspotsInfo = new ArrayList<>();

		SearchRequest ownaspRequest = new SearchRequest();
		ownaspRequest.setComponentKeys(Arrays.asList(projectKey));
		ownaspRequest.setTypes(Arrays.asList("SECURITY_HOTSPOT"));
		ownaspRequest.setFacets(Arrays.asList("rules"));
		ownaspRequest.setTags(Arrays.asList("owasp-a1,owasp-a2,owasp-a3,owasp-a4,owasp-a5,owasp-a6,owasp-a7,owasp-a8,owasp-a9,owasp-a10"));
		ownaspRequest.setResolved("false");
		if (branch != null && !branch.isEmpty()) {
			ownaspRequest.setBranch(branch);
		}

		IssuesService issuesService = client.issues();

		Issues.SearchWsResponse searchStandardResult = issuesService.search(ownaspRequest);

		for (Common.Facet facet : searchStandardResult.getFacets().getFacetsList()) {

			if ("rules".equals(facet.getProperty())) {

				for (Common.FacetValue facetValue : facet.getValuesList()) {

					String key = facetValue.getVal();
					Long count = facetValue.getCount();

					LOG.debug("Hotspot key:       {}", key);
					LOG.debug("Hotspot count:     {}", count);

					OwaspIssue o = new OwaspIssue();
					o.setRuleKey(key);
					o.setCount(count);

					Rules.Rule r = getRule(key, client);

					if (r != null) {
						o.setRuleName(r.getName());
						o.setSeverity(r.getSeverity());
					} else {
						o.setRuleName("-");
						o.setSeverity("-");
					}

					LOG.debug("Hotspot name:      {}", o.getRuleName());
					LOG.debug("Hotspot severity:  {}", o.getSeverity());

					List<String> categories = new ArrayList<>();

					if (r != null) {

						for (String tag : r.getTags().getTagsList()) {
							if (tag.contains("owasp-a")) {
								categories.add(tag.substring(6, tag.length()).toUpperCase());
							}
						}

						for (String sysTag : r.getSysTags().getSysTagsList()) {
							if (sysTag.contains("owasp-a")) {
								categories.add(sysTag.substring(6, sysTag.length()).toUpperCase());
							}
						}
					}

					LOG.debug("Hotspot categories: {}", categories.toString());

					o.setCategories(categories);

					// An entry is kept only when its rule was found and its severity is one of the
					// five cases. Otherwise it is logged or skipped and does not appear in the
					// returned list.
					if (r != null) {

						switch (r.getSeverity()) {
							case "BLOCKER":
								hotspotsBlocker.add(o);
								break;
							case "CRITICAL":
								hotspotsCritical.add(o);
								break;
							case "MAJOR":
								hotspotsMajor.add(o);
								break;
							case "MINOR":
								hotspotsMinor.add(o);
								break;
							// INFO rules go into the last bucket.
							case "INFO":
								hotspotsInfo.add(o);
								break;
							default:
								LOG.info("Rule with unkown severity");
						}

					}
				}

			}

		}

		// Concatenating the buckets is what gives the severity order described above.
		hotspots.addAll(hotspotsBlocker);
		hotspots.addAll(hotspotsCritical);
		hotspots.addAll(hotspotsMajor);
		hotspots.addAll(hotspotsMinor);
		hotspots.addAll(hotspotsInfo);

		LOG.debug("Hotspots retrieved.");

		return hotspots;

	}

	/**
	 * Lists unreviewed hotspots through the hotspots API, 500 per page. One show request per
	 * hotspot gives its rule key, so a project with N hotspots costs N extra calls. Results are
	 * grouped by rule into one OwaspIssue each, carrying the count and the comma-joined hotspot
	 * keys, and the entries are ordered by rule severity as in getOwaspHotspots.
	 */
	public static List<OwaspIssue> getOwaspHotspotsForLatestVersion(String projectKey, WsClient client, String branch) {

		LOG.debug("Retrieving hotspots for latest version...");

		Map<String, Long> mapHotspotCount = new HashMap<>();
		Map<String, Rules.Rule> mapRules = new HashMap<>();
		Map<String, List<String>> mapHotspotKeys = new HashMap<>();

		List<OwaspIssue> hotspots = new ArrayList<>();
		List<OwaspIssue> hotspotsBlocker = new ArrayList<>();
		List<OwaspIssue> hotspotsCritical = new ArrayList<>();
		List<OwaspIssue> hotspotsMajor = new ArrayList<>();
		List<OwaspIssue> hotspotsMinor = new ArrayList<>();
		List<OwaspIssue> hotspotsInfo = new ArrayList<>();

		org.sonarqube.ws.client.hotspots.SearchRequest hotspotsRequest = new org.sonarqube.ws.client.hotspots.SearchRequest();
		hotspotsRequest.setPs("500");
		hotspotsRequest.setProjectKey(projectKey);
		hotspotsRequest.setStatus("TO_REVIEW");

		if (branch != null && !branch.isEmpty()) {
			hotspotsRequest.setBranch(branch);
		}

		HotspotsService hotspotsService = client.hotspots();
		Hotspots.SearchWsResponse searchResult = hotspotsService.search(hotspotsRequest);

		List<Hotspots.SearchWsResponse.Hotspot> hotspotsList = new ArrayList<>();
		hotspotsList.addAll(searchResult.getHotspotsList());

		// The first response is page 1. For example, a total of 1234 gives ceil(2.468) = 3 pages,
		// so the loop requests pages 2 and 3.
		if (searchResult.hasPaging()) {

			Integer total = searchResult.getPaging().getTotal();
			LOG.debug("Total hotspots found: {}", total);

			Integer pageSize = 500;
			LOG.debug("Page size:            {}", pageSize);

			Double totalPages = Math.ceil(total / (double) pageSize);
			LOG.debug("Total pages:          {}", totalPages);

			// The int page is compared with the Double page count by unboxing and widening. A
			// total of 0 gives 0 pages, and the loop does not run.
			for (int page = 2; page <= totalPages; page++) {
				LOG.debug("Requesting page {} of {}", page, totalPages);
				org.sonarqube.ws.client.hotspots.SearchRequest hotspotsRequestTmp = new org.sonarqube.ws.client.hotspots.SearchRequest();
				hotspotsRequestTmp.setPs("500");
				hotspotsRequestTmp.setProjectKey(projectKey);
				hotspotsRequestTmp.setStatus("TO_REVIEW");
				hotspotsRequestTmp.setP(Integer.toString(page));
				if (branch != null && !branch.isEmpty()) {
					hotspotsRequestTmp.setBranch(branch);
				}
				hotspotsList.addAll(hotspotsService.search(hotspotsRequestTmp).getHotspotsList());
			}

		}

		for (Hotspots.SearchWsResponse.Hotspot hotspot : hotspotsList) {

			String hotspotKey = hotspot.getKey();

			ShowRequest showRequest = new ShowRequest();
			showRequest.setHotspot(hotspotKey);

			String ruleKey = hotspotsService.show(showRequest).getRule().getKey();

			Long count = mapHotspotCount.getOrDefault(ruleKey, 0L) + 1;

			// A rule found once is reused from mapRules for later hotspots of the same rule, which
			// saves a rules search per hotspot.
			Rules.Rule rule = mapRules.get(ruleKey);

			if (rule == null) {
				rule = getRule(ruleKey, client);
				mapRules.put(ruleKey, rule);
			}

			// The first hotspot of a rule gets a fresh list, which is stored back with put. Later
			// hotspots append to the same list object.
			List<String> ruleIds = mapHotspotKeys.getOrDefault(ruleKey, new ArrayList<>());
			ruleIds.add(hotspotKey);
			mapHotspotKeys.put(ruleKey, ruleIds);

			mapHotspotCount.put(ruleKey, count);
		}

		// Iterates distinct rule keys in HashMap order. The bucketing below, not this loop, fixes
		// the order of the result.
		for (String key : mapHotspotCount.keySet()) {

			Long count = mapHotspotCount.get(key);
			Rules.Rule rule = mapRules.get(key);

			OwaspIssue o = new OwaspIssue();
			o.setRuleKey(key);
			o.setCount(count);
			o.setRuleName(rule.getName());
			o.setSeverity(rule.getSeverity());
			o.setHotspotsIds(String.join(",", mapHotspotKeys.get(key)));

			List<String> categories = new ArrayList<>();

			for (String tag : rule.getTags().getTagsList()) {
				if (tag.contains("owasp-a")) {
					categories.add(tag.substring(6, tag.length()).toUpperCase());
				}
			}

			for (String sysTag : rule.getSysTags().getSysTagsList()) {
				if (sysTag.contains("owasp-a")) {
					categories.add(sysTag.substring(6, sysTag.length()).toUpperCase());
				}
			}

			LOG.debug("Hotspot categories: {}", categories.toString());

			o.setCategories(categories);

			// Unlike getOwaspHotspots, no entry is dropped here. INFO, the HOTSPOTS label and any
			// other severity all go into the last bucket.
			switch (rule.getSeverity()) {
				case "BLOCKER":
					hotspotsBlocker.add(o);
					break;
				case "CRITICAL":
					hotspotsCritical.add(o);
					break;
				case "MAJOR":
					hotspotsMajor.add(o);
					break;
				case "MINOR":
					hotspotsMinor.add(o);
					break;
				case HOTSPOTS:
					hotspotsInfo.add(o);
					break;
				default:
					hotspotsInfo.add(o);

			}

		}

		hotspots.addAll(hotspotsBlocker);
		hotspots.addAll(hotspotsCritical);
		hotspots.addAll(hotspotsMajor);
		hotspots.addAll(hotspotsMinor);
		hotspots.addAll(hotspotsInfo);

		LOG.debug("Hotspots retrieved.");

		return hotspots;

	}

	/**
	 * Searches rules by key and returns the first result, or null when the search returns none.
	 * Every fetcher above treats null as a missing rule.
	 */
	public static Rules.Rule getRule(String ruleKey, WsClient client) {

		RulesService rulesService = client.rules();

		org.sonarqube.ws.client.rules.SearchRequest request = new org.sonarqube.ws.client.rules.SearchRequest();
		request.setRuleKey(ruleKey);

		Rules.SearchResponse r = rulesService.search(request);

		if (!r.getRulesList().isEmpty() && r.getRules(0) != null) {
			return r.getRules(0);
		}

		return null;
	}

	/**
	 * Fetches the values of SecurityMetrics.getMetricKeys for the project, or for a branch when
	 * one is given, in a single component request. The response's metric definitions are indexed
	 * by key so each value can be formatted by its type. The result maps metric keys to display
	 * strings, and it adds "_value"/"_rest" entries for percentages and "-periodN" entries for
	 * period values. Without a metrics section the map is returned empty.
	 */
	public static Map<String, String> getSecurityMeasures(String projectKey, Locale locale, WsClient client, String branch) {

		if (locale == null) {
			locale = Locale.getDefault();
		}

		LOG.debug("Getting measures for {}", projectKey);

		Map<String, String> securityMeasures = new HashMap<>();

		MeasuresService measuresService = client.measures();

		ComponentRequest request = new ComponentRequest();
		request.setComponent(projectKey);
		request.setMetricKeys(SecurityMetrics.getMetricKeys());
		request.setAdditionalFields(Arrays.asList("metrics", "periods"));
		if (branch != null && !branch.isEmpty()) {
			request.setBranch(branch);
		}

		Measures.ComponentWsResponse componentWsResponse = measuresService.component(request);

		LOG.debug("Response has component: {}", componentWsResponse.hasComponent());
		LOG.debug("Response has metrics:   {}", componentWsResponse.hasMetrics());
		LOG.debug("Response has periods:   {}", componentWsResponse.hasPeriods());

		if (componentWsResponse.hasMetrics()) {

			List<Common.Metric> metrics = componentWsResponse.getMetrics().getMetricsList();

			Map<String, Common.Metric> metricMap = new HashMap<>();

			for (Common.Metric metric : metrics) {
				metricMap.put(metric.getKey(), metric);
			}

			for (Measures.Measure measure : componentWsResponse.getComponent().getMeasuresList()) {

				// Each measure is matched to its definition by metric key to find its type.
				Common.Metric metric = metricMap.get(measure.getMetric());
				String value = measure.getValue();

				LOG.debug("Measure " + measure.getMetric() + " (type " + metric.getType() + ") = " + value);

				switch (metric.getType()) {
					case "PERCENT":

						// An empty percentage counts as 0.0, giving a value of 0 and a rest of
						// 100. The _value and _rest entries always use US number format, whatever
						// the locale.
						if (value == null || "".equals(value)) {
							value = "0.0";
						}

						Double percentageValue = Double.parseDouble(value);
						Double percentageRest = PERCENT - percentageValue;

						securityMeasures.put(measure.getMetric() + "_value", FormatUtils.getNumber(Locale.US).format(percentageValue));
						securityMeasures.put(measure.getMetric() + "_rest", FormatUtils.getNumber(Locale.US).format(percentageRest));

						LOG.debug(measure.getMetric() + "_value = " + securityMeasures.get(measure.getMetric() + "_value"));
						LOG.debug(measure.getMetric() + "_rest = " + securityMeasures.get(measure.getMetric() + "_rest"));

						// The display value is the percentage divided by 100 and formatted with
						// the locale's percent format, so 72.5 is formatted from 0.725.
						value = FormatUtils.getPercentage(locale).format(Double.valueOf(percentageValue / 100.0));

						break;

					case "RATING":

						// Rating values are converted to their letter form by
						// FormatUtils.toRating.
						value = FormatUtils.toRating(value);

						break;

					case "WORK_DUR":

						if (value == null || "".equals(value)) {
							value = "0";
						}

						// An empty duration counts as 0; otherwise the value must parse as a long
						// before it is formatted.
						Duration duration = Duration.create(Long.parseLong(value));
						value = new Durations().format(duration);

						break;
					case "INT":
					case "FLOAT":

						if (value == null || "".equals(value)) {
							value = "0";
						}

						// Integers and floats are formatted with the caller's locale, so
						// separators follow that locale, unlike the US-formatted percentage parts.
						value = FormatUtils.getNumber(locale).format(Double.valueOf(value));

						break;
					// Any other metric type keeps its raw string.
					default:
						break;
				}

				LOG.debug("Measure " + measure.getMetric() + " (type " + metric.getType() + ") = " + value);

				securityMeasures.put(measure.getMetric(), value);

				// Period values are stored under "-period" plus their index. A null period entry
				// instead marks periods 1 to 5 with "-".
				if (measure.getPeriods() != null) {
					for (Measures.PeriodValue pv : measure.getPeriods().getPeriodsValueList()) {
						if (pv != null) {
							securityMeasures.put(measure.getMetric() + "-period" + pv.getIndex(), FormatUtils.getNumber(locale).format(Double.valueOf(pv.getValue())));
						} else {
							securityMeasures.put(measure.getMetric() + "-period1", "-");
							securityMeasures.put(measure.getMetric() + "-period2", "-");
							securityMeasures.put(measure.getMetric() + "-period3", "-");
							securityMeasures.put(measure.getMetric() + "-period4", "-");
							securityMeasures.put(measure.getMetric() + "-period5", "-");
						}
					}
				}
			}
		}

		// Logs the full measure map at debug level before returning it.
		printMeasuresMap(securityMeasures);

		return securityMeasures;

	}

	/**
	 * Uses the component whose key equals projectKey. Date and version are added only when a
	 * component is found, and they are null when no version analysis exists.
	 */
	public static Map<String, String> getComponentInfo(String projectKey, WsClient client) {

		Map<String, String> infoMap = new HashMap<>();

		org.sonarqube.ws.client.components.SearchRequest request = new org.sonarqube.ws.client.components.SearchRequest();

		List<String> qualifiers = new ArrayList<>();
		qualifiers.add("TRK"); // For projects only

		// The query is a text search and can return other projects whose names or keys match
		// partly, hence the exact key check below.
		request.setQ(projectKey);
		request.setQualifiers(qualifiers);

		Components.SearchWsResponse r = client.components().search(request);

		for (Components.Component c : r.getComponentsList()) {

			if (!projectKey.equals(c.getKey())) {
				continue;
			}

			infoMap.put(SONAR_PROJECT_LONG_NAME, c.getName());

			// One extra request to the analyses service, made only for the matching component.
			Map<String, String> version = getComponentVersion(projectKey, client);

			infoMap.put(SONAR_PROJECT_DATE, version.get(SONAR_PROJECT_DATE));
			infoMap.put(SONAR_PROJECT_VERSION, version.get(SONAR_PROJECT_VERSION));

			break;
		}

		return infoMap;
	}

	/**
	 * Walks the VERSION-category analyses in the order the server returns them. Each analysis
	 * overwrites the date, and the first analysis that has an event sets the version and stops the
	 * walk. So the date belongs to that analysis, or to the last one listed when none has an
	 * event, and the version is then absent. With no analyses the map is empty.
	 */
	public static Map<String, String> getComponentVersion(String projectKey, WsClient client) {

		Map<String, String> versionMap = new HashMap<>();

		ProjectAnalysesService projectAnalysesService = client.projectAnalyses();

		org.sonarqube.ws.client.projectanalyses.SearchRequest analysesRequest = new org.sonarqube.ws.client.projectanalyses.SearchRequest();
		analysesRequest.setProject(projectKey);
		analysesRequest.setCategory("VERSION");

		ProjectAnalyses.SearchResponse resultVersions = projectAnalysesService.search(analysesRequest);

		boolean stopFlag = false;

		for (ProjectAnalyses.Analysis analysis : resultVersions.getAnalysesList()) {

			LOG.debug("Project {} last analysis date {}", projectKey, analysis.getDate().substring(0, 10));

			// The first ten characters of the analysis timestamp give its date part; a shorter
			// string would throw StringIndexOutOfBoundsException.
			versionMap.put(SONAR_PROJECT_DATE, analysis.getDate().substring(0, 10)); // format yyyy-MM-dd

			// Only the first event's name is used; stopFlag carries the break out of the outer
			// loop.
			for (ProjectAnalyses.Event e : analysis.getEventsList()) {

				versionMap.put(SONAR_PROJECT_VERSION, e.getName());
				LOG.debug("Project {} last version {}", projectKey, e.getName());
				stopFlag = true;
				break;
			}

			if (stopFlag) {
				break;
			}
		}

		return versionMap;
	}

}
