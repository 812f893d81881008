/*
 * Builds a fake SonarQube server for report tests. server() maps each web-service path either to a
 * fixed protobuf or JSON answer or to a function of the request, and client() wraps a fresh server
 * in a local WsClient. Issue, hotspot, rule, history and settings answers are computed by
 * filtering the fixed lists built inside server() on request parameters, so a report sees
 * consistent counts across calls. Two server() calls share nothing.
 */
package com.zalrolin.sonar.plugins.report;

import es.lornelio.test.FakeLocalConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.sonar.api.config.PropertyDefinition;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.ProjectAnalyses;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.ProjectPullRequests;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.Settings;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * A server holding one analysed project "demo" with a bug, a vulnerability, two code smells, a
 * hotspot to review and a reviewed hotspot. Settings answer the plugin's defaults.
 */
public final class DemoProject {

    /**
     * Used as the component key, as the project of every issue and hotspot, and as the prefix of
     * their file component keys, for example "demo:src/main/java/demo/App.java".
     */
    public static final String KEY = "demo";
    public static final String NAME = "Demo project";
    /**
     * One timestamp serves as the analysis date of the component, of the single analysis and of
     * the last history point, so all three agree.
     */
    private static final String DATE = "2024-05-02T10:00:00+0000";

    private DemoProject() {
    }

    /**
     * Runs the plugin's define on a 9.9 server, which sets up the licence checker the jobs ask.
     */
    public static void definePlugin() {
        // Defines the plugin against a SonarQube 9.9 Community server runtime with an empty boot
        // configuration; it does not touch any fake server.
        new ReportPlugin().define(new org.sonar.api.internal.PluginContextImpl.Builder()
                .setSonarRuntime(org.sonar.api.internal.SonarRuntimeImpl.forSonarQube(org.sonar.api.utils.Version.create(9, 9),
                        org.sonar.api.SonarQubeSide.SERVER, org.sonar.api.SonarEdition.COMMUNITY))
                .setBootConfiguration(new org.sonar.api.config.internal.MapSettings().asConfig()).build());
    }

    public static WsClient client() {
        // Each call builds a new fake server, so two clients never share answers or recorded
        // requests.
        return WsClientFactories.getLocal().newClient(server());
    }

