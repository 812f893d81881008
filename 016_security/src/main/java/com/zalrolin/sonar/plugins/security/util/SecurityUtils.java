/*
 * Static helpers for a security plugin that turn Sonar issue data into OWASP-style figures and
 * report values. Sonar severities are mapped onto five OWASP levels, whose weights and risk
 * thresholds come from semicolon-separated NAME=value strings in settings, with built-in defaults.
 * Those weights drive violation density and risk-factor percentages, and the thresholds map a risk
 * factor back to a Sonar severity. Ratings A to E come from the worst severity present, and
 * per-category counts are tallied from OwaspIssue lists. Other helpers query the web-service
 * client for rules, formatted measures, project name, version and analysis date, and check the
 * license status held in configuration.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.licenser.checker.LicenseChecker;
import com.zalrolin.licenser.common.data.LicenseStatus;
import com.zalrolin.sonar.plugins.security.model.OwaspIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.sonar.api.ce.measure.Issue;
import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.config.Configuration;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.utils.Duration;
import org.sonar.api.utils.Durations;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.ProjectAnalyses;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.measures.ComponentRequest;
import org.sonarqube.ws.client.measures.MeasuresService;
import org.sonarqube.ws.client.projectanalyses.ProjectAnalysesService;
import org.sonarqube.ws.client.rules.RulesService;
import org.sonarqube.ws.client.rules.SearchRequest;

/**
 * Holds no per-instance state; every working method is static, and the private constructor means
 * INSTANCE is the only object of this class.
 */
public final class SecurityUtils {

  /**
   * The same object is returned by getInstance; that method is not static, so it can only be
   * reached through an existing reference such as this one.
   */
  public static final SecurityUtils INSTANCE = new SecurityUtils();
  
  private static final Logger LOG = Loggers.get(SecurityUtils.class);
  
  /**
   * Keys of the maps built by getComponentInfo and getComponentVersion.
   */
  public static final String SONAR_PROJECT_LONG_NAME = "project_long_name";
  public static final String SONAR_PROJECT_VERSION = "project_version";
  public static final String SONAR_PROJECT_DATE = "project_date";
  public static final String SONAR_PROJECT_UUID = "project_uuid";
  
  /**
   * The five OWASP levels, from least to most severe. The same names are the keys of the weight
   * map and of the threshold string, and each must appear in a configured string for that string
   * to be accepted.
   */
  public static final String SEVERITY_INSIGNIFICANT = "INSIGNIFICANT";
  public static final String SEVERITY_APPRECIABLE = "APPRECIABLE";
  public static final String SEVERITY_IMPORTANT = "IMPORTANT";
  public static final String SEVERITY_SERIOUS = "SERIOUS";
  public static final String SEVERITY_SEVERE = "SEVERE";
  
  /**
   * Key under which getIssuesForCategory keeps the hotspot total, next to the five Sonar severity
   * keys.
   */
  public static final String HOTSPOTS = "HOTSPOTS";
  
  /**
   * Scale that turns a ratio into a percentage; it is also the full pie from which the remainder
   * of a percent measure is derived.
   */
  public static final double PERCENT = 100.0;
  
  private SecurityUtils() { }
  
  public SecurityUtils getInstance() {
    return SecurityUtils.INSTANCE;
  }
  
    /**
   * Translates a Sonar severity into the matching OWASP severity level.
   *
   * @return the OWASP severity level
   */
  public static String sonarSeverity2OwaspSeverity(String severity) {
    // INSIGNIFICANT is the fallback for INFO, null and any unknown string. Comparing with the
    // literal on the left keeps a null severity from throwing; for example "MAJOR" gives IMPORTANT
    // and "INFO" keeps INSIGNIFICANT.
    String riskSeverity = SEVERITY_INSIGNIFICANT;
    if ("MINOR".equals(severity)) {
      riskSeverity = SEVERITY_APPRECIABLE;
    } else if ("MAJOR".equals(severity)){
      riskSeverity = SEVERITY_IMPORTANT;
    } else if ("CRITICAL".equals(severity)){
      riskSeverity = SEVERITY_SERIOUS;
    } else if ("BLOCKER".equals(severity)){
      riskSeverity = SEVERITY_SEVERE;
    }
    return riskSeverity;
  }
  
