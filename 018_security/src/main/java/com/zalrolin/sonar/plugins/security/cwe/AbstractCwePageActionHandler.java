/*
 * Renders the CWE Top 25 security report as an HTML page in answer to a SonarQube web service
 * request. handle reads the request parameters into a CWEParams object and checks the license. If
 * the license is valid, it uses a local WsClient to fetch the project, CWE report and security
 * measures, then merges the subclass's Velocity template with the context built by
 * getReportParams. Otherwise it renders an invalid-license page, or an error page on any
 * exception. The CWEParams object is shared state: project, keys and report must be stored on it
 * before getReportParams reads them.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.CWEParams;
import com.zalrolin.sonar.plugins.security.model.ReportParams;
import com.zalrolin.sonar.plugins.security.util.CweUtils;
import com.zalrolin.sonar.plugins.security.util.FormatUtils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.security.model.cwe.CweReport;

import java.io.StringWriter;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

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
 * Subclasses decide only which template to render and whether the on-the-cusp CWE list is used;
 * request handling and context building are shared.
 */
public abstract class AbstractCwePageActionHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(AbstractCwePageActionHandler.class);
    /**
     * Supplies the public root URL, the severity weights and the risk-factor thresholds.
     */
    private final Configuration configuration;

    protected AbstractCwePageActionHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {
        String resource = request.param("resource");
        String branch = ParamUtils.getRequestParam(request, "branch", null);
        String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);
        // When cweYear is absent it defaults to "2023"; together with the on-the-cusp flag it
        // selects the CWE list stored in params.
        String versionParam = ParamUtils.getRequestParam(request, "cweYear", "2023");
        String publicRootUrl = SecurityPluginUtils.getPublicRootUrl(configuration);
        Locale userLocale = SecurityWebService.getUserLocaleFromRequest(request);
        Instant start = Instant.now();
        String html;
        CWEParams params = new CWEParams();
        // isOnTheCuspParam is called twice, so it must return the same value both times for the
        // list and the stored flag to agree.
        List cweTop25List = ParamUtils.getCweTop(versionParam, isOnTheCuspParam());
        params.setCweYear(versionParam);
        params.setOnTheCusp(isOnTheCuspParam());
        params.setCweTop25List(cweTop25List);
        params.setBranchName(branch);
        // Every exception raised here is caught below, including WS failures and template errors,
        // so html is always assigned before it is written.
        try {
            WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
            LOG.debug("Requested security assessment CWE page for id: {} and branch: {}", resource, branch);
            if (SecurityPlugin.getLicenseChecker().isValidLicense()) {

                Map severityWeights = SecurityPluginUtils.getSeverityWeights(configuration, "zalrolinSecurity.cweWeight");
                // Order matters: the project keys come from the project, and getCweReport reads
                // params, which by then holds year, list, branch, project and keys.
                SonarQubeProject sonarqubeProject = CweUtils.getSonarqubeProject(wsClient, userLocale, resource, branch);
                params.setSonarQubeProject(sonarqubeProject);
                params.setProjectKeys(CweUtils.getProjectKeys(sonarqubeProject));
                params.setCweReport(CweUtils.getCweReport(wsClient, userLocale, params));

                // This map must hold "cwefactorrisk_value" as a parseable number; otherwise
                // Double.parseDouble in getReportParams throws, and the catch below renders the
                // error page.
                Map<String,String> measureMap = CweUtils.getSecurityMeasuresMap(resource, severityWeights, userLocale, wsClient, pullRequest, params);

                StringWriter httpResponse = new StringWriter();
                getCweTemplate().merge(new VelocityContext(getReportParams(measureMap, resource, publicRootUrl, userLocale, wsClient, pullRequest, params)), httpResponse);
                html = httpResponse.toString();
            } else {
                html = TemplateUtils.renderSimpleTemplate("/static/templates/invalid-license.vm", publicRootUrl, userLocale);
            }
        } catch (Exception e) {
            // Only the message is logged at error level; the full stack trace is logged at debug
            // level.
            LOG.error("Error rendering cwe report page, reason: {}", e.getMessage());
            LOG.debug("Error rendering cwe report page", e);
            html = TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", e.getMessage(), userLocale);
        }
        response.stream().output().write(html.getBytes());
        Duration timeElapsed = Duration.between(start, Instant.now());
        long duration = timeElapsed.toMillis();
        // Integer division truncates, so 1999 ms is logged as 1 s.
        long seconds = duration / 1000L;
        LOG.debug("security assessment CWE page generated for {} ( Elapsed time: {} s )", resource, seconds);
    }

    /**
     * Velocity template merged with the context from getReportParams.
     */
    protected abstract Template getCweTemplate();

    /**
     * True selects the on-the-cusp variant of the CWE list for the requested year.
     */
    protected abstract boolean isOnTheCuspParam();

    protected VelocityContext getReportParams(Map<String, String> measureMap, String resource, String publicRootUrl,
                                              Locale userLocale,WsClient wsClient, String pullRequest,  CWEParams params) throws SonarQubeException {
        LOG.debug("Getting cwe params for action page...");
        String cweYear = params.getCweYear();
        List cweTop25List = params.getCweTop25List();
        String branchName = params.getBranchName();
        SonarQubeProject sonarQubeProject = params.getSonarQubeProject();
        // Mutates the shared project object so that the branch is visible to anything that reads
        // it later, including the template.
        sonarQubeProject.setBranchName(branchName);
        // True only when the project qualifier equals PORTFOLIO.
        boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());
        ReportParams reportParams = new ReportParams();
        reportParams.setBranch(branchName);
        reportParams.setPullRequest(pullRequest);
        reportParams.setSonarQubeProject(sonarQubeProject);
        reportParams.setResource(resource);
        reportParams.setBaseUrl(publicRootUrl);
        reportParams.setUserLocale(userLocale);
        reportParams.setWsClient(wsClient);

        VelocityContext context = TemplateUtils.generateVelocityContext(reportParams);
        context.put("isPortfolio", isPortfolio);
        // Exposes the class itself so the template can call its static encode method when building
        // links.
        context.put("URLEncoder", URLEncoder.class);

        LOG.debug("Getting cwe report...");
        CweReport cweReport = params.getCweReport();
        // Logs null if the measure map has no "cweviolations" entry.
        LOG.debug("Total CWE issues found: {}", measureMap.get("cweviolations"));
        List issues = cweReport.getCweTop25IssueList();
        context.put("cweRating", cweReport.getCweRating());
        LOG.debug("Total CWE/SANS Top 25 rules found: {}", issues.size());
        Long cweTop25total = cweReport.getCweTop25Total();
        context.put("cweTop25Total", FormatUtils.getNumber(userLocale).format(cweTop25total));
        LOG.debug("Total CWE/SANS Top 25 issues found: {}", cweTop25total);
        context.put("vulnerabilitiesBreakdown", issues);
        context.put("rulesKeysBySeverity", ParamUtils.getRulesKeysBySeverity(issues));
        context.put("hotspotsBreakdown", cweReport.getTop25CweHotspotsList());

        String[] hotspotsIdsPerCweCategory = cweReport.getHotspotsIdsPerCweCategory();
        String[] cweCategoryRatings = cweReport.getCweCategoryRatings();
        List issuesPerCategory = cweReport.getIssuesPerCweCategory();
        Long cweTop25TotalHotspots = cweReport.getCweTop25TotalHotspots();

        context.put("cweYear", cweYear);
        context.put("cweTop25", cweTop25List);
        context.put("cweCategoryRatings", cweCategoryRatings);
        context.put("issuesPerCategory", issuesPerCategory);
        context.put("hotspotsIdsPerCweCategory", hotspotsIdsPerCweCategory);
        // Joins only non-null, non-empty entries with commas; for example, ["a,b", null, "", "c"]
        // gives "a,b,c".
        context.put("allHotspotsIds", Arrays.stream(hotspotsIdsPerCweCategory)
                .filter(hotspotsId -> hotspotsId != null && !hotspotsId.isEmpty())
                .collect(Collectors.joining(",")));
        context.put("cweTop25TotalHotspots", cweTop25TotalHotspots);

        // Maps the numeric risk factor to a severity using the thresholds configured under the
        // given key.
        context.put("riskFactorSeverity", SecurityPluginUtils.getRiskFactorSeverity(
                Double.parseDouble(measureMap.get("cwefactorrisk_value")), configuration,
                "zalrolinSecurity.cweFactorRiskThreshold"));

        // Both the key set and the map are exposed so the template can iterate over the keys and
        // look up values.
        context.put("measureKeys", measureMap.keySet());
        context.put("measureMap", measureMap);
        LOG.debug("Returning all cwe report params...");
        return context;
    }

}
