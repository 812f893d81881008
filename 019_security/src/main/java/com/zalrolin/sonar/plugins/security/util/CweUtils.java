package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.sonar.plugins.security.cwe.CweSecurityMetrics;
import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.SecurityIssueType;
import com.zalrolin.sonar.plugins.security.model.common.MeasureResponse;
import com.zalrolin.sonar.plugins.security.model.common.MeasureResponseValue;

import es.lornelio.api.SonarQubeProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sonar.api.rule.Severity;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.issues.SearchRequest;

public final class CweUtils {

    /**
     * Eagerly created singleton with a private constructor. All other members are static, so the
     * instance carries no state.
     */
    public static final CweUtils INSTANCE = new CweUtils();

    private static final Logger LOG = Loggers.get(CweUtils.class);
    /**
     * The prefix is case-sensitive, so "cwe-79" is never matched. The \w+ part also takes letters
     * and underscores that follow the prefix.
     */
    protected static final Pattern CWE_PATTERN = Pattern.compile("(CWE-)\\w+");
    /**
     * These metrics are read back from stored measures rather than counted from issues. Keep this
     * list in step with the non-INT metrics in CweSecurityMetrics.
     */
    private static final List<String> METRICS_WITHOUT_VIOLATIONS = Arrays.asList(CweSecurityMetrics.CWE_FACTOR_RISK.getKey(),
        CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.getKey(), CweSecurityMetrics.CWE_RATING.getKey(),
        CweSecurityMetrics.CWE_TECHNICAL_DEBT.getKey(), CweSecurityMetrics.CWE_WEIGHT.getKey());
    private static final String BLOCKERVIOLATION = CweSecurityMetrics.CWE_BLOCKER_VIOLATIONS.getKey();
    private static final String CRITICALVIOLATION = CweSecurityMetrics.CWE_CRITICAL_VIOLATIONS.getKey();
    private static final String MAJORVIOLATION = CweSecurityMetrics.CWE_MAJOR_VIOLATIONS.getKey();
    private static final String MINORVIOLATION = CweSecurityMetrics.CWE_MINOR_VIOLATIONS.getKey();
    private static final String INFOVIOLATION = CweSecurityMetrics.CWE_INFO_VIOLATIONS.getKey();
    protected static final List<String> METRIC_LIST_VIOLATIONS = Arrays.asList(BLOCKERVIOLATION, CRITICALVIOLATION,
        MAJORVIOLATION, MINORVIOLATION, INFOVIOLATION);
    /**
     * The literal first entry equals CWE_VIOLATIONS' key. Renaming that metric's key also requires
     * changing it here and in countViolations.
     */
    protected static final List<String> ALL_METRIC_LIST = Arrays.asList("cweviolations", BLOCKERVIOLATION, CRITICALVIOLATION,
        MAJORVIOLATION, MINORVIOLATION, INFOVIOLATION, CweSecurityMetrics.CWE_FACTOR_RISK.getKey(),
        CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.getKey(), CweSecurityMetrics.CWE_RATING.getKey(),
        CweSecurityMetrics.CWE_TECHNICAL_DEBT.getKey(), CweSecurityMetrics.CWE_WEIGHT.getKey());


    private CweUtils() {
    }

    public static Long computeTotalCweTop25Issues(final WsClient client, final List<SonarQubeProject> projects, final String cweYear) {
        // AtomicLong is used because the lambda cannot assign a captured local. The forEach itself
        // runs sequentially.
        AtomicLong total = new AtomicLong(0L);
        projects.forEach(project -> {
            final SearchRequest request = new SearchRequest();
            request.setComponentKeys(Collections.singletonList(project.getKey()));
            request.setTypes(Arrays.asList(Common.RuleType.BUG.name(), Common.RuleType.VULNERABILITY.name(),
                Common.RuleType.CODE_SMELL.name()));
            request.setCwe(ParamUtils.getCweTop25(cweYear));
            // Only unresolved issues of the three listed rule types are counted.
            request.setResolved("false");
            // We add branch if any.
            if (ParamUtils.hasValue(project.getBranchName())) {
                request.setBranch(project.getBranchName());
            }
            // Only the total is read, so paging does not matter. An empty project list returns 0.
            total.addAndGet(client.issues().search(request).getTotal());
        });
        return total.get();

    }

