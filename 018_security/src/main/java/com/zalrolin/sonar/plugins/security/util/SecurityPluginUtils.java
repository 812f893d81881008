/*
 * Supplies the static helpers behind a SonarQube security plugin's measures, reports, mails and
 * web services: it maps SonarQube severities to the plugin's five severities and to A–E letter
 * ratings, weights violation counts using patterns read from settings, and formats quality-gate
 * conditions for mail. It also queries the web API through a WsClient for issues, rules and
 * security hotspots, paging where needed, and turns them into SecurityIssue objects grouped by
 * OWASP or CWE categories. Hotspot paths follow one chain: search hotspots, fetch each hotspot's
 * rule key with a show call, look the rule up once per key, attach categories, then filter and
 * sort. Every severity-count path ends in getRatingByIssuesSeverity. The class keeps no state of
 * its own; it only reads the plugin cache and writes a "latest" flag into a template context.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.sonar.plugins.security.cache.ZalrolinCacheManager;
import com.zalrolin.sonar.plugins.security.model.CWEParams;
import com.zalrolin.sonar.plugins.security.model.MailQualityGateCondition;
import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.SecurityIssueType;
import com.zalrolin.sonar.plugins.security.model.SuccessResponse;
import com.zalrolin.sonar.plugins.security.model.error.ErrorResponse;
import com.zalrolin.sonar.plugins.security.model.error.ErrorResponseMessage;
import com.google.gson.Gson;

import es.lornelio.api.SonarQubeApplication;
import es.lornelio.api.SonarQubePortfolio;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.security.manager.CweTop25Manager;
import es.lornelio.security.model.cwe.CweReport;
import es.lornelio.utils.SVGUtils;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.velocity.VelocityContext;
import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.ce.posttask.QualityGate;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.hotspots.ShowRequest;
import org.sonarqube.ws.client.rules.RulesService;
import org.sonarqube.ws.client.rules.SearchRequest;

/**
 * Final class with a private constructor; every helper is static, so callers use it without an
 * instance.
 */
public final class SecurityPluginUtils {

	// SINGLETON //
	public static final SecurityPluginUtils INSTANCE = new SecurityPluginUtils();

	// LOGGER //
	private static final Logger LOG = Loggers.get(SecurityPluginUtils.class);
	
	// SEVERITY //
	public static final String SEVERITY_INSIGNIFICANT = "INSIGNIFICANT";
	/**
	 * Plugin severities from lowest to highest: INSIGNIFICANT, APPRECIABLE, IMPORTANT, SERIOUS,
	 * SEVERE. They pair with INFO, MINOR, MAJOR, CRITICAL and BLOCKER, and the same five names are
	 * the keys that weight and risk-threshold patterns must contain.
	 */
	public static final String SEVERITY_APPRECIABLE = "APPRECIABLE";
	public static final String SEVERITY_IMPORTANT = "IMPORTANT";
	public static final String SEVERITY_SERIOUS = "SERIOUS";
	public static final String SEVERITY_SEVERE = "SEVERE";
	/**
	 * Key under which getIssuesForCategory keeps the hotspot total, next to the five SonarQube
	 * severity counts.
	 */
	public static final String HOTSPOTS = "HOTSPOTS";

	// PERCENTAGE //
	public static final double PERCENT = 100.00;

	// LOG MESSAGES //
	public static final String HOTSPOTS_RETRIEVED_LOG_MESSAGE = "Hotspots retrieved.";

	/**
	 * Status filter sent with every hotspots search, so only hotspots still waiting for review are
	 * fetched.
	 */
	public static final String TO_REVIEW_PARAM = "TO_REVIEW";

	/**
	 * Log templates whose {} placeholders the logger fills with the page number and the page
	 * count.
	 */
	private static final String REQUESTING_PAGE_LOG_MESSAGE = "Requesting page {} of {}";
	private static final String TOTAL_PAGES_LOG_MESSAGE = "Total pages:          {}";

	// METRIC KEYS //
	public static final String SECURITY_REVIEW_RATING = "security_review_rating";
	/**
	 * Rating metric keys collected in RATING_METRICS_LIST; a quality-gate condition on any of them
	 * is shown as a rating. SECURITY_HOTSPOTS_RATING holds the same key string as
	 * SECURITY_REVIEW_RATING, so both match one metric.
	 */
	public static final String NEW_SECURITY_REVIEW_RATING = "new_security_review_rating";
	public static final String SECURITY_HOTSPOTS_RATING = "security_review_rating";
	public static final String SIZE_RATING = "size_rating";
	public static final String RELIABILITY_RATING = "reliability_rating";
	public static final String DUPLICATED_LINES_RATING = "duplicated_lines_rating";
	public static final String SECURITY_RATING = "security_rating";

	/**
	 * Percentage metric keys collected in PERCENTAGE_METRICS_LIST; a quality-gate condition on any
	 * of them gets a "%" suffix.
	 */
	public static final String DUPLICATED_LINES_DENSITY_KEY = "duplicated_lines_density";
	public static final String DUPLICATED_LINES_DENSITY_VALUE_KEY = "duplicated_lines_density_value";
	public static final String DUPLICATED_LINES_REST_DENSITY_KEY = "duplicated_lines_density_rest";
	public static final String COVERAGE_KEY = "coverage";
	public static final String COVERAGE_VALUE_KEY = "coverage_value";
	public static final String COVERAGE_REST_KEY = "coverage_rest";

	// PRIVATE CONSTRUCTOR //
	private SecurityPluginUtils() {
		// Singleton
	}

	// GETTER //
	public SecurityPluginUtils getInstance() {
		// Returns the shared INSTANCE; the class holds no per-instance state.
		return INSTANCE;
	}

	/**
	 * Converts a SonarQube severity into the plugin's scale: MINOR gives APPRECIABLE, MAJOR gives
	 * IMPORTANT, CRITICAL gives SERIOUS and BLOCKER gives SEVERE. INFO, null and any other text
	 * stay at the INSIGNIFICANT default, because equals is called on the literals and tolerates
	 * null.
	 */
	public static String parseSonarQubeSeverity2SecurityPluginSeverity(String severity) {

		String pluginSeverity = SEVERITY_INSIGNIFICANT;

		if ("MINOR".equals(severity)) {
			pluginSeverity = SEVERITY_APPRECIABLE;
		} else if ("MAJOR".equals(severity)) {
			pluginSeverity = SEVERITY_IMPORTANT;
		} else if ("CRITICAL".equals(severity)) {
			pluginSeverity = SEVERITY_SERIOUS;
		} else if ("BLOCKER".equals(severity)) {
			pluginSeverity = SEVERITY_SEVERE;
		}

		return pluginSeverity;
	}

	/**
	 * Builds the severity-to-weight map from a compute-engine setting written as
	 * "NAME=int;NAME=int". The built-in pattern is used when settings are null, the property is
	 * absent, or the pattern lacks any of the five severity names. With the defaults, SEVERE
	 * weighs 10 and APPRECIABLE weighs 1.
	 */
	public static Map<String, Integer> getSeverityWeights(Settings settings, String weightsConfigPropertyName) {
		String severityWeights = "INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10";

		if (settings == null) {
			LOG.warn("Unable to load Sonar settings: Using default weights");
		} else {
			String severityWeightsSonarQubeSetting = settings.getString(weightsConfigPropertyName);

			// Only the presence of the five names is checked. The values are parsed later by
			// Integer.valueOf, which throws NumberFormatException on anything that is not an
			// integer.
			if (severityWeightsSonarQubeSetting != null && valueContainsAllSeverityProperties(severityWeightsSonarQubeSetting)) {
				severityWeights = severityWeightsSonarQubeSetting;
			} else {
				LOG.warn("Invalid weights pattern: Using default weights");
			}
		}

		return calculateSeverityWeight(severityWeights, weightsConfigPropertyName);
	}

	/**
	 * Same as the Settings overload, but reads a Configuration. An absent property falls back to
	 * the default pattern through orElse, so only an empty or incomplete value triggers the
	 * warning.
	 */
	public static Map<String, Integer> getSeverityWeights(Configuration config, String weightsConfigPropertyName) {
		String severityWeights = "INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10";

		if (config == null) {
			LOG.warn("Unable to load Sonar settings: Using default weights");
		} else {
			String severityWeightsSonarQubeSetting =  config.get(weightsConfigPropertyName).orElse(severityWeights);

			if (ParamUtils.hasValue(severityWeightsSonarQubeSetting) && valueContainsAllSeverityProperties(severityWeightsSonarQubeSetting)) {
				severityWeights = severityWeightsSonarQubeSetting;
			} else {
				LOG.warn("Invalid weights pattern: Using default weights");
			}
		}

		return calculateSeverityWeight(severityWeights, weightsConfigPropertyName);
	}

	/**
	 * Splits the pattern on ";" and then on "=", keeping only pieces that split into exactly two
	 * parts. A later duplicate name overwrites an earlier one, and spaces are not trimmed. For
	 * example, "SEVERE=10;bad;INFO" gives {SEVERE=10}. A severity missing from the result maps to
	 * null.
	 */
	private static Map<String, Integer> calculateSeverityWeight(String severityWeights, String weightsConfigPropertyName) {
		Map<String, Integer> severityWeightsMap = new HashMap<>();
		String[] severityNames = severityWeights.split(";");

		for (String severityName : severityNames) {
			String[] severityValuePair = severityName.split("=");
			if (severityValuePair.length == 2) {
				severityWeightsMap.put(severityValuePair[0], Integer.valueOf(severityValuePair[1]));
			}
		}

		LOG.trace("{} Severity Weights: {}", weightsConfigPropertyName, severityWeights);

		return severityWeightsMap;
	}

