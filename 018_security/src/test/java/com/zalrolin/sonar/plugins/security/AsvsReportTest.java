/*
 * Builds the ASVS report for the fake server's demo project and checks it in four ways: the
 * numbers in the Velocity context's breakdown, the Spanish HTML page, the PDF, and that English
 * output leaves the JVM default locale untouched. Each test makes a new FakeSonarQube client.
 * report wraps generateReportParams with no branch or pull request and an empty base URL, and
 * requirements indexes the breakdown's requirements by id.
 */
package com.zalrolin.sonar.plugins.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.zalrolin.sonar.plugins.security.asvs.ASVSPdfActionHandler;
import com.zalrolin.sonar.plugins.security.asvs.ASVSReport;
import com.zalrolin.sonar.plugins.security.model.ASVSBreakdown;
import com.zalrolin.sonar.plugins.security.model.ASVSChapter;
import com.zalrolin.sonar.plugins.security.model.ASVSRequirement;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.velocity.VelocityContext;
import org.junit.jupiter.api.Test;
import org.sonar.api.config.Configuration;

/**
 * The ASVS report behind the licence gate, on the demo project: SQL injection (CWE 89, also 20), XSS (79)
 * and hard-coded password hotspots (798).
 */
class AsvsReportTest {

  /**
   * Both null arguments mean the main branch with no pull request, so the same fake data backs
   * every test.
   */
  private static VelocityContext report(Locale locale) throws Exception {
    return ASVSReport.generateReportParams(FakeSonarQube.PROJECT, null, null, "", locale, new FakeSonarQube().client(), false);
  }

  /**
   * Collectors.toMap throws IllegalStateException on a duplicate key, so the test fails if any id
   * appears in two sections.
   */
  private static Map<String, ASVSRequirement> requirements(ASVSBreakdown breakdown) {
    return breakdown.getAsvsSections().stream().flatMap(section -> section.getAsvsRequirementList().stream())
        .collect(Collectors.toMap(ASVSRequirement::getRequirementId, Function.identity()));
  }

  /**
   * Checks the breakdown against the demo data's findings, one requirement and one chapter at a
   * time, and then the totals.
   */
  @Test
  void requirementsFailWithTheIssuesAndHotspotsOfTheirCwe() throws Exception {
    VelocityContext context = report(Locale.ENGLISH);
    ASVSBreakdown breakdown = (ASVSBreakdown) context.get("asvsBreakdown");
    Map<String, ASVSRequirement> failed = requirements(breakdown);

    // containsOnlyKeys fails on any extra or missing id, so exactly these ten requirements must
    // fail.
    assertThat(failed).containsOnlyKeys("2.10.4", "3.5.2", "6.4.1", "5.1.3", "5.1.4", "5.3.3", "5.3.4", "5.3.5", "13.2.2", "13.3.1");
    ASVSRequirement sqlInjection = failed.get("5.3.4");
    assertThat(sqlInjection.getCweCode()).isEqualTo("89");
    assertThat(sqlInjection.getIssuesCount()).isEqualTo(2);
    assertThat(sqlInjection.getRating()).isEqualTo("E");
    // containsOnly(true) requires all three level flags to be true for 5.3.4.
    assertThat(new boolean[] {sqlInjection.isLevel1(), sqlInjection.isLevel2(), sqlInjection.isLevel3()}).containsOnly(true);
    assertThat(failed.get("5.3.3").getRating()).isEqualTo("D");
    ASVSRequirement vault = failed.get("2.10.4");
    // Fails at L2 and L3 but not at L1, and it fails through hotspots alone.
    assertThat(new boolean[] {vault.isLevel1(), vault.isLevel2(), vault.isLevel3()}).containsExactly(false, true, true);
    assertThat(vault.getHotspotsCount()).isEqualTo(2);
    assertThat(vault.getIssuesCount()).isZero();

    // Index 4 is the fifth chapter in the list, V5.
    ASVSChapter validation = breakdown.getAsvsChapters().get(4);
    assertThat(validation.getChapterName()).isEqualTo("V5 - Validation, Sanitization and Encoding");
    assertThat(validation.getTotalIssues()).isEqualTo(3);
    assertThat(validation.getRating()).isEqualTo("E");
    assertThat(breakdown.getAsvsChapters()).hasSize(14);
    assertThat(breakdown.getTotalHotspots()).isEqualTo(2);
    assertThat(context.get("asvsRating")).isEqualTo("E");
    // 4.2.2, 13.2.3 (CWE 352) and 5.5.2 (CWE 611) have a rule but no finding: they pass.
    assertThat(context.get("totalRequirementPassed")).isEqualTo(3);
    // Compared through toString, so the value matches whether it is held as a number or as text.
    assertThat(context.get("totalRequirementFailed").toString()).isEqualTo("10");
    // The five counts add up to 13, which is the 3 passed plus the 10 failed requirements.
    assertThat(ParamUtils.getDecodedValue(context.get("requirementChart").toString()))
        .contains("\"labels\":[\"Rating A\",\"Rating B\",\"Rating C\",\"Rating D\",\"Rating E\"]", "\"data\":[6,0,0,1,6]");
  }

