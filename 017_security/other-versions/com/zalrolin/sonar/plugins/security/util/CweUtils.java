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

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.issues.SearchRequest;

/**
 * Common CWE utils
 *
 */
public final class CweUtils {

  public static final CweUtils INSTANCE = new CweUtils();

  private static final Logger LOG = Loggers.get(CweUtils.class);

  /**
   * regex to capture CWE code
   */
  protected static final Pattern CWE_PATTERN = Pattern.compile("(CWE-)\\w+");

  private static final List<String> METRICS_WITHOUT_VIOLATIONS = Arrays.asList("cwefactorrisk",
    "cweviolationsdensity",
    "cwerating",
    "cwetechnicaldebt",
    "cweweight"
  );
  private static final String BLOCKERVIOLATION = "cweblockerviolations";
  private static final String CRITICALVIOLATION = "cwecriticalviolations";
  private static final String MAJORVIOLATION = "cwemajorviolations";
  private static final String MINORVIOLATION = "cweminorviolations";
  private static final String INFOVIOLATION = "cweinfoviolations";

  /**
   * List of the violations metrics
   */
  protected static final List<String> METRIC_LIST_VIOLATIONS = Arrays.asList(
    BLOCKERVIOLATION,
    CRITICALVIOLATION,
    MAJORVIOLATION,
    MINORVIOLATION,
    INFOVIOLATION
  );

  /**
   * List of CWE metrics
   */
  protected static final List<String> ALL_METRIC_LIST = Arrays.asList("cweviolations",
    BLOCKERVIOLATION,
    CRITICALVIOLATION,
    MAJORVIOLATION,
    MINORVIOLATION,
    INFOVIOLATION,
    "cwefactorrisk",
    "cweviolationsdensity",
    "cwerating",
    "cwetechnicaldebt",
    "cweweight"
  );

  private CweUtils() {
  }

  /**
   * Method to calculate the number of CWE issues for a list of Premise projects
   *
   * @param sonarWebServices SonarQubeWS Web Services
   * @param premiseProjects  List of Premise Projects
   * @param cweTop25Year     String year version list
   * @return The number of CWE issues
   */
  public static Long computeTotalCweTop25Issues(WsClient sonarWebServices, List<SonarQubeProject> premiseProjects,
    String cweTop25Year) {
    // An AtomicLong is used because the lambda cannot reassign a local counter. An empty project
    // list returns 0.
    final AtomicLong counter = new AtomicLong(0);
    premiseProjects.forEach(project -> {
      SearchRequest searchRequest = new SearchRequest();
      searchRequest.setComponentKeys(Collections.singletonList(project.getKey()));
      // Only these three issue types are counted. Hotspots are collected separately by
      // getCweTop25Hotspots.
      searchRequest
        .setTypes(Arrays.asList(Common.RuleType.BUG.name(), Common.RuleType.VULNERABILITY.name(),
          Common.RuleType.CODE_SMELL.name()));
      searchRequest.setCwe(ParamUtils.getCweTop25(cweTop25Year));
      // Only unresolved issues are counted.
      searchRequest.setResolved("false");
      // The branch is set only when the project has one; otherwise the request carries no branch.
      if (ParamUtils.hasValue(project.getBranchName())) {
        searchRequest.setBranch(project.getBranchName());
      }
      // This makes one search per project and adds the server's total match count, so page size
      // does not affect the sum.
      counter.addAndGet(sonarWebServices.issues().search(searchRequest).getTotal());

    });
    return counter.get();
  }

  /**
   * Method to calculate the number of issues with components keys
   *
   * @param sonarWebServices SonarQubeWs Services
   * @param componentKey     Component key
   * @param branch           Branch Name
   * @param cweTop25Year     String year version list
   * @return the number of issues
   */
  public static Long computeTotalCweTop25Issues(WsClient sonarWebServices, String componentKey, String branch,
    String cweTop25Year) {
    // This is the same query as the per-project variant, for a single component.
    SearchRequest searchRequest = new SearchRequest();
    searchRequest.setComponentKeys(Collections.singletonList(componentKey));
    searchRequest.setTypes(Arrays.asList(Common.RuleType.BUG.name(), Common.RuleType.VULNERABILITY.name(),
      Common.RuleType.CODE_SMELL.name()));
    searchRequest.setCwe(ParamUtils.getCweTop25(cweTop25Year));
    searchRequest.setResolved("false");
    if (ParamUtils.hasValue(branch)) {
      searchRequest.setBranch(branch);
    }
    return sonarWebServices.issues().search(searchRequest).getTotal();
  }

