/*
 * Computes CWE Top 25 figures for a project, optionally for one branch, by querying a SonarQube
 * server through the given WsClient: a letter rating, total remediation debt, issue counts and
 * per-rule rows. The issue queries cover unresolved bugs, vulnerabilities and code smells in the
 * given CWE identifiers, and read either totals or the severities or rules facets. Per-rule rows
 * are OwaspIssue objects holding rule key, count, name, severity and CWE categories, with rule
 * details from SecurityUtils.getRule. Hotspot rows come either from per-CWE issue searches or from
 * paging through the hotspots API, and both group results from BLOCKER down to INFO.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.sonar.plugins.security.model.OwaspIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common.Facet;
import org.sonarqube.ws.Common.FacetValue;
import org.sonarqube.ws.Common.RuleType;
import org.sonarqube.ws.Hotspots.SearchWsResponse;
import org.sonarqube.ws.Hotspots.SearchWsResponse.Hotspot;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Rules.Rule;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.hotspots.ShowRequest;
import org.sonarqube.ws.client.issues.SearchRequest;

public final class CweUtils {

  public static final CweUtils INSTANCE = new CweUtils();

  private static final Logger LOG = Loggers.get(CweUtils.class);

  /**
   * The 25 CWE identifiers used as the default filter. They are stored without the "CWE-" prefix
   * because the issue searches and the category matching below compare bare identifiers.
   */
  public static final List<String> CWE_TOP_25 = Arrays.asList("79", "787", "20", "125", "119", "89", "200", "416", "352",
      "78", "190", "22", "476", "287", "434", "732", "94", "522", "611", "798", "502", "269", "400", "306", "862");

  /**
   * A second list of 25 identifiers in the same bare form, usable with the methods that take a
   * list of CWE identifiers.
   */
  public static final List<String> CWE_TOP_25_2019 = Arrays.asList("119", "79", "20", "200", "125", "89", "416", "190",
      "352", "22", "78", "787", "287", "476", "732", "434", "611", "94", "798", "400", "772", "426", "502", "269",
      "295");

  /**
   * Matches "CWE-" followed by word characters, such as "CWE-79". Letters and underscores match
   * too, so matches are later checked against CWE_TOP_25.
   */
  private static final Pattern CWE_PATTERN = Pattern.compile("(CWE-)\\w+");

  private CweUtils() {

  }

  public CweUtils getInstance() {
    return INSTANCE;
  }

  /**
   * Makes one search with a severities facet and rates by the worst severity present. INFO counts
   * do not affect the result.
   */
  public static String computeCweTop25Rating(WsClient sonarClient, String componentKey, String branch) {

    Map<String, Long> counters = new HashMap<>();

    SearchRequest request = new SearchRequest();
    request.setComponentKeys(Arrays.asList(componentKey));
    request.setTypes(Arrays.asList(RuleType.BUG.name(), RuleType.VULNERABILITY.name(), RuleType.CODE_SMELL.name()));
    request.setFacets(Arrays.asList("severities"));
    request.setCwe(CWE_TOP_25);
    request.setResolved("false");

    if (branch != null && !branch.isEmpty()) {
      request.setBranch(branch);
    }

    Issues.SearchWsResponse response = sonarClient.issues().search(request);
    List<Facet> facets = response.getFacets().getFacetsList();

    for (Facet facet : facets) {
      if ("severities".equals(facet.getProperty())) {
        List<FacetValue> facetValues = facet.getValuesList();
        for (FacetValue facetValue : facetValues) {
          String severity = facetValue.getVal();
          Long issuesCount = facetValue.getCount();
          LOG.debug("{} CWE top 25 issues found: {}", severity, issuesCount);

          // putIfAbsent keeps the first count seen if a severity value appears more than once
          // across facets.
          counters.putIfAbsent(severity, issuesCount);
        }
      }
    }

    Long blockerCount = counters.getOrDefault("BLOCKER", 0L);
    Long criticalCount = counters.getOrDefault("CRITICAL", 0L);
    Long majorCount = counters.getOrDefault("MAJOR", 0L);
    Long minorCount = counters.getOrDefault("MINOR", 0L);

    // Example: counts {MAJOR: 3, MINOR: 5} with no BLOCKER or CRITICAL give "C"; a response with
    // no matching issues gives "A".
    if (blockerCount > 0) {
      return "E";
    } else if (criticalCount > 0) {
      return "D";
    } else if (majorCount > 0) {
      return "C";
    } else if (minorCount > 0) {
      return "B";
    } else {
      return "A";
    }
  }

  /**
   * Runs the same issue filter as the rating but without facets and returns the server's summed
   * debt for all matches.
   */
  public static Long computeTotalCweTop25Debt(WsClient sonarClient, String componentKey, String branch) {
    SearchRequest request = new SearchRequest();
    request.setComponentKeys(Arrays.asList(componentKey));
    request.setTypes(Arrays.asList(RuleType.BUG.name(), RuleType.VULNERABILITY.name(), RuleType.CODE_SMELL.name()));
    request.setCwe(CWE_TOP_25);
    request.setResolved("false");

    if (branch != null && !branch.isEmpty()) {
      request.setBranch(branch);
    }

    Issues.SearchWsResponse response = sonarClient.issues().search(request);

    return response.getDebtTotal();
  }

  /**
   * Returns the server's total match count for the Top 25 filter, across all severities.
   */
  public static Long computeTotalCweTop25Issues(WsClient sonarClient, String componentKey, String branch) {
    SearchRequest request = new SearchRequest();
    request.setComponentKeys(Arrays.asList(componentKey));
    request.setTypes(Arrays.asList(RuleType.BUG.name(), RuleType.VULNERABILITY.name(), RuleType.CODE_SMELL.name()));
    request.setCwe(CWE_TOP_25);
    request.setResolved("false");

    if (branch != null && !branch.isEmpty()) {
      request.setBranch(branch);
    }

    Issues.SearchWsResponse response = sonarClient.issues().search(request);

    return response.getTotal();
  }

  /**
   * Same as the three-argument version, but also narrows the search to one severity, for example
   * "CRITICAL".
   */
  public static Long computeTotalCweTop25Issues(WsClient sonarClient, String componentKey, String branch,
      String severity) {
    SearchRequest request = new SearchRequest();
    request.setComponentKeys(Arrays.asList(componentKey));
    request.setTypes(Arrays.asList(RuleType.BUG.name(), RuleType.VULNERABILITY.name(), RuleType.CODE_SMELL.name()));
    request.setSeverities(Arrays.asList(severity));
    request.setCwe(CWE_TOP_25);
    request.setResolved("false");

    if (branch != null && !branch.isEmpty()) {
      request.setBranch(branch);
    }

    Issues.SearchWsResponse response = sonarClient.issues().search(request);

    return response.getTotal();
  }

  /**
   * Makes one server search per entry of cweList and concatenates the rows in list order. A rule
   * tied to several listed CWEs yields a separate row under each, so counts can repeat across
   * rows.
   */
  public static List<OwaspIssue> getCweVulnerabilities(String componentKey, String severity, WsClient sonarClient,
      String branch, List<String> cweList) {
    List<OwaspIssue> cweIssues = new ArrayList<>();

    LOG.debug("Retrieving issues for CWE/SANS Top 25 and severity: {}", severity);

    for (String cwe : cweList) {
      LOG.trace("Retrieving issues for CWE-{} and severity: {}", cwe, severity);

      List<OwaspIssue> issues = new ArrayList<>();
      issues.addAll(getCweVulnerabilities(componentKey, severity, sonarClient, branch, cwe));

      cweIssues.addAll(issues);
      LOG.trace("    Total CWE issues: {}", cweIssues.size());
    }

    LOG.debug("Total CWE/SANS Top 25 issues: {}", cweIssues.size());
    return cweIssues;
  }

  /**
   * Turns the rules facet of one CWE and severity search into one row per rule key, with the facet
   * count as the row count.
   */
  private static List<OwaspIssue> getCweVulnerabilities(String componentKey, String severity, WsClient sonarClient,
      String branch, String cwe) {
    List<OwaspIssue> issues = new ArrayList<>();

    SearchRequest issuesRequest = new SearchRequest();
    issuesRequest.setComponentKeys(Arrays.asList(componentKey));
    issuesRequest.setTypes(Arrays.asList(RuleType.BUG.name(), RuleType.VULNERABILITY.name(), RuleType.CODE_SMELL.name()));
    issuesRequest.setSeverities(Arrays.asList(severity));
    issuesRequest.setFacets(Arrays.asList("rules"));
    issuesRequest.setCwe(Arrays.asList(cwe));
    issuesRequest.setResolved("false");

    if (branch != null && !branch.isEmpty()) {
      issuesRequest.setBranch(branch);
    }

    Issues.SearchWsResponse response = sonarClient.issues().search(issuesRequest);
    List<Facet> facets = response.getFacets().getFacetsList();

    for (Facet facet : facets) {
      if ("rules".equals(facet.getProperty())) {
        List<FacetValue> facetValues = facet.getValuesList();
        for (FacetValue facetValue : facetValues) {

          String ruleKey = facetValue.getVal();
          Long issuesCount = facetValue.getCount();

          LOG.debug("Rule key:       {}", ruleKey);
          LOG.debug("Rule count:     {}", issuesCount);

          OwaspIssue ruleIssue = new OwaspIssue();

          ruleIssue.setRuleKey(ruleKey);
          ruleIssue.setCount(issuesCount);

          Rule rule = SecurityUtils.getRule(ruleKey, sonarClient);

          // The row takes the requested severity rather than the rule's own. When getRule returns
          // null, name and severity fall back to "-" and the row is still added.
          if (rule != null) {
            ruleIssue.setRuleName(rule.getName());
            ruleIssue.setSeverity(severity);
            LOG.debug("Rule name:      {}", ruleIssue.getRuleName());
            LOG.debug("Rule severity:  {}", ruleIssue.getSeverity());
          } else {
            ruleIssue.setRuleName("-");
            ruleIssue.setSeverity("-");
          }

          List<String> categories = new ArrayList<>();
          // Each row is tagged only with the CWE that was searched.
          categories.add(cwe);
          LOG.debug("Rule categories: {}", categories.toString());
          ruleIssue.setCategories(categories);

          issues.add(ruleIssue);
        }
      }
    }

    return issues;
  }

  /**
   * Concatenates per-CWE results in cweList order; each CWE's block is already ordered by
   * severity.
   */
  public static List<OwaspIssue> getCweHotspots(String componentKey, WsClient sonarClient, String branch,
      List<String> cweList) {
    List<OwaspIssue> hotspots = new ArrayList<>();

    for (String cwe : cweList) {
      List<OwaspIssue> cweHotspots = getCweHotspots(componentKey, sonarClient, branch, cwe);
      hotspots.addAll(cweHotspots);
    }

    return hotspots;
  }

  /**
   * Searches issues of type SECURITY_HOTSPOT for one CWE and builds one row per rule from the
   * rules facet. Unlike the vulnerability rows, severity comes from the rule itself.
   */
  private static List<OwaspIssue> getCweHotspots(String componentKey, WsClient sonarClient, String branch, String cwe) {

    LOG.debug("Retrieving CWE hotspots...");
    List<OwaspIssue> hotspots = new ArrayList<>();

    List<OwaspIssue> blockerHotspots = new ArrayList<>();
    List<OwaspIssue> criticalHotspots = new ArrayList<>();
    List<OwaspIssue> majorHotspots = new ArrayList<>();
    List<OwaspIssue> minorHotspots = new ArrayList<>();
    List<OwaspIssue> infoHotspots = new ArrayList<>();

    SearchRequest request = new SearchRequest();
    request.setComponentKeys(Arrays.asList(componentKey));
    request.setTypes(Arrays.asList("SECURITY_HOTSPOT"));
    request.setFacets(Arrays.asList("rules"));
    request.setCwe(Arrays.asList(cwe));
    request.setResolved("false");

    if (branch != null && !branch.isEmpty()) {
      request.setBranch(branch);
    }

    Issues.SearchWsResponse response = sonarClient.issues().search(request);
    List<Facet> facets = response.getFacets().getFacetsList();

    for (Facet facet : facets) {
      if ("rules".equals(facet.getProperty())) {
        List<FacetValue> facetValues = facet.getValuesList();
        for (FacetValue facetValue : facetValues) {

          String ruleKey = facetValue.getVal();
          Long issuesCount = facetValue.getCount();

          LOG.debug("Hotspot key:       {}", ruleKey);
          LOG.debug("Hotspot count:     {}", issuesCount);

          OwaspIssue hotspot = new OwaspIssue();

          hotspot.setRuleKey(ruleKey);
          hotspot.setCount(issuesCount);

          Rule rule = SecurityUtils.getRule(ruleKey, sonarClient);

          if (rule != null) {
            hotspot.setRuleName(rule.getName());
            hotspot.setSeverity(rule.getSeverity());
          } else {
            hotspot.setRuleName("-");
            hotspot.setSeverity("-");
          }

          LOG.debug("Hotspot name:      {}", hotspot.getRuleName());
          LOG.debug("Hotspot severity:  {}", hotspot.getSeverity());

          List<String> categories = new ArrayList<>();
          categories.add(cwe);
          LOG.debug("Hotspot categories: {}", categories.toString());
          hotspot.setCategories(categories);

          // Only rows whose rule was found and has one of the five listed severities are placed in
          // a bucket. Any other row is built but left out of the result.
          if (rule != null) {
            switch (rule.getSeverity()) {
              case "BLOCKER":
                blockerHotspots.add(hotspot);
                break;
              case "CRITICAL":
                criticalHotspots.add(hotspot);
                break;
              case "MAJOR":
                majorHotspots.add(hotspot);
                break;
              case "MINOR":
                minorHotspots.add(hotspot);
                break;
              case "INFO":
                infoHotspots.add(hotspot);
                break;
              default:
                LOG.warn("Rule {} with unknown severity", ruleKey);
                break;
            }
          }
        }
      }
    }

    // Appending the buckets in this order sorts the output from BLOCKER to INFO while keeping
    // facet order within each bucket.
    hotspots.addAll(blockerHotspots);
    hotspots.addAll(criticalHotspots);
    hotspots.addAll(majorHotspots);
    hotspots.addAll(minorHotspots);
    hotspots.addAll(infoHotspots);

    LOG.debug("Hotspots retrieved.");

    return hotspots;
  }

  /**
   * Pages through the hotspots API for TO_REVIEW hotspots and calls show once per hotspot to learn
   * its rule. It then groups the hotspots by rule, collects their keys, and derives each rule's
   * CWE Top 25 categories from its HTML description. Only rules with at least one such category
   * appear in the result, ordered by severity bucket.
   */
  public static List<OwaspIssue> getCweHotspotsForLatestVersion(String componentKey, WsClient sonarClient, String branch) {
    LOG.debug("Retrieving CWE hotspots for latest version...");

    Map<String, Long> hotspotsCountByRule = new HashMap<>();
    Map<String, Rule> rulesMap = new HashMap<>();
    Map<String, List<String>> ruleHotspotsMap = new HashMap<>();
    List<OwaspIssue> hotspots = new ArrayList<>();
    List<OwaspIssue> blockerHotspots = new ArrayList<>();
    List<OwaspIssue> criticalHotspots = new ArrayList<>();
    List<OwaspIssue> majorHotspots = new ArrayList<>();
    List<OwaspIssue> minorHotspots = new ArrayList<>();
    List<OwaspIssue> infoHotspots = new ArrayList<>();

    org.sonarqube.ws.client.hotspots.SearchRequest request = new org.sonarqube.ws.client.hotspots.SearchRequest();
    // The page size of 500 must match the divisor used to compute the page count below.
    request.setPs("500");
    request.setProjectKey(componentKey);
    request.setStatus("TO_REVIEW");

    if (branch != null && !branch.isEmpty()) {
      request.setBranch(branch);
    }

    SearchWsResponse response = sonarClient.hotspots().search(request);

    List<Hotspot> hotspotsList = new ArrayList<Hotspot>();
    hotspotsList.addAll(response.getHotspotsList());

    // The first request sets no page number and supplies the first page, so the loop starts at
    // page 2.
    if (response.hasPaging()) {
      Integer total = response.getPaging().getTotal();
      LOG.debug("Total hotspots found: {}", total);
      LOG.debug("Page size:            {}", 500);

      // Example: total 1234 gives ceil(2.468) = 3 pages, so pages 2 and 3 are requested. A total
      // of 500 or less requests nothing more.
      Double pages = Math.ceil(total / 500.0);
      LOG.debug("Total pages:          {}", pages);

      for (int page = 2; page <= pages; page++) {
        LOG.debug("Requesting page {} of {}", page, pages);
        org.sonarqube.ws.client.hotspots.SearchRequest pagedRequest = new org.sonarqube.ws.client.hotspots.SearchRequest();
        pagedRequest.setPs("500");
        pagedRequest.setProjectKey(componentKey);
        pagedRequest.setStatus("TO_REVIEW");
        pagedRequest.setP(Integer.toString(page));

        if (branch != null && !branch.isEmpty()) {
          pagedRequest.setBranch(branch);
        }

        SearchWsResponse pagedResponse = sonarClient.hotspots().search(pagedRequest);
        hotspotsList.addAll(pagedResponse.getHotspotsList());
      }
    }

    // Processing total hotspots retrieved
    for (Hotspot hotspot : hotspotsList) {
      String key = hotspot.getKey();

      // The search result is not used for the rule key; a separate show call per hotspot supplies
      // it, so the number of server calls grows with the hotspot count.
      ShowRequest showRequest = new ShowRequest();
      showRequest.setHotspot(key);
      String ruleKey = sonarClient.hotspots().show(showRequest).getRule().getKey();

      Long count = hotspotsCountByRule.getOrDefault(ruleKey, 0L) + 1L;

      Rule rule = rulesMap.get(ruleKey);

      LOG.debug("CWE hotspot security category for {}: {}", ruleKey, hotspot.getSecurityCategory());

      // Getting rule if not present
      if (rule == null) {
        // Caches the rule per key so each rule is fetched at most once. A null result is also
        // stored, so lookups that find no rule repeat and the rule is skipped later.
        rule = SecurityUtils.getRule(ruleKey, sonarClient);
        rulesMap.put(ruleKey, rule);
      }

      // Keeps every hotspot key under its rule; they are later joined into the row's hotspotsIds.
      List<String> ruleHotspotKeys = ruleHotspotsMap.getOrDefault(ruleKey, new ArrayList<String>());
      ruleHotspotKeys.add(key);
      ruleHotspotsMap.put(ruleKey, ruleHotspotKeys);

      hotspotsCountByRule.put(ruleKey, count);
    }

    // Iterates a HashMap, so the order of rules within a severity bucket is not fixed.
    for (String ruleKey : hotspotsCountByRule.keySet()) {
      Long count = hotspotsCountByRule.get(ruleKey);

      Rule rule = rulesMap.get(ruleKey);

      if (rule == null) {
        LOG.warn("Rule {} not found, hotspots skipped", ruleKey);
        continue;
      }

      OwaspIssue hotspot = new OwaspIssue();
      hotspot.setRuleKey(ruleKey);
      hotspot.setCount(count);
      hotspot.setRuleName(rule.getName());

      hotspot.setSeverity(rule.getSeverity());

      // Example: hotspot keys "a" and "b" under one rule give "a,b".
      hotspot.setHotspotsIds(String.join(",", ruleHotspotsMap.get(ruleKey)));

      List<String> categories = new ArrayList<>();

      // The description is scanned only if some tag contains "cwe". Only Top 25 identifiers are
      // kept, each at most once: "CWE-79" and "CWE-1004" in the text yield just "79".
      for (String ruleTag : rule.getTags().getTagsList()) {
        LOG.debug("tag: {}", ruleTag);
        if (ruleTag.contains("cwe")) {
          String html = rule.getHtmlDesc();
          Matcher matcher = CWE_PATTERN.matcher(html);
          while (matcher.find()) {
            // Strip the "CWE-" prefix to keep the bare identifier
            String category = matcher.group().substring(4);
            if (!categories.contains(category) && CWE_TOP_25.contains(category)) {
              categories.add(category);
            }
          }
        }
      }

      // System tags trigger the same description scan, and the duplicate check stops a second scan
      // from adding identifiers twice.
      for (String ruleSysTag : rule.getSysTags().getSysTagsList()) {
        LOG.debug("system tag: {}", ruleSysTag);
        if (ruleSysTag.contains("cwe")) {
          String html = rule.getHtmlDesc();
          Matcher matcher = CWE_PATTERN.matcher(html);
          while (matcher.find()) {
            String category = matcher.group().substring(4);
            if (!categories.contains(category) && CWE_TOP_25.contains(category)) {
              categories.add(category);
            }
          }
        }
      }

      LOG.debug("Hotspot categories: {}", categories.toString());
      hotspot.setCategories(categories);

      // Rules with no Top 25 category are left out of the result. Any severity other than the four
      // named ones, including INFO, goes to the last bucket.
      if (!categories.isEmpty()) {
        switch (rule.getSeverity()) {
          case "BLOCKER":
            blockerHotspots.add(hotspot);
            break;
          case "CRITICAL":
            criticalHotspots.add(hotspot);
            break;
          case "MAJOR":
            majorHotspots.add(hotspot);
            break;
          case "MINOR":
            minorHotspots.add(hotspot);
            break;
          default:
            infoHotspots.add(hotspot);
            break;
        }
      }
    }

    // Output runs from BLOCKER down to the catch-all bucket.
    hotspots.addAll(blockerHotspots);
    hotspots.addAll(criticalHotspots);
    hotspots.addAll(majorHotspots);
    hotspots.addAll(minorHotspots);
    hotspots.addAll(infoHotspots);

    LOG.debug("Hotspots retrieved.");

    return hotspots;
  }
}
