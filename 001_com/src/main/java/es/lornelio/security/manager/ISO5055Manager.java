/*
 * Builds an ISO 5055 report for a set of projects by judging each CWE that the classpath catalogue
 * lists under the four characteristics. The rule keys per CWE are searched once per call. With a
 * cache name they are kept in a static map across calls. The hotspots to review of all projects
 * are fetched once and tied to CWEs through their rule keys. Each CWE is judged once even when
 * several characteristics list it. Each characteristic, and the whole report, takes its issue
 * counts from one search over all its CWEs at once.
 */
package es.lornelio.security.manager;

import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.security.model.iso.ISO5055Breakdown;
import es.lornelio.security.model.iso.ISO5055Category;
import es.lornelio.security.model.iso.ISO5055Issue;
import es.lornelio.security.model.iso.ISO5055Report;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.sonarqube.ws.Common;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.issues.SearchRequest;

/**
 * Builds the ISO/IEC 5055 report of a set of projects. The CWEs of each characteristic come from
 * the catalogue iso5055.properties. A CWE that no rule of the server detects is "not computable";
 * the others fail when the projects have open issues or hotspots to review for them (a hotspot
 * belongs to the CWEs of its rule), and pass otherwise. Ratings follow the worst severity of the open issues (see OwaspManager.getRating).
 */
public class ISO5055Manager {

  /**
   * Classpath catalogue. Each characteristic name maps to comma-separated CWE codes, and "cwe."
   * plus a code maps to the CWE name.
   */
  private static final String CATALOGUE = "/es/lornelio/security/iso5055.properties";
  /**
   * Only the first page of this many rules per CWE is read.
   */
  private static final int PAGE_SIZE = 500;
  /**
   * Rating of a CWE that has no rule; the category loop tests for it to file the CWE as not
   * computable.
   */
  static final String NOT_COMPUTABLE = "-";
  /** Rule keys per CWE, kept per cache name: the server's rules change only with its plugins. */
  private static final Map<String, Map<String, List<String>>> RULES_CACHE = new ConcurrentHashMap<>();

  private final WsClient wsClient;
  private final Locale locale;

  public ISO5055Manager(WsClient wsClient, Locale locale) {
    this.wsClient = wsClient;
    this.locale = locale;
  }

