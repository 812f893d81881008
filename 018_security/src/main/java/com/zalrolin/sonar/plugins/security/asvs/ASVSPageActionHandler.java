/*
 * Serves the ASVS report page for a web-service request. handle reads the component key, the user
 * locale, the optional branch and pull request, and the public root URL, then asks renderTemplate
 * for HTML and writes it as UTF-8 bytes to the response stream. renderTemplate checks the plugin
 * license first. With a valid license it builds a local web-service client, has ASVSReport fill a
 * Velocity context and merges that into the report template; otherwise it renders the
 * invalid-license page.
 */
package com.zalrolin.sonar.plugins.security.asvs;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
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

public class ASVSPageActionHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(ASVSPageActionHandler.class);
    private final Configuration configuration;

    public ASVSPageActionHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {
        // Current Time
        Instant startTime = Instant.now();

        // Receive All Request Parameters
        String resource = request.param("resource");
        Locale locale = SecurityWebService.getUserLocaleFromRequest(request);
        // Branch and pull request fall back to null when the request omits them, and stay null all
        // the way into the issue searches.
        String branch = ParamUtils.getRequestParam(request, "branch", null);
        String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);
        String baseUrl = SecurityPluginUtils.getPublicRootUrl(configuration);

        LOG.debug("Requested Security Assessment ASVS report for id: {} and branch: {}", resource, branch);
        // Rendering failures are caught inside renderTemplate, so this call returns an error page
        // rather than throwing for them.
        String html = renderTemplate(request, resource, locale, branch, pullRequest, baseUrl);

        // Generating page
        response.stream().output().write(html.getBytes(StandardCharsets.UTF_8));

        // Show total time in debug mode
        long totalTime = Duration.between(startTime, Instant.now()).toMillis() / 1000;
        // totalTime uses integer division of milliseconds by 1000, so the log shows whole seconds
        // rounded down, e.g. 1999 ms logs 1.
        LOG.debug("Security Assessment ASVS page generated for {} ( Elapsed time: {} s )", resource, totalTime);

    }

    /**
     * Exactly one of three templates is rendered: the report, the invalid-license page, or the
     * error page.
     */
    private String renderTemplate(Request request, String resource, Locale locale, String branch, String pullRequest, String baseUrl) {
        String html;
        try {
            if (SecurityPlugin.getLicenseChecker().isValidLicense()) {

                // Local web service client
                WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
                StringWriter report = new StringWriter();

                // Generate html report page
                Template template = TemplateUtils.getTemplate("/static/templates/asvs-report.vm");
                // The false flag is the html argument, which only changes how requirement
                // descriptions are parsed.
                VelocityContext parameters = ASVSReport.generateReportParams(
                        resource,
                        branch,
                        pullRequest,
                        baseUrl,
                        locale,
                        wsClient,
                        false
                );
                // Velocity writes the merged page into the StringWriter, whose text becomes the
                // returned HTML.
                template.merge(parameters, report);
                html = report.toString();

            } else {
                html = TemplateUtils.renderSimpleTemplate("/static/templates/invalid-license.vm", baseUrl, locale);
            }
        } catch (Exception e) {
            // The message goes to the error log and the full stack trace only to the debug log.
            // The user then gets the error page with the same message in their locale.
            LOG.error("Error rendering ASVS report page, reason: {}", e.getMessage());
            LOG.debug("Error rendering ASVS report page", e);
            html = TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", e.getMessage(), locale);
        }
        return html;
    }

}
