/*
 * Serves a SonarQube web-service request by rendering a PDF report and streaming it back, or by
 * writing an error response instead. The handle method reads the resource key and the optional
 * branch and pull request, narrows the locale to Spanish or English, checks the license, and asks
 * the subclass whether the report is enabled for the resource's qualifier. It then wraps a fresh
 * PDFBox document in report parameters, lets the subclass draw into it through generatePdf, and
 * saves the result. Subclasses supply the file name, the enable check, the rendering and the
 * report-type label used in logs and errors.
 */
package com.zalrolin.sonar.plugins.report.handler;

import static com.zalrolin.sonar.plugins.report.model.ErrorResponseMessage.GENERIC_GENERATE_PDF_REPORT_ERROR_MESSAGE;
import static com.zalrolin.sonar.plugins.report.model.ErrorResponseMessage.INVALID_LICENSE_ERROR_MESSAGE;

import com.zalrolin.sonar.plugins.report.ReportPlugin;
import com.zalrolin.sonar.plugins.report.model.ReportEngineParams;
import com.zalrolin.sonar.plugins.report.pdf.ReportEngine;
import com.zalrolin.sonar.plugins.report.util.ParamUtils;
import com.zalrolin.sonar.plugins.report.util.PdfUtils;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;
import com.zalrolin.sonar.plugins.report.ws.ReportWebService;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;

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
import org.sonarqube.ws.client.WsClient;

public abstract class AbstractPdfHandler implements RequestHandler {
    private static final Logger LOG = Loggers.get(AbstractPdfHandler.class);
    /**
     * Name of the project-key parameter; handle reads it with mandatoryParam, so a request without
     * it never reaches report generation.
     */
    public static final String RESOURCE_PARAM_KEY = "resource";

    /**
     * Value put after "filename=" in the Content-Disposition header, derived from the requested
     * resource key.
     */
    protected abstract String getFileName(String resource);

    /**
     * Called only once the license is valid, with the qualifier already looked up for the
     * resource; returning false yields a "<type> is disabled" error response.
     */
    protected abstract boolean isPdfReportEnabled(String resource, SonarQubeSettingsManager settingsManager, SonarQubeQualifier qualifierEnum);

    /**
     * Must draw the report into the document held by the engine's parameters; an IOException is
     * turned into an error response by handle, while a SonarQubeException propagates out of
     * handle.
     */
    protected abstract void generatePdf(ReportEngine engine) throws SonarQubeException, IOException;

    /**
     * Label used in log lines and error text, for example "Unable to generate " followed by this
     * value.
     */
    protected abstract String getReportType();

    @Override
    public void handle(Request request, Response response) throws Exception {
        String resource = request.mandatoryParam(RESOURCE_PARAM_KEY);
        // An absent branch or pull request becomes null and is passed on as null in the engine
        // parameters.
        String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
        String pullRequest = request.getParam("pullRequest").isPresent() ? request.getParam("pullRequest").getValue() : null;

        LOG.info("Requesting pdf {} download with params: resource {}, branch {} and pull request {}", getReportType(), resource, branch, pullRequest);
        Locale userLocale = ReportWebService.getUserLocaleFromRequest(request);
        // Only the language is compared, so "es-MX" is kept as it is, while "fr-FR" is replaced by
        // plain English.
        if (!userLocale.getLanguage().equals("es") && !userLocale.getLanguage().equals("en")) {
            userLocale = Locale.ENGLISH;
        }
        // The license is checked before any server call; when it is invalid the error detail
        // appends the license status.
        if (ReportPlugin.getLicenseChecker().isValidLicense()) {
            WsClient wsClient = ReportUtils.getWsClient(request);
            // Both managers share the client built from this request, and the qualifier lookup
            // below goes through the project manager.
            SonarQubeProjectManager projectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, userLocale);
            SonarQubeSettingsManager settingsManager = SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient);
            SonarQubeQualifier qualifierEnum = projectManager.getSonarQubeQualifier(resource);
            if (isPdfReportEnabled(resource, settingsManager, qualifierEnum)) {
                // The same document is handed to the engine through params, so whatever
                // generatePdf draws lands in it; try-with-resources closes it after saving or on
                // an IOException.
                try (PDDocument document = new PDDocument()) {
                    // Read once and used both for the engine parameters and for the watermark, so
                    // the two always agree.
                    boolean isTrialLicense = ReportPlugin.getLicenseChecker().isEvaluationLicense();
                    ReportEngineParams params = new ReportEngineParams();
                    params.setDocument(document);
                    params.setProjectKey(resource);
                    params.setBranch(branch);
                    params.setPullRequest(pullRequest);
                    params.setUserLocale(userLocale);
                    params.setWsClient(wsClient);
                    params.setTrialLicense(isTrialLicense);
                    params.setIssueTypes(ParamUtils.getIssueTypes(request));
                    params.setAddHotspotsParam(ParamUtils.getAddHotspotsParamFromRequest(request));
                    ReportEngine engine = new ReportEngine(params);

                    // Only generatePdf is timed; watermarking and saving are outside the measured
                    // span.
                    Instant start = Instant.now();
                    generatePdf(engine);
                    Instant finish = Instant.now();
                    // Integer division truncates, so 2999 ms is logged as 2 s.
                    long timeElapsed = Duration.between(start, finish).toMillis() / 1000;
                    LOG.info("PDF Executive Report generated for {} ( Elapsed time: {} s )", resource, timeElapsed);

                    response.setHeader("Content-Type", "application/pdf");
                    response.setHeader("Content-Disposition", "filename=" + getFileName(resource));
                    // The watermark runs on the finished document after generatePdf, just before
                    // the document is written to the response output stream.
                    PdfUtils.generateLicenseWaterMark(document, userLocale, isTrialLicense);
                    document.save(response.stream().output());
                } catch (IOException e) {
                    LOG.error("Unable to generate PDF", e);
                    ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse("Error", "Unable to generate " + getReportType(), GENERIC_GENERATE_PDF_REPORT_ERROR_MESSAGE, "Unable to generate " + getReportType()));
                }
            } else {
                ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse("Error", getReportType() + " is disabled", GENERIC_GENERATE_PDF_REPORT_ERROR_MESSAGE, getReportType() + " is disabled"));
            }
        } else {
            ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse("Error", INVALID_LICENSE_ERROR_MESSAGE, GENERIC_GENERATE_PDF_REPORT_ERROR_MESSAGE, INVALID_LICENSE_ERROR_MESSAGE + ": " + ReportPlugin.getLicenseChecker().getLicenseStatus()));
        }
        // Logged on every path, including the license, disabled and failure branches.
        LOG.info("Pdf downloaded for " + resource);
    }
}
