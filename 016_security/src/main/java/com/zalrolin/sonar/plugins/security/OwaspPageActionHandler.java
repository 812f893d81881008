/*
 * Serves the OWASP security report as HTML for a requested project and optional branch. The
 * request handler checks the license, fetches the OWASP measures and component info through a
 * local web-service client, and picks one of three Velocity templates: the full report, a
 * "measures not found" page, or an invalid-license page. Building the full report gathers OWASP
 * vulnerabilities by severity, version-dependent security hotspots, project branches and
 * per-category ratings for A1 to A10 into one template context. Both renderers build their own
 * classpath-based Velocity engine and share the locale-aware message bundle lookup.
 */
package com.zalrolin.sonar.plugins.security;

import com.zalrolin.sonar.plugins.security.util.Duration;
import com.zalrolin.sonar.plugins.security.util.OwaspUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityUtils;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.utils.FormatUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.sonar.api.config.Configuration;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.ProjectBranches.Branch;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class OwaspPageActionHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(OwaspPageActionHandler.class);
    public static final String BLOCKER = "blocker";
    public static final String CRITICAL = "critical";
    public static final String MAJOR = "major";
    public static final String MINOR = "minor";
    public static final String INFO = "info";
    /**
     * Encoding name used both for reading the templates and for turning the rendered HTML into
     * response bytes.
     */
    public static final String UTF_8 = "UTF-8";

    /**
     * Name of the query parameter that carries the project key the report is built for.
     */
    public static final String RESOURCE_PARAM_KEY = "resource";
    /**
     * Server configuration read for the license checks, the public root URL, evaluation data,
     * severity weights and risk-factor thresholds.
     */
    private Configuration settings;
    /**
     * Used only for its version string, which decides which hotspot lookup the report uses.
     */
    private Server server;

    public OwaspPageActionHandler(final Configuration settings, final Server server) {
        this.settings = settings;
        this.server = server;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {
        String resourceId = request.param(RESOURCE_PARAM_KEY);
        // A missing branch parameter becomes null, which the helpers treat as the main branch; the
        // report renderer later replaces it with the main branch name for display.
        String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;

        LOG.info("Requested security assessment owasp report for id: {} and branch: {}", resourceId, branch);

        String report = "";

        Locale userLocale = SecurityWebService.getUserLocaleFromRequest(request);
        String baseUrl = SecurityUtils.getPublicRootUrl(settings);
        LOG.debug("base url: " + baseUrl);

        // Without a valid license no measures are fetched at all and only the invalid-license page
        // is rendered.
        if (SecurityUtils.isValidLicense(settings)) {
            // The client talks to this server's own web services through the request's local
            // connector, so no HTTP address or credentials are needed.
            WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
            Map<String, String> measureMap = SecurityUtils.getSecurityMeasures(resourceId, userLocale, wsClient, branch,
                    OwaspSecurityMetrics.getMetricKeys());
            // Component info goes into the same map as the measures, so an entry with the same key
            // as a measure would replace it.
            measureMap.putAll(
                    SecurityUtils.getComponentInfo(resourceId, wsClient));
            // The total OWASP violations measure serves as the marker that the project has been
            // analysed; without it the report would have no data, so the not-found page is shown
            // instead.
            if (measureMap.get(OwaspSecurityMetrics.OWASP_VIOLATIONS.getKey()) != null) {
                report = renderReportTemplate("/static/templates/vm/owasp-report.vm", measureMap, resourceId, baseUrl,
                        settings, userLocale, wsClient, branch);
            } else {
                report = renderSimpleTemplate("/static/templates/vm/measuresNotFound.vm", baseUrl, userLocale);
            }
        } else {
            report = renderSimpleTemplate("/static/templates/vm/invalid-license.vm", baseUrl, userLocale);
        }

        // The page is written as UTF-8 bytes; the response content type is not set here.
        response.stream().output().write(report.getBytes(UTF_8));
        LOG.info("Report finished");
    }

    /**
     * Renders a template that needs only the localized messages and the base URL, used for the
     * not-found and invalid-license pages.
     */
    private String renderSimpleTemplate(String path, String baseUrl, Locale userLocale) {
        VelocityEngine ve = new VelocityEngine();
        // The engine loads templates from the plugin classpath, so paths such as
        // /static/templates/vm/... refer to resources packaged inside the plugin.
        ve.setProperty("resource.loader", "classpath");
        ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        ve.init();

        Template templateRaw = ve.getTemplate(path, UTF_8);

        VelocityContext context = new VelocityContext();
        templateRaw.setEncoding(UTF_8);

        context.put("messages", getMessages(userLocale));
        context.put("baseUrl", baseUrl);
        StringWriter w = new StringWriter();
        templateRaw.merge(context, w);
        return w.toString();

    }

    /**
     * Builds the full report context: messages, measures, OWASP rating, license evaluation data,
     * branch data, vulnerabilities and hotspots, then the per-category breakdown and the overall
     * risk-factor severity, and merges it into the template.
     */
    private String renderReportTemplate(String path, Map<String, String> measureMap, String resourceId, String baseUrl,
            Configuration settings, Locale userLocale, WsClient wsClient, String branch) {
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loader", "classpath");
        ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        ve.init();

        Template templateRaw = ve.getTemplate(path, UTF_8);

        VelocityContext context = new VelocityContext();
        templateRaw.setEncoding(UTF_8);

        context.put("messages", getMessages(userLocale));
        context.put("resource", resourceId);
        context.put("measureKeys", measureMap.keySet());
        context.put("measureMap", measureMap);
        String owaspRating = OwaspUtils.computeOwaspRating(wsClient, resourceId, branch);
        LOG.debug("OWASP Rating: {}", owaspRating);
        context.put("owaspRating", owaspRating);

        context.put("baseUrl", baseUrl);

        // Evaluation flag and remaining days let the template show evaluation-license information.
        context.put("evaluation", SecurityUtils.isEvalLicense(settings));
        context.put("remainingDays", SecurityUtils.getEvaluationDays(settings));

        // An explicitly requested branch is shown as selected even when the branch list below
        // cannot be loaded.
        if(branch != null){
            context.put("selectedBranch", branch);
        }

        // If listing branches fails, the context has no branches or mainBranch entries, and with
        // no requested branch selectedBranch stays unset.
        try {
            SonarQubeProjectManager pwc = new SonarQubeProjectManager(wsClient);
            List<Branch> branches = pwc.getProjectBranches(resourceId);
            Branch mainBranch = pwc.getProjectMainBranch(branches);
            context.put("branches", branches);
            context.put("mainBranch", mainBranch);
            if(branch==null) {
                context.put("selectedBranch", mainBranch.getName());
            }
        } catch (SonarQubeException e) {
            LOG.warn("Unable to get project branches. Data and report will be limited to main branch");
        }
        

        // One query per severity; appending them in the order blocker, critical, major, minor,
        // info keeps the combined list grouped from most to least severe.
        List blockerViolations = OwaspUtils.getOwaspVulnerabilities(resourceId, "BLOCKER", wsClient, branch);
        List criticalViolations = OwaspUtils.getOwaspVulnerabilities(resourceId, "CRITICAL", wsClient, branch);
        List majorViolations = OwaspUtils.getOwaspVulnerabilities(resourceId, "MAJOR", wsClient, branch);
        List minorViolations = OwaspUtils.getOwaspVulnerabilities(resourceId, "MINOR", wsClient, branch);
        List infoViolations = OwaspUtils.getOwaspVulnerabilities(resourceId, "INFO", wsClient, branch);
        
        List issues = new ArrayList<>();
        issues.addAll(blockerViolations);
        issues.addAll(criticalViolations);
        issues.addAll(majorViolations);
        issues.addAll(minorViolations);
        issues.addAll(infoViolations);

        context.put("vulnerabilitiesBreakdown", issues);
        List hotspots;
        // Servers 7.x, 8.0 and 8.1 use the older hotspots lookup
        if(server.getVersion().startsWith("7.") || server.getVersion().startsWith("8.0") || server.getVersion().startsWith("8.1")){
            hotspots = OwaspUtils.getOwaspHotspots(resourceId, wsClient, branch);
            context.put("latest", false);
        } else {
            hotspots = OwaspUtils.getOwaspHotspotsForLatestVersion(resourceId, wsClient, branch);
            context.put("latest", true);
        }
        context.put("hotspotsBreakdown", hotspots);

        List breakdown = new ArrayList<>();

        // Ten slots, one per OWASP category; the category "A" + i is stored at index i - 1, so
        // "A3" lands in slot 2.
        String[] owaspCategoryRatings = new String[10];
        String[] owaspCategoryHotspotsIds = new String[10];
        for (int i = 1; i <= 10; i++) {
            // Each category's breakdown is built from the combined vulnerabilities and hotspots
            // and is also the input for that category's rating.
            Map categoryBreakdown = SecurityUtils.getIssuesForCategory("A" + i, issues, hotspots);
            owaspCategoryRatings[i-1] = SecurityUtils.getRatingFromIssuesMap(categoryBreakdown);
            breakdown.add(categoryBreakdown);
            owaspCategoryHotspotsIds[i-1] = SecurityUtils.getHotspotsIdsPerCategory("A" + i, hotspots);
        }

        context.put("owaspCategoryRatings", owaspCategoryRatings);
        context.put("issuesPerCategory", breakdown);
        context.put("hotspotsIdsPerOwaspCategory", owaspCategoryHotspotsIds);
        // The risk factor comes from the raw entry stored under the factor-risk metric key plus
        // "_value", parsed as a number and graded against the configured OWASP factor-risk
        // thresholds.
        String riskFactorSeverity = SecurityUtils.getRiskFactorSeverity(
                Double.parseDouble(measureMap.get(OwaspSecurityMetrics.OWASP_FACTOR_RISK.getKey() + "_value")), 
                settings, SecurityPluginProperties.OWASP_FACTOR_RISK);

        context.put("riskFactorSeverity", riskFactorSeverity);
        // Exposes the Integer class to the template so its expressions can call Integer's static
        // methods.
        context.put("Integer", Integer.class);

        StringWriter w = new StringWriter();
        templateRaw.merge(context, w);

        return w.toString();
    }

    /**
     * Loads the localized message bundle for the user's locale and falls back to English rather
     * than to the JVM default locale.
     */
    private static ResourceBundle getMessages(Locale userLocale) {
        return ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity", userLocale, new ResourceBundle.Control() {
            @Override
            public Locale getFallbackLocale(String baseName, Locale locale) {
                // Returning null for English stops the fallback chain there, so an English request
                // does not fall back to English again; for any other locale the chain continues
                // with English.
                return Locale.ENGLISH.equals(locale) ? null : Locale.ENGLISH;
            }
        });
    }

    /**
     * Computes the OWASP rating, counts, density, weighted risk factor and debt for the project
     * and writes them to the debug log; nothing is returned or rendered.
     */
    private void printOwaspData(String resourceId, String branch, Locale userLocale, WsClient wsClient) {
        String owaspRating = OwaspUtils.computeOwaspRating(wsClient, resourceId, branch);
        LOG.debug("OWASP Rating:  {}", owaspRating);

        Long vulnerabilities = OwaspUtils.computeTotalOwaspIssues(wsClient, resourceId, branch);
        String vulnerabilitiesStr = FormatUtils.getNumber(userLocale).format(vulnerabilities);
        LOG.debug("OWASP issues:  {}", vulnerabilitiesStr);

        Long totalIssues = OwaspUtils.computeTotalIssues(wsClient, resourceId, branch);
        String totalIssuesStr = FormatUtils.getNumber(userLocale).format(totalIssues);
        LOG.debug("Total issues:  {}", totalIssuesStr);

        // Density is OWASP issues divided by all issues, for example 15 of 300 issues gives 0.05.
        Double owaspDensity = vulnerabilities.doubleValue() / totalIssues.longValue();
        String owaspDensityStr = FormatUtils.getPercentage(userLocale).format(owaspDensity);
        LOG.debug("OWASP density: {}", owaspDensityStr);

        // Weights come from the OWASP weight property, keyed by OWASP severity name.
        Map<String, Integer> weights = SecurityUtils.getSeverityWeights(settings, SecurityPluginProperties.OWASP_WEIGHT);
        LOG.debug("OWASP weights: {}", weights);

        Long blockers = OwaspUtils.computeTotalOwaspIssues(wsClient, resourceId,branch,"BLOCKER");
        Long criticals = OwaspUtils.computeTotalOwaspIssues(wsClient, resourceId,branch,"CRITICAL");
        Long majors = OwaspUtils.computeTotalOwaspIssues(wsClient, resourceId,branch,"MAJOR");
        Long minors = OwaspUtils.computeTotalOwaspIssues(wsClient, resourceId,branch,"MINOR");
        Long infos = OwaspUtils.computeTotalOwaspIssues(wsClient, resourceId,branch,"INFO");
        LOG.debug("OWASP blocker:  {}", blockers);
        LOG.debug("OWASP critical: {}", criticals);
        LOG.debug("OWASP major:    {}", majors);
        LOG.debug("OWASP minor:    {}", minors);
        LOG.debug("OWASP info:     {}", infos);

        Long linesOfCode = OwaspUtils.getNcloc(resourceId, userLocale, wsClient, branch);
        LOG.debug("Lines of code:  {}", linesOfCode);

        // Weight is the sum of each severity's count times that severity's weight; for example 2
        // issues weighted 10 and 3 weighted 1 give 23.
        long weight = blockers * weights.get(SecurityUtils.sonarSeverity2OwaspSeverity("BLOCKER"))
                + criticals * weights.get(SecurityUtils.sonarSeverity2OwaspSeverity("CRITICAL"))
                + majors * weights.get(SecurityUtils.sonarSeverity2OwaspSeverity("MAJOR"))
                + minors * weights.get(SecurityUtils.sonarSeverity2OwaspSeverity("MINOR"))
                + infos * weights.get(SecurityUtils.sonarSeverity2OwaspSeverity("INFO"));

        // A project with no lines of code gets a factor risk of 100; otherwise the weight is
        // divided by lines of code, so 23 over 1000 lines gives 0.023.
        double owaspFactorRisk = 100D;
        if (linesOfCode > 0L) {
            owaspFactorRisk = (double) weight / linesOfCode;
        }

        LOG.debug("OWASP weight:   {}", weight);
        String owaspFactorRiskStr = FormatUtils.getPercentage(userLocale).format(owaspFactorRisk);
        LOG.debug("OWASP factor risk: {}", owaspFactorRiskStr);

        long owaspDebt = OwaspUtils.computeTotalOwaspDebt(wsClient, resourceId, branch);
        Duration dur = Duration.create(owaspDebt);

        String owaspDebtStr = dur.encode(8);
        LOG.debug("OWASP debt:     {}", owaspDebtStr);
    }
}