  /**
   * Gets the severity weights by severity level.
   *
   * @return the severity weights by severity level
   */
  public static Map<String, Integer> getSeverityWeights(Settings settings, String propName) {
    // Default weights, used when settings are missing or the configured string fails validation.
    // The format is semicolon-separated NAME=integer pairs.
    String weights = "INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10";
    
    if (settings == null) {
      LOG.warn("Unable to load Sonar settings: Using default OWASP weights");
    } else {
      String severityInput = settings.getString(propName);
      // Validation only checks that each level name occurs somewhere in the string; the numbers
      // are not checked, so a non-integer value makes Integer.valueOf below throw
      // NumberFormatException.
      if (severityInput != null && severityInput.length() > 0 
              && severityInput.contains("INSIGNIFICANT") 
              && severityInput.contains("APPRECIABLE") 
              && severityInput.contains("IMPORTANT") 
              && severityInput.contains("SERIOUS") 
              && severityInput.contains("SEVERE")) {
        weights = severityInput;
      } else {
        LOG.warn("Invalid OWASP weights pattern: Using default OWASP weights");
      }
    }
    
    Map<String, Integer> severityWeights = new HashMap<>();
    String[] pairs = weights.split(";");
    for (int i = 0; i < pairs.length; i++) {
      // A segment that does not split into exactly two parts is skipped, and a repeated name keeps
      // its last value because put overwrites. For
      // "INSIGNIFICANT=0;APPRECIABLE=2;IMPORTANT=3;SERIOUS=5;SEVERE=10" the map gets
      // APPRECIABLE→2. Callers that multiply by every level's weight need all five keys to survive
      // this parse.
      String [] values = pairs[i].split("=");
      if (values.length == 2) {
        severityWeights.put(values[0], Integer.valueOf(values[1]));
      }
    }
    
    LOG.trace("{} Severity Weights: {}", propName, weights);
    
    return severityWeights;
  }
  
   /**
   * Gets the severity weights by severity level.
   *
   * @return the severity weights by severity level
   */
  public static Map<String, Integer> getSeverityWeights(Configuration config, String propName) {
    String weights = "INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10";
    
    if (config == null) {
      LOG.warn("Unable to load Sonar settings: Using default OWASP weights");
    } else {
      // Unlike the Settings overload, an absent property falls back to the defaults through
      // orElse, so only a present but invalid value logs the warning.
      String severityInput = config.get(propName).orElse(weights);
      if (severityInput != null && severityInput.length() > 0 
              && severityInput.contains("INSIGNIFICANT") 
              && severityInput.contains("APPRECIABLE") 
              && severityInput.contains("IMPORTANT") 
              && severityInput.contains("SERIOUS") 
              && severityInput.contains("SEVERE")) {
        weights = severityInput;
      } else {
        LOG.warn("Invalid OWASP weights pattern: Using default OWASP weights");
      }
    }
    
    Map<String, Integer> severityWeights = new HashMap<>();
    String[] pairs = weights.split(";");
    for (int i = 0; i < pairs.length; i++) {
      String [] values = pairs[i].split("=");
      if (values.length == 2) {
        severityWeights.put(values[0], Integer.valueOf(values[1]));
      }
    }
    
    LOG.trace("{} Severity Weights: {}", propName, weights);
    
    return severityWeights;
  }
  
    /**
   * Returns whether an ID is Default (A1..A11 Top List or Hotspot)
   * 
   * @param id
   * @return 
   */
  public static boolean isDefaultId(String id) {
    
    boolean result = false;
    
    // Matching is exact and case-sensitive, so "a1" or "A12" gives false, and a null id is simply
    // not found.
    String[] defaultIds = {
      "A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "A10", 
      "A11"};
    
    if (Arrays.asList(defaultIds).contains(id)) {
      result = true;
    }
    
    return result;
  }
  
  
  /**
   * Compute total value from map.
   *
   * @param map the map
   * @return the total value
   */
  public static Integer computeTotalValueFromMap(Map<String, Integer> map) {
    // An empty map gives 0. Each value is unboxed, so a null value throws, and a total beyond
    // Integer range wraps.
    Integer totalValue = 0;
    for (Integer value : map.values()) {
      totalValue += value;
    }
    return totalValue;
  }
  
  /**
   * Compute factor risk.
   *
   * @param weightedVulnerabilities the weighted vulnerabilities
   * @param value value
   * @return the double
   */
  public static double computeFactorRisk(int weightedVulnerabilities, Double value) {
    // Expresses value as a percentage of weightedVulnerabilities; a zero divisor returns 0 instead
    // of an infinite or NaN result. Example: value 6.0 with weightedVulnerabilities 24 gives (6 /
    // 24) × 100 = 25.0.
    double factorRisk = 0;
    if (weightedVulnerabilities != 0) {
      factorRisk = (value / weightedVulnerabilities) * PERCENT;
    } 
    return factorRisk;
  }
  
   /**
   * Computes Technical Debt for all the issues of a component
   * 
   * @param issues
   * @return 
   */
  public static Long computeTechnicalDebt(List<? extends Issue> issues) {
    LOG.debug("Computing technical debt...");
    Long technicalDebt = 0L;
    // Issues without an effort are skipped, and each effort is added in minutes, so efforts of 30
    // minutes and 1 hour give 90.
    for (Issue issue : issues) {
      if (issue.effort() != null) {
        LOG.debug("Issue effort for technical debt: {}", issue.effort().toMinutes());
        technicalDebt += issue.effort().toMinutes();
      }
    }
    LOG.debug("technical debt: {}", technicalDebt);
    return technicalDebt;
  }
    