    public static Long computeTotalCweTop25Issues(final WsClient client, final String componentKey, final String branch,
        final String cweYear) {
        final SearchRequest request = new SearchRequest();
        request.setComponentKeys(Collections.singletonList(componentKey));
        request.setTypes(Arrays.asList(Common.RuleType.BUG.name(), Common.RuleType.VULNERABILITY.name(),
            Common.RuleType.CODE_SMELL.name()));
        request.setCwe(ParamUtils.getCweTop25(cweYear));
        request.setResolved("false");
        // We add branch if any.
        if (ParamUtils.hasValue(branch)) {
            request.setBranch(branch);
        }
        // Same filters as the project-list overload, for a single component and an optional
        // branch.
        return client.issues().search(request).getTotal();
    }

    /**
     * Get CWE Top 25 Vulnerabilities by severity type.
     *
     * @param componentKey the component key
     * @param severity     the severity type
     * @param client       client to call sonarqube web-service api
     * @return list of issues
     */

    public static List<SecurityIssue> getCweTop25VulnerabilitiesBySeverity(final String componentKey, final String severity,
        final WsClient client, final String branch, final String pullRequest, final String year) {
        final List<SecurityIssue> securityIssues = new ArrayList<>();
        LOG.debug("Retrieving issues for CWE/SANS Top 25 ({}) and severity: {}", year, severity);
        // One search request is made per CWE in the year's list, and the per-CWE results are
        // appended in list order.
        for (final String cwe : ParamUtils.getCweTop25(year)) {
            LOG.trace("Retrieving issues for CWE-{} and severity: {}", cwe, severity);
            securityIssues.addAll(getCweVulnerabilities(componentKey, severity, client, cwe, branch, pullRequest));
            LOG.trace("    Total CWE issues: {}", securityIssues.size());
        }
        LOG.debug("Total CWE/SANS Top 25 issues for year({}): {}", year, securityIssues.size());
        return securityIssues;
    }


    /**
     * Get CWE vulnerabilities issues by severity type and CWE category.
     *
     * @param componentKey the component key
     * @param severity     the severity type
     * @param client       client to call sonarqube web-service api
     * @param cwe          CWE category
     * @return list of issues
     */
    public static List<SecurityIssue> getCweVulnerabilities(final String componentKey, final String severity,
        final WsClient client, final String cwe, final String branch, final String pullRequest) {
        final List<SecurityIssue> securityIssues = new ArrayList<>();

        final SearchRequest request = SecurityPluginUtils.createSearchIssuesRequest(componentKey, severity, cwe, branch, pullRequest,
            SecurityIssueType.CWE);
        final Issues.SearchWsResponse response = client.issues().search(request);

        // Issues are built from the response's facets, not from the returned issue page.
        securityIssues.addAll(SecurityPluginUtils.getSecurityIssueListByFacetsRule(client, cwe, response.getFacets().getFacetsList(),
            SecurityIssueType.CWE));
        // Each CWE's result is sorted by severity and count before being appended by the caller.
        return SecurityPluginUtils.sortSecurityIssueBySeverityAndCount(securityIssues);
    }

    /**
     * Get CWE/SANS Top 25 security hotspots
     *
     * @param projects the projects to search
     * @param client   client to call sonarqube web-service api
     * @param year     CWE title year
     * @return list of hotspots
     */
    public static List<SecurityIssue> getCweTop25Hotspots(final List<SonarQubeProject> projects, final WsClient client,
        final String year) {
        final List<SecurityIssue> securityIssues = new ArrayList<>();
        // One hotspot lookup is made per listed CWE across all projects, and the results are
        // appended in list order.
        for (final String cwe : ParamUtils.getCweTop25(year)) {
            // add all global hotspots
            securityIssues.addAll(SecurityPluginUtils.getHotspotsSecurityIssueList(projects, client, cwe, SecurityIssueType.CWE));
        }
        return securityIssues;
    }

