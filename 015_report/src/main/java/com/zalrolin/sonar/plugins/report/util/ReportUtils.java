/*
 * Gathers stateless static helpers for the report. A template URL read from settings feeds
 * getTemplateInputStream, which falls back to the template bundled on the classpath. The three
 * quality gate builders share the two metric-key lists, which decide whether each condition is
 * shown as a rating, a percentage or a plain number. The settings readers map a qualifier to a
 * settings key and parse the stored text as a boolean. The only shared state is the logger and the
 * constant lists, so the methods may be called in any order.
 */
package com.zalrolin.sonar.plugins.report.util;

import com.zalrolin.sonar.plugins.report.model.ErrorResponse;
import com.zalrolin.sonar.plugins.report.model.OdtQualityGateCondition;
import com.zalrolin.sonar.plugins.report.model.SuccessResponse;
import com.google.gson.Gson;

import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.FormatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.ce.posttask.QualityGate;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.Response;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Static helpers for the report plugin: locating the report template, formatting quality gate
 * conditions, building JSON web service responses and reading per-qualifier settings. The private
 * constructor stops instantiation. A WsClient is built for each request and is not shared.
 */
public final class ReportUtils {

    /**
     * Message formats whose single %s receives the template URL; each is logged at warn level just
     * before the default template is used instead.
     */
    private static final String URL_COULD_NOT_BE_OPENED = "URL %s could not be opened.";
    private static final String MALFORMED_TEMPLATE_URL = "Template file url %s is malformed. Using default...";
    private static final String ILLEGAL_ARGUMENT = "The path %s is incorrect. Using default...";

    /**
     * The leading slash makes Class.getResourceAsStream resolve this path from the root of the
     * classpath, not from this class's package.
     */
    private static final String DEFAULT_TEMPLATE_PATH_IN_JAR = "/static/templates/default-template.odt";

    private ReportUtils() {
    }

    /**
     * One logger serves every static method here, so each log line is attributed to this class
     * whichever caller triggered it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportUtils.class);

    /**
     * Returns an open stream for the template at the given URL, or the bundled default when the
     * URL is null, empty, malformed, rejected as an argument or cannot be opened. Every failure is
     * logged and absorbed, so the caller never sees an exception and must close whatever stream it
     * receives.
     */
    public static InputStream getTemplateInputStream(String templateUrl) {

        InputStream inputStream;

        // Null and empty are handled without building a URL; getTemplateUrl returns "" for an
        // unknown qualifier, and that ends up here and selects the default template.
        if (templateUrl != null && !templateUrl.isEmpty()) {
            try {
                URL url = new URL(templateUrl);
                // openStream works with any protocol URL supports, such as file: or http:, and the
                // caller takes ownership of the open stream.
                inputStream = url.openStream();
            } catch (MalformedURLException e) {
                LOGGER.warn(String.format(MALFORMED_TEMPLATE_URL, templateUrl));
                inputStream = getDefaultTemplate();
            } catch (IOException e) {
                LOGGER.warn(String.format(URL_COULD_NOT_BE_OPENED, templateUrl), e);
                inputStream = getDefaultTemplate();
            } catch (IllegalArgumentException e) {
                LOGGER.warn(String.format(ILLEGAL_ARGUMENT, templateUrl), e);
                inputStream = getDefaultTemplate();
            }
        } else {
            inputStream = getDefaultTemplate();
        }

        return inputStream;
    }

    /**
     * Reads the default template packed in the plugin jar. Class.getResourceAsStream returns null
     * if no resource exists at that path, so a null here means the jar lacks the file.
     */
    public static InputStream getDefaultTemplate() {
        return ReportUtils.class.getResourceAsStream(DEFAULT_TEMPLATE_PATH_IN_JAR);
    }

    /**
     * Returns the sonar.web.context setting with its trailing slashes removed, or "" when the key
     * is not set, so callers can append paths that begin with a slash.
     */
    public static String getPublicRootUrl(Configuration config) {
        StringBuilder sb = new StringBuilder();
        String key = "sonar.web.context";

        if (config.hasKey(key)) {
            //remove last slash(/) if exists
            String value = config.get(key).orElse("");
            // The regex strips the whole run of slashes at the end, so "/sonar//" becomes "/sonar"
            // and "/" becomes "".
            sb.append(value.replaceFirst("(\\/+)$", ""));
        }

        if (sb.toString().endsWith("/")) {
            sb.setLength(sb.length() - 1);
        }

        return sb.toString();
    }

