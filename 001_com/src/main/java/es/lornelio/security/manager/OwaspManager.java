/*
 * Builds an OWASP Top 10 report in two passes over the projects. The first pass makes one issues
 * search per project over all ten categories and takes the debt, the issue total, the overall
 * severities and the per-rule issue counts. The second pass makes one issues search and one paged
 * hotspot search per category and project, which fill the category counts, the categories of each
 * rule and the hotspot keys. Rule names and severities come from api/rules/show, fetched once per
 * rule within one report. getRating, searchHotspots, isEmpty and SEVERITIES are shared with the
 * CWE and ISO managers.
 */
package es.lornelio.security.manager;

import es.lornelio.security.model.owasp.OwaspCategory;
import es.lornelio.security.model.owasp.OwaspReport;
import es.lornelio.security.model.owasp.OwaspReportSummary;
import es.lornelio.security.model.owasp.OwaspRule;
import es.lornelio.utils.WorkDuration;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.sonarqube.ws.Common;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.MediaTypes;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.GetRequest;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.rules.ShowRequest;

/**
 * Builds the OWASP Top 10 report (2017 or 2021) of a set of projects from the server's open
 * issues and hotspots to review, using the server's own OWASP category of each rule
 * (parameters owaspTop10 and owaspTop10-2021 of api/issues/search and api/hotspots/search).
 * A pull request, when given, is searched instead of the branch.
 */
public class OwaspManager {

  /**
   * Worst first. getRating reads the first four by index, and sort uses the index as rank.
   */
  static final List<String> SEVERITIES = Arrays.asList("BLOCKER", "CRITICAL", "MAJOR", "MINOR", "INFO");
  /**
   * Hotspot page size; searchHotspots also uses it to tell whether another page follows.
   */
  private static final int PAGE_SIZE = 500;

  private final WsClient wsClient;
  private final Locale locale;

  public OwaspManager(WsClient wsClient, Locale locale) {
    this.wsClient = wsClient;
    this.locale = locale;
  }

  /**
   * Same report; nothing is cached, so the cache key is not used.
   */
  public OwaspReport getOwaspTop10Report(List<String> projectKeys, String branch, String pullRequest, String owaspYear, String cacheKey) {
    return getOwaspTop10Report(projectKeys, branch, pullRequest, owaspYear);
  }

  public OwaspReport getOwaspTop10Report(List<String> projectKeys, String branch, String pullRequest, String owaspYear) {
    // Any value other than "2017", null included, selects the 2021 parameter.
    String standard = "2017".equals(owaspYear) ? "owaspTop10" : "owaspTop10-2021";
    // Lower-case category ids sent as the value of the standard parameter.
    String allCategories = "a1,a2,a3,a4,a5,a6,a7,a8,a9,a10";
    Map<String, OwaspRule> issueRules = new LinkedHashMap<>();
    Map<String, OwaspRule> hotspotRules = new LinkedHashMap<>();
    // Shared by issueRules and hotspotRules, so a rule with both issues and hotspots is fetched
    // only once.
    Map<String, Rules.Rule> ruleCache = new HashMap<>();
    Map<String, Long> totalSeverities = new HashMap<>();
    long debt = 0;
    long totalIssues = 0;

    // Counts per rule and in total: one search over all ten categories, so an issue in two
    // categories is counted once.
    for (String projectKey : projectKeys) {
      Issues.SearchWsResponse all = searchIssues(projectKey, branch, pullRequest, standard, allCategories);
      debt += all.getEffortTotal();
      // getTotal is the number of matching issues, not the size of the one-item page.
      totalIssues += all.getTotal();
      for (Common.Facet facet : all.getFacets().getFacetsList()) {
        for (Common.FacetValue value : facet.getValuesList()) {
          if ("severities".equals(facet.getProperty())) {
            totalSeverities.merge(value.getVal(), value.getCount(), Long::sum);
          } else if ("rules".equals(facet.getProperty())) {
            // Per-rule issue counts add up over all projects.
            OwaspRule rule = getOwaspRule(issueRules, ruleCache, value.getVal());
            rule.setIssues(rule.getIssues() + value.getCount());
          }
        }
      }
    }

    List<OwaspCategory> categories = new ArrayList<>();
    // Each category has its own searches, so an issue in two categories counts in both categories,
    // unlike the summary totals above.
    for (int i = 1; i <= 10; i++) {
      OwaspCategory category = new OwaspCategory("A" + i);
      Map<String, Long> severities = new HashMap<>();
      for (String projectKey : projectKeys) {
        Issues.SearchWsResponse response = searchIssues(projectKey, branch, pullRequest, standard, "a" + i);
        for (Common.Facet facet : response.getFacets().getFacetsList()) {
          for (Common.FacetValue value : facet.getValuesList()) {
            if ("severities".equals(facet.getProperty())) {
              category.addVulnerabilities(value.getVal(), value.getCount());
              severities.merge(value.getVal(), value.getCount(), Long::sum);
            } else if ("rules".equals(facet.getProperty())) {
              // Here the rules facet only records the category on the rule; issue counts per rule
              // were set in the first pass.
              addCategory(getOwaspRule(issueRules, ruleCache, value.getVal()), category.getCategory());
            }
          }
        }
        // A hotspot in two categories is fetched in both. Its rule keeps its key once because of
        // the check below, while each category lists it.
        for (Hotspots.SearchWsResponse.Hotspot hotspot : searchHotspots(wsClient, projectKey, branch, pullRequest, standard, "a" + i)) {
          OwaspRule rule = getOwaspRule(hotspotRules, ruleCache, hotspot.getRuleKey());
          addCategory(rule, category.getCategory());
          if (!rule.getHotspotKeys().contains(hotspot.getKey())) {
            rule.getHotspotKeys().add(hotspot.getKey());
          }
          category.getHotspotKeys().add(hotspot.getKey());
        }
      }
      // The category rating depends only on its own severities, summed over the projects.
      category.setRating(getRating(severities));
      categories.add(category);
    }

    OwaspReportSummary summary = new OwaspReportSummary();
    summary.setTotalIssues(NumberFormat.getInstance(locale).format(totalIssues));
    summary.setRating(getRating(totalSeverities));
    summary.setTechDebt(WorkDuration.create(debt).encode(8));

    OwaspReport report = new OwaspReport();
    report.setSummary(summary);
    report.setOwaspCategories(categories);
    // Issue rules and hotspot rules are sorted separately, each by its own count.
    report.setOwaspIssuesBreakdown(sort(issueRules, Comparator.comparingLong(OwaspRule::getIssues)));
    report.setOwaspHotspotsBreakdown(sort(hotspotRules, Comparator.comparingLong(OwaspRule::getHotspots)));
    return report;
  }

