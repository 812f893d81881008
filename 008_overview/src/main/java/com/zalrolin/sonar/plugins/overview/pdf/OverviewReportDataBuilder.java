/*
 * Builds the data behind overview PDF reports by querying a SonarQube server through manager
 * objects that the constructor creates once from one WsClient. generateReportData works out the
 * project keys, fetches an overview summary and copies its OK and ERROR quality gate measures into
 * the summary's health rating distribution. It then gathers an issues breakdown, the rules for
 * those issues and a breakdown of hotspots still to review. generateTagsReportData repeats the
 * summary and quality gate step for each tag: it turns the tag's portfolio keys into project keys
 * and computes a health rating. Both results carry the server version read at construction and the
 * plugin's edition label.
 */
package com.zalrolin.sonar.plugins.overview.pdf;

import com.zalrolin.sonar.plugins.overview.OverviewPlugin;
import com.zalrolin.sonar.plugins.overview.utils.SonarQube;

import es.sonar.report.manager.data.OverviewReportData;
import es.sonar.report.manager.data.OverviewTagData;
import es.sonar.report.manager.data.OverviewTagsReportData;
import es.lornelio.api.SonarQubeHotspotsBreakdown;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeOverviewSummary;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeHotspotManager;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeOverviewManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.model.SonarQubeHotspotStatus;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.SonarEdition;
import org.sonarqube.ws.client.WsClient;

public class OverviewReportDataBuilder {

	private static final Logger LOGGER = LoggerFactory.getLogger(OverviewReportDataBuilder.class);

	private SonarQubeOverviewManager sonarQubeOverviewManager;

	private SonarQubeIssueManager sonarQubeIssueManager;

	private SonarQubeHotspotManager sonarQubeHotspotManager;

	private SonarQubeRuleManager sonarQubeRuleManager;

	private SonarQubeProjectManager sonarQubeProjectManager;

	private String version;

	private Locale userLocale;

	/**
	 * Private, so other classes cannot create a builder whose managers are all null; the
	 * annotation only silences the compiler warning for a constructor nothing calls.
	 */
	@SuppressWarnings("unused")
	private OverviewReportDataBuilder() {
	}

	/**
	 * Every manager shares the same connection, but only the overview, issue and project managers
	 * receive the locale. A SonarQubeException from any of these calls, including the version
	 * lookup, propagates and no builder is created.
	 */
	public OverviewReportDataBuilder(WsClient connection, Locale userLocale) throws SonarQubeException {
		LOGGER.debug("Creating managers to retrieve information...");

		sonarQubeOverviewManager = SonarQubeManagerFactory.createSonarQubeOverviewManager(connection, userLocale);
		sonarQubeIssueManager = SonarQubeManagerFactory.createSonarQubeIssueManager(connection, userLocale);
		sonarQubeHotspotManager = SonarQubeManagerFactory.createSonarQubeHotspotManager(connection);
		sonarQubeRuleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(connection);
		sonarQubeProjectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(connection, userLocale);
		version = SonarQubeManagerFactory.createSonarQubeServerManager(connection).getSonarQubeVersion();

		LOGGER.debug("Managers created!");

		this.userLocale = userLocale;
	}

