/*
 * Serves the report page: handle reads the resource, branch and pull request parameters, then
 * picks one of two Velocity templates depending on whether the plugin's license checker reports a
 * valid license, and writes the merged HTML to the response as UTF-8 bytes. renderReportPage
 * builds a classpath-backed engine and asks the project manager for the resource's qualifier. It
 * then fills the template context with issue-type flags, pull request or branch selection data,
 * icons, a localized message bundle and the download formats enabled in settings.
 * renderReportInvalid fills a smaller context with no server lookups, and both renderers create a
 * fresh engine on every call.
 */
package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.report.ReportPlugin;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeSettingsManager;
import org.sonarqube.ws.ProjectBranches.Branch;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.SVGUtils;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.net.URLEncoder;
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
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.projectpullrequests.ListRequest;

public class PageActionHandler implements RequestHandler {
    /**
     * Used only to warn when the branch lookup in renderReportPage fails.
     */
    private static final Logger LOG = Loggers.get(PageActionHandler.class);

    /**
     * Read on each request to derive the public root URL passed to the templates as baseUrl.
     */
    private final Configuration configuration;

    /**
     * Classpath locations resolved by the ClasspathResourceLoader that both renderers configure.
     */
    private static final String REPORT_PAGE_TEMPLATE = "/static/templates/report-page.vm";
    private static final String REPORT_INVALID_TEMPLATE = "/static/templates/report-invalid.vm";

    /**
     * Context keys for the four issue-type flags; the page template must read the same names.
     */
    private static final String BUGS_ENABLED = "bugsEnabled";
    private static final String CODE_SMELLS_ENABLED = "codeSmellsEnabled";
    private static final String VULNERABILITIES_ENABLED = "vulnerabilitiesEnabled";
    private static final String SECURITY_HOTSPOTS_ENABLED = "securityHotspotsEnabled";

    /**
     * The no-fallback control makes getBundle skip the JVM default locale. If no bundle exists for
     * the requested locale, the base bundle is used instead, so a French user on a German-default
     * server gets the base messages rather than German ones.
     */
    private static final ResourceBundle.Control I18N_CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