	/**
	 * True only for the exact strings "A1" to "A11". Null, lower-case or padded ids give false.
	 */
	public static boolean isDefaultId(String valueId) {
		boolean isDefaultId = false;

		List<String> defaultIdList = Arrays.asList("A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "A10", "A11");

		if(defaultIdList.contains(valueId)) {
			isDefaultId = true;
		}

		return isDefaultId;
	}

	/**
	 * Sums the map's values; an empty map gives 0. A null value fails on unboxing, and an int sum
	 * past Integer.MAX_VALUE wraps around.
	 */
	public static Integer computeTotalValueFromMap(Map<String, Integer> mapValue) {
		Integer total = 0;
		for (Integer value : mapValue.values()) {
			total += value;
		}
		return total;
	}

	/**
	 * Expresses value as a percentage of total; for example, value 5.0 and total 20 give 25.0. A
	 * total of 0 returns 0 instead of dividing by zero.
	 */
	public static double computeFactorRisk(int total, Double value) {
		double factorRisk = 0;

		if(total != 0) {
			factorRisk = (value/total)*PERCENT;
		}

		return factorRisk;
	}

	/**
	 * Adds up the remediation effort of every issue, in minutes. Issues without an effort are
	 * skipped, and an empty list gives 0.
	 */
	public static Long computeTechnicalDebt(List<? extends org.sonar.api.ce.measure.Issue> issues) {
		LOG.debug("Computing technical debt...");

		long technicalDebt = 0;
		for(org.sonar.api.ce.measure.Issue issue: issues) {
			org.sonar.api.utils.Duration effort = issue.effort();
			if(effort != null) {
				LOG.debug("Issue effort for technical debt: {}", effort.toMinutes());
				technicalDebt = technicalDebt + effort.toMinutes();
			}
		}


		LOG.debug("technical debt: {}",technicalDebt);

		return technicalDebt;
	}

	/**
	 * Counts the compute-engine issues of each SonarQube severity in five passes over the list,
	 * then lets getRatingByIssuesSeverity pick the letter. INFO is counted but never changes the
	 * letter; for example, 0 blockers and 2 criticals give "D".
	 */
	public static String computeRating(List<? extends org.sonar.api.ce.measure.Issue> issues) {
		long blockerCount = issues.stream().filter(issue -> {
			return "BLOCKER".equals(issue.severity());
		}).count();

		long criticalCount = issues.stream().filter(issue -> {
			return "CRITICAL".equals(issue.severity());
		}).count();

		long majorCount = issues.stream().filter(issue -> {
			return "MAJOR".equals(issue.severity());
		}).count();

		long minorCount = issues.stream().filter(issue -> {
			return "MINOR".equals(issue.severity());
		}).count();

		long infoCount = issues.stream().filter(issue -> {
			return "INFO".equals(issue.severity());
		}).count();

		Map<String,Long> countMap = new HashMap<>();
		countMap.put("BLOCKER", blockerCount);
		countMap.put("CRITICAL", criticalCount);
		countMap.put("MAJOR", majorCount);
		countMap.put("MINOR", minorCount);
		countMap.put("INFO", infoCount);

		return getRatingByIssuesSeverity(countMap);
	}

	/**
	 * Turns each quality-gate condition into a mail row whose value and threshold are formatted by
	 * metric kind. A missing value or threshold counts as "0". A condition that throws, such as a
	 * non-numeric value failing parseDouble, is logged and left out. When no row survives, a
	 * single placeholder row of "-" is returned so the mail table is never empty.
	 */
	public static List<MailQualityGateCondition> getPostTaskQualityGateConditions(Collection<QualityGate.Condition> conditions,
																				  ResourceBundle resourceBundleMessages,
																				  Locale locale) {
		List<MailQualityGateCondition> mailQualityGateConditionList = new ArrayList<>();

		// The symbols follow the given locale, so 78.456 formats as "78.46" or "78,46" depending
		// on the locale's decimal separator.
		DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);

		conditions.forEach(qualityGateCondition -> {
			
			try {
				MailQualityGateCondition mailQualityGateCondition = new MailQualityGateCondition(resourceBundleMessages);
				String conditionValue = ParamUtils.hasValue(qualityGateCondition.getValue()) ? qualityGateCondition.getValue() : "0";
				String errorThreshold = ParamUtils.hasValue(qualityGateCondition.getErrorThreshold()) ? qualityGateCondition.getErrorThreshold() : "0";
				
				String value;
				String threshold;
	
				if(RATING_METRICS_LIST.contains(qualityGateCondition.getMetricKey())){
					// Rating values get ".0" appended before conversion, so "2" is passed to
					// toRating as "2.0".
					value = es.lornelio.utils.FormatUtils.toRating(conditionValue+ ".0");
					threshold = es.lornelio.utils.FormatUtils.toRating(errorThreshold + ".0");
					mailQualityGateCondition.setType("RATING");
				}else if(PERCENTAGE_METRICS_LIST.contains(qualityGateCondition.getMetricKey())) {
					// Only the measured value is reformatted with at most two decimals. The
					// threshold keeps its raw text, so "80" becomes "80%".
					value = new DecimalFormat("#.##", decimalFormatSymbols).format(Double.parseDouble(conditionValue)) + "%";
					threshold = errorThreshold + "%";
					mailQualityGateCondition.setType("PERCENTAGE");
				}else{
					value = new DecimalFormat("#.##", decimalFormatSymbols).format(Double.parseDouble(conditionValue));
					threshold = errorThreshold;
					mailQualityGateCondition.setType("NUMBER");
				}
	
				// A condition without an operator is shown with the comparator "NONE".
				String comparator = qualityGateCondition.getOperator() == null ? "NONE" : qualityGateCondition.getOperator().name();
	
				mailQualityGateCondition.setMessage(qualityGateCondition.getMetricKey());
				mailQualityGateCondition.setValue(value);
				mailQualityGateCondition.setStatus(qualityGateCondition.getStatus().name());
				mailQualityGateCondition.setComparator(comparator);
				mailQualityGateCondition.setThreshold(threshold);
	
				mailQualityGateConditionList.add(mailQualityGateCondition);
			} catch (Exception e) {
				LOG.warn("A condition has failed: {}",e.getMessage());
			}

		});

		if(mailQualityGateConditionList.isEmpty()){
			mailQualityGateConditionList.add(createEmptyQualityGateCondition(resourceBundleMessages));
		}

		return mailQualityGateConditionList;
	}

	/**
	 * Placeholder row with "-" in every column, used when no condition could be formatted.
	 */
	private static MailQualityGateCondition createEmptyQualityGateCondition(ResourceBundle resourceBundleMessages){
		MailQualityGateCondition mailQualityGateCondition = new MailQualityGateCondition(resourceBundleMessages);

		mailQualityGateCondition.setMessage("-");
		mailQualityGateCondition.setValue("-");
		mailQualityGateCondition.setComparator("-");
		mailQualityGateCondition.setThreshold("-");
		mailQualityGateCondition.setStatus("-");
		mailQualityGateCondition.setType("-");

		return mailQualityGateCondition;
	}

	/**
	 * Maps a quality-gate status to mail text: "OK" gives PASSED, "NONE" gives NOT COMPUTED, and
	 * anything else, including null, gives FAILED.
	 */
	public static String getQualityGateStatus(String value) {
		String qualityGateStatus;
		if ("OK".equals(value)) {
			qualityGateStatus = "PASSED";
		} else if ("NONE".equals(value)) {
			qualityGateStatus = "NOT COMPUTED";
		} else {
			qualityGateStatus = "FAILED";
		}

		return qualityGateStatus;
	}

	/**
	 * Web-API twin of computeRating: it compares the name of each issue's severity enum, then
	 * delegates to getRatingByIssuesSeverity.
	 */
	public static String computeRatingBySonarQubeIssues(List<? extends org.sonarqube.ws.Issues.Issue> issues) {
		long blockerCount = issues.stream().filter(issue -> {
			return "BLOCKER".equals(issue.getSeverity().name());
		}).count();

		long criticalCount = issues.stream().filter(issue -> {
			return "CRITICAL".equals(issue.getSeverity().name());
		}).count();


		long majorCount = issues.stream().filter(issue -> {
			return "MAJOR".equals(issue.getSeverity().name());
		}).count();

		long minorCount = issues.stream().filter(issue -> {
			return "MINOR".equals(issue.getSeverity().name());
		}).count();

		long infoCount = issues.stream().filter(issue -> {
			return "INFO".equals(issue.getSeverity().name());
		}).count();

		Map<String,Long> countMap = new HashMap<>();
		countMap.put("BLOCKER", blockerCount);
		countMap.put("CRITICAL", criticalCount);
		countMap.put("MAJOR", majorCount);
		countMap.put("MINOR", minorCount);
		countMap.put("INFO", infoCount);

		return getRatingByIssuesSeverity(countMap);
	}

	/**
	 * Density is weight divided by the weighted sum of all violations, times 100. For example,
	 * weight 6 against a weighted total of 24 gives 25.0. A null weight fails on unboxing.
	 */
	public static Double computeViolationsDensity(MeasureComputer.MeasureComputerContext context,
												  Double weight,
												  String weightsConfigPropertyName) {

		LOG.debug("Issues weight: " + weight);

		int weightedViolations = computeAllIssuesWeight(context, weightsConfigPropertyName);

		LOG.debug("All Issues weight: " + weightedViolations);

		// A total of zero or less is raised to 1 to avoid division by zero, so the density then
		// equals weight × 100.
		if(weightedViolations <= 0) {
			weightedViolations = 1;
		}

		LOG.debug("... ... calculating violations density: weight = " + weight  + " / weightedViolations = " + weightedViolations + " * 100");

		double violationsDensity = (weight/weightedViolations) * PERCENT;

		LOG.debug("Violations Density: " + violationsDensity);

		return violationsDensity;
	}

	/**
	 * Reads the five violation-count measures, treating missing ones as 0, and multiplies each by
	 * the weight of its plugin severity (blocker by SEVERE, info by INSIGNIFICANT). With the
	 * default weights, 1 blocker and 2 majors give 10 + 2×3 = 16. A weight pattern with no valid
	 * pair for one of the names leaves that map entry null, and the multiplication fails on
	 * unboxing.
	 */
	public static int computeAllIssuesWeight(MeasureComputer.MeasureComputerContext context,
			String weightsConfigPropertyName) {
		int blockerViolations = getIntValueForMeasureOrZeroIfNull(context.getMeasure("blocker_violations"));
		int criticalViolations = getIntValueForMeasureOrZeroIfNull(context.getMeasure("critical_violations"));
		int majorViolations = getIntValueForMeasureOrZeroIfNull(context.getMeasure("major_violations"));
		int minorViolations = getIntValueForMeasureOrZeroIfNull(context.getMeasure("minor_violations"));
		int infoViolations = getIntValueForMeasureOrZeroIfNull(context.getMeasure("info_violations"));

		LOG.debug("Blocker Value: " + blockerViolations);
		LOG.debug("Critical Value: " + criticalViolations);
		LOG.debug("Major Value: " + majorViolations);
		LOG.debug("Minor Value: " + minorViolations);
		LOG.debug("Info Value: " + infoViolations);

		Map<String, Integer> severityWeightMap = getSeverityWeights(context.getSettings(),
				weightsConfigPropertyName);

		Integer blockerWeighted = blockerViolations * severityWeightMap.get(SEVERITY_SEVERE);
		Integer criticalWeighted = criticalViolations * severityWeightMap.get(SEVERITY_SERIOUS);
		Integer majorWeighted = majorViolations * severityWeightMap.get(SEVERITY_IMPORTANT);
		Integer minorWeighted = minorViolations * severityWeightMap.get(SEVERITY_APPRECIABLE);
		Integer infoWeighted = infoViolations * severityWeightMap.get(SEVERITY_INSIGNIFICANT);

		return blockerWeighted + criticalWeighted + majorWeighted + minorWeighted + infoWeighted;
	}

