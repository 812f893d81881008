package com.zalrolin.sonar.plugins.overview;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonar.api.server.ws.LocalConnector;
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
 * Test double of the SonarQube web API: two analysed projects, "alpha" (Java, tag team-a) and
 * "beta" (JavaScript, tags team-a and team-b), with their measures, open issues, rules and one
 * hotspot to review, answered as protobuf messages (JSON for components/search_projects).
 */
class FakeSonarQube implements LocalConnector {

  static final Map<String, List<String>> TAGS = Map.of("alpha", List.of("team-a"), "beta", List.of("team-a", "team-b"));
  static final Map<String, Map<String, String>> MEASURES = Map.of(
      "alpha", measures("2", "1", "5", "1", "1200", "1500", "30", "400", "100", "3.0", "2.0", "5.0", "1.0", "OK", "java=1200"),
      "beta", measures("1", "0", "3", "0", "800", "900", "0", "200", "50", "2.0", "1.0", "1.0", "1.0", "ERROR", "js=800"));
  /** project, rule, severity, type, number of issues */
  static final List<String[]> ISSUES = Arrays.asList(
      new String[] {"alpha", "java:S2259", "MAJOR", "BUG", "2"},
      new String[] {"alpha", "java:S1192", "MINOR", "CODE_SMELL", "5"},
      new String[] {"alpha", "java:S2076", "CRITICAL", "VULNERABILITY", "1"},
      new String[] {"beta", "javascript:S3923", "MAJOR", "BUG", "1"},
      new String[] {"beta", "javascript:S1481", "MINOR", "CODE_SMELL", "3"});
  static final Map<String, String> RULE_NAMES = Map.of(
      "java:S2259", "Null values are dereferenced",
      "java:S1192", "Same text literal written many times",
      "java:S2076", "Command built from user input",
      "javascript:S3923", "Branches with identical code",
      "javascript:S1481", "Local variable never read");

  WsClient client() {
    return WsClientFactories.getLocal().newClient(this);
  }

  @Override
  public LocalResponse call(LocalRequest request) {
    switch (request.getPath()) {
      case "api/components/search_projects":
        return json(searchProjects(request.getParam("filter"), request.getParam("ps")));
      case "api/measures/search":
        return ok(measuresSearch(split(request.getParam("projectKeys")), split(request.getParam("metricKeys"))).toByteArray());
      case "api/issues/search":
        return ok(issues(request).toByteArray());
      case "api/rules/show":
        return ok(Rules.ShowResponse.newBuilder().setRule(rule(request.getParam("key"))).build().toByteArray());
      case "api/hotspots/search":
        return ok(hotspots(request.getParam("projectKey")).toByteArray());
      case "api/server/version":
        return ok("9.9.8.100196".getBytes(StandardCharsets.UTF_8));
      case "api/settings/values":
        return ok(Settings.ValuesWsResponse.newBuilder().build().toByteArray());
      case "api/project_tags/search":
        return ok(ProjectTags.SearchResponse.newBuilder().addTags("team-a").addTags("team-b").build().toByteArray());
      case "api/components/show":
        String key = request.getParam("component");
        return MEASURES.containsKey(key) ? ok(Components.ShowWsResponse.newBuilder().setComponent(
            Components.Component.newBuilder().setKey(key).setName(name(key)).setQualifier("TRK")).build().toByteArray())
            : response(404, "{\"errors\":[{\"msg\":\"Component not found\"}]}".getBytes(StandardCharsets.UTF_8));
      default:
        return response(404, new byte[0]);
    }
  }

  static String name(String key) {
    return key.substring(0, 1).toUpperCase() + key.substring(1) + " project";
  }

  static Rules.Rule rule(String key) {
    String[] issue = ISSUES.stream().filter(i -> i[1].equals(key)).findFirst().orElseThrow();
    return Rules.Rule.newBuilder().setKey(key).setName(RULE_NAMES.get(key)).setSeverity(issue[2])
        .setType(Common.RuleType.valueOf(issue[3])).setLang(key.split(":")[0])
        .setLangName(key.startsWith("java:") ? "Java" : "JavaScript").build();
  }

