package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.report.ReportPlugin;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.projectpullrequests.ListRequest;

/**
 * Handler for the page action render.
 *
 */
public class PageActionHandler implements RequestHandler {

  private static final Logger LOG = Loggers.get(PageActionHandler.class);

  private static final ResourceBundle.Control ENGLISH_FALLBACK = new ResourceBundle.Control() {
    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
      return Locale.ENGLISH.equals(locale) ? null : Locale.ENGLISH;
    }
  };

  private final Configuration configuration;

  /**
   * These are classpath paths, resolved by the classpath resource loader set up in each render
   * method.
   */
  private static final String REPORT_PAGE_TEMPLATE = "/static/templates/report-page.vm";
  private static final String REPORT_INVALID_TEMPLATE = "/static/templates/report-invalid.vm";

  public PageActionHandler(Configuration configuration) {
    this.configuration = configuration;
  }

  @Override
  public void handle(Request request, Response response) throws Exception {
    String componentKey = request.mandatoryParam("resource");
    String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
    String pullRequest = request.getParam("pullRequest").isPresent() ? request.getParam("pullRequest").getValue() : null;
    String baseUrl = ReportUtils.getPublicRootUrl(configuration);
    Locale userLocale = ReportWebService.getUserLocaleFromRequest(request);

    WsClient wsClient = ReportUtils.getWsClient(request);

    String html;

    // A valid license renders the full page. Otherwise the invalid-license page is rendered, and
    // it makes no project or settings calls.
    if (ReportPlugin.getLicenseChecker().isValidLicense()) {
      html = renderReportPage(wsClient, componentKey, branch, baseUrl, pullRequest, userLocale);
    } else {
      html = renderReportInvalid(componentKey, baseUrl, userLocale);
    }

    response.stream().output().write(html.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Process the template for the report page and return the html output built.
   *
   * @param wsClient
   *            Web service client.
   * @param resource
   *            resource id.
   * @param branch
   *            branch name.
   * @param baseUrl
   *            SonarQube base URL.
   * @param pullRequest
   *            pull request key.
   * @param locale
   *            user locale.
   * @return the html output.
   */
  protected String renderReportPage(WsClient wsClient, String resource, String branch, String baseUrl,
      String pullRequest, Locale locale) {

    // INITIALIZE VELOCITY ENGINE
    VelocityEngine ve = new VelocityEngine();

    // A new engine is built per render and configured to load templates from the classpath. init
    // must run before getTemplate.
    ve.setProperty("resource.loaders", "classpath");
    ve.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
    ve.init();

    // Obtenemos la plantilla
    Template template = ve.getTemplate(REPORT_PAGE_TEMPLATE, "UTF-8");

    VelocityContext context = new VelocityContext();
    // Seteamos el enconding
    template.setEncoding("UTF-8");

    // Seteamos el proyecto
    context.put("resource", resource);
    // Seteamos la URL del SonarQube
    context.put("baseUrl", baseUrl);
    // Miramos si es pullRequest
    boolean isPullRequest = pullRequest != null;
    // Añadimos si es pull request
    context.put("isPullRequest", isPullRequest);
    // Añadimos la propiedad del pullRequest actual
    context.put("pullRequestKey", pullRequest);

    // Si es pull request, buscamos los pull request
    if (isPullRequest) {
      // Pull request mode means any non-null pullRequest, even an empty one. Only in that mode is
      // the project's pull request list fetched, and branch data is skipped.
      final ListRequest listRequest = new ListRequest();
      listRequest.setProject(resource);

      // Añadimos cuales son los pullRequests
      context.put("pullRequestList", wsClient.projectPullRequests().list(listRequest).getPullRequestsList());
      // Añadimos la propiedad del pullRequest actual
      context.put("selectedPullRequest", pullRequest);
    }

    // Obtenemos el banner de licencia
    String banner = ZalrolinLicenseTemplate.getHtmlBanner(ReportPlugin.getLicenseChecker(),
        "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID", locale);
    // Seteamos el banner que se indica en LicenseCheker
    context.put("banner", banner);

    // Default to english value

    // Obtenemos los valores i18n
    ResourceBundle resourceBundleI18n = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", locale, ENGLISH_FALLBACK);
    // The bundle control makes getBundle fall back to the English bundle when none matches the
    // user locale, leaving the process default locale untouched.
    context.put("i18n", resourceBundleI18n);

    // Sólo añadimos si el branch no es null y NO es pull request
    if (branch != null && !isPullRequest) {
      // An explicit branch is ignored in pull request mode. When no branch is given, the main
      // branch is filled in below for non-portfolio projects.
      context.put("selectedBranch", branch);
    }

    // Obtenemos los SonarQube Project APIs
    SonarQubeProjectManager projectApis = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, locale);
    // Obtenemos si el proyecto es un portafolio o un proyecto
    SonarQubeQualifier sonarQubeQualifier = projectApis.getSonarQubeQualifier(resource);
    // Asignamos si es portfolio o no
    boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeQualifier);
    // Añadimos si el contexto es la propiedad isPortfolio
    context.put("isPortfolio", isPortfolio);

    // Si no es portOflio NI PULL REQUEST, sacamos las branches
    if (!isPortfolio && !isPullRequest) {
      // Branches are loaded only outside portfolios and pull request mode. If the lookup fails,
      // branches, mainBranch and the default selectedBranch are all left out of the context.
      try {
        // Obtenemos la lista de branches de un proyecto
        List<ProjectBranches.Branch> branches = projectApis.getProjectBranches(resource);
        // Seleccionamos la rama principal
        ProjectBranches.Branch mainBranch = projectApis.getProjectMainBranch(branches);

        // Añadimos la list de branches
        context.put("branches", branches);

        // Añadimos el nombre de la branch principal
        context.put("mainBranch", mainBranch);

        // If selectedBranch is null it means the ws doesn't contain information about the branch we can use the default one
        if (branch == null) {
          context.put("selectedBranch", mainBranch.getName());
        }
      } catch (SonarQubeException e) {
        LOG.warn("Unable to get project branches. Data and report will be limited to main branch");
      }
    }

    // Obtenemos el setting para saber si el usuario puede generar los informes
    SonarQubeSettingsManager settingsApis = SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient);
    // Each report flag is resolved from the settings for this component and its qualifier.
    boolean enablePdfExecutive = ReportUtils.isEnablePdfExecutive(resource, settingsApis, sonarQubeQualifier);
    boolean enablePdfIssuesSummary = ReportUtils.isEnablePdfIssuesSummary(resource, settingsApis, sonarQubeQualifier);
    boolean enablePdfIssuesFull = ReportUtils.isEnablePdfIssuesFull(resource, settingsApis, sonarQubeQualifier);
    boolean enabledPdfOnlyIssuesBreakdown = ReportUtils.isEnabledPdfOnlyIssuesBreakdown(resource, settingsApis, sonarQubeQualifier);
    boolean enabledPdfOnlyHotspotsBreakdown = ReportUtils.isEnabledPdfOnlyHotspotsBreakdown(resource, settingsApis, sonarQubeQualifier);
    boolean enabledPdfOnlyIssuesFullBreakdown = ReportUtils.isEnabledPdfOnlyIssuesFullBreakdown(resource, settingsApis, sonarQubeQualifier);
    boolean enabledPdfOnlyHotspotsFullBreakdown = ReportUtils.isEnabledPdfOnlyHotspotsFullBreakdown(resource, settingsApis, sonarQubeQualifier);
    boolean enableXlsxReport = ReportUtils.isEnableXlsxReport(resource, settingsApis, sonarQubeQualifier);
    boolean enableOdtCustomReport = ReportUtils.isEnableOdtCustomReport(resource, settingsApis, sonarQubeQualifier);

    // Añadimos los valores al mapa del contexto
    context.put("enablePdfExecutive", enablePdfExecutive);
    context.put("enablePdfIssuesSummary", enablePdfIssuesSummary);
    context.put("enablePdfIssuesFull", enablePdfIssuesFull);
    // Template keys use the "enable" prefix even where the local variable is named "enabled".
    context.put("enablePdfOnlyIssuesBreakdown", enabledPdfOnlyIssuesBreakdown);
    context.put("enablePdfOnlyHotspotsBreakdown", enabledPdfOnlyHotspotsBreakdown);
    context.put("enablePdfOnlyIssuesFullBreakdown", enabledPdfOnlyIssuesFullBreakdown);
    context.put("enablePdfOnlyHotspotsFullBreakdown", enabledPdfOnlyHotspotsFullBreakdown);
    context.put("enableXlsxReport", enableXlsxReport);
    context.put("enableOdtCustomReport", enableOdtCustomReport);

    // Vamos a generar un htmlOutput utilizando un objeto que implemente "Writer" interface
    StringWriter htmlOutput = new StringWriter();

    // Mezclamos el contexto con el template en nuestro objeto "Writer"
    template.merge(context, htmlOutput);

    return htmlOutput.toString();
  }
  
  /**
   * Get invalid report
   *
   * @param resource
   *            SonarQube resource (project)
   * @param baseUrl
   *            SonarQube base URL
   * @param locale
   *            user locale
   * @return Invalid report
   */
  protected String renderReportInvalid(String resource, String baseUrl, Locale locale) {
    // INITIALIZE VELOCITY ENGINE
    VelocityEngine ve = new VelocityEngine();
    // Same classpath setup as the report page, with a separate engine built per call.
    ve.setProperty("resource.loaders", "classpath");
    ve.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
    ve.init();

    Template template = ve.getTemplate(REPORT_INVALID_TEMPLATE, "UTF-8");
    VelocityContext context = new VelocityContext();
    template.setEncoding("UTF-8");
    context.put("resource", resource);
    context.put("baseUrl", baseUrl);

    // Obtenemos el banner de licencia
    String banner = ZalrolinLicenseTemplate.getHtmlBanner(ReportPlugin.getLicenseChecker(),
        "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID", locale);
    // Seteamos el banner que se indica en LicenseCheker
    context.put("banner", banner);

    // Default to english value
    // Obtenemos los valores i18n
    ResourceBundle resourceBundleI18n = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", locale, ENGLISH_FALLBACK);
    context.put("i18n", resourceBundleI18n);

    StringWriter output = new StringWriter();
    template.merge(context, output);

    return output.toString();
  }
}
