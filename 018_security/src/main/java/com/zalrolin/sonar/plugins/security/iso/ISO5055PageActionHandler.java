/*
 * Renders the ISO 5055 security assessment page for a component as HTML and writes it straight
 * into the web-service response. handle collects the resource, branch, pull request, user locale
 * and a public root URL taken from configuration, then renderTemplate chooses the page. With a
 * valid license it loads the project, packs everything into ReportParams and merges a Velocity
 * context built by ISO5055Utils into the report template; otherwise it renders an invalid-license
 * template. Exceptions raised while rendering are turned into an error page instead of propagating
 * out of handle.
 */
package com.zalrolin.sonar.plugins.security.iso;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.ReportParams;
import com.zalrolin.sonar.plugins.security.util.ISO5055Utils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import es.lornelio.api.SonarQubeProject;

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

public class ISO5055PageActionHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(ISO5055PageActionHandler.class);
    /**
     * Read only to derive the public root URL for each request.
     */
    private final Configuration configuration;

    public ISO5055PageActionHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {
        Instant start = Instant.now();

        // Get request params
        String resource = request.param("resource");
        Locale userLocale = SecurityWebService.getUserLocaleFromRequest(request);
        String branch = ParamUtils.getRequestParam(request, "branch", null);
        String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);
        // This root URL goes both into the report as its base URL and into the invalid-license
        // template.
        String publicRootUrl = SecurityPluginUtils.getPublicRootUrl(configuration);

        LOG.debug("Requested Security Assessment ISO 5055 report for id: {} and branch: {}", resource, branch);
        // Generate response page corresponding to ISO 5055 report
        String page = renderTemplate(request, resource, userLocale, branch, pullRequest, publicRootUrl);
        // The page String is encoded as UTF-8 bytes, and it is the only thing written to the
        // stream here.
        response.stream().output().write(page.getBytes(StandardCharsets.UTF_8));
        // Integer division truncates to whole seconds, so 1999 ms logs as 1 s and anything under
        // 1000 ms as 0 s.
        long timeElapsed = Duration.between(start, Instant.now()).toMillis() /1000;

        LOG.debug("Security Assessment ISO 5055 page generated for {} ( Elapsed time: {} s )", resource, timeElapsed);
    }

    private String renderTemplate(Request request, String resource, Locale userLocale, String branch, String pullRequest, String publicRootUrl) {
        String finalTemplate;
        try {
            // The license is checked on every render, and only the valid branch builds a client
            // and queries project data.
            if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
                WsClient client = WsClientFactories.getLocal().newClient(request.localConnector());
                StringWriter stringWriter = new StringWriter();
                Template t = TemplateUtils.getTemplate("/static/templates/iso-5055-report.vm");
                // The project lookup runs before ReportParams is filled, so a failure here skips
                // context building and falls through to the error page.
                SonarQubeProject sonarQubeProject = SecurityPluginUtils.getSonarQubeProject(resource, branch, userLocale, client);
                // Build report params
                ReportParams reportParams = new ReportParams();
                reportParams.setBranch(branch);
                reportParams.setPullRequest(pullRequest);
                reportParams.setResource(resource);
                reportParams.setBaseUrl(publicRootUrl);
                reportParams.setSonarQubeProject(sonarQubeProject);
                reportParams.setUserLocale(userLocale);
                // The client travels inside ReportParams so ISO5055Utils can query through the
                // same local connector as this request.
                reportParams.setWsClient(client);

                LOG.debug("Generating velocity Context with data ...");
                Instant start = Instant.now();
                VelocityContext context = ISO5055Utils.getVelocityContext(reportParams);
                // Dividing by 1000.0 keeps fractions, so 1500 ms logs as 1.5 s, unlike the
                // whole-second figure logged in handle.
                double timeElapsed = Duration.between(start, Instant.now()).toMillis() /1000.0;
                LOG.debug("Velocity context with data generated correctly, time elapsed: ( {} s)", timeElapsed);

                // Merge writes the rendered HTML into the StringWriter, and its contents become
                // the returned page.
                t.merge(context, stringWriter);
                finalTemplate = stringWriter.toString();
            } else {
                LOG.debug("License not valid, rendering invalid license template.");
                finalTemplate = TemplateUtils.renderSimpleTemplate("/static/templates/invalid-license.vm", publicRootUrl, userLocale);
            }
        } catch (Exception e) {
            // The short message goes to the error log and the full stack trace only to debug, then
            // the same message is shown on the error page.
            LOG.error("Error rendering ISO 5055 report page, reason: {}", e.getMessage());
            LOG.debug("Error rendering ISO 5055 report page", e);
            finalTemplate = TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", e.getMessage(), userLocale);
        }
        return finalTemplate;
    }
}