  /**
   * Method to return a list of vulnerabilities from CWE facets with selected severity
   *
   * @param componentKey     Component key
   * @param severity         Severity
   * @param sonarWebServices SonarQubeWS Web Services
   * @param branch           Branch name
   * @param cweTop25Year     String year version list
   * @return List of security issues by applied severity
   */
  public static List<SecurityIssue> getCweTop25VulnerabilitiesBySeverity(String componentKey, String severity,
    WsClient sonarWebServices, String branch, String cweTop25Year) {
    final List<SecurityIssue> securityIssueList = new ArrayList<>();
    LOG.debug("Retrieving issues for CWE/SANS Top 25 ({}) and severity: {}", cweTop25Year, severity);
    // This makes one issue search per code in the Top 25 list for the year: 25 codes means 25
    // requests for this severity.
    for (String cweRegId : ParamUtils.getCweTop25(cweTop25Year)) {
      LOG.trace("Retrieving issues for CWE-{} and severity: {}", cweRegId, severity);
      // Each per-code list comes back sorted. The combined list keeps code order and is not sorted
      // again here.
      securityIssueList.addAll(getCweVulnerabilities(componentKey, severity, sonarWebServices, cweRegId, branch));
      LOG.trace("    Total CWE issues: {}", securityIssueList.size());
    }
    LOG.debug("Total CWE/SANS Top 25 issues for year({}): {}", cweTop25Year, securityIssueList.size());
    return securityIssueList;
  }

  /**
   * Method to do a request issues List from the SonarQube WS API with facet and criteria
   *
   * @param componentKey     Component key
   * @param severity         Severity
   * @param sonarWebServices SonarQube Web Services
   * @param cwe              CWE code
   * @param branch           Branch name
   * @return List of security issues from issues request
   */
  public static List<SecurityIssue> getCweVulnerabilities(String componentKey, String severity,
    WsClient sonarWebServices, String cwe, String branch) {
    final List<SecurityIssue> securityIssueList = new ArrayList<>();
    SearchRequest searchRequest = SecurityPluginUtils.createSearchIssuesRequest(componentKey, severity, cwe, branch, SecurityIssueType.CWE);
    Issues.SearchWsResponse issuesResponse = sonarWebServices.issues().search(searchRequest);
    // Entries are built from the response facets, not from the returned issue page.
    securityIssueList.addAll(SecurityPluginUtils.getSecurityIssueListByFacetsRule(sonarWebServices, cwe,
      issuesResponse.getFacets().getFacetsList(), SecurityIssueType.CWE));
    return SecurityPluginUtils.sortSecurityIssueBySeverityAndCount(securityIssueList);

  }

  /**
   * Method to return a list of hotspots selecting cwe facets
   *
   * @param premiseProjects  Premise projects list
   * @param sonarWebServices SonarQube Web Services
   * @param cweTop25Year     String year version list
   * @return list of hotspots selecting facets
   */
  public static List<SecurityIssue> getCweTop25Hotspots(List<SonarQubeProject> premiseProjects,
    WsClient sonarWebServices, String cweTop25Year) {
    final List<SecurityIssue> hotspotSecurityIssueList = new ArrayList<>();
    // This makes one hotspot lookup per Top 25 code. The results are concatenated without merging.
    for (String cweRegId : ParamUtils.getCweTop25(cweTop25Year)) {
      hotspotSecurityIssueList.addAll(SecurityPluginUtils.getHotspotsSecurityIssueList(premiseProjects,
        sonarWebServices, cweRegId, SecurityIssueType.CWE));
    }

    return hotspotSecurityIssueList;
  }

  /**
   * Method to return a breakdown of security hotspots from a list of Premise projects
   *
   * @param premiseProjects  Premise projects list
   * @param sonarWebServices SonarQube Web Services
   * @param type             Security Issue Request type
   * @return List of Security Issues
   */
  public static List<SecurityIssue> getHotspots(List<SonarQubeProject> premiseProjects, WsClient sonarWebServices,
    SecurityIssueType type) {
    return SecurityPluginUtils.getHotspotsSecurityIssueList(premiseProjects, sonarWebServices, "", type);
  }

  /**
   * Method to extract CWE rules from the HTML content of a rule
   *
   * @param cweCategories The already existing CWE categories
   * @param htmlDesc      HTML description
   * @param ruleKey       Rule name
   * @param cweTop25Year  String year version list
   * @return A list of CWE categories extracted from the HTML description
   */
  public static List<String> getCweCategoriesByHtmlRule(List<String> cweCategories, String htmlDesc, String ruleKey,
    String cweTop25Year) {
    return getCweCategoriesByHtmlRule(cweCategories, htmlDesc, ruleKey, cweTop25Year, true);
  }

