/*
 * Renders the project management HTML for a web request. handle reads the user locale, the public
 * root URL and the filter parameters, then passes them with a server-local client to
 * renderTemplate. renderTemplate merges the Velocity template that the subclass names through
 * getMainTemplatePath. It relies on the static license checker that ControlCenterPlugin.define
 * stores, so define must run before any request. Without a valid license it renders an
 * invalid-license page instead. A failure inside rendering becomes an error page rather than an
 * exception.
 */
package com.zalrolin.sonar.plugins.controlcenter.project.management;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.controlcenter.ControlCenterPlugin;
import com.zalrolin.sonar.plugins.controlcenter.ControlCenterProperties;
import com.zalrolin.sonar.plugins.controlcenter.model.FilterTableParams;
import com.zalrolin.sonar.plugins.controlcenter.utils.ParamsUtils;
import com.zalrolin.sonar.plugins.controlcenter.utils.ProjectManagementUtils;
import com.zalrolin.sonar.plugins.controlcenter.utils.TemplateUtils;

import es.lornelio.utils.FormatUtils;

import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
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

/**
 * Subclasses only choose the template, so both HTML actions share the same parsing, license and
 * error behaviour.
 */
public abstract class AbstractProjectManagementHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(AbstractProjectManagementHandler.class);

    private final Configuration configuration;

    protected AbstractProjectManagementHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {
        // Try-with-resources closes the response stream after writing, even when parsing throws.
        try (OutputStream outputStream = response.stream().output()) {
            Locale userLocale = ParamsUtils.getUserLocaleFromRequest(request);
            String publicRootUrl = ParamsUtils.getPublicRootUrl(configuration);
            FilterTableParams filterTableParams = ProjectManagementUtils.getFilterParamsFromRequest(request.getParams());
            // Errors from locale, URL or param parsing above are not caught here. Only
            // renderTemplate turns failures into an error page. The HTML is encoded as UTF-8.
            outputStream.write(renderTemplate(WsClientFactories.getLocal().newClient(request.localConnector()), userLocale, publicRootUrl, filterTableParams).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The client, locale, URL and filters all come from handle. The result is the full HTML text
     * written to the response.
     */
    protected String renderTemplate(WsClient wsClient, Locale userLocale, String publicRootUrl, FilterTableParams filterTableParams) {
        String template;
        try {
            // getLicenseChecker is null before ControlCenterPlugin.define runs. The resulting
            // NullPointerException is caught below and shown as the error page.
            if (ControlCenterPlugin.getLicenseChecker().isValidLicense()) {
                StringWriter writer = new StringWriter();
                Template mainTemplate = TemplateUtils.getTemplate(getMainTemplatePath());
                String selectedPage = filterTableParams.getPage();
                // The context wraps the map that getProjectsParam returns, so the put calls below
                // overwrite any entry with the same key.
                VelocityContext mainTemplateContext = new VelocityContext(ProjectManagementUtils.getProjectsParam(wsClient, userLocale, publicRootUrl, filterTableParams));
                mainTemplateContext.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(ControlCenterPlugin.getLicenseChecker(), ControlCenterProperties.PAYPAL_BUTTON_URL, userLocale));
                mainTemplateContext.put("pageSizeList", ParamsUtils.PAGE_SIZE_PARAM_LIST);
                mainTemplateContext.put("selectedPage", selectedPage);
                // These summary values are fixed here rather than taken from project data. Totals
                // start at zero, and the size rating is computed from 0.0.
                mainTemplateContext.put("allProjectsNcloc", 0);
                mainTemplateContext.put("selectedProjects", 0);
                mainTemplateContext.put("sonarQubeQualifierName", "PROJECT");
                mainTemplateContext.put("allProjectsNclocSize", FormatUtils.toSizeRating(0.0));
                mainTemplateContext.put("maxAllowedProjectToSort", 1000);
                mainTemplate.merge(mainTemplateContext, writer);
                template = writer.toString();
            } else {
                template = TemplateUtils.renderSimpleTemplate("/static/templates/invalid-license.vm", userLocale);
            }
        } catch (Exception e) {
            // Only the message is logged at error level; the stack trace appears at debug level.
            LOG.error("Error rendering Project Management page, reason: {}", e.getMessage());
            LOG.debug("Error rendering Project Management page", e);
            // The exception message, which can be null, is passed to the error template along with
            // the user's locale.
            template = TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", e.getMessage(), userLocale);
        }
        return template;
    }

    /**
     * Resource path of the main template. ProjectManagementHandler returns the full page and
     * ProjectManagementFilterTableHandler returns the table template.
     */
    protected abstract String getMainTemplatePath();

}
