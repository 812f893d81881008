/*
 * Runs the ISO 5055 report, its HTML page and its PDF against the in-memory host, and checks
 * ratings, counts, page layout and which web API calls are made. The test that counts calls builds
 * its own host so that only its own calls are logged. One test uses a deep-stubbed client instead,
 * to check the density when there are no violations. The PDF tests count pages and read the page
 * text back with PDFBox.
 */
package com.zalrolin.sonar.plugins.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalrolin.sonar.plugins.security.iso.ISO5055PdfActionHandler;
import com.zalrolin.sonar.plugins.security.model.ReportParams;
import com.zalrolin.sonar.plugins.security.util.ISO5055Utils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import es.lornelio.security.manager.SecurityManagerFactory;
import es.lornelio.security.model.iso.ISO5055Category;
import es.lornelio.security.model.iso.ISO5055Issue;
import es.lornelio.security.model.iso.ISO5055Report;

import java.io.StringWriter;
import java.util.Collections;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.measures.ComponentRequest;

/**
 * The ISO 5055 report behind the licence gate, on the demo project: only security weaknesses have rules on
 * the host (CWE 79, 89, 798, 259 with findings; 611 without), so the other characteristics are not computable.
 */
class Iso5055ReportTest {

  /**
   * JUnit builds a new instance for each test, so each test gets a fresh host behind this client.
   */
  private final WsClient client = new FakeSonarQube().client();

  @Test
  void eachCharacteristicIsRatedFromItsWeaknesses() throws Exception {
    // Asks for the single demo project; the last argument is the cache name.
    ISO5055Report report = SecurityManagerFactory.createISO5055Manager(client, Locale.ENGLISH)
        .getISO5055Report(Collections.singletonList(FakeSonarQube.PROJECT), null, null, "zalrolin-security-cache");

    ISO5055Category security = report.getIso5055Breakdown().getSecurityCategory();
    // Expected ratings by finding: CWE-79 has one critical issue and gets D, CWE-89 has two
    // blockers and gets E, and the hotspot-only 798 and 259 get A.
    assertThat(security.getFailedCweList()).extracting(ISO5055Issue::getCweCode).containsExactly("79", "89", "798", "259");
    assertThat(security.getFailedCweList()).extracting(ISO5055Issue::getRating).containsExactly("D", "E", "A", "A");
    // The third entry is CWE-798, whose rule java:S2068 owns hotspots h1 and h2.
    assertThat(security.getFailedCweList().get(2).getHotspotKeys()).isEqualTo("h1,h2");
    // CWE 611 passes because the rules search by CWE returns java:S4502, which has no issues.
    assertThat(security.getPassedCweList()).extracting(ISO5055Issue::getCweCode).containsExactly("611");
    assertThat(security.getNoComputableCweList()).hasSize(69).allMatch(issue -> "-".equals(issue.getRating()));
    assertThat(security.getRating()).isEqualTo("E");
    // The three issues are i1, i2 and i3; i4 is under CWE 489 and is not counted.
    assertThat(security.getTotalIssues()).isEqualTo(3);
    // h3 is under CWE 328 and is not counted, which leaves h1 and h2.
    assertThat(security.getTotalHotspots()).isEqualTo(2);

    ISO5055Category reliability = report.getIso5055Breakdown().getReliabilityCategory();
    assertThat(reliability.getFailedCweList()).isEmpty();
    assertThat(reliability.getNoComputableCweList()).hasSize(74);
    assertThat(reliability.getRating()).isEqualTo("A");

    assertThat(report.getRating()).isEqualTo("E");
    assertThat(report.getTotalIssues()).isEqualTo(3);
    assertThat(report.getTotalHotspots()).isEqualTo(2);
    // Security's 69 plus 4 failed and 1 passed makes 74 weaknesses; the other characteristics have
    // nothing computable.
    assertThat(report.getTotalCweNoComputables()).isEqualTo(74 + 18 + 69 + 29);
  }

  @Test
  void pageShowsTheCharacteristicsAndTheirWeaknesses() throws Exception {
    ReportParams params = new ReportParams();
    params.setResource(FakeSonarQube.PROJECT);
    params.setBaseUrl("");
    params.setUserLocale(Locale.ENGLISH);
    params.setWsClient(client);
    params.setSonarQubeProject(SecurityPluginUtils.getSonarQubeProject(FakeSonarQube.PROJECT, null, Locale.ENGLISH, client));
    StringWriter html = new StringWriter();
    TemplateUtils.getTemplate("/static/templates/iso-5055-report.vm").merge(ISO5055Utils.getVelocityContext(params), html);

    // The security row reads failed 4, passed 1 and not computable 69. The debt of 1h20min is the
    // 80 minutes of i1, i2 and i3.
    assertThat(html.toString()).contains("ISO/IEC 5055:2021 &ndash; Demo project", "<td>Security</td><td class=\"rating rating-E\">E</td><td>4</td><td>1</td><td>69</td>",
        "<td>CWE-89</td><td>SQL injection</td>", "<td>1h20min</td>")
        .doesNotContain("$i18n", "$category", "$weakness");
  }

