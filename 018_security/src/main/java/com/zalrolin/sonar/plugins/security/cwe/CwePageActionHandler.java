/*
 * Renders the CWE Top 25 report as an HTML page. handle checks the license, fetches the CWE
 * measure map through CweUtils with severity weights from configuration, and merges cwe-report.vm
 * with the Velocity context that getReportParams builds. An unlicensed call gets the
 * invalid-license page, and any exception gets the error page. getReportParams loads basic project
 * data, then queries the top rating, the Top 25 vulnerabilities and the hotspots through the local
 * WsClient. From these it derives per-category ratings, hotspot ids and the risk-factor severity.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.ReportParams;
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
import java.nio.charset.StandardCharsets;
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

/**
 * Handler to generate the Zalrolin CWE report page.
 *
 */
public class CwePageActionHandler implements RequestHandler {

	private static final Logger LOG = Loggers.get(CwePageActionHandler.class);

	private final Configuration configuration;

	/**
	 * Used only for its version string, which picks the hotspot query in getReportParams.
	 */
	private final Server server;

	public CwePageActionHandler(Configuration c, Server server) {
		this.configuration = c;
		this.server = server;
	}

	@Override
	@SuppressWarnings("java:S2221")
	public void handle(Request request, Response response) throws Exception {
		// Each branch of the try and the catch assigns it before the write below.
		String reportHTML = "";
		String resource = request.param("resource");
		String branch = ParamUtils.getRequestParam(request, "branch", null);
		String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);
		String cweYear = ParamUtils.getRequestParam(request, "cweYear", "2023");
		String baseUrl = SecurityPluginUtils.getPublicRootUrl(configuration);
		Locale userLocale = SecurityWebService.getUserLocaleFromRequest(request);
		Instant start = Instant.now();
		try {

			// Created inside the try, so a failure here also ends in the error page instead of
			// escaping the handler.
			WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
			LOG.debug("Requested security assessment CWE page for id: {} and branch: {}", resource, branch);
			if (SecurityPlugin.getLicenseChecker().isValidLicense()) {

				// The same measure map feeds the template directly and also supplies
				// getReportParams with cweviolations, cwetechnicaldebt and cwefactorrisk_value.
				Map<String, String> metrics = CweUtils.getSecurityMeasuresMap(resource,
						SecurityPluginUtils.getSeverityWeights(configuration,
								"zalrolinSecurity.cweWeight"),
						userLocale, wsClient, branch, pullRequest, cweYear);
				StringWriter writer = new StringWriter();
				Template reportTemplate = TemplateUtils.getTemplate("/static/templates/cwe-report.vm");

				reportTemplate.merge(new VelocityContext(
						getReportParams(metrics, resource, baseUrl, userLocale, wsClient, branch, pullRequest, cweYear)),
						writer);
				reportHTML = writer.toString();
			} else {
				reportHTML = TemplateUtils.renderSimpleTemplate("/static/templates/invalid-license.vm", baseUrl, userLocale);
			}

		} catch (Exception e) {
			LOG.error("Error rendering cwe report page, reason: {}", e.getMessage());
			LOG.debug("Error rendering cwe report page", e);
			reportHTML = TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", e.getMessage(), userLocale);
		}

		// Written outside the try, so a failure while writing the stream leaves handle as an
		// exception rather than as an error page; the body is sent as UTF-8 bytes.
		response.stream().output().write(reportHTML.getBytes(StandardCharsets.UTF_8));

		long elapsed = Duration.between(start, Instant.now()).toMillis() / 1000;