  @Test
  void pageInSpanishListsChaptersAndFailedRequirements() throws Exception {
    StringWriter html = new StringWriter();
    // Renders the real template with a Spanish context, just as the page would be rendered.
    TemplateUtils.getTemplate("/static/templates/asvs-report.vm").merge(report(new Locale("es")), html);

    // Velocity prints an unresolved reference literally, so any "$i18n" or "$requirement" left in
    // the output means a missing key or variable.
    assertThat(html.toString()).contains("OWASP ASVS 4.0.3 &ndash; Demo project", "V5 - Validación, saneamiento y codificación",
        "<td>5.3.4</td><td>Las consultas usan parámetros u ORM", "class=\"rating rating-E\"", "data-chart=")
        .doesNotContain("$i18n", "$requirement");
  }

  /** English reports on a server whose default locale is Spanish: in English, and the server's locale stays as it is. */
  @Test
  void englishReportsLeaveTheServerLocaleAlone() throws Exception {
    // Saved so that the finally block can restore it for the tests that run after this one.
    Locale serverLocale = Locale.getDefault();
    Locale.setDefault(new Locale("es"));
    try {
      TestResponse response = new TestResponse();
      // The PDF is generated first, so any change it made to the default locale would show up in
      // the checks that follow.
      new ASVSPdfActionHandler(mock(Configuration.class))
          .generatePdf(response, FakeSonarQube.PROJECT, Locale.ENGLISH, new FakeSonarQube().client(), null, null);
      VelocityContext context = report(Locale.ENGLISH);
      StringWriter html = new StringWriter();
      TemplateUtils.getTemplate("/static/templates/asvs-report.vm").merge(context, html);

      // The default locale must still be Spanish after both the PDF and the HTML have been
      // produced in English.
      assertThat(Locale.getDefault()).isEqualTo(new Locale("es"));
      assertThat(html.toString()).contains("Requirements passed");
      assertThat(ParamUtils.getDecodedValue(context.get("requirementChart").toString())).contains("\"Rating A\"");
      try (PDDocument pdf = PDDocument.load(response.output.toByteArray())) {
        assertThat(new PDFTextStripper().getText(pdf)).contains("Report created:", "REQUIREMENTS BY RATING");
      }
    } finally {
      // Runs even when an assertion fails, so the Spanish default never leaks into other tests.
      Locale.setDefault(serverLocale);
    }
  }

  /**
   * A mocked Configuration returns Mockito's defaults for every setting, so the PDF is built with
   * no configured values.
   */
  @Test
  void pdfHasTheChapterTableAndTheFailedRequirements() throws Exception {
    TestResponse response = new TestResponse();
    new ASVSPdfActionHandler(mock(Configuration.class))
        .generatePdf(response, FakeSonarQube.PROJECT, Locale.ENGLISH, new FakeSonarQube().client(), null, null);

    // The handler must set the PDF content type on the response.
    assertThat(response.getHeader("Content-Type")).isEqualTo("application/pdf");
    try (PDDocument pdf = PDDocument.load(response.output.toByteArray())) {
      // The seven sections with failed requirements take two breakdown pages.
      assertThat(pdf.getNumberOfPages()).isEqualTo(3);
      PDFTextStripper stripper = new PDFTextStripper();
      // PDFBox numbers pages from 1, so this reads the cover page only.
      stripper.setEndPage(1);
      assertThat(stripper.getText(pdf)).contains("ASVS 4.0.3", "V14 - Configuration", "Demo project", "1000", "Report created:");
      // Narrows the reused stripper to page 2 alone, which is the first breakdown page.
      stripper.setStartPage(2);
      stripper.setEndPage(2);
      assertThat(stripper.getText(pdf)).contains("V5.3 Output Encoding and Injection Prevention", "5.3.4",
          "Database queries use parameters or ORMs", "V2.10 Service Authentication");
    }
  }
}
