/*
 * Renders the OWASP report as an HTML page from Velocity templates for a component, an optional
 * branch and an OWASP year. handle uses the report template when the license is valid and the
 * invalid-license template otherwise. Any exception while producing either page becomes the
 * error-page template instead. getReportParams gathers project and branch details, fetches
 * hotspots and then the year-specific report, and computes the security measures. It also flattens
 * rule keys and hotspot ids into comma-separated strings for the template. getRuleKeysListFromMap
 * is the de-duplicating helper behind the two rule-key maps.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspBreakdownByRuleRow;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspReport;
import com.zalrolin.sonar.plugins.security.util.OwaspUtils;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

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
     * The server version decides the "latest" template flag and is passed to the hotspot lookup.
     */
    private final Server server;

    public OwaspPageActionHandler(Configuration configuration,Server server) {
        this.configuration = configuration;
        this.server = server;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {

        Instant startTime = Instant.now();
        String page;
        String publicRootUrl = SecurityPluginUtils.getPublicRootUrl(this.configuration);
        Locale locale = SecurityWebService.getUserLocaleFromRequest(request);
        // Read outside the try so that the final elapsed-time log can name the resource even after
        // an error.
        String resource = request.param("resource");
        try {
            String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
            String owaspYear =  request.getParam("owaspYear").isPresent() ? request.getParam("owaspYear").getValue() : "2021";
            LOG.debug("Requested security assessment owasp report for id: {} and branch: {}", resource, branch);
            // The client is built before the license check and is used only on the licensed path.
            WsClient client = WsClientFactories.getLocal().newClient(request.localConnector());
            if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
                StringWriter writer = new StringWriter();
                TemplateUtils.getTemplate("/static/templates/owasp-report.vm")
                        .merge(new VelocityContext(getReportParams(resource, publicRootUrl, branch, locale, client,owaspYear)), writer);
                page = writer.toString();
            } else {
                page = TemplateUtils.renderSimpleTemplate(
                        "/static/templates/invalid-license.vm", publicRootUrl, locale);
            }
        } catch (Exception e) {
            LOG.error("Error rendering owasp report page, reason: {}", e.getMessage());
            LOG.debug("Error rendering owasp report page", e);
            page = TemplateUtils.renderErrorTemplate(
                    "/static/templates/error-page.vm", e.getMessage(), locale);
        }
        long elapsedTime = Duration.between(startTime, Instant.now()).toMillis() / 1000;
        LOG.debug("security assessment OWASP page generated for {} ( Elapsed time: {} s )", resource, elapsedTime);
        // The write sits outside the try, so a failure while writing the page propagates to the
        // caller.
        response.stream().output().write(page.getBytes());
    }

    /**
     * Builds the template context. SonarQube lookup failures and a missing owaspfactorrisk_value
     * throw from here, and handle turns them into the error page.
     */
    protected VelocityContext getReportParams(String resource, String publicRootUrl,String branch, Locale locale, WsClient client, String owaspYear)
            throws SonarQubeException {
        Map<String, Object> parameters = TemplateUtils.getInitialParams(new HashMap<>(), resource, publicRootUrl, locale);

        VelocityContext context = new VelocityContext(parameters);
        SonarQubeProjectManager sonarQubeProjectManager = new SonarQubeProjectManager(client, locale);
        SonarQubeProject sonarQubeProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(resource, branch);
        // The requested branch, possibly null, is stored on the project object.
        sonarQubeProject.setBranchName(branch);
        boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());
        context.put("branches", sonarQubeProject.getSonarQubeBranchList());
        context.put("mainBranch", sonarQubeProject.getMainBranch());
        context.put("isPortfolio", isPortfolio);
        // With no branch requested, the main branch's name is shown as selected.
        context.put("selectedBranch",  branch == null ? sonarQubeProject.getMainBranch().getName() : sonarQubeProject.getBranchName());
        context.put("owaspYear", owaspYear);
        List<SonarQubeProject> projectList = SecurityPluginUtils.getSonarQubeProjectList(sonarQubeProject);

        OwaspVulnerabilitiesManager owaspVulnerabilitiesManager = OwaspVulnerabilitiesFactory.createInstance(owaspYear);

        String version = server.getVersion();
        // True when ParamUtils says hotspots should not be read through the issues endpoint for
        // this server version.
        context.put("latest", !ParamUtils.useIssuesEndpointToObtainHotspots(version));

        // Hotspots are fetched first because the report takes them as input and the breakdown flag
        // at the end checks them.
        List<SecurityIssue> hotspotList = owaspVulnerabilitiesManager.getOwaspHotspotsBreakdownList(client, projectList, version);
        OwaspReport owaspReport = owaspVulnerabilitiesManager.getReport(client, resource,branch,hotspotList);

        Map<String, String> measuresValues = OwaspUtils.getSecurityMeasuresMap(resource,
                SecurityPluginUtils.getSeverityWeights(this.configuration, "zalrolinSecurity.owaspWeight"),
                locale, client, owaspReport);


        // These overwrite the summary's risk factor and density with the string values from the
        // measures map.
        owaspReport.getSummary().setRiskFactor(measuresValues.get("owaspfactorrisk"));
        owaspReport.getSummary().setTotalDensity(measuresValues.get("owaspviolationsdensity"));

        Map<String, String> categoriesRuleMap = new HashMap<>();
        Map<String, String> ruleKeysBySeverityMap = new HashMap<>();
        // Each row's space-separated categories are paired with its severity. For example,
        // categories "A1 A3" with severity MAJOR and rule r1 add r1 under both "A1-MAJOR" and
        // "A3-MAJOR", and under "MAJOR" in the severity map.
        owaspReport.getOwaspVulnerabilitiesBreakdownByRule().getOwaspBreakdownByRuleRows().forEach(
            data -> {
                List<String> ruleKeysList;
                String cveCategory;
                for (String category : data.getCategories().split(" ")) {
                    cveCategory = category + "-" + data.getSeverity();
                    categoriesRuleMap.put(cveCategory, String.join(",", getRuleKeysListFromMap(categoriesRuleMap, data, cveCategory)));
                    // The severity map is updated once per category, but the helper skips keys
                    // already present, so a rule key is stored only once.
                    ruleKeysList = getRuleKeysListFromMap(ruleKeysBySeverityMap, data, data.getSeverity());
                    ruleKeysBySeverityMap.put(data.getSeverity(), String.join(",", ruleKeysList));
                }
            }
        );

        List<String> allHotspotsIds = new ArrayList<>();
        owaspReport.getOwaspHotspotsBreakdownByRule().getOwaspBreakdownByRuleRows().forEach(
                hotspotsRow -> {
                    // Rows with no hotspot ids are skipped, so their values are never split.
                    if (ParamUtils.hasValue(hotspotsRow.getHotspotsIds())) {
                        allHotspotsIds.addAll(Arrays.asList(hotspotsRow.getHotspotsIds().split(",")));
                    }
                }
        );

        // Duplicates across rows are removed, so rows "h1,h2" and "h2,h3" give "h1,h2,h3".
        context.put("allHotspotsIds", allHotspotsIds.stream().distinct().collect(Collectors.joining(",")));
        context.put("categoriesRuleMap", categoriesRuleMap);
        context.put("ruleKeysBySeverityMap", ruleKeysBySeverityMap);
        // The numeric companion of owaspfactorrisk is parsed here. A null value or a non-numeric
        // value throws.
        context.put("riskFactorSeverity", SecurityPluginUtils.getRiskFactorSeverity(
                        Double.parseDouble(measuresValues.get("owaspfactorrisk_value")),
                        this.configuration, "zalrolinSecurity.factorRiskThreshold"));
        context.put("owaspReport", owaspReport);
        // The breakdown is shown when the vulnerability total is anything other than the string
        // "0", or when at least one hotspot was found.
        context.put("showBreakdownByCategory",
                !owaspReport.getSummary().getTotalOwaspVulnerabilities().equals("0") || !hotspotList.isEmpty());
        return context;
    }

    /**
     * Returns a fresh, mutable list of the keys stored under key, with the row's rule key appended
     * if absent. The isEmpty check keeps an unset entry from splitting into a single empty key.
     */
    private static List<String> getRuleKeysListFromMap(Map<String, String> ruleKeysMap, OwaspBreakdownByRuleRow data, String key) {
        String ruleKeys = ruleKeysMap.getOrDefault(key, "");
        List<String> ruleKeyList = ruleKeys.isEmpty()?  new ArrayList<>():new ArrayList<>(Arrays.asList(ruleKeys.split(",")));
        if (!ruleKeyList.contains(data.getRuleKey())) {
            ruleKeyList.add(data.getRuleKey());
        }
        return ruleKeyList;
    }
}