    /**
     * Get security hotspots.
     *
     * @param projects          the projects to search
     * @param client            client to call sonarqube web-service api
     * @param securityIssueType the security issue type
     * @return list of hotspots
     */
    public static List<SecurityIssue> getHotspots(final List<SonarQubeProject> projects, final WsClient client,
        final SecurityIssueType securityIssueType) {
        return SecurityPluginUtils.getHotspotsSecurityIssueList(projects, client, "", securityIssueType);
    }


    /**
     * Get CWE Categories by exclusion list
     *
     * @param cweExclusionList list of CWE that we want to exclude
     * @param htmlDesc future description save into rule.
     * @param ruleKey rule id
     * @param year CWE title year
     * @return list of CWE categories
     */
    public static List<String> getCweCategoriesByHtmlRule(final List<String> cweExclusionList, final String htmlDesc,
        final String ruleKey, final String year) {
        return getCweCategoriesByHtmlRule(cweExclusionList, htmlDesc, ruleKey, year, Boolean.TRUE);
    }


    /**
     * Get CWE Categories by exclusion list
     *
     * @param cweExclusionList list of CWE that we want to exclude
     * @param htmlDesc future description save into rule.
     * @param ruleKey rule id
     * @param year CWE title year
     * @param onlyTop25Flag categories are only collected when this is true, and then only CWE top 25 ones
     * @return list of CWE categories
     */
    public static List<String> getCweCategoriesByHtmlRule(final List<String> cweExclusionList, final String htmlDesc, final String ruleKey,
        final String year, final boolean onlyTop25Flag) {
        final List<String> cweCategoryList = new ArrayList<>();
        List<String> cweTop25List;

        // This is a case-sensitive substring test on the rule key. Any other key returns an empty
        // list without reading htmlDesc or the top 25 list.
        if (ruleKey.contains("cwe")) {
            final Matcher cwePatternMatcher = CWE_PATTERN.matcher(htmlDesc);
            cweTop25List = ParamUtils.getCweTop25(year);

            while (cwePatternMatcher.find()) {
                // The match always starts with "CWE-", so dropping four characters keeps only the
                // identifier. For example, "CWE-79" gives "79", the same form the top 25 list and
                // the exclusion list are compared in.
                final String cweCategory = cwePatternMatcher.group().substring(4);

                // Only we get top 25 cwe categories
                if (!cweExclusionList.contains(cweCategory) && onlyTop25Flag && cweTop25List.contains(cweCategory)) {
                    cweCategoryList.add(cweCategory);
                }
            }
        }
        return cweCategoryList;
    }

    /**
     * Get CWE Top 25 Vulnerabilities (Breakdown).
     *
     * @param client       client to call sonarqube web-service api
     * @return list of CWE issues
     */
    public static List<SecurityIssue> getCweTop25VulnerabilitiesBreakdown(final WsClient client, final List<SonarQubeProject> projects,
        final String year) {
        final ArrayList<SecurityIssue> securityIssues = new ArrayList<>();
        projects.forEach(project -> {
            // The pull request is always null here. Per-project results are concatenated, not
            // merged, so the same rule can appear once per project.
            securityIssues.addAll(getCweTop25VulnerabilitiesBreakdown(project.getKey(), client, project.getBranchName(), null, year));
        });
        return securityIssues;
    }


    public static Long computeAll(final String componentKey, final WsClient client, final String branch, final String pullRequest,
        final String year) {
        return getIssueCount(getCweTop25VulnerabilitiesBreakdown(componentKey, client, branch, pullRequest, year));
    }




    /**
     * Get CWE Top 25 Vulnerabilities (Breakdown) .
     *
     * @param componentKey unique key of the project to fetch the security issues
     * @param client       client to call sonarqube web-service api
     * @return list of CWE issues
     */

