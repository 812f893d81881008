/*
 * Streams a PDF overview report of all projects for an optional branch, or writes a JSON object
 * with an "error" property instead. `handle` maps an absent branch parameter or "main branch" to
 * null, checks the license, counts projects and only then calls `generatePdf`. An invalid license,
 * zero projects or a `SonarQubeException` from generation each produce the JSON error.
 * `generatePdf` builds the report data with no project or tag selection, configures a vertical
 * layout with the footer logo setting and the evaluation flag, sets PDF headers and saves into the
 * response stream. The context class loader is switched to the plugin's for the request and
 * restored in `finally`.
 */
package com.zalrolin.sonar.plugins.overview;

import com.zalrolin.sonar.plugins.overview.pdf.OverviewReportDataBuilder;
import com.zalrolin.sonar.plugins.overview.utils.ReportUtils;

import es.sonar.report.manager.configuration.ReportConfiguration;
import es.sonar.report.manager.configuration.ReportLayout;
import es.sonar.report.manager.data.OverviewReportData;
import es.sonar.report.manager.factory.ReportManagerFactory;
import es.sonar.report.manager.pdf.Report;
import es.sonar.report.manager.pdf.ReportType;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeOverviewManager;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.api.utils.text.JsonWriter;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Has no fields, so nothing is shared between requests; each call creates its own client and
 * managers.
 */
public class OverviewDownloadPdfHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(OverviewDownloadPdfHandler.class);

    @Override
    public void handle(Request request, Response response) throws Exception {
        // Restored in `finally` so the server thread gets its own loader back even when generation
        // throws.
        ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(OverviewDownloadPdfHandler.class.getClassLoader());

            String selectedBranch = request.getParam("branch").isPresent() ?
                    request.getParam("branch").getValue() : null;
            LOG.info("Requesting Overview Report PDF download for branch {}", selectedBranch);
            // Both an absent parameter and "main branch" become null, which the data builder
            // receives as the branch argument.
            selectedBranch = "main branch".equals(selectedBranch) ? null : selectedBranch;

            Locale locale = OverviewWebService.getUserLocaleFromRequest(request);
            // The client is created before the license check but used only on the valid-license
            // path.
            final WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());

            if (OverviewPlugin.getLicenseChecker().isValidLicense()) {

                SonarQubeOverviewManager sonarQubeManager = SonarQubeManagerFactory.createSonarQubeOverviewManager(wsClient, locale);
                Integer totalProjects = sonarQubeManager.getTotalNumberOfProjects();
                LOG.debug("Total projects: {}", totalProjects);

                // Zero projects gives a JSON error rather than an empty PDF.
                if (totalProjects > 0) {
                    // Generate PDF
                    try {
                        generatePdf(response, selectedBranch, locale, wsClient);
                    } catch (SonarQubeException e) {
                        // Only SonarQubeException is turned into a JSON error body here.
                        // An IOException inside generatePdf is rethrown unchecked to the server.
                        try (JsonWriter jsonWriter = response.newJsonWriter()) {
                            jsonWriter.beginObject()
                                    .prop("error", e.getMessage())
                                    .endObject();
                        }
                        response.stream().output();
                    }
                } else {
                    // No projects found
                    try (JsonWriter jsonWriter = response.newJsonWriter()) {
                        jsonWriter.beginObject()
                                .prop("error", "No projects found")
                                .endObject();
                    }
                    response.stream().output();
                }

            } else {
                // The current license status is appended so the caller sees why the check failed.
                try (JsonWriter jsonWriter = response.newJsonWriter()) {
                    jsonWriter.beginObject()
                            .prop("error", "acmesoft Overview Report License is not valid: " + OverviewPlugin.getLicenseChecker().getLicenseStatus())
                            .endObject();
                }
                response.stream().output();
            }

            LOG.debug("Overview Report generated.");
        } finally {
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * A `SonarQubeException` propagates to `handle`, which answers with JSON; an `IOException` is
     * wrapped unchecked and is not turned into JSON.
     */
    private void generatePdf(Response response, String selectedBranch, Locale locale, WsClient wsClient)
            throws SonarQubeException {
        try {
            // The evaluation flag only feeds the report configuration below.
            boolean evaluationLicense = OverviewPlugin.getLicenseChecker().isEvaluationLicense();
            Instant start = Instant.now();

            OverviewReportDataBuilder pdfDataBuilder = new OverviewReportDataBuilder(wsClient, locale);
            // The footer logo URL is read from a server setting through the same local client.
            String footerLogoUrl = SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient).get("zalrolinPortfolio.footer_logo_url");
            // Empty lists mean no project or tag selection is passed to the data builder.
            List<String> selectedProjectKeys = Collections.emptyList();
            List<String> selectedTags = Collections.emptyList();
            OverviewReportData reportData = pdfDataBuilder.generateReportData(selectedProjectKeys, selectedTags, selectedBranch);

            ReportConfiguration configuration = ReportUtils.initializeReportConfiguration(
                    evaluationLicense, locale, footerLogoUrl, ReportLayout.VERTICAL);

            Report report = ReportManagerFactory.createPDFReportManager().createReport(ReportType.OVERVIEW_SUMMARY_REPORT);
            report.setConfiguration(configuration);
            report.setData(reportData);
            LOG.info("");
            LOG.info("Generating Overview Report All Projects PDF...");
            // Headers are set before `save` writes any PDF bytes to the stream.
            response.setHeader("Content-Type", "application/pdf");
            response.setHeader("Content-Disposition", "filename=overview-report-sonarqube.pdf");
            report.save(response.stream().output());
            // The elapsed time covers data building, configuration and rendering; for example,
            // 3400 ms is logged as 3.4.
            Double lapsed = Double.valueOf(Duration.between(start, Instant.now()).toMillis()) / 1000.0;
            LOG.info("Overview Report All Projects PDF generated ( Total elapsed time: {} s )", lapsed);

            LOG.info("");
        } catch (IOException e) {
            LOG.error("Unable to generate PDF", e);
            // The wrapping exception carries the original `IOException` as its cause.
            throw new IllegalStateException("Unable to generate PDF", e);
        }
    }

}