  /**
   * With a null cacheName the rule search runs on every call. The order of the categories list
   * fixes which result goes to which breakdown slot below.
   */
  public ISO5055Report getISO5055Report(List<String> projectKeys, String branch, String pullRequest, String cacheName)
      throws SonarQubeException {
    Properties catalogue = loadCatalogue();
    List<String> categories = Arrays.asList("reliability", "performance", "security", "maintainability");
    Set<String> allCodes = new LinkedHashSet<>();
    // The set keeps first-seen order and holds a CWE listed under two characteristics only once,
    // so its rules are searched once.
    categories.forEach(category -> allCodes.addAll(codes(catalogue, category)));
    try {
      // If searchRules fails, the HttpException leaves computeIfAbsent and nothing is cached, so
      // the next call with that name searches again.
      Map<String, List<String>> rulesByCwe = cacheName == null ? searchRules(allCodes)
          : RULES_CACHE.computeIfAbsent(cacheName, key -> searchRules(allCodes));
      List<Hotspots.SearchWsResponse.Hotspot> projectHotspots = new ArrayList<>();
      for (String projectKey : projectKeys) {
        // With a null standard and category there is no category filter, so every hotspot to
        // review of the project is returned.
        projectHotspots.addAll(OwaspManager.searchHotspots(wsClient, projectKey, branch, pullRequest, null, null));
      }
      // Memoises the judged CWEs. A CWE listed under two characteristics is judged once, and the
      // same ISO5055Issue object goes into both characteristics' lists.
      Map<String, ISO5055Issue> issueByCwe = new HashMap<>();
      Set<String> allHotspots = new LinkedHashSet<>();
      List<ISO5055Category> result = new ArrayList<>();
      int noComputables = 0;
      for (String category : categories) {
        ISO5055Category isoCategory = new ISO5055Category();
        Set<String> hotspots = new LinkedHashSet<>();
        Set<String> ruleKeys = new LinkedHashSet<>();
        for (String cwe : codes(catalogue, category)) {
          List<String> rules = rulesByCwe.getOrDefault(cwe, Collections.emptyList());
          // The lambda runs only on a CWE's first appearance, so the issue search and hotspot
          // matching are not repeated.
          ISO5055Issue issue = issueByCwe.computeIfAbsent(cwe,
              code -> getIssue(code, catalogue.getProperty("cwe." + code, ""), rules, projectHotspots, projectKeys, branch, pullRequest));
          ruleKeys.addAll(rules);
          // Each CWE goes into exactly one list: not computable when it has no rule, failed when
          // it has open issues or hotspots to review, otherwise passed.
          if (NOT_COMPUTABLE.equals(issue.getRating())) {
            isoCategory.getNoComputableCweList().add(issue);
          } else if (issue.getTotalIssues() > 0 || issue.getTotalHotspots() > 0) {
            isoCategory.getFailedCweList().add(issue);
            // The hotspot keys come back from the comma-joined string. The set counts a hotspot
            // matched by two CWEs of this characteristic only once.
            hotspots.addAll(split(issue.getHotspotKeys()));
          } else {
            isoCategory.getPassedCweList().add(issue);
          }
        }
        // Totals and rating over the whole characteristic, so an issue tagged with two of its CWEs counts once.
        Map<String, Long> severities = countIssues(codes(catalogue, category), projectKeys, branch, pullRequest);
        isoCategory.setRating(OwaspManager.getRating(severities));
        isoCategory.setTotalIssues(total(severities));
        isoCategory.setTotalHotspots(hotspots.size());
        isoCategory.setFormattedTotalIssues(format(isoCategory.getTotalIssues()));
        isoCategory.setFormattedTotalHotspots(format(hotspots.size()));
        isoCategory.setRulesKeys(new ArrayList<>(ruleKeys));
        // Not-computable CWEs are summed per characteristic, so one listed under two
        // characteristics adds 2 to the report total, while hotspots are deduplicated through a
        // set.
        noComputables += isoCategory.getNoComputableCweList().size();
        allHotspots.addAll(hotspots);
        result.add(isoCategory);
      }

      ISO5055Breakdown breakdown = new ISO5055Breakdown();
      // Indexes 0 to 3 follow the order of the categories list built at the top.
      breakdown.setReliabilityCategory(result.get(0));
      breakdown.setPerformanceCategory(result.get(1));
      breakdown.setSecurityCategory(result.get(2));
      breakdown.setMaintainabilityCategory(result.get(3));

      // One search over every catalogue CWE, so an issue that falls under two characteristics
      // counts once in the report total.
      Map<String, Long> severities = countIssues(allCodes, projectKeys, branch, pullRequest);
      ISO5055Report report = new ISO5055Report();
      report.setIso5055Breakdown(breakdown);
      report.setRating(OwaspManager.getRating(severities));
      report.setTotalIssues(total(severities));
      report.setTotalHotspots(allHotspots.size());
      report.setTotalCweNoComputables(noComputables);
      report.setFormattedTotalIssues(format(report.getTotalIssues()));
      report.setFormattedTotalHotspots(format(allHotspots.size()));
      return report;
    } catch (HttpException e) {
      throw ExceptionUtils.getSonarQubeException(e);
    }
  }

