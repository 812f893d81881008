/*
 * Renders the OWASP Top 10 security report as an HTML page from a Velocity template. handle checks
 * the license and fills the report template from the context that getReportParams builds. Without
 * a valid license it renders the invalid-license page instead. Any exception is turned into an
 * error page rather than rethrown, and the chosen page is written as UTF-8. getReportParams
 * resolves the project, fetches the cached report and adds hotspot ids, rule-key maps, the
 * risk-factor severity and the portfolio and version flags to the context.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.ReportParams;
import com.zalrolin.sonar.plugins.security.util.OwaspUtils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.security.manager.OwaspManager;
import es.lornelio.security.manager.SecurityManagerFactory;
import es.lornelio.security.model.owasp.OwaspReport;
import es.lornelio.security.model.owasp.OwaspRule;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

public class OwaspPageActionHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(OwaspPageActionHandler.class);
    private final Configuration configuration;
    /**
     * Read for its version, which decides the "latest" template flag.
     */
    private final Server server;

    public OwaspPageActionHandler(Configuration configuration, Server server) {
        this.configuration = configuration;
        this.server = server;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {
        long startTime = Instant.now().toEpochMilli();
        // The public root URL is read before the try block, because the invalid-license page needs
        // it.
        String baseUrl = SecurityPluginUtils.getPublicRootUrl(configuration);
        Locale userLocale = SecurityWebService.getUserLocaleFromRequest(request);
        String resource = request.param("resource");
        // Every path assigns the page, including the catch, so the final write always has content.
        String page;
        try {
            String branch = ParamUtils.getRequestParam(request, "branch", null);
            String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);
            String owaspYear = ParamUtils.getRequestParam(request, "owaspYear", "2021");
            LOG.debug("Requested security assessment owasp report for id: {} and branch: {}", resource, branch);

            // The client is created before the license check but is used only on the licensed
            // path.
            WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());

            if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
                StringWriter output = new StringWriter();
                Template pageTemplate = TemplateUtils.getTemplate("/static/templates/owasp-report.vm");
                VelocityContext velocityContext = getReportParams(resource, baseUrl, branch, pullRequest, userLocale, wsClient, owaspYear);
                // Merge through a chained context so the report context is not modified by the template
                pageTemplate.merge(new VelocityContext(velocityContext), output);
                page = output.toString();
            } else {
                page = TemplateUtils.renderSimpleTemplate("/static/templates/invalid-license.vm", baseUrl, userLocale);
            }
        } catch (Exception e) {
            LOG.error("Error rendering owasp report page, reason: {}", e.getMessage());
            LOG.debug("Error rendering owasp report page", e);
            // The exception message is shown on the error page and the response body is still
            // written normally.
            page = TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", e.getMessage(), userLocale);
        }
        long elapsedTimeInSeconds = Duration.between(Instant.ofEpochMilli(startTime), Instant.now()).toMillis() / 1000;
        LOG.debug("security assessment OWASP page generated for {} ( Elapsed time: {} s )", resource, elapsedTimeInSeconds);
        response.stream().output().write(page.getBytes(StandardCharsets.UTF_8));
    }

    protected VelocityContext getReportParams(String resource, String baseUrl, String branch, String pullRequest, Locale userLocale, WsClient wsClient, String owaspYear) throws SonarQubeException {
        SonarQubeProjectManager sonarQubeProjectManager = new SonarQubeProjectManager(wsClient, userLocale);
        SonarQubeProject sonarQubeProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(resource, branch);
        // The requested branch is set on the project after it is loaded, so later steps see the
        // branch that was asked for.
        sonarQubeProject.setBranchName(branch);
        boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());

        ReportParams reportParams = new ReportParams();
        reportParams.setBranch(branch);
        reportParams.setPullRequest(pullRequest);
        reportParams.setResource(resource);
        reportParams.setBaseUrl(baseUrl);
        reportParams.setSonarQubeProject(sonarQubeProject);
        reportParams.setUserLocale(userLocale);
        reportParams.setWsClient(wsClient);
        // The shared context is built from the report parameters with an empty extra map;
        // OWASP-specific entries are added after it.
        VelocityContext velocityContext = TemplateUtils.generateVelocityContext(reportParams, new HashMap<>());
        velocityContext.put("isPortfolio", isPortfolio);
        velocityContext.put("owaspYear", owaspYear);
        OwaspManager ownManagerWrapper = SecurityManagerFactory.createOwaspManager(wsClient, userLocale);
        // "latest" is true when the server version does not need the issues endpoint to fetch
        // hotspots.
        velocityContext.put("latest", !ParamUtils.useIssuesEndpointToObtainHotspots(server.getVersion()));
        List<String> projectKeyList = SecurityPluginUtils.getSonarQubeProjectKeyList(sonarQubeProject);
        // The fixed cache key is passed so that report retrieval can use a cache under it.
        OwaspReport owaspTop10Report = ownManagerWrapper.getOwaspTop10Report(projectKeyList, branch, pullRequest, owaspYear, "zalrolin-sonarqube-security-owasp-cache-key");
        List<OwaspRule> owaspHotspotsBreakdown = owaspTop10Report.getOwaspHotspotsBreakdown();
        Map<String, String> categoriesRuleMap = OwaspUtils.getCategoriesRuleMap(owaspTop10Report.getOwaspIssuesBreakdown());
        Map<String, String> ruleKeysBySeverityMap = getRuleKeysBySeverityMap(owaspTop10Report.getOwaspIssuesBreakdown());
        List<String> hotspotsIds = new ArrayList<>();
        // Each hotspot rule holds its ids as a comma-separated string; rules with no ids are
        // skipped.
        owaspHotspotsBreakdown.forEach(owaspHotspot -> {
            if (ParamUtils.hasValue(owaspHotspot.getHotspotsIds())) {
                hotspotsIds.addAll(Arrays.asList(owaspHotspot.getHotspotsIds().split(",")));
            }
        });
        Map<String, String> owaspMetricsMap = OwaspUtils.getSecurityMeasuresMap(resource,
                SecurityPluginUtils.getSeverityWeights(configuration, "zalrolinSecurity.owaspWeight"),
                userLocale, wsClient, owaspTop10Report);
        // distinct keeps first-seen order, so rule ids "a,b" and "b,c" become "a,b,c".
        velocityContext.put("allHotspotsIds", hotspotsIds.stream().distinct().collect(Collectors.joining(",")));
        velocityContext.put("categoriesRuleMap", categoriesRuleMap);
        velocityContext.put("ruleKeysBySeverityMap", ruleKeysBySeverityMap);
        // The risk-factor value is parsed from the measures map; a missing or non-numeric value
        // throws, and handle renders the error page.
        velocityContext.put("riskFactorSeverity", SecurityPluginUtils.getRiskFactorSeverity(Double.parseDouble(owaspMetricsMap.get("owaspfactorrisk_value")),
                configuration, "zalrolinSecurity.factorRiskThreshold"));
        velocityContext.put("owaspReport", owaspTop10Report);
        // Issues count as present when the summary total is not the string "0", or when there is
        // at least one hotspot rule entry.
        boolean hasIssues = !owaspTop10Report.getSummary().getTotalIssues().equals("0") || !owaspHotspotsBreakdown.isEmpty();
        velocityContext.put("showBreakdownByCategory", hasIssues);
        return velocityContext;
    }

    /**
     * Groups rule keys by severity into comma-joined strings; each value starts with a comma, so
     * rules r1 and r2, both MAJOR, give {"MAJOR": ",r1,r2"}. Repeated rule keys are kept, and an
     * empty list gives an empty map.
     */
    public static Map<String, String> getRuleKeysBySeverityMap(List<OwaspRule> owaspIssuesBreakdown) {
        Map<String, String> result = new HashMap<>();
        for (OwaspRule owaspRule : owaspIssuesBreakdown) {
            String ruleKeyBySeverity = result.getOrDefault(owaspRule.getSeverity(), "");
            result.put(owaspRule.getSeverity(), ruleKeyBySeverity.concat(",").concat(owaspRule.getRuleKey()));
        }
        return result;
    }

}
