/*
 * Renders the CWE Top 25 report as an HTML page. handle reads the request parameters and checks
 * the license, then fetches the CWE measures. When the CWE violations measure exists, it merges
 * the cwe-report Velocity template with the context from getReportParams; otherwise it renders the
 * not-found, invalid-license or error template. getReportParams gathers project and branch data,
 * the rating, the vulnerability and hotspot breakdowns for each of the year's 25 categories,
 * totals and a risk factor severity. The configuration supplies the public root URL and risk
 * threshold, the server's version selects the hotspot lookup, and the resulting string is written
 * to the response.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.SecurityIssueType;
import com.zalrolin.sonar.plugins.security.util.CweUtils;
import com.zalrolin.sonar.plugins.security.util.FormatUtils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.model.SonarQubeQualifier;

import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.sonar.api.config.Configuration;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class CwePageActionHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(CwePageActionHandler.class);

    /**
     * Provides the public root URL for every template and the cweFactorRiskThreshold setting read
     * in getReportParams.
     */
    private final Configuration configuration;
    /**
     * Only its version string is used, to choose between the two hotspot lookups.
     */
    private final Server server;

    public CwePageActionHandler(Configuration configuration, Server server) {
        this.configuration = configuration;
        this.server = server;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {

        // Each branch of the try and the catch assigns this before it is written, so the empty
        // initial value is always replaced.
        String response_string = "";
        String resource = request.param("resource");
        String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
        // It defaults to "2022" and selects the Top 25 list, rating and breakdowns that
        // getReportParams computes.
        String cweYear = request.getParam("cweYear").isPresent() ? request.getParam("cweYear").getValue() : "2022";
        String basedUrl = SecurityPluginUtils.getPublicRootUrl(configuration);
        Locale locale = SecurityWebService.getUserLocaleFromRequest(request);
        Instant start = Instant.now();

        try {
            WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
            LOG.debug("Requested security assessment CWE page for id: {} and branch: {}", resource, branch);

            if (SecurityPlugin.getLicenseChecker().isValidLicense()) {

                Map<String, String> measures = SecurityPluginUtils.getSecurityMeasures(resource, locale, wsClient, branch, CweSecurityMetrics.getMetricKeys());
                // The presence of the CWE violations measure is what decides that report data
                // exists; without it the not-found template is rendered.
                if (measures.get(CweSecurityMetrics.CWE_VIOLATIONS.getKey()) != null) {
                    StringWriter writer = new StringWriter();
                    Template t = TemplateUtils.getTemplate("/static/templates/cwe-report.vm");
                    // The VelocityContext returned by getReportParams becomes the inner context of
                    // a new VelocityContext, so its keys are visible to the template.
                    t.merge(new VelocityContext(getReportParams(measures, resource, basedUrl, locale, wsClient, branch,cweYear)), writer);
                    response_string = writer.toString();
                } else {
                    response_string = TemplateUtils.renderSimpleTemplate("/static/templates/cwe-measures-not-found.vm", basedUrl, locale);
                }
            } else {
                response_string = TemplateUtils.renderSimpleTemplate("/static/templates/invalid-license.vm", basedUrl, locale);
            }

        } catch (Exception e) {
            // Failures from measure lookup, template loading or getReportParams all end here and
            // are shown through the error page with the exception message.
            LOG.error("Error rendering cwe report page, reason: {}", e.getMessage());
            LOG.debug("Error rendering cwe report page", e);
            response_string = TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", e.getMessage(), locale);
        }

        response.stream().output().write(response_string.getBytes());

        long elapsedSeconds = Duration.between(start, Instant.now()).toMillis() / 1000;
        LOG.debug("security assessment CWE page generated for {} ( Elapsed time: {} s )", resource, elapsedSeconds);
    }

    protected VelocityContext getReportParams(Map<String, String> measures, String resource, String basedUrl, Locale userLocale, WsClient wsClient, String branch, String cweYear) throws  SonarQubeException {

        // The context starts from the shared initial parameters, and the puts below add the
        // CWE-specific keys.
        VelocityContext params = new VelocityContext(TemplateUtils.getInitialParams(measures, resource, basedUrl, userLocale));
        SonarQubeProjectManager projectManager = new SonarQubeProjectManager(wsClient, userLocale);
        SonarQubeProject projectWithBasicInfo = projectManager.getSonarQubeProjectWithBasicInfo(resource, branch);
        // This stores the requested branch on the project, so getBranchName returns it; a null
        // branch stands for the main branch.
        projectWithBasicInfo.setBranchName(branch);
        boolean isPortafolio = SonarQubeQualifier.PORTFOLIO.equals(projectWithBasicInfo.getSonarQubeQualifier());
        params.put("branches", projectWithBasicInfo.getSonarQubeBranchList());
        params.put("mainBranch", projectWithBasicInfo.getMainBranch());
        params.put("isPortfolio", isPortafolio);
        // With no branch parameter the main branch's name is selected; with branch "dev" the value
        // is "dev".
        params.put("selectedBranch", branch == null ? projectWithBasicInfo.getMainBranch().getName() : projectWithBasicInfo.getBranchName());

        // The rating, both breakdowns and the hotspot lookups below all run over this project
        // list.
        List<SonarQubeProject> projectList = SecurityPluginUtils.getSonarQubeProjectList(projectWithBasicInfo);

        LOG.debug("Total CWE issues found: {}",measures.get(CweSecurityMetrics.CWE_VIOLATIONS.getKey()));

        params.put("cweRating", SecurityPluginUtils.computeTopRating(wsClient, projectList, SecurityIssueType.CWE, cweYear));

        List<SecurityIssue> vulnerabilitiesBreakdown = CweUtils.getCweTop25VulnerabilitiesBreakdown(wsClient, projectList, cweYear);

        LOG.debug("Total CWE/SANS Top 25 rules found: {}",vulnerabilitiesBreakdown.size());

        // The issue counts are summed across the breakdown, so counts 3 and 4 give 7, which is
        // then formatted for the user's locale.
        Long cweTop25Total = 0L;
        for (SecurityIssue issue : vulnerabilitiesBreakdown) {
            cweTop25Total += issue.getCount();
        }

        params.put("cweTop25Total", FormatUtils.getNumber(userLocale).format(cweTop25Total));
        LOG.debug("Total CWE/SANS Top 25 issues found: {}",cweTop25Total);
        params.put("vulnerabilitiesBreakdown", vulnerabilitiesBreakdown);

        List<SecurityIssue> hotspotsBreakdown;

        String sonarVersion = server.getVersion();

        // Servers on 7.x, 8.0 and 8.1 use the older hotspot lookup
        if (sonarVersion.startsWith("7.") || sonarVersion.startsWith("8.0") || sonarVersion.startsWith("8.1")) {
            hotspotsBreakdown = CweUtils.getCweTop25Hotspots(projectList, wsClient, cweYear);
            // The latest flag tells the template which of the two lookups produced
            // hotspotsBreakdown.
            params.put("latest", false);
        } else {
            hotspotsBreakdown = SecurityPluginUtils.getHotspotsForLatestVersion(projectList, wsClient, SecurityIssueType.CWE, cweYear);
            params.put("latest", true);
        }
        params.put("hotspotsBreakdown", hotspotsBreakdown);

        List<Map<String, SecurityIssue>> issuesPerCategory = new ArrayList<>();
        // Both arrays are indexed in step with cweTop25, and the loop requires that list to hold
        // at least 25 entries or get(i) throws.
        String[] cweCategoryRatings = new String[25];
        String[] hotspotsIdsPerCweCategory = new String[25];
        List<String> cweTop25 = ParamUtils.getCweTop25(cweYear);

        // For each category, the matching issues are collected, rated by severity and stored, and
        // that category's hotspot id string is recorded at the same index.
        for (int i = 0; i <= 24; i++) {
            Map<String, SecurityIssue> issues = SecurityPluginUtils.getIssuesForCategory(cweTop25.get(i), vulnerabilitiesBreakdown, hotspotsBreakdown);
            cweCategoryRatings[i] = SecurityPluginUtils.getRatingByIssuesSeverity(issues);
            issuesPerCategory.add(issues);
            hotspotsIdsPerCweCategory[i] = SecurityPluginUtils.getHotspotsIdsPerCategory(cweTop25.get(i), hotspotsBreakdown);
        }

        params.put("cweYear", cweYear);
        params.put("cweTop25", cweTop25);
        params.put("cweCategoryRatings", cweCategoryRatings);
        params.put("issuesPerCategory", issuesPerCategory);
        params.put("hotspotsIdsPerCweCategory", hotspotsIdsPerCweCategory);

        // Null and empty per-category strings are dropped before joining, so ["a,b", null, "c"]
        // becomes "a,b,c" with no empty entries.
        String allHotspotsIds = Arrays.stream(hotspotsIdsPerCweCategory)
                .filter(hotspots -> hotspots != null && !hotspots.isEmpty())
                .collect(Collectors.joining(","));

        params.put("allHotspotsIds", allHotspotsIds);
        // The empty check comes first because splitting an empty string yields one element;
        // "a,b,c" counts as 3.
        params.put("cweTop25TotalHotspots", allHotspotsIds.isEmpty() ? 0 : allHotspotsIds.split(",").length);

        // The risk factor is read under the metric key plus "_value". A missing value throws
        // NullPointerException and a non-numeric one throws NumberFormatException, and handle
        // turns either into the error page.
        Object severity =
                SecurityPluginUtils.getRiskFactorSeverity(Double.parseDouble(
                        measures.get(CweSecurityMetrics.CWE_FACTOR_RISK.getKey() + "_value")), configuration, "zalrolinSecurity.cweFactorRiskThreshold");
        params.put("riskFactorSeverity", severity);

        return params;
    }

}
