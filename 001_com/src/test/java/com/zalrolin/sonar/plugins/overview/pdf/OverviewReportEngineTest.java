package com.zalrolin.sonar.plugins.overview.pdf;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.sonar.plugins.overview.FakeOverviewServer;
import com.zalrolin.sonar.plugins.overview.pdf.OverviewReportEngine.ActivityPeriod;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

/**
 * The command-line program's report, behind its licence gate, for the two projects of organization
 * my-org answered by {@link FakeOverviewServer}.
 */
class OverviewReportEngineTest {

  @Test
  void reportCoversOverviewActivityBreakdownsHotspotsAndProjects() throws Exception {
    List<String> pages = new ArrayList<>();
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    try (PDDocument summaryTemplate = PDDocument.load(getClass().getResourceAsStream("/static/templates/summary-template.pdf"));
        PDDocument document = PDDocument.load(getClass().getResourceAsStream("/static/templates/default-template.pdf"))) {
      OverviewReportEngine engine = new OverviewReportEngine(document, summaryTemplate, "my-org", Collections.emptyList(),
          Collections.emptyList(), Locale.ENGLISH, "", new Date(), 12, new FakeOverviewServer("my-org").client(), false);
      engine.generateOverviewReport(ActivityPeriod.ALL);
      document.save(saved);
    }
    try (PDDocument report = PDDocument.load(saved.toByteArray())) {
      PDFTextStripper stripper = new PDFTextStripper();
      for (int page = 1; page <= report.getNumberOfPages(); page++) {
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        pages.add(stripper.getText(report));
      }
    }

    assertThat(pages.get(0)).contains("Overview Report", "my-org", "2,000", "PASSED");
    assertThat(pages.get(1)).contains("Activity");
    assertThat(String.join("\n", pages))
        .contains("Null values are dereferenced", "Branches with identical code", "Command built from user input")
        .contains("Same text literal written many times", "Local variable never read")
        .contains("SQL Injection", "Projects passing the quality gate", "Projects failing the quality gate")
        .contains("Alpha project", "Beta project", "Sonar way", "No stagnant projects");
  }
}
