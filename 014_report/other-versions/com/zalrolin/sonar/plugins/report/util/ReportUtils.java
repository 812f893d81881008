package com.zalrolin.sonar.plugins.report.util;

import com.zalrolin.sonar.plugins.report.model.ErrorResponse;
import com.zalrolin.sonar.plugins.report.model.OdtQualityGateCondition;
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
import java.util.Optional;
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
 * Static helpers for the report plugin: template loading, quality gate formatting and
 * per-qualifier setting lookups. The class is not instantiable and holds one shared WsClient.
 */
public final class ReportUtils {

    private static final String URL_COULD_NOT_BE_OPENED = "URL %s could not be opened.";
    private static final String MALFORMED_TEMPLATE_URL = "Template file url %s is malformed. Using default...";
    private static final String ILLEGAL_ARGUMENT = "The path %s is incorrect. Using default...";

    private static final String DEFAULT_TEMPLATE_PATH_IN_JAR = "/static/templates/default-template.odt";

    public static final String SECURITY_REVIEW_RATING = "security_review_rating";
    public static final String NEW_SECURITY_REVIEW_RATING = "new_security_review_rating";
    public static final String SECURITY_HOTSPOTS_RATING = "security_review_rating";
    public static final String SIZE_RATING = "size_rating";

    public static final String RELIABILITY_RATING = "reliability_rating";
    public static final String SQALE_RATING = "sqale_rating";

    public static final String DUPLICATED_LINES_RATING = "duplicated_lines_rating";


    public static final String SECURITY_RATING = "security_rating";

    /**
     * Membership in this list selects rating formatting in both quality gate converters.
     * Arrays.asList gives a fixed-size list shared by all callers.
     */
    protected static final List<String> RATING_METRICS_LIST = Arrays.asList(SECURITY_REVIEW_RATING,
            NEW_SECURITY_REVIEW_RATING, SECURITY_HOTSPOTS_RATING, SIZE_RATING, RELIABILITY_RATING, SQALE_RATING, SECURITY_RATING,
            DUPLICATED_LINES_RATING, "new_security_rating", "new_reliability_rating", "new_maintainability_rating");

    public static final String DUPLICATED_LINES_DENSITY_KEY = "duplicated_lines_density";
    public static final String DUPLICATED_LINES_DENSITY_VALUE_KEY = "duplicated_lines_density_value";
    public static final String DUPLICATED_LINES_REST_DENSITY_KEY = "duplicated_lines_density_rest";
    public static final String COVERAGE_KEY = "coverage";
    public static final String COVERAGE_VALUE_KEY = "coverage_value";
    public static final String COVERAGE_REST_KEY = "coverage_rest";

    /**
     * Keys here get two-decimal formatting and a "%" suffix. The list is wrapped as unmodifiable.
     */
    private static final List<String> PERCENTAGE_METRICS_LIST = Collections.unmodifiableList(Arrays.asList(DUPLICATED_LINES_DENSITY_KEY,
            DUPLICATED_LINES_DENSITY_VALUE_KEY, DUPLICATED_LINES_REST_DENSITY_KEY, COVERAGE_KEY, COVERAGE_VALUE_KEY, 
            COVERAGE_REST_KEY, "new_coverage", "new_it_coverage", "new_duplicated_lines_density"));

