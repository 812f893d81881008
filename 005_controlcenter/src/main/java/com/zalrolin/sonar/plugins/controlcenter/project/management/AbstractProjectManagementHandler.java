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
import java.nio.charset.StandardCharsets;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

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
 * Base for the Project Management page handlers. Subclasses only choose the main template; the
 * license check, data loading and error fallback all stay here.
 */
public abstract class AbstractProjectManagementHandler implements RequestHandler {

	private static final Logger LOG = Loggers.get(AbstractProjectManagementHandler.class);
	private final Configuration configuration;

	protected AbstractProjectManagementHandler(Configuration configuration) {
		this.configuration = configuration;
	}

	@Override
	public void handle(Request request, Response response) throws Exception {
		// The response stream is closed even when reading the request parameters or building the
		// client throws.
		try (OutputStream output = response.stream().output()) {
			final Locale userLocale = ParamsUtils.getUserLocaleFromRequest(request);
			final String publicRootUrl = ParamsUtils.getPublicRootUrl(configuration);
			final FilterTableParams filterTableParams = ProjectManagementUtils.getFilterParamsFromRequest(request.getParams());

			// The client runs through the local connector of this request. The per-component show
			// calls later use it to drop projects this user cannot open.
			final WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
			final String html = renderTemplate(wsClient, userLocale, publicRootUrl, filterTableParams);
			output.write(html.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Renders the HTML for the Project Management page using Velocity templates with server-side rendering and localization.
	 *
	 * @param wsClient          The WebService client for SonarQube API calls.
	 * @param userLocale        The user's locale for localization.
	 * @param publicRootUrl     The SonarQube public root URL.
	 * @param filterTableParams The parameters used for filtering and sorting the project table.
	 * @return The rendered HTML string for the Project Management page or error page.
	 */
	protected String renderTemplate(WsClient wsClient, Locale userLocale, String publicRootUrl, FilterTableParams filterTableParams) {
		String html;
		try {
			// With an invalid license no project data is fetched; only the license page is
			// rendered.
			if (ControlCenterPlugin.getLicenseChecker().isValidLicense()) {
				StringWriter sw = new StringWriter();
				Template template = TemplateUtils.getTemplate(getMainTemplatePath());
				// Read before getProjectsParam, which overwrites page and page size on these
				// params when a sort is requested.
				String selectedPage = filterTableParams.getPage();
				Map<String, Object> projectsParam = ProjectManagementUtils.getProjectsParam(wsClient, userLocale, publicRootUrl, filterTableParams);
				VelocityContext mainContext = new VelocityContext(projectsParam);
				mainContext.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(ControlCenterPlugin.getLicenseChecker(), ControlCenterProperties.PAYPAL_BUTTON_URL, userLocale));
				mainContext.put("pageSizeList", ParamsUtils.PAGE_SIZE_PARAM_LIST);
				mainContext.put("selectedPage", selectedPage);
				// These totals are always rendered as zero here. The size rating is derived from
				// the same zero, so the two agree.
				mainContext.put("allProjectsNcloc", 0);
				mainContext.put("selectedProjects", 0);
				mainContext.put("sonarQubeQualifierName", "PROJECT");
				mainContext.put("allProjectsNclocSize", FormatUtils.toSizeRating(0D));
				// Same threshold that getProjectsParam uses for disableSort.
				mainContext.put("maxAllowedProjectToSort", ParamsUtils.MAX_ALLOWED_PROJECT_TO_SORT);
				template.merge(mainContext, sw);
				html = sw.toString();
			} else {
				html = TemplateUtils.renderSimpleTemplate("/static/templates/invalid-license.vm", userLocale);
			}
		} catch (Exception e) {
			// Any failure, including a bad page number, ends in the error page instead of
			// propagating. The message is logged at error level, the stack trace only at debug.
			LOG.error("Error rendering Project Management page, reason: {}", e.getMessage());
			LOG.debug("Error rendering Project Management page", e);
			html = TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", e.getMessage(), userLocale);
		}
		return html;
	}

	/**
	 * Gets the path to the main template file for rendering the page.
	 * Must be implemented by subclasses.
	 *
	 * @return The path to the main template file.
	 */
	protected abstract String getMainTemplatePath();
}
