/*
 * Serves the ISO 5055 report as an HTML page. It reads the resource, branch and locale from the
 * request, renders a Velocity template into a string, writes its bytes to the response stream and
 * logs the elapsed time. Rendering picks one of three templates: the full report when the license
 * is valid, an invalid-license page when it is not, or an error page when any exception is thrown
 * while rendering. Each of those three outcomes produces a page to write.
 */
package com.zalrolin.sonar.plugins.security.iso;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class ISO5055PageActionHandler implements RequestHandler {
    private static final Logger LOG = Loggers.get(ISO5055PageActionHandler.class);

    /**
     * Read only to work out the public root URL that the rendered templates receive.
     */
    private final Configuration configuration;

    public ISO5055PageActionHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void handle(final Request request, final Response response) throws Exception {
        final Instant startTime = Instant.now();
        final String resource = request.param("resource");
        final Locale locale = SecurityWebService.getUserLocaleFromRequest(request);
        final String branch = request.getParam("branch").isPresent() ? request.getParam("branch")
                .getValue() : null;
        final String requestURL = SecurityPluginUtils.getPublicRootUrl(this.configuration);
        LOG.debug("Requested Security Assessment ISO 5055 report for id: {} and branch: {}", resource, branch);
        final String data = renderTemplate(request, resource, locale, branch, requestURL);
        // getBytes with no argument encodes the page using the platform's default charset.
        response.stream().output().write(data.getBytes());
        final long millis = Duration.between(startTime, Instant.now()).toMillis();
        // Integer division truncates to whole seconds, so 1999 ms is logged as 1 s.
        final long elapsedTime = millis / 1000;
        LOG.debug("Security Assessment ISO 5055 page generated for {} ( Elapsed time: {} s )", resource, elapsedTime);
    }

    /**
     * Always returns page text for any Exception raised inside, because the catch block swaps in
     * the error page.
     */
    private String renderTemplate(final Request request, final String resource, final Locale locale,
                                  final String branch, final String requestURL) {
        String data;
        try {
            if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
                // The local connector lets the client query this same server's web services on
                // behalf of the current request.
                final WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
                final StringWriter writer = new StringWriter();
                final Template t = TemplateUtils.getTemplate("/static/templates/iso-5055-report.vm");
                // ISO5055Report fills the context that the template reads, and merge writes the
                // rendered page into the StringWriter.
                final VelocityContext velocityContext = ISO5055Report.generateReportParams(resource, branch, requestURL,
                        locale, wsClient);
                t.merge(velocityContext, writer);
                data = writer.toString();
            } else {
                // Without a valid license no report data is fetched; only the root URL and locale
                // go to the invalid-license page.
                data = TemplateUtils.renderSimpleTemplate("/static/templates/invalid-license.vm", requestURL, locale);
            }
        } catch (final Exception e) {
            // Only the message is logged at error level, while the full stack trace is kept for
            // debug level.
            LOG.error("Error rendering ISO 5055 report page, reason: {}", e.getMessage());
            LOG.debug("Error rendering ISO 5055 report page", e);
            // The error page shows the exception message in the user's locale.
            data = TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", e.getMessage(), locale);
        }
        return data;
    }
}