	public OverviewReportData generateReportData(List<String> projectKeys, List<String> tags, String branch)
			throws SonarQubeException {

		// When no project keys are given they are resolved from the tags, or are every project key
		// on the server if tags is empty; otherwise the given keys are used as passed. Tags must
		// not be null.
		if (projectKeys == null || projectKeys.isEmpty())
			projectKeys = getProjectKeys(tags);

		SonarQubeOverviewSummary summary = generateOverviewSummary(projectKeys, branch);

		try {
			// Both lookups run before either put. If one throws, the distribution is left exactly
			// as the summary returned it rather than half updated.
			String okMeasureValue = summary.getMeasureValueForMetric("OK");
			String errorMeasureValue = summary.getMeasureValueForMetric("ERROR");

			LOGGER.debug("Quality Gate Status OK: {}", okMeasureValue);
			LOGGER.debug("Quality Gate Status ERROR: {}", errorMeasureValue);

			// Manually set the quality gate status values
			summary.getHealthRatingDistribution().put("OK", okMeasureValue);
			summary.getHealthRatingDistribution().put("ERROR", errorMeasureValue);

		} catch (SonarQubeException e) {
			LOGGER.warn("Unable to get measure value for metric! {}", e.getMessage());
		}

		SonarQubeIssuesBreakdown issuesBreakdown = generateIssuesBreakdown(projectKeys, branch);
		// Rules are looked up from the issues collected out of the breakdown, so this step needs
		// the breakdown built first.
		Map<String, Object> rulesInformation = SonarQube.getRulesObjectsFromIssuesMap(this.sonarQubeRuleManager,
				SonarQube.getAllIssuesFromBreakdown(issuesBreakdown));

		SonarQubeHotspotsBreakdown sonarQubeHotspotsBreakdown = generateHotspotsBreakdown(projectKeys, branch);

		// The edition label is read from plugin static state on each call rather than stored at
		// construction like the version.
		String editionLabel = OverviewPlugin.getSonarEdition().getLabel();

		return new OverviewReportData(summary, issuesBreakdown, sonarQubeHotspotsBreakdown, rulesInformation, branch,
				version, editionLabel);
	}

	/**
	 * Each map key is a tag and its value the portfolio keys bound to it. Results go into a
	 * HashMap keyed by tag, so tag order is not kept. Unlike generateReportData, this method
	 * declares no SonarQubeException.
	 */
	public OverviewTagsReportData generateTagsReportData(Map<String, List<String>> scopeForReport, String branch) {

		Map<String, OverviewTagData> tagsReportData = new HashMap<>();

		// We generate the kpis by tags
		for (Map.Entry<String, List<String>> tagAndProjectKeys : scopeForReport.entrySet()) {
			// Get the tag
			String tag = tagAndProjectKeys.getKey();
			List<String> tagBoundPortfolios = tagAndProjectKeys.getValue();

			LOGGER.debug("Processing [{}] with {} project keys", tag, tagBoundPortfolios.size());

			LOGGER.debug("{}", tagBoundPortfolios);

			// Populate with SQ projects
			List<String> sqProjects = SonarQube.generateProjectKeysFromPortfoliosKeys(tagBoundPortfolios,
					sonarQubeProjectManager);

			// Generate Overview Summary with projects
			SonarQubeOverviewSummary overviewSummary = this.sonarQubeOverviewManager.getOverviewSummary(sqProjects,
					branch);

			// Set quality gate information
			try {
				// This must happen before computeHealthRating below, so the rating sees the OK and
				// ERROR values. If OK is "3" and ERROR is "1", the distribution holds those
				// strings, and formatStringValueMapToLong converts them with the user locale.
				String okMeasureValue = overviewSummary.getMeasureValueForMetric("OK");
				String errorMeasureValue = overviewSummary.getMeasureValueForMetric("ERROR");

				LOGGER.debug("Quality Gate Status OK: {}", okMeasureValue);
				LOGGER.debug("Quality Gate Status ERROR: {}", errorMeasureValue);

				// Manually set the quality gate status values
				overviewSummary.getHealthRatingDistribution().put("OK", okMeasureValue);
				overviewSummary.getHealthRatingDistribution().put("ERROR", errorMeasureValue);

			} catch (SonarQubeException e) {
				LOGGER.warn("Unable to get measure value for metric! {}", e.getMessage());
			}

			LOGGER.debug("Quality Gate Status: {}", overviewSummary.getHealthRatingDistribution());

			String healthRatingRating = this.sonarQubeOverviewManager.computeHealthRating(
					SonarQube.formatStringValueMapToLong(overviewSummary.getHealthRatingDistribution(), userLocale));

			// Add to the map
			tagsReportData.put(tag,
					new OverviewTagData(tag, sqProjects, overviewSummary, healthRatingRating));
		}

		SonarEdition sonarEdition = OverviewPlugin.getSonarEdition();

		// The original tag-to-portfolio scope is passed on alongside the per-tag results.
		return new OverviewTagsReportData(scopeForReport, tagsReportData, branch, version, sonarEdition.getLabel());
	}

