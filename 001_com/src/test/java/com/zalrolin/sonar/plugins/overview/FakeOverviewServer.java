/*
 * The constructor registers one answer per web-API path on the inherited connector. Every answer
 * is computed per request from the static tables, so all instances serve the same data and the
 * organization check is the only difference between them. Projects are the keys of the measure
 * table. Issues, rules and history are derived from the issue table and the measure values.
 * Request parameters arrive as comma-separated text that split turns into lists for filtering, and
 * client() wraps the instance so code under test reaches these answers without a network.
 */
package com.zalrolin.sonar.plugins.overview;

import es.lornelio.test.FakeLocalConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.ProjectTags;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.Settings;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Test double of the web API for the Overview reports (the plugin's SonarQube and the CLI's
 * SonarCloud): two analysed projects, "alpha" (Java, tag team-a) and "beta" (JavaScript, tags
 * team-a and team-b), with their measures, open issues, rules and one hotspot to review, with two
 * analyses of history, answered as protobuf messages (JSON where the client reads JSON).
 */
public class FakeOverviewServer extends FakeLocalConnector {

  /**
   * searchProjects matches a tag filter against these lists, and components/show copies them into
   * its answer.
   */
  private static final Map<String, List<String>> TAGS = Map.of("alpha", List.of("team-a"), "beta", List.of("team-a", "team-b"));
  /**
   * Values are positional in the metric order fixed by measures(): alpha's gate status is OK and
   * beta's ERROR, and the history answer reuses these numbers.
   */
  private static final Map<String, Map<String, String>> MEASURES = Map.of(
      "alpha", measures("2", "1", "5", "1", "1200", "1500", "30", "400", "100", "3.0", "2.0", "5.0", "1.0", "OK", "java=1200"),
      "beta", measures("1", "0", "3", "0", "800", "900", "0", "200", "50", "2.0", "1.0", "1.0", "1.0", "ERROR", "js=800"));
  /** project, rule, severity, type, number of issues */
  private static final List<String[]> ISSUES = Arrays.asList(
      new String[] {"alpha", "java:S2259", "MAJOR", "BUG", "2"},
      new String[] {"alpha", "java:S1192", "MINOR", "CODE_SMELL", "5"},
      new String[] {"alpha", "java:S2076", "CRITICAL", "VULNERABILITY", "1"},
      new String[] {"beta", "javascript:S3923", "MAJOR", "BUG", "1"},
      new String[] {"beta", "javascript:S1481", "MINOR", "CODE_SMELL", "3"});
  /**
   * Only rules that have issue rows are named here; rule() falls back to a query-injection name
   * for any other key, such as the hotspot's rule.
   */
  private static final Map<String, String> RULE_NAMES = Map.of(
      "java:S2259", "Null values are dereferenced",
      "java:S1192", "Same text literal written many times",
      "java:S2076", "Command built from user input",
      "javascript:S3923", "Branches with identical code",
      "javascript:S1481", "Local variable never read");

  /**
   * @param organization null for SonarQube; on SonarCloud the organization whose projects a search
   *                     without a tag filter lists
   */
  public FakeOverviewServer(String organization) {
    // An unfiltered search on an organization-scoped instance whose organization parameter differs
    // gets an empty page with total 0. With organization null, or with any tag filter, the normal
    // list is built, so new FakeOverviewServer("my-org") with organization=other and no filter
    // gives total 0.
    answer("api/components/search_projects", request -> request.getParam("filter") == null && organization != null
        && !organization.equals(request.getParam("organization"))
        ? "{\"paging\":{\"pageIndex\":1,\"pageSize\":500,\"total\":0},\"components\":[]}"
        : searchProjects(request.getParam("filter"), request.getParam("ps")));
    answer("api/measures/search", request -> measuresSearch(split(request.getParam("projectKeys")), split(request.getParam("metricKeys"))));
    answer("api/issues/search", FakeOverviewServer::issues);
    answer("api/rules/show", request -> {
      Rules.Rule rule = rule(request.getParam("key"));
      // The same rule is written as a hand-built JSON object when the request's media type
      // contains json, and as a protobuf ShowResponse otherwise.
      return request.getMediaType().contains("json")
          ? "{\"rule\":{\"key\":\"" + rule.getKey() + "\",\"name\":\"" + rule.getName() + "\",\"severity\":\""
              + rule.getSeverity() + "\",\"type\":\"" + rule.getType() + "\",\"lang\":\"" + rule.getLang() + "\"}}"
          : Rules.ShowResponse.newBuilder().setRule(rule).build();
    });
    answer("api/hotspots/search", request -> hotspots(request.getParam("projectKey")));
    answer("api/measures/search_history", request -> history(request.getParam("component"), split(request.getParam("metrics"))));
    // These answers ignore the request, so every quality-gate, version, settings or tag lookup
    // gets the same reply.
    answer("api/qualitygates/get_by_project", "{\"qualityGate\":{\"id\":\"9\",\"name\":\"Sonar way\",\"default\":true}}");
    answer("api/server/version", "9.9.8.100196");
    answer("api/settings/values", Settings.ValuesWsResponse.newBuilder().build());
    answer("api/project_tags/search", ProjectTags.SearchResponse.newBuilder().addTags("team-a").addTags("team-b").build());
    // null for an unknown project makes the inherited connector answer 404.
    answer("api/components/show", request -> {
      String key = request.getParam("component");
      return MEASURES.containsKey(key) ? Components.ShowWsResponse.newBuilder().setComponent(
          Components.Component.newBuilder().setKey(key).setName(name(key)).setQualifier("TRK")
              .setTags(Components.Component.Tags.newBuilder().addAllTags(TAGS.get(key)))).build() : null;
    });
  }

