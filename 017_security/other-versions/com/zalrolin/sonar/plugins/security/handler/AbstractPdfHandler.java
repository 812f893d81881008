/*
 * Serves a PDF report request by reading the resource key and optional branch, resolving the
 * user's locale, and building a web-service client over the server's local connector. It then
 * hands everything to the subclass's generatePdf, but only when the license check passes;
 * otherwise it answers with no content. Subclasses supply the PDF writer and the report-type label
 * that the log lines use.
 */
package com.zalrolin.sonar.plugins.security.handler;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;

import es.lornelio.exceptions.SonarQubeException;

import java.util.Locale;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public abstract class AbstractPdfHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(AbstractPdfHandler.class);

    public static final String RESOURCE_PARAM_KEY = "resource";

    public void handle(final Request request, final Response response) throws Exception {
        final String resource = request.param(RESOURCE_PARAM_KEY);
        // A missing branch parameter becomes null, and generatePdf must accept that null.
        final String branch = request.getParam("branch").isPresent() ? request.getParam("branch")
                .getValue() : null;
        LOG.info("Requested security assessment {} PDF report for id: {} and branch: {}", getReportType(), resource,
                branch);
        Locale locale = SecurityWebService.getUserLocaleFromRequest(request);
        // Unsupported locales fall back to English, so generatePdf always receives a locale that
        // ParamUtils accepts.
        if (!ParamUtils.isLocaleSupported(locale)) {
            locale = Locale.ENGLISH;
        }
        // The client is built before the license check but is only used when the license is valid.
        final WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
        if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
            generatePdf(response, resource, locale, wsClient, branch);
            LOG.info("{} PDF report downloaded for {}", getReportType(), resource);
        } else {
            response.noContent();
            LOG.info("License is not valid: empty {} PDF report downloaded for {}", getReportType(), resource);
        }
    }

    /**
     * Implementations write the PDF into the response; a SonarQubeException thrown here leaves
     * handle without the success log line.
     */
    protected abstract void generatePdf(final Response response, final String resource, final Locale locale,
            final WsClient wsClient, final String branch) throws SonarQubeException;
    protected abstract String getReportType();
}