	/**
	 * An empty tag list returns every project key on the server. Otherwise each tag's keys are
	 * appended in tag order, so a project carrying two of the tags appears twice.
	 */
	private List<String> getProjectKeys(List<String> tags) {
		Instant start = Instant.now();

		List<String> keys = new ArrayList<>();
		if (tags.isEmpty()) {
			keys = sonarQubeOverviewManager.getAllProjectKeys();
		} else {
			for (String tag : tags) {
				keys.addAll(sonarQubeOverviewManager.getProjectKeysForTag(tag));
			}
		}

		Duration duration = Duration.between(start, Instant.now());
		// The cast makes this floating-point division: 1234 ms logs as 1.234 s, while integer
		// division would log 1.
		double timeElapsed = (double) duration.toMillis() / 1000;
		LOGGER.info("Project keys retrieved ( {} s )", timeElapsed);

		return keys;
	}

	private SonarQubeOverviewSummary generateOverviewSummary(List<String> projectKeys, String branch) {
		Instant start = Instant.now();

		SonarQubeOverviewSummary summary = this.sonarQubeOverviewManager.getOverviewSummary(projectKeys, branch);

		Duration duration = Duration.between(start, Instant.now());
		double timeElapsed = (double) duration.toMillis() / 1000;
		LOGGER.info("Overview Summary information retrieved ( {} s )", timeElapsed);

		return summary;
	}

	private SonarQubeIssuesBreakdown generateIssuesBreakdown(List<String> projectKeys, String branch)
			throws SonarQubeException {
		Instant start = Instant.now();

		SonarQubeIssuesBreakdown breakdown;

		// A null, blank or literal "main branch" value means the default branch, fetched for all
		// projects in one call. Any other name is fetched one project at a time, and the results
		// are merged with aggregateIssueBreakdown.
		if (branch == null || branch.trim().isEmpty() || "main branch".equals(branch)) {
			breakdown = sonarQubeIssueManager.getIssueBreakdown(projectKeys, false);
		} else {
			// If a specific branch is required
			List<SonarQubeIssuesBreakdown> issuesBreakdowns = new ArrayList<>();
			for (String key : projectKeys) {
				SonarQubeIssuesBreakdown issuesBreakdown = sonarQubeIssueManager.getIssueBreakdown(key, branch, null,
						false);
				issuesBreakdowns.add(issuesBreakdown);
			}
			breakdown = SonarQube.aggregateIssueBreakdown(issuesBreakdowns);
		}

		Duration duration = Duration.between(start, Instant.now());
		double timeElapsed = (double) duration.toMillis() / 1000;
		LOGGER.info("Issues Breakdown retrieved ( {} s )", timeElapsed);

		LOGGER.debug("Issue breakdown (blocker):  {}", breakdown.getTotalBlockerIssues());
		LOGGER.debug("Issue breakdown (critical): {}", breakdown.getTotalCriticalIssues());
		LOGGER.debug("Issue breakdown (major):    {}", breakdown.getTotalMajorIssues());
		LOGGER.debug("Issue breakdown (minor):    {}", breakdown.getTotalMinorIssues());
		LOGGER.debug("Issue breakdown (info):     {}", breakdown.getTotalInfoIssues());
		LOGGER.debug("Issue breakdown (total):    {}", breakdown.getTotalIssuesCount());

		return breakdown;
	}

	private SonarQubeHotspotsBreakdown generateHotspotsBreakdown(List<String> projectKeys, String branch) {

		Instant start = Instant.now();

		// Retrieve only the hotspots still to review
		SonarQubeHotspotsBreakdown sonarQubeHotspotsBreakdown = sonarQubeHotspotManager
				.getSonarQubeHotspotsBreakdown(projectKeys, branch, SonarQubeHotspotStatus.TO_REVIEW);

		Duration duration = Duration.between(start, Instant.now());
		Double timeElapsed = (double) duration.toMillis() / 1000;
		LOGGER.info("Hotspots breakdown retrieved ( {} s )", timeElapsed);

		return sonarQubeHotspotsBreakdown;
	}
}
