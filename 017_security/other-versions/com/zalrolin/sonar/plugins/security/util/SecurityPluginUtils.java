/*
 * Static helpers for a SonarQube security-reporting plugin. They convert between SonarQube
 * severities, the plugin's own five severity names, numeric ranks and A–E ratings, and they turn
 * semicolon-separated "KEY=VALUE" settings into weight and threshold maps. The query helpers build
 * web-service search requests, page through results 500 at a time, and reduce them either to
 * SecurityIssue lists or to per-severity counts that getRatingByIssuesSeverity and
 * getIssuesForCategory consume. Hotspots are obtained either through the issues endpoint filtered
 * by CWE, or through the hotspots endpoint followed by one show call per hotspot to learn its
 * rule. The class holds no mutable state of its own: rule caches are read from
 * ZalrolinCacheManager, and caller-supplied maps collect per-category hotspot keys while results
 * are fetched.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.sonar.plugins.security.cache.ZalrolinCacheManager;
import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.SecurityIssueType;
import com.zalrolin.sonar.plugins.security.model.SonarQubeHotspot;
import com.zalrolin.sonar.plugins.security.model.SonarQubeHotspotsResponse;

import es.lornelio.api.SonarQubeApplication;
import es.lornelio.api.SonarQubeCustomRequestParam;
import es.lornelio.api.SonarQubePortfolio;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeCustomRequestManager;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeProjectManager;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.velocity.VelocityContext;
import org.sonar.api.ce.measure.Issue;
import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer.MeasureComputerContext;
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.config.Configuration;
import org.sonar.api.utils.Duration;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Common.RuleType;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Hotspots.SearchWsResponse.Hotspot;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.Rules.Rule;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.hotspots.ShowRequest;
import org.sonarqube.ws.client.rules.RulesService;
import org.sonarqube.ws.client.rules.SearchRequest;

/**
 * Utility class for SonarQube Security Plugin.
 * It contains several methods for a different ends.
 */
@SuppressWarnings("java:S1192") // Declare each literal only once
public final class SecurityPluginUtils {

    /**
     * Shared instance. The constructor is private, so this is the only instance that exists,
     * although every helper below is static and can be called without it.
     */
    public static final SecurityPluginUtils INSTANCE = new SecurityPluginUtils();

    private static final Logger LOG = Loggers.get(SecurityPluginUtils.class);

    // Security Severities
    public static final String SEVERITY_INSIGNIFICANT = "INSIGNIFICANT";
    /**
     * The five plugin severity names are used as map keys and property names when configured
     * weight and threshold strings are parsed, so each configured string has to spell them exactly
     * this way.
     */
    public static final String SEVERITY_APPRECIABLE = "APPRECIABLE";
    public static final String SEVERITY_IMPORTANT = "IMPORTANT";
    public static final String SEVERITY_SERIOUS = "SERIOUS";
    public static final String SEVERITY_SEVERE = "SEVERE";
    /**
     * Extra key that getIssuesForCategory places beside the five SonarQube severities, so one map
     * carries both vulnerability counts and the hotspot total.
     */
    public static final String HOTSPOTS = "HOTSPOTS";
    /**
     * Multiplier that turns the ratios in computeFactorRisk and computeViolationsDensity into
     * percentages.
     */
    public static final double PERCENT = 100;
    public static final String HOTSPOTS_RETRIEVED_LOG_MESSAGE = "Hotspots retrieved.";
    /**
     * Status filter sent with every hotspot search, so that only hotspots still awaiting review
     * are fetched and counted.
     */
    public static final String TO_REVIEW_PARAM = "TO_REVIEW";

    /**
     * Log templates shared by the paging loops; the first one takes the current page number and
     * the total page count.
     */
    private static final String REQUESTING_PAGE_LOG_MESSAGE = "Requesting page {} of {}";
    private static final String TOTAL_PAGES_LOG_MESSAGE = "Total pages:          {}";

    private SecurityPluginUtils() {
    }

    /**
     * Instance method returning the shared instance, so it can only be called on an instance that
     * already exists.
     */
    public SecurityPluginUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Maps the SonarQube severities to plugin severities: MINOR to APPRECIABLE, MAJOR to
     * IMPORTANT, CRITICAL to SERIOUS and BLOCKER to SEVERE. INFO, null and any unknown value fall
     * through to INSIGNIFICANT.
     */
    public static String parseSonarQubeSeverity2SecurityPluginSeverity(String severity) {
        String result = SEVERITY_INSIGNIFICANT;
        if ("MINOR".equals(severity)) {
            result = SEVERITY_APPRECIABLE;
        } else if ("MAJOR".equals(severity)) {
            result = SEVERITY_IMPORTANT;
        } else if ("CRITICAL".equals(severity)) {
            result = SEVERITY_SERIOUS;
        } else if ("BLOCKER".equals(severity)) {
            result = SEVERITY_SEVERE;
        }
        return result;
    }

    /**
     * Severity Weights are a string cobbled like: "IMPORTANT=5;SERIOUS=5", and we need to convert it in a Map.
     *
     * @param settings
     * @param metric
     * @return a map with severity and its weight
     */
    public static Map<String, Integer> getSeverityWeights(Settings settings, String metric) {
        // Default weights, used when the settings are missing or the configured value fails the
        // check below.
        String weights = "INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10";
        if (settings == null) {
            LOG.warn("Unable to load Sonar settings: Using default weights");
        } else {
            String w = settings.getString(metric);
            // The check only tests that each of the five severity names occurs somewhere in the
            // string. It does not check the format, so a string can pass and still produce an
            // incomplete map.
            if (w != null && valueContainsAllSeverityProperties(w)) {
                weights = w;
            } else {
                LOG.warn("Invalid weights pattern: Using default weights");
            }
        }
        // Both overloads end here, so weights from Settings and from Configuration are parsed by
        // the same rules.
        return calculateSeverityWeight(weights, metric);
    }

    public static Map<String, Integer> getSeverityWeights(Configuration settings, String metric) {
        String weights = "INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10";
        if (settings == null) {
            LOG.warn("Unable to load Sonar settings: Using default weights");
        } else {
            // A missing key yields the defaults through orElse, so an absent setting is not logged
            // as invalid; only a present but malformed value triggers the warning.
            String w = settings.get(metric).orElse(weights);
            if (ParamUtils.hasValue(w) && valueContainsAllSeverityProperties(w)) {
                weights = w;
            } else {
                LOG.warn("Invalid weights pattern: Using default weights");
            }
        }
        return calculateSeverityWeight(weights, metric);
    }

    /**
     * Splits on ";" and then on "=". For example, the default string yields {INSIGNIFICANT=0,
     * APPRECIABLE=1, IMPORTANT=3, SERIOUS=5, SEVERE=10}, and the result is logged under the metric
     * name.
     */
    private static Map<String, Integer> calculateSeverityWeight(String weights, String metric) {
        Map<String, Integer> severityWeights = new HashMap<>();
        String[] splitWeights = weights.split(";");
        for (String weight : splitWeights) {
            String[] weightValue = weight.split("=");
            // Entries without exactly one "=" are skipped silently, so "IMPORTANT" alone or
            // "A=1=2" adds nothing to the map.
            if (weightValue.length == 2) {
                // A non-numeric weight such as "IMPORTANT=x" makes Integer.valueOf throw
                // NumberFormatException, which is not caught here.
                severityWeights.put(weightValue[0], Integer.valueOf(weightValue[1]));
            }
        }
        LOG.trace("{} Severity Weights: {}", metric, weights);
        return severityWeights;
    }