	/**
	 * This method calculates the worst rating between the two ones passed as parameters.
	 *
	 * @param letterRatingA rating
	 * @param letterRatingB rating
	 * @return worst rating
	 */
	public static String getWorstRating(String letterRatingA, String letterRatingB){
		String worstRating;

		// Letters are tested from "E" downward, so the worse of the two wins; for example, "B" and
		// "D" give "D". Null, lower-case or unknown letters count as "A".
		if("E".equals(letterRatingA) || "E".equals(letterRatingB)){
			worstRating = "E";
		}else if("D".equals(letterRatingA) || "D".equals(letterRatingB)){
			worstRating = "D";
		}else if("C".equals(letterRatingA) || "C".equals(letterRatingB)){
			worstRating = "C";
		}else if("B".equals(letterRatingA) || "B".equals(letterRatingB)){
			worstRating = "B";
		}else{
			worstRating = "A";
		}

		return worstRating;
	}

	/**
	 * Transforms letter rating to  equivalent I integer
	 *
	 * @param letterRating Rating string
	 * @return I integer value for rating
	 */
	public static Integer ratingToInteger(String letterRating){
		// Any value other than B to E, including null, maps to 1, the same as "A".
		if("E".equals(letterRating)){
			return 5;
		}else if("D".equals(letterRating)){
			return 4;
		}else if("C".equals(letterRating)){
			return 3;
		}else if("B".equals(letterRating)){
			return 2;
		}else{
			return 1;
		}
	}

	/**
	 * Transforms rating from Integer  value to  equivalent String value
	 *
	 * @param valueRating Rating number
	 * @return rating string rating
	 */
	public static String ratingToString(Integer valueRating){
		// Any number other than 2 to 5 maps to "A"; for example, 0 and 7 both give "A". A null
		// argument fails on unboxing.
		if(valueRating == 5){
			return "E";
		}else if(valueRating == 4){
			return "D";
		}else if(valueRating == 3){
			return "C";
		}else if(valueRating == 2){
			return "B";
		}else{
			return "A";
		}
	}

	/**
	 * Transforms  severity to  equivalent I integer
	 *
	 * @param severity severity string
	 * @return I integer value for severity
	 */
	public static Integer severityToNumber(String severity){
		// Unknown or null severities map to 0, below INFO's 1.
		if("BLOCKER".equals(severity)){
			return 5;
		}else if("CRITICAL".equals(severity)){
			return 4;
		}else if("MAJOR".equals(severity)){
			return 3;
		}else if("MINOR".equals(severity)){
			return 2;
		}else if("INFO".equals(severity)){
			return 1;
		}else{
			return 0;
		}
	}

	/**
	 * Transforms I number to  equivalent String severity
	 *
	 * @param numberSeverity severity number
	 * @return String severity tag
	 */
	public static String numberToSeverity(Integer numberSeverity){
		// Numbers outside 1 to 5 give "NONE". A null argument fails on unboxing.
		if(numberSeverity == 5){
			return "BLOCKER";
		}else if(numberSeverity == 4){
			return "CRITICAL";
		}else if(numberSeverity == 3){
			return "MAJOR";
		}else if(numberSeverity == 2){
			return "MINOR";
		}else if(numberSeverity == 1){
			return "INFO";
		}else{
			return "NONE";
		}
	}

	/**
	 * Converts a risk-factor percentage into a SonarQube severity name, using upper bounds read
	 * from a "NAME=number;..." pattern. The built-in bounds are used when config is null or the
	 * configured pattern is empty or lacks a name. With the defaults, 0.5 gives INFO, 1.0 gives
	 * MINOR, 30 gives CRITICAL and 60 gives BLOCKER.
	 */
	public static String getRiskFactorSeverity(double riskFactor, Configuration config, String riskFactorThresholdFromConfigKey) {
		String riskFactorThreshold = "INSIGNIFICANT=1.0;APPRECIABLE=10.0;IMPORTANT=25.0;SERIOUS=60.0;SEVERE=100.0";

		if (config == null) {
			LOG.warn("Unable to load Sonar settings: Using default risk factor threshold");
		} else {
			String riskFactorThresholdPattern =  config.get(riskFactorThresholdFromConfigKey).orElse(riskFactorThreshold);

			if (ParamUtils.hasValue(riskFactorThresholdPattern) && valueContainsAllSeverityProperties(riskFactorThresholdPattern)) {
				riskFactorThreshold = riskFactorThresholdPattern;
			} else {
				// LAUNCH LOG WARNING INDICATING THAT RISK FACTOR THRESHOLD PATTERN IS INCORRECT
				LOG.warn("Invalid risk factor threshold pattern: Using default risk factor threshold");
			}
		}

		LOG.debug("Risk factor threshold: " + riskFactorThreshold);

		String severityOfRiskFactor = computeRiskFactor(riskFactor,
				parsePropertiesString(riskFactorThreshold));

		return severityOfRiskFactor;
	}

	/**
	 * Each band is half-open: at least the previous bound and below its own. Anything at or above
	 * the SERIOUS bound is BLOCKER, so the SEVERE value only has to be present in the pattern. A
	 * bound missing from the properties makes parseDouble throw.
	 */
	private static String computeRiskFactor(double riskFactor, Properties properties) {
		if (riskFactor >= 00.00 && riskFactor < Double.parseDouble(properties.getProperty(SEVERITY_INSIGNIFICANT))) {
			return "INFO";
		} else if (riskFactor >= Double.parseDouble(properties.getProperty(SEVERITY_INSIGNIFICANT)) && riskFactor < Double.parseDouble(properties.getProperty(SEVERITY_APPRECIABLE))) {
			return "MINOR";
		} else if (riskFactor >= Double.parseDouble(properties.getProperty(SEVERITY_APPRECIABLE)) && riskFactor < Double.parseDouble(properties.getProperty(SEVERITY_IMPORTANT))) {
			return "MAJOR";
		} else if (riskFactor >= Double.parseDouble(properties.getProperty(SEVERITY_IMPORTANT)) && riskFactor < Double.parseDouble(properties.getProperty(SEVERITY_SERIOUS))) {
			return "CRITICAL";
		} else {
			return "BLOCKER";
		}
	}

	/**
	 * Plain substring test: it checks neither order nor values, so any text containing all five
	 * names passes.
	 */
	private static boolean valueContainsAllSeverityProperties(String pattern) {
		return pattern.contains(SEVERITY_INSIGNIFICANT) && pattern.contains(SEVERITY_APPRECIABLE) && pattern.contains(SEVERITY_IMPORTANT) && pattern.contains(SEVERITY_SERIOUS) && pattern.contains(SEVERITY_SEVERE);
	}

	/**
	 * Every ";"-separated piece must contain "="; a piece without one makes values[1] throw
	 * ArrayIndexOutOfBoundsException. Extra parts are ignored, so "A=1=2" stores A=1. A later
	 * duplicate name overwrites an earlier one.
	 */
	public static Properties parsePropertiesString(String severities) {
		Properties prop = new Properties();

		String[] seveirtiesArr = severities.split(";");

		for (String severitiePair : seveirtiesArr) {

			String[] values = severitiePair.split("=");

			prop.setProperty(values[0], values[1]);

		}

		return prop;
	}

	public static void printMeasuresMap(Map<String, String> measuresMap) {

		for (Map.Entry<String, String> measure : measuresMap.entrySet()) {
			LOG.debug("Measure key: " + measure.getKey() + " ... Value: " + measure.getValue());
		}

	}

	/**
	 * Counts the issues tagged with the category, per SonarQube severity, and keeps their hotspot
	 * total under HOTSPOTS. Each issue contributes its own count, not 1. For example, two MAJOR
	 * issues in the category with counts 3 and 2 give MAJOR=5.
	 */
	public static Map<String,Long> getIssuesForCategory(String category, List<SecurityIssue> securityIssues, List<SecurityIssue> hotspots) {
		LOG.debug("Getting issues for category:       {}", category);

		Map<String,Long> issuesPerCategory = new HashMap<>();

		// Seeding all six keys with 0 lets the loops below add to them directly. An issue whose
		// severity is not one of the seeded keys has no entry to add to.
		issuesPerCategory.put("BLOCKER", 0L);
		issuesPerCategory.put("CRITICAL", 0L);
		issuesPerCategory.put("MAJOR", 0L);
		issuesPerCategory.put("MINOR", 0L);
		issuesPerCategory.put("INFO", 0L);
		issuesPerCategory.put(SecurityPluginUtils.HOTSPOTS, 0L);

		for(SecurityIssue securityIssue: securityIssues) {
			Long count = securityIssue.getCount();
			String severity = securityIssue.getSeverity();

			if(securityIssue.getCategories().contains(category)) {
				LOG.debug("vulnerability {} and category: {}", securityIssue.getRuleKey(), securityIssue.getCategories().toString());
				issuesPerCategory.put(severity, issuesPerCategory.get(severity) + count);
			}
		}

		LOG.debug("Blocker  vulnerabilities for category {} : {}",category,issuesPerCategory.get("BLOCKER"));
		LOG.debug("Critical vulnerabilities for category {} : {}",category,issuesPerCategory.get("CRITICAL"));
		LOG.debug("Major    vulnerabilities for category {} : {}",category,issuesPerCategory.get("MAJOR"));
		LOG.debug("Minor    vulnerabilities for category {} : {}",category,issuesPerCategory.get("MINOR"));
		LOG.debug("Info     vulnerabilities for category {} : {}",category,issuesPerCategory.get("INFO"));

		// Hotspots are summed into the single HOTSPOTS total regardless of their severity.
		for(SecurityIssue hotspot: hotspots) {

			Long count = hotspot.getCount();

			if(hotspot.getCategories().contains(category)) {
				LOG.debug("hotspot {} and category: {}", hotspot.getRuleKey(), hotspot.getCategories().toString());
				Long hotspotCount = issuesPerCategory.get(SecurityPluginUtils.HOTSPOTS);
				Long newCount = hotspotCount + count;
				LOG.debug("current value {} and new value {}",hotspotCount,newCount);
				issuesPerCategory.put(SecurityPluginUtils.HOTSPOTS, newCount);
			}

		}

		LOG.debug("Hotspots for category {} : {}",category,issuesPerCategory.get(SecurityPluginUtils.HOTSPOTS));

		return issuesPerCategory;
	}

