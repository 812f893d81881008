/*
 * Serves PDF report downloads as a SonarQube web-service handler and leaves the report content to
 * subclasses. Each request reads its resource, branch and pullRequest parameters, narrows the
 * user's locale to a supported one or English, and builds a WsClient bound to the request's local
 * connector. These values reach generatePdf only when the plugin's license checker reports a valid
 * license; otherwise the response is sent with no content.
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

    @Override
    public void handle(Request request, Response response) throws Exception {
        // Get request params
        String resource = request.param("resource");
        String branch = ParamUtils.getRequestParam(request, "branch", null);
        String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);

        LOG.info("Requested security assessment {} PDF report for id: {} and branch: {}", getReportType(), resource, branch);

        // Resolve user locale, falling back to English when unsupported
        Locale userLocale = SecurityWebService.getUserLocaleFromRequest(request);
        if (!ParamUtils.isLocaleSupported(userLocale)) {
            userLocale = Locale.ENGLISH;
        }

        // Instantiate local WS client
        WsClient client = WsClientFactories.getLocal().newClient(request.localConnector());

        // The license is checked after the client is built, so both branches do the same setup
        // work before they split.
        if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
            // Generate the PDF report into the response
            generatePdf(response, resource, userLocale, client, branch, pullRequest);
            LOG.info("{} PDF report downloaded for {}", getReportType(), resource);
        } else {
            // An invalid license gives an empty response rather than an error, so callers see no
            // content instead of a failure.
            response.noContent();
            LOG.info("License is not valid: empty {} PDF report downloaded for {}", getReportType(), resource);
        }
    }

    /**
     * Implementations write the report into response and fetch data through client; the locale
     * they get is always a supported one or English.
     */
    protected abstract void generatePdf(Response response, String resource, Locale userLocale, WsClient client, String branch, String pullRequestId) throws SonarQubeException;

    /**
     * In this class the value only feeds log messages, so it does not change what is generated.
     */
    protected abstract String getReportType();
}
