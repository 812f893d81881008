/*
 * Serves an HTML CWE report page for a project, and optionally one branch, as a SonarQube web
 * service request handler. handle checks the license, gathers the stored CWE measures and
 * component info through a local web service client, and renders one of three Velocity templates:
 * the full report, a measures-not-found page, or an invalid-license page. The full report adds the
 * CWE Top 25 rating and totals, per-severity vulnerability breakdowns, hotspots fetched in a way
 * chosen by server version, per-category ratings and hotspot ids, and the branch list. Texts come
 * from a localized resource bundle.
 */
package com.zalrolin.sonar.plugins.security;

import com.zalrolin.sonar.plugins.security.model.OwaspIssue;
import com.zalrolin.sonar.plugins.security.util.CweUtils;
import com.zalrolin.sonar.plugins.security.util.FormatUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityUtils;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeProjectManager;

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
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class CwePageActionHandler implements RequestHandler {

	private static final Logger LOG = Loggers.get(CwePageActionHandler.class);

	public static final String BLOCKER = "blocker";
	public static final String CRITICAL = "critical";
	public static final String MAJOR = "major";
	public static final String MINOR = "minor";
	public static final String INFO = "info";

	public static final String UTF_8 = "UTF-8";

	public static final String RESOURCE_PARAM_KEY = "resource";

	/**
	 * Read for the license checks, the public root URL, evaluation data and the risk-factor
	 * threshold.
	 */
	private Configuration settings;

	/**
	 * Used only for its version string, which selects how hotspots are retrieved.
	 */
	private Server server;

	public CwePageActionHandler(Configuration settings, Server server) {
		this.settings = settings;
		this.server = server;
	}

	@Override
	public void handle(Request request, Response response) throws Exception {
		String projectKey = request.param(RESOURCE_PARAM_KEY);
		String branch = null;
                // branch stays null when none was requested. renderReportTemplate then shows the
                // main branch name as selected if the branch lookup succeeds.
                if (request.getParam("branch").isPresent()) {
           	  branch = (String) request.getParam("branch").getValue();
                }

		LOG.info("Requested security assessment CWE report for id: {} and branch: {}", projectKey, branch);
		// Get locale from request
		Locale locale = SecurityWebService.getUserLocaleFromRequest(request); 
		
		String html = "";
		final String basePath = "/static/templates/vm";
		String baseUrl = SecurityUtils.getPublicRootUrl(settings);
		LOG.debug("base url: " + baseUrl);
		// Check that the license is valid. If it is expired or invalid the report should
		// not show metrics
		
		if (SecurityUtils.isValidLicense(settings)) {
			// A local client calls the server's own web services in-process through the request's
			// connector rather than over HTTP.
			WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());

			// It's ok. Render the CWE report
			Map<String, String> measureMap = SecurityUtils.getSecurityMeasures(projectKey, locale, wsClient, branch, CweSecurityMetrics.getMetricKeys());
			Map<String, String> componentMap = SecurityUtils.getComponentInfo(projectKey, wsClient);
			// Component-info entries overwrite any measure entry with the same key.
			measureMap.putAll(componentMap);
			// The presence of the CWE violations entry decides between the full report and the
			// not-found page.
			if (measureMap.get(CweSecurityMetrics.CWE_VIOLATIONS.getKey()) != null) {
				html = renderReportTemplate(basePath + "/cwe-report.vm",
						measureMap, projectKey, baseUrl, this.settings, locale, wsClient, branch);
			} else {
				// No measures found. 
				html = renderSimpleTemplate(basePath + "/cwe-measures-not-found.vm", baseUrl, locale);
			}
		} else {
			html = renderSimpleTemplate(basePath + "/invalid-license.vm", baseUrl, locale);
		}

		// The output is encoded as UTF-8, the same encoding the templates are read with.
		response.stream().output().write(html.getBytes(UTF_8));
		LOG.info("Report finished");
	}

	private static ResourceBundle getMessages(Locale locale) {
		return ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity", locale, new ResourceBundle.Control() {
			@Override
			public Locale getFallbackLocale(String baseName, Locale candidate) {
				// Returning null for English itself ends the fallback chain at the base bundle
				// instead of offering English again.
				return Locale.ENGLISH.equals(candidate) ? null : Locale.ENGLISH;
			}
		});
	}

	private String renderSimpleTemplate(String templatePath, String baseUrl, Locale locale) {
		// A fresh engine is built and initialised on every render. It loads templates from the
		// classpath, so paths under /static/templates/vm resolve as classpath resources.
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		ve.init();

		// Add your data
		Template template = ve.getTemplate(templatePath, UTF_8);
		VelocityContext context = new VelocityContext();
		template.setEncoding(UTF_8);
		// ResourceBundle falls back to English before the base bundle, so a user locale
		// without its own bundle resolves to English.
		ResourceBundle messages = getMessages(locale);
		context.put("messages", messages);
		context.put("baseUrl", baseUrl);

		StringWriter writer = new StringWriter();
		template.merge(context, writer);
		return writer.toString();
	}
	
	private String renderReportTemplate(String templatePath,
			Map<String, String> measureMap, String projectKey,
			String baseUrl, Configuration settings, Locale locale, WsClient wsClient, String _branch) {
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		ve.init();

		// Add your data
		Template template = ve.getTemplate(templatePath, UTF_8);
		VelocityContext context = new VelocityContext();
		template.setEncoding(UTF_8);

		ResourceBundle messages = getMessages(locale);
		context.put("messages", messages);
		context.put(RESOURCE_PARAM_KEY, projectKey); // Set the Id of the project
		context.put("measureKeys", measureMap.keySet());
		context.put("measureMap", measureMap);
		context.put("cweRating", CweUtils.computeCweTop25Rating(wsClient, projectKey, _branch));
		context.put("baseUrl", baseUrl);
		context.put("evaluation", SecurityUtils.isEvalLicense(settings));
		context.put("remainingDays", SecurityUtils.getEvaluationDays(settings));

		// A requested branch is used as the selection. Otherwise the main branch name is filled in
		// below, and the selection stays unset if the branch lookup throws.
		if (_branch != null) {
			context.put("selectedBranch", _branch);
		}

		try {
			SonarQubeProjectManager projectManager = new SonarQubeProjectManager(wsClient);
			List<ProjectBranches.Branch> branches = projectManager.getProjectBranches(projectKey);
			ProjectBranches.Branch mainBranch = projectManager.getProjectMainBranch(branches);
			context.put("branches", branches);
			context.put("mainBranch", mainBranch);
			if (_branch == null) {
				context.put("selectedBranch", mainBranch.getName());
			}
		} catch (SonarQubeException e) {
			// On failure, branches and mainBranch are left out of the context and rendering
			// continues.
			LOG.warn("Unable to get project branches. Data and report will be limited to main branch");
		}

		// Total CWE Issues
		LOG.debug("Total CWE issues found: {}", measureMap.get(CweSecurityMetrics.CWE_VIOLATIONS.getKey()));

		// Total CWE Top 25 Issues
		Long totalCweIssues = CweUtils.computeTotalCweTop25Issues(wsClient, projectKey, _branch);
		context.put("cweTop25Total", FormatUtils.getNumber(locale).format(totalCweIssues));
		LOG.debug("Total CWE Top 25 issues found: {}", totalCweIssues);

		/*
		 * Definition of "Security vulnerabilities breakdown"
		 */
		// Get Issues breakdown for CWETop25 categories, for every severity
		List<OwaspIssue> blockerIssues = CweUtils.getCweVulnerabilities(projectKey, "BLOCKER", wsClient, _branch, CweUtils.CWE_TOP_25);
		List<OwaspIssue> criticalIssues = CweUtils.getCweVulnerabilities(projectKey, "CRITICAL", wsClient, _branch, CweUtils.CWE_TOP_25);
		List<OwaspIssue> majorIssues = CweUtils.getCweVulnerabilities(projectKey, "MAJOR", wsClient, _branch, CweUtils.CWE_TOP_25);
		List<OwaspIssue> minorIssues = CweUtils.getCweVulnerabilities(projectKey, "MINOR", wsClient, _branch, CweUtils.CWE_TOP_25);
		List<OwaspIssue> infoIssues = CweUtils.getCweVulnerabilities(projectKey, "INFO", wsClient, _branch, CweUtils.CWE_TOP_25);
		List<OwaspIssue> cweIssues = new ArrayList<>();
		cweIssues.addAll(blockerIssues);
		cweIssues.addAll(criticalIssues);
		cweIssues.addAll(majorIssues);
		cweIssues.addAll(minorIssues);
		cweIssues.addAll(infoIssues);

		LOG.debug("Total CWE/SANS Top 25 rules found: {}", cweIssues.size());
		// This sum is only logged; the template receives the list itself.
		Long totalVulnerabilityIssues = Long.valueOf(0);

		for (OwaspIssue cweIssue : cweIssues) {
			totalVulnerabilityIssues += cweIssue.getCount();
		}
		LOG.debug("Total CWE/SANS Top 25 issues found: {}", totalVulnerabilityIssues);
		context.put("vulnerabilitiesBreakdown", cweIssues);

		// Set hotspots
		List<OwaspIssue> hotspotIssues;
		// Versions starting with "7.", "8.0" or "8.1" get hotspots gathered manually across the
		// Top 25 list. Any other version uses the newer hotspot web service. "latest" records
		// which path was taken for the template.
		if (server.getVersion().startsWith("7.") || server.getVersion().startsWith("8.0") || server.getVersion().startsWith("8.1")) {
			// Manual data retrieval
			hotspotIssues = CweUtils.getCweHotspots(projectKey, wsClient, _branch, CweUtils.CWE_TOP_25);
			context.put("latest", false);
		} else {
			// Get hotspots from WS
			hotspotIssues = CweUtils.getCweHotspotsForLatestVersion(projectKey, wsClient, _branch);
			context.put("latest", true);
		}
		context.put("hotspotsBreakdown", hotspotIssues);

		// Calculate the ratings and issues per category
		List<Map<String, Integer>> issuesPerCategoryList = new ArrayList<>();
		String[] cweCategoryRatings = new String[25];
		String[] hotspotsIds = new String[25];
		// Indexes 0 to 24 are read, so CWE_TOP_25 must hold at least 25 entries. Entry i of the
		// rating array, the issue-map list and the hotspot-id array all describe category i.
		for (int i = 0; i <= 24; i++) {
			Map<String, Integer> issues = SecurityUtils.getIssuesForCategory(CweUtils.CWE_TOP_25.get(i), cweIssues, hotspotIssues);
			// Calculate rating
			String cweCategoryRating = SecurityUtils.getRatingFromIssuesMap(issues);
			cweCategoryRatings[i] = cweCategoryRating;
			issuesPerCategoryList.add(issues);
			// Hotspots link
			String hotspotIds = SecurityUtils.getHotspotsIdsPerCategory(CweUtils.CWE_TOP_25.get(i), hotspotIssues);
			hotspotsIds[i] = hotspotIds;
		}
		context.put("cweTop25", CweUtils.CWE_TOP_25);
		context.put("cweCategoryRatings", cweCategoryRatings);
		context.put("issuesPerCategory", issuesPerCategoryList);
		context.put("hotspotsIdsPerCweCategory", hotspotsIds);

		// Update the risk factor to display the correct class
		String riskFactor = measureMap.get(CweSecurityMetrics.CWE_FACTOR_RISK.getKey() + "_value");
		context.put("riskFactorSeverity", SecurityUtils.getRiskFactorSeverity(Double.parseDouble(riskFactor), settings, "zalrolinSecurity.cweFactorRiskThreshold"));

		// Exposes the Integer class so the template can call its static methods.
		context.put("Integer", Integer.class);
		StringWriter writer = new StringWriter();
		template.merge(context, writer);

		return writer.toString();
	}
}