    public static FakeLocalConnector server() {
        // Four issues in one file: one MAJOR bug, one CRITICAL vulnerability and two MINOR code
        // smells from the same rule, so a search on rule java:S1481 returns two.
        List<Issues.Issue> issues = Arrays.asList(
                issue("i1", "java:S2259", Common.Severity.MAJOR, Common.RuleType.BUG, "A null pointer is dereferenced here", 12),
                issue("i2", "java:S2076", Common.Severity.CRITICAL, Common.RuleType.VULNERABILITY, "Command built from user input", 30),
                issue("i3", "java:S1481", Common.Severity.MINOR, Common.RuleType.CODE_SMELL, "Remove this unused local variable", 40),
                issue("i4", "java:S1481", Common.Severity.MINOR, Common.RuleType.CODE_SMELL, "Remove this unused local variable", 41));
        // Every issue search returns this whole rule list, even when its filters leave fewer
        // issues.
        List<Common.Rule> rules = Arrays.asList(rule("java:S2259", "Null pointers should not be dereferenced"),
                rule("java:S2076", "OS commands should not be built from user input"), rule("java:S1481", "Unused local variables should be removed"));
        // One hotspot for each status; the hotspot search filters on that status.
        List<Hotspots.SearchWsResponse.Hotspot> hotspots = Arrays.asList(
                hotspot("h1", "java:S2068", "TO_REVIEW", "Hard-coded password here", 20),
                hotspot("h2", "java:S4790", "REVIEWED", "Weak hash algorithm used", 25));
        // Only project properties that have a default are put in, so a settings request for a
        // property without a default gets no value for it.
        Map<String, String> settings = new HashMap<>();
        ReportPluginProperties.getProjectProperties().stream().filter(d -> d.defaultValue() != null)
                .forEach((PropertyDefinition d) -> settings.put(d.key(), d.defaultValue()));

        // The fixed answers come first: the version as plain text, one main branch, one pull
        // request, and a quality gate whose status is ERROR from a single new_coverage condition
        // (50.0 against a less-than threshold of 80). They also give one analysis, and measures in
        // which new_coverage has only a period value at index 1 and no plain value. The metrics
        // search is raw JSON listing four metrics, and an unknown hotspot key in hotspots/show
        // maps to a null answer.
        return new FakeLocalConnector()
                .answer("api/server/version", "9.9.8.100196")
                .answer("api/components/show", Components.ShowWsResponse.newBuilder().setComponent(Components.Component.newBuilder()
                        .setKey(KEY).setName(NAME).setQualifier("TRK").setVersion("1.0").setAnalysisDate(DATE)).build())
                .answer("api/project_branches/list", ProjectBranches.ListWsResponse.newBuilder().addBranches(ProjectBranches.Branch.newBuilder()
                        .setName("main").setIsMain(true).setType(Common.BranchType.BRANCH)).build())
                .answer("api/project_pull_requests/list", ProjectPullRequests.ListWsResponse.newBuilder().addPullRequests(
                        ProjectPullRequests.PullRequest.newBuilder().setKey("7").setTitle("Fix the login").setBranch("fix-login")).build())
                .answer("api/qualitygates/get_by_project", Qualitygates.GetByProjectResponse.newBuilder().setQualityGate(
                        Qualitygates.QualityGate.newBuilder().setId("1").setName("Sonar way").setDefault(true)).build())
                .answer("api/qualitygates/project_status", Qualitygates.ProjectStatusResponse.newBuilder().setProjectStatus(
                        Qualitygates.ProjectStatusResponse.ProjectStatus.newBuilder().setStatus(Qualitygates.ProjectStatusResponse.Status.ERROR)
                                .addConditions(Qualitygates.ProjectStatusResponse.Condition.newBuilder()
                                        .setStatus(Qualitygates.ProjectStatusResponse.Status.ERROR).setMetricKey("new_coverage")
                                        .setComparator(Qualitygates.ProjectStatusResponse.Comparator.LT).setErrorThreshold("80").setActualValue("50.0"))).build())
                .answer("api/project_analyses/search", ProjectAnalyses.SearchResponse.newBuilder().setPaging(paging(1))
                        .addAnalyses(ProjectAnalyses.Analysis.newBuilder().setKey("AX-1").setDate(DATE)).build())
                .answer("api/issues/search", r -> issueSearch(r, issues, rules))
                .answer("api/hotspots/search", r -> {
                    // Keeps the hotspots whose status equals the status parameter exactly; for
                    // example, status=TO_REVIEW gives only h1 and status=REVIEWED gives only h2.
                    List<Hotspots.SearchWsResponse.Hotspot> found = hotspots.stream()
                            .filter(h -> h.getStatus().equals(r.getParam("status"))).collect(Collectors.toList());
                    // The paging total equals the number returned, all on page 1.
                    return Hotspots.SearchWsResponse.newBuilder().setPaging(paging(found.size())).addAllHotspots(found).build();
                })
                .answer("api/hotspots/show", r -> hotspots.stream().filter(h -> h.getKey().equals(r.getParam("hotspot"))).findFirst()
                        .map(DemoProject::hotspotDetails).orElse(null))
                .answer("api/rules/show", r -> ruleJson(r.getParam("key")))
                .answer("api/measures/component", Measures.ComponentWsResponse.newBuilder()
                        .setComponent(Measures.Component.newBuilder().setKey(KEY).setName(NAME).setQualifier("TRK")
                                .addMeasures(measure("ncloc", "1200")).addMeasures(measure("bugs", "1")).addMeasures(measure("vulnerabilities", "1"))
                                .addMeasures(measure("code_smells", "2")).addMeasures(measure("security_hotspots", "1"))
                                .addMeasures(measure("coverage", "75.5")).addMeasures(measure("duplicated_lines_density", "3.2"))
                                .addMeasures(measure("reliability_rating", "3.0")).addMeasures(measure("security_rating", "4.0"))
                                .addMeasures(measure("sqale_rating", "1.0")).addMeasures(measure("sqale_debt_ratio", "0.5"))
                                .addMeasures(measure("tests", "12")).addMeasures(measure("duplicated_blocks", "2"))
                                .addMeasures(measure("test_execution_time", "4200"))
                                .addMeasures(Measures.Measure.newBuilder().setMetric("new_coverage").setPeriod(Measures.PeriodValue.newBuilder().setIndex(1).setValue("50.0"))))
                        .setMetrics(Measures.Metrics.newBuilder().addMetrics(metric("ncloc", "INT")).addMetrics(metric("bugs", "INT"))
                                .addMetrics(metric("vulnerabilities", "INT")).addMetrics(metric("code_smells", "INT"))
                                .addMetrics(metric("security_hotspots", "INT")).addMetrics(metric("coverage", "PERCENT"))
                                .addMetrics(metric("duplicated_lines_density", "PERCENT")).addMetrics(metric("reliability_rating", "RATING"))
                                .addMetrics(metric("security_rating", "RATING")).addMetrics(metric("sqale_rating", "RATING"))
                                .addMetrics(metric("sqale_debt_ratio", "PERCENT")).addMetrics(metric("tests", "INT"))
                                .addMetrics(metric("duplicated_blocks", "INT")).addMetrics(metric("new_coverage", "PERCENT"))
                                .addMetrics(metric("test_execution_time", "MILLISEC"))).build())
                .answer("api/metrics/search", "{\"metrics\":[{\"key\":\"ncloc\",\"type\":\"INT\"},{\"key\":\"coverage\",\"type\":\"PERCENT\"},"
                        + "{\"key\":\"bugs\",\"type\":\"INT\"},{\"key\":\"test_execution_time\",\"type\":\"MILLISEC\"}],\"total\":4}")
                .answer("api/measures/search_history", r -> {
                    // The paging total is fixed at 2, whatever metrics are asked for.
                    Measures.SearchHistoryResponse.Builder history = Measures.SearchHistoryResponse.newBuilder().setPaging(paging(2));
                    // Each comma-separated metric gets the same two points, "3" then "2"; for
                    // example, metrics=bugs,coverage yields two history measures.
                    for (String metric : r.getParam("metrics").split(",")) {
                        history.addMeasures(history(metric, "3", "2"));
                    }
                    return history.build();
                })
                .answer("api/settings/values", r -> {
                    Settings.ValuesWsResponse.Builder values = Settings.ValuesWsResponse.newBuilder();
                    // Requested keys unknown to the map are skipped, so keys=a,b with only a known
                    // answers one setting.
                    for (String key : r.getParam("keys").split(",")) {
                        if (settings.containsKey(key)) {
                            values.addSettings(Settings.Setting.newBuilder().setKey(key).setValue(settings.get(key)));
                        }
                    }
                    return values.build();
                });
    }