    public static WsClient getWsClient(Request request) {
        // The client is built from this request's own local connector, so it carries the rights
        // of the current request and is not shared with other requests.
        return WsClientFactories.getLocal().newClient(request.localConnector());
    }

    /* Rest api response builders*/

    public static void setErrorResponse(Response response, ErrorResponse errorResponse) {
        // The status is always 500 whatever the error type in the body; setSuccessResponse takes
        // its status from the response object instead.
        response.stream().setStatus(500);
        response.stream().setMediaType("application/json");
        // Closing the writer flushes the Gson JSON text into the response stream and closes that
        // stream, so nothing can be written to the response afterwards.
        PrintWriter writer = new PrintWriter(response.stream().output());
        writer.print(new Gson().toJson(errorResponse));
        writer.close();
    }

    public static void setSuccessResponse(Response response, SuccessResponse successResponse) {
        // The HTTP status comes from the success object, so a caller can send a code other than
        // 200 together with a JSON body.
        response.stream().setStatus(successResponse.getCode());
        response.stream().setMediaType("application/json");
        PrintWriter writer = new PrintWriter(response.stream().output());
        writer.print(new Gson().toJson(successResponse));
        writer.close();
    }

    /**
     * Metric keys that the condition builders look up in the two lists below. A quality gate
     * condition whose key is in neither list is treated as a plain number.
     */
    public static final String SECURITY_REVIEW_RATING = "security_review_rating";
    public static final String NEW_SECURITY_REVIEW_RATING = "new_security_review_rating";
    public static final String SECURITY_HOTSPOTS_RATING = "security_review_rating";
    public static final String SIZE_RATING = "size_rating";
    public static final String RELIABILITY_RATING = "reliability_rating";
    public static final String SQALE_RATING = "sqale_rating";
    public static final String DUPLICATED_LINES_RATING = "duplicated_lines_rating";
    public static final String SECURITY_RATING = "security_rating";

    /**
     * Metric keys whose values are rating scores. The builders check this list first, so a key
     * found here is formatted as a rating even if it also appears in the percentage list.
     */
    protected static final List<String> RATING_METRICS_LIST = Arrays.asList(
            SECURITY_REVIEW_RATING,         //security_review_rating
            NEW_SECURITY_REVIEW_RATING,     //new_security_review_rating
            SECURITY_HOTSPOTS_RATING,       //security_review_rating
            SIZE_RATING,                    //size_rating
            RELIABILITY_RATING,             //reliability_rating
            SQALE_RATING,                   //sqale_rating
            SECURITY_RATING,                //security_rating
            DUPLICATED_LINES_RATING,        //duplicated_lines_rating
            "new_security_rating",
            "new_reliability_rating",
            "new_maintainability_rating");

    /**
     * Labels written into each condition's type field so a template can tell how the value was
     * formatted; the placeholder row uses "-" instead.
     */
    public static final String PERCENTAGE_STRING = "PERCENTAGE";
    public static final String NUMBER_STRING = "NUMBER";
    public static final String RATING_STRING = "RATING";
    public static final String DUPLICATED_LINES_DENSITY_KEY = "duplicated_lines_density";
    public static final String DUPLICATED_LINES_DENSITY_VALUE_KEY = "duplicated_lines_density_value";
    public static final String DUPLICATED_LINES_REST_DENSITY_KEY = "duplicated_lines_density_rest";
    public static final String COVERAGE_KEY = "coverage";
    public static final String COVERAGE_VALUE_KEY = "coverage_value";
    public static final String COVERAGE_REST_KEY = "coverage_rest";
    /**
     * Metric keys formatted as percentages; this list is wrapped as unmodifiable, so any attempt
     * to change it throws at runtime.
     */
    private static final List<String> PERCENTAGE_METRICS_LIST = Collections.unmodifiableList(Arrays.asList(
            DUPLICATED_LINES_DENSITY_KEY,                   //duplicated_lines_density
            DUPLICATED_LINES_DENSITY_VALUE_KEY,             //duplicated_lines_density_value
            DUPLICATED_LINES_REST_DENSITY_KEY,              //duplicated_lines_density_rest
            COVERAGE_KEY,                                   //coverage
            COVERAGE_VALUE_KEY,                             //coverage_value
            COVERAGE_REST_KEY,                              //coverage_rest
            "new_coverage",
            "new_it_coverage",
            "new_duplicated_lines_density"
    ));