    public static List<SecurityIssue> getCweTop25VulnerabilitiesBreakdown(final String componentKey, final WsClient client,
        final String branch, final String pullRequest, final String year) {
        // There are five severity passes, each making one search per listed CWE. With 25 CWEs, one
        // breakdown costs 125 issue searches.
        final List<SecurityIssue> blockerSecurityIssues = getCweTop25VulnerabilitiesBySeverity(componentKey, Severity.BLOCKER, client, branch,
            pullRequest, year);
        final List<SecurityIssue> criticalSecurityIssues = getCweTop25VulnerabilitiesBySeverity(componentKey, Severity.CRITICAL, client,
            branch, pullRequest, year);
        final List<SecurityIssue> majorSecurityIssues = getCweTop25VulnerabilitiesBySeverity(componentKey, Severity.MAJOR, client, branch,
            pullRequest, year);
        final List<SecurityIssue> minorSecurityIssues = getCweTop25VulnerabilitiesBySeverity(componentKey, Severity.MINOR, client, branch,
            pullRequest, year);
        final List<SecurityIssue> infoSecurityIssues = getCweTop25VulnerabilitiesBySeverity(componentKey, Severity.INFO, client, branch,
            pullRequest, year);

        final List<SecurityIssue> securityIssues = new ArrayList<>();
        securityIssues.addAll(blockerSecurityIssues);
        securityIssues.addAll(criticalSecurityIssues);
        securityIssues.addAll(majorSecurityIssues);
        securityIssues.addAll(minorSecurityIssues);
        securityIssues.addAll(infoSecurityIssues);

        // Each severity list is already sorted, but the concatenation is sorted again as a whole.
        // Callers get one ordering across all severities.
        return SecurityPluginUtils.sortSecurityIssueBySeverityAndCount(securityIssues);
    }

    /**
     * Get computed measures.
     *
     * @param client     client to call sonarqube web-service api
     * @param projectKey the project key
     * @param metricKey  the metric key
     * @return the measure value, or 0 when there is none
     */
    public static Double getMeasures(final WsClient client, final String projectKey, final String metricKey) {

        final org.sonarqube.ws.client.measures.SearchRequest request = new org.sonarqube.ws.client.measures.SearchRequest();
        request.setProjectKeys(Collections.singletonList(projectKey));
        request.setMetricKeys(Collections.singletonList(metricKey));

        final Measures.SearchWsResponse response = client.measures().search(request);
        // Only the first returned measure is used, and no measure yields 0.0. A value that is not
        // numeric makes parseDouble throw NumberFormatException.
        final Measures.Measure measureUtil = !response.getMeasuresList().isEmpty() ? response.getMeasuresList().get(0) : null;

        return (measureUtil != null) ? Double.parseDouble(measureUtil.getValue()) : 0.0;
    }


    public static List<String> filterParameterListToMetricKeys(final Map<String, String[]> parameterList) {
        // A missing parameter is treated as empty, and only the first value of a repeated
        // parameter is read. Splitting on commas keeps any spaces around the keys.
        String metricKeysParam = parameterList.getOrDefault("metricKeys", new String[] { "" })[0];
        List<String> metricKeyList = Arrays.asList(metricKeysParam.split(","));

        // When the check holds, the fixed-size list from Arrays.asList is replaced with an empty
        // modifiable one.
        if (SecurityPluginUtils.checkMetricKeyListValue(CweSecurityMetrics.getMetricKeys(), metricKeyList)) {
            metricKeyList = new ArrayList<>();
        }
        return metricKeyList;
    }

    /**
     * Get metric list for CWE security.
     *
     * @return list of metric keys
     */
    public static List<String> getMetricList() {
        return ALL_METRIC_LIST;
    }