  /**
   * Computes A rating for a list of issues
   * 
   * @param issues
   * @return 
   */
  public static String computeRating(List<? extends Issue> issues) {
    // The rating follows the worst severity seen. The guards on each branch stop a milder issue
    // later in the list from lowering a rating already set. For severities [MAJOR, BLOCKER, MINOR]
    // the rating goes C, then E, and stays E. An empty list or unknown severities leave A.
    String rating = "A";
    for (Issue issue : issues) {
      if ("BLOCKER".equals(issue.severity())) {
        rating = "E";
      } else if ("CRITICAL".equals(issue.severity())  && (!"E".equals(rating))) {
        rating = "D";
      } else if ("MAJOR".equals(issue.severity())  && (!"E".equals(rating)) && (!"D".equals(rating))) {
        rating = "C";
      } else if ("MINOR".equals(issue.severity())  && (!"E".equals(rating)) && (!"D".equals(rating)) && (!"C".equals(rating))) {
        rating = "B";
      } else if ("INFO".equals(issue.severity()) && !"E".equals(rating) && !"D".equals(rating) 
              && !"C".equals(rating) && !"B".equals(rating)) { //default value
        rating = "A"; 
      }
    }
    return rating;
  }
  
  /**
   * Compute violations density.
   *
   * @param context the context
   * @param value the value
   * @return the double
   */
  public static Double computeViolationsDensity(MeasureComputer.MeasureComputerContext context, Double value, String propName) {
 
    LOG.debug("Issues weight: " + value);
    // The total is the weighted sum of all issues of the component, so the density is this
    // weight's share of it as a percentage. A total of zero or below becomes 1 to avoid dividing
    // by zero, which makes the result value × 100. Example: value 8 and total 16 give 50.0.
    int allIssuesWeight = computeAllIssuesWeight(context, propName);
    LOG.debug("All Issues weight: " + allIssuesWeight);
    int weightedViolations = allIssuesWeight <= 0 ? 1 : allIssuesWeight;
    LOG.debug("... ... calculating violations density: weight = " + value + " / weightedViolations = " + weightedViolations + " * 100");
    double vioDen = (value / weightedViolations) * 100D;
    LOG.debug("Violations Density: " + vioDen);
    return vioDen;
  }

  /**
   * Compute all issues weight int.
   *
   * @param context the context
   * @return the int
   */
  public static int computeAllIssuesWeight(MeasureComputer.MeasureComputerContext context, String propName) {
    
    // A severity whose violation measure is missing on the component counts as 0.
    int blockerValue = getIntValueForMeasureOrZeroIfNull(context.getMeasure(CoreMetrics.BLOCKER_VIOLATIONS_KEY));
    int criticalValue = getIntValueForMeasureOrZeroIfNull(context.getMeasure(CoreMetrics.CRITICAL_VIOLATIONS_KEY));
    int majorValue = getIntValueForMeasureOrZeroIfNull(context.getMeasure(CoreMetrics.MAJOR_VIOLATIONS_KEY));
    int minorValue = getIntValueForMeasureOrZeroIfNull(context.getMeasure(CoreMetrics.MINOR_VIOLATIONS_KEY));
    int infoValue = getIntValueForMeasureOrZeroIfNull(context.getMeasure(CoreMetrics.INFO_VIOLATIONS_KEY));
    
    LOG.debug("Blocker Value: " + blockerValue);
    LOG.debug("Critical Value: " + criticalValue);
    LOG.debug("Major Value: " + majorValue);
    LOG.debug("Minor Value: " + minorValue);
    LOG.debug("Info Value: " + infoValue);
    
    // Weights come from the compute-engine Settings overload, with propName choosing the property.
    Map<String, Integer> severityByWeight = getSeverityWeights(context.getSettings(), propName);
  
    // Each Sonar severity is weighted by its OWASP counterpart, as in sonarSeverity2OwaspSeverity.
    // With the default weights, 1 blocker, 2 major and 4 info issues give 10 + 6 + 0 = 16.
    Integer issueBlocker = blockerValue * severityByWeight.get(SEVERITY_SEVERE);
    Integer issueCritical = criticalValue * severityByWeight.get(SEVERITY_SERIOUS);
    Integer issueMajor = majorValue * severityByWeight.get(SEVERITY_IMPORTANT);
    Integer issueMinor = minorValue * severityByWeight.get(SEVERITY_APPRECIABLE);
    Integer issueInfo = infoValue * severityByWeight.get(SEVERITY_INSIGNIFICANT);

    return issueBlocker + issueCritical + issueMajor + issueMinor + issueInfo;
  }
  
    /**
   * Compares two ratings and return the worst
   * 
   * @param rating1
   * @param rating2
   * @return
   */
  public static String getWorstRating(String rating1, String rating2) {
    
    String worstRating;
    
    // Priority runs E over D over C over B; any other input, including null or unknown strings,
    // yields A. For ("B", "D") the result is D.
    if ("E".equals(rating1) || "E".equals(rating2)) {
      worstRating = "E";
    } else if ("D".equals(rating1) || "D".equals(rating2)) {
      worstRating = "D";
    } else if ("C".equals(rating1) || "C".equals(rating2)) {
      worstRating = "C";
    } else if ("B".equals(rating1) || "B".equals(rating2)) {
      worstRating = "B";
    } else {
      worstRating = "A"; //default rating
    }
    
    return worstRating;
  }
  