	/**
	 * Joins the hotspot ids of every hotspot tagged with the category, separated by ",". Each
	 * element may already be a comma-joined list, so the result is one flat list. No match gives
	 * an empty string.
	 */
	public static String getHotspotsIdsPerCategory(String category, List<SecurityIssue> hotspots) {
		LOG.debug("Getting hotspots ids for category:       {}", category);

		List<String> hotspotsIds = new ArrayList<>();

		for(SecurityIssue hotspot: hotspots) {
			if(hotspot.getCategories().contains(category)) {
				hotspotsIds.add(hotspot.getHotspotsIds());
			}

		}

		String hotspotsIdsString = String.join(",", hotspotsIds);

		LOG.debug("Hotspots for category {} : {}",category,hotspotsIdsString);

		return hotspotsIdsString;
	}

	/**
	 * Searches the rules web service for the key and returns the first rule found, or null when
	 * the search matches nothing.
	 */
	public static Rules.Rule getRule(String ruleKey, WsClient wsClient) {

		RulesService ruleService = wsClient.rules();

		SearchRequest req = new SearchRequest();

		req.setRuleKey(ruleKey);

		Rules.SearchResponse resp = ruleService.search(req);

		if(!resp.getRulesList().isEmpty()) {
			return resp.getRules(0);
		}

		return null;
	}

	/**
	 * This method is in charge of gather SonarQube measures (key => measure)
	 * @param projectKey component key
	 * @param wsClient request launcher
	 * @param branch spotted by user
	 */
	public static Map<String, String> getSecurityMeasures(String projectKey, Locale locale, WsClient wsClient, String branch, String pullRequest, List<String> keys) {
		Map<String, String> measuresMap;

		try {
			// A null locale falls back to the JVM default before the measure manager is built.
			if (locale == null){
				locale = Locale.getDefault();
			}

			SonarQubeMeasureManager smm = SonarQubeManagerFactory.createSonarQubeMeasureManager(wsClient, locale);

			LOG.debug("Getting measures for {}",projectKey);

			measuresMap = smm.getMeasuresMap(projectKey, branch, pullRequest, keys);

			printMeasuresMap(measuresMap);

		} catch (SonarQubeException e) {
			// On a SonarQubeException the measures are replaced by an empty map, so callers see
			// missing keys instead of an exception.
			LOG.error("Error getting measures, reason: {}",e.getMessage());
			LOG.debug("Error getting measures",e);
			measuresMap = new HashMap<>();
		}

		return measuresMap;
	}

	/**
	 * Decides whether cached values are still current by comparing two timestamps of the form date
	 * "T" time "+" offset. The dates before "T" must be equal, then the times between "T" and "+"
	 * must be equal to the second. The offsets are ignored. Any failure, such as a missing "T" or
	 * "+", or text that does not parse, gives false.
	 */
	public static boolean useCacheValues(String lastCacheAnalysis, String currentAnalysis) {

		boolean useCacheValues = false;

		try {
			LOG.debug("Checking if cache ({}) analysis date is same as last analysis ({})", lastCacheAnalysis, currentAnalysis);
			String day = lastCacheAnalysis.substring(0, lastCacheAnalysis.indexOf("T"));
			String lastAnalysisday = currentAnalysis.substring(0, currentAnalysis.indexOf("T"));

			if (LocalDate.parse(day).isEqual(LocalDate.parse(lastAnalysisday))) {

				LOG.debug("Cache Analysis date and last analysis date are the same, checking hour...");

				String hour = lastCacheAnalysis.substring(lastCacheAnalysis.indexOf("T") + 1, lastCacheAnalysis.indexOf("+"));
				String lastAnalysisHour = currentAnalysis.substring(currentAnalysis.indexOf("T") + 1, currentAnalysis.indexOf("+"));

				LOG.debug("Checking if cache ({}) analysis date hour is same as last analysis hour ({})", hour, lastAnalysisHour);

				// The time part is parsed as hours, minutes and seconds, so two times differing
				// only by text after the seconds compare as equal.
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

				if (df.parse(hour).compareTo(df.parse(lastAnalysisHour)) == 0) {

					LOG.debug("Cache Analysis hour and last analysis hour are the same, we use cache values");
					useCacheValues = true;

				}

			}
		} catch (Exception e) {
			LOG.error("Error checking if use cache values, reason: {}",e.getMessage());
			LOG.debug("Error checking if use cache values", e);
			return false;
		}

		if(!useCacheValues) {
			LOG.debug("Cache analysis date is not the same as last analysis, we don't use cache values ");
		}

		return useCacheValues;

	}

	/**
	 * A missing measure counts as 0, so absent violation metrics add nothing to weighted totals.
	 */
	public static int getIntValueForMeasureOrZeroIfNull(Measure measure) {
		if (measure == null)
			return 0;
		return measure.getIntValue();
	}

	/**
	 * The server's version as its web API reports it (api/server/version).
	 */
	public static String getSonarQubeVersionFromWebApi(WsClient wsClient) {
		return wsClient.server().version();
	}

	/**
	 * Returns only the web context setting, with one trailing slash removed; for example,
	 * "/sonar/" becomes "/sonar". An unset key gives an empty string. Config must not be null.
	 */
	public static String getPublicRootUrl(Configuration config) {
		StringBuilder publicRootUrl = new StringBuilder();
		String webContext = "sonar.web.context";

		if(config.hasKey(webContext)) {
			publicRootUrl.append(config.get(webContext).orElse(""));
		}

		if(publicRootUrl.toString().endsWith("/")) {
			publicRootUrl.setLength(publicRootUrl.length() - 1);
		}

		return publicRootUrl.toString();
	}

	/**
	 * Expands an application or portfolio into its component projects. Any other qualifier yields
	 * a one-element list holding the project itself.
	 */
	public static List<SonarQubeProject> getSonarQubeProjectList(SonarQubeProject sonarQubeProject) {
		List<SonarQubeProject> sonarQubeProjectList = new ArrayList<>();

		switch(sonarQubeProject.getSonarQubeQualifier()) {
			case APPLICATION:
				sonarQubeProjectList.addAll(((SonarQubeApplication) sonarQubeProject).getProjects());
				break;
			case PORTFOLIO:
				sonarQubeProjectList.addAll(((SonarQubePortfolio) sonarQubeProject).getSonarQubeProjectList());
				break;
			default:
				sonarQubeProjectList.add(sonarQubeProject);
		}

		return sonarQubeProjectList;
	}

	/**
	 * Drops issues with null or empty categories, sorts by count in descending order, then sorts
	 * again by the severity's position in ParamUtils.SEVERITY_ORDER. Stream sorting is stable for
	 * ordered streams, so equal severities keep the descending counts. A severity not in that list
	 * gets index -1 and sorts first.
	 */
	public static List<SecurityIssue> sortSecurityIssueBySeverityAndCount(List<SecurityIssue> securityIssueList){

		return securityIssueList.stream()
				.filter(vuln ->
						vuln.getCategories() != null && !vuln.getCategories().isEmpty()
				)
				.sorted(Comparator.comparing(SecurityIssue::getCount).reversed())
				.sorted(Comparator.comparing(vuln ->
						ParamUtils.SEVERITY_ORDER.indexOf(vuln.getSeverity())
				))
				.collect(Collectors.toList());
	}

	/**
	 * Sums, over all given projects, the severity facet of unresolved bugs, vulnerabilities and
	 * code smells. The search is restricted to the CWE Top 25 codes of the version or to the OWASP
	 * Top 10, and the letter comes from getRatingByIssuesSeverity. For example, project 1 with 2
	 * MAJOR and project 2 with 4 MINOR give "C".
	 */
	public static String computeTopRating(WsClient wsClient,
										  List<SonarQubeProject> sonarQubeProjectList,
										  SecurityIssueType securityIssueType,
										  String version) {

		Map<String,Long> rateIssuesCount = new HashMap<>();

		sonarQubeProjectList.forEach(sonarQubeProject -> {

			org.sonarqube.ws.client.issues.SearchRequest issuesSearchRequest = new org.sonarqube.ws.client.issues.SearchRequest();
			issuesSearchRequest.setComponentKeys(Collections.singletonList(sonarQubeProject.getKey()));
			issuesSearchRequest.setTypes(Arrays.asList(Common.RuleType.BUG.name(), Common.RuleType.VULNERABILITY.name(), Common.RuleType.CODE_SMELL.name()));
			// Only the facet counts are read, not the issue pages, so the totals do not depend on
			// paging.
			issuesSearchRequest.setFacets(Collections.singletonList("severities"));

			// Any other issue type adds no category filter, so all unresolved issues of the three
			// types are counted.
			if(SecurityIssueType.CWE.equals(securityIssueType)){
				issuesSearchRequest.setCwe(ParamUtils.getCweTop25(version));
			}else if(SecurityIssueType.OWASP.equals(securityIssueType)){
				issuesSearchRequest.setOwaspTop10(ParamUtils.OWASP_TOP_10);
			}

			issuesSearchRequest.setResolved("false");

			// Each project may carry its own branch; without one, the server's default branch is
			// searched.
			if(ParamUtils.hasValue(sonarQubeProject.getBranchName())){
				issuesSearchRequest.setBranch(sonarQubeProject.getBranchName());
			}

			Issues.SearchWsResponse searchWsResponse = wsClient.issues().search(issuesSearchRequest);

			List<Common.Facet> facetsList = searchWsResponse.getFacets().getFacetsList();

			for(Common.Facet facet : facetsList){
				if("severities".equals(facet.getProperty())){
					List<Common.FacetValue> facetValuesList = facet.getValuesList();

					for(Common.FacetValue facetValue : facetValuesList){
						String severityName = facetValue.getVal();
						Long severityCount = (rateIssuesCount.getOrDefault(severityName,0L)) + facetValue.getCount();

						LOG.debug("{} {} issues found: {}", severityName, securityIssueType, severityCount);

						rateIssuesCount.put(severityName, severityCount);
					}
				}
			}
		});

		return getRatingByIssuesSeverity(rateIssuesCount);
	}