    /**
     * Get sum of issues.
     *
     * @param securityIssues the list of issues
     * @return the total times of issue repetition
     */
    public static Long getIssueCount(List<SecurityIssue> securityIssues) {
        // This sums each issue's count, not the list size: two issues with counts 3 and 2 give 5.
        // A null or empty list gives 0.
        Long securityIssuesCountTotal = 0L;
        if (securityIssues != null) {
            for (SecurityIssue item : securityIssues) {
                securityIssuesCountTotal += item.getCount();
            }
        }
        return securityIssuesCountTotal;
    }

    /**
     * Get tuple metric and severity key value.
     *
     * @return the tuple with metric and severity
     */
    public static Map<String, String> getTupleMetricAndSeverity() {
        // Only the five per-severity keys get an entry. "cweviolations" and the stored metrics are
        // absent, so lookups for them return null.
        Map<String, String> keyValue = new HashMap<>();
        for (String metricKey : METRIC_LIST_VIOLATIONS) {
            if (BLOCKERVIOLATION.equals(metricKey)) {
                keyValue.put(metricKey, Severity.BLOCKER);
            }
            if (CRITICALVIOLATION.equals(metricKey)) {
                keyValue.put(metricKey, Severity.CRITICAL);
            }
            if (MAJORVIOLATION.equals(metricKey)) {
                keyValue.put(metricKey, Severity.MAJOR);
            }
            if (MINORVIOLATION.equals(metricKey)) {
                keyValue.put(metricKey, Severity.MINOR);
            }
            if (INFOVIOLATION.equals(metricKey)) {
                keyValue.put(metricKey, Severity.INFO);
            }
        }
        return keyValue;
    }

    /**
     * Count CWE violations by severity.
     *
     * @param metricKey  key metric
     * @param projectKey the project key
     * @param client     client to call sonarqube web-service api
     * @return the number of violations
     */
    public static Double countViolations(final String metricKey, final String projectKey, final WsClient client, final String branch,
        final String pullRequest, final String year) {
        // This check must come before the severity lookup, because the total key has no entry in
        // getTupleMetricAndSeverity. The total runs all five severity passes.
        if ("cweviolations".equals(metricKey)) {
            return computeAll(projectKey, client, branch, pullRequest, year).doubleValue();
        }

        List<SecurityIssue> issues = getCweTop25VulnerabilitiesBySeverity(projectKey, getTupleMetricAndSeverity().get(metricKey), client,
            branch, pullRequest, year);
        return getIssueCount(issues).doubleValue();
    }

    /**
     * Generate all measure responses
     *
     * @param metricKeyList   the metric keys to compute
     * @param preferredLocale locale used to format the values
     * @param client          client to call sonarqube web-service api
     * @param componentKey the component key
     * @param year         CWE title year
     * @return measure response containing measures
     */
    public static MeasureResponse generateMeasureResponses(final List<String> metricKeyList, final Locale preferredLocale,
        final WsClient client, final String componentKey, final String branch, final String pullRequest, final String year) {
        final MeasureResponse measureResponse = new MeasureResponse();
        final List<MeasureResponseValue> measureList = new ArrayList<>();

        for (String metricKey : metricKeyList) {
            final MeasureResponseValue averageItem = new MeasureResponseValue();
            Double measureValue;

            // Stored measures are read without branch or pull request, while counted metrics pass
            // both through.
            if (METRICS_WITHOUT_VIOLATIONS.contains(metricKey)) {
                measureValue = getMeasures(client, componentKey, metricKey);
            } else {
                measureValue = countViolations(metricKey, componentKey, client, branch, pullRequest, year);
            }

            averageItem.setKey(metricKey);
            // The number is formatted with the caller's locale, so separators follow it. Output
            // order follows metricKeyList, and a repeated key is computed and listed again.
            averageItem.setValue(FormatUtils.getNumber(preferredLocale).format(measureValue));
            measureList.add(averageItem);
        }
        measureResponse.setMeasures(measureList);

        return measureResponse;
    }

    /**
     * Get unique instance
     */
    public CweUtils getInstance() {
        return INSTANCE;
    }

}
