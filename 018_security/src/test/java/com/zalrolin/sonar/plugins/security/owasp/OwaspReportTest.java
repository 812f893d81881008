/*
 * Builds OWASP Top 10 reports for the fake project through a web-service client backed by an
 * in-memory host, once with the 2017 categories and once with the 2021 ones. It checks
 * per-category counts, ratings and hotspots, the summary and the per-rule breakdowns. The same
 * report then feeds the measures map, the Velocity page context and its rendered HTML, and the
 * PDF, whose private generator is called by reflection. All tests share the host, which records
 * each call it receives.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalrolin.sonar.plugins.security.FakeSonarQube;
import com.zalrolin.sonar.plugins.security.SecurityPluginProperties;
import com.zalrolin.sonar.plugins.security.TestResponse;
import com.zalrolin.sonar.plugins.security.util.OwaspUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import es.lornelio.security.manager.SecurityManagerFactory;
import es.lornelio.security.model.owasp.OwaspCategory;
import es.lornelio.security.model.owasp.OwaspReport;
import es.lornelio.security.model.owasp.OwaspRule;
import es.lornelio.utils.WorkDuration;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.velocity.VelocityContext;
import org.junit.jupiter.api.Test;
import org.sonar.api.config.Configuration;
import org.sonar.api.config.PropertyDefinitions;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.System2;
import org.sonarqube.ws.client.WsClient;

/**
 * The OWASP Top 10 work behind the licence gate, on a project with vulnerabilities and hotspots.
 */
class OwaspReportTest {

  /**
   * Records each web-service path and query it answers, which the 2021 test inspects.
   */
  private final FakeSonarQube host = new FakeSonarQube();
  private final WsClient client = host.client();
  /**
   * Settings over the plugin's property definitions, so keys left unset, such as the severity
   * weights, read their defined defaults.
   */
  private final Configuration config = new MapSettings(new PropertyDefinitions(System2.INSTANCE, SecurityPluginProperties.getProperties())).asConfig();

  /**
   * The year argument chooses which category set the report uses.
   */
  private OwaspReport report(String year) {
    return SecurityManagerFactory.createOwaspManager(client, Locale.ENGLISH)
        .getOwaspTop10Report(Collections.singletonList(FakeSonarQube.PROJECT), null, null, year);
  }

  @Test
  void owasp2017ReportGivesCategoriesCountsAndRatings() {
    OwaspReport report = report("2017");

    List<OwaspCategory> categories = report.getOwaspCategories();
    assertThat(categories).extracting(OwaspCategory::getCategory).containsExactly("A1", "A2", "A3", "A4", "A5", "A6", "A7", "A8", "A9", "A10");
    // A category's rating follows its worst vulnerability: A1 with two blockers is E, A7 with one
    // critical is D, A3 with one minor is B, and categories with none are A.
    assertThat(categories).extracting(OwaspCategory::getRating).containsExactly("E", "A", "B", "A", "A", "A", "D", "A", "A", "A");
    assertThat(categories.get(0).getBlockerVulnerabilities()).isEqualTo(2);
    assertThat(categories.get(6).getCriticalVulnerabilities()).isEqualTo(1);
    assertThat(categories.get(2).getMinorVulnerabilities()).isEqualTo(1);
    // Hotspot counts are per category, so the one hotspot of java:S4790, tagged A3 and A6, counts
    // in both.
    assertThat(categories).extracting(OwaspCategory::getHotspots).containsExactly(0L, 2L, 1L, 0L, 0L, 1L, 0L, 0L, 0L, 0L);

    // Totals count vulnerabilities only, 2 + 1 + 1 = 4, and the summary rating is the worst
    // category's.
    assertThat(report.getSummary().getTotalIssues()).isEqualTo("4");
    assertThat(report.getSummary().getRating()).isEqualTo("E");
    assertThat(report.getSummary().getTechDebt()).isEqualTo(WorkDuration.create(90).encode(8));

    assertThat(report.getOwaspIssuesBreakdown()).extracting(OwaspRule::getRuleKey, OwaspRule::getIssues, OwaspRule::getCategories)
        .containsExactly(org.assertj.core.groups.Tuple.tuple("java:S3649", 2L, "A1"), org.assertj.core.groups.Tuple.tuple("java:S5131", 1L, "A7"),
            org.assertj.core.groups.Tuple.tuple("java:S4507", 1L, "A3"));
    // Hotspot rows join their ids with commas and their categories with spaces.
    assertThat(report.getOwaspHotspotsBreakdown()).extracting(OwaspRule::getRuleKey, OwaspRule::getHotspots, OwaspRule::getCategories, OwaspRule::getHotspotsIds)
        .containsExactly(org.assertj.core.groups.Tuple.tuple("java:S2068", 2L, "A2", "h1,h2"), org.assertj.core.groups.Tuple.tuple("java:S4790", 1L, "A3 A6", "h3"));
  }