  // --------------------------------------------------------------------------
  // RATINGS AND NUMBERS CONVERSIONS
  // --------------------------------------------------------------------------
  
  /**
   * Rating to number
   * 
   * @param rating
   * @return 
   */
  public static Integer ratingToInteger(String rating) {
    
    // Maps E..A to 5..1, so a larger number is a worse rating; null or unknown strings count as A
    // (1). ratingToString is the inverse for 1 to 5.
    if ("E".equals(rating)) {
      return Integer.valueOf(5);
    } else if ("D".equals(rating)) {
      return Integer.valueOf(4);
    } else if ("C".equals(rating)) {
      return Integer.valueOf(3);
    } else if ("B".equals(rating)) {
      return Integer.valueOf(2);
    } else {
      //default("A")
      return Integer.valueOf(1);
    }
  }
  
  /**
   * * Num to rating
   *
   * @param rating
   * @return
   */
  public static String ratingToString(Integer rating) {
    // The comparisons unbox rating, so null throws NullPointerException; any number other than 2
    // to 5, including 0 or 6, returns "A".
    if (rating == 5) {
      return "E";
    } else if (rating == 4) {
      return "D";
    } else if (rating == 3) {
      return "C";
    } else if (rating == 2) {
      return "B";
    } else {
      return "A";
    }
  }
  
  /**
   * Translates a string severity (e.g. INFO or BLOCKER) to Number for easy 
   * comparison. It gets priority such as BLOCKER=5 ... INFO=1
   * @param severity
   * @return 
   */
  public static Integer severityToNumber(String severity){
    // The number rises with severity so callers can compare severities or take a maximum; 0 marks
    // null or an unknown name and sits below INFO.
    if ("BLOCKER".equals(severity)){
      return 5;
    } else if ("CRITICAL".equals(severity)){
      return 4;
    } else if ("MAJOR".equals(severity)){
      return 3;
    } else if ("MINOR".equals(severity)){
      return 2;
    } else if ("INFO".equals(severity)){
      return 1;
    }

    return 0; //error condition, severity not found
  }
  
  /**
   * Inverse of severityToNumber for 1 to 5; every other number returns "NONE".
   */
  public static String numberToSeverity(Integer number){
    if (number == 5){
      return "BLOCKER";
    } else if (number == 4){
      return "CRITICAL";
    } else if (number == 3){
      return "MAJOR";
    } else if (number == 2){
      return "MINOR";
    } else if (number == 1){
      return "INFO";
    }
    return "NONE"; //error condition, number not found
  }
  
  /**
   * Checks if the license is valid (or not)
   *
   * @param config
   * @return true if the license is valid
   */
  public static boolean isValidLicense(Configuration config) {
    LOG.debug("Checking valid license...");
    // The license certificate is read from configuration, and an absent property is passed to the
    // checker as an empty string. Only EVALUATION, LICENSED and SUPPORTED count as valid; every
    // other status returns false.
    LicenseStatus status = LicenseChecker.getLicenseStatus(config.get("zalrolinSecurity.license_cert.secured").orElse(""));
    if (!(status.equals(LicenseStatus.EVALUATION) 
            || status.equals(LicenseStatus.LICENSED) 
            || status.equals(LicenseStatus.SUPPORTED))) {
      LOG.debug("OWASP license status is not valid: " + status.name());
      return false;
    } 
    LOG.debug("OWASP license is valid.");
    return true;
  }
  
  /**
   * Checks if the license is Evaluation (or not)
   *
   * @param config
   * @return true if the license is an evaluation license
   */
  public static boolean isEvalLicense(Configuration config) {
    LOG.debug("Checking eval license...");
    // Only the EVALUATION status returns true; LICENSED and SUPPORTED, though valid for
    // isValidLicense, return false here.
    LicenseStatus status = LicenseChecker.getLicenseStatus(config.get("zalrolinSecurity.license_cert.secured").orElse(""));
    if (status.equals(LicenseStatus.EVALUATION)) {
      LOG.debug("OWASP license is evaluation.");
      return true;
    }
    LOG.debug("OWASP license status is not evaluation: " + status.name());
    return false;
  }
  
  /**
   * Gets the remaining days of an evaluation license
   *
   * @param config
   * @return the remaining evaluation days, or 0 if the license is not an evaluation license
   */
  public static Long getEvaluationDays (Configuration config) {
    LOG.debug("Checking evaluation days...");
    
    // The certificate is read once and reused for both the status check and the remaining-days
    // lookup, which is called once for the log and once for the result. A non-evaluation status
    // returns 0.
    String cert = config.get("zalrolinSecurity.license_cert.secured").orElse("");
    LicenseStatus status = LicenseChecker.getLicenseStatus(cert);
    if (status.equals(LicenseStatus.EVALUATION)) {
      LOG.debug("OWASP license days remaining: {}", LicenseChecker.getUseRemainingDays(cert));
      return LicenseChecker.getUseRemainingDays(cert);           
    }
    LOG.debug("OWASP license status is not evaluation: " + status.name());
    return 0L;
  }

