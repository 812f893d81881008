/*
 * Drives the issue, hotspot, measure, project and rule managers against LocalServer and checks
 * both their results and the recorded request lines. In the paging tests the reported total
 * exceeds one page of 500, so the managers must ask for page 2. The error tests send JSON error
 * bodies with 403 and 404 statuses to check exception types, the joined messages, and which calls
 * return null or partial results instead of throwing.
 */
package es.lornelio.managers;

import static es.lornelio.managers.LocalServer.json;
import static es.lornelio.managers.LocalServer.ok;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import es.lornelio.api.SonarQubeHotspotsBreakdown;
import es.lornelio.api.SonarQubeHotspotsPerCategory;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeIssuesPerRule;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.exceptions.SonarQubeForbiddenException;
import es.lornelio.model.SonarQubeHotspotStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Measures;

class SonarQubeManagersTest {

	/**
	 * Issues with the same rule, severity and type share a key.
	 */
	private static Issues.Issue issue(final String rule, final Common.Severity severity, final Common.RuleType type) {
		return Issues.Issue.newBuilder().setKey(rule + severity + type).setRule(rule).setSeverity(severity).setType(type)
				.build();
	}

	@Test
	void issueBreakdownReadsEveryPageAndCountsBySeverityTypeAndRule() throws Exception {
		// Page 1 holds 500 issues: 499 MAJOR code smells of java:S1 and one BLOCKER bug of
		// java:S2. Any other page holds 2 more, which reaches the reported total of 502.
		LocalServer server = new LocalServer(request -> {
			Issues.SearchWsResponse.Builder page = Issues.SearchWsResponse.newBuilder()
					.setPaging(Common.Paging.newBuilder().setTotal(502))
					.setRules(Common.Rules.newBuilder().addRules(Common.Rule.newBuilder().setKey("java:S1").setName("Rule one").setLangName("Java")));
			if ("1".equals(request.getParam("p"))) {
				for (int i = 0; i < 499; i++) {
					page.addIssues(issue("java:S1", Common.Severity.MAJOR, Common.RuleType.CODE_SMELL));
				}
				page.addIssues(issue("java:S2", Common.Severity.BLOCKER, Common.RuleType.BUG));
			} else {
				page.addIssues(issue("java:S2", Common.Severity.BLOCKER, Common.RuleType.BUG));
				page.addIssues(issue("java:S1", Common.Severity.BLOCKER, Common.RuleType.VULNERABILITY));
			}
			return ok(page.build());
		});

		SonarQubeIssuesBreakdown breakdown = new SonarQubeIssueManager(server.client(), Locale.ENGLISH)
				.getIssueBreakdown("proj", "main", null, true);

		// Exactly two requests show that the manager stops after reading 502 issues.
		assertThat(server.requests).hasSize(2);
		assertThat(server.requests.get(1)).contains("p=2", "ps=500", "componentKeys=proj", "branch=main", "resolved=false");
		assertThat(breakdown.getTotalIssuesCount()).isEqualTo(502);
		assertThat(breakdown.getTotalMajorCodeSmellsIssues()).isEqualTo(499);
		// Traced: one BLOCKER bug on page 1, plus a BLOCKER bug and a BLOCKER vulnerability on
		// page 2, gives 3, of which java:S2 has 2 and java:S1 has 1.
		assertThat(breakdown.getTotalBlockerIssues()).isEqualTo(3);
		assertThat(breakdown.getBlockerRules()).containsOnly(Map.entry("java:S2", 2L), Map.entry("java:S1", 1L));
		assertThat(breakdown.getBlockerBugsRules()).containsOnly(Map.entry("java:S2", 2L));
		assertThat(breakdown.getBlockerVulnerabilitiesRules()).containsOnlyKeys("java:S1");
		assertThat(breakdown.getBlockerIssues()).hasSize(3);
		assertThat(breakdown.getIssueList()).hasSize(502);
		List<SonarQubeIssuesPerRule> rows = breakdown.getSonarQubeIssuesPerRuleBySeverity();
		// BLOCKER rows come before MAJOR; in this data, java:S2 with 2 issues precedes java:S1
		// with 1.
		assertThat(rows).extracting(SonarQubeIssuesPerRule::getSeverity, SonarQubeIssuesPerRule::getRuleKey,
				SonarQubeIssuesPerRule::getIssueCount)
				.containsExactly(
						org.assertj.core.groups.Tuple.tuple(Common.Severity.BLOCKER, "java:S2", 2L),
						org.assertj.core.groups.Tuple.tuple(Common.Severity.BLOCKER, "java:S1", 1L),
						org.assertj.core.groups.Tuple.tuple(Common.Severity.MAJOR, "java:S1", 499L));
		// Only java:S1 appears in the response's rule list, so its row carries "Rule one".
		assertThat(rows.get(2).getRuleMessage()).isEqualTo("Rule one");
	}

