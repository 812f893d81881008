package com.zalrolin.sonar.plugins.overview.utils;

import es.lornelio.api.SonarQubeApplication;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubePortfolio;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.MapUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.config.Configuration;
import org.sonarqube.ws.Rules;

/**
 * Utilities related to the SonarQube server or Java clases to work properly.
 *
 */
public class SonarQube {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQube.class);

	/**
	 * Hide public constructor.
	 */
	private SonarQube() {
		// Not implementation
	}
	
	/**
	 * Append issues from the indicated SonarQube Issues Breakdown object to a Map and sort entries by value.
	 * Therefore, works as a join for all issues from the map to be sorted at once.
	 * 
	 * @param breakdown		SonarQube Issues Breakdown object (referred to a project or application) including issues by severity
	 * @return a Map joining all issues from the indicated SonarQube Issues Breakdown object sorted by value
	 */
	public static Map<String, Long> getAllIssuesFromBreakdown(SonarQubeIssuesBreakdown breakdown) {
		// The rules of all severities go into one map, so a rule key listed under several
		// severities appears only once.
		Map<String, Long> issuesMapByRule = new HashMap<>();
		
		// Order matters: each putAll overwrites earlier entries. A rule key found under both
		// blocker and minor keeps the minor count.
		issuesMapByRule.putAll(breakdown.getBlockerRules());
		issuesMapByRule.putAll(breakdown.getCriticalRules());
		issuesMapByRule.putAll(breakdown.getMajorRules());
		issuesMapByRule.putAll(breakdown.getMinorRules());
		issuesMapByRule.putAll(breakdown.getInfoRules());
		
		return MapUtil.sortByValue(issuesMapByRule);
	}

	/**
	 * Get from SonarQube a Rule object (with all its info) using its key. 
	 * Fill a Map containing the rule object related to its key (used to display information in the User Interface).
	 * 
	 * @param ruleManager	the rule manager to access SonarQube rules
	 * @param issuesMap		the Map including the SonarQube rule id mapped to the number of issues
	 * @return a Map with the same keys mapped to the Rule objects got from SonarQube
	 * @throws SonarQubeException 
	 */
	public static Map<String, Object> getRulesObjectsFromIssuesMap(SonarQubeRuleManager ruleManager, Map<String, Long> issuesMap) throws SonarQubeException {
		// There is one getRule call per distinct key. The first SonarQubeException ends the loop,
		// and no partial map is returned.
		Map<String, Object> rulesMap = new HashMap<>();
		
		// Iterate keys from the issuesMap...
		for(String ruleKey : issuesMap.keySet()) {
			// Get the Rule object from SonarQube
			Rules.Rule ruleObject = ruleManager.getRule(ruleKey);
			// Add the pair ruleKey-ruleObject to the map
			rulesMap.putIfAbsent(ruleKey, ruleObject);
		}
		
		// The keys come from a keySet, so putIfAbsent always inserts. As a HashMap, the result
		// does not keep the input's sort order.
		return rulesMap;
	}
	
	/**
	 * Print into the console log all measures key and values from a Map containing Long values.
	 * 
	 * @param measures	Map containing measures as key and values as Long
	 */
	public static void printLongMeasuresMap(Map<String, Long> measures) {
		// This prints only when trace logging is enabled for this class.
		for(Map.Entry<String, Long> entry : measures.entrySet()) {
			LOGGER.trace("Measure key: {} ... Value {}", entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Print into the console log all measures key and values from a Map containing String values.
	 * 
	 * @param measures	Map containing measures as key and values as String
	 */
	public static void printStringMeasuresMap(Map<String, String> measures) {
		for(Map.Entry<String, String> entry : measures.entrySet()) {
			LOGGER.trace("Measure key: {} ... Value {}", entry.getKey(), entry.getValue());
		}
	}
	
	/**
	 * Get the SonarQube public root URL path from the "sonar.web.context" property.
	 *
	 * @param settings
	 * @return SonarQube public root url if properties have been set on sonar.properties, otherwise empty
	 */
	public static String getPublicRootUrl(Configuration settings) {
		StringBuilder sb = new StringBuilder();
		
		// Context
		String contextKey = "sonar.web.context";
		// When the property is not set, the result is the empty string, meaning the server root.
		if(settings.hasKey(contextKey)) {
			String context = settings.get(contextKey).orElse("");
			// All trailing slashes are stripped: "/sonar//" becomes "/sonar" and "/" becomes "".
			// Paths starting with "/" can then be appended directly.
			sb.append(context.replaceFirst("(\\/+)$", ""));	// Avoid final multiple slashes
		}
		
		// Remove the last "/" if exists
		if(sb.toString().endsWith("/")) {
			sb.setLength(sb.length() - 1);
		}
		
		return sb.toString();
	}
	
	/**
	 * Format a Map with key-value Strings into another with key-value in Long.
	 * 
	 * @param map		Map with key-value in String
	 * @param locale	Locale 
	 * 
	 * @return a Map with the same keys than the input map with values parsed (key-value in Long).
	 */
	public static Map<String, Long> formatStringValueMapToLong(Map<String, String> map, Locale locale) {
		Map<String, Long> mapOut = new HashMap<>();
		for(Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			try {
				// Parsing follows the given locale's number format, so separators differ per
				// locale. longValue drops any fractional part.
				mapOut.put(key, FormatUtils.getNumber(locale).parse(value).longValue());
			} catch (ParseException e) {
				// An unparseable entry is logged and skipped, so the returned map can have fewer
				// keys than the input.
				LOGGER.warn("Unable to parse key [{}] and value [{}]: {}", key, value, e.getMessage());
			}
		}
		return mapOut;
	}

	/**
	 * Turn "Software Group Keys" (projects, applications, portfolios) into project keys: project
	 * keys are kept, applications and portfolios give their projects. Blank, unknown and repeated
	 * keys are left out.
	 *
	 * @param portfolioKeys		keys of projects, applications or portfolios
	 * @param projectManager	the project manager to read the qualifier and the projects of each key
	 * @return the project keys, in the order found
	 */
	public static List<String> generateProjectKeysFromPortfoliosKeys(List<String> portfolioKeys, SonarQubeProjectManager projectManager) {
		LinkedHashSet<String> projectKeys = new LinkedHashSet<>();
		for (String key : portfolioKeys) {
			if (key == null || key.trim().isEmpty()) {
				continue;
			}
			SonarQubeQualifier qualifier = projectManager.getSonarQubeQualifier(key);
			if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
				projectKeys.add(key);
			} else if (qualifier != null) {
				try {
					SonarQubeProject component = projectManager.getSonarQubeProjectWithBasicInfo(key, null);
					List<SonarQubeProject> projects = component instanceof SonarQubeApplication
							? ((SonarQubeApplication) component).getProjects()
							: ((SonarQubePortfolio) component).getSonarQubeProjectList();
					projects.forEach(project -> projectKeys.add(project.getKey()));
				} catch (SonarQubeException e) {
					LOGGER.warn("Unable to read the projects of [{}]: {}", key, e.getMessage());
				}
			} else {
				LOGGER.warn("Key [{}] not found", key);
			}
		}
		return new ArrayList<>(projectKeys);
	}

	/**
	 * Join the issues of several breakdowns (e.g. the projects of a branch) into one.
	 *
	 * @param breakdowns	the breakdowns to join
	 * @return a breakdown with the issues of all of them
	 */
	public static SonarQubeIssuesBreakdown aggregateIssueBreakdown(List<SonarQubeIssuesBreakdown> breakdowns) {
		SonarQubeIssuesBreakdown aggregated = new SonarQubeIssuesBreakdown();
		breakdowns.forEach(aggregated::add);
		return aggregated;
	}
}
