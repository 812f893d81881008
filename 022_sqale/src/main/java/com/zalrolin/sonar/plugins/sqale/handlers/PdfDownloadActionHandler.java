/*
 * Serves the SQALE PDF report for the project key given in the mandatory "resource" parameter and
 * an optional "branch". It uses the user's locale from the request and falls back to English when
 * that locale is unsupported. With a valid license, SqaleReportDataBuilder gathers the data
 * through a local web-service client, and SqaleReportEngine renders it into a PDFBox document that
 * is streamed back as application/pdf. Without a valid license, or on a SonarQubeException, the
 * handler writes a JSON object with an "error" property instead.
 */
package com.zalrolin.sonar.plugins.sqale.handlers;

import com.zalrolin.sonar.plugins.sqale.QualityModelPlugin;
import com.zalrolin.sonar.plugins.sqale.pdf.SqaleReportData;
import com.zalrolin.sonar.plugins.sqale.pdf.SqaleReportDataBuilder;
import com.zalrolin.sonar.plugins.sqale.pdf.SqaleReportEngine;
import com.zalrolin.sonar.plugins.sqale.utils.ParamUtils;
import com.zalrolin.sonar.plugins.sqale.utils.TemplateUtils;

import es.lornelio.exceptions.SonarQubeException;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.api.utils.text.JsonWriter;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class PdfDownloadActionHandler implements RequestHandler {

  private static final Logger LOG = Loggers.get(PdfDownloadActionHandler.class);

  @Override
  public void handle(Request request, Response response) {
    final String resource = request.mandatoryParam("resource");
    // Stays null when the parameter is absent, and the null is passed on unchanged to the report
    // data builder.
    final String selectedBranch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;

    LOG.info("Requesting SQALE PDF report download for {} and branch {}", resource, selectedBranch);

    Locale userLocale = TemplateUtils.getUserLocaleFromRequest(request);

    if (!ParamUtils.isLocaleSupported(userLocale)) {
      userLocale = Locale.ENGLISH;
    }
    WsClient localWsClient = WsClientFactories.getLocal().newClient(request.localConnector());

    if (QualityModelPlugin.getLicenseChecker().isValidLicense()) {
      try {
        generatePdf(response, resource, selectedBranch, userLocale, localWsClient);
      } catch (SonarQubeException sqe) {
        try (JsonWriter jsonWriter = response.newJsonWriter()) {
          // The JSON error is returned in place of the PDF, and the handler continues normally to
          // its final log line.
          jsonWriter.beginObject().prop("error", sqe.getMessage()).endObject();
        }
        response.stream().output();
      }
    } else {
      try (JsonWriter jsonWriter = response.newJsonWriter()) {
        jsonWriter.beginObject().prop("error",
            "zalrolin SQALE License is not valid: " + QualityModelPlugin.getLicenseChecker().getLicenseStatus())
            .endObject();
      }
      response.stream().output();
    }
    LOG.info("SQALE PDF downloaded for {} and branch {}", resource, selectedBranch);
  }

  private void generatePdf(Response response, String resource, String selectedBranch, Locale userLocale,
                           WsClient localWsClient) throws SonarQubeException {
    // The document is closed after it has been saved to the response stream, or when an exception
    // leaves the block.
    try (PDDocument document = new PDDocument()) {

      boolean isEvaluationLicense = QualityModelPlugin.getLicenseChecker().isEvaluationLicense();

      SqaleReportData reportData = new SqaleReportDataBuilder(localWsClient, userLocale)
          .generateReportData(resource, selectedBranch);

      // The timer starts after the data has been collected, so the logged time covers only
      // rendering.
      Instant executionTimer = Instant.now();

      SqaleReportEngine sqaleReportEngine = new SqaleReportEngine(document, reportData, isEvaluationLicense);
      sqaleReportEngine.generateSqaleReport();

      Instant executionFinished = Instant.now();
      long timeElapsed = Duration.between(executionTimer, executionFinished).toMillis() / 1000;
      LOG.info("SQALE PDF generated for {} ( Elapsed time: {} s )", resource, timeElapsed);

      response.setHeader("Content-Type", "application/pdf");
      // Colons are replaced so that the key is usable as a filename, for example "org:proj"
      // becomes "org-proj-sqale-report.pdf".
      response.setHeader("Content-Disposition", "filename=" + resource.replace(':', '-') + "-sqale-report.pdf");
      document.save(response.stream().output());
    } catch (IOException e) {
      LOG.error("Unable to generate PDF", e);
      throw new IllegalStateException("Unable to generate PDF", e);
    }
  }
}
