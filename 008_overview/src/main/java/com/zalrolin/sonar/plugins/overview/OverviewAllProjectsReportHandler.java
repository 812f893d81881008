/*
 * Serves an HTML overview report that covers every project on the server. `handle` works out the
 * locale, the public base URL, the chosen branch (default "main branch") and the branch list from
 * settings. It then checks the license and counts projects through a local web-service client. It
 * writes one of three pages as UTF-8 bytes: the full page, a no-measures page, or an
 * invalid-license page. `renderAllProjectsPage` fills a Velocity context with formatters, summary
 * data, the issue breakdown, rule data, the sorted language distribution and inline icons, then
 * merges `overview_all.vm`. For the whole request the thread's context class loader is switched to
 * the plugin's and restored afterwards.
 */
package com.zalrolin.sonar.plugins.overview;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.overview.utils.SonarQube;
import com.zalrolin.sonar.plugins.overview.utils.TemplateUtil;

import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeOverviewSummary;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeOverviewManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.MapUtil;
import es.lornelio.utils.SVGUtils;

import java.io.OutputStream;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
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
 * The only state is the injected configuration, so one instance can serve concurrent requests;
 * each call builds its own clients and managers.
 */
public class OverviewAllProjectsReportHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(OverviewAllProjectsReportHandler.class);
    /**
     * Read for two things: the public root URL and the configured branch names.
     */
    private final Configuration settings;
    /**
     * The same charset name is used to load the template, to set its encoding and to encode the
     * response bytes, so all three agree.
     */
    private static final String UTF_8 = "UTF-8";

    public OverviewAllProjectsReportHandler(Configuration settings) {
        this.settings = settings;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {
        LOG.debug("Requesting overview all projects report...");
        // Saved here so the `finally` block can put the server's loader back even when rendering
        // throws; lookups made through the context loader in between resolve against this plugin's
        // classes.
        ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        // The output stream is closed by try-with-resources before `finally` restores the class
        // loader.
        try (OutputStream output = response.stream().output()) {
            Thread.currentThread().setContextClassLoader(OverviewAllProjectsReportHandler.class.getClassLoader());

            String report = "";
            Locale locale = OverviewWebService.getUserLocaleFromRequest(request);
            String baseUrl = SonarQube.getPublicRootUrl(settings);

            // An absent parameter becomes the literal "main branch", which later routes the
            // summary and issue queries to their overloads without a branch argument.
            String selectedBranch = request.getParam("branch").isPresent() ?
                    request.getParam("branch").getValue() : "main branch";

            // Get available branches
            LOG.debug("Processing available branch setting:");
            // The list always starts with "main branch", and configured names follow in setting
            // order; duplicates are kept.
            List<String> branches = new ArrayList<>();
            branches.add("main branch");
            String key = "zalrolinPortfolio.branches";
            // If the multi-value setting is unset, the array is empty and only "main branch" is
            // offered.
            String[] array = settings.getStringArray(key);
            for (String s : array) {
                // Each key has its own name setting. For example, key value "dev" reads
                // "zalrolinPortfolio.branches.dev.zalrolinPortfolio.name.branches". An unset
                // name becomes an empty string and is still added.
                String branchSetting = key + "." + s + "." + "zalrolinPortfolio.name.branches";
                String branchName = settings.get(branchSetting).orElse("");
                branchName = branchName.trim();
                LOG.debug("Available branch name:  {}", branchName);
                branches.add(branchName);
            }

            // The license is checked before any project query, so an invalid license yields the
            // invalid page whatever the project count.
            if (OverviewPlugin.getLicenseChecker().isValidLicense()) {
                final WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());

                SonarQubeOverviewManager sonarQubeManager = SonarQubeManagerFactory.createSonarQubeOverviewManager(wsClient, locale);
                Integer totalProjects = sonarQubeManager.getTotalNumberOfProjects();
                LOG.debug("Total projects: {}", totalProjects);

                // With zero projects the page is replaced by the no-measures template instead of a
                // page of empty figures.
                if (totalProjects > 0) {
                    report = renderAllProjectsPage(wsClient, selectedBranch, branches, baseUrl, locale);
                } else {
                    // No projects found
                    report = TemplateUtil.renderSimpleTemplate(
                            "/static/templates/no-measures-found.vm", baseUrl, locale);
                }
            } else {
                // Invalid License
                report = TemplateUtil.renderReportInvalid(baseUrl, locale);
            }

            // Bytes are encoded as UTF-8 to match the template encoding set in
            // `renderAllProjectsPage`.
            output.write(report.getBytes(UTF_8));
            LOG.debug("Report finished");
        } finally {
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Builds the full page. A `SonarQubeException` from any manager call is not caught here or in
     * `handle`, so it reaches the server and no page is written.
     */
    private String renderAllProjectsPage(WsClient wsClient, String selectedBranch, List<String> branches,
                                         String baseUrl, Locale locale) throws SonarQubeException {

        Template template = TemplateUtil.initVelocityEngine().getTemplate("/static/templates/overview_all.vm", UTF_8);
        VelocityContext velocityContext = new VelocityContext();

        template.setEncoding(UTF_8);
        // New managers are built from the same client; the manager used for the project count in
        // `handle` is not passed in.
        SonarQubeOverviewManager sonarQubeManager = SonarQubeManagerFactory.createSonarQubeOverviewManager(wsClient, locale);
        SonarQubeRuleManager ruleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(wsClient);

        // Resource Bundle
        velocityContext.put("i18n", OverviewWebService.getResourceBundle(locale));

        // Locale configuration
        velocityContext.put("baseUrl", baseUrl);
        // Locale-specific number and percentage formatters that the template applies to raw
        // values.
        velocityContext.put("number", FormatUtils.getNumber(locale));
        velocityContext.put("percent", FormatUtils.getPercentage(locale));

        String banner = ZalrolinLicenseTemplate.getHtmlBanner(OverviewPlugin.getLicenseChecker(),
                "https://store.acmesoft.example?pluginKey=zalrolin-sonarqube-overview-report&platform=sonarqube", locale);
        velocityContext.put("banner", banner);

        // An empty branch value leaves `selectedBranch` undefined in the template, while
        // `branches` is always set.
        if (selectedBranch != null && !selectedBranch.isEmpty()) {
            velocityContext.put("selectedBranch", selectedBranch);
        }
        velocityContext.put("branches", branches);

        // Overview Summary
        List<String> allProjectKeys = sonarQubeManager.getAllProjectKeys();
        // Project keys are fetched once and reused by both the summary and the issue queries; this
        // timer covers only the summary call.
        Instant start2 = Instant.now();
        SonarQubeOverviewSummary overviewSummary;
        // Only the exact label "main branch" selects the branch-less overload; any other string,
        // even one not in `branches`, is passed on as a branch name.
        if ("main branch".equals(selectedBranch)) {
            overviewSummary = sonarQubeManager.getOverviewSummary(allProjectKeys);
        } else {
            overviewSummary = sonarQubeManager.getOverviewSummary(allProjectKeys, selectedBranch);
        }

        Instant end2 = Instant.now();
        // Converts milliseconds to seconds as a double; for example, 1250 ms becomes 1.25.
        double lapsed2 = (double) Duration.between(start2, end2).toMillis() / 1000;
        LOG.debug("Overview All projects summary information retrieved ( {} s )", lapsed2);
        velocityContext.put("overviewSummary", overviewSummary);
        TemplateUtil.printOverviewSummary(overviewSummary);

        LOG.debug("selectedBranch:                                 {}", selectedBranch);

        // Issues
        Instant start3 = Instant.now();
        SonarQubeIssuesBreakdown issueBreakdown;
        SonarQubeIssueManager sonarQubeIssueManager = new SonarQubeIssueManager(wsClient, locale);
        // On the main branch, one call covers all project keys at once.
        if ("main branch".equals(selectedBranch)) {
            issueBreakdown = sonarQubeIssueManager.getIssueBreakdown(allProjectKeys, false);
        } else {
            // Aggregate the per-project breakdowns of the selected branch
            List<SonarQubeIssuesBreakdown> issuesBreakdownList = new ArrayList<>();
            // On another branch there is one breakdown request per project, so the time grows with
            // the number of projects.
            for (String project : allProjectKeys) {
                SonarQubeIssuesBreakdown issuesBreakdownProject = sonarQubeIssueManager.getIssueBreakdown(project, selectedBranch, null, false);
                issuesBreakdownList.add(issuesBreakdownProject);
            }
            // Merging the per-project results gives the template the same single breakdown object
            // on either path.
            issueBreakdown = SonarQube.aggregateIssueBreakdown(issuesBreakdownList);
        }
        velocityContext.put("issuesBreakdown", issueBreakdown);
        Instant end3 = Instant.now();
        double lapsed3 = (double) Duration.between(start3, end3).toMillis() / 1000;
        LOG.debug("Issues Breakdown retrieved ( {} s )", lapsed3);

        LOG.debug("Issue breakdown (blocker):  {}", issueBreakdown.getTotalBlockerIssues());
        LOG.debug("Issue breakdown (critical): {}", issueBreakdown.getTotalCriticalIssues());
        LOG.debug("Issue breakdown (major):    {}", issueBreakdown.getTotalMajorIssues());
        LOG.debug("Issue breakdown (minor):    {}", issueBreakdown.getTotalMinorIssues());
        LOG.debug("Issue breakdown (info):     {}", issueBreakdown.getTotalInfoIssues());
        LOG.debug("Issue breakdown (total):    {}", issueBreakdown.getTotalIssuesCount());

        // Rules
        Instant start4 = Instant.now();
        // Needs the finished breakdown; the rule lookups it triggers are timed separately from the
        // issue queries.
        TemplateUtil.fillVelocityContextWithIssuesBreakdown(velocityContext, issueBreakdown, ruleManager);
        Instant end4 = Instant.now();
        double lapsed4 = (double) Duration.between(start4, end4).toMillis() / 1000;
        LOG.debug("Rules objects retrieved ( {} s )", lapsed4);

        // Sort language distribution by value
        Map<String, Long> languageDistribution = SonarQube.formatStringValueMapToLong(overviewSummary.getLanguageDistribution(), locale);
        // Values are converted to Long before `sortByValue`, so the ordering compares numbers
        // rather than text; the sort direction comes from `MapUtil`.
        Map<String, Long> sortedLanguageDistribution = MapUtil.sortByValue(languageDistribution);
        LOG.debug("Overview Summary (sorted language distribution):  {}", sortedLanguageDistribution);
        velocityContext.put("sortedLanguageDistribution", sortedLanguageDistribution);

        // The class object is exposed so the template can call the static escaping methods.
        velocityContext.put("StringEscapeUtils", StringEscapeUtils.class);
        velocityContext.put("SVGUtils", SVGUtils.getInstance());

        // The icons are inline SVG markup stored as plain strings and placed in the context as-is
        // for the template to embed.
        String projectIcon = "<svg height=\"16\" version=\"1.1\" viewBox=\"0 0 16 16\" width=\"16\" xml:space=\"preserve\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" style=\"fill-rule: evenodd; clip-rule: evenodd; stroke-linejoin: round; stroke-miterlimit: 1.41421;\"><path d=\"M14.985 13.988L1 14.005 1.02 5h13.966v8.988h-.001zM1.998 5.995l.006 7.02L14.022 13 14 6.004l-12.002-.01v.001zM3 4.5V4h9.996l.004.5h1l-.005-1.497-11.98.003L2 4.5h1zm1-2v-.504h8.002L12 2.5h1l-.004-1.495H3.003L3 2.5h1z\" style=\"fill: rgb(75, 159, 213);\"></path></svg>";
        velocityContext.put("projectIcon", projectIcon);

        String okIcon = "<svg height=\"16\" version=\"1.1\" viewBox=\"0 0 16 16\" width=\"16\" xml:space=\"preserve\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" style=\"fill-rule: evenodd; clip-rule: evenodd; stroke-linejoin: round; stroke-miterlimit: 1.41421;\"><path d=\"M12.607 6.554q0-0.25-0.161-0.411l-0.813-0.804q-0.17-0.17-0.402-0.17t-0.402 0.17l-3.643 3.634-2.018-2.018q-0.17-0.17-0.402-0.17t-0.402 0.17l-0.813 0.804q-0.161 0.161-0.161 0.411 0 0.241 0.161 0.402l3.232 3.232q0.17 0.17 0.402 0.17 0.241 0 0.411-0.17l4.848-4.848q0.161-0.161 0.161-0.402zM14.857 8q0 1.866-0.92 3.442t-2.496 2.496-3.442 0.92-3.442-0.92-2.496-2.496-0.92-3.442 0.92-3.442 2.496-2.496 3.442-0.92 3.442 0.92 2.496 2.496 0.92 3.442z\" style=\"fill: rgb(0, 170, 0);\"></path></svg>";
        // The template refers to this icon by the key "successIcon", not by the local variable
        // name.
        velocityContext.put("successIcon", okIcon);
        StringWriter stringWriter = new StringWriter();
        // The merge must come after every `put`; anything added to the context later is not
        // rendered.
        template.merge(velocityContext, stringWriter);

        return stringWriter.toString();
    }

}
