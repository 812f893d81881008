/*
 * Counts unresolved bugs, vulnerabilities and code smells per severity for each CWE of the given
 * list, summed over all projects. It reads only the severities facet of api/issues/search. The
 * per-CWE maps go into the report in list order, and their sum decides the rating through
 * OwaspManager.getRating. A second search per project over the whole list gives the debt.
 * addSeverities is shared with ISO5055Manager.
 */
package es.lornelio.security.manager;

import es.lornelio.security.model.cwe.CweReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.issues.SearchRequest;

/**
 * Builds the CWE Top 25 report of a set of projects from the server's open bugs,
 * vulnerabilities and code smells tagged with each CWE of the given Top 25 list.
 */
public class CweTop25Manager {

  private final WsClient wsClient;
  private final Locale locale;

  public CweTop25Manager(WsClient wsClient, Locale locale) {
    this.wsClient = wsClient;
    this.locale = locale;
  }

  /**
   * Makes one search per CWE and project, plus one per project for the debt: 25 CWEs over 2
   * projects take 52 calls.
   */
  public CweReport getCweTop25Report(List<String> projectKeys, String branch, String pullRequest, List<String> cweTop25) {
    CweReport report = new CweReport();
    Map<String, Long> totalSeverities = new HashMap<>();
    List<Map<String, Long>> issuesPerCategory = new ArrayList<>();
    long debt = 0;

    for (String cwe : cweTop25) {
      // All five severities start at 0 in SEVERITIES order, so every map has the same keys even
      // when no issue matches.
      Map<String, Long> severities = new LinkedHashMap<>();
      OwaspManager.SEVERITIES.forEach(severity -> severities.put(severity, 0L));
      for (String projectKey : projectKeys) {
        addSeverities(search(projectKey, branch, pullRequest, Collections.singletonList(cwe)), severities);
      }
      // An issue tagged with two CWEs of the list is added twice to these totals. The rating only
      // asks whether a severity is above zero, so it is unaffected.
      severities.forEach((severity, count) -> totalSeverities.merge(severity, count, Long::sum));
      issuesPerCategory.add(severities);
    }
    // The debt of the whole list at once, so an issue with two CWEs of the list counts once.
    for (String projectKey : projectKeys) {
      debt += search(projectKey, branch, pullRequest, cweTop25).getEffortTotal();
    }

    report.setIssuesPerCweCategory(issuesPerCategory);
    report.setCweRating(OwaspManager.getRating(totalSeverities));
    report.setDebt(debt);
    return report;
  }

  /**
   * Adds the count of each severities facet value into the map; a severity not yet present is
   * inserted with its count.
   */
  static void addSeverities(Issues.SearchWsResponse response, Map<String, Long> severities) {
    for (Common.Facet facet : response.getFacets().getFacetsList()) {
      if ("severities".equals(facet.getProperty())) {
        facet.getValuesList().forEach(value -> severities.merge(value.getVal(), value.getCount(), Long::sum));
      }
    }
  }

  private Issues.SearchWsResponse search(String projectKey, String branch, String pullRequest, List<String> cwe) {
    // Page size 1, because only the facet and the effort total of the answer are read.
    SearchRequest request = new SearchRequest()
        .setComponentKeys(Collections.singletonList(projectKey))
        .setTypes(Arrays.asList(Common.RuleType.BUG.name(), Common.RuleType.VULNERABILITY.name(), Common.RuleType.CODE_SMELL.name()))
        .setCwe(cwe)
        .setResolved("false")
        .setFacets(Collections.singletonList("severities"))
        .setPs("1");
    // When both a branch and a pull request are given, the branch wins. With neither, no branch
    // parameter is sent.
    if (branch != null && !branch.isEmpty()) {
      request.setBranch(branch);
    } else if (pullRequest != null && !pullRequest.isEmpty()) {
      request.setPullRequest(pullRequest);
    }
    return wsClient.issues().search(request);
  }
}
