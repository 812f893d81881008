/*
 * Renders the OWASP report as an HTML page from a Velocity template for a project or portfolio,
 * optionally on a branch or pull request. handle chooses the full report when licensed, an
 * invalid-license page otherwise, or an error page when the try block throws, and writes the
 * resulting text once at the end. getReportParams gathers data in a fixed order: project info,
 * hotspots, the report built with those hotspots, then measures built from the report. Rule keys
 * per category and severity and the deduplicated hotspot ids reach the template as comma-separated
 * strings.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.ReportParams;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspBreakdownByRuleRow;
import com.zalrolin.sonar.plugins.security.util.OwaspUtils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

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
   * Supplies the SonarQube version, which selects how hotspots are fetched and sets the template's
   * latest flag.
   */
  private final Server server;

  public OwaspPageActionHandler(final Configuration configuration, final Server server) {
    this.configuration = configuration;
    this.server = server;
  }

  @Override
  public void handle(final Request request, final Response response) throws Exception {
    final var startTime = Instant.now();
    // Read outside the try because the fallback templates need the URL or locale; an exception in
    // these lines propagates out of handle.
    final var baseUrl = SecurityPluginUtils.getPublicRootUrl(configuration);
    final var requestLocale = SecurityWebService.getUserLocaleFromRequest(request);
    final var resource = request.param("resource");
    var reportContent = "";
    try {
      final var branch = ParamUtils.getRequestParam(request, "branch", null);
      final var pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);
      final var owaspYear =
          ParamUtils.getRequestParam(request, "owaspYear", OwaspVulnerabilitiesFactory.OWASP_2021);

      LOG.debug(
          "Requested security assessment owasp report for id: {} and branch: {}", resource, branch);
      final var wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
      if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
        final var template = TemplateUtils.getTemplate("/static/templates/owasp-report.vm");
        StringWriter writer = new StringWriter();
        VelocityContext velocityContext =
            new VelocityContext(
                getReportParams(
                    resource, baseUrl, branch, pullRequest, requestLocale, wsClient, owaspYear));
        template.merge(velocityContext, writer);
        reportContent = writer.toString();
      } else {
        reportContent =
            TemplateUtils.renderSimpleTemplate(
                "/static/templates/invalid-license.vm", baseUrl, requestLocale);
      }

    } catch (Exception ex) {
      LOG.error("Error rendering owasp report page, reason: {}", ex.getMessage());
      LOG.debug("Error rendering owasp report page", ex);
      reportContent =
          TemplateUtils.renderErrorTemplate(
              "/static/templates/error-page.vm", ex.getMessage(), requestLocale);
    }
    // Whole seconds by integer division; the time covers rendering but not the final write.
    final var elapsedTime = Duration.between(startTime, Instant.now()).toMillis() / 1000;
    LOG.debug(
        "security assessment OWASP page generated for {} ( Elapsed time: {} s )",
        resource,
        elapsedTime);
    // Outside the try, so a failure writing the response is not turned into the error page and
    // propagates.
    response.stream().output().write(reportContent.getBytes());
  }

  protected VelocityContext getReportParams(
      String resource,
      String baseUrl,
      String branch,
      String pullRequest,
      Locale userLocale,
      WsClient wsClient,
      final String owaspYear)
      throws SonarQubeException {
    final var projectManager = new SonarQubeProjectManager(wsClient, userLocale);
    final var sonarQubeProject =
        projectManager.getSonarQubeProjectWithBasicInfo(resource, branch);
    sonarQubeProject.setBranchName(branch);
    // equals is called on the constant, so a null qualifier gives false instead of throwing.
    final var isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());

    // Extended Model Variables
    final var reportParams = new ReportParams();
    reportParams.setBranch(branch);
    reportParams.setPullRequest(pullRequest);
    reportParams.setResource(resource);
    reportParams.setBaseUrl(baseUrl);
    reportParams.setSonarQubeProject(sonarQubeProject);
    reportParams.setUserLocale(userLocale);
    reportParams.setWsClient(wsClient);
    // The context starts from the common report parameters; the puts below add OWASP-specific keys
    // on top.
    final var context = TemplateUtils.generateVelocityContext(reportParams, new HashMap<>());
    context.put("isPortfolio", isPortfolio);
    context.put("owaspYear", owaspYear);

    // Getting projects for query owasp hotspots
    final var sqProjects = SecurityPluginUtils.getSonarQubeProjectList(sonarQubeProject);

    // Search for OWASP hotspots
    final var owaspManager = OwaspVulnerabilitiesFactory.createInstance(owaspYear);
    final var sonarQubeVersion = server.getVersion();
    // latest is the negation of the version check, so it is true exactly when hotspots are not
    // read through the issues endpoint.
    context.put("latest", !ParamUtils.useIssuesEndpointToObtainHotspots(sonarQubeVersion));
    // Fetched before the report because getReport takes the hotspots as input.
    final var owaspHotspots = owaspManager.getOwaspHotspotsBreakdownList(wsClient, sqProjects, sonarQubeVersion);

    // Search For Owasp Issues
    final var owaspReport = owaspManager.getReport(wsClient, resource, branch, pullRequest, owaspHotspots);

    // Generate OWASP vulnerabilities measures
    final var owaspMeasures =
        OwaspUtils.getSecurityMeasuresMap(
            resource,
            SecurityPluginUtils.getSeverityWeights(configuration, "zalrolinSecurity.owaspWeight"),
            userLocale,
            wsClient,
            owaspReport);

    // Set risk factor and total density
    owaspReport.getSummary().setRiskFactor(owaspMeasures.get("owaspfactorrisk"));
    // The summary is changed in place, so the template sees risk factor and density through
    // owaspReport.
    owaspReport
        .getSummary()
        .setTotalDensity(owaspMeasures.get("owaspviolationsdensity"));

    // Get OwaspContextVariables
    final var categoryRuleMap = new HashMap<String, String>(64);
    // Initial capacities are sizing hints only; both maps grow as needed.
    final var severityRuleMap = new HashMap<String, String>(16);
    // A row with categories "A1 A3", severity MAJOR and rule r1 adds r1 under A1-MAJOR, A3-MAJOR
    // and MAJOR; a later row with rule r2, category A1 and severity MAJOR makes A1-MAJOR "r1,r2".
    owaspReport.getOwaspVulnerabilitiesBreakdownByRule().getOwaspBreakdownByRuleRows()
        .forEach(row -> {
          for (final var category : row.getCategories().split(" ")) {
            final var key = category + "-" + row.getSeverity();
            final var ruleList = getRuleKeysListFromMap(categoryRuleMap, row, key);
            categoryRuleMap.put(key, String.join(",", ruleList));
            // Runs once per category, but the duplicate check keeps each rule once per severity.
            final var severityRuleList = getRuleKeysListFromMap(severityRuleMap, row, row.getSeverity());
            severityRuleMap.put(row.getSeverity(), String.join(",", severityRuleList));
          }
        });

    final var allHotspotsIds = new ArrayList<String>();
    owaspReport.getOwaspHotspotsBreakdownByRule().getOwaspBreakdownByRuleRows().forEach(row -> {
      if (ParamUtils.hasValue(row.getHotspotsIds())) {
        allHotspotsIds.addAll(Arrays.asList(row.getHotspotsIds().split(",")));
      }
    });

    // distinct removes ids repeated across rows while keeping first-seen order.
    context.put("allHotspotsIds", allHotspotsIds.stream().distinct().collect(Collectors.joining(",")));
    context.put("categoriesRuleMap", categoryRuleMap);
    context.put("ruleKeysBySeverityMap", severityRuleMap);
    // owaspfactorrisk_value holds the raw risk number as text; a null or non-numeric value throws,
    // which handle turns into the error page.
    final var riskFactor =
        SecurityPluginUtils.getRiskFactorSeverity(
            Double.parseDouble(owaspMeasures.get("owaspfactorrisk_value")),
            configuration,
            "zalrolinSecurity.factorRiskThreshold");
    context.put("riskFactorSeverity", riskFactor);
    context.put("owaspReport", owaspReport);

    // The total is compared as the string "0"; the breakdown is hidden only when it is "0" and no
    // hotspots were found.
    context.put("showBreakdownByCategory", !owaspReport.getSummary().getTotalOwaspVulnerabilities().equals("0") || !owaspHotspots.isEmpty());
    return context;
  }

  /**
   * Returns the rule keys already stored under key, plus the row's rule key if absent. The empty
   * check matters because splitting "" gives one empty element, which would join as a leading
   * comma, as in ",r1".
   */
  private static List<String> getRuleKeysListFromMap(Map<String, String> map, OwaspBreakdownByRuleRow row, String key) {
    final var rules = map.getOrDefault(key, "");
    var ruleList = rules.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(rules.split(",")));
    if(!ruleList.contains(row.getRuleKey())) {
      ruleList.add(row.getRuleKey());
    }
    return ruleList;
  }

}