    /**
     * Applies each of the types, rules and severities parameters only when it is present, and an
     * issue must match every present one; for example, types=CODE_SMELL with severities=MINOR
     * leaves i3 and i4, total 2.
     */
    private static Issues.SearchWsResponse issueSearch(org.sonar.api.server.ws.LocalConnector.LocalRequest r, List<Issues.Issue> issues, List<Common.Rule> rules) {
        Predicate<Issues.Issue> filter = i -> (param(r, "types") == null || param(r, "types").contains(i.getType().name()))
                && (param(r, "rules") == null || param(r, "rules").contains(i.getRule()))
                && (param(r, "severities") == null || param(r, "severities").contains(i.getSeverity().name()));
        List<Issues.Issue> found = issues.stream().filter(filter).collect(Collectors.toList());
        Issues.SearchWsResponse.Builder response = Issues.SearchWsResponse.newBuilder().setPaging(paging(found.size())).addAllIssues(found)
                .setRules(Common.Rules.newBuilder().addAllRules(rules));
        // Any facets value, whatever facet it names, adds a severities facet counting the filtered
        // issues; with no filters that gives MAJOR 1, CRITICAL 1 and MINOR 2.
        if (param(r, "facets") != null) {
            Common.Facet.Builder facet = Common.Facet.newBuilder().setProperty("severities");
            found.stream().collect(Collectors.groupingBy(i -> i.getSeverity().name(), Collectors.counting()))
                    .forEach((severity, count) -> facet.addValues(Common.FacetValue.newBuilder().setVal(severity).setCount(count)));
            response.setFacets(Common.Facets.newBuilder().addFacets(facet));
        }
        return response.build();
    }

    /**
     * Splits a comma list into a mutable list; an absent parameter gives null, which issueSearch
     * reads as no filter.
     */
    private static List<String> param(org.sonar.api.server.ws.LocalConnector.LocalRequest r, String name) {
        return r.hasParam(name) ? new ArrayList<>(Arrays.asList(r.getParam(name).split(","))) : null;
    }

    /**
     * Always page 1 with page size 500 and the given total; every fixed list here is far below
     * 500.
     */
    private static Common.Paging paging(int total) {
        return Common.Paging.newBuilder().setPageIndex(1).setPageSize(500).setTotal(total).build();
    }

    /**
     * All issues share one file, project demo and the tag demo-tag; only key, rule, severity,
     * type, message and line differ.
     */
    private static Issues.Issue issue(String key, String rule, Common.Severity severity, Common.RuleType type, String message, int line) {
        return Issues.Issue.newBuilder().setKey(key).setRule(rule).setSeverity(severity).setType(type).setMessage(message)
                .setComponent(KEY + ":src/main/java/demo/App.java").setProject(KEY).setLine(line).addTags("demo-tag").build();
    }