  /** A pull request's page and PDF give the technical debt and density of the pull request's issues, not the main branch's. */
  @Test
  void technicalDebtAndDensityAreSearchedOnThePullRequest() throws Exception {
    FakeSonarQube host = new FakeSonarQube();
    ReportParams params = new ReportParams();
    params.setResource(FakeSonarQube.PROJECT);
    params.setBaseUrl("");
    params.setPullRequest("5");
    params.setUserLocale(Locale.ENGLISH);
    params.setWsClient(host.client());
    params.setSonarQubeProject(SecurityPluginUtils.getSonarQubeProject(FakeSonarQube.PROJECT, null, Locale.ENGLISH, host.client()));
    ISO5055Utils.getVelocityContext(params);
    // The page context and the PDF each make one debt search and one violations measure request,
    // which is why the checks below expect two of each.
    new ISO5055PdfActionHandler().generatePdf(new TestResponse(), FakeSonarQube.PROJECT, Locale.ENGLISH, host.client(), null, "5");

    // The debt searches are the issue searches that name no issue types.
    assertThat(host.calls).filteredOn(c -> c.startsWith("api/issues/search") && !c.contains("types=")).hasSize(2)
        .allMatch(c -> c.contains("pullRequest=5"));
    assertThat(host.calls).filteredOn(c -> c.contains("metricKeys=violations")).hasSize(2).allMatch(c -> c.contains("pullRequest=5"));
  }

  @Test
  void densityOfAProjectWithoutViolationsIsZero() {
    // Deep stubs let the chained call measures().component(any()) be stubbed directly.
    WsClient noViolations = mock(WsClient.class, RETURNS_DEEP_STUBS);
    when(noViolations.measures().component(any())).thenReturn(Measures.ComponentWsResponse.newBuilder().setComponent(Measures.Component.newBuilder()
        .addMeasures(Measures.Measure.newBuilder().setMetric("violations").setValue("0"))).build());

    // Zero violations must come out as "0%".
    assertThat(ISO5055Utils.getIssuesDensityFormattedValue(noViolations, new ComponentRequest(), new ISO5055Report(), Locale.ENGLISH)).isEqualTo("0%");
  }

  @Test
  void pdfHasOnePagePerChunkOfWeaknesses() throws Exception {
    TestResponse response = new TestResponse();
    new ISO5055PdfActionHandler().generatePdf(response, FakeSonarQube.PROJECT, Locale.ENGLISH, client, null, null);

    try (PDDocument pdf = PDDocument.load(response.output.toByteArray())) {
      // First page, then up to 28 weaknesses per page: reliability 74 (3), performance 18 (1), security 74 (3),
      // maintainability 29 (2); the "not supported" ones are listed because the setting is not true.
      assertThat(pdf.getNumberOfPages()).isEqualTo(10);
      PDFTextStripper stripper = new PDFTextStripper();
      stripper.setEndPage(1);
      assertThat(stripper.getText(pdf)).contains("ISO/IEC 5055:2021", "Performance efficiency", "1h20min");
      // Page 6 is the first security page: one cover page, three reliability pages and one
      // performance page come before it.
      stripper.setStartPage(6);
      stripper.setEndPage(6);
      assertThat(stripper.getText(pdf)).contains("SECURITY WEAKNESSES", "( 1 of 3 )", "CWE-89", "SQL injection", "Failed");
    }
  }

  @Test
  void pdfLeavesOutNotSupportedWeaknessesWhenTheProjectSettingSaysSo() throws Exception {
    FakeSonarQube host = new FakeSonarQube();
    // The handler reads this setting through api/settings/values, which the host answers from its
    // settings map.
    host.settings.put("zalrolinSecurity.pdf.iso5055.disable.not.supported.cwe", "true");
    TestResponse response = new TestResponse();
    new ISO5055PdfActionHandler().generatePdf(response, FakeSonarQube.PROJECT, Locale.ENGLISH, host.client(), null, null);

    try (PDDocument pdf = PDDocument.load(response.output.toByteArray())) {
      // Only security has failed or passed weaknesses (5 rows, one page); the other characteristics get none.
      assertThat(pdf.getNumberOfPages()).isEqualTo(2);
      // All five security rows fit on one page, hence "( 1 of 1 )".
      assertThat(new PDFTextStripper().getText(pdf)).contains("( 1 of 1 )", "CWE-611").doesNotContain("CWE-22 ", "Not supported");
    }
  }
}