  /**
   * Gets the risk factor threshold by severity level.
   *
   * @param riskFactor the risk factor
   * @param config the configuration
   * @param propName the property name
   * @return the risk factor threshold by severity level
   */
  public static String getRiskFactorSeverity(double riskFactor, Configuration config, String propName) {
    
    // Default thresholds, each the upper bound of a band. The same containment check as for
    // weights decides whether the configured string replaces them.
    String thresholds = "INSIGNIFICANT=1.0;APPRECIABLE=10.0;IMPORTANT=25.0;SERIOUS=60.0;SEVERE=100.0";
    
    if (config == null) {
      LOG.warn("Unable to load Sonar settings: Using default OWASP risk factor threshold");
    } else {
      String severityInput = config.get("zalrolinSecurity.factorRiskThreshold").orElse(thresholds);
      if (severityInput != null && severityInput.length() > 0 
              && severityInput.contains("INSIGNIFICANT") 
              && severityInput.contains("APPRECIABLE") 
              && severityInput.contains("IMPORTANT") 
              && severityInput.contains("SERIOUS") 
              && severityInput.contains("SEVERE")) {
        thresholds = severityInput;
      } else {
        LOG.warn("Invalid OWASP risk factor threshold pattern: Using default OWASP risk factor threshold");
      }
    }
    
    LOG.debug("OWASP risk factor threshold: " + thresholds);
    
    // Bands are half-open: [0, INSIGNIFICANT) → INFO, [INSIGNIFICANT, APPRECIABLE) → MINOR,
    // [APPRECIABLE, IMPORTANT) → MAJOR, [IMPORTANT, SERIOUS) → CRITICAL, and anything else →
    // BLOCKER, so the SEVERE value is never read. With the defaults, 0.5 gives INFO, 30.0 gives
    // CRITICAL and 100.0 gives BLOCKER. Each bound is parsed with Double.parseDouble, so a
    // non-numeric threshold throws NumberFormatException.
    Properties riskFactorSeveritiesToThresholds = parsePropertiesString(thresholds);

    if (riskFactor >= 0 && riskFactor < Double.parseDouble(riskFactorSeveritiesToThresholds.getProperty(SEVERITY_INSIGNIFICANT))) { //INFO
      return "INFO";
    } else if (riskFactor >= Double.parseDouble(riskFactorSeveritiesToThresholds.getProperty(SEVERITY_INSIGNIFICANT)) 
            && riskFactor < Double.parseDouble(riskFactorSeveritiesToThresholds.getProperty(SEVERITY_APPRECIABLE))) { //MINOR
      return "MINOR";
    } else if (riskFactor >= Double.parseDouble(riskFactorSeveritiesToThresholds.getProperty(SEVERITY_APPRECIABLE)) 
            && riskFactor < Double.parseDouble(riskFactorSeveritiesToThresholds.getProperty(SEVERITY_IMPORTANT))) { //MAJOR
      return "MAJOR";
    } else if (riskFactor >= Double.parseDouble(riskFactorSeveritiesToThresholds.getProperty(SEVERITY_IMPORTANT)) 
            && riskFactor < Double.parseDouble(riskFactorSeveritiesToThresholds.getProperty(SEVERITY_SERIOUS))) { //CRITICAL
      return "CRITICAL";
    } else { //BLOCKER
      return "BLOCKER";
    }
  }
  
  /**
   * Parses a string to form a Properties object
   * @param inputString
   * @return 
   */
  public static Properties parsePropertiesString(String inputString) {
    Properties props = new Properties();
    // Each segment must hold an "=" followed by a value, otherwise keyValuePair[1] throws
    // ArrayIndexOutOfBoundsException. Parts after a second "=" are dropped, so "A=1=2" stores A→1,
    // and a later duplicate key overwrites an earlier one.
    String[] pairs = inputString.split(";");
    for (String pair : pairs) {
      String[] keyValuePair = pair.split("=");
      props.setProperty(keyValuePair[0], keyValuePair[1]);
    }
    return props;
  }
  
  /**
   * Computes rating from value.
   *
   * @param issuesMap
   * @return the rating
   */
  public static String getRatingFromIssuesMap(Map<String, Long> issuesMap) {
    // Expects the BLOCKER, CRITICAL, MAJOR and MINOR keys, as filled by getIssuesForCategory,
    // since a missing key would fail when unboxed. The most severe non-zero count decides, and
    // INFO and HOTSPOTS are ignored; for example BLOCKER 0, CRITICAL 0 and MAJOR 2 give C.
    if (issuesMap.get("BLOCKER") > 0) {
      return "E";
    } else if (issuesMap.get("CRITICAL") > 0) {
      return "D";
    } else if (issuesMap.get("MAJOR") > 0) {
      return "C";
    } else if (issuesMap.get("MINOR") > 0) {
      return "B";
    } else {
      return "A";
    }
  }
  