    /**
     * Checks if the id is one of the default ids.
     *
     * @param id
     * @return true if the id is one of the default ids (A1 - A11)
     */
    public static boolean isDefaultId(String id) {
        // Exact, case-sensitive match against A1 through A11. "a1", "A12" and null all return
        // false.
        boolean res = false;
        List<String> defaultIdList = Arrays.asList("A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "A10", "A11");
        for (String defaultId : defaultIdList) {
            if (defaultId.equals(id)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Sums every value in the map and returns 0 for an empty map.
     */
    public static Integer computeTotalValueFromMap(Map<String, Integer> componentMap) {
        Integer total = 0;
        for (Integer value : componentMap.values()) {
            total += value;
        }
        return total;
    }

    /**
     * Risk factor:  Calculate the factor of risk (vulnerabilities factor).
     * The vulnerabilities and the number of lines of code: (vulnerabilities / Number of lines of code) * 100
     *
     * @param nclocNumber
     * @param vulnerabilitiesNumber
     * @return risk factor
     */
    public static double computeFactorRisk(int nclocNumber, Double vulnerabilitiesNumber) {
        double riskFactor = 0;
        // With zero lines of code the factor stays 0 instead of dividing by zero. For example, 5
        // vulnerabilities over 2000 lines gives 5 / 2000 * 100 = 0.25.
        if (nclocNumber != 0) {
            riskFactor = vulnerabilitiesNumber / nclocNumber * PERCENT;
        }
        return riskFactor;
    }

    /**
     * We calculate the technical debt from a list of issues.
     *
     * @param issues
     * @return the total technical debt (in minutes)
     */
    public static Long computeTechnicalDebt(List<? extends Issue> issues) {
        // Issues with a null effort are skipped. For example, efforts of 30 and 45 minutes plus
        // one issue without effort give 75.
        LOG.debug("Computing technical debt...");
        Long technicalDebt = 0L, minutes;
        Duration effort;
        for (Issue issue : issues) {
            effort = issue.effort();
            if (effort != null) {
                LOG.debug("Issue effort for technical debt: {}", effort.toMinutes());
                minutes = effort.toMinutes();
                technicalDebt += minutes;
            }
        }
        LOG.debug("technical debt: {}", technicalDebt);
        return technicalDebt;
    }

    /**
     * Computes the rating from the severities of the issues.
     *
     * @param issues
     * @return A String that represents the rating (A - E)
     */
    public static String computeRating(List<? extends Issue> issues) {
        // Counts each SonarQube severity by exact string match. INFO is counted, but
        // getRatingByIssuesSeverity never reads it, so INFO-only input rates A.
        long blocker = issues.stream().filter(i -> "BLOCKER".equals(i.severity())).count();
        long critical = issues.stream().filter(i -> "CRITICAL".equals(i.severity())).count();
        long major = issues.stream().filter(i -> "MAJOR".equals(i.severity())).count();
        long minor = issues.stream().filter(i -> "MINOR".equals(i.severity())).count();
        long info = issues.stream().filter(i -> "INFO".equals(i.severity())).count();
        Map<String, Long> issuesBySeverity = new HashMap<>();
        issuesBySeverity.put("BLOCKER", blocker);
        issuesBySeverity.put("CRITICAL", critical);
        issuesBySeverity.put("MAJOR", major);
        issuesBySeverity.put("MINOR", minor);
        issuesBySeverity.put("INFO", info);
        return getRatingByIssuesSeverity(issuesBySeverity);
    }

    /**
     * Computes the rating from the severities of the SonarQube issues.
     *
     * @param issues
     * @return A String that represents the rating (A - E)
     */
    public static String computeRatingBySonarQubeIssues(List<? extends Issues.Issue> issues) {
        // Same counting as computeRating, except that web-service issues carry the severity as an
        // enum, whose name is compared.
        long blocker = issues.stream().filter(i -> "BLOCKER".equals(i.getSeverity().name())).count();
        long critical = issues.stream().filter(i -> "CRITICAL".equals(i.getSeverity().name())).count();
        long major = issues.stream().filter(i -> "MAJOR".equals(i.getSeverity().name())).count();
        long minor = issues.stream().filter(i -> "MINOR".equals(i.getSeverity().name())).count();
        long info = issues.stream().filter(i -> "INFO".equals(i.getSeverity().name())).count();
        Map<String, Long> issuesBySeverity = new HashMap<>();
        issuesBySeverity.put("BLOCKER", blocker);
        issuesBySeverity.put("CRITICAL", critical);
        issuesBySeverity.put("MAJOR", major);
        issuesBySeverity.put("MINOR", minor);
        issuesBySeverity.put("INFO", info);
        return getRatingByIssuesSeverity(issuesBySeverity);
    }

    /**
     * Issues density is an internal calculation of the plugin.
     * We divide the issues weight by the weight of all the issues of the component (each severity has its own weight), times 100.
     *
     * @param context
     * @param issuesWeight
     * @param metric
     * @return the density of an issue
     */
    public static Double computeViolationsDensity(MeasureComputerContext context, Double issuesWeight, String metric) {
        // Divides the given weight by the weighted total of all issues on the component. For
        // example, with default weights, 1 blocker and 2 criticals total 1*10 + 2*5 = 20, and an
        // issuesWeight of 5 gives 5 / 20 * 100 = 25.0.
        LOG.debug("Issues weight: " + issuesWeight);
        int allIssuesWeight = computeAllIssuesWeight(context, metric);
        LOG.debug("All Issues weight: " + allIssuesWeight);
        // A zero or negative total is clamped to 1, so a component without weighted issues returns
        // issuesWeight * 100 instead of dividing by zero.
        allIssuesWeight = allIssuesWeight <= 0 ? 1 : allIssuesWeight;
        LOG.debug("... ... calculating violations density: weight = " + issuesWeight + " / weightedViolations = " + allIssuesWeight
                + " * 100");
        double violationsDensity = issuesWeight / allIssuesWeight * PERCENT;
        LOG.debug("Violations Density: " + violationsDensity);
        return violationsDensity;
    }

    /**
     * Reads the five violation-count measures of the current component; an absent measure counts
     * as 0.
     */
    public static int computeAllIssuesWeight(MeasureComputerContext context, String metric) {
        int severe = getIntValueForMeasureOrZeroIfNull(context.getMeasure("blocker_violations"));
        int serious = getIntValueForMeasureOrZeroIfNull(context.getMeasure("critical_violations"));
        int important = getIntValueForMeasureOrZeroIfNull(context.getMeasure("major_violations"));
        int appreciable = getIntValueForMeasureOrZeroIfNull(context.getMeasure("minor_violations"));
        int insignificant = getIntValueForMeasureOrZeroIfNull(context.getMeasure("info_violations"));
        LOG.debug("Blocker Value: " + severe);
        LOG.debug("Critical Value: " + serious);
        LOG.debug("Major Value: " + important);
        LOG.debug("Minor Value: " + appreciable);
        LOG.debug("Info Value: " + insignificant);
        // The weights come from the component's settings under the given metric key and fall back
        // to the defaults. Each weight is unboxed in the products below, so the map must hold all
        // five names as keys.
        Map<String, Integer> severityWeights = getSeverityWeights(context.getSettings(), metric);
        Integer severeWeight = severe * severityWeights.get(SEVERITY_SEVERE);
        Integer seriousWeight = serious * severityWeights.get(SEVERITY_SERIOUS);
        Integer importantWeight = important * severityWeights.get(SEVERITY_IMPORTANT);
        Integer appreciableWeight = appreciable * severityWeights.get(SEVERITY_APPRECIABLE);
        Integer insignificantWeight = insignificant * severityWeights.get(SEVERITY_INSIGNIFICANT);
        return severeWeight + seriousWeight + importantWeight + appreciableWeight + insignificantWeight;
    }

    /**
     * We receive two ratings and return the worst.
     *
     * @param rating1
     * @param rating2
     * @return worst rating
     */
    public static String getWorstRating(String rating1, String rating2) {
        // Checks from E down to B and returns the first letter either argument holds. For example,
        // ("B", "D") gives "D". Two unrecognised values, including null, give "A".
        String result;
        if ("E".equals(rating1) || "E".equals(rating2)) {
            result = "E";
        } else if ("D".equals(rating1) || "D".equals(rating2)) {
            result = "D";
        } else if ("C".equals(rating1) || "C".equals(rating2)) {
            result = "C";
        } else if ("B".equals(rating1) || "B".equals(rating2)) {
            result = "B";
        } else {
            result = "A";
        }
        return result;
    }

    /**
     * We receive a Rating string and decide how worst is it (5: E - 1: A)
     *
     * @param rating
     * @return number
     */
    public static Integer ratingToInteger(String rating) {
        // E=5, D=4, C=3, B=2; anything else, including null, maps to 1 as if it were A.
        Integer result;
        if ("E".equals(rating)) {
            result = 5;
        } else if ("D".equals(rating)) {
            result = 4;
        } else if ("C".equals(rating)) {
            result = 3;
        } else if ("B".equals(rating)) {
            result = 2;
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * We receive a number and decide the rating (5: E - 1: A)
     *
     * @param number
     * @return rating
     */
    public static String ratingToString(Integer number) {
        // Inverse of ratingToInteger. Any number other than 2 to 5 yields "A".
        String result;
        if (number == 5) {
            result = "E";
        } else if (number == 4) {
            result = "D";
        } else if (number == 3) {
            result = "C";
        } else if (number == 2) {
            result = "B";
        } else {
            result = "A";
        }
        return result;
    }

    /**
     * We receive a severity string and decide how worst is it (5: BLOCKER - 1: INFO)
     *
     * @param severity
     * @return number
     */
    public static Integer severityToNumber(String severity) {
        // BLOCKER=5 down to INFO=1; unknown values and null give 0, which numberToSeverity turns
        // into "NONE".
        Integer result;
        if ("BLOCKER".equals(severity)) {
            result = 5;
        } else if ("CRITICAL".equals(severity)) {
            result = 4;
        } else if ("MAJOR".equals(severity)) {
            result = 3;
        } else if ("MINOR".equals(severity)) {
            result = 2;
        } else if ("INFO".equals(severity)) {
            result = 1;
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * We receive a severity number and decide the severity (5: BLOCKER - 1: INFO)
     *
     * @param number
     * @return severity
     */
    public static String numberToSeverity(Integer number) {
        // Inverse of severityToNumber. Numbers outside 1 to 5 yield "NONE".
        String result;
        if (number == 5) {
            result = "BLOCKER";
        } else if (number == 4) {
            result = "CRITICAL";
        } else if (number == 3) {
            result = "MAJOR";
        } else if (number == 2) {
            result = "MINOR";
        } else if (number == 1) {
            result = "INFO";
        } else {
            result = "NONE";
        }
        return result;
    }


    /**
     * We receive a risk factor and decide the severity.
     *
     * @param riskFactor
     * @param settings
     * @param metric
     * @return severity
     */
    public static String getRiskFactorSeverity(double riskFactor, Configuration settings, String metric) {
        // The defaults are ascending upper bounds in percent, one per plugin severity. They are
        // checked by the same substring rule as the weights.
        String riskFactorSeverityThreshold = "INSIGNIFICANT=1.0;APPRECIABLE=10.0;IMPORTANT=25.0;SERIOUS=60.0;SEVERE=100.0";
        if (settings == null) {
            LOG.warn("Unable to load Sonar settings: Using default risk factor threshold");
        } else {
            // As in getSeverityWeights, a missing key silently yields the defaults, and only a
            // malformed configured value is logged.
            String w = settings.get(metric).orElse(riskFactorSeverityThreshold);
            if (ParamUtils.hasValue(w) && valueContainsAllSeverityProperties(w)) {
                riskFactorSeverityThreshold = w;
            } else {
                LOG.warn("Invalid risk factor threshold pattern: Using default risk factor threshold");
            }
        }
        LOG.debug("Risk factor threshold: " + riskFactorSeverityThreshold);

        // The threshold string becomes a Properties object keyed by plugin severity names, and
        // those names are read back in computeRiskFactor.
        return computeRiskFactor(riskFactor, parsePropertiesString(riskFactorSeverityThreshold));
    }

    /**
     * Each band is half-open, [lower, upper), and the result is the SonarQube severity one band up
     * from its key. With the defaults, 0.25 is below 1.0 and gives INFO, 15.0 lies in [10.0, 25.0)
     * and gives MAJOR, and 60.0 or more gives BLOCKER.
     */
    private static String computeRiskFactor(double riskFactor, Properties riskFactorSeverityThreshold) {
        if (riskFactor >= 0 && riskFactor < Double.parseDouble(riskFactorSeverityThreshold.getProperty(SEVERITY_INSIGNIFICANT))) {
            return "INFO";
        } else if (riskFactor >= Double.parseDouble(riskFactorSeverityThreshold.getProperty(SEVERITY_INSIGNIFICANT)) && riskFactor < Double
                .parseDouble(riskFactorSeverityThreshold.getProperty(SEVERITY_APPRECIABLE))) {
            return "MINOR";
        } else if (riskFactor >= Double.parseDouble(riskFactorSeverityThreshold.getProperty(SEVERITY_APPRECIABLE)) && riskFactor < Double.parseDouble(
                riskFactorSeverityThreshold.getProperty(SEVERITY_IMPORTANT))) {
            return "MAJOR";
        } else if (riskFactor >= Double.parseDouble(riskFactorSeverityThreshold.getProperty(SEVERITY_IMPORTANT)) && riskFactor < Double.parseDouble(
                riskFactorSeverityThreshold.getProperty(SEVERITY_SERIOUS))) {
            return "CRITICAL";
        } else {
            // Any factor at or above the SERIOUS bound lands here, so the SEVERE value plays no
            // part in choosing a band.
            return "BLOCKER";
        }
    }

    /**
     * Presence test only: it does not require "=" or a number after each name.
     */
    private static boolean valueContainsAllSeverityProperties(String w) {
        return w.contains(SEVERITY_INSIGNIFICANT) && w.contains(SEVERITY_APPRECIABLE) && w.contains(SEVERITY_IMPORTANT) && w
                .contains(SEVERITY_SERIOUS) && w.contains(SEVERITY_SEVERE);
    }

    /**
     * Auxiliary method to transform a string to a `Properties`.
     *
     * @param w string like "KEY1=VALUE1;KEY2=VALUE2"
     * @return the properties
     */
    public static Properties parsePropertiesString(String w) {
        // Turns "KEY1=VALUE1;KEY2=VALUE2" into Properties. A later duplicate key overwrites an
        // earlier one.
        Properties properties = new Properties();
        String[] sProperties = w.split(";");
        for (String property : sProperties) {
            // An entry without "=" leaves only one element, so reading index 1 throws
            // ArrayIndexOutOfBoundsException. With more than one "=", such as "A=1=2", only the
            // part up to the second "=" is kept.
            String[] propertyValue = property.split("=");
            properties.setProperty(propertyValue[0], propertyValue[1]);
        }
        return properties;
    }

    /**
     * Logs each measure at debug level only; the map is not changed.
     */
    public static void printMeasuresMap(Map<String, String> componentMap) {
        for (Map.Entry<String, String> entry : componentMap.entrySet()) {
            LOG.debug("Measure key: " + entry.getKey() + " ... Value: " + entry.getValue());
        }
    }

    /**
     * Add all the severities to a map; we plus the initial map values with the new ones.
     *
     * @param category
     * @param vulnerabilities
     * @param hotspots
     * @return the issues count by severity, plus the hotspots count
     */
    public static Map<String, Long> getIssuesForCategory(String category, List<SecurityIssue> vulnerabilities,
            List<SecurityIssue> hotspots) {
        LOG.debug("Getting issues for category:       {}", category);

        // All six keys start at 0, so the additions below never read a missing entry. Each
        // vulnerability's severity must be one of the five preset keys for its count to unbox.
        Map<String, Long> severityIssues = new HashMap<>();
        severityIssues.put("BLOCKER", 0L);
        severityIssues.put("CRITICAL", 0L);
        severityIssues.put("MAJOR", 0L);
        severityIssues.put("MINOR", 0L);
        severityIssues.put("INFO", 0L);
        severityIssues.put(HOTSPOTS, 0L);

        for (SecurityIssue rule : vulnerabilities) {
            Long value = rule.getCount();
            String severity = rule.getSeverity();
            // A SecurityIssue contributes only when its category list contains this exact category
            // string. Its count is added to its severity's running total, so two rules of the same
            // severity in one category are summed.
            if (rule.getCategories().contains(category)) {
                LOG.debug("vulnerability {} and category: {}", rule.getRuleKey(), rule.getCategories().toString());
                severityIssues.put(severity, severityIssues.get(severity) + value);
            }
        }
        LOG.debug("Blocker  vulnerabilities for category {} : {}", category, severityIssues.get("BLOCKER"));
        LOG.debug("Critical vulnerabilities for category {} : {}", category, severityIssues.get("CRITICAL"));
        LOG.debug("Major    vulnerabilities for category {} : {}", category, severityIssues.get("MAJOR"));
        LOG.debug("Minor    vulnerabilities for category {} : {}", category, severityIssues.get("MINOR"));
        LOG.debug("Info     vulnerabilities for category {} : {}", category, severityIssues.get("INFO"));

        // Hotspots are not split by severity; every matching hotspot count is summed into the
        // single HOTSPOTS entry.
        for (SecurityIssue rule : hotspots) {
            Long value = rule.getCount();
            if (rule.getCategories().contains(category)) {
                LOG.debug("hotspot {} and category: {}", rule.getRuleKey(), rule.getCategories().toString());
                Long v = severityIssues.get(HOTSPOTS);
                Long newVal = v + value;
                LOG.debug("current value {} and new value {}", v, newVal);
                severityIssues.put(HOTSPOTS, newVal);
            }
        }
        LOG.debug("Hotspots for category {} : {}", category, severityIssues.get(HOTSPOTS));
        return severityIssues;
    }

    /**
     * Collects the comma-joined id strings of the hotspot issues that match the category.
     */
    public static String getHotspotsIdsPerCategory(String category, List<SecurityIssue> hotspots) {
        LOG.debug("Getting hotspots ids for category:       {}", category);

        List<String> ids = new ArrayList<>();
        for (SecurityIssue rule : hotspots) {
            if (rule.getCategories().contains(category)) {
                ids.add(rule.getHotspotsIds());
            }
        }

        // Joining strings that already contain commas gives one flat list. For example, "h1,h2"
        // and "h3" become "h1,h2,h3", and no match gives an empty string.
        String strIds = String.join(",", ids);

        LOG.debug("Hotspots for category {} : {}", category, strIds);
        return strIds;
    }

    /**
     * Execute this request ('/api/rules/search' WS) to get information about a vulnerability (rule name, severity, etc).
     *
     * @param key
     * @param wsClient
     * @return A rule object
     */
    public static Rule getRule(String key, WsClient wsClient) {
        // Searches rules by exact key and takes the first hit. It returns null when nothing
        // matches, and callers such as getSecurityIssueByRule then fill the fields with "-".
        RulesService rulesMngr = wsClient.rules();
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.setRuleKey(key);
        Rules.SearchResponse ruleResponse = rulesMngr.search(searchRequest);
        if (!ruleResponse.getRulesList().isEmpty()) {
            return ruleResponse.getRules(0);
        }
        return null;
    }

    /**
     * Obtain all the metrics of a project by key and locale.
     *
     * @param key
     * @param locale
     * @param wsClient
     * @param branch
     * @return a map with the measures.
     */
    public static Map<String, String> getSecurityMeasures(String key, Locale locale, WsClient wsClient, String branch) {
        // Default metric set: the five violation counts plus lines of code, the inputs to the
        // rating and density helpers.
        List<String> metricKeys = new ArrayList<>(
                Arrays.asList("blocker_violations", "critical_violations", "major_violations", "minor_violations", "info_violations", "ncloc"));
        return getSecurityMeasures(key, locale, wsClient, branch, metricKeys);
    }

    public static Map<String, String> getSecurityMeasures(String key, Locale locale, WsClient wsClient, String branch, List<String> metricKeys) {
        Map<String, String> measures_map = new HashMap<>();
        try {
            // A null locale is replaced by the JVM default before the measure manager is created.
            if (locale == null) {
                locale = Locale.getDefault();
            }
            SonarQubeMeasureManager measureMngr = SonarQubeManagerFactory.createSonarQubeMeasureManager(wsClient, locale);
            LOG.debug("Getting measures for {}", key);
            measures_map = measureMngr.getMeasuresMap(key, branch, metricKeys);
            printMeasuresMap(measures_map);
        } catch (SonarQubeException e) {
            // On SonarQubeException the error is logged and the map returned is still the empty
            // one created at the start, so callers get no measures instead of an exception.
            LOG.error("Error getting measures, reason: {}", e.getMessage());
            LOG.debug("Error getting measures", e);
        }
        return measures_map;
    }

    /**
     * We check if the "cache analysis date" correspond to the "current analysis" date.
     *
     * @param cacheAnalysisDate
     * @param analysisDate
     * @return True if both (cacheAnalysisDate and analysisDate) are the same.
     */
    public static boolean useCacheValues(String cacheAnalysisDate, String analysisDate) {
        // Compares two timestamps shaped like "<date>T<HH:mm:ss>+<offset>": first the date part
        // before "T", then the time between "T" and "+". The offset itself is never compared, so
        // equal local times with different offsets count as equal.
        try {
            LOG.debug("Checking if cache ({}) analysis date is same as last analysis ({})", cacheAnalysisDate, analysisDate);

            // A timestamp without "T" makes indexOf return -1, and substring throws. The catch
            // below turns that into false.
            String cacheAnalysisDateDay = cacheAnalysisDate.substring(0, cacheAnalysisDate.indexOf("T"));
            String analysisDateDay = analysisDate.substring(0, analysisDate.indexOf("T"));
            if (LocalDate.parse(cacheAnalysisDateDay).isEqual(LocalDate.parse(analysisDateDay))) {
                LOG.debug("Cache Analysis date and last analysis date are the same, checking hour...");
                // A timestamp with a "Z" or "-" offset has no "+", so this substring throws and
                // the cache is not used.
                String cacheAnalysisDateHour = cacheAnalysisDate.substring(cacheAnalysisDate.indexOf("T") + 1, cacheAnalysisDate.indexOf("+"));
                String analysisDateHour = analysisDate.substring(analysisDate.indexOf("T") + 1, analysisDate.indexOf("+"));
                LOG.debug("Checking if cache ({}) analysis date hour is same as last analysis hour ({})", cacheAnalysisDateHour, analysisDateHour);

                // Seconds precision only: any fraction after the seconds makes the time text
                // unparseable for this pattern, so the method returns false.
                SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss");
                if (sf.parse(cacheAnalysisDateHour).compareTo(sf.parse(analysisDateHour)) == 0) {
                    LOG.debug("Cache Analysis hour and last analysis hour are the same, we use cache values");
                    return true;
                }

            }
        } catch (Exception e) {
            // Any parse or null-argument failure means the cache is not used.
            LOG.error("Error checking if use cache values, reason: {}", e.getMessage());
            LOG.debug("Error checking if use cache values", e);
            return false;
        }
        LOG.debug("Cache analysis date is not the same as last analysis, we don't use cache values ");
        // Reached when the day or the time differs.
        return false;
    }

    /**
     * Lets absent measures count as zero in the weight sums.
     */
    public static int getIntValueForMeasureOrZeroIfNull(Measure measure) {
        int value = 0;
        if (measure != null) {
            value = measure.getIntValue();
        }
        return value;
    }

    /**
     * obtain the Root Url of the SonarQube Server
     *
     * @param configuration
     * @return the Sonar root URL defined by the property "sonar.web.context"
     */
    public static String getPublicRootUrl(Configuration configuration) {
        // Returns the configured "sonar.web.context" with one trailing slash removed. For example,
        // "/sonar/" becomes "/sonar", and a missing key gives an empty string.
        StringBuilder urlb = new StringBuilder();
        String key = "sonar.web.context";
        if (configuration.hasKey(key)) {
            urlb.append(configuration.get(key).orElse(""));
        }
        if (urlb.toString().endsWith("/")) {
            urlb.setLength(urlb.length() - 1);
        }
        return urlb.toString();
    }

    public static List<SonarQubeProject> getSonarQubeProjectList(SonarQubeProject sonarQubeProject) {
        List<SonarQubeProject> projectList = new ArrayList<>();

        // Applications and portfolios are flattened into their child projects, so callers always
        // loop over plain projects. Any other qualifier yields a one-element list.
        switch (sonarQubeProject.getSonarQubeQualifier()) {
            case APPLICATION:
                projectList.addAll(((SonarQubeApplication) sonarQubeProject).getProjects());
                break;
            case PORTFOLIO:
                projectList.addAll(((SonarQubePortfolio) sonarQubeProject).getSonarQubeProjectList());
                break;
            default:
                projectList.add(sonarQubeProject);
                break;
        }

        return projectList;
    }

    public static List<SecurityIssue> sortSecurityIssueBySeverityAndCount(List<SecurityIssue> securityIssues) {
        // Drops issues without categories, then sorts by count descending and after that by
        // severity order. Stream.sorted is stable on ordered streams, so within each severity the
        // higher counts stay first.
        return securityIssues.stream()
                .filter(si -> si.getCategories() != null && !si.getCategories().isEmpty())
                .sorted(Comparator.comparing(SecurityIssue::getCount).reversed())
                .sorted(Comparator.comparing(si -> ParamUtils.SEVERITY_ORDER.indexOf(si.getSeverity())))
                .collect(Collectors.toList());
    }

    /**
     * One issues search per project with a severities facet. Facet counts are added into a single
     * map across all projects, so the rating reflects the worst severity found anywhere in the
     * list.
     */
    public static String computeTopRating(WsClient wsClient, List<SonarQubeProject> sonarQubeProjectList, SecurityIssueType securityIssueType,
            String topType) {
        Map<String, Long> issuesBySeverity = new HashMap<>();

        sonarQubeProjectList.forEach(sonarQubeProject -> {
            org.sonarqube.ws.client.issues.SearchRequest request = new org.sonarqube.ws.client.issues.SearchRequest();
            request.setComponentKeys(Collections.singletonList(sonarQubeProject.getKey()));
            request.setTypes(Arrays.asList(RuleType.BUG.name(), RuleType.VULNERABILITY.name(), RuleType.CODE_SMELL.name()));
            request.setFacets(Collections.singletonList("severities"));
            // CWE filters with the top-25 list for topType, OWASP with the fixed top-10 set; any
            // other type leaves the request without a category filter.
            if (SecurityIssueType.CWE.equals(securityIssueType)) {
                request.setCwe(ParamUtils.getCweTop25(topType));
            } else if (SecurityIssueType.OWASP.equals(securityIssueType)) {
                request.setOwaspTop10(ParamUtils.OWASP_TOP_10);
            }
            request.setResolved("false");

            if (ParamUtils.hasValue(sonarQubeProject.getBranchName())) {
                request.setBranch(sonarQubeProject.getBranchName());
            }
            Issues.SearchWsResponse response = wsClient.issues().search(request);

            for (Common.Facet facet : response.getFacets().getFacetsList()) {
                if ("severities".equals(facet.getProperty())) {
                    for (Common.FacetValue fv : facet.getValuesList()) {
                        String val = fv.getVal();
                        // Counts accumulate by facet value. For example, MAJOR=2 in one project
                        // and MAJOR=3 in another give MAJOR=5.
                        Long newValue = issuesBySeverity.getOrDefault(val, 0L) + fv.getCount();
                        LOG.debug("{} {} issues found: {}", val, securityIssueType, newValue);
                        issuesBySeverity.put(val, newValue);
                    }
                }
            }
        });
        return getRatingByIssuesSeverity(issuesBySeverity);
    }

    /**
     * The worst severity present decides the rating: any BLOCKER gives E, otherwise CRITICAL gives
     * D, MAJOR C and MINOR B. For example, {MAJOR=3, MINOR=10} gives C, and an empty map gives A.
     */
    public static String getRatingByIssuesSeverity(Map<String, Long> issuesBySeverity) {
        Long blocker = issuesBySeverity.getOrDefault("BLOCKER", 0L);
        Long critical = issuesBySeverity.getOrDefault("CRITICAL", 0L);
        Long major = issuesBySeverity.getOrDefault("MAJOR", 0L);
        Long minor = issuesBySeverity.getOrDefault("MINOR", 0L);

        if (blocker > 0L) {
            return "E";
        } else if (critical > 0L) {
            return "D";
        } else if (major > 0L) {
            return "C";
        } else if (minor > 0L) {
            return "B";
        }
        return "A";
    }

    /**
     * Builds a SecurityIssue from a facet rule key and count; name, language and severity come
     * from the rule when it is known.
     */
    public static SecurityIssue getSecurityIssueByRule(String key, Long count, Rule rule) {
        SecurityIssue vulnerability = new SecurityIssue();

        vulnerability.setRuleKey(key);
        vulnerability.setCount(count);
        if (rule != null) {
            vulnerability.setRuleName(rule.getName());
            vulnerability.setRuleLanguage(rule.getLang());
            vulnerability.setSeverity(rule.getSeverity());
        } else {
            // A missing rule leaves "-" in all three fields, so that severity matches none of the
            // SonarQube severity names.
            vulnerability.setRuleName("-");
            vulnerability.setRuleLanguage("-");
            vulnerability.setSeverity("-");
        }

        LOG.debug("Rule name:      {}", vulnerability.getRuleName());
        LOG.debug("Rule language:      {}", vulnerability.getRuleLanguage());
        LOG.debug("Rule severity:  {}", vulnerability.getSeverity());

        return vulnerability;
    }

    public static List<String> getCategoriesByRule(SecurityIssueType securityIssueType, Rule rule, String topType) {
        List<String> categories = new ArrayList<>();
        String htmlDesc = rule.getHtmlDesc();

        // For OWASP, categories come from the rule's HTML description and then from tags
        // containing "owasp-a". The first six characters are cut off and the rest is upper-cased,
        // so "owasp-a3" becomes "A3".
        if (SecurityIssueType.OWASP.equals(securityIssueType)) {
            categories.addAll(OwaspUtils.getOwaspCategoriesByHtmlRule(categories, htmlDesc));
            // Collecting before forEach means that every filter check sees the categories as they
            // stood before this tag list was added.
            rule.getTags().getTagsList().stream()
                    .filter(tag -> tag.contains("owasp-a"))
                    .filter(tag -> !categories.contains(tag.substring(6).toUpperCase()))
                    .collect(Collectors.toList())
                    .forEach(tag -> categories.add(tag.substring(6).toUpperCase()));
            rule.getSysTags().getSysTagsList().stream()
                    .filter(tag -> tag.contains("owasp-a"))
                    .filter(tag -> !categories.contains(tag.substring(6).toUpperCase()))
                    .collect(Collectors.toList())
                    .forEach(sysTag -> categories.add(sysTag.substring(6).toUpperCase()));
        } else if (SecurityIssueType.CWE.equals(securityIssueType)) {
            // For CWE, each tag and then each system tag is passed with the HTML description and
            // topType to CweUtils, and whatever it returns is appended.
            for (String tag : rule.getTags().getTagsList()) {
                LOG.debug("tag: {}", tag);
                categories.addAll(CweUtils.getCweCategoriesByHtmlRule(categories, htmlDesc, tag, topType));
            }
            for (String sysTag : rule.getSysTags().getSysTagsList()) {
                LOG.debug("system tag: {}", sysTag);
                categories.addAll(CweUtils.getCweCategoriesByHtmlRule(categories, htmlDesc, sysTag, topType));
            }
        }

        return categories;
    }

    public static List<SecurityIssue> getSecurityIssueListByFacetsRule(WsClient wsClient, String category, List<Common.Facet> facets,
            SecurityIssueType securityIssueType) {
        List<SecurityIssue> securityIssueList = new ArrayList<>();

        // Only the "rules" facet is read. Each of its values is a rule key with the number of
        // matching issues.
        for (Common.Facet facet : facets) {
            if ("rules".equals(facet.getProperty())) {
                for (Common.FacetValue fv : facet.getValuesList()) {
                    // Retrieve the rule key
                    String key = fv.getVal();
                    // Retrieve the rule count
                    Long count = fv.getCount();
                    LOG.debug("Rule key:       {}", key);
                    LOG.debug("Rule count:     {}", count);

                    // Retrieve rule information
                    Rule rule = getRule(key, wsClient);
                    // The getRule call above makes one rules search per facet value, so the number
                    // of web calls grows with the number of distinct rules.
                    SecurityIssue securityIssue = getSecurityIssueByRule(key, count, rule);

                    List<String> categories = new ArrayList<>();
                    // For CWE the searched category is taken as the issue's only category; for
                    // OWASP the categories are derived from the rule's tags.
                    if (SecurityIssueType.CWE.equals(securityIssueType)) {
                        // We add the CWE code to the array list of categories
                        categories.add(category);
                    } else if (SecurityIssueType.OWASP.equals(securityIssueType)) {
                        // Method to get the category (A1 - A10) from the rule information
                        categories.addAll(OwaspUtils.getOwaspCategoriesByTags(rule, category));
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
     * @param sonarQubeProjectList
     * @param wsClient
     * @param category
     * @param securityIssueType
     * @return hotspots information
     */
    public static List<SecurityIssue> getHotspotsSecurityIssueList(List<SonarQubeProject> sonarQubeProjectList, WsClient wsClient, String category,
            SecurityIssueType securityIssueType) {
        // Builds one hotspot issues search per project, turns its rules facet into SecurityIssues,
        // and returns them merged and sorted.
        List<SecurityIssue> securityIssueList = new ArrayList<>();

        LOG.debug("Retrieving hotspots...");
        for (SonarQubeProject sonarQubeProject : sonarQubeProjectList) {
            // Retrieve information for each rule
            org.sonarqube.ws.client.issues.SearchRequest request = new org.sonarqube.ws.client.issues.SearchRequest();
            request.setComponentKeys(Collections.singletonList(sonarQubeProject.getKey()));
            request.setTypes(Collections.singletonList("SECURITY_HOTSPOT"));
            request.setFacets(Collections.singletonList("rules"));
            if (SecurityIssueType.CWE.equals(securityIssueType)) {
                request.setCwe(Collections.singletonList(category));
            } else if (SecurityIssueType.OWASP.equals(securityIssueType)) {
                // The tag filter is a single comma-joined string covering owasp-a1 to owasp-a10.
                request.setTags(Collections.singletonList("owasp-a1,owasp-a2,owasp-a3,owasp-a4,owasp-a5,owasp-a6,owasp-a7,owasp-a8,owasp-a9,owasp-a10"));
                // The category is overwritten with the tag prefix for OWASP, and the new value
                // carries over to the following projects in the loop.
                category = "owasp-a";
            }
            request.setResolved("false");

            if (ParamUtils.hasValue(sonarQubeProject.getBranchName())) {
                request.setBranch(sonarQubeProject.getBranchName());
            }
            // Call the search issue request
            Issues.SearchWsResponse searchResponse = wsClient.issues().search(request);

            // Process the facets to obtain the rule key
            List<SecurityIssue> securityIssues = getSecurityIssueListByFacetsRule(wsClient, category, searchResponse.getFacets().getFacetsList(),
                    securityIssueType);
            securityIssueList.addAll(securityIssues);
            LOG.debug(HOTSPOTS_RETRIEVED_LOG_MESSAGE);
        }
        return sortSecurityIssueBySeverityAndCount(securityIssueList);
    }

    /**
     * Returns one entry per hotspot issue, not per rule: only the issue key, the rule key and the
     * given CWE are set, with no count or severity.
     */
    public static List<SecurityIssue> getHotspotsSecurityByIssueAPI(List<SonarQubeProject> sonarQubeProjectList, WsClient wsClient, String cwe) {
        List<SecurityIssue> securityIssueList = new ArrayList<>();

        LOG.debug("Retrieving hotspots...");
        for (SonarQubeProject sonarQubeProject : sonarQubeProjectList) {
            org.sonarqube.ws.client.issues.SearchRequest request = new org.sonarqube.ws.client.issues.SearchRequest();
            request.setComponentKeys(Collections.singletonList(sonarQubeProject.getKey()));
            request.setTypes(Collections.singletonList("SECURITY_HOTSPOT"));
            request.setFacets(Collections.singletonList("rules"));
            request.setCwe(Collections.singletonList(cwe));
            request.setResolved("false");

            if (ParamUtils.hasValue(sonarQubeProject.getBranchName())) {
                request.setBranch(sonarQubeProject.getBranchName());
            }

            wsClient.issues().search(request).getIssuesList().forEach(issue -> {
                SecurityIssue securityIssue = new SecurityIssue();
                securityIssue.setKey(issue.getKey());
                securityIssue.setRuleKey(issue.getRule());
                securityIssue.setCategories(Collections.singletonList(cwe));

                securityIssueList.add(securityIssue);
            });
            LOG.debug(HOTSPOTS_RETRIEVED_LOG_MESSAGE);
        }

        return securityIssueList;
    }


    /**
     * The cwe argument becomes the CWE filter for CWE searches, but for OWASP searches it is sent
     * as the OWASP top-10 category.
     */
    public static org.sonarqube.ws.client.issues.SearchRequest createSearchIssuesRequest(String key, String severity, String cwe, String branchName,
            SecurityIssueType securityIssueType) {
        org.sonarqube.ws.client.issues.SearchRequest request = new org.sonarqube.ws.client.issues.SearchRequest();
        request.setComponentKeys(Collections.singletonList(key));
        request.setTypes(Arrays.asList(RuleType.BUG.name(), RuleType.VULNERABILITY.name(), RuleType.CODE_SMELL.name()));
        request.setSeverities(Collections.singletonList(severity));
        request.setFacets(Collections.singletonList("rules"));
        if (SecurityIssueType.CWE.equals(securityIssueType)) {
            request.setCwe(Collections.singletonList(cwe));
        } else if (SecurityIssueType.OWASP.equals(securityIssueType)) {
            request.setOwaspTop10(Collections.singletonList(cwe));
        }
        request.setResolved("false");

        // The branch is set only when a branch name is present.
        if (ParamUtils.hasValue(branchName)) {
            request.setBranch(branchName);
        }

        return request;
    }

    /**
     * Fetches open hotspots, resolves each hotspot's rule with one show call, groups the hotspots
     * by rule key, and returns one SecurityIssue per rule carrying the hotspot count and
     * comma-joined hotspot ids, sorted by severity and count.
     */
    public static List<SecurityIssue> getHotspotsForLatestVersion(List<SonarQubeProject> sonarQubeProjectList, WsClient wsClient,
            SecurityIssueType securityIssueType, String topType) {
        LOG.debug("Retrieving ({}) hotspots for latest version...", securityIssueType);
        Map<String, Long> ruleCountMap = new HashMap<>();
        Map<String, Rule> ruleMap = new HashMap<>();
        Map<String, List<String>> hotspotsIdsMap = new HashMap<>();
        List<SecurityIssue> securityIssueList = new ArrayList<>();
        Map<String, List<String>> hotspotCategoriesLatestMap = new HashMap<>();
        // getWsHotspots fills hotspotCategoriesLatestMap with category keys mapped to hotspot
        // keys, but only on the OWASP 2021 path; in all other cases the map stays empty.
        List<Hotspot> hotspotsList = getWsHotspots(sonarQubeProjectList, wsClient, securityIssueType, topType, hotspotCategoriesLatestMap);

        for (Hotspot hotspot : hotspotsList) {
            String key = hotspot.getKey();
            ShowRequest request = new ShowRequest();
            request.setHotspot(key);
            // One show request per hotspot, because the rule is read from the show response.
            String ruleKey = wsClient.hotspots().show(request).getRule().getKey();
            // Running count per rule key. For example, three hotspots of one rule give a count of
            // 3.
            Long count = ruleCountMap.getOrDefault(ruleKey, 0L) + 1L;
            // Rules are fetched once per key and kept in ruleMap for the second pass below.
            Rule rule = ruleMap.getOrDefault(ruleKey, null);
            if (rule == null) {
                ruleMap.put(ruleKey, getRule(ruleKey, wsClient));
            }
            // Ids are accumulated per rule in the same order the hotspots were fetched.
            List<String> hotspotIds = hotspotsIdsMap.getOrDefault(ruleKey, new ArrayList<>());
            hotspotIds.add(key);
            hotspotsIdsMap.put(ruleKey, hotspotIds);
            ruleCountMap.put(ruleKey, count);
        }

        for (Map.Entry<String, Long> entry : ruleCountMap.entrySet()) {
            String key = entry.getKey();
            Long count = entry.getValue();
            Rule rule = ruleMap.get(key);

            SecurityIssue vulnerability = new SecurityIssue();
            vulnerability.setRuleKey(key);
            vulnerability.setCount(count);
            vulnerability.setRuleName(rule != null ? rule.getName() : "-");
            vulnerability.setRuleLanguage(rule != null ? rule.getLang() : "-");
            vulnerability.setSeverity(rule != null ? rule.getSeverity() : "-");

            List<String> hotspotIds = hotspotsIdsMap.get(key);
            vulnerability.setHotspotsIds(String.join(",", hotspotIds));

            List<String> categories = new ArrayList<>();
            // For 2021, a rule's categories are every category whose recorded hotspot keys include
            // any of the rule's hotspot ids. For example, ids h1,h2 with A1→[h1] and A3→[h2,h5]
            // give A1 and A3, in the map's iteration order.
            if ("2021".equals(topType)) {
                List<String> added = new ArrayList<>();
                // The added list keeps a category from being appended twice when several of the
                // rule's hotspots fall in it.
                hotspotCategoriesLatestMap.forEach((category, keys) -> hotspotIds.forEach(hotspotId -> {
                    if (keys.contains(hotspotId) && !added.contains(category)) {
                        categories.add(category);
                        added.add(category);
                    }
                }));

            } else if (rule != null) {
                categories.addAll(getCategoriesByRule(securityIssueType, rule, topType));
            }
            LOG.debug("{} Hotspot categories: {}", securityIssueType, categories.toString());
            vulnerability.setCategories(categories);

            securityIssueList.add(vulnerability);
        }
        LOG.debug(HOTSPOTS_RETRIEVED_LOG_MESSAGE);
        // Entries with empty categories are dropped by the sort helper.
        return sortSecurityIssueBySeverityAndCount(securityIssueList);
    }

    private static List<Hotspot> getWsHotspots(List<SonarQubeProject> sonarQubeProjectList, WsClient wsClient, SecurityIssueType securityIssueType,
            String topType, Map<String, List<String>> hotspotCategoriesLatestMap) {
        List<Hotspot> hotspotsList;
        // OWASP 2021 makes one filtered request per category so that each hotspot's category can
        // be recorded; every other case makes a single unfiltered listing per project.
        if ("2021".equals(topType) && SecurityIssueType.OWASP.equals(securityIssueType)) {
            // For OWASP 2021, we do one request per category (by its CWE codes) to obtain the hotspots of each category.
            hotspotsList = getHotspotsFromOwaspCategories(sonarQubeProjectList, wsClient, hotspotCategoriesLatestMap);
        } else {
            hotspotsList = getHotspotsFromAPI(sonarQubeProjectList, wsClient);
        }
        return hotspotsList;
    }

    private static List<Hotspot> getHotspotsFromOwaspCategories(List<SonarQubeProject> sonarQubeProjectList, WsClient wsClient,
            Map<String, List<String>> hotspotCategoriesLatestMap) {
        List<Hotspot> hotspotsList = new ArrayList<>();
        SonarQubeCustomRequestManager manager = new SonarQubeCustomRequestManager(wsClient);

        // Ten category requests per project, A1 to A10, each filtered by that category's CWE list
        // from ParamUtils.
        sonarQubeProjectList.forEach(sonarQubeProject -> {
            hotspotsList.addAll(getHotspotsByOwaspCategory(hotspotCategoriesLatestMap, manager, sonarQubeProject, ParamUtils.OWASP_TOP_10_2021_A1, "A1"));
            hotspotsList.addAll(getHotspotsByOwaspCategory(hotspotCategoriesLatestMap, manager, sonarQubeProject, ParamUtils.OWASP_TOP_10_2021_A2, "A2"));
            hotspotsList.addAll(getHotspotsByOwaspCategory(hotspotCategoriesLatestMap, manager, sonarQubeProject, ParamUtils.OWASP_TOP_10_2021_A3, "A3"));
            hotspotsList.addAll(getHotspotsByOwaspCategory(hotspotCategoriesLatestMap, manager, sonarQubeProject, ParamUtils.OWASP_TOP_10_2021_A4, "A4"));
            hotspotsList.addAll(getHotspotsByOwaspCategory(hotspotCategoriesLatestMap, manager, sonarQubeProject, ParamUtils.OWASP_TOP_10_2021_A5, "A5"));
            hotspotsList.addAll(getHotspotsByOwaspCategory(hotspotCategoriesLatestMap, manager, sonarQubeProject, ParamUtils.OWASP_TOP_10_2021_A6, "A6"));
            hotspotsList.addAll(getHotspotsByOwaspCategory(hotspotCategoriesLatestMap, manager, sonarQubeProject, ParamUtils.OWASP_TOP_10_2021_A7, "A7"));
            hotspotsList.addAll(getHotspotsByOwaspCategory(hotspotCategoriesLatestMap, manager, sonarQubeProject, ParamUtils.OWASP_TOP_10_2021_A8, "A8"));
            hotspotsList.addAll(getHotspotsByOwaspCategory(hotspotCategoriesLatestMap, manager, sonarQubeProject, ParamUtils.OWASP_TOP_10_2021_A9, "A9"));
            hotspotsList.addAll(getHotspotsByOwaspCategory(hotspotCategoriesLatestMap, manager, sonarQubeProject, ParamUtils.OWASP_TOP_10_2021_A10, "A10"));
        });

        return hotspotsList;
    }

    private static List<Hotspot> getHotspotsByOwaspCategory(Map<String, List<String>> hotspotCategoriesLatestMap,
            SonarQubeCustomRequestManager manager, SonarQubeProject sonarQubeProject, List<String> owaspTop102021A1, String key) {
        List<Hotspot> wsHotspots = new ArrayList<>();
        // The first page is fetched unconditionally. Its paging total decides how many more pages
        // follow.
        SonarQubeHotspotsResponse callCustomGetMethodWithSpecificResponseType = (SonarQubeHotspotsResponse) manager
                .callCustomGetMethodWithSpecificResponseType("hotspots", "search",
                        getSearchHotspotsRequestParams(sonarQubeProject, owaspTop102021A1, 1), SonarQubeHotspotsResponse.class);
        wsHotspots.addAll(createHotspotsFromCustomRequest(callCustomGetMethodWithSpecificResponseType, hotspotCategoriesLatestMap, key));

        // Without paging information only the first page is kept.
        if (callCustomGetMethodWithSpecificResponseType.getPaging() != null) {
            Integer total = callCustomGetMethodWithSpecificResponseType.getPaging().getTotal();
            LOG.debug("Total hotspots found: {}", total);
            // Page size is 500. For example, a total of 1234 gives ceil(2.468) = 3 pages, so pages
            // 2 and 3 are requested; a total of 0 or at most 500 skips the loop.
            Double totalPages = Math.ceil(total / 500.0);
            LOG.debug(TOTAL_PAGES_LOG_MESSAGE, totalPages);

            for (int i = 2; i <= totalPages; i++) {
                LOG.debug(REQUESTING_PAGE_LOG_MESSAGE, i, totalPages);
                SonarQubeHotspotsResponse response = (SonarQubeHotspotsResponse) manager
                        .callCustomGetMethodWithSpecificResponseType("hotspots", "search",
                                getSearchHotspotsRequestParams(sonarQubeProject, owaspTop102021A1, i), SonarQubeHotspotsResponse.class);
                wsHotspots.addAll(createHotspotsFromCustomRequest(response, hotspotCategoriesLatestMap, key));
            }
        }

        return wsHotspots;
    }

    private static List<Hotspot> createHotspotsFromCustomRequest(SonarQubeHotspotsResponse callCustomGetMethodWithSpecificResponseType,
            Map<String, List<String>> hotspotCategoriesLatestMap, String category) {
        List<Hotspot> wsHotspots = new ArrayList<>();
        List<String> keys = new ArrayList<>();

        for (SonarQubeHotspot sonarQubeHotspot : callCustomGetMethodWithSpecificResponseType.getHotspots()) {
            // Copies the custom response into protobuf Hotspot objects so that both retrieval
            // paths return the same type. Protobuf setters reject null, so the assignee is
            // defaulted to an empty string.
            Hotspot hotspot = Hotspot.newBuilder()
                    .setKey(sonarQubeHotspot.getKey())
                    .setComponent(sonarQubeHotspot.getComponent())
                    .setProject(sonarQubeHotspot.getProject())
                    .setSecurityCategory(sonarQubeHotspot.getSecurityCategory())
                    .setVulnerabilityProbability(sonarQubeHotspot.getVulnerabilityProbability())
                    .setStatus(sonarQubeHotspot.getStatus())
                    .setLine(sonarQubeHotspot.getLine())
                    .setMessage(sonarQubeHotspot.getMessage())
                    .setAssignee(sonarQubeHotspot.getAssignee() == null ? "" : sonarQubeHotspot.getAssignee())
                    .setAuthor(sonarQubeHotspot.getAuthor())
                    .setCreationDate(sonarQubeHotspot.getCreationDate())
                    .setUpdateDate(sonarQubeHotspot.getUpdateDate())
                    .build();
            keys.add(sonarQubeHotspot.getKey());
            wsHotspots.add(hotspot);
        }
        // Keys are appended under the category and not replaced, so all pages and all projects of
        // one category end up in one list.
        hotspotCategoriesLatestMap.computeIfAbsent(category, k -> new ArrayList<>()).addAll(keys);
        return wsHotspots;
    }

    private static List<SonarQubeCustomRequestParam> getSearchHotspotsRequestParams(SonarQubeProject sonarQubeProject, List<String> cwe,
            int pageIndex) {
        List<SonarQubeCustomRequestParam> params = new ArrayList<>();
        SonarQubeCustomRequestParam branchParam = new SonarQubeCustomRequestParam();
        branchParam.setParamKey("branch");
        // The branch parameter is always included, even when the project has no branch name.
        branchParam.setParamValue(sonarQubeProject.getBranchName());
        params.add(branchParam);
        SonarQubeCustomRequestParam psParam = new SonarQubeCustomRequestParam();
        psParam.setParamKey("ps");
        psParam.setParamValue("500");
        params.add(psParam);
        SonarQubeCustomRequestParam pParam = new SonarQubeCustomRequestParam();
        pParam.setParamKey("p");
        pParam.setParamValue(Integer.toString(pageIndex));
        params.add(pParam);
        SonarQubeCustomRequestParam statusParam = new SonarQubeCustomRequestParam();
        statusParam.setParamKey("status");
        statusParam.setParamValue(TO_REVIEW_PARAM);
        params.add(statusParam);
        SonarQubeCustomRequestParam cweParam = new SonarQubeCustomRequestParam();
        cweParam.setParamKey("cwe");
        // The category's CWE codes are sent as one comma-separated value.
        cweParam.setParamValue(String.join(",", cwe));
        params.add(cweParam);
        SonarQubeCustomRequestParam projectKeyParam = new SonarQubeCustomRequestParam();
        projectKeyParam.setParamKey("projectKey");
        projectKeyParam.setParamValue(sonarQubeProject.getKey());
        params.add(projectKeyParam);
        return params;
    }

    /**
     * Lists open hotspots of each project, 500 per page, and appends every page to one list.
     */
    public static List<Hotspot> getHotspotsFromAPI(List<SonarQubeProject> sonarQubeProjectList, WsClient wsClient) {
        List<Hotspot> wsHotspots = new ArrayList<>();
        sonarQubeProjectList.forEach(sonarQubeProject -> {
            org.sonarqube.ws.client.hotspots.SearchRequest request = new org.sonarqube.ws.client.hotspots.SearchRequest();
            request.setPs("500");
            request.setProjectKey(sonarQubeProject.getKey());
            request.setStatus(TO_REVIEW_PARAM);

            if (ParamUtils.hasValue(sonarQubeProject.getBranchName())) {
                request.setBranch(sonarQubeProject.getBranchName());
            }

            Hotspots.SearchWsResponse wsResponse = wsClient.hotspots().search(request);

            wsHotspots.addAll(wsResponse.getHotspotsList());

            // Without paging in the response only the first page is kept.
            if (wsResponse.hasPaging()) {
                Integer total = wsResponse.getPaging().getTotal();
                LOG.debug("Total hotspots found: {}", total);
                LOG.debug("Page size:            500");
                // For example, a total of 1001 gives 3 pages, so pages 2 and 3 are fetched.
                Double totalPages = Math.ceil(total / 500.0);
                LOG.debug(TOTAL_PAGES_LOG_MESSAGE, totalPages);

                for (int i = 2; i <= totalPages; i++) {
                    LOG.debug(REQUESTING_PAGE_LOG_MESSAGE, i, totalPages);
                    // A fresh request is built for each page, with the same filters as the first
                    // one plus the page number.
                    request = new org.sonarqube.ws.client.hotspots.SearchRequest();
                    request.setPs("500");
                    request.setProjectKey(sonarQubeProject.getKey());
                    request.setStatus(TO_REVIEW_PARAM);
                    request.setP(Integer.toString(i));

                    if (ParamUtils.hasValue(sonarQubeProject.getBranchName())) {
                        request.setBranch(sonarQubeProject.getBranchName());
                    }

                    wsResponse = wsClient.hotspots().search(request);
                    wsHotspots.addAll(wsResponse.getHotspotsList());
                }
            }
        });
        return wsHotspots;
    }

    /**
     * Looks up the cached map from CWE code to rules under cacheKeyName and returns the first CWE
     * whose rule list holds this rule key. A null name, a missing cache entry or no match returns
     * an empty string.
     */
    public static String getCweCodeByHotspotRuleKey(String cacheKeyName, String ruleKey) {
        if (cacheKeyName != null && ZalrolinCacheManager.getCacheInstance().containsProperty(cacheKeyName)) {
            Map<String, List<Rule>> rulesMap = (Map<String, List<Rule>>) ZalrolinCacheManager.getCacheInstance().get(cacheKeyName);
            // When a rule appears under several CWEs, the winner is whichever comes first in the
            // cached map's iteration order.
            for (Map.Entry<String, List<Rule>> entry : rulesMap.entrySet()) {
                List<Rule> rules = entry.getValue();
                for (Rule rule : rules) {
                    if (rule.getKey().equals(ruleKey)) {
                        return entry.getKey();
                    }
                }
            }
        }
        // Callers such as getHotspotsMap group by this value and later drop the empty key.
        return "";
    }

    /**
     * Searches the unresolved issues of the given rules.
     */
    public static List<Issues.Issue> searchSonarQubeIssuesByRule(String resourceKey, String branchName, WsClient wsClient,
            List<Rule> ruleList) {
        return searchIssues(resourceKey, branchName, wsClient, ruleList, "");
    }

    /**
     * Searches the unresolved issues of one CWE code.
     */
    public static List<Issues.Issue> searchSonarQubeIssuesByCwe(String resourceKey, String branchName, WsClient wsClient, String cwe) {
        return searchIssues(resourceKey, branchName, wsClient, Collections.emptyList(), cwe);
    }

    /**
     * When both a CWE and rules are supplied, the CWE wins and the rule list is ignored. When
     * neither is usable, a warning is logged and an empty list is returned without any request.
     */
    public static List<Issues.Issue> searchIssues(String resourceKey, String branchName, WsClient wsClient, List<Rule> ruleList, String cwe) {
        boolean useRuleList = ruleList != null && !ruleList.isEmpty();
        boolean useCwe = cwe != null && !cwe.isEmpty();
        org.sonarqube.ws.client.issues.SearchRequest searchRequest;
        if (useCwe) {
            searchRequest = createSearchIssuesRequestByCWECode(resourceKey, branchName, cwe, 1);
        } else if (useRuleList) {
            searchRequest = createSearchIssuesRequestByRule(resourceKey, branchName, ruleList, 1);
        } else {
            LOG.warn("Search issues invoked with wrong parameters. We cannot continue to search process...");
            return new ArrayList<>();
        }
        // Issue keys already taken are remembered across pages, so an issue seen on an earlier
        // page is not added again.
        List<String> seenKeys = new ArrayList<>();
        Issues.SearchWsResponse wsResponse = wsClient.issues().search(searchRequest);
        List<Issues.Issue> wsIssues = new ArrayList<>(getIssueListByResponse(seenKeys, wsResponse));

        // Same 500-per-page scheme as the hotspot listing: page 1 first, then pages 2 through
        // ceil(total / 500).
        if (wsResponse.hasPaging()) {
            Integer total = wsResponse.getPaging().getTotal();
            Double totalPages = Math.ceil(total / 500.0);
            LOG.debug("Total issues found: {}", total);
            LOG.debug("Page size:            500");
            LOG.debug(TOTAL_PAGES_LOG_MESSAGE, totalPages);

            // Each page gets a freshly built request of the same kind as page 1.
            for (int i = 2; i <= totalPages; i++) {
                LOG.debug(REQUESTING_PAGE_LOG_MESSAGE, i, totalPages);
                if (useCwe) {
                    searchRequest = createSearchIssuesRequestByCWECode(resourceKey, branchName, cwe, i);
                } else {
                    searchRequest = createSearchIssuesRequestByRule(resourceKey, branchName, ruleList, i);
                }
                wsResponse = wsClient.issues().search(searchRequest);
                wsIssues.addAll(getIssueListByResponse(seenKeys, wsResponse));
            }
        }
        return wsIssues;
    }

    private static List<Issues.Issue> getIssueListByResponse(List<String> seenKeys, Issues.SearchWsResponse wsResponse) {
        List<Issues.Issue> wsIssues = new ArrayList<>();
        wsResponse.getIssuesList().forEach(issue -> {
            // The contains check scans the list, so the cost of de-duplication grows with the
            // number of issues collected.
            if (!seenKeys.contains(issue.getKey())) {
                wsIssues.add(issue);
                seenKeys.add(issue.getKey());
            }
        });
        return wsIssues;
    }

    /**
     * Search request filtered by CWE only, with no rules.
     */
    public static org.sonarqube.ws.client.issues.SearchRequest createSearchIssuesRequestByCWECode(String resourceKey, String branchName,
            String cwe, int page) {
        return createSearchIssuesRequest(resourceKey, branchName, cwe, Collections.emptyList(), page);
    }

    /**
     * Search request filtered by the given rules, with no CWE.
     */
    public static org.sonarqube.ws.client.issues.SearchRequest createSearchIssuesRequestByRule(String resourceKey, String branchName,
            List<Rule> ruleList, int page) {
        return createSearchIssuesRequest(resourceKey, branchName, "", ruleList, page);
    }

    public static org.sonarqube.ws.client.issues.SearchRequest createSearchIssuesRequest(String resourceKey, String branchName, String cwe,
            List<Rule> ruleList, int page) {
        org.sonarqube.ws.client.issues.SearchRequest request = new org.sonarqube.ws.client.issues.SearchRequest();
        // A filter is added only when it has a value, which lets one builder serve both the CWE
        // and the rule variant.
        if (ParamUtils.hasValue(cwe)) {
            request.setCwe(Collections.singletonList(cwe));
        }
        if (ruleList != null && !ruleList.isEmpty()) {
            List<String> ruleKeys = new ArrayList<>();
            ruleList.forEach(rule -> ruleKeys.add(rule.getKey()));
            request.setRules(ruleKeys);
        }
        // The branch is set unconditionally here, unlike in the other request builders, which
        // check it first.
        request.setBranch(branchName);
        request.setComponentKeys(Collections.singletonList(resourceKey));
        request.setTypes(Arrays.asList(RuleType.BUG.name(), RuleType.VULNERABILITY.name(), RuleType.CODE_SMELL.name()));
        request.setResolved("false");
        // Page size 500 matches the ceil(total / 500) page counts in searchIssues.
        request.setPs("500");
        request.setP(String.valueOf(page));
        return request;
    }

    /**
     * Groups the open hotspot keys by CWE code, using the ASVS rule cache on the hotspots-endpoint
     * path.
     */
    public static Map<String, List<String>> getHotspotsMapByASVS(WsClient wsClient, VelocityContext context, List<String> cweCodes,
            SonarQubeProject sonarQubeProject) {
        return getHotspotsMap(wsClient, context, cweCodes, sonarQubeProject, "ASVS");
    }

    /**
     * Same grouping, using the ISO 5055 rule cache on the hotspots-endpoint path.
     */
    public static Map<String, List<String>> getHotspotsMapByISO5055(WsClient wsClient, VelocityContext context, List<String> cweCodes,
            SonarQubeProject sonarQubeProject) {
        return getHotspotsMap(wsClient, context, cweCodes, sonarQubeProject, "ISO_5055");
    }

    public static Map<String, List<String>> getHotspotsMap(WsClient wsClient, VelocityContext context, List<String> cweCodes,
            SonarQubeProject sonarQubeProject, String standard) {
        Map<String, List<String>> hotspotKeysByCwe = new HashMap<>();

        // Applications and portfolios are expanded, so hotspots from every child project are
        // merged under the same CWE keys.
        List<SonarQubeProject> sonarQubeProjectList = getSonarQubeProjectList(sonarQubeProject);
        // The server version decides the path: searching issues per CWE code, or listing hotspots
        // and mapping each hotspot's rule to a CWE through the cache.
        if (ParamUtils.useIssuesEndpointToObtainHotspots(wsClient.server().version())) {
            // Hotspots are obtained through the issues endpoint, by CWE code
            cweCodes.forEach(cwe -> {
                List<SecurityIssue> hotspotsSecurityByIssueAPI = getHotspotsSecurityByIssueAPI(sonarQubeProjectList, wsClient, cwe);
                // A hotspot key is added to a CWE list only once, even when several projects
                // return it.
                List<String> hotspotKeys = hotspotKeysByCwe.getOrDefault(cwe, new ArrayList<>());
                hotspotsSecurityByIssueAPI.forEach(ssi -> {
                    if (!hotspotKeys.contains(ssi.getKey())) {
                        hotspotKeys.add(ssi.getKey());
                    }
                });
                hotspotKeysByCwe.put(cwe, hotspotKeys);
            });
            // Sets the "latest" flag in the template context to false on this path and to true on
            // the other, so the template knows which path produced the map.
            context.put("latest", false);

        } else {
            // Hotspots are obtained through the hotspots endpoint, and the CWE code from the cached rules
            List<Hotspot> hotspotsFromAPI = getHotspotsFromAPI(sonarQubeProjectList, wsClient);
            hotspotsFromAPI.forEach(h -> {
                ShowRequest showRequest = new ShowRequest();
                showRequest.setHotspot(h.getKey());
                // One show call per hotspot, needed to learn its rule key.
                Hotspots.Rule rule = wsClient.hotspots().show(showRequest).getRule();
                String cwe = "";
                // Only "ASVS" and "ISO_5055" have caches. Any other standard leaves the CWE empty,
                // and the entry is removed at the end.
                if ("ASVS".equals(standard)) {
                    cwe = getCweCodeByHotspotRuleKey("ASVS_SONARQUBE_RULES", rule.getKey());

                } else if ("ISO_5055".equals(standard)) {
                    cwe = getCweCodeByHotspotRuleKey("ISO_5055_SONARQUBE_RULES", rule.getKey());
                }
                // Hotspots whose rule is in no cached CWE collect under the empty key, which is
                // discarded below.
                List<String> hotspotKeys = hotspotKeysByCwe.getOrDefault(cwe, new ArrayList<>());
                if (!hotspotKeys.contains(h.getKey())) {
                    hotspotKeys.add(h.getKey());
                }
                hotspotKeysByCwe.put(cwe, hotspotKeys);
            });
            context.put("latest", true);
        }

        // Drops CWE entries that found no hotspots as well as the empty CWE key. For example,
        // {CWE-79=[h1], ""=[h2]} becomes {CWE-79=[h1]}.
        hotspotKeysByCwe.entrySet().removeIf(entry -> entry.getValue().isEmpty() || entry.getKey().isEmpty());
        return hotspotKeysByCwe;
    }

    public static SonarQubeProject getSonarQubeProject(String projectKey, String branchName, Locale locale, WsClient wsClient)
            throws SonarQubeException {
        SonarQubeProjectManager projectManager = new SonarQubeProjectManager(wsClient, locale);
        SonarQubeProject sonarQubeProject = projectManager.getSonarQubeProjectWithBasicInfo(projectKey, branchName);
        // The requested branch name is stored on the project, because the search helpers read
        // getBranchName to decide whether to filter by branch.
        sonarQubeProject.setBranchName(branchName);
        return sonarQubeProject;
    }

    /**
     * Returns true as soon as one default key is missing from metricKeyList. For example, defaults
     * [a, b] with list [a] gives true, and an empty default list gives false.
     */
    public static boolean checkMetricKeyListValue(List<String> metricKeyList, List<String> defaultKeyList) {
        boolean result = false;
        for (String key : defaultKeyList) {
            if (!metricKeyList.contains(key)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