	/**
	 * Picks the letter from the most severe non-zero count: BLOCKER gives "E", CRITICAL "D", MAJOR
	 * "C", MINOR "B", otherwise "A". Missing keys count as 0, and INFO never lowers the rating;
	 * for example, {CRITICAL=0, MAJOR=1} gives "C".
	 */
	public static String getRatingByIssuesSeverity(Map<String,Long> issuesCountPerSeverity){
		Long blockerViolations = issuesCountPerSeverity.getOrDefault("BLOCKER", 0L);
		Long criticalViolations = issuesCountPerSeverity.getOrDefault("CRITICAL", 0L);
		Long majorViolations = issuesCountPerSeverity.getOrDefault("MAJOR", 0L);
		Long minorViolations = issuesCountPerSeverity.getOrDefault("MINOR", 0L);

		String computedRating = "A";

		if(blockerViolations > 0){
			computedRating = "E";
		}else if(criticalViolations > 0){
			computedRating = "D";
		}else if(majorViolations > 0){
			computedRating = "C";
		}else if(minorViolations > 0){
			computedRating = "B";
		}

		return computedRating;
	}

	/**
	 * Wraps a rule key and its issue count. When the rule was not found, name, language and
	 * severity are set to "-".
	 */
	public static SecurityIssue getSecurityIssueByRule(String ruleKey, Long countIssues, Rules.Rule rule){
		SecurityIssue securityIssue = new SecurityIssue();

		securityIssue.setRuleKey(ruleKey);
		securityIssue.setCount(countIssues);

		if(rule != null){
			securityIssue.setRuleName(rule.getName());
			securityIssue.setRuleLanguage(rule.getLang());
			securityIssue.setSeverity(rule.getSeverity());
		}else{
			securityIssue.setRuleName("-");
			securityIssue.setRuleLanguage("-");
			securityIssue.setSeverity("-");
		}

		LOG.debug("Rule name:      {}", securityIssue.getRuleName());
		LOG.debug("Rule language:      {}", securityIssue.getRuleLanguage());
		LOG.debug("Rule severity:  {}", securityIssue.getSeverity());

		return securityIssue;
	}

	/**
	 * Collects a rule's categories. For OWASP, categories come from the HTML description, then
	 * from tags and system tags containing "owasp-a", cut after six characters and upper-cased, so
	 * "owasp-a3" becomes "A3". Categories already collected are not added twice. For CWE, every
	 * tag and system tag is passed with the description and version to CweUtils, and whatever it
	 * returns is appended. Other types give an empty list.
	 */
	public static List<String> getCategoriesByRule(SecurityIssueType securityIssueType, Rules.Rule rule, String version){
		List<String> categories = new ArrayList<>();

		String htmlDesc = rule.getHtmlDesc();

		if(SecurityIssueType.OWASP.equals(securityIssueType)) {

			categories.addAll(OwaspUtils.getOwaspCategoriesByHtmlRule(categories, htmlDesc));

			// The duplicate filter is checked against the categories gathered before the stream
			// runs.
			List<String> tags = rule.getTags().getTagsList()
					.stream()
					.filter(tag -> tag.contains("owasp-a"))
					.filter(tag -> !categories.contains(tag.substring(6).toUpperCase()))
					.collect(Collectors.toList());

			for (String tag : tags) {
				categories.add(tag.substring(6).toUpperCase());
			}

			List<String> sysTags = rule.getSysTags().getSysTagsList()
					.stream()
					.filter(tag -> tag.contains("owasp-a"))
					.filter(tag -> !categories.contains(tag.substring(6).toUpperCase()))
					.collect(Collectors.toList());

			for (String tag : sysTags) {
				categories.add(tag.substring(6).toUpperCase());
			}


		}else if(SecurityIssueType.CWE.equals(securityIssueType)) {

			for (String tag : rule.getTags().getTagsList()) {

				LOG.debug("tag: {}",tag);

				categories.addAll(CweUtils.getCweCategoriesByHtmlRule(categories, htmlDesc, tag, version));

			}

			for (String sysTag : rule.getSysTags().getSysTagsList()) {

				LOG.debug("system tag: {}",sysTag);

				categories.addAll(CweUtils.getCweCategoriesByHtmlRule(categories, htmlDesc, sysTag, version));

			}

		}

		return categories;
	}

	/**
	 * Builds one SecurityIssue per value of the "rules" facet, with one rule-search request per
	 * rule key. For CWE the category list is just the version string. For OWASP the categories
	 * come from the rule's tags. Facets with other properties are ignored.
	 */
	public static List<SecurityIssue> getSecurityIssueListByFacetsRule(WsClient wsClient, String version, List<Common.Facet> facetsList, SecurityIssueType type){
		List<SecurityIssue> securityIssueList = new ArrayList<>();

		for(Common.Facet facet : facetsList){
			if("rules".equals(facet.getProperty())){
				List<Common.FacetValue> facetValuesList = facet.getValuesList();

				for(Common.FacetValue facetValue : facetValuesList){
					String ruleKey = facetValue.getVal();
					Long countIssues = facetValue.getCount();

					LOG.debug("Rule key:       {}", ruleKey);
					LOG.debug("Rule count:     {}", countIssues);

					Rules.Rule rule = getRule(ruleKey, wsClient);

					SecurityIssue securityIssue = getSecurityIssueByRule(ruleKey, countIssues, rule);

					List<String> categories = new ArrayList<>();

					if(SecurityIssueType.CWE.equals(type)){
						categories.add(version);
					}else if(SecurityIssueType.OWASP.equals(type)){
						categories.addAll(OwaspUtils.getOwaspCategoriesByTags(rule, version));
					}

					LOG.debug("Categories: {}", categories.toString());

					securityIssue.setCategories(categories);

					securityIssueList.add(securityIssue);
				}

			}
		}

		return securityIssueList;
	}

	/**
	 * Collects, for each project, the rules facet of unresolved security hotspots filtered by CWE
	 * version or OWASP tags, turns it into SecurityIssues, and returns them filtered and sorted.
	 * The same rule appearing in two projects yields two separate entries.
	 */
	public static List<SecurityIssue> getHotspotsSecurityIssueList(List<SonarQubeProject> sonarQubeProjectList,
																   WsClient wsClient,
																   String version,
																   SecurityIssueType securityIssueType) {

		List<SecurityIssue> hotspotSecurityIssueList = new ArrayList<>();

		LOG.debug("Retrieving hotspots...");

		for(SonarQubeProject sonarQubeProject : sonarQubeProjectList) {

			org.sonarqube.ws.client.issues.SearchRequest hotspotsSearchRequest = new org.sonarqube.ws.client.issues.SearchRequest();
			hotspotsSearchRequest.setComponentKeys(Collections.singletonList(sonarQubeProject.getKey()));
			hotspotsSearchRequest.setTypes(Collections.singletonList("SECURITY_HOTSPOT"));
			hotspotsSearchRequest.setFacets(Collections.singletonList("rules"));
			if(SecurityIssueType.CWE.equals(securityIssueType)){
				hotspotsSearchRequest.setCwe(Collections.singletonList(version));
			}else if(SecurityIssueType.OWASP.equals(securityIssueType)){
				// The OWASP tags are sent as a single list element whose text is comma-joined.
				hotspotsSearchRequest.setTags(Collections.singletonList("owasp-a1,owasp-a2,owasp-a3,owasp-a4,owasp-a5,owasp-a6,owasp-a7,owasp-a8,owasp-a9,owasp-a10"));
				// The parameter is reassigned here, so later projects in the loop and the facet
				// conversion receive "owasp-a" instead of the caller's version.
				version = "owasp-a";
			}
			hotspotsSearchRequest.setResolved("false");


			if(ParamUtils.hasValue(sonarQubeProject.getBranchName())){
				hotspotsSearchRequest.setBranch(sonarQubeProject.getBranchName());
			}

			Issues.SearchWsResponse searchWsResponse = wsClient.issues().search(hotspotsSearchRequest);

			hotspotSecurityIssueList.addAll(getSecurityIssueListByFacetsRule(wsClient, version, searchWsResponse.getFacets().getFacetsList(),securityIssueType));

			LOG.debug(HOTSPOTS_RETRIEVED_LOG_MESSAGE);
		}

		return sortSecurityIssueBySeverityAndCount(hotspotSecurityIssueList);
	}

	/**
	 * Lists every unresolved hotspot of each project matched by the CWE version, one SecurityIssue
	 * per hotspot, holding its key, its rule key and the version as its only category. Count and
	 * severity are left unset, and the list is returned unsorted.
	 */
	public static List<SecurityIssue> getHotspotsSecurityByIssueAPI(List<SonarQubeProject> sonarQubeProjectList, WsClient wsClient, String version){

		List<SecurityIssue> securityIssueList = new ArrayList<>();

		LOG.debug("Retrieving hotspots...");

		for(SonarQubeProject sonarQubeProject : sonarQubeProjectList) {

			org.sonarqube.ws.client.issues.SearchRequest issuesSearchRequest = new org.sonarqube.ws.client.issues.SearchRequest();

			issuesSearchRequest.setComponentKeys(Collections.singletonList(sonarQubeProject.getKey()));
			issuesSearchRequest.setTypes(Collections.singletonList("SECURITY_HOTSPOT"));
			issuesSearchRequest.setFacets(Collections.singletonList("rules"));
			issuesSearchRequest.setCwe(Collections.singletonList(version));

			issuesSearchRequest.setResolved("false");

			if(ParamUtils.hasValue(sonarQubeProject.getBranchName())){
				issuesSearchRequest.setBranch(sonarQubeProject.getBranchName());
			}

			Issues.SearchWsResponse searchWsResponse = wsClient.issues().search(issuesSearchRequest);

			List<Issues.Issue> pagedIssuesList = new ArrayList<>(searchWsResponse.getIssuesList());

			if(searchWsResponse.hasPaging()) {
				Common.Paging paging = searchWsResponse.getPaging();
				// The page count uses the page size the server reports; for example, 250 hotspots
				// at 100 per page give 3 pages, so pages 2 and 3 are requested.
				double numberOfPages = Math.ceil(paging.getTotal()/(double)paging.getPageSize());

				for(int pageNumber = 2; pageNumber <= numberOfPages; pageNumber++) {
					LOG.debug(REQUESTING_PAGE_LOG_MESSAGE, pageNumber, numberOfPages);
					// The same request object is reused, and only its page number changes between
					// calls.
					issuesSearchRequest.setP(Integer.toString(pageNumber));
					pagedIssuesList.addAll(wsClient.issues().search(issuesSearchRequest).getIssuesList());
				}
			}

			pagedIssuesList.forEach(issue -> {

				SecurityIssue securityIssue = new SecurityIssue();
				securityIssue.setKey(issue.getKey());
				securityIssue.setRuleKey(issue.getRule());
				securityIssue.setCategories(Collections.singletonList(version));

				securityIssueList.add(securityIssue);

			});

			LOG.debug(HOTSPOTS_RETRIEVED_LOG_MESSAGE);
		}

		return securityIssueList;

	}

