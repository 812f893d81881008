/*
 * Serves the ASVS report page as a web-service request handler. handle reads the project key,
 * optional branch and user locale from the request, resolves the public root URL from
 * configuration, renders HTML through renderTemplate and writes it to the response stream, logging
 * how long it took. renderTemplate chooses between three Velocity templates: the full report when
 * the license checker accepts, an invalid-license page otherwise, and an error page when any step
 * throws.
 */
package com.zalrolin.sonar.plugins.security.asvs;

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

public class ASVSPageActionHandler implements RequestHandler {

  private static final Logger LOG = Loggers.get(ASVSPageActionHandler.class);

  /**
   * Read on every request, and only to resolve the public root URL that the templates receive.
   */
  private final Configuration configuration;

  public ASVSPageActionHandler(Configuration configuration){
    this.configuration = configuration;
  }

  @Override
  public void handle(Request request, Response response) throws Exception {
    Instant start = Instant.now();
    String projectKey = request.param("resource");
    Locale locale = SecurityWebService.getUserLocaleFromRequest(request);
    // The branch is optional; when absent, null flows through to the report builder and to logging
    // unchanged.
    String selectedBranchId = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
    String publicURL = SecurityPluginUtils.getPublicRootUrl(this.configuration);
    LOG.debug("Requested Security Assessment ASVS report for id: {} and branch: {}", projectKey, selectedBranchId);
    String content = renderTemplate(request, projectKey, locale, selectedBranchId, publicURL);
    // getBytes() encodes with the platform default charset before the HTML is streamed out.
    response.stream().output().write(content.getBytes());
    // Integer division truncates, so 1999 ms is logged as 1 s and anything under a second as 0.
    long elapsedSeconds = Duration.between(start, Instant.now()).toMillis() / 1000;
    LOG.debug("Security Assessment ASVS page generated for {} ( Elapsed time: {} s )", projectKey, elapsedSeconds);
  }

  private String renderTemplate(Request request, String projectKey, Locale locale, String selectedBranchId, String publicURL) {
    String result;
    try {
      if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
        // The client is bound to the request's local connector, so report queries go through that
        // connector rather than a separate network connection.
        WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
        StringWriter stringWriter = new StringWriter();
        Template template = TemplateUtils.getTemplate("/static/templates/asvs-report.vm");
        // Passing false selects the non-plain-HTML form of requirement descriptions.
        VelocityContext velocityContext = ASVSReport.generateReportParams(projectKey, selectedBranchId, publicURL, locale, wsClient, false);
        template.merge(velocityContext, stringWriter);
        result = stringWriter.toString();
      } else {
        result = TemplateUtils.renderSimpleTemplate("/static/templates/invalid-license.vm", publicURL, locale);
      }

    } catch (Exception ex) {
      // Any failure, including the license check or template loading, ends here. Only the message
      // is logged at error level, the stack trace only at debug level, and the error page replaces
      // the report.
      LOG.error("Error rendering ASVS report page, reason: {}", ex.getMessage());
      LOG.debug("Error rendering ASVS report page", ex);
      result = TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", ex.getMessage(), locale);
    }
    return result;
  }
}