  @Test
  void owasp2021ReportUsesThe2021Categories() {
    OwaspReport report = report("2021");

    // Under 2021 the blocker and critical issues both land in A3, giving it E, and the minor one
    // lands in A5, giving B.
    assertThat(report.getOwaspCategories()).extracting(OwaspCategory::getRating).containsExactly("A", "A", "E", "A", "B", "A", "A", "A", "A", "A");
    OwaspCategory a3 = report.getOwaspCategories().get(2);
    assertThat(a3.getBlockerVulnerabilities()).isEqualTo(2);
    assertThat(a3.getCriticalVulnerabilities()).isEqualTo(1);
    assertThat(report.getOwaspCategories()).extracting(OwaspCategory::getHotspots).containsExactly(0L, 1L, 0L, 0L, 0L, 0L, 2L, 0L, 0L, 0L);
    assertThat(report.getOwaspIssuesBreakdown()).extracting(OwaspRule::getCategories).containsExactly("A3", "A3", "A5");
    // The hotspot search is filtered by the 2021 category parameter, sent with a lower-case
    // category value.
    assertThat(host.calls).anyMatch(c -> c.startsWith("api/hotspots/search") && c.contains("owaspTop10-2021=a7"));
  }

  @Test
  void measuresAnswerFromReportAndProjectMeasures() {
    OwaspReport report = report("2017");
    // Density is the OWASP weight over the weight of all issues: 26 / 29 = 0.8966, shown as 89.7%.
    Map<String, String> measures = OwaspUtils.getSecurityMeasuresMap(FakeSonarQube.PROJECT,
        SecurityPluginUtils.getSeverityWeights(config, "zalrolinSecurity.owaspWeight"), Locale.ENGLISH, client, report);

    // weight: 2 blocker x 10 + 1 critical x 5 + 1 minor x 1 = 26; all issues weigh 2x10 + 1x5 + 1x3 + 1x1 = 29
    assertThat(measures).containsEntry("owaspviolations", "4").containsEntry("owaspblockerviolations", "2")
        .containsEntry("owaspweight", "26").containsEntry("owaspviolationsdensity", "89.7%");
    // Only the requested keys come back, and the density loses its percent sign.
    assertThat(OwaspUtils.getMeasureResponseValuesBySecurityMeasuresMap(List.of("owaspviolationsdensity", "owaspweight"), measures))
        .extracting(v -> v.getKey() + "=" + v.getValue()).containsExactlyInAnyOrder("owaspviolationsdensity=89.7", "owaspweight=26");
  }

  @Test
  void pageHtmlShowsTheReport() throws Exception {
    Server server = mock(Server.class);
    when(server.getVersion()).thenReturn("9.9.8.100196");
    // Builds the Velocity context of the 2021 page for the project; the server mock stubs only the
    // version.
    VelocityContext context = new OwaspPageActionHandler(config, server)
        .getReportParams(FakeSonarQube.PROJECT, "http://localhost:9000", null, null, Locale.ENGLISH, client, "2021");
    StringWriter html = new StringWriter();
    TemplateUtils.getTemplate("/static/templates/owasp-report.vm").merge(context, html);

    // Rule keys are grouped under category-severity keys, each rule key followed by a comma.
    assertThat(context.get("categoriesRuleMap")).isEqualTo(Map.of("A3-BLOCKER", "java:S3649,", "A3-CRITICAL", "java:S5131,", "A5-MINOR", "java:S4507,"));
    // Each id is listed once, though h3 belongs to two categories.
    assertThat(context.get("allHotspotsIds")).isEqualTo("h1,h2,h3");
    // Velocity leaves unresolved references in the output as written, so the absent dollar sign
    // shows every reference was filled.
    assertThat(html.toString()).contains("OWASP Top 10 2021", "Demo project", "SQL queries built from user data", "Passwords written in code")
        .contains("rating-E").doesNotContain("$");
  }

  @Test
  void pdfHasTheTwoPages() throws Exception {
    Server server = mock(Server.class);
    OwaspPdfActionHandler handler = new OwaspPdfActionHandler(config, server);
    // The generator is private; these parameter types must match its signature exactly, or the
    // lookup throws NoSuchMethodException.
    Method generatePdf = OwaspPdfActionHandler.class.getDeclaredMethod("generatePdf", Response.class, String.class, Locale.class,
        WsClient.class, String.class, String.class, String.class);
    generatePdf.setAccessible(true);
    TestResponse response = new TestResponse();
    generatePdf.invoke(handler, response, FakeSonarQube.PROJECT, Locale.ENGLISH, client, null, null, "2017");

    assertThat(response.headers).containsEntry("Content-Disposition", "filename=demo.pdf");
    try (PDDocument pdf = PDDocument.load(response.output.toByteArray())) {
      assertThat(pdf.getNumberOfPages()).isEqualTo(2);
      String text = new PDFTextStripper().getText(pdf);
      assertThat(text).contains("Injection", "Demo project", "SQL queries built from user data", "Passwords written in code", "A2");
    }
  }
}