  public WsClient client() {
    return WsClientFactories.getLocal().newClient(this);
  }

  private static String name(String key) {
    // Capitalises the first letter and appends " project", so "alpha" becomes "Alpha project"; an
    // empty key would make substring throw.
    return key.substring(0, 1).toUpperCase() + key.substring(1) + " project";
  }

  private static Rules.Rule rule(String key) {
    // A key with no issue row, such as the hotspot's java:S2077, gets a default row with CRITICAL
    // severity and SECURITY_HOTSPOT type, so the builder still gets a valid severity and rule
    // type.
    String[] issue = ISSUES.stream().filter(i -> i[1].equals(key)).findFirst()
        .orElse(new String[] {"alpha", key, "CRITICAL", "SECURITY_HOTSPOT", "1"});
    return Rules.Rule.newBuilder().setKey(key).setName(RULE_NAMES.getOrDefault(key, "Query built from user input")).setSeverity(issue[2])
        .setType(Common.RuleType.valueOf(issue[3])).setLang(key.split(":")[0])
        .setLangName(key.startsWith("java:") ? "Java" : "JavaScript").build();
  }

  private static String searchProjects(String filter, String pageSize) {
    // Sorting puts alpha before beta whatever the map order is. A filter matches only the exact
    // text "tags IN (<tag>)", so "tags IN (team-b)" keeps only beta, and any other filter syntax
    // keeps no project.
    List<String> keys = MEASURES.keySet().stream().sorted()
        .filter(key -> filter == null || TAGS.get(key).stream().anyMatch(tag -> filter.equals("tags IN (" + tag + ")")))
        .collect(Collectors.toList());
    // A page size of 1 gets the total with an empty component list, so a count-only query sees 2
    // projects without their details.
    String components = "1".equals(pageSize) ? "" : keys.stream()
        .map(key -> "{\"key\":\"" + key + "\",\"name\":\"" + name(key) + "\",\"qualifier\":\"TRK\",\"analysisDate\":\"2026-01-10T10:00:00+0000\"}")
        .collect(Collectors.joining(","));
    return "{\"paging\":{\"pageIndex\":1,\"pageSize\":500,\"total\":" + keys.size() + "},\"components\":[" + components + "]}";
  }

  private static Measures.SearchWsResponse measuresSearch(List<String> projects, List<String> metrics) {
    Measures.SearchWsResponse.Builder builder = Measures.SearchWsResponse.newBuilder();
    for (String project : projects) {
      // An unknown project adds nothing instead of failing, and requested metrics the table lacks
      // are simply absent.
      MEASURES.getOrDefault(project, Map.of()).forEach((metric, value) -> {
        if (metrics.contains(metric)) {
          builder.addMeasures(Measures.Measure.newBuilder().setComponent(project).setMetric(metric).setValue(value));
        }
      });
    }
    return builder.build();
  }