	/**
	 * Builds a rules-facet search for unresolved bugs, vulnerabilities and code smells of one
	 * severity, filtered by CWE or OWASP version. A branch takes precedence over a pull request
	 * when both are given. No page size is set here.
	 */
	public static org.sonarqube.ws.client.issues.SearchRequest createSearchIssuesRequest(String computeEngineKey, String severity, String validVersion, String branchName, String prId, SecurityIssueType type) {
		org.sonarqube.ws.client.issues.SearchRequest searchRequest = new org.sonarqube.ws.client.issues.SearchRequest();

		searchRequest.setComponentKeys(Collections.singletonList(computeEngineKey));
		searchRequest.setTypes(Arrays.asList(Common.RuleType.BUG.name(),Common.RuleType.VULNERABILITY.name(),Common.RuleType.CODE_SMELL.name()));
		searchRequest.setSeverities(Collections.singletonList(severity));
		searchRequest.setFacets(Collections.singletonList("rules"));
		if(SecurityIssueType.CWE.equals(type)){
			searchRequest.setCwe(Collections.singletonList(validVersion));
		}else if(SecurityIssueType.OWASP.equals(type)){
			searchRequest.setOwaspTop10(Collections.singletonList(validVersion));
		}
		searchRequest.setResolved("false");
		if(ParamUtils.hasValue(branchName)){
			searchRequest.setBranch(branchName);
		}else if(ParamUtils.hasValue(prId)){
			searchRequest.setPullRequest(prId);
		}

		return searchRequest;
	}

	/**
	 * Counts to-review hotspots per rule from the hotspots endpoint and builds one SecurityIssue
	 * per found rule, holding its hotspot ids and categories. Each hotspot costs one show request
	 * to learn its rule key. For version "2021" the categories come from matching the rule
	 * descriptions against CWE codes; for other versions they come from getCategoriesByRule. The
	 * result is filtered and sorted.
	 */
	public static List<SecurityIssue> getHotspotsForLatestVersion(List<SonarQubeProject> sonarQubeProjectList,
																  WsClient wsClient,
																  SecurityIssueType type,
																  String version){

		List<SecurityIssue> securityIssueList;
		List<Hotspots.SearchWsResponse.Hotspot> hotspotList;

		LOG.debug("Retrieving ({}) hotspots for latest version...", type);

		// Three maps keyed by rule key: hotspot count, the rule looked up on the server, and the
		// list of hotspot keys.
		Map<String, Long> typeHotspotsCount = new HashMap<>();
		Map<String, Rules.Rule> typeRuleMap = new HashMap<>();
		Map<String, List<String>> typeHotspotsIds = new HashMap<>();

		List<SecurityIssue> disorganizedIssuesList = new ArrayList<>();

		// Maps an upper-cased 2021 category to the keys of the hotspots whose rule matched it.
		Map<String, List<String>> typeMap = new HashMap<>();

		hotspotList = getHotspotsFromAPI(sonarQubeProjectList,wsClient);

		for (Hotspots.SearchWsResponse.Hotspot hotspot : hotspotList) {
			String key = hotspot.getKey();

			ShowRequest showRequest = new ShowRequest();
			showRequest.setHotspot(key);

			String ruleKey = wsClient.hotspots().show(showRequest).getRule().getKey();

			Long countHotspots = (typeHotspotsCount.getOrDefault(ruleKey,0L)) + 1l;

			// The rule cache avoids one rule search per hotspot. A key whose search found nothing
			// stays null and is searched again for each of its hotspots.
			Rules.Rule rule = typeRuleMap.getOrDefault(ruleKey, null);

			if(rule == null){
				rule = getRule(ruleKey, wsClient);
				typeRuleMap.put(ruleKey,rule);
			}

			// The first hotspot of a rule gets a fresh list, which the put then stores so later
			// hotspots append to it.
			List<String> hotspotsKeys = typeHotspotsIds.getOrDefault(ruleKey, new ArrayList<>());
			hotspotsKeys.add(key);
			typeHotspotsIds.put(ruleKey,hotspotsKeys);

			typeHotspotsCount.put(ruleKey, countHotspots);
		}

		if ("2021".equals(version)) {
			// The 2021 categories are matched through each rule's CWE codes, as the 2021 issue
			// searches are: a CWE Top 25 code itself, or the code list of an OWASP category.
			for (Map.Entry<String, Rules.Rule> ruleEntry : typeRuleMap.entrySet()) {
				// Rules that were not found cannot be matched and are skipped here; the second
				// loop drops them entirely.
				if (ruleEntry.getValue() == null) {
					continue;
				}
				// For CWE each Top 25 code is its own category. For OWASP each Top 10 category
				// expands to its CWE code list.
				for (String category : SecurityIssueType.CWE.equals(type) ? ParamUtils.getCweTop25(version) : ParamUtils.OWASP_TOP_10) {
					List<String> cweCodes = SecurityIssueType.CWE.equals(type) ? Collections.singletonList(category)
							: ParamUtils.getOwaspCweCodesByCategory(category);
					if (!CweUtils.getCweCategoriesByHtmlRule(new ArrayList<>(), ruleEntry.getValue().getHtmlDesc(), "cwe", cweCodes).isEmpty()) {
						// Every hotspot of a matching rule is filed under the category, so one
						// rule can place its hotspots under several categories.
						typeMap.computeIfAbsent(category.toUpperCase(), k -> new ArrayList<>()).addAll(typeHotspotsIds.get(ruleEntry.getKey()));
					}
				}
			}
		}

		for (Map.Entry<String,Long> entry : typeHotspotsCount.entrySet()) {
			String ruleKey = entry.getKey();

			Long countIssues = entry.getValue();

			Rules.Rule rule = typeRuleMap.get(ruleKey);

			// Hotspots of a rule that could not be loaded are left out of the result, not just
			// logged.
			if (rule == null) {
				LOG.warn("Rule {} not found, hotspots skipped", ruleKey);
				continue;
			}

			SecurityIssue securityIssue = new SecurityIssue();
			securityIssue.setRuleKey(ruleKey);
			securityIssue.setCount(countIssues);
			securityIssue.setRuleName(rule.getName());
			securityIssue.setRuleLanguage(rule.getLang());
			securityIssue.setSeverity(rule.getSeverity());

			List<String> currentHotspotsIds = typeHotspotsIds.get(ruleKey);

			// All hotspot keys of the rule are joined with "," so getHotspotsIdsPerCategory can
			// hand them on.
			securityIssue.setHotspotsIds(String.join(",", currentHotspotsIds));

			List<String> categories = new ArrayList<>();

			if("2021".equals(version)) {

				List<String> compareRule = new ArrayList<>();

				typeMap.forEach((key, issuesKeys) -> {

					currentHotspotsIds.forEach(k -> {

						// A category is added once, as soon as any of the rule's hotspots appears
						// under it.
						if (issuesKeys.contains(k) && !compareRule.contains(key)) {
							categories.add(key);
							compareRule.add(key);
						}

					});

				});

			}else {

				categories.addAll(getCategoriesByRule(type, rule, version));

			}

			LOG.debug("{} Hotspot categories: {}", type, categories.toString());

			securityIssue.setCategories(categories);

			disorganizedIssuesList.add(securityIssue);
		}

		securityIssueList = disorganizedIssuesList;

		LOG.debug(HOTSPOTS_RETRIEVED_LOG_MESSAGE);

		// Issues left with no categories are dropped by the sort step, so rules matching no 2021
		// category disappear here.
		return sortSecurityIssueBySeverityAndCount(securityIssueList);
	}

	/**
	 * Fetches every to-review hotspot of each project, page by page, into one shared list. Each
	 * project starts at page 1, and further pages are requested while the page number stays within
	 * ceil(total / 500); for example, 1200 hotspots give pages 2 and 3.
	 */
	public static List<Hotspots.SearchWsResponse.Hotspot> getHotspotsFromAPI(List<SonarQubeProject> sonarQubeProjectList,WsClient wsClient){

		List<Hotspots.SearchWsResponse.Hotspot> hotspotList = new ArrayList<>();

		Consumer<SonarQubeProject> hotspotsConsumer = sonarQubeProject -> {

			org.sonarqube.ws.client.hotspots.SearchRequest hotspotSearchRequest = new org.sonarqube.ws.client.hotspots.SearchRequest();
			// The page size of 500 must match the fixed pageSize used in the page count below.
			hotspotSearchRequest.setPs("500");
			hotspotSearchRequest.setProjectKey(sonarQubeProject.getKey());
			hotspotSearchRequest.setStatus(TO_REVIEW_PARAM);

			if (ParamUtils.hasValue(sonarQubeProject.getBranchName())) {
				hotspotSearchRequest.setBranch(sonarQubeProject.getBranchName());
			}

			Hotspots.SearchWsResponse searchWsResponse = wsClient.hotspots().search(hotspotSearchRequest);

			hotspotList.addAll(searchWsResponse.getHotspotsList());

			//paging logic
			if(searchWsResponse.hasPaging()){

				Common.Paging paging = searchWsResponse.getPaging();

				Integer hotspotsTotal = paging.getTotal();
				LOG.debug("Total hotspots found: {}", hotspotsTotal);

				Integer pageSize = 500;
				LOG.debug("Page size:            500");

				Double numberOfPages = Math.ceil(hotspotsTotal/(double)pageSize);

				LOG.debug(TOTAL_PAGES_LOG_MESSAGE, numberOfPages);

				for(int pageNumber = 2; pageNumber <= numberOfPages; pageNumber++){

					LOG.debug(REQUESTING_PAGE_LOG_MESSAGE, pageNumber, numberOfPages);

					// Each further page uses a fresh request with the same project, status and
					// branch as the first.
					org.sonarqube.ws.client.hotspots.SearchRequest hotspotsForLatestVersionPagedSearchRequest = new org.sonarqube.ws.client.hotspots.SearchRequest();
					hotspotsForLatestVersionPagedSearchRequest.setPs("500");
					hotspotsForLatestVersionPagedSearchRequest.setProjectKey(sonarQubeProject.getKey());
					hotspotsForLatestVersionPagedSearchRequest.setStatus(TO_REVIEW_PARAM);
					hotspotsForLatestVersionPagedSearchRequest.setP(Integer.toString(pageNumber));

					if (ParamUtils.hasValue(sonarQubeProject.getBranchName())) {
						hotspotsForLatestVersionPagedSearchRequest.setBranch(sonarQubeProject.getBranchName());
					}

					hotspotList.addAll(wsClient.hotspots().search(hotspotsForLatestVersionPagedSearchRequest).getHotspotsList());

				}

			}
		};

		sonarQubeProjectList.forEach(hotspotsConsumer);

		return hotspotList;
	}

