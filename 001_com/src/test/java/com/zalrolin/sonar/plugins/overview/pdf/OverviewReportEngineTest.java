/*
 * Runs the command-line report engine against FakeOverviewServer, saves the PDF and reads it back
 * one page at a time as text. The first test generates a whole-history report for organization
 * my-org and checks the cover, the activity page, rule names, the hotspot category, the
 * quality-gate groups and the project names. The second test replaces the history answer and
 * reaches the private chart-series method by reflection to check where a dated period starts.
 */
package com.zalrolin.sonar.plugins.overview.pdf;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.sonar.plugins.overview.FakeOverviewServer;
import com.zalrolin.sonar.plugins.overview.pdf.OverviewReportEngine.ActivityPeriod;
import com.zalrolin.sonar.plugins.overview.util.ChartSeries;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Measures;

/**
 * The command-line program's report, behind its licence gate, for the two projects of organization
 * my-org answered by {@link FakeOverviewServer}.
 */
class OverviewReportEngineTest {

  @Test
  void reportCoversOverviewActivityBreakdownsHotspotsAndProjects() throws Exception {
    List<String> pages = new ArrayList<>();
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // document is saved inside the try block because both templates are closed when it ends.
    try (PDDocument summaryTemplate = PDDocument.load(getClass().getResourceAsStream("/static/templates/summary-template.pdf"));
        PDDocument document = PDDocument.load(getClass().getResourceAsStream("/static/templates/default-template.pdf"))) {
      OverviewReportEngine engine = new OverviewReportEngine(document, summaryTemplate, "my-org", Collections.emptyList(),
          Collections.emptyList(), Locale.ENGLISH, "", new Date(), 12, new FakeOverviewServer("my-org").client(), false);
      engine.generateOverviewReport(ActivityPeriod.ALL);
      document.save(saved);
    }
    try (PDDocument report = PDDocument.load(saved.toByteArray())) {
      PDFTextStripper stripper = new PDFTextStripper();
      // Making start and end the same page makes getText return only that page, so pages.get(0) is
      // the cover.
      for (int page = 1; page <= report.getNumberOfPages(); page++) {
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        pages.add(stripper.getText(report));
      }
    }

    // "2,000" equals the two projects' ncloc values added up, 1200 + 800, with English grouping.
    assertThat(pages.get(0)).contains("Overview Report", "my-org", "2,000", "PASSED");
    assertThat(pages.get(1)).contains("Activity");
    assertThat(String.join("\n", pages))
        .contains("Null values are dereferenced", "Branches with identical code", "Command built from user input")
        .contains("Same text literal written many times", "Local variable never read")
        .contains("SQL Injection", "Projects passing the quality gate", "Projects failing the quality gate")
        .contains("Alpha project", "Beta project", "Sonar way", "No stagnant projects");
  }

  @Test
  void activityStartsFromTheValueBeforeThePeriodAndSkipsAnUnreadablePoint() throws Exception {
    FakeOverviewServer server = new FakeOverviewServer("my-org");
    // Every metric: an unreadable point, then 1 on 2026-01-01 and 2 on 2026-02-01.
    server.answer("api/measures/search_history", request -> {
      Measures.SearchHistoryResponse.Builder builder = Measures.SearchHistoryResponse.newBuilder();
      for (String metric : request.getParam("metrics").split(",")) {
        builder.addMeasures(Measures.SearchHistoryResponse.HistoryMeasure.newBuilder().setMetric(metric)
            .addHistory(Measures.SearchHistoryResponse.HistoryValue.newBuilder().setDate("2025-12-01T10:00:00+0000").setValue("n/a"))
            .addHistory(Measures.SearchHistoryResponse.HistoryValue.newBuilder().setDate("2026-01-01T10:00:00+0000").setValue("1"))
            .addHistory(Measures.SearchHistoryResponse.HistoryValue.newBuilder().setDate("2026-02-01T10:00:00+0000").setValue("2")));
      }
      return builder.setPaging(Common.Paging.newBuilder().setPageIndex(1).setPageSize(1000).setTotal(3)).build();
    });
    // The start falls between the two readable points, so the last value before the period (1)
    // must carry over to the start.
    Date start = new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-15");
    try (PDDocument summaryTemplate = PDDocument.load(getClass().getResourceAsStream("/static/templates/summary-template.pdf"));
        PDDocument document = PDDocument.load(getClass().getResourceAsStream("/static/templates/default-template.pdf"))) {
      OverviewReportEngine engine = new OverviewReportEngine(document, summaryTemplate, "my-org", Collections.emptyList(),
          Collections.singletonList("beta"), Locale.ENGLISH, "", start, 12, server.client(), false);
      engine.generateOverviewReport(ActivityPeriod.DATE);

      // The method is private, so it is found and opened by reflection; renaming it or changing
      // its parameter types breaks this test only when it runs.
      Method series = OverviewReportEngine.class.getDeclaredMethod("generateChartSeriesForMetric", String.class, ActivityPeriod.class);
      series.setAccessible(true);
      ChartSeries bugs = (ChartSeries) series.invoke(engine, "bugs", ActivityPeriod.DATE);
      assertThat(bugs.getDates().get(0)).isEqualTo(start);
      // Traced: the first point is the start date carrying 1 from the earlier point, then 2 from
      // the later point, then 2 again as the last entry; the "n/a" point adds nothing.
      assertThat(bugs.getValues()).extracting(Number::doubleValue).containsExactly(1.0, 2.0, 2.0);
    }
  }
}