  /**
   * Method to extract CWE rules from the HTML content of a rule
   *
   * @param cweCategories The already existing CWE categories
   * @param htmlDesc      HTML description
   * @param ruleKey       Rule name
   * @param cweTop25Year  String year version list
   * @param filterTop25   Must be true for any CWE code to be extracted; codes are kept only if in the CWE Top 25
   * @return A list of CWE categories extracted from the HTML description
   */
  public static List<String> getCweCategoriesByHtmlRule(List<String> cweCategories, String htmlDesc, String ruleKey,
    String cweTop25Year, boolean filterTop25) {
    List<String> cweListExtracted = new ArrayList<>();
    // The match is case-sensitive: a key without a lowercase "cwe" yields an empty list whatever
    // the description holds.
    if (ruleKey.contains("cwe")) {
      Matcher m = CWE_PATTERN.matcher(htmlDesc);
      List<String> cweTop25RulesList = ParamUtils.getCweTop25(cweTop25Year);
      while (m.find()) {
        // Dropping the four-character "CWE-" prefix turns "CWE-79" into "79". The \w+ part also
        // accepts letters and underscores.
        String match = m.group().substring(4);
        // Codes already in cweCategories are skipped. A code repeated inside htmlDesc is added
        // once per occurrence. With filterTop25 false, nothing is ever added.
        if (!cweCategories.contains(match) && filterTop25 && cweTop25RulesList.contains(match)) {
          cweListExtracted.add(match);
        }
      }
    }
    return cweListExtracted;
  }

  /**
   * Method to return a CWE TOP 25 vulnerabilities breakdown from a list of Premise projects
   *
   * @param sonarWebServices SonarQube Web Services
   * @param premiseProjects  List of Premise projects
   * @param cweTop25Year     String year version list
   * @return List of Cwe Top 25 vulnerabilities
   */
  public static List<SecurityIssue> getCweTop25VulnerabilitiesBreakdown(WsClient sonarWebServices,
    List<SonarQubeProject> premiseProjects, String cweTop25Year) {
    ArrayList<SecurityIssue> issueList = new ArrayList<>();
    // Project breakdowns are appended in project order. The same code can appear once per project,
    // and the result is not sorted again.
    premiseProjects.forEach(project ->
      issueList
        .addAll(CweUtils.getCweTop25VulnerabilitiesBreakdown(project.getKey(), sonarWebServices,
          project.getBranchName(), cweTop25Year)));

    return issueList;
  }

  /**
   * This gives the total issue count for the Top 25 codes across all five severities.
   */
  public static Long computeAll(String componentKey, WsClient sonarWebServices, String branch, String cweTop25Year) {
    return getIssueCount(getCweTop25VulnerabilitiesBreakdown(componentKey, sonarWebServices, branch, cweTop25Year));
  }

  /**
   * Method to return a breakdown of CWE TOP 25 vulnerabilities from a component
   *
   * @param componentKey     the component name
   * @param sonarWebServices SonarQube Web Services
   * @param branch           Branch name
   * @param cweTop25Year     String year version list
   * @return List of Cwe Top 25 vulnerabilities
   */
  public static List<SecurityIssue> getCweTop25VulnerabilitiesBreakdown(String componentKey, WsClient sonarWebServices,
    String branch, String cweTop25Year) {
    // There are five severity passes, each making one request per Top 25 code. With 25 codes, that
    // is 125 issue searches per component.
    List<SecurityIssue> issueListBlocker = getCweTop25VulnerabilitiesBySeverity(componentKey,
      "BLOCKER", sonarWebServices, branch, cweTop25Year);
    List<SecurityIssue> issueListCritical = getCweTop25VulnerabilitiesBySeverity(componentKey,
      "CRITICAL", sonarWebServices, branch, cweTop25Year);
    List<SecurityIssue> issueListMajor = getCweTop25VulnerabilitiesBySeverity(componentKey,
      "MAJOR", sonarWebServices, branch, cweTop25Year);
    List<SecurityIssue> issueListMinor = getCweTop25VulnerabilitiesBySeverity(componentKey,
      "MINOR", sonarWebServices, branch, cweTop25Year);
    List<SecurityIssue> issueListInfo = getCweTop25VulnerabilitiesBySeverity(componentKey,
      "INFO", sonarWebServices, branch, cweTop25Year);

    List<SecurityIssue> issueList = new ArrayList<>();
    issueList.addAll(issueListBlocker);
    issueList.addAll(issueListCritical);
    issueList.addAll(issueListMajor);
    issueList.addAll(issueListMinor);
    issueList.addAll(issueListInfo);
    // The combined list is sorted once, after all severities are joined.
    return SecurityPluginUtils.sortSecurityIssueBySeverityAndCount(issueList);
  }