    /**
     * Created once, from the local connector of the first request passed to getWsClient. Every
     * later call reuses that instance.
     */
    private static WsClient wsClientInstance;

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportUtils.class);

    private ReportUtils() {
    }

    /**
     * Gets an InputStream from a ODT template file url
     *
     * @param url Template file url
     * @return InputStream
     */
    public static InputStream getTemplateInputStream(final String url) {
        // The caller owns the returned stream and must close it. Every failure path yields the
        // bundled template, which can itself be null.
        InputStream inputStream;

        // A null or empty url goes straight to the bundled template without logging anything.
        if (url != null && !url.isEmpty()) {
            try {
                // Any scheme with an installed URL handler is accepted, e.g. file: or http:. A
                // string with no recognised scheme ends in the MalformedURLException branch.
                final URL templateUrl = new URL(url);
                inputStream = templateUrl.openStream();
            } catch (MalformedURLException e) {
                LOGGER.warn(String.format(MALFORMED_TEMPLATE_URL, url));
                inputStream = getDefaultTemplate();
            } catch (IOException e) {
                LOGGER.warn(String.format(URL_COULD_NOT_BE_OPENED, url), e);
                inputStream = getDefaultTemplate();
            } catch (IllegalArgumentException e) {
                LOGGER.warn(String.format(ILLEGAL_ARGUMENT, url), e);
                inputStream = getDefaultTemplate();
            }

        } else {
            inputStream = getDefaultTemplate();
        }

        return inputStream;
    }

    /**
     * Gets default ODT template
     *
     * @return default ODT template input stream
     */
    public static InputStream getDefaultTemplate() {
        // The leading slash makes the path absolute from the classpath root. getResourceAsStream
        // returns null if the resource is not packaged.
        return ReportUtils.class.getResourceAsStream(DEFAULT_TEMPLATE_PATH_IN_JAR);
    }

    /**
     * Fetches the public root URL of the SonarQube instance
     *
     * @param config the SonarQube configuration
     * @return the public root URL string
     */
    public static String getPublicRootUrl(final Configuration config) {

        final StringBuilder publicRootUrl = new StringBuilder();

        final String sonarUrlPropKey = "sonar.web.context";

        // When the key is absent the result is the empty string. When it is present without a
        // value, orElse also gives "".
        if (config.hasKey(sonarUrlPropKey)) {
            final Optional<String> prefixOpt = config.get(sonarUrlPropKey);
            final String prefixValue = prefixOpt.orElse("");
            // All trailing slashes are stripped, e.g. "/sonar//" becomes "/sonar" and "/" becomes
            // "". The result is only the context path, with no scheme or host.
            publicRootUrl.append(prefixValue.replaceFirst("(\\/+)$", ""));
        }

        if (publicRootUrl.toString().endsWith("/")) {
            publicRootUrl.setLength(publicRootUrl.length() - 1);
        }

        return publicRootUrl.toString();
    }

    /**
     * Gets the WS client instance
     *
     * @return {@link WsClient} instance
     */
    public static WsClient getWsClient(final Request request) {
        // Only the first call builds the client. Later calls ignore their request argument and get
        // the client bound to the first request's connector.
        if (wsClientInstance == null) {
            wsClientInstance = WsClientFactories.getLocal().newClient(request.localConnector());
        }
        return wsClientInstance;
    }

    /**
     * Sets a 500 http error response
     *
     * @param response The server response
     * @param errorResponse The custom error response to return
     */
    public static void setErrorResponse(final Response response, final ErrorResponse errorResponse) {
        // Status and media type are set before the output stream is opened for the body.
        response.stream().setStatus(500);
        response.stream().setMediaType("application/json");
        // A PrintWriter over a raw stream encodes with the platform default charset.
        final PrintWriter writer = new PrintWriter(response.stream().output());
        writer.print(new Gson().toJson(errorResponse));
        // Closing the writer also closes the response output, so nothing more can be written to
        // this response afterwards.
        writer.close();
    }

    /**
     * Gets the quality gate conditions from a {@link Qualitygates.ProjectStatusResponse.ProjectStatus}
     *
     * @param qualityGateStatus {@link Qualitygates.ProjectStatusResponse.ProjectStatus}
     * @param messages i18n {@link ResourceBundle}
     * @param locale the user locale
     * @return OdtQualityGateCondition objects list
     */
    public static List<OdtQualityGateCondition> getQualityGateConditions(final Qualitygates.ProjectStatusResponse.ProjectStatus qualityGateStatus,
            final ResourceBundle messages, final Locale locale) {

        final List<OdtQualityGateCondition> result = new ArrayList<>();
        final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);

        // A null status skips conversion, so the result is just the placeholder row added below.
        if (qualityGateStatus != null) {

            qualityGateStatus.getConditionsList().forEach(condition -> {
                final OdtQualityGateCondition odtCondition = new OdtQualityGateCondition(messages);
                // A missing actual value or threshold is replaced with "0", so the formatting
                // below always has a number to work on.
                final String value = ParamUtils.hasValue(condition.getActualValue()) ? condition.getActualValue() : "0";
                final String threshold = ParamUtils.hasValue(condition.getErrorThreshold()) ? condition.getErrorThreshold() : "0";
                String conditionValue;
                String conditionThreshold;
                // The rating check runs before the percentage check, so a key in both lists is
                // shown as a rating. Keys in neither list fall through to NUMBER.
                if (RATING_METRICS_LIST.contains(condition.getMetricKey())) {
                    // The rating helper receives the raw value with ".0" appended, e.g. "2" is
                    // passed as "2.0".
                    conditionValue = FormatUtils.toRating(value + ".0");
                    conditionThreshold = FormatUtils.toRating(threshold + ".0");
                    odtCondition.setType("RATING");
                } else if (PERCENTAGE_METRICS_LIST.contains(condition.getMetricKey())) {
                    // The value gets at most two decimals and the locale's decimal separator, e.g.
                    // 85.456 becomes "85.46" ("85,46" in a German locale), then "%". The threshold
                    // is not parsed or localized: "80" simply becomes "80%".
                    conditionValue = new DecimalFormat("#.##", symbols).format(Double.parseDouble(value)) + "%";
                    conditionThreshold = threshold + "%";
                    odtCondition.setType("PERCENTAGE");
                } else {
                    // Double.parseDouble throws NumberFormatException for a non-numeric value.
                    // Nothing in this method catches it, so one such condition makes the whole
                    // call fail. The rating branch does not parse the value.
                    conditionValue = new DecimalFormat("#.##", symbols).format(Double.parseDouble(value));
                    conditionThreshold = threshold;
                    odtCondition.setType("NUMBER");
                }
                odtCondition.setMessage(condition.getMetricKey());
                odtCondition.setValue(conditionValue);
                odtCondition.setStatus(condition.getStatus().name());
                odtCondition.setComparator(condition.getComparator().name());
                odtCondition.setThreshold(conditionThreshold);
                result.add(odtCondition);
            });

        }

        // Callers always receive at least one element. With no conditions, a single row of "-"
        // values is returned.
        if (result.isEmpty()) {
            result.add(createEmptyQualityGateCondition(messages));
        }

        return result;
    }

    /**
     * Gets the quality gate conditions from a list of {@link QualityGate.Condition}
     * Used from postTask part
     *
     * @param qualityGateStatus list of {@link QualityGate.Condition}
     * @param messages i18n {@link ResourceBundle}
     * @param locale the user locale
     * @return OdtQualityGateCondition objects list
     */
    public static List<OdtQualityGateCondition> getPostTaskQualityGateConditions(final Collection<QualityGate.Condition> qualityGateStatus,
            final ResourceBundle messages, final Locale locale) {

        final List<OdtQualityGateCondition> result = new ArrayList<>();
        final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);

        // The collection must not be null. Unlike the web service variant, there is no null check
        // before iterating.
        qualityGateStatus.forEach(condition -> {
            // Any exception while converting one condition, such as a non-numeric value, is logged
            // and only that condition is dropped. The remaining conditions are still added.
            try {

                final OdtQualityGateCondition odtCondition = new OdtQualityGateCondition(messages);
                final String value = ParamUtils.hasValue(condition.getValue()) ? condition.getValue() : "0";
                final String threshold = ParamUtils.hasValue(condition.getErrorThreshold()) ? condition.getErrorThreshold() : "0";
                String conditionValue;
                String conditionThreshold;
                if (RATING_METRICS_LIST.contains(condition.getMetricKey())) {
                    conditionValue = FormatUtils.toRating(value + ".0");
                    conditionThreshold = FormatUtils.toRating(threshold + ".0");
                    odtCondition.setType("RATING");
                } else if (PERCENTAGE_METRICS_LIST.contains(condition.getMetricKey())) {
                    conditionValue = new DecimalFormat("#.##", symbols).format(Double.parseDouble(value)) + "%";
                    conditionThreshold = threshold + "%";
                    odtCondition.setType("PERCENTAGE");
                } else {
                    conditionValue = new DecimalFormat("#.##", symbols).format(Double.parseDouble(value));
                    conditionThreshold = threshold;
                    odtCondition.setType("NUMBER");
                }

                // A condition without an operator is reported with the comparator "NONE" instead
                // of failing on name().
                final String operator = condition.getOperator() == null ? "NONE" : condition.getOperator().name();

                odtCondition.setMessage(condition.getMetricKey());
                odtCondition.setValue(conditionValue);
                odtCondition.setStatus(condition.getStatus().name());
                odtCondition.setComparator(operator);
                odtCondition.setThreshold(conditionThreshold);
                result.add(odtCondition);
            } catch (Exception ex) {
                // Only the exception message is logged, not the stack trace.
                LOGGER.warn("An error occurred getting condition, reason: {}", ex.getMessage());
            }

        });

        // Same guarantee as the web service variant: the result is never empty.
        if (result.isEmpty()) {
            result.add(createEmptyQualityGateCondition(messages));
        }

        return result;
    }

    /**
     * Placeholder row. Every field is "-", including the type, so it matches none of RATING,
     * PERCENTAGE or NUMBER.
     */
    private static OdtQualityGateCondition createEmptyQualityGateCondition(final ResourceBundle messages) {
        final OdtQualityGateCondition odtCondition = new OdtQualityGateCondition(messages);
        odtCondition.setMessage("-");
        odtCondition.setValue("-");
        odtCondition.setComparator("-");
        odtCondition.setThreshold("-");
        odtCondition.setStatus("-");
        odtCondition.setType("-");
        return odtCondition;
    }

    /**
     * Checks if a rule belongs to one of the Code Smells groups (Blocker, Critical, Major, Minor, Info)  
     *
     * @param issuesBreakdown SonarQube Issues Breakdown class
     * @param ruleKey Name of a rule to search
     * @return true if the rule is found in one of the groups, false otherwise  
    */
    public static boolean isCodeSmellRule(final SonarQubeIssuesBreakdown issuesBreakdown, final String ruleKey) {
        // The severity maps are checked in order, and evaluation stops at the first map that
        // contains the rule key.
        return issuesBreakdown.getBlockerCodeSmellsRules().containsKey(ruleKey) ||
                issuesBreakdown.getCriticalCodeSmellsRules().containsKey(ruleKey) ||
                issuesBreakdown.getMajorCodeSmellsRules().containsKey(ruleKey) ||
                issuesBreakdown.getMinorCodeSmellsRules().containsKey(ruleKey) ||
                issuesBreakdown.getInfoCodeSmellsRules().containsKey(ruleKey);

    }

    /**
     * Checks if a rule belongs to one of the Vulnerabilities groups (Blocker, Critical, Major, Minor, Info)  
     *
     * @param issuesBreakdown SonarQube Issues Breakdown class
     * @param ruleKey Name of a rule to search
     * @return true if the rule is found in one of the groups, false otherwise  
    */
    public static boolean isVulnerabilityRule(final SonarQubeIssuesBreakdown issuesBreakdown, final String ruleKey) {
        return issuesBreakdown.getBlockerVulnerabilitiesRules().containsKey(ruleKey) ||
                issuesBreakdown.getCriticalVulnerabilitiesRules().containsKey(ruleKey) ||
                issuesBreakdown.getMajorVulnerabilitiesRules().containsKey(ruleKey) ||
                issuesBreakdown.getMinorVulnerabilitiesRules().containsKey(ruleKey) ||
                issuesBreakdown.getInfoVulnerabilitiesRules().containsKey(ruleKey);

    }

    /**
     * Checks if a rule belongs to one of the Bugs groups (Blocker, Critical, Major, Minor, Info)  
     *
     * @param issuesBreakdown SonarQube Issues Breakdown class
     * @param ruleKey Name of a rule to search
     * @return true if the rule is found in one of the groups, false otherwise  
    */
    public static boolean isBugRule(final SonarQubeIssuesBreakdown issuesBreakdown, final String ruleKey) {
        return issuesBreakdown.getBlockerBugsRules().containsKey(ruleKey) ||
                issuesBreakdown.getCriticalBugsRules().containsKey(ruleKey) ||
                issuesBreakdown.getMajorBugsRules().containsKey(ruleKey) ||
                issuesBreakdown.getMinorBugsRules().containsKey(ruleKey) ||
                issuesBreakdown.getInfoBugsRules().containsKey(ruleKey);
    }

    /**
     * Replaces the quality gate status with more user friendly messages
     *
     * @param status sonar quality gate status
     * @return the quality gate status with user friendly message
     */
    public static String getQualityGateStatus(final String status) {
        String result;
        // Any status other than "OK" or "NONE", including null and values such as "ERROR", maps to
        // "FAILED".
        if ("OK".equals(status)) {
            result = "PASSED";
        } else if ("NONE".equals(status)) {
            result = "NOT COMPUTED";
        }  else {
            result = "FAILED";
        }
        return result;
    }

    /**
     * Gets the template url from the plugin properties
     * 
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the ODT template url
     */
    public static String getTemplateUrl(final String projectKey, final SonarQubeSettingsManager settingsManager, 
        final SonarQubeQualifier qualifier) {

        // Project settings are read without a qualifier, while applications and portfolios pass
        // theirs. Any other qualifier, or null, gives "". getTemplateInputStream treats that as a
        // request for the bundled template.
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return settingsManager.get(projectKey, "zalrolinReport.template_url");
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return settingsManager.get(projectKey, "zalrolinReport.app.template_url", 
                SonarQubeQualifier.APPLICATION);
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return settingsManager.get(projectKey, "zalrolinReport.portfolio.template_url", 
                SonarQubeQualifier.PORTFOLIO);
        }
        return "";
    }

    /**
     * Checks if is enabled the creation of the ODT custom report
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return ODT report creation enabled or disabled
     */
    public static boolean isEnableOdtCustomReport(final String projectKey, final SonarQubeSettingsManager settingsManager, 
        final SonarQubeQualifier qualifier) {
        // Boolean.parseBoolean returns true only for "true" in any letter case, so an unset (null)
        // or any other value reads as false. The same holds for every flag lookup below.
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, "zalrolinReport.odt.enabled"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, "zalrolinReport.odt.app.enabled",
                SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, "zalrolinReport.odt.portfolio.enabled",
                SonarQubeQualifier.PORTFOLIO));
        }

        // An unrecognised or null qualifier leaves the ODT report disabled.
        return false;
    }

    /**
     * Checks if the full issues section is enabled 
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return full issues section enabled or disabled
     */
    public static boolean isEnablePdfIssuesFull(final String projectKey, final SonarQubeSettingsManager settingsManager, 
        final SonarQubeQualifier qualifier) {
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, "zalrolinReport.pdf.issues.full.enabled"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, "zalrolinReport.pdf.app.issues.full.enabled",
                SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, "zalrolinReport.pdf.portfolio.issues.full.enabled",
                SonarQubeQualifier.PORTFOLIO));
        }

        return false;
    }


    /**
     * Checks if the issues summary section is enabled 
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the issues summary section enabled or disabled
     */
    public static boolean isEnablePdfIssuesSummary(final String projectKey, final SonarQubeSettingsManager settingsManager, 
        final SonarQubeQualifier qualifier) {
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, "zalrolinReport.pdf.issues.summary.enabled"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.app.issues.summary.enabled", SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.portfolio.issues.summary.enabled", SonarQubeQualifier.PORTFOLIO));
        }

        return false;
    }

    /**
     * Checks if only the issues breakdown section is enabled 
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the only issues breakdown section enabled or disabled
     */
    public static boolean isEnabledPdfOnlyIssuesBreakdown(final String projectKey, final SonarQubeSettingsManager settingsManager, 
        final SonarQubeQualifier qualifier) {
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.only.issues.breakdown.enabled"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.app.only.issues.breakdown.enabled", SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.portfolio.only.issues.breakdown.enabled", SonarQubeQualifier.PORTFOLIO));
        }

        return false;
    }

    /**
     * Checks if only the full issues breakdown section is enabled 
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the full issues breakdown section only enabled or disabled
     */
    public static boolean isEnabledPdfOnlyIssuesFullBreakdown(final String projectKey, final SonarQubeSettingsManager settingsManager, 
        final SonarQubeQualifier qualifier) {
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.only.issues.full.breakdown.enabled"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.app.only.issues.full.breakdown.enabled", SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.portfolio.only.issues.full.breakdown.enabled", SonarQubeQualifier.PORTFOLIO));
        }

        return false;
    }

    /**
     * Checks if only the full hotspots breakdown section is enabled 
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the full hotspots breakdown section only enabled or disabled
     */
    public static boolean isEnabledPdfOnlyHotspotsFullBreakdown(final String projectKey, final SonarQubeSettingsManager settingsManager, 
        final SonarQubeQualifier qualifier) {
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.only.hotspots.full.breakdown.enabled"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.app.only.hotspots.full.breakdown.enabled", SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.portfolio.only.hotspots.full.breakdown.enabled", SonarQubeQualifier.PORTFOLIO));
        }

        return false;
    }


    /**
     * Checks if only the hotspots breakdown section is enabled 
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the hotspots breakdown section only enabled or disabled
     */
    public static boolean isEnabledPdfOnlyHotspotsBreakdown(final String projectKey, final SonarQubeSettingsManager settingsManager, 
        final SonarQubeQualifier qualifier) {
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.only.hotspots.breakdown.enabled"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.app.only.hotspots.breakdown.enabled", SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.portfolio.only.hotspots.breakdown.enabled", SonarQubeQualifier.PORTFOLIO));
        }

        return false;
    }

    /**
     * Checks if the executive summary section is enabled 
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the executive summary in the PDF report enabled
     */
    public static boolean isEnablePdfExecutive(final String projectKey, final SonarQubeSettingsManager settingsManager, 
            final SonarQubeQualifier qualifier) {

        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.summary.enabled"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.app.summary.enabled", SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.portfolio.summary.enabled", SonarQubeQualifier.PORTFOLIO));
        }

        return false;

    }

    /**
     * Checks if the xlsx report is enabled 
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the executive summary in the xlsx report enabled or disabled
     */
    public static boolean isEnableXlsxReport(final String projectKey, final SonarQubeSettingsManager settingsManager, 
            final SonarQubeQualifier qualifier) {
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.xlsx.summary.enabled"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.xlsx.app.summary.enabled", SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.xlsx.portfolio.summary.enabled", SonarQubeQualifier.PORTFOLIO));
        }
        return false;
    }

    /**
     * Checks if the quality gate section must be removed
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the quality gate section disabled
     */
    public static boolean isQualityGateSectionDisabled(final String projectKey, final SonarQubeSettingsManager settingsManager, 
            final SonarQubeQualifier qualifier) {
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, "zalrolinReport.pdf.qualitygate.disable"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.app.qualitygate.disable", SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, "zalrolinReport.pdf.portfolio.qualitygate.disable", 
                SonarQubeQualifier.PORTFOLIO));
            
        }
        // An unknown or null qualifier yields true here, so the quality gate section counts as
        // removed. The enable flags do the reverse and fall back to false.
        return true;
    }

    /**
     * Checks if the issues breakdown section must be removed
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the issues breakdown section disabled
     */
    public static boolean isIssuesBreakdownSectionDisabled(final String projectKey, final SonarQubeSettingsManager settingsManager, 
            final SonarQubeQualifier qualifier) {
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.issuessummarybreakdown.disable"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, "zalrolinReport.pdf.app.issuessummarybreakdown.disable", 
                SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.portfolio.issuessummarybreakdown.disable", SonarQubeQualifier.PORTFOLIO));
        }

        // As with the quality gate flag, an unrecognised or null qualifier means the section is
        // removed.
        return true;
    }

    /**
     * Checks if the coverage section must be removed
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the coverage section disabled
     */
    public static boolean isCoverageSectionDisabled(final String projectKey, final SonarQubeSettingsManager settingsManager, 
            final SonarQubeQualifier qualifier) {
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, "zalrolinReport.pdf.coverage.disable"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.app.coverage.disable", SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.portfolio.coverage.disable", SonarQubeQualifier.PORTFOLIO));
        }

        // An unrecognised or null qualifier means the coverage section is removed.
        return true;
    }

    /**
     * Builds an error response and logs it
     *
     * @param errorType the error type string
     * @param message the error message
     * @param step the error step
     * @param reason the error reason
     * @return the error response
     */
    public static ErrorResponse getErrorResponse(final String errorType, final String message, 
        final String step, final String reason) {
        final ErrorResponse errorResponse = new ErrorResponse();
        errorResponse.setErrorType(errorType);
        errorResponse.setMessage(message);
        errorResponse.setStep(step);
        errorResponse.setReason(reason);

        // Every call logs at error level, so building a response is also where the error gets
        // recorded.
        LOGGER.error("An error occurred, error type: {}, error message: {}, error step: {}, error reason: {}",
            errorType, message, step, reason);

        return errorResponse;
    }

    /**
     * Checks if the activity section is enabled  
     *
     * @param projectKey the project key
     * @param settingsManager the SonarQube setting's manager
     * @param qualifier the project component qualifier
     * @return the activity section setting value
     */
    public static boolean isEnabledActivitySection(final String projectKey, final SonarQubeSettingsManager settingsManager, 
        final SonarQubeQualifier qualifier) {
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.activity.section.enabled"));
        }

        if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.app.activity.section.enabled", SonarQubeQualifier.APPLICATION));
        }

        if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
            return Boolean.parseBoolean(settingsManager.get(projectKey, 
                "zalrolinReport.pdf.portfolio.activity.section.enabled", SonarQubeQualifier.PORTFOLIO));
        }
        return false;
    }

}