	@Test
	void hotspotBreakdownReadsEveryPageAndGroupsByPriorityThenCategory() {
		// Page 1 has 500 hotspots and page 2 has 3. On each page the first two are HIGH
		// command-injection and the rest MEDIUM weak-cryptography, giving 4 + 499 = 503.
		LocalServer server = new LocalServer(request -> {
			Hotspots.SearchWsResponse.Builder page = Hotspots.SearchWsResponse.newBuilder()
					.setPaging(Common.Paging.newBuilder().setTotal(503));
			int count = "1".equals(request.getParam("p")) ? 500 : 3;
			for (int i = 0; i < count; i++) {
				boolean high = i < 2;
				page.addHotspots(Hotspots.SearchWsResponse.Hotspot.newBuilder().setKey("h" + request.getParam("p") + i)
						.setRuleKey(high ? "java:S2076" : "java:S4790").setSecurityCategory(high ? "command-injection" : "weak-cryptography")
						.setVulnerabilityProbability(high ? "HIGH" : "MEDIUM").setLine(i));
			}
			return ok(page.build());
		});

		SonarQubeHotspotsBreakdown breakdown = new SonarQubeHotspotManager(server.client())
				.getSonarQubeHotspotsBreakdown(Collections.singletonList("proj"), SonarQubeHotspotStatus.TO_REVIEW);

		assertThat(server.requests).hasSize(2);
		assertThat(server.requests.get(0)).contains("projectKey=proj", "status=TO_REVIEW", "ps=500");
		Map<String, List<SonarQubeHotspotsPerCategory>> byCategory = breakdown.getSonarQubeHotspotsPerCategoriesByPriorityMap();
		// containsExactly also checks key order: the HIGH category must come before the MEDIUM
		// one.
		assertThat(byCategory.keySet()).containsExactly("command-injection", "weak-cryptography");
		assertThat(byCategory.get("command-injection")).hasSize(4).allMatch(h -> "HIGH".equals(h.getPriority()));
		assertThat(byCategory.get("weak-cryptography")).hasSize(499);
		assertThat(breakdown.getSonarQubeHotspotsPerCategoriesByPriority()).hasSize(503);
	}

	@Test
	void measuresAreFormattedInTheManagersLocale() throws Exception {
		// One measure per metric type exercises each formatting path; new_bugs has only a period
		// value at index 1.
		Measures.ComponentWsResponse answer = Measures.ComponentWsResponse.newBuilder()
				.setComponent(Measures.Component.newBuilder().setKey("proj")
						.addMeasures(Measures.Measure.newBuilder().setMetric("ncloc").setValue("12345"))
						.addMeasures(Measures.Measure.newBuilder().setMetric("coverage").setValue("75.5"))
						.addMeasures(Measures.Measure.newBuilder().setMetric("sqale_rating").setValue("2.0"))
						.addMeasures(Measures.Measure.newBuilder().setMetric("sqale_index").setValue("630"))
						.addMeasures(Measures.Measure.newBuilder().setMetric("alert_status").setValue("OK"))
						.addMeasures(Measures.Measure.newBuilder().setMetric("new_bugs")
								.setPeriod(Measures.PeriodValue.newBuilder().setIndex(1).setValue("1234"))))
				.setMetrics(Measures.Metrics.newBuilder()
						.addMetrics(Common.Metric.newBuilder().setKey("ncloc").setType("INT"))
						.addMetrics(Common.Metric.newBuilder().setKey("coverage").setType("PERCENT"))
						.addMetrics(Common.Metric.newBuilder().setKey("sqale_rating").setType("RATING"))
						.addMetrics(Common.Metric.newBuilder().setKey("sqale_index").setType("WORK_DUR"))
						.addMetrics(Common.Metric.newBuilder().setKey("alert_status").setType("LEVEL"))
						.addMetrics(Common.Metric.newBuilder().setKey("new_bugs").setType("INT")))
				.build();
		LocalServer server = new LocalServer(request -> ok(answer));
		List<String> metrics = Arrays.asList("ncloc", "coverage", "sqale_rating", "sqale_index", "alert_status", "new_bugs");

		Map<String, String> german = new SonarQubeMeasureManager(server.client(), Locale.GERMANY)
				.getMeasuresMap("proj", "main", null, metrics);
		Map<String, String> english = new SonarQubeMeasureManager(server.client(), Locale.US)
				.getMeasuresMap("proj", "main", null, metrics);

		// Traced: INT 12345 gets German grouping, 12.345; PERCENT 75.5 becomes 75,5; rating 2.0
		// maps to B. The 630-minute work duration becomes 1d 2h 30min, which means 480 minutes per
		// day. The period value is stored under new_bugs-period1, and size_rating is added
		// although it was not requested.
		assertThat(german).containsEntry("ncloc", "12.345").containsEntry("coverage", "75,5")
				.containsEntry("sqale_rating", "B").containsEntry("sqale_index", "1d 2h 30min")
				.containsEntry("alert_status", "OK").containsEntry("new_bugs-period1", "1.234")
				.containsEntry("size_rating", "M").doesNotContainKey("new_bugs");
		// The answer is identical, so only the manager's locale changes the comma and dot.
		assertThat(english).containsEntry("ncloc", "12,345").containsEntry("coverage", "75.5");
		assertThat(server.requests.get(0)).contains("component=proj", "branch=main", "additionalFields=metrics,period");
	}