    private static Common.Rule rule(String key, String name) {
        return Common.Rule.newBuilder().setKey(key).setName(name).setLang("java").setLangName("Java").build();
    }

    /**
     * All hotspots sit in Login.java with category auth and HIGH probability; only key, rule,
     * status, message and line differ.
     */
    private static Hotspots.SearchWsResponse.Hotspot hotspot(String key, String rule, String status, String message, int line) {
        return Hotspots.SearchWsResponse.Hotspot.newBuilder().setKey(key).setRuleKey(rule).setStatus(status).setMessage(message).setLine(line)
                .setComponent(KEY + ":src/main/java/demo/Login.java").setProject(KEY).setSecurityCategory("auth")
                .setVulnerabilityProbability("HIGH").build();
    }

    /**
     * Expands a search hotspot into the show answer, naming its rule "Rule " plus the rule key and
     * giving its file a path and the FIL qualifier.
     */
    private static Hotspots.ShowWsResponse hotspotDetails(Hotspots.SearchWsResponse.Hotspot h) {
        Hotspots.ShowWsResponse.Builder show = Hotspots.ShowWsResponse.newBuilder().setKey(h.getKey()).setStatus(h.getStatus())
                .setMessage(h.getMessage()).setLine(h.getLine())
                .setComponent(Hotspots.Component.newBuilder().setKey(h.getComponent()).setName("Login.java").setLongName("src/main/java/demo/Login.java")
                        .setPath("src/main/java/demo/Login.java").setQualifier("FIL"))
                .setProject(Hotspots.Component.newBuilder().setKey(KEY).setName(NAME).setQualifier("TRK"))
                .setRule(Hotspots.Rule.newBuilder().setKey(h.getRuleKey()).setName("Rule " + h.getRuleKey()).setSecurityCategory("auth")
                        .setVulnerabilityProbability("HIGH"));
        // Only a reviewed hotspot gets resolution SAFE; one still to review has no resolution.
        if ("REVIEWED".equals(h.getStatus())) {
            show.setResolution("SAFE");
        }
        return show.build();
    }

    /**
     * Answers rules/show as raw JSON text whose type and severity are chosen by key. java:S2068
     * and java:S4790 are SECURITY_HOTSPOT, java:S2259 is BUG, java:S2076 is VULNERABILITY and any
     * other key is CODE_SMELL. Severity is CRITICAL for java:S2076, MINOR for java:S1481 and MAJOR
     * otherwise, so java:S4790 gives SECURITY_HOTSPOT with MAJOR.
     */
    private static String ruleJson(String key) {
        boolean hotspot = "java:S2068".equals(key) || "java:S4790".equals(key);
        String type = hotspot ? "SECURITY_HOTSPOT" : "java:S2259".equals(key) ? "BUG" : "java:S2076".equals(key) ? "VULNERABILITY" : "CODE_SMELL";
        String severity = "java:S2076".equals(key) ? "CRITICAL" : "java:S1481".equals(key) ? "MINOR" : "MAJOR";
        // Every rule gets the same description, the system tag cwe and no user tags.
        return "{\"rule\":{\"key\":\"" + key + "\",\"name\":\"Rule " + key + "\",\"severity\":\"" + severity + "\",\"type\":\"" + type
                + "\",\"lang\":\"java\",\"langName\":\"Java\",\"htmlDesc\":\"<p>Why it matters.</p>\",\"sysTags\":[\"cwe\"],\"tags\":[]}}";
    }

    private static Measures.Measure measure(String metric, String value) {
        return Measures.Measure.newBuilder().setMetric(metric).setValue(value).build();
    }

    private static Common.Metric metric(String key, String type) {
        return Common.Metric.newBuilder().setKey(key).setType(type).build();
    }

    /**
     * Two points per metric: the first carries the value first, and the later one, dated DATE,
     * carries the value last.
     */
    private static Measures.SearchHistoryResponse.HistoryMeasure history(String metric, String first, String last) {
        return Measures.SearchHistoryResponse.HistoryMeasure.newBuilder().setMetric(metric)
                .addHistory(Measures.SearchHistoryResponse.HistoryValue.newBuilder().setDate("2024-04-01T10:00:00+0000").setValue(first))
                .addHistory(Measures.SearchHistoryResponse.HistoryValue.newBuilder().setDate(DATE).setValue(last)).build();
    }
}