  private static Issues.SearchWsResponse issues(LocalRequest request) {
    List<String> components = split(request.getParam("componentKeys"));
    List<String> types = split(request.getParam("types"));
    List<String> severities = split(request.getParam("severities"));
    Issues.SearchWsResponse.Builder builder = Issues.SearchWsResponse.newBuilder();
    int n = 0;
    for (String[] issue : ISSUES) {
      // An empty types or severities list means no filter on it. componentKeys must name the
      // project, so a request without componentKeys gets no issues.
      if (components.contains(issue[0]) && (types.isEmpty() || types.contains(issue[3]))
          && (severities.isEmpty() || severities.contains(issue[2]))) {
        // Expands the count column into that many issues keyed by project, rule and index. For
        // example, alpha's java:S1192 row yields five CODE_SMELL issues with keys ending 0 to 4.
        for (int i = 0; i < Integer.parseInt(issue[4]); i++) {
          builder.addIssues(Issues.Issue.newBuilder().setKey(issue[0] + issue[1] + i).setRule(issue[1])
              .setComponent(issue[0]).setProject(issue[0]).setSeverity(Common.Severity.valueOf(issue[2]))
              .setType(Common.RuleType.valueOf(issue[3])));
          n++;
        }
      }
    }
    // All issues sit on one page, and the total is the number actually added after filtering.
    return builder.setPaging(Common.Paging.newBuilder().setPageIndex(1).setPageSize(500).setTotal(n)).build();
  }

  private static Hotspots.SearchWsResponse hotspots(String project) {
    Hotspots.SearchWsResponse.Builder builder = Hotspots.SearchWsResponse.newBuilder();
    // Only alpha has a hotspot; any other project gets an empty list with total 0.
    if ("alpha".equals(project)) {
      builder.addHotspots(Hotspots.SearchWsResponse.Hotspot.newBuilder().setKey("h1").setComponent("alpha:src/Db.java")
          .setProject("alpha").setSecurityCategory("sql-injection").setVulnerabilityProbability("HIGH")
          .setRuleKey("java:S2077").setLine(12).setMessage("Check this query"));
    }
    return builder.setPaging(Common.Paging.newBuilder().setPageIndex(1).setPageSize(500).setTotal(builder.getHotspotsCount())).build();
  }

  /** Each metric has two analyses: 2026-01-01 with the current value minus one, 2026-02-01 with the current value. */
  private static Measures.SearchHistoryResponse history(String project, List<String> metrics) {
    Measures.SearchHistoryResponse.Builder builder = Measures.SearchHistoryResponse.newBuilder();
    for (String metric : metrics) {
      // A project missing from the measure table throws NullPointerException, and a missing metric
      // reads as 0. Each requested value must parse as a number, so asking for alert_status would
      // throw NumberFormatException.
      double value = Double.parseDouble(MEASURES.get(project).getOrDefault(metric, "0"));
      // The earlier point is clamped at zero and both are written as doubles: alpha's bugs, 2,
      // give "1.0" then "2.0", while beta's vulnerabilities, 0, give "0.0" twice.
      builder.addMeasures(Measures.SearchHistoryResponse.HistoryMeasure.newBuilder().setMetric(metric)
          .addHistory(Measures.SearchHistoryResponse.HistoryValue.newBuilder().setDate("2026-01-01T10:00:00+0000").setValue(String.valueOf(Math.max(0, value - 1))))
          .addHistory(Measures.SearchHistoryResponse.HistoryValue.newBuilder().setDate("2026-02-01T10:00:00+0000").setValue(String.valueOf(value))));
    }
    // The total is the number of points per metric (2), not the number of metrics.
    return builder.setPaging(Common.Paging.newBuilder().setPageIndex(1).setPageSize(1000).setTotal(2)).build();
  }

  private static Map<String, String> measures(String... values) {
    // This array gives each positional argument its meaning; fewer values than metrics makes
    // values[i] throw, and extra values are ignored.
    String[] metrics = {"bugs", "vulnerabilities", "code_smells", "security_hotspots", "ncloc", "lines", "duplicated_lines",
        "lines_to_cover", "uncovered_lines", "reliability_rating", "security_rating", "security_review_rating", "sqale_rating",
        "alert_status", "ncloc_language_distribution"};
    // Insertion order is kept, so the measure search lists metrics in this order.
    Map<String, String> map = new LinkedHashMap<>();
    for (int i = 0; i < metrics.length; i++) {
      map.put(metrics[i], values[i]);
    }
    return map;
  }

  private static List<String> split(String value) {
    // Null or empty gives an empty list, which issues() reads as "no filter" for types and
    // severities.
    return value == null || value.isEmpty() ? Collections.emptyList() : new ArrayList<>(Arrays.asList(value.split(",")));
  }
}