	/**
	 * Looks up the cached map under the given name, whose keys are CWE codes and whose values are
	 * lists of rules. It returns the first code, in the map's iteration order, whose list has a
	 * rule with this key. A null name, an absent cache entry or no match gives "". The cached
	 * value must have that map type, or the cast fails.
	 */
	public static String getCweCodeByHotspotRuleKey(String map, String hotspotRuleKey){

		if(map != null && (ZalrolinCacheManager.getCacheInstance()).containsProperty(map)){

			Map<String, List<Rules.Rule>> cweRuleMap = (Map<String, List<Rules.Rule>>) (ZalrolinCacheManager.getCacheInstance()).get(map);

			for(Map.Entry<String, List<Rules.Rule>> cwe : cweRuleMap.entrySet()) {

				List<Rules.Rule> cweRuleList = cwe.getValue();

				for(Rules.Rule rule : cweRuleList){

					if(rule.getKey().equals(hotspotRuleKey)) {
						return cwe.getKey();
					}
				}
			}
		}

		return "";
	}

	/**
	 * Searches by rule list only; the empty CWE string makes searchIssues choose rule mode.
	 */
	public static List<org.sonarqube.ws.Issues.Issue> searchSonarQubeIssuesByRule(String componentKey,
																				  String branchName,
																				  String pullRequestId,
																				  WsClient wsClient,
																				  List<Rules.Rule> vulnerabilitiesRuleList) {

		return searchIssues(componentKey, branchName, pullRequestId, wsClient, vulnerabilitiesRuleList, "");
	}

	/**
	 * Searches by CWE code only; the empty rule list makes searchIssues choose CWE mode.
	 */
	public static List<org.sonarqube.ws.Issues.Issue> searchSonarQubeIssuesByCwe(String componentKey,
			String branchName, String pullRequestId, WsClient wsClient, String cwe) {

		return searchIssues(componentKey, branchName, pullRequestId, wsClient, Collections.emptyList(), cwe);
	}

	/**
	 * Fetches every unresolved issue matching either a CWE code or a rule list, 500 per page,
	 * dropping issues whose key was already returned. When both are given, the CWE code wins. When
	 * neither is given, a warning is logged and an empty list is returned.
	 */
	public static List<org.sonarqube.ws.Issues.Issue> searchIssues(String componentKey, String branchName, String pullRequestId, WsClient wsClient, List<Rules.Rule> vulnerabilitiesRuleList, String cwe) {
		org.sonarqube.ws.client.issues.SearchRequest issuesSearchRequest;

		int pageNumber = 1;

		boolean searchIssuesByRules = vulnerabilitiesRuleList != null && !vulnerabilitiesRuleList.isEmpty();
		boolean searchIssuesByCwe = cwe != null && !cwe.isEmpty();

		if(searchIssuesByCwe) {
			issuesSearchRequest = createSearchIssuesRequestByCWECode(componentKey, branchName, pullRequestId,
					cwe, pageNumber);
		} else if(searchIssuesByRules) {
			issuesSearchRequest = createSearchIssuesRequestByRule(componentKey, branchName, pullRequestId,
					vulnerabilitiesRuleList, pageNumber);
		} else {
			LOG.warn("Search issues invoked with wrong parameters. We cannot continue to search process...");
			return new ArrayList<>();
		}

		// Shared across all pages so getIssueListByResponse can drop an issue seen on an earlier
		// page.
		List<String> processedIssuesKeysList = new ArrayList<>();

		Issues.SearchWsResponse searchWsResponse = wsClient.issues().search(issuesSearchRequest);

		List<Issues.Issue> issuesList = new ArrayList<>(getIssueListByResponse(processedIssuesKeysList, searchWsResponse));

		// paging part: for gather issues for rules mapping
		if(searchWsResponse.hasPaging()) {
			Common.Paging paging = searchWsResponse.getPaging();

			Integer total = paging.getTotal();
			int pageSize = 500;
			// Must match the page size of 500 set by createSearchIssuesRequest; for example, 1001
			// issues give 3 pages.
			double numberOfPages = Math.ceil(total/(double)pageSize);

			LOG.debug("Total issues found: {}", total);
			LOG.debug("Page size:            500");
			LOG.debug(TOTAL_PAGES_LOG_MESSAGE, numberOfPages);

			for(pageNumber = 2; pageNumber <= numberOfPages; pageNumber++) {
				LOG.debug(REQUESTING_PAGE_LOG_MESSAGE, pageNumber, numberOfPages);

				if(searchIssuesByCwe) {
					issuesSearchRequest = createSearchIssuesRequestByCWECode(componentKey, branchName, pullRequestId,
							cwe, pageNumber);
				} else {
					issuesSearchRequest = createSearchIssuesRequestByRule(componentKey, branchName, pullRequestId,
							vulnerabilitiesRuleList, pageNumber);
				}

				searchWsResponse = wsClient.issues().search(issuesSearchRequest);
				issuesList.addAll(getIssueListByResponse(processedIssuesKeysList, searchWsResponse));
			}
		}

		return issuesList;
	}

	/**
	 * Adds only issues whose key has not been seen, and records each new key in the shared list so
	 * later pages skip it.
	 */
	private static List<Issues.Issue> getIssueListByResponse(List<String> processedIssuesKeysList, Issues.SearchWsResponse searchWsResponse) {
		List<Issues.Issue> issueList = new ArrayList<>();
		searchWsResponse.getIssuesList().forEach(issue -> {
			if(!processedIssuesKeysList.contains(issue.getKey())) {
				issueList.add(issue);
				processedIssuesKeysList.add(issue.getKey());
			}
		});

		return issueList;
	}

	public static org.sonarqube.ws.client.issues.SearchRequest createSearchIssuesRequestByCWECode(String componentKey, String branchName, String pullRequestId,
																   String vulnerabilitiesCWEValidVersion, int pageNumber) {
		return createSearchIssuesRequest(componentKey, branchName, pullRequestId, vulnerabilitiesCWEValidVersion, Collections.emptyList(), pageNumber);
	}

	public static org.sonarqube.ws.client.issues.SearchRequest createSearchIssuesRequestByRule(String componentKey, String branchName, String pullRequestId, List<Rules.Rule> vulnerabilitiesRuleList, int pageNumber) {

		return createSearchIssuesRequest(componentKey, branchName, pullRequestId, "", vulnerabilitiesRuleList, pageNumber);

	}

	/**
	 * Builds a page request of up to 500 unresolved bugs, vulnerabilities and code smells for one
	 * component. The CWE filter is added only when the code has a value, and the rule filter only
	 * when the list is non-empty. Unlike the severity overload above, a pull request takes
	 * precedence over the branch; without one the branch is set even when it is null.
	 */
	public static org.sonarqube.ws.client.issues.SearchRequest createSearchIssuesRequest(String componentKey,
														  String branchName,
														  String pullRequestId,
														  String cwe,
														  List<Rules.Rule> vulnerabilitiesRuleList,
														  int pageNumber) {

		org.sonarqube.ws.client.issues.SearchRequest searchRequest = new org.sonarqube.ws.client.issues.SearchRequest();

		if(ParamUtils.hasValue(cwe)) {
			searchRequest.setCwe(Collections.singletonList(cwe));
		}

		if(vulnerabilitiesRuleList != null && !vulnerabilitiesRuleList.isEmpty()) {
			List<String> vulnerabilitiesRuleKeyList = new ArrayList<>();
			vulnerabilitiesRuleList.forEach(rule -> vulnerabilitiesRuleKeyList.add(rule.getKey()));
			searchRequest.setRules(vulnerabilitiesRuleKeyList);
		}

		if(ParamUtils.hasValue(pullRequestId)){
			searchRequest.setPullRequest(pullRequestId);
		}else{
			searchRequest.setBranch(branchName);
		}

		searchRequest.setComponentKeys(Collections.singletonList(componentKey));
		searchRequest.setTypes(Arrays.asList(Common.RuleType.BUG.name(), Common.RuleType.VULNERABILITY.name(),
				Common.RuleType.CODE_SMELL.name()));
		searchRequest.setResolved("false");
		searchRequest.setPs("500");
		searchRequest.setP(String.valueOf(pageNumber));

		return searchRequest;
	}

	/**
	 * Hotspot keys grouped by CWE code under the ASVS rule mapping.
	 */
	public static Map<String, List<String>> getHotspotsMapByASVS(WsClient wsClient,
																 VelocityContext context,
																 List<String> vulnerabilitiesASVSCWEValidVersions,
																 SonarQubeProject sonarQubeProject){

		return getHotspotsMap(wsClient, context, vulnerabilitiesASVSCWEValidVersions, sonarQubeProject, "ASVS");

	}

	/**
	 * Hotspot keys grouped by CWE code under the ISO 5055 rule mapping.
	 */
	public static Map<String,List<String>> getHotspotsMapByISO5055(WsClient wsClient,
																   VelocityContext context,
																   List<String> vulnerabilitiesISO5055CWEValidVersions,
																   SonarQubeProject sonarQubeProject){

		return getHotspotsMap(wsClient, context, vulnerabilitiesISO5055CWEValidVersions, sonarQubeProject, "ISO_5055");

	}

	/**
	 * Null gives an empty list; otherwise the keys of the project, or of the components of an
	 * application or portfolio.
	 */
	public static List<String> getSonarQubeProjectKeyList(SonarQubeProject sonarQubeProject){

		if(sonarQubeProject == null){
			return new ArrayList<>();
		}

		List<SonarQubeProject> sonarQubeProjectList = getSonarQubeProjectList(sonarQubeProject);

		List<String> sonarQubeProjectListKeys = new ArrayList<>();

		sonarQubeProjectList.forEach(sonarQubeProjectListElement -> sonarQubeProjectListKeys.add(sonarQubeProjectListElement.getKey()));

		return sonarQubeProjectListKeys;

	}

