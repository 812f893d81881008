/*
 * Stands in for the host's web API, in memory and for one project: each request is logged in
 * calls, sent by path to a handler in routes, and answered with a protobuf body built from the
 * RULES and ISSUES tables. The issue and hotspot searches both go through select, which keeps the
 * ISSUES rows whose rule passes the type, severity, CWE and OWASP filters. The rules lookups go
 * through the two rule helpers, and an unknown key makes them throw. The settings map can be
 * filled by a test before calling client() and is read on each settings request.
 */
package com.zalrolin.sonar.plugins.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.sonar.api.impl.ws.SimpleGetRequest;
import org.sonar.api.server.ws.LocalConnector;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.Settings;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Test double of the host's web API for one project "demo" with vulnerabilities and hotspots:
 * it answers the searches from the data below, filtering by the request's parameters, with
 * protobuf messages. Its rules search also answers by CWE, with one more rule, with no issues, for
 * CWE 352 (CSRF) and 611 (XXE); settings set in {@link #settings} are answered by api/settings/values.
 */
public class FakeSonarQube implements LocalConnector {

  public static final String PROJECT = "demo";

  /** rule key, name, severity, type, CWE, OWASP 2017, OWASP 2021 */
  static final String[][] RULES = {
      {"java:S3649", "SQL queries built from user data", "BLOCKER", "VULNERABILITY", "89,20", "a1", "a3"},
      {"java:S5131", "HTML built from user data", "CRITICAL", "VULNERABILITY", "79", "a7", "a3"},
      {"java:S4507", "Debug features left on", "MINOR", "VULNERABILITY", "489", "a3", "a5"},
      {"java:S1481", "Unused local variable", "MAJOR", "CODE_SMELL", "", "", ""},
      {"java:S2068", "Passwords written in code", "BLOCKER", "SECURITY_HOTSPOT", "798,259", "a2", "a7"},
      {"java:S4790", "Weak hash algorithm", "CRITICAL", "SECURITY_HOTSPOT", "328", "a3,a6", "a2"},
  };

  /** issue key, rule key, effort in minutes */
  static final String[][] ISSUES = {
      {"i1", "java:S3649", "30"}, {"i2", "java:S3649", "30"}, {"i3", "java:S5131", "20"}, {"i4", "java:S4507", "10"},
      {"i5", "java:S1481", "5"}, {"h1", "java:S2068", "0"}, {"h2", "java:S2068", "0"}, {"h3", "java:S4790", "0"},
  };

  /**
   * Maps a request path to the function that builds its response bytes; call falls back to an
   * empty body for any path missing here.
   */
  private final Map<String, Function<LocalRequest, byte[]>> routes = new LinkedHashMap<>();
  /**
   * Each entry is the path, a space, then the parameters sorted and joined with "&", for example
   * "api/issues/search cwe=89,20&types=VULNERABILITY", so tests can match substrings whatever
   * order the client sent them in.
   */
  public final List<String> calls = new ArrayList<>();
  /**
   * Read at request time, so a test may change it after building the client.
   */
  public final Map<String, String> settings = new HashMap<>();

  public FakeSonarQube() {
    routes.put("api/components/show", r -> Components.ShowWsResponse.newBuilder().setComponent(Components.Component.newBuilder()
        .setKey(PROJECT).setName("Demo project").setQualifier("TRK").setVersion("1.0").setAnalysisDate("2024-05-02T10:00:00+0000")).build().toByteArray());
    routes.put("api/project_branches/list", r -> ProjectBranches.ListWsResponse.newBuilder().addBranches(ProjectBranches.Branch.newBuilder()
        .setName("main").setIsMain(true)).build().toByteArray());
    routes.put("api/issues/search", this::searchIssues);
    routes.put("api/hotspots/search", this::searchHotspots);
    // The hotspot's rule comes from its ISSUES row, so h1 gives java:S2068; a key that is not in
    // ISSUES throws NoSuchElementException.
    routes.put("api/hotspots/show", r -> Hotspots.ShowWsResponse.newBuilder().setKey(r.getParam("hotspot"))
        .setRule(Hotspots.Rule.newBuilder().setKey(ruleOf(r.getParam("hotspot"))[0])).build().toByteArray());
    routes.put("api/rules/show", r -> Rules.ShowResponse.newBuilder().setRule(rule(rule(r.getParam("key")))).build().toByteArray());
    // A cwe parameter takes precedence and returns every rule sharing any listed code; without
    // one, rule_key must name a row of RULES or the lookup throws.
    routes.put("api/rules/search", r -> (r.hasParam("cwe") ? rulesByCwe(Arrays.asList(r.getParam("cwe").split(",")))
        : Rules.SearchResponse.newBuilder().addRules(rule(rule(r.getParam("rule_key"))))).build().toByteArray());
    routes.put("api/settings/values", r -> {
      Settings.ValuesWsResponse.Builder values = Settings.ValuesWsResponse.newBuilder();
      // Requested keys that have no entry in settings are left out of the answer, so the caller
      // sees them as unset.
      Arrays.stream(r.getParam("keys").split(",")).filter(settings::containsKey)
          .forEach(key -> values.addSettings(Settings.Setting.newBuilder().setKey(key).setValue(settings.get(key))));
      return values.build().toByteArray();
    });
    routes.put("api/measures/search", r -> {
      Measures.SearchWsResponse.Builder b = Measures.SearchWsResponse.newBuilder();
      // The same figures come back whatever the metric keys, branch or pull request parameters
      // are.
      coreMeasures().forEach((k, v) -> b.addMeasures(Measures.Measure.newBuilder().setComponent(PROJECT).setMetric(k).setValue(v)));
      return b.build().toByteArray();
    });
    routes.put("api/measures/component", r -> {
      Measures.Component.Builder c = Measures.Component.newBuilder().setKey(PROJECT);
      coreMeasures().forEach((k, v) -> c.addMeasures(Measures.Measure.newBuilder().setMetric(k).setValue(v)));
      return Measures.ComponentWsResponse.newBuilder().setComponent(c).build().toByteArray();
    });
  }

  public WsClient client() {
    return WsClientFactories.getLocal().newClient(this);
  }

  /** A web-service request of the plugin whose local connector is this double. */
  public SimpleGetRequest request() {
    return new SimpleGetRequest() {
      @Override
      public LocalConnector localConnector() {
        return FakeSonarQube.this;
      }
    };
  }

  /**
   * The violation counts agree with the non-hotspot rows of ISSUES by rule severity: i1 and i2 are
   * BLOCKER, i3 CRITICAL, i5 MAJOR, i4 MINOR, giving 2, 1, 1, 1 and 0 info.
   */
  static Map<String, String> coreMeasures() {
    Map<String, String> m = new LinkedHashMap<>();
    m.put("blocker_violations", "2");
    m.put("critical_violations", "1");
    m.put("major_violations", "1");
    m.put("minor_violations", "1");
    m.put("info_violations", "0");
    m.put("ncloc", "1000");
    return m;
  }

  @Override
  public LocalResponse call(LocalRequest request) {
    // The call is logged before routing, so paths with no handler still show up in calls.
    calls.add(request.getPath() + " " + request.getParameterMap().entrySet().stream()
        .map(e -> e.getKey() + "=" + String.join(",", e.getValue())).sorted().collect(Collectors.joining("&")));
    Function<LocalRequest, byte[]> route = routes.get(request.getPath());
    // An unknown path still gets status 200 with zero bytes, which protobuf parses as a default
    // message with every field unset.
    byte[] body = route == null ? new byte[0] : route.apply(request);
    return new LocalResponse() {
      public int getStatus() { return 200; }
      public String getMediaType() { return "application/x-protobuf"; }
      public byte[] getBytes() { return body; }
      public Collection<String> getHeaderNames() { return Collections.emptyList(); }
      public String getHeader(String name) { return null; }
    };
  }

  /**
   * Returns the first RULES row with that key; orElseThrow raises NoSuchElementException when none
   * matches.
   */
  private static String[] rule(String key) {
    return Arrays.stream(RULES).filter(r -> r[0].equals(key)).findFirst().orElseThrow();
  }

  /**
   * Goes from an issue key to its rule row in two lookups, and either one throws when its key is
   * unknown.
   */
  private static String[] ruleOf(String issueKey) {
    return rule(Arrays.stream(ISSUES).filter(i -> i[0].equals(issueKey)).findFirst().orElseThrow()[1]);
  }

  /**
   * Builds the description from the CWE column, so "89,20" gives "<p>See CWE-89 CWE-20</p>". Tags
   * are "cwe" plus one owasp tag per OWASP 2017 entry, so "a3,a6" adds owasp-a3 and owasp-a6.
   * Empty columns split to a single "" and are filtered out.
   */
  private static Rules.Rule.Builder rule(String[] r) {
    String desc = Arrays.stream(r[4].split(",")).filter(c -> !c.isEmpty()).map(c -> "CWE-" + c).collect(Collectors.joining(" "));
    return Rules.Rule.newBuilder().setKey(r[0]).setName(r[1]).setSeverity(r[2]).setLang("java").setHtmlDesc("<p>See " + desc + "</p>")
        .setSysTags(Rules.SysTags.newBuilder().addSysTags("cwe").addAllSysTags(Arrays.stream(r[5].split(",")).filter(c -> !c.isEmpty())
            .map(c -> "owasp-" + c).collect(Collectors.toList())));
  }

  /**
   * Adds only the key and name of each matching rule, in RULES order. For example, cwe=89,611
   * returns java:S3649 and then the extra java:S4502.
   */
  private static Rules.SearchResponse.Builder rulesByCwe(List<String> cwes) {
    Rules.SearchResponse.Builder response = Rules.SearchResponse.newBuilder();
    for (String[] rule : RULES) {
      if (Arrays.stream(rule[4].split(",")).anyMatch(cwes::contains)) {
        response.addRules(Rules.Rule.newBuilder().setKey(rule[0]).setName(rule[1]));
      }
    }
    // The extra rule has no ISSUES row, so any CWE it covers is found on the host but has no
    // findings.
    if (cwes.contains("352") || cwes.contains("611")) {
      response.addRules(Rules.Rule.newBuilder().setKey("java:S4502").setName("CSRF and XXE protections"));
    }
    return response;
  }

  /** Whether a request's standard filters (cwe, owaspTop10, owaspTop10-2021) let the rule through. */
  private static boolean matches(LocalRequest request, String[] rule) {
    // Each of the three filters passes when its parameter is absent, so a request with none of
    // them lets every rule through.
    return filter(request, "cwe", rule[4]) && filter(request, "owaspTop10", rule[5]) && filter(request, "owaspTop10-2021", rule[6]);
  }

  /**
   * Passes when any requested value appears in the rule's comma list. A rule with an empty column
   * yields [""], so it fails every filter on that column unless "" is requested.
   */
  private static boolean filter(LocalRequest request, String param, String values) {
    if (!request.hasParam(param)) {
      return true;
    }
    List<String> ruleValues = Arrays.asList(values.split(","));
    return Arrays.stream(request.getParam(param).split(",")).anyMatch(ruleValues::contains);
  }

  /**
   * A types parameter overrides the hotspots flag, so an issues search with types=SECURITY_HOTSPOT
   * returns h1 to h3; rows stay in ISSUES order.
   */
  private List<String[]> select(LocalRequest request, boolean hotspots) {
    List<String[]> result = new ArrayList<>();
    for (String[] issue : ISSUES) {
      String[] rule = rule(issue[1]);
      boolean isHotspot = "SECURITY_HOTSPOT".equals(rule[3]);
      // Without types, the issues search (false) keeps i1 to i5 and the hotspots search (true)
      // keeps h1 to h3.
      boolean typeOk = request.hasParam("types") ? Arrays.asList(request.getParam("types").split(",")).contains(rule[3]) : isHotspot == hotspots;
      boolean severityOk = !request.hasParam("severities") || Arrays.asList(request.getParam("severities").split(",")).contains(rule[2]);
      if (typeOk && severityOk && matches(request, rule)) {
        result.add(issue);
      }
    }
    return result;
  }

  private byte[] searchIssues(LocalRequest request) {
    List<String[]> issues = select(request, false);
    // With no filters the effort total is 30+30+20+10+5 = 95 minutes; the hotspot rows carry 0.
    Issues.SearchWsResponse.Builder b = Issues.SearchWsResponse.newBuilder().setTotal(issues.size())
        .setEffortTotal(issues.stream().mapToLong(i -> Long.parseLong(i[2])).sum());
    issues.forEach(i -> b.addIssues(Issues.Issue.newBuilder().setKey(i[0]).setRule(i[1]).setSeverity(Common.Severity.valueOf(rule(i[1])[2]))));
    Common.Facets.Builder facets = Common.Facets.newBuilder();
    if (request.hasParam("facets")) {
      for (String facet : request.getParam("facets").split(",")) {
        Map<String, Long> counts = new LinkedHashMap<>();
        // The "rules" facet counts by rule key and every other facet name counts by severity. The
        // LinkedHashMap keeps first-seen order, so unfiltered severities give BLOCKER 2, CRITICAL
        // 1, MINOR 1, MAJOR 1.
        issues.forEach(i -> counts.merge("rules".equals(facet) ? i[1] : rule(i[1])[2], 1L, Long::sum));
        Common.Facet.Builder f = Common.Facet.newBuilder().setProperty(facet);
        counts.forEach((k, v) -> f.addValues(Common.FacetValue.newBuilder().setVal(k).setCount(v)));
        facets.addFacets(f);
      }
    }
    return b.setFacets(facets).build().toByteArray();
  }

  private byte[] searchHotspots(LocalRequest request) {
    List<String[]> hotspots = select(request, true);
    // Paging is fixed at page 1 of size 500, with the total set to the number of matches, so every
    // match fits on one page.
    Hotspots.SearchWsResponse.Builder b = Hotspots.SearchWsResponse.newBuilder()
        .setPaging(Common.Paging.newBuilder().setPageIndex(1).setPageSize(500).setTotal(hotspots.size()));
    hotspots.forEach(h -> b.addHotspots(Hotspots.SearchWsResponse.Hotspot.newBuilder().setKey(h[0]).setRuleKey(h[1])
        .setVulnerabilityProbability("HIGH").setStatus("TO_REVIEW")));
    return b.build().toByteArray();
  }
}