  private static String searchProjects(String filter, String pageSize) {
    List<String> keys = MEASURES.keySet().stream().sorted()
        .filter(key -> filter == null || TAGS.get(key).stream().anyMatch(tag -> filter.equals("tags IN (" + tag + ")")))
        .collect(Collectors.toList());
    String components = "1".equals(pageSize) ? "" : keys.stream()
        .map(key -> "{\"key\":\"" + key + "\",\"name\":\"" + name(key) + "\",\"qualifier\":\"TRK\",\"analysisDate\":\"2026-01-10T10:00:00+0000\"}")
        .collect(Collectors.joining(","));
    return "{\"paging\":{\"pageIndex\":1,\"pageSize\":500,\"total\":" + keys.size() + "},\"components\":[" + components + "]}";
  }

  private static Measures.SearchWsResponse measuresSearch(List<String> projects, List<String> metrics) {
    Measures.SearchWsResponse.Builder builder = Measures.SearchWsResponse.newBuilder();
    for (String project : projects) {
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
      if (components.contains(issue[0]) && (types.isEmpty() || types.contains(issue[3]))
          && (severities.isEmpty() || severities.contains(issue[2]))) {
        for (int i = 0; i < Integer.parseInt(issue[4]); i++) {
          builder.addIssues(Issues.Issue.newBuilder().setKey(issue[0] + issue[1] + i).setRule(issue[1])
              .setComponent(issue[0]).setProject(issue[0]).setSeverity(Common.Severity.valueOf(issue[2]))
              .setType(Common.RuleType.valueOf(issue[3])));
          n++;
        }
      }
    }
    return builder.setPaging(Common.Paging.newBuilder().setPageIndex(1).setPageSize(500).setTotal(n)).build();
  }

  private static Hotspots.SearchWsResponse hotspots(String project) {
    Hotspots.SearchWsResponse.Builder builder = Hotspots.SearchWsResponse.newBuilder();
    if ("alpha".equals(project)) {
      builder.addHotspots(Hotspots.SearchWsResponse.Hotspot.newBuilder().setKey("h1").setComponent("alpha:src/Db.java")
          .setProject("alpha").setSecurityCategory("sql-injection").setVulnerabilityProbability("HIGH")
          .setRuleKey("java:S2077").setLine(12).setMessage("Check this query"));
    }
    return builder.setPaging(Common.Paging.newBuilder().setPageIndex(1).setPageSize(500).setTotal(builder.getHotspotsCount())).build();
  }

  private static Map<String, String> measures(String... values) {
    String[] metrics = {"bugs", "vulnerabilities", "code_smells", "security_hotspots", "ncloc", "lines", "duplicated_lines",
        "lines_to_cover", "uncovered_lines", "reliability_rating", "security_rating", "security_review_rating", "sqale_rating",
        "alert_status", "ncloc_language_distribution"};
    Map<String, String> map = new LinkedHashMap<>();
    for (int i = 0; i < metrics.length; i++) {
      map.put(metrics[i], values[i]);
    }
    return map;
  }

  private static List<String> split(String value) {
    return value == null || value.isEmpty() ? Collections.emptyList() : new ArrayList<>(Arrays.asList(value.split(",")));
  }

  private static LocalResponse json(String body) {
    return response(200, body.getBytes(StandardCharsets.UTF_8));
  }

  private static LocalResponse ok(byte[] bytes) {
    return response(200, bytes);
  }

  private static LocalResponse response(int status, byte[] bytes) {
    return new LocalResponse() {
      @Override
      public int getStatus() {
        return status;
      }

      @Override
      public String getMediaType() {
        return "application/x-protobuf";
      }

      @Override
      public byte[] getBytes() {
        return bytes;
      }

      @Override
      public Collection<String> getHeaderNames() {
        return Collections.emptyList();
      }

      @Override
      public String getHeader(String name) {
        return null;
      }
    };
  }
}