    /**
     * Converts the conditions of a project status into report rows, formatting each value for the
     * given locale. A null status, or a status without conditions, gives one placeholder row.
     * Unlike the other two builders, nothing here is caught, so a value that Double.parseDouble
     * rejects stops the whole call.
     */
    public static List<OdtQualityGateCondition> getQualityGateConditions
            (Qualitygates.ProjectStatusResponse.ProjectStatus projectStatus, ResourceBundle bundle, Locale locale) {
        List<OdtQualityGateCondition> conditionList = new ArrayList<>();
        // The locale only sets the decimal and grouping symbols, so 85.456 formats as "85.46" for
        // Locale.US and as "85,46" for Locale.GERMANY.
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);

        if (projectStatus != null) {
            projectStatus.getConditionsList().forEach(c -> {
                OdtQualityGateCondition condition = new OdtQualityGateCondition(bundle);

                // A missing actual value or threshold, as judged by ParamUtils.hasValue, becomes
                // "0", so parsing always receives some text and a missing threshold shows as 0.
                String value = ParamUtils.hasValue(c.getActualValue()) ? c.getActualValue() : "0";
                String threshold = ParamUtils.hasValue(c.getErrorThreshold()) ? c.getErrorThreshold() : "0";
                String convertedValue;
                String convertedThreshold;

                if (RATING_METRICS_LIST.contains(c.getMetricKey())) {
                    // ".0" is appended before calling FormatUtils.toRating, so a stored rating "2"
                    // is passed on as "2.0".
                    convertedValue = FormatUtils.toRating(value + ".0");
                    convertedThreshold = FormatUtils.toRating(threshold + ".0");
                    condition.setType(RATING_STRING);
                } else if (PERCENTAGE_METRICS_LIST.contains(c.getMetricKey())) {
                    // "#.##" keeps at most two fraction digits and drops trailing zeros, so 85.456
                    // becomes "85.46" and 80.0 becomes "80".
                    DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);
                    convertedValue = df.format(Double.parseDouble(value)) + "%";
                    // The threshold is not parsed or reformatted, only suffixed, so a stored "80"
                    // shows as "80%" and "80.5" keeps its dot in every locale.
                    convertedThreshold = threshold + "%";
                    condition.setType(PERCENTAGE_STRING);
                } else {
                    DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);
                    convertedValue = df.format(Double.parseDouble(value));
                    convertedThreshold = threshold;
                    condition.setType(NUMBER_STRING);
                }

                // The message field receives the raw metric key, not a translated label.
                condition.setMessage(c.getMetricKey());
                condition.setValue(convertedValue);
                // Status and comparator are written as the enum constant names from the web
                // service response.
                condition.setStatus(c.getStatus().name());
                condition.setComparator(c.getComparator().name());
                condition.setThreshold(convertedThreshold);
                conditionList.add(condition);
            });
        }

        // An empty list is replaced by a single row of dashes, so a template table always has at
        // least one row to fill.
        if (conditionList.isEmpty()) {
            conditionList.add(createEmptyQualityGateCondition(bundle));
        }

        return conditionList;
    }

    /**
     * Builds report rows from the conditions carried by a post-task quality gate, with the same
     * three formatting branches as getQualityGateConditions. Each condition is converted inside
     * its own try block: a failing one is logged and skipped while the rest are still added. The
     * collection itself must not be null.
     */
    public static List<OdtQualityGateCondition> getPostTaskQualityGateConditions(
            Collection<QualityGate.Condition> conditionsResponse, ResourceBundle bundle, Locale locale) {

        List<OdtQualityGateCondition> conditionList = new ArrayList<>();
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);

        // The try is inside the lambda, so one exception, such as a NumberFormatException from a
        // non-numeric value, drops only that condition. If all of them fail, the placeholder row
        // is added below.
        conditionsResponse.forEach(c -> {
            try {

                OdtQualityGateCondition condition = new OdtQualityGateCondition(bundle);

                String value = ParamUtils.hasValue(c.getValue()) ? c.getValue() : "0";
                String threshold = ParamUtils.hasValue(c.getErrorThreshold()) ? c.getErrorThreshold() : "0";
                String convertedValue;
                String convertedThreshold;

                if (RATING_METRICS_LIST.contains(c.getMetricKey())) {
                    convertedValue = FormatUtils.toRating(value + ".0");
                    convertedThreshold = FormatUtils.toRating(threshold + ".0");
                    condition.setType(RATING_STRING);
                } else if (PERCENTAGE_METRICS_LIST.contains(c.getMetricKey())) {
                    DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);
                    convertedValue = df.format(Double.parseDouble(value)) + "%";
                    convertedThreshold = threshold + "%";
                    condition.setType(PERCENTAGE_STRING);
                } else {
                    DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);
                    convertedValue = df.format(Double.parseDouble(value));
                    convertedThreshold = threshold;
                    condition.setType(NUMBER_STRING);
                }

                // A condition without an operator gets the comparator text "NONE" instead of
                // causing a NullPointerException.
                String operatorString = c.getOperator() == null ? "NONE" : c.getOperator().name();

                condition.setMessage(c.getMetricKey());
                condition.setValue(convertedValue);
                condition.setStatus(c.getStatus().name());
                condition.setComparator(operatorString);
                condition.setThreshold(convertedThreshold);
                conditionList.add(condition);

            } catch (Exception e) {
                // Only the exception message is logged, not the stack trace, and the condition is
                // left out of the result.
                LOGGER.warn("An error occurred getting condition, reason: {}", e.getMessage());
            }
        });

        if (conditionList.isEmpty()) {
            conditionList.add(createEmptyQualityGateCondition(bundle));
        }

        return conditionList;
    }

    /**
     * Builds report rows from a list of project status conditions. It matches
     * getQualityGateConditions except that the caller passes the list directly and each condition
     * is isolated in a try block, so one bad value is logged and skipped instead of ending the
     * call.
     */
    public static List<OdtQualityGateCondition> getProjectStatusResponseConditions(
            List<Qualitygates.ProjectStatusResponse.Condition> conditionsResponse,
            ResourceBundle bundle, Locale locale) {

        List<OdtQualityGateCondition> conditionList = new ArrayList<>();
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);

        conditionsResponse.forEach(c -> {
            try {

                OdtQualityGateCondition condition = new OdtQualityGateCondition(bundle);

                String value = ParamUtils.hasValue(c.getActualValue()) ? c.getActualValue() : "0";
                String threshold = ParamUtils.hasValue(c.getErrorThreshold()) ? c.getErrorThreshold() : "0";
                String convertedValue;
                String convertedThreshold;

                if (RATING_METRICS_LIST.contains(c.getMetricKey())) {
                    convertedValue = FormatUtils.toRating(value + ".0");
                    convertedThreshold = FormatUtils.toRating(threshold + ".0");
                    condition.setType(RATING_STRING);
                } else if (PERCENTAGE_METRICS_LIST.contains(c.getMetricKey())) {
                    DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);
                    convertedValue = df.format(Double.parseDouble(value)) + "%";
                    convertedThreshold = threshold + "%";
                    condition.setType(PERCENTAGE_STRING);
                } else {
                    DecimalFormat df = new DecimalFormat("#.##", decimalFormatSymbols);
                    convertedValue = df.format(Double.parseDouble(value));
                    convertedThreshold = threshold;
                    condition.setType(NUMBER_STRING);
                }

                // The comparator is read without a null check; any exception it raises is caught
                // below and only this condition is dropped.
                String operatorString = c.getComparator().name();

                condition.setMessage(c.getMetricKey());
                condition.setValue(convertedValue);
                condition.setStatus(c.getStatus().name());
                condition.setComparator(operatorString);
                condition.setThreshold(convertedThreshold);
                conditionList.add(condition);

            } catch (Exception e) {
                // The log text names the project status source so it can be told apart from the
                // post-task builder's warning.
                LOGGER.warn("An error occurred getting condition from project status, reason: {}", e.getMessage());
            }
        });

        if (conditionList.isEmpty()) {
            conditionList.add(createEmptyQualityGateCondition(bundle));
        }

        return conditionList;
    }

    /**
     * Builds the placeholder row with "-" in every field, including the type, so it matches none
     * of the three type labels.
     */
    private static OdtQualityGateCondition createEmptyQualityGateCondition(ResourceBundle bundle) {
        OdtQualityGateCondition condition = new OdtQualityGateCondition(bundle);
        final String DEFAULT_STRING = "-";

        condition.setMessage(DEFAULT_STRING);
        condition.setValue(DEFAULT_STRING);
        condition.setComparator(DEFAULT_STRING);
        condition.setThreshold(DEFAULT_STRING);
        condition.setStatus(DEFAULT_STRING);
        condition.setType(DEFAULT_STRING);

        return condition;
    }

    /**
     * True when the rule key appears in any of the five code smell severity maps of the breakdown;
     * a rule missing from all of them, including one that appears only under bugs or
     * vulnerabilities, gives false.
     */
    public static boolean isCodeSmellRule(SonarQubeIssuesBreakdown issuesBreakdown, String rule) {
        return issuesBreakdown.getBlockerCodeSmellsRules().containsKey(rule) ||
                issuesBreakdown.getCriticalCodeSmellsRules().containsKey(rule) ||
                issuesBreakdown.getMajorCodeSmellsRules().containsKey(rule) ||
                issuesBreakdown.getMinorCodeSmellsRules().containsKey(rule) ||
                issuesBreakdown.getInfoCodeSmellsRules().containsKey(rule);
    }

    /**
     * Same five-severity lookup as isCodeSmellRule, over the vulnerability maps.
     */
    public static boolean isVulnerabilityRule(SonarQubeIssuesBreakdown issuesBreakdown, String rule) {
        return issuesBreakdown.getBlockerVulnerabilitiesRules().containsKey(rule) ||
                issuesBreakdown.getCriticalVulnerabilitiesRules().containsKey(rule) ||
                issuesBreakdown.getMajorVulnerabilitiesRules().containsKey(rule) ||
                issuesBreakdown.getMinorVulnerabilitiesRules().containsKey(rule) ||
                issuesBreakdown.getInfoVulnerabilitiesRules().containsKey(rule);
    }

    /**
     * Same five-severity lookup as isCodeSmellRule, over the bug maps.
     */
    public static boolean isBugRule(SonarQubeIssuesBreakdown issuesBreakdown, String rule) {
        return issuesBreakdown.getBlockerBugsRules().containsKey(rule) ||
                issuesBreakdown.getCriticalBugsRules().containsKey(rule) ||
                issuesBreakdown.getMajorBugsRules().containsKey(rule) ||
                issuesBreakdown.getMinorBugsRules().containsKey(rule) ||
                issuesBreakdown.getInfoBugsRules().containsKey(rule);
    }

    /**
     * Maps a gate status to display text. Comparing from the constant side makes a null status
     * safe: "OK" gives "PASSED", "NONE" gives "NOT COMPUTED", and everything else gives "FAILED",
     * including null and any other status text.
     */
    public static String getQualityGateStatus(String status) {
        String result;
        String okStatus = "OK";
        String noneStatus = "NONE";

        if (okStatus.equals(status)) {
            result = "PASSED";
        } else if (noneStatus.equals(status)) {
            result = "NOT COMPUTED";
        } else {
            result = "FAILED"; //show failed
        }
        return result;
    }

    /**
     * Reads the template URL setting for the component's qualifier. Projects use the two-argument
     * settings lookup, while applications and portfolios pass their qualifier so the lookup can
     * resolve that kind of component.
     */
    public static String getTemplateUrl(String projectKey, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifier) {
        String templateUrl;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String projectTemplateKey = "zalrolinReport.template_url";
            templateUrl = settingsManager.get(projectKey, projectTemplateKey);
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String appTemplateKey = "zalrolinReport.app.template_url";
            templateUrl = settingsManager.get(projectKey, appTemplateKey, SonarQubeQualifier.APPLICATION);
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String portfolioTemplateKey = "zalrolinReport.portfolio.template_url";
            templateUrl = settingsManager.get(projectKey, portfolioTemplateKey, SonarQubeQualifier.PORTFOLIO);
        } else {
            // A null or unrecognised qualifier gives an empty URL, which getTemplateInputStream
            // turns into the bundled default template.
            templateUrl = "";
        }

        return templateUrl;
    }

    /**
     * Reads the custom ODT report switch for the qualifier. Like every boolean reader below, it
     * relies on Boolean.parseBoolean, which returns true only for "true" in any letter case, so an
     * unset setting (null) or any other text means off.
     */
    public static boolean isEnableOdtCustomReport(String projectKey, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifier) {
        boolean enableOdtCustomReport;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String key = "zalrolinReport.odt.enabled";
            // Boolean.parseBoolean never throws, so a malformed stored value quietly counts as
            // false.
            enableOdtCustomReport = Boolean.parseBoolean(settingsManager.get(projectKey, key));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String key = "zalrolinReport.odt.app.enabled";
            enableOdtCustomReport = Boolean.parseBoolean(settingsManager.get(projectKey, key, SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String key = "zalrolinReport.odt.portfolio.enabled";
            enableOdtCustomReport = Boolean.parseBoolean(settingsManager.get(projectKey, key, SonarQubeQualifier.PORTFOLIO));
        } else {
            //default false
            enableOdtCustomReport = false;
        }

        return enableOdtCustomReport;
    }

    /**
     * Reads the full issues PDF switch per qualifier, following the pattern of
     * isEnableOdtCustomReport; an unknown qualifier gives false.
     */
    public static boolean isEnablePdfIssuesFull(String projectKey, SonarQubeSettingsManager settingsManager,
                                                SonarQubeQualifier qualifier) {
        boolean enablePdfIssuesFull;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.issues.full.enabled";
            enablePdfIssuesFull = Boolean.parseBoolean(settingsManager.get(projectKey, key));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.app.issues.full.enabled";
            enablePdfIssuesFull = Boolean.parseBoolean(settingsManager.get(projectKey, key, SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.portfolio.issues.full.enabled";
            enablePdfIssuesFull = Boolean.parseBoolean(settingsManager.get(projectKey, key, SonarQubeQualifier.PORTFOLIO));
        } else {
            //default false
            enablePdfIssuesFull = false;
        }

        return enablePdfIssuesFull;
    }

    /**
     * Reads the issues summary PDF switch per qualifier, following the same pattern; an unknown
     * qualifier gives false.
     */
    public static boolean isEnablePdfIssuesSummary(String projectKey, SonarQubeSettingsManager settingsManager,
                                                   SonarQubeQualifier qualifier) {
        boolean enablePdfIssuesSummary;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.issues.summary.enabled";
            enablePdfIssuesSummary = Boolean.parseBoolean(settingsManager.get(projectKey, key));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.app.issues.summary.enabled";
            enablePdfIssuesSummary = Boolean.parseBoolean(settingsManager.get(projectKey, key, SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.portfolio.issues.summary.enabled";
            enablePdfIssuesSummary = Boolean.parseBoolean(settingsManager.get(projectKey, key, SonarQubeQualifier.PORTFOLIO));
        } else {
            //default false
            enablePdfIssuesSummary = false;
        }

        return enablePdfIssuesSummary;
    }

    /**
     * Reads the executive summary PDF switch per qualifier; an unknown qualifier gives false.
     */
    public static boolean isEnablePdfExecutive(String projectKey, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifier) {
        boolean enablePdfSummary;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.summary.enabled";
            enablePdfSummary = Boolean.parseBoolean(settingsManager.get(projectKey, key));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.app.summary.enabled";
            enablePdfSummary = Boolean.parseBoolean(settingsManager.get(projectKey, key, SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.portfolio.summary.enabled";
            enablePdfSummary = Boolean.parseBoolean(settingsManager.get(projectKey, key, SonarQubeQualifier.PORTFOLIO));
        } else {
            //default false
            enablePdfSummary = false;
        }

        return enablePdfSummary;
    }

    /**
     * Reads the XLSX report switch per qualifier; an unknown qualifier gives false.
     */
    public static boolean isEnableXlsxReport(String projectKey, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifier) {
        boolean enableXlsx;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String key = "zalrolinReport.xlsx.summary.enabled";
            enableXlsx = Boolean.parseBoolean(settingsManager.get(projectKey, key));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String key = "zalrolinReport.xlsx.app.summary.enabled";
            enableXlsx = Boolean.parseBoolean(settingsManager.get(projectKey, key, SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String key = "zalrolinReport.xlsx.portfolio.summary.enabled";
            enableXlsx = Boolean.parseBoolean(settingsManager.get(projectKey, key, SonarQubeQualifier.PORTFOLIO));
        } else {
            //default false
            enableXlsx = false;
        }

        return enableXlsx;
    }


    /**
     * Return true if the Quality Gate section is disabled for the given qualifier
     *
     * @param projectKey The PROJECT KEY
     * @return Return true if the Quality Gate section is disabled for the given qualifier
     */
    public static boolean isQualityGateSectionDisabled(String projectKey, SonarQubeSettingsManager settingsManager,
                                                       SonarQubeQualifier qualifier) {
        boolean disableQualityGateSection;

        // For a known qualifier, an unset setting parses as false, so the section is shown. Only
        // an unrecognised or null qualifier falls to the true default and hides it.
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String projectTemplateKey = "zalrolinReport.pdf.qualitygate.disable";
            disableQualityGateSection = Boolean.parseBoolean(settingsManager.get(projectKey, projectTemplateKey));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String applicationQualityGateSectionDisableKey = "zalrolinReport.pdf.app.qualitygate.disable";
            disableQualityGateSection = Boolean.parseBoolean(settingsManager.get(projectKey, applicationQualityGateSectionDisableKey,
                    SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String portfolioQualityGateSectionDisableKey = "zalrolinReport.pdf.portfolio.qualitygate.disable";
            disableQualityGateSection = Boolean.parseBoolean(settingsManager.get(projectKey, portfolioQualityGateSectionDisableKey,
                    SonarQubeQualifier.PORTFOLIO));
        } else {
            //default true
            disableQualityGateSection = true;
        }

        return disableQualityGateSection;
    }

    /**
     * Reads the issues breakdown disable flag per qualifier. As with the quality gate flag, an
     * unset setting keeps the section and an unknown qualifier hides it.
     */
    public static boolean isIssuesBreakdownSectionDisabled(String projectKey, SonarQubeSettingsManager settingsManager,
                                                           SonarQubeQualifier qualifier) {
        boolean disableIssueSummaryBreakdownSection;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String projectIssuesSummaryBreakdownKey = "zalrolinReport.pdf.issuessummarybreakdown.disable";
            disableIssueSummaryBreakdownSection = Boolean.parseBoolean(settingsManager.get(projectKey, projectIssuesSummaryBreakdownKey));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String applicationIssuesSummaryBreakdownKey = "zalrolinReport.pdf.app.issuessummarybreakdown.disable";
            disableIssueSummaryBreakdownSection = Boolean.parseBoolean(settingsManager.get(projectKey, applicationIssuesSummaryBreakdownKey,
                    SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String portfolioIssuesSummaryBreakdownKey = "zalrolinReport.pdf.portfolio.issuessummarybreakdown.disable";
            disableIssueSummaryBreakdownSection = Boolean.parseBoolean(settingsManager.get(projectKey, portfolioIssuesSummaryBreakdownKey,
                    SonarQubeQualifier.PORTFOLIO));
        } else {
            //default true
            disableIssueSummaryBreakdownSection = true;
        }

        return disableIssueSummaryBreakdownSection;
    }

    /**
     * Reads the coverage disable flag per qualifier, with the same defaults: unset means the
     * section is shown, and an unknown qualifier means it is hidden.
     */
    public static boolean isCoverageSectionDisabled(String projectKey, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifier) {
        boolean disableCoverageSection;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String projectTestCoverageKey = "zalrolinReport.pdf.coverage.disable";
            disableCoverageSection = Boolean.parseBoolean(settingsManager.get(projectKey, projectTestCoverageKey));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String applicationTestCoverageKey = "zalrolinReport.pdf.app.coverage.disable";
            disableCoverageSection = Boolean.parseBoolean(settingsManager.get(projectKey, applicationTestCoverageKey, SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String portfolioTestCoverageKey = "zalrolinReport.pdf.portfolio.coverage.disable";
            disableCoverageSection = Boolean.parseBoolean(settingsManager.get(projectKey, portfolioTestCoverageKey, SonarQubeQualifier.PORTFOLIO));
        } else {
            //default true
            disableCoverageSection = true;
        }

        return disableCoverageSection;
    }

    /**
     * Fills an ErrorResponse and logs all four fields at error level before returning it. The
     * result is meant to be passed to setErrorResponse, which sends it with status 500.
     */
    public static ErrorResponse getErrorResponse(String errorType, String errorMessage, String errorStep, String errorReason) {
        ErrorResponse errorResponse = new ErrorResponse();
        errorResponse.setErrorType(errorType);
        errorResponse.setMessage(errorMessage);
        errorResponse.setStep(errorStep);
        errorResponse.setReason(errorReason);

        LOGGER.error("An error occurred, error type: {}, error message: {}, error step: {}, error reason: {}",
                errorType, errorMessage, errorStep, errorReason);

        return errorResponse;
    }

    /**
     * Reads the activity section switch per qualifier; unlike the disable flags, both an unset
     * setting and an unknown qualifier give false, so the section stays off.
     */
    public static boolean isEnabledActivitySection(String projectKey, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifier) {
        boolean enabledActivitySection;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String projectActivitySectionEnabledKey = "zalrolinReport.pdf.activity.section.enabled";
            enabledActivitySection = Boolean.parseBoolean(settingsManager.get(projectKey, projectActivitySectionEnabledKey));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String applicationActivitySectionEnabledKey = "zalrolinReport.pdf.app.activity.section.enabled";
            enabledActivitySection = Boolean.parseBoolean(settingsManager.get(projectKey, applicationActivitySectionEnabledKey,
                    SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String portfolioCoverageSectionEnabledKey = "zalrolinReport.pdf.portfolio.activity.section.enabled";
            enabledActivitySection = Boolean.parseBoolean(settingsManager.get(projectKey, portfolioCoverageSectionEnabledKey,
                    SonarQubeQualifier.PORTFOLIO));
        } else {
            //default false
            enabledActivitySection = false;
        }

        return enabledActivitySection;
    }

    /**
     * Reads the bugs section switch per qualifier; an unset value or an unknown qualifier gives
     * false.
     */
    public static boolean isEnabledBugs(String projectKey, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifier) {
        boolean isEnabled;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.bugs.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.bugs.app.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key,
                    SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.bugs.portfolio.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key,
                    SonarQubeQualifier.PORTFOLIO));
        } else {
            //default false
            isEnabled = false;
        }

        return isEnabled;
    }

    /**
     * Reads the code smells section switch per qualifier; an unset value or an unknown qualifier
     * gives false.
     */
    public static boolean isEnabledCodeSmells(String projectKey, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifier) {
        boolean isEnabled;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.code.smells.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.code.smells.app.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key,
                    SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.code.smells.portfolio.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key,
                    SonarQubeQualifier.PORTFOLIO));
        } else {
            //default false
            isEnabled = false;
        }

        return isEnabled;
    }

    /**
     * Reads the vulnerabilities section switch per qualifier; an unset value or an unknown
     * qualifier gives false.
     */
    public static boolean isEnabledVulnerabilities(String projectKey, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifier) {
        boolean isEnabled;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.vulnerabilities.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.vulnerabilities.app.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key,
                    SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.vulnerabilities.portfolio.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key,
                    SonarQubeQualifier.PORTFOLIO));
        } else {
            //default false
            isEnabled = false;
        }

        return isEnabled;
    }

    /**
     * Reads the security hotspots section switch per qualifier; an unset value or an unknown
     * qualifier gives false.
     */
    public static boolean isEnabledSecurityHotspots(String projectKey, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifier) {
        boolean isEnabled;

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.security.hotspots.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key));
        } else if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.security.hotspots.app.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key,
                    SonarQubeQualifier.APPLICATION));
        } else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            final String key = "zalrolinReport.pdf.security.hotspots.portfolio.enabled";
            isEnabled = Boolean.parseBoolean(settingsManager.get(projectKey, key,
                    SonarQubeQualifier.PORTFOLIO));
        } else {
            //default false
            isEnabled = false;
        }

        return isEnabled;
    }
}