		LOG.debug("security assessment CWE page generated for {} ( Elapsed time: {} s )", resource, elapsed);
	}
	
	/**
	 * Throws on any lookup failure, including a missing or non-numeric cwefactorrisk_value, and
	 * handle turns that into the error page.
	 */
	protected VelocityContext getReportParams(Map<String, String> measuresMap, String resource, String baseUrl, Locale userLocale, WsClient wsClient, String branch, String pullRequest, String cweYear) throws SonarQubeException {

		SonarQubeProjectManager sonarQubeProjectManager = new SonarQubeProjectManager(wsClient, userLocale);

		SonarQubeProject sonarQubeProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(resource, branch, pullRequest);
		sonarQubeProject.setBranchName(branch);

		boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());

		// generate general context
		ReportParams reportParams = new ReportParams();
		reportParams.setBranch(branch);
		reportParams.setPullRequest(pullRequest);
		reportParams.setSonarQubeProject(sonarQubeProject);
		reportParams.setResource(resource);
		reportParams.setBaseUrl(baseUrl);
		reportParams.setUserLocale(userLocale);
		reportParams.setWsClient(wsClient);

		VelocityContext context = TemplateUtils.generateVelocityContext(reportParams, measuresMap);
		context.put("isPortfolio", isPortfolio);

		// compute top score rating
		List<SonarQubeProject> projectsToLookForIssues = SecurityPluginUtils.getSonarQubeProjectList(sonarQubeProject);
		LOG.debug("Total CWE issues found: {}", measuresMap.get("cweviolations"));
		// The top rating is queried for the CWE issue type and year over the same project list
		// that the breakdowns below use.
		String computedRating = SecurityPluginUtils.computeTopRating(wsClient, projectsToLookForIssues,
				SecurityIssueType.CWE, cweYear);
		context.put("cweRating", computedRating);

		// Vulnerabilities breakdown for CWE/SANS Top 25 rules
		List<SecurityIssue> securityIssueList = CweUtils.getCweTop25VulnerabilitiesBreakdown(wsClient,
				projectsToLookForIssues, cweYear);
		
		LOG.debug("Total CWE/SANS Top 25 rules found: {}", securityIssueList.size());
		// Sums each issue's count, e.g. counts 3, 0 and 5 give 8; the total is formatted for the
		// user's locale before it goes into the context.
		Long numberOfVulnerabilities = 0L;
		for (SecurityIssue s : securityIssueList) {
			numberOfVulnerabilities += s.getCount();
		}
		context.put("cweTop25Total", FormatUtils.getNumber(userLocale).format(numberOfVulnerabilities));
		LOG.debug("Total CWE/SANS Top 25 issues found: {}", numberOfVulnerabilities);
		// Put the issue list, even if it is empty.
		context.put("vulnerabilitiesBreakdown", securityIssueList);

		List<SecurityIssue> securityHotspotList;

		String version = server.getVersion();
		// Servers on major version 7, 8.0 and 8.1 take the older CweUtils hotspot query and set
		// latest to false; any other version string, e.g. "9.9", uses getHotspotsForLatestVersion
		// and sets latest to true.
		if (version.startsWith("7.") || version.startsWith("8.0") || version.startsWith("8.1")) {
			securityHotspotList = CweUtils.getCweTop25Hotspots(projectsToLookForIssues, wsClient, cweYear);
			context.put("latest", Boolean.FALSE);
		} else {
			securityHotspotList = SecurityPluginUtils.getHotspotsForLatestVersion(projectsToLookForIssues, wsClient,
					SecurityIssueType.CWE, cweYear);
			context.put("latest", Boolean.TRUE);
		}

		context.put("hotspotsBreakdown", securityHotspotList);

		List<Map<String, Long>> issuesPerCategory = new ArrayList<>();
		// Both arrays and the loop below assume exactly 25 categories; cweTop25 must hold at least
		// 25 entries for the chosen year, or get(i) throws.
		String[] cweCategoryRatings = new String[25];
		String[] hotspotsIdsPerCategory = new String[25];

		List<String> cweTop25 = ParamUtils.getCweTop25(cweYear);
		for (int i = 0; i <= 24; i++) {
			// For each category, the issue and hotspot lists are reduced to a map of counts that
			// yields both the category rating and one row of issuesPerCategory, so index i matches
			// across all three outputs.
			Map<String, Long> ratingPerCategory = SecurityPluginUtils.getIssuesForCategory(cweTop25.get(i),
					securityIssueList, securityHotspotList);
			cweCategoryRatings[i] = SecurityPluginUtils.getRatingByIssuesSeverity(ratingPerCategory);
			issuesPerCategory.add(ratingPerCategory);
			hotspotsIdsPerCategory[i] = SecurityPluginUtils.getHotspotsIdsPerCategory(cweTop25.get(i), securityHotspotList);
		}

		context.put("cweYear", cweYear);

		context.put("cweTop25", cweTop25);
		context.put("cweCategoryRatings", cweCategoryRatings);
		context.put("issuesPerCategory", issuesPerCategory);

		context.put("hotspotsIdsPerCweCategory", hotspotsIdsPerCategory);
		// Joins the non-empty per-category id strings with commas, e.g. "a,b", null and "c" become
		// "a,b,c".
		String resultsHotspotStr = Arrays.stream(hotspotsIdsPerCategory)
				.filter(stringToCheck -> (stringToCheck != null && !stringToCheck.isEmpty()))
				.collect(Collectors.joining(","));
		context.put("allHotspotsIds", resultsHotspotStr);

		// The empty check matters because "".split(",") returns one element, so without it a
		// report with no hotspots would count 1; with ids "a,b,c" the count is 3.
		int size = resultsHotspotStr.isEmpty() ? 0 : resultsHotspotStr.split(",").length;
		context.put("cweTop25TotalHotspots", size);

		// Custom technical debt
		context.put("cwetechnicaldebt", measuresMap.get("cwetechnicaldebt"));
		
		// Get risk factor severity
		String riskStr = measuresMap.get("cwefactorrisk_value");
		// Double.parseDouble throws NullPointerException for a missing value and
		// NumberFormatException for a non-numeric one; either propagates to handle.
		Double riskFactor = Double.parseDouble(riskStr);
		String severity = SecurityPluginUtils.getRiskFactorSeverity(riskFactor, configuration, "zalrolinSecurity.cweFactorRiskThreshold");
		
		context.put("riskFactorSeverity", severity);
		
		return context;
	}


}