  /**
   * * Prints a measure map
   */
  public static void printMeasuresMap(Map<String, String> measures) {
    // Logs each entry at debug level, in the map's iteration order.
    Iterator it = measures.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry pairs = (Map.Entry) it.next();
      LOG.debug("Measure key: " + pairs.getKey() + " ... Value: " + pairs.getValue());
    }
  }
  
  /**
   * Counts the number of counts per severity
   * 
   * @param categoryName
   * @param categories
   * @param hotspots
   * @return 
   */
  public static Map<String,Long> getIssuesForCategory(String categoryName, List<OwaspIssue> categories, List<OwaspIssue> hotspots) {
    
    LOG.debug("Getting issues for category:       {}", categoryName);
    
    // Every key is seeded with 0 so the loops can add with get(...) + count without a null check.
    // Each issue's severity must be one of these five Sonar names, or the get in the loop returns
    // null and unboxing throws.
    Map<String,Long> vulnerabilities = new HashMap<>();
    
    vulnerabilities.put("BLOCKER", 0L);
    vulnerabilities.put("CRITICAL", 0L);
    vulnerabilities.put("MAJOR", 0L);
    vulnerabilities.put("MINOR", 0L);
    vulnerabilities.put("INFO", 0L);
    vulnerabilities.put(HOTSPOTS, 0L);
    
    for (OwaspIssue category : categories) {
    
      Long count = category.getCount();
      String severity = category.getSeverity();
      
      // An issue adds its count only when its category list contains categoryName, so one issue
      // listed under several categories is counted for each category queried.
      if (category.getCategories().contains(categoryName)) {
              LOG.debug("vulnerability {} and category: {}", category.getRuleKey(), category.getCategories().toString());
        //we add the vulnerabilities to the map based on it severity level
        vulnerabilities.put(severity, vulnerabilities.get(severity) + count);
      }
    }
   
    //Showing Vulnerabilities count per category
    LOG.debug("Blocker  vulnerabilities for category {} : {}", categoryName, vulnerabilities.get("BLOCKER"));
    LOG.debug("Critical vulnerabilities for category {} : {}", categoryName, vulnerabilities.get("CRITICAL"));
    LOG.debug("Major    vulnerabilities for category {} : {}", categoryName, vulnerabilities.get("MAJOR"));
    LOG.debug("Minor    vulnerabilities for category {} : {}", categoryName, vulnerabilities.get("MINOR"));
    LOG.debug("Info     vulnerabilities for category {} : {}", categoryName, vulnerabilities.get("INFO"));
    
    
    //we now get hotspots for that category and add them to the list
    
    for (OwaspIssue category : hotspots) {
    
      // Hotspots are summed into HOTSPOTS whatever their severity. Two matching hotspots with
      // counts 3 and 1 give HOTSPOTS = 4, while the severity counts stay as set above.
      Long count = category.getCount();
      
      if (category.getCategories().contains(categoryName)) {
              LOG.debug("hotspot {} and category: {}", category.getRuleKey(), category.getCategories().toString());
        //we add the hotspots to the map
        Long currentVal = vulnerabilities.get(HOTSPOTS);
        Long newVal = currentVal + count;
        LOG.debug("current value {} and new value {}", currentVal, newVal);
        vulnerabilities.put(HOTSPOTS, newVal);
      }
    }
    
    //Showing Hotspots count per category
    LOG.debug("Hotspots for category {} : {}", categoryName, vulnerabilities.get("HOTSPOTS"));
    
    return vulnerabilities;
    
  }
  
  /**
    * Returns the comma-separated list of hotspot keys matching a category
   * @param categoryName
   * @param hotspots
   * @return 
   */
  public static String getHotspotsIdsPerCategory(String categoryName, List<OwaspIssue> hotspots) {
     LOG.debug("Getting hotspots ids for category:       {}", categoryName);
     // Each hotspot whose categories contain categoryName contributes its id string, in list
     // order. The strings are joined with commas, so no match gives an empty string.
     List<String> hotspotsIds = new ArrayList<>();
     for (OwaspIssue hotspot : hotspots) {
        if (hotspot.getCategories().contains(categoryName)) {
          hotspotsIds.add(hotspot.getHotspotsIds());
        }
    }
    String commaSeparatedHotspotsIds = String.join(",", hotspotsIds);
    LOG.debug("Hotspots for category {} : {}", categoryName, commaSeparatedHotspotsIds);
    return commaSeparatedHotspotsIds;
  }
  
  public static Rules.Rule getRule(String ruleKey, WsClient wsClient) {
    
    // Searches rules by key and returns the first entry of the response, or null when the search
    // finds nothing.
    RulesService service = wsClient.rules();

    SearchRequest request = new SearchRequest();
    request.setRuleKey(ruleKey);

    Rules.SearchResponse response = service.search(request);

    Rules.Rule rule = null;
    
    if (!response.getRulesList().isEmpty() && response.getRules(0) != null) {
      //pick the first one
      rule = response.getRules(0);
    }

    return rule;
  }
  
  /**
   * Get dictionary with all measures (value, percentage, rest)
   * @param projectKey
   * @param locale
   * @param wsClient
   * @param branch
   * @param metrics
   * @return 
   */
  public static Map<String, String> getSecurityMeasures(String projectKey, Locale locale, WsClient wsClient, String branch, List<String> metrics) {  
    // The locale only drives display formatting; the raw _value and _rest entries below always use
    // Locale.US.
    if (locale == null) {
      locale = Locale.getDefault();
    }
    LOG.debug("Getting measures for {}", projectKey);
    
    Map<String, String> mapMeasures = new HashMap<>();

    MeasuresService service = wsClient.measures();
    ComponentRequest request = new ComponentRequest();
    request.setComponent(projectKey);
    
    request.setMetricKeys(metrics);
    // Asking for metric definitions is what supplies each measure's type, and asking for periods
    // supplies the period values handled further down.
    request.setAdditionalFields(Arrays.asList("metrics", "periods"));
    if (branch != null && !branch.isEmpty()) {
      request.setBranch(branch);
    }
    Measures.ComponentWsResponse response = service.component(request);
 
    LOG.debug("Response has component: {}", response.hasComponent());
    LOG.debug("Response has metrics:   {}", response.hasMetrics());
    LOG.debug("Response has periods:   {}", response.hasPeriods());
    
    // Without metric definitions no measure can be typed, so the map stays empty apart from the
    // log below.
    if (response.hasMetrics()) {
      //map result to collection
      List<Common.Metric> metricsTemp = response.getMetrics().getMetricsList();

      // Indexes the definitions by metric key so each measure's type can be found in one lookup.
      Map<String, Common.Metric> metricsMap = new HashMap<>();  
      for (Common.Metric metric : metricsTemp) {
       metricsMap.put(metric.getKey(), metric); 
      }

      //now we can process the list of measures
      for (Measures.Measure measure : response.getComponent().getMeasuresList()) {
        
        //get type from the metric (STRING, INT, PERCENT?)
        Common.Metric metric = metricsMap.get(measure.getMetric());

        String value = measure.getValue();
        LOG.debug("Measure " + measure.getMetric() + " (type " + metric.getType() + ") = " + value);
        switch (metric.getType()) {
          // A percent measure yields three entries: <metric>_value, <metric>_rest (100 minus the
          // value) and the locale-formatted percentage under the metric key itself. For "37.5" the
          // rest is 62.5, and the display value is formatted from 0.375. An empty value counts as
          // 0.0, giving a rest of 100.
          case "PERCENT": {
            //In addition to the Percent, we calculate the rest remainder value necessary to draw the pie chart

            if (value == null || "".equals(value)){
              value = "0.0";
            }
            Double dblPercent = Double.parseDouble(value);
            Double dblRest = PERCENT - dblPercent;

            mapMeasures.put(measure.getMetric() + "_value", FormatUtils.getNumber(Locale.US).format(dblPercent));
            mapMeasures.put(measure.getMetric() + "_rest", FormatUtils.getNumber(Locale.US).format(dblRest));

            LOG.debug(measure.getMetric() + "_value = " + mapMeasures.get(measure.getMetric() + "_value"));
            LOG.debug(measure.getMetric() + "_rest = " + mapMeasures.get(measure.getMetric() + "_rest"));

            //Now, let's format it for the front-end
            value = FormatUtils.getPercentage(locale).format(dblPercent / PERCENT);
            break;
          }
          case "RATING":
            // The raw rating value is converted for display by FormatUtils.toRating.
            value = FormatUtils.toRating(value);
            break;
          case "WORK_DUR": {
            // The value is read as a whole number of minutes, an empty value counting as 0, and
            // Durations turns it into a readable duration.
            if (value == null || "".equals(value)) {
              value = "0";
            }
            Duration duration = Duration.create(Long.parseLong(value));
            Durations durations = new Durations();
            value = durations.format(duration);
            break;
          }
          case "INT":
          case "FLOAT":
            // Empty numeric values become "0" so Double.valueOf does not throw, and the number is
            // then formatted for the requested locale.
            if (value == null || "".equals(value)) {
              value = "0";
            }
            value = FormatUtils.getNumber(locale).format(Double.valueOf(value));
            break;
          default: //all other cases, do nothing as presumably it does not need formatting
            break;
        }

        LOG.debug("Measure " + measure.getMetric() + " (type " + metric.getType() + ") = " + value);

        // The formatted value is stored under the plain metric key, beside any _value and _rest
        // entries written for percent measures.
        mapMeasures.put(measure.getMetric(), value);

        // Manage measure periods
        if (measure.getPeriods() != null) {
          for (Measures.PeriodValue periodValue : measure.getPeriods().getPeriodsValueList()) {

            // Each period value is stored under "<metric>-period<index>", and an empty value is
            // stored as "-". The last branch, for a null element, fills periods 1 to 5 with "-".
            if (periodValue != null && !periodValue.getValue().isEmpty()) {
              mapMeasures.put(measure.getMetric() + "-period" + periodValue.getIndex(), FormatUtils.getNumber(locale).format(Double.valueOf(periodValue.getValue())));
            } else if (periodValue != null) {
              mapMeasures.put(measure.getMetric() + "-period" + periodValue.getIndex(), "-");
            } else {
              mapMeasures.put(measure.getMetric() + "-period1", "-");
              mapMeasures.put(measure.getMetric() + "-period2", "-");
              mapMeasures.put(measure.getMetric() + "-period3", "-");
              mapMeasures.put(measure.getMetric() + "-period4", "-");
              mapMeasures.put(measure.getMetric() + "-period5", "-");
            }
          }
        }
      }

    }
    
    // Logs the finished map at debug level before it is returned.
    printMeasuresMap(mapMeasures);

    return mapMeasures;
  } 

  /**
   * Returns project info (Project long name, version, and analysis date)
   */
  public static Map<String, String> getComponentInfo(String projectKey, WsClient wsClient) {   
    
    Map<String, String> projectInfo = new HashMap<>();
    
    // The search is limited to the TRK qualifier and queried with projectKey; the first component
    // returned supplies the long name. An empty result leaves the map empty.
    org.sonarqube.ws.client.components.SearchRequest request = new org.sonarqube.ws.client.components.SearchRequest();

    //get project info
    List<String> tmpqualifiers = new ArrayList<>();
    tmpqualifiers.add("TRK");
    request.setQ(projectKey);
    request.setQualifiers(tmpqualifiers);
    Components.SearchWsResponse response = wsClient.components().search(request);
    
    if (!response.getComponentsList().isEmpty() && response.getComponents(0) != null) {
      projectInfo.put(SONAR_PROJECT_LONG_NAME, response.getComponents(0).getName());
      // Date and version come from getComponentVersion; when it finds none, get returns null and
      // those keys map to null.
      Map<String, String> dateVersion = getComponentVersion(projectKey, wsClient);
      projectInfo.put(SONAR_PROJECT_DATE, dateVersion.get(SONAR_PROJECT_DATE));
      projectInfo.put(SONAR_PROJECT_VERSION, dateVersion.get(SONAR_PROJECT_VERSION));
    }
    
    return projectInfo;
  }
  
  /**
   * Getting project version and project date from last available analysis
   * @param projectKey 
   */
  public static Map<String, String> getComponentVersion(String projectKey, WsClient wsClient) {   
    
    Map<String, String> projectInfo = new HashMap<>();
    
    // Now we get the VersioN of the project
    
    ProjectAnalysesService service = wsClient.projectAnalyses();
    org.sonarqube.ws.client.projectanalyses.SearchRequest request = new org.sonarqube.ws.client.projectanalyses.SearchRequest();

    request.setProject(projectKey);
    // Only analyses carrying VERSION-category events are requested. The date kept is the first ten
    // characters of the analysis timestamp, its calendar-date part, so shorter strings would
    // throw.
    request.setCategory("VERSION");
    ProjectAnalyses.SearchResponse response = service.search(request);

    boolean foundVersion = false;
    // The date is overwritten for each analysis visited. The loop stops at the first analysis with
    // an event, taking that event's name as the version, so the date then belongs to that
    // analysis. With no events at all, the date is from the last analysis listed and no version
    // key is set.
    for (ProjectAnalyses.Analysis analysis : response.getAnalysesList()) {
      LOG.debug("Project {} last analysis date {}", projectKey, analysis.getDate().substring(0, 10));
      projectInfo.put(SONAR_PROJECT_DATE, analysis.getDate().substring(0, 10));

      for (ProjectAnalyses.Event event : analysis.getEventsList()) {
        projectInfo.put(SONAR_PROJECT_VERSION, event.getName());
        LOG.debug("Project {} last version {}", projectKey, event.getName());
        foundVersion = true;
        break;
      }
      if (foundVersion) {
        break;
      }
    }
    
    return projectInfo;
  }
  
  /**
   * Gets the int value for measure or zero if null.
   *
   * @param measure the measure
   * @return the int value for measure or zero if null
   */
  public static int getIntValueForMeasureOrZeroIfNull(Measure measure) {
    // A measure missing from the context counts as 0, so the weighted sum in
    // computeAllIssuesWeight needs no null checks.
    if (measure == null) {
      return 0;
    } else {
      return measure.getIntValue();
    }
  }
  
  /**
   * Builds the web context path without trailing slashes.
   *
   * @param config the configuration
   * @return the web context path
   */
  public static String getPublicRootUrl(Configuration config) {
    StringBuilder publicRootUrl = new StringBuilder();
    String key = "sonar.web.context";
    if (config.hasKey(key)) {
      // The regex removes every trailing slash, so "/sonar//" becomes "/sonar" and "/" becomes
      // empty. An absent key gives an empty path.
      publicRootUrl.append(config.get(key).orElse("").replaceFirst("(\\/+)$", ""));
    }
    if (publicRootUrl.toString().endsWith("/")) {
      publicRootUrl.setLength(publicRootUrl.length() - 1);
    }
    return publicRootUrl.toString();
  }
}