    /**
     * Default Constructor
     * @param configuration
     */
    public PageActionHandler(final Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handle(Request request, Response response) throws Exception {
        // mandatoryParam rejects a request without resource before any rendering or remote call
        // happens.
        String resource = request.mandatoryParam("resource");
        // Absent optional parameters become null. Later, a null branch means the main branch is
        // selected, and a null pullRequest means branch mode.
        String branch = request.getParam("branch").isPresent() ?
                        request.getParam("branch").getValue() :
                        null;
        String pullRequest = request.getParam("pullRequest").isPresent() ?
                request.getParam("pullRequest").getValue() :
                null;

        String html;
        // Computed before the license check so both pages receive the same base URL.
        String publicRootUrl = ReportUtils.getPublicRootUrl(configuration);
        Locale locale = ReportWebService.getUserLocaleFromRequest(request);
        // Built from the incoming request; only the valid-license path uses it to query the
        // server.
        WsClient client = ReportUtils.getWsClient(request);
        if (ReportPlugin.getLicenseChecker().isValidLicense()) {
            html = renderReportPage(client, resource, branch, publicRootUrl, pullRequest, locale);
        } else {
            html = renderReportInvalid(resource, publicRootUrl, locale);
        }

        // UTF-8 here matches the encoding the templates are loaded and merged with.
        response.stream().output().write(html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Render page standard page
     * @param client
     * @param resource
     * @param branch
     * @param baseUrl
     * @param pullRequest
     * @param locale
     * @return
     * @throws SonarQubeException
     */
    protected String renderReportPage(final WsClient client,
                                      final String resource,
                                      final String branch,
                                      final String baseUrl,
                                      final String pullRequest,
                                      final Locale locale)
            throws SonarQubeException {
        // Properties must be set before init, and init must run before getTemplate, or the
        // classpath loader is not in effect.
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loaders", "classpath");
        ve.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        ve.init();
        Template template = ve.getTemplate(REPORT_PAGE_TEMPLATE, "UTF-8");

        SonarQubeProjectManager projectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(client, locale);
        // The qualifier drives both the settings checks below and whether the resource is treated
        // as a portfolio.
        SonarQubeQualifier sonarQubeQualifier = projectManager.getSonarQubeQualifier(resource);

        VelocityContext context = new VelocityContext();
        template.setEncoding("UTF-8");
        context.put("resource", resource);
        context.put("baseUrl", baseUrl);

        SonarQubeSettingsManager settingsManager = SonarQubeManagerFactory.createSonarQubeSettingsManager(client);
        // Each flag is resolved per resource and qualifier and tells the template which issue
        // types to show.
        boolean enabledBugs = ReportUtils.isEnabledBugs(resource, settingsManager, sonarQubeQualifier);
        boolean enabledCodeSmells = ReportUtils.isEnabledCodeSmells(resource, settingsManager, sonarQubeQualifier);
        boolean enabledVulnerabilities = ReportUtils.isEnabledVulnerabilities(resource, settingsManager, sonarQubeQualifier);
        boolean enabledSecurityHotspots = ReportUtils.isEnabledSecurityHotspots(resource, settingsManager, sonarQubeQualifier);
        context.put(BUGS_ENABLED, enabledBugs);
        context.put(CODE_SMELLS_ENABLED, enabledCodeSmells);
        context.put(VULNERABILITIES_ENABLED, enabledVulnerabilities);
        context.put(SECURITY_HOTSPOTS_ENABLED, enabledSecurityHotspots);

        // Only null is tested, so an empty pullRequest value still switches the page into pull
        // request mode.
        boolean isPullRequest = pullRequest != null;
        context.put("isPullRequest", isPullRequest);
        context.put("pullRequestKey", pullRequest);
        if (isPullRequest) {
            // Lists every pull request of the project for the selector; the requested key is
            // exposed both as pullRequestKey and as selectedPullRequest.
            ListRequest listRequest = new ListRequest();
            listRequest.setProject(resource);
            context.put("pullRequestList", client.projectPullRequests()
                    .list(listRequest)
                    .getPullRequestsList()
            );
            context.put("selectedPullRequest", pullRequest);
        }

        // The banner content comes from the same license checker that handle consulted, rendered
        // in the user's locale.
        context.put("banner",
                ZalrolinLicenseTemplate.getHtmlBanner(ReportPlugin.getLicenseChecker(),
                        "https://store.zalrolin.com?pluginKey=zalrolin-sonarqube-report&platform=sonarqube",
                        locale
                )
        );

        // getBundle throws MissingResourceException if no base bundle exists, which fails the
        // whole page.
        context.put("i18n", ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", locale, I18N_CONTROL));
        // When both branch and pullRequest are given, pull request mode wins and the branch is
        // ignored.
        if (branch != null && !isPullRequest) {
            context.put("selectedBranch", branch);
        }

        boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeQualifier);
        context.put("isPortfolio", isPortfolio);

        // The class itself is exposed so the template can call its static encode methods.
        context.put("URLEncoder", URLEncoder.class);

        // Portfolios and pull requests skip the branch lookup, so their context has no branches or
        // mainBranch.
        if (!isPortfolio && !isPullRequest) {
            try {
                // If this lookup fails, the warning below is logged and rendering continues.
                // selectedBranch then keeps the requested value, or stays unset when none was
                // given.
                List<Branch> branches = projectManager.getProjectBranches(resource);
                Branch projectMainBranch = projectManager.getProjectMainBranch(branches);
                context.put("branches", branches);
                context.put("mainBranch", projectMainBranch);

                // Defaulting happens only after a successful lookup. For example, a request with
                // just resource=my:app gets the main branch name as selectedBranch.
                if (branch == null) {
                    context.put("selectedBranch", projectMainBranch.getName());
                }
            } catch (final SonarQubeException e) {
                LOG.warn("Unable to get project branches. Data and report will be limited to main branch");
            }
        }

        // A second manager from the same factory; these flags decide which download buttons the
        // page offers.
        SonarQubeSettingsManager sonarQubeSettingsManager = SonarQubeManagerFactory.createSonarQubeSettingsManager(client);
        boolean enablePdfExecutive = ReportUtils.isEnablePdfExecutive(resource, sonarQubeSettingsManager, sonarQubeQualifier);
        boolean enablePdfIssuesSummary = ReportUtils.isEnablePdfIssuesSummary(resource, sonarQubeSettingsManager, sonarQubeQualifier);
        boolean enablePdfIssuesFull = ReportUtils.isEnablePdfIssuesFull(resource, sonarQubeSettingsManager, sonarQubeQualifier);
        boolean enableXlsxReport = ReportUtils.isEnableXlsxReport(resource, sonarQubeSettingsManager, sonarQubeQualifier);
        boolean enableOdtCustomReport = ReportUtils.isEnableOdtCustomReport(resource, sonarQubeSettingsManager, sonarQubeQualifier);

        // Fixed 16x16 SVG icons, one per issue type, matching the four flags above.
        context.put("bugIcon", SVGUtils.getInstance().getIconByType("BUG", "16", "16"));
        context.put("codeSmellIcon", SVGUtils.getInstance().getIconByType("CODE_SMELL", "16", "16"));
        context.put("vulnerabilityIcon", SVGUtils.getInstance().getIconByType("VULNERABILITY", "16", "16"));
        context.put("securityHotspotIcon", SVGUtils.getInstance().getIconByType("SECURITY_HOTSPOT", "16", "16"));

        context.put("enablePdfExecutive", enablePdfExecutive);
        context.put("enablePdfIssuesSummary", enablePdfIssuesSummary);
        context.put("enablePdfIssuesFull", enablePdfIssuesFull);
        context.put("enableXlsxReport", enableXlsxReport);
        context.put("enableOdtCustomReport", enableOdtCustomReport);

        final StringWriter writer = new StringWriter();
        // Renders into memory so handle can write the whole page in one call.
        template.merge(context, writer);

        return writer.toString();
    }

    /**
     * Render invalid licence page
     * @param resource
     * @param baseUrl
     * @param locale
     * @return
     */
    protected String renderReportInvalid(final String resource, final String baseUrl, final Locale locale) {
        // Same engine setup as renderReportPage but without a client, so this page renders without
        // querying the server.
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loaders", "classpath");
        ve.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        ve.init();
        Template template = ve.getTemplate(REPORT_INVALID_TEMPLATE, "UTF-8");

        VelocityContext context = new VelocityContext();
        template.setEncoding("UTF-8");
        context.put("resource", resource);
        context.put("baseUrl", baseUrl);
        context.put("banner",
                ZalrolinLicenseTemplate.getHtmlBanner(ReportPlugin.getLicenseChecker(),
                        "https://store.zalrolin.com?pluginKey=zalrolin-sonarqube-report&platform=sonarqube",
                        locale
                )
        );

        // Uses the same no-fallback bundle lookup as the report page.
        context.put("i18n", ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", locale, I18N_CONTROL));

        final StringWriter writer = new StringWriter();
        template.merge(context, writer);

        return writer.toString();
    }

}