	/**
	 * Groups hotspot keys by CWE code for the report table and records in the template context
	 * which endpoint supplied them. The issues-endpoint path keys the map by each requested
	 * version. The hotspots-endpoint path keys it by the CWE code that the compliance mapping in
	 * the cache assigns to the hotspot's rule. Afterwards, entries with an empty key or an empty
	 * list are removed.
	 */
	public static Map<String,List<String>> getHotspotsMap(WsClient wsClient,
														  VelocityContext context,
														  List<String> vulnerabilitiesCWEValidVersions,
														  SonarQubeProject sonarQubeProject, String compliance ){

		Map<String, List<String>> cweHotspotKeys = new HashMap<>();

		List<SonarQubeProject> sonarQubeProjectList = getSonarQubeProjectList(sonarQubeProject);

		// The server version reported by the web API decides which endpoint is used.
		if(ParamUtils.useIssuesEndpointToObtainHotspots(wsClient.server().version())){

			// THE TABLE ONLY SHOWS HOTSPOTS CORRESPONDING TO THE SELECTED APPLICATION, BRANCH/PR

			vulnerabilitiesCWEValidVersions.forEach(vulnerabilitiesCWEValidVersion -> {

				// HOTSPOTS ARE OBTAINED FROM THE ISSUES API ENDPOINT; OTHERWISE THE HOTSPOTS ENDPOINT API IS USED (.latest = true/false)

				List<SecurityIssue> securityIssueList = getHotspotsSecurityByIssueAPI(sonarQubeProjectList, wsClient, vulnerabilitiesCWEValidVersion);

				// WE FILL THE CWEHOTSPOTKEYS FOR SHOWING IN THE PDF REPORT

				List<String> hotspots = cweHotspotKeys.getOrDefault(vulnerabilitiesCWEValidVersion, new ArrayList<>());

				// A hotspot key is added only once per version, even when several projects return
				// it.
				securityIssueList.forEach(securityIssue -> {

					if(!hotspots.contains(securityIssue.getKey())){
						hotspots.add(securityIssue.getKey());
					}
				});

				cweHotspotKeys.put(vulnerabilitiesCWEValidVersion, hotspots);

			});

			// The template reads "latest" to tell hotspots gathered from the issues endpoint
			// (false) from those gathered from the hotspots endpoint (true).
			context.put("latest", false);

		}else {

			// THE TABLE ONLY SHOWS HOTSPOTS CORRESPONDING TO THE SELECTED APPLICATION, BRANCH/PR

			List<Hotspots.SearchWsResponse.Hotspot> hotspotList = getHotspotsFromAPI(sonarQubeProjectList, wsClient);

			hotspotList.forEach(hotspot -> {

				ShowRequest showRequest = new ShowRequest();
				showRequest.setHotspot(hotspot.getKey());

				// One show request per hotspot, made only to learn its rule key.
				Hotspots.Rule rule = wsClient.hotspots().show(showRequest).getRule();

				String cweCode = "";

				// A compliance value other than "ASVS" or "ISO_5055" leaves the code "", so those
				// hotspots are removed below.
				if("ASVS".equals(compliance)) {
					cweCode = SecurityPluginUtils.getCweCodeByHotspotRuleKey("ASVS_SONARQUBE_RULES", rule.getKey());
				}else if("ISO_5055".equals(compliance)) {
					cweCode = SecurityPluginUtils.getCweCodeByHotspotRuleKey("ISO_5055_SONARQUBE_RULES", rule.getKey());
				}

				// WE FILL THE CWEHOTSPOTKEYS FOR SHOWING IN THE PDF REPORT

				List<String> hotspots = cweHotspotKeys.getOrDefault(cweCode, new ArrayList<>());

				if(!hotspots.contains(hotspot.getKey()))
					hotspots.add(hotspot.getKey());

				cweHotspotKeys.put(cweCode, hotspots);

			});

			context.put("latest", true);

		}

		// Drops hotspots whose rule has no CWE code, and versions with no hotspots.
		cweHotspotKeys.entrySet().removeIf(entry -> entry.getValue().isEmpty() || entry.getKey().isEmpty());

		return cweHotspotKeys;
	}

	/**
	 * Loads the project's basic information, then stores the branch on it so later searches built
	 * from the project use that branch. A null branch is stored as well.
	 */
	public static SonarQubeProject getSonarQubeProject(String project,
													   String branch,
													   Locale locale,
													   WsClient wsClient) throws SonarQubeException{

		SonarQubeProjectManager sonarQubeProjectManager = new SonarQubeProjectManager(wsClient, locale);
		SonarQubeProject sonarQubeProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(project, branch);

		sonarQubeProject.setBranchName(branch);

		return sonarQubeProject;
	}

	/**
	 * Returns true as soon as one key of metricKey is missing from measureMap, and false when all
	 * are present or metricKey is empty.
	 */
	public static boolean checkMetricKeyListValue(List<String> measureMap, List<String> metricKey) {

		boolean doesNotContainAllElements = false;

		for(String element : metricKey){

			if(!measureMap.contains(element)){
				doesNotContainAllElements = true;
				break;
			}

		}

		return doesNotContainAllElements;
	}

	/**
	 * Icons for the five SonarQube severities, keyed by severity name, from the shared SVGUtils
	 * instance.
	 */
	public static Map<String, String> getIconSeverityMap(){

		Map<String, String> convertSeverityImages = new HashMap<>();

		convertSeverityImages.put("BLOCKER", getIconBySeverity("BLOCKER"));
		convertSeverityImages.put("CRITICAL", getIconBySeverity("CRITICAL"));
		convertSeverityImages.put("MAJOR", getIconBySeverity("MAJOR"));
		convertSeverityImages.put("MINOR", getIconBySeverity("MINOR"));
		convertSeverityImages.put("INFO", getIconBySeverity("INFO"));

		return convertSeverityImages;

	}

	private static String getIconBySeverity(String severity) {

		SVGUtils svgUtils = SVGUtils.getInstance();

		return svgUtils.getIconBySeverity(severity);

	}

	/**
	 * Icons for the four rule types, each requested at 16 by 16.
	 */
	public static Map<String, String> getIconRuleTypeMap(){

		SVGUtils svgUtils = SVGUtils.getInstance();

		Map<String, String> convertRuleTypeImages = new HashMap<>();
		convertRuleTypeImages.put("BUG", svgUtils.getIconByType("BUG","16","16"));
		convertRuleTypeImages.put("VULNERABILITY", svgUtils.getIconByType("VULNERABILITY","16","16"));
		convertRuleTypeImages.put("SECURITY_HOTSPOT", svgUtils.getIconByType("SECURITY_HOTSPOT","16","16"));
		convertRuleTypeImages.put("CODE_SMELL", svgUtils.getIconByType("CODE_SMELL","16","16"));

		return convertRuleTypeImages;

	}

	/**
	 * Reads the flag for the qualifier's kind of component: project, application or portfolio.
	 * Boolean.parseBoolean gives false for null or any text other than "true", ignoring case. Any
	 * other qualifier returns true.
	 */
	public static boolean isNotSupportedCWEDisabled(String componentKey, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifier) {

		if(SonarQubeQualifier.PROJECT.equals(qualifier)){
			return Boolean.parseBoolean(settingsManager
					.get(componentKey, "zalrolinSecurity.pdf.iso5055.disable.not.supported.cwe"));
		}else if(SonarQubeQualifier.APPLICATION.equals(qualifier)){
			return Boolean.parseBoolean(settingsManager
					.get(componentKey, "zalrolinSecurity.pdf.iso5055.apps.disable.not.supported.cwe", SonarQubeQualifier.APPLICATION));
		}else if(SonarQubeQualifier.PORTFOLIO.equals(qualifier)){
			return Boolean.parseBoolean(settingsManager
					.get(componentKey, "zalrolinSecurity.pdf.iso5055.portfolios.disable.not.supported.cwe", SonarQubeQualifier.PORTFOLIO));
		}

		return true;
	}

	// METRIC LISTS //
	protected static final List<String> RATING_METRICS_LIST = Arrays.asList(SECURITY_REVIEW_RATING,
			NEW_SECURITY_REVIEW_RATING,
			SECURITY_HOTSPOTS_RATING,
			SIZE_RATING,
			RELIABILITY_RATING,
			SECURITY_RATING,
			DUPLICATED_LINES_RATING,
			"new_security_rating",
			"new_reliability_rating",
			"new_maintainability_rating");

	/**
	 * Percentage metrics whose condition values get a "%" suffix in mails. Like
	 * RATING_METRICS_LIST, it is declared after the methods but initialized when the class loads,
	 * before any static method can be called from outside.
	 */
	private static final List<String> PERCENTAGE_METRICS_LIST = Collections.unmodifiableList(Arrays.asList(DUPLICATED_LINES_DENSITY_KEY,
			DUPLICATED_LINES_DENSITY_VALUE_KEY,
			DUPLICATED_LINES_REST_DENSITY_KEY,
			COVERAGE_KEY,
			COVERAGE_VALUE_KEY,
			COVERAGE_REST_KEY,
			"new_coverage",
			"new_it_coverage",
			"new_duplicated_lines_density"));

	/**
	 * Builds the CWE Top 25 report of the year, branch and project keys held in the params.
	 */
	public static CweReport getCweReport(CweTop25Manager cweTop25Manager, CWEParams cweParams) {
		// The year is turned into its CWE Top 25 code list before the report is built.
		return cweTop25Manager.getCweTop25Report(cweParams.getProjectKeys(), cweParams.getBranchName(), null,
				ParamUtils.getCweTop25(cweParams.getCweYear()));
	}


	/**
	 * Writes the success answer as JSON, with its code as the HTTP status.
	 */
	public static void setSuccessResponse(Response response, SuccessResponse successResponse) {
		// Status and media type are set before the body is written, since an HTTP status cannot
		// change once the body starts going out.
		response.stream().setStatus(successResponse.getCode());
		writeJson(response, successResponse);
	}

	/**
	 * Writes the message as the plugin's JSON error answer {"errors":[{"msg":..}]}, with status 500.
	 */
	public static void setErrorResponse(Response response, ErrorResponseMessage errorResponseMessage) {
		// The single message is wrapped in a list, so the JSON carries an "errors" array with one
		// element.
		ErrorResponse errorResponse = new ErrorResponse();
		errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
		response.stream().setStatus(500);
		writeJson(response, errorResponse);
	}

	private static void writeJson(Response response, Object body) {
		response.stream().setMediaType("application/json");
		// Closing the writer flushes the serialized body and closes the response output, so each
		// response gets exactly one JSON body.
		PrintWriter writer = new PrintWriter(response.stream().output());
		writer.print(new Gson().toJson(body));
		writer.close();
	}
}