  /**
   * This returns the first measure's value, or 0 when the server returns none. Double.parseDouble
   * throws NumberFormatException if the value is not numeric.
   */
  public static Double getMeasures(WsClient sonarWebServices, String componentKey, String metric) {

    org.sonarqube.ws.client.measures.SearchRequest measureRequest =
      new org.sonarqube.ws.client.measures.SearchRequest();
    measureRequest.setProjectKeys(Collections.singletonList(componentKey));
    measureRequest.setMetricKeys(Collections.singletonList(metric));
    Measures.SearchWsResponse measureResponse = sonarWebServices.measures().search(measureRequest);
    Measures.Measure measure = !measureResponse.getMeasuresList().isEmpty() ? measureResponse.getMeasuresList().get(0) : null;
    if (measure != null) {
      return Double.parseDouble(measure.getValue());
    }
    return 0D;
  }

  /**
   * Method to extract the requested metric keys from the request parameters
   */
  public static List<String> filterParameterListToMetricKeys(Map<String, String[]> parameterMap) {
    // Only the first value of the metricKeys parameter is read. It is split on commas without
    // trimming, so "a, b" yields " b". Arrays.asList returns a fixed-size list.
    List<String> isoMetricKeys = Arrays.asList(
      parameterMap.getOrDefault("metricKeys", new String[]{""})[0].split(","));
    // When the check returns true, the parsed keys are replaced by an empty, growable list.
    if (SecurityPluginUtils.checkMetricKeyListValue(CweSecurityMetrics.getMetricKeys(), isoMetricKeys)) {
      isoMetricKeys = new ArrayList<>();
    }

    return isoMetricKeys;
  }

  public static List<String> getMetricList() {
    return ALL_METRIC_LIST;
  }

  /**
   * Method to count the number of issues
   *
   * @param issueList a list of security issues
   * @return count
   */
  public static Long getIssueCount(List<SecurityIssue> issueList) {
    // A null list counts as zero.
    Long output = 0L;
    if (issueList != null) {
      for (SecurityIssue issue : issueList) {
        output += issue.getCount();
      }
    }
    return output;
  }

  /**
   * The map is rebuilt on every call. Only the five violation keys are present, so get returns
   * null for any other metric.
   */
  public static Map<String, String> getTupleMetricAndSeverity() {
    Map<String, String> output = new HashMap<>();
    for (String metric : METRIC_LIST_VIOLATIONS) {
      if (BLOCKERVIOLATION.equals(metric)) {
        output.put(metric, "BLOCKER");
      }
      if (CRITICALVIOLATION.equals(metric)) {
        output.put(metric, "CRITICAL");
      }
      if (MAJORVIOLATION.equals(metric)) {
        output.put(metric, "MAJOR");
      }
      if (MINORVIOLATION.equals(metric)) {
        output.put(metric, "MINOR");
      }
      if (INFOVIOLATION.equals(metric)) {
        output.put(metric, "INFO");
      }
    }
    return output;
  }

  public static Double countViolations(String metric, String componentKey, WsClient sonarWebServices, String branch,
    String cweTop25Year) {
    // "cweviolations" is the sum over all severities. Every other key is resolved to a single
    // severity through the metric map.
    if ("cweviolations".equals(metric)) {

      return computeAll(componentKey, sonarWebServices, branch, cweTop25Year).doubleValue();
    }
    return getIssueCount(
      getCweTop25VulnerabilitiesBySeverity(componentKey, getTupleMetricAndSeverity().get(metric),
        sonarWebServices, branch, cweTop25Year)).doubleValue();
  }

  public static MeasureResponse generateMeasureResponses(List<String> metricKeys, Locale locale,
    WsClient sonarWebServices,
    String componentKey,
    String branch, String cweTop25Year) {

    MeasureResponse measureResponse = new MeasureResponse();
    List<MeasureResponseValue> measures = new ArrayList<>();
    for (String metricKey: metricKeys) {
      MeasureResponseValue measureResponseValue = new MeasureResponseValue();
      Double numberValue = null;

      // Metrics in METRICS_WITHOUT_VIOLATIONS are read from stored server measures. All other keys
      // are counted live from issue searches.
      if (METRICS_WITHOUT_VIOLATIONS.contains(metricKey)) {
        numberValue = getMeasures(sonarWebServices, componentKey, metricKey);
      } else {
        numberValue = countViolations(metricKey, componentKey, sonarWebServices, branch, cweTop25Year);
      }

      measureResponseValue.setKey(metricKey);
      // The value is formatted with the locale's number format. Output entries follow the order of
      // metricKeys.
      measureResponseValue.setValue(FormatUtils.getNumber(locale).format(numberValue));
      measures.add(measureResponseValue);
    }

    measureResponse.setMeasures(measures);
    return measureResponse;
  }
  /**
   * This is an instance accessor for the singleton; the constructor is private.
   */
  public CweUtils getInstance() {
    return INSTANCE;
  }
}
