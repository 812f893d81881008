/*
 * Builds the PDF report for the fake demo project in memory and reads it back with PDFBox. The
 * checks cover its text, its page count and that charts are embedded as images. The PDF download
 * action is also checked to answer with a JSON error when there is no licence.
 */
package com.zalrolin.sonar.plugins.sqale.pdf;

import com.zalrolin.sonar.plugins.sqale.FakeServer;
import com.zalrolin.sonar.plugins.sqale.ProjectMeasures;
import com.zalrolin.sonar.plugins.sqale.QualityModelPluginTest;
import com.zalrolin.sonar.plugins.sqale.handlers.PdfDownloadActionHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class SqaleReportEngineTest {

  @Test
  void pdf_report_holds_summary_pyramids_and_charts() throws Exception {
    FakeServer server = FakeServer.project(ProjectMeasures.raw());
    // Report data for project demo with no branch; the text below still expects the main branch.
    SqaleReportData data = new SqaleReportDataBuilder(server.client(), Locale.ENGLISH).generateReportData("demo", null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (PDDocument document = new PDDocument()) {
      new SqaleReportEngine(document, data, false).generateSqaleReport();
      // Saved inside the try block, while the document is still open.
      document.save(out);
    }

    try (PDDocument pdf = PDDocument.load(out.toByteArray())) {
      assertThat(pdf.getNumberOfPages()).isEqualTo(1);
      String text = new PDFTextStripper().getText(pdf);
      assertThat(text).contains("Demo project", "main", "SQALE pyramid", "Reliability", "Debt by severity",
        "Technical debt evolution", "Debt and business impact by file", "2d", "1d 6h");
      // Charts land on the page as image XObjects, so the page must have at least one.
      assertThat(pdf.getPage(0).getResources().getXObjectNames()).isNotEmpty();
    }
  }

  @Test
  void pdf_action_answers_the_licence_refusal() {
    QualityModelPluginTest.define();
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    new PdfDownloadActionHandler().handle(new FakeServer().request().setParam("resource", "demo"), FakeServer.response(out));

    // The refusal is a JSON error naming the licence status, not a PDF.
    assertThat(out.toString(StandardCharsets.UTF_8)).isEqualTo("{\"error\":\"zalrolin SQALE License is not valid: NO_LICENSE\"}");
  }
}