  /**
   * Judges one CWE. With rules [r1, r2] and three hotspots of rule r1, totalHotspots is 3 and
   * hotspotKeys holds the three keys joined by commas. Without rules no search is made and the
   * rating is NOT_COMPUTABLE.
   */
  private ISO5055Issue getIssue(String cwe, String name, List<String> rules, List<Hotspots.SearchWsResponse.Hotspot> projectHotspots,
      List<String> projectKeys, String branch, String pullRequest) {
    ISO5055Issue issue = new ISO5055Issue();
    issue.setCweCode(cwe);
    issue.setCweName(name);
    if (rules.isEmpty()) {
      issue.setRating(NOT_COMPUTABLE);
      return issue;
    }
    Map<String, Long> severities = countIssues(Collections.singletonList(cwe), projectKeys, branch, pullRequest);
    // A hotspot belongs to the CWE when its rule is one of the CWE's rules, so a rule shared by
    // two CWEs puts its hotspots under both.
    List<String> hotspots = projectHotspots.stream().filter(hotspot -> rules.contains(hotspot.getRuleKey()))
        .map(Hotspots.SearchWsResponse.Hotspot::getKey).collect(Collectors.toList());
    issue.setRating(OwaspManager.getRating(severities));
    issue.setTotalIssues(total(severities));
    issue.setTotalHotspots(hotspots.size());
    issue.setHotspotKeys(String.join(",", hotspots));
    return issue;
  }

  /** Rule keys (issue and hotspot rules) per CWE; CWEs without rules are left out. */
  private Map<String, List<String>> searchRules(Collection<String> codes) {
    Map<String, List<String>> rulesByCwe = new LinkedHashMap<>();
    for (String cwe : codes) {
      List<String> keys = wsClient.rules().search(new org.sonarqube.ws.client.rules.SearchRequest()
              .setCwe(Collections.singletonList(cwe)).setPs(String.valueOf(PAGE_SIZE)))
          .getRulesList().stream().map(rule -> rule.getKey()).distinct().collect(Collectors.toList());
      if (!keys.isEmpty()) {
        rulesByCwe.put(cwe, keys);
      }
    }
    return rulesByCwe;
  }

  /** Open bugs, vulnerabilities and code smells per severity for any of the CWEs, over all projects. */
  private Map<String, Long> countIssues(Collection<String> cwes, List<String> projectKeys, String branch, String pullRequest) {
    Map<String, Long> severities = new LinkedHashMap<>();
    OwaspManager.SEVERITIES.forEach(severity -> severities.put(severity, 0L));
    for (String projectKey : projectKeys) {
      SearchRequest request = new SearchRequest()
          .setComponentKeys(Collections.singletonList(projectKey))
          .setTypes(Arrays.asList(Common.RuleType.BUG.name(), Common.RuleType.VULNERABILITY.name(), Common.RuleType.CODE_SMELL.name()))
          .setCwe(new ArrayList<>(cwes))
          .setResolved("false")
          .setFacets(Collections.singletonList("severities"))
          .setPs("1");
      if (OwaspManager.isEmpty(pullRequest)) {
        request.setBranch(branch);
      } else {
        request.setPullRequest(pullRequest);
      }
      CweTop25Manager.addSeverities(wsClient.issues().search(request), severities);
    }
    return severities;
  }

  private static int total(Map<String, Long> severities) {
    // Sum of the counts of all severities in the map.
    return (int) severities.values().stream().mapToLong(Long::longValue).sum();
  }

  private String format(int value) {
    // Uses the report's locale, so 12345 becomes "12,345" with Locale.US.
    return NumberFormat.getNumberInstance(locale).format(value);
  }

  private static List<String> codes(Properties catalogue, String category) {
    return split(catalogue.getProperty(category, ""));
  }

  /**
   * Empty pieces are dropped and spaces are kept: "" gives [], "79,,89" gives [79, 89], and "79,
   * 89" gives "79" and " 89".
   */
  private static List<String> split(String csv) {
    return Arrays.stream(csv.split(",")).filter(value -> !value.isEmpty()).collect(Collectors.toList());
  }

  private static Properties loadCatalogue() {
    Properties catalogue = new Properties();
    // A missing resource raises NullPointerException here rather than IOException. The file is
    // read as UTF-8.
    try (InputStream in = Objects.requireNonNull(ISO5055Manager.class.getResourceAsStream(CATALOGUE))) {
      catalogue.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to read " + CATALOGUE, e);
    }
    return catalogue;
  }
}