	@Test
	void httpErrorsBecomeSonarQubeExceptionsWithTheServerMessages() {
		// Two error messages are joined with a comma and no space in the exception message.
		LocalServer notFound = new LocalServer(request -> json(404,
				"{\"errors\":[{\"msg\":\"Project 'x' not found\"},{\"msg\":\"second\"}]}"));
		LocalServer forbidden = new LocalServer(request -> json(403, "{\"errors\":[{\"msg\":\"Insufficient privileges\"}]}"));

		assertThatThrownBy(() -> new SonarQubeProjectManager(notFound.client(), Locale.ENGLISH).getProjectBranches("x"))
				.isExactlyInstanceOf(SonarQubeException.class).hasMessage("Project 'x' not found,second");
		assertThatThrownBy(() -> new SonarQubeRuleManager(forbidden.client()).getRule("java:S1"))
				.isInstanceOf(SonarQubeForbiddenException.class);
		// The qualifier lookup returns null on the same 404 instead of throwing.
		assertThat(new SonarQubeProjectManager(notFound.client(), Locale.ENGLISH).getSonarQubeQualifier("x")).isNull();
	}

	@Test
	void removedRuleComesBackWithoutSeverity() throws Exception {
		LocalServer server = new LocalServer(request -> json(404, "{\"errors\":[{\"msg\":\"Rule not found\"}]}"));

		// Even with every request answered 404, getSonarRule returns a rule without severity
		// instead of throwing.
		assertThat(new SonarQubeRuleManager(server.client()).getSonarRule("java:gone").getSeverity()).isNull();
		assertThat(server.requests.stream().collect(Collectors.joining())).contains("api/rules/show", "key=java:gone");
	}

	@Test
	void hotspotsOfARuleKeepTheReadableOnesWhenOneCannotBeShown() {
		// The search path lists three hotspots; the show request for h1 answers 404 and the others
		// echo their key, so h2 and h3 must survive in order.
		LocalServer server = new LocalServer(request -> {
			if (request.getPath().endsWith("search")) {
				Hotspots.SearchWsResponse.Builder page = Hotspots.SearchWsResponse.newBuilder()
						.setPaging(Common.Paging.newBuilder().setTotal(3));
				for (String key : Arrays.asList("h1", "h2", "h3")) {
					page.addHotspots(Hotspots.SearchWsResponse.Hotspot.newBuilder().setKey(key).setRuleKey("java:S2076"));
				}
				return ok(page.build());
			}
			return "h1".equals(request.getParam("hotspot")) ? json(404, "{\"errors\":[{\"msg\":\"Hotspot not found\"}]}")
					: ok(Hotspots.ShowWsResponse.newBuilder().setKey(request.getParam("hotspot")).build());
		});
		SonarQubeProject project = new SonarQubeProject();
		project.setKey("proj");

		List<Hotspots.ShowWsResponse> hotspots = new SonarQubeHotspotManager(server.client())
				.getSecurityHotspotsForRule(project, "java:S2076", null, null, SonarQubeHotspotStatus.TO_REVIEW);

		assertThat(hotspots).extracting(Hotspots.ShowWsResponse::getKey).containsExactly("h2", "h3");
	}
}