  /**
   * The worst severity with open issues gives the rating: BLOCKER E, CRITICAL D, MAJOR C,
   * MINOR B, otherwise A.
   */
  static String getRating(Map<String, Long> countPerSeverity) {
    String[] ratings = {"E", "D", "C", "B"};
    for (int i = 0; i < ratings.length; i++) {
      if (countPerSeverity.getOrDefault(SEVERITIES.get(i), 0L) > 0) {
        return ratings[i];
      }
    }
    return "A";
  }

  /** Severity order, then most issues (or hotspots) first. */
  private static List<OwaspRule> sort(Map<String, OwaspRule> rules, Comparator<OwaspRule> byCount) {
    List<OwaspRule> result = new ArrayList<>(rules.values());
    result.sort(Comparator.comparingInt((OwaspRule r) -> SEVERITIES.indexOf(r.getSeverity())).thenComparing(byCount.reversed()));
    return result;
  }

  private static void addCategory(OwaspRule rule, String category) {
    // Keeps the list free of repeats, in the order the categories were first seen.
    if (!rule.getCategoryList().contains(category)) {
      rule.getCategoryList().add(category);
    }
  }

  private OwaspRule getOwaspRule(Map<String, OwaspRule> rules, Map<String, Rules.Rule> ruleCache, String ruleKey) {
    // The rule is fetched only when neither map holds it. A failing show call leaves both maps
    // unchanged.
    return rules.computeIfAbsent(ruleKey, key -> {
      Rules.Rule rule = ruleCache.computeIfAbsent(key, k -> wsClient.rules().show(new ShowRequest().setKey(k)).getRule());
      OwaspRule owaspRule = new OwaspRule();
      owaspRule.setRuleKey(key);
      owaspRule.setRuleName(rule.getName());
      owaspRule.setSeverity(rule.getSeverity());
      return owaspRule;
    });
  }

  private Issues.SearchWsResponse searchIssues(String projectKey, String branch, String pullRequest, String standard, String categories) {
    // The branch is passed only when no pull request is given. The page size is 1 because only the
    // facets, total and effortTotal are read.
    GetRequest request = new GetRequest("api/issues/search")
        .setParam("componentKeys", projectKey)
        .setParam("branch", isEmpty(pullRequest) ? branch : null)
        .setParam("pullRequest", pullRequest)
        .setParam("resolved", "false")
        .setParam(standard, categories)
        .setParam("facets", "rules,severities")
        .setParam("ps", 1);
    return call(wsClient, request, Issues.SearchWsResponse.parser());
  }

  /** The hotspots to review of a project, of one category of the standard when a standard is given. */
  static List<Hotspots.SearchWsResponse.Hotspot> searchHotspots(WsClient wsClient, String projectKey, String branch, String pullRequest,
      String standard, String category) {
    List<Hotspots.SearchWsResponse.Hotspot> hotspots = new ArrayList<>();
    int page = 1;
    Hotspots.SearchWsResponse response;
    // Pages until one comes back short or the pages read reach the paging total. For 1200 hotspots
    // this reads 500, 500 and 200. For exactly 1000 it stops after the second page without an
    // empty third call.
    do {
      GetRequest request = new GetRequest("api/hotspots/search")
          .setParam("projectKey", projectKey)
          .setParam("branch", isEmpty(pullRequest) ? branch : null)
          .setParam("pullRequest", pullRequest)
          .setParam("status", "TO_REVIEW")
          .setParam("p", page)
          .setParam("ps", PAGE_SIZE);
      if (standard != null) {
        request.setParam(standard, category);
      }
      response = call(wsClient, request, Hotspots.SearchWsResponse.parser());
      hotspots.addAll(response.getHotspotsList());
      page++;
    } while (response.getHotspotsCount() == PAGE_SIZE && (long) (page - 1) * PAGE_SIZE < response.getPaging().getTotal());
    return hotspots;
  }

  static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }

  private static <T> T call(WsClient wsClient, GetRequest request, com.google.protobuf.Parser<T> parser) {
    // The protobuf media type makes the answer parseable by the given parser. failIfNotSuccessful
    // raises HttpException to the caller, and a read failure becomes IllegalStateException.
    request.setMediaType(MediaTypes.PROTOBUF);
    try (InputStream content = wsClient.wsConnector().call(request).failIfNotSuccessful().contentStream()) {
      return parser.parseFrom(content);
    } catch (IOException e) {
      throw new IllegalStateException("Unable to read " + request.getPath(), e);
    }
  }
}
