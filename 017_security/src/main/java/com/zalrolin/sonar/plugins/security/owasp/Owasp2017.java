/*
 * Builds the OWASP Top 10 2017 report for one component. getOwaspHotspotsBreakdownList fetches
 * hotspots from one of two sources, chosen by the branch parameter. getReport takes a hotspot list
 * and runs one issue search per category in ParamUtils.OWASP_TOP_10. For each category it fills a
 * row with severity counts, matching hotspot totals and a rating. While doing so it collects each
 * category's rules facet into a shared map and sums the effort of every search. The rows, the rule
 * map and the effort then go to OwaspUtils, which builds the summary and the breakdowns by
 * category and by rule.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.SecurityIssueType;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspBreakdownByCategoryRow;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspBreakdownByRuleRow;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspHotspotsBreakdownByRule;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspReport;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspVulnerabilitiesBreakdownByCategory;
import com.zalrolin.sonar.plugins.security.util.CweUtils;
import com.zalrolin.sonar.plugins.security.util.OwaspUtils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;

import es.lornelio.api.SonarQubeProject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.issues.SearchRequest;

/**
 * OWASP 2017 vulnerabilities manager.
 * This class contains methods to get OWASP 2017 vulnerabilities.
 */
@SuppressWarnings("deprecation")
public class Owasp2017  implements OwaspVulnerabilitiesManager
{
	private static final Logger LOGGER = Loggers.get(Owasp2017.class);

	/**
	 * Get hotspots for OWASP 2017 CWE.
	 * @param sonarWsClient SonarQube WS client
	 * @param selectedProjects Selected projects
	 * @param branchParam Branch parameter
	 * @return List of hotspots
	 */
	@Override
	public List<SecurityIssue> getOwaspHotspotsBreakdownList(WsClient sonarWsClient,
																						List<SonarQubeProject> selectedProjects,
																						String branchParam)
	{
		List<SecurityIssue> securityHotspots;

		// The branch parameter alone decides the source. The latest-version call is given "2017"
		// here, where the 2021 manager gives "2021".
		if (ParamUtils.useIssuesEndpointToObtainHotspots(branchParam))
		{
			securityHotspots = CweUtils.getHotspots(selectedProjects, sonarWsClient, SecurityIssueType.OWASP);
		}
		else
		{
			securityHotspots = SecurityPluginUtils.getHotspotsForLatestVersion(selectedProjects, sonarWsClient,
					SecurityIssueType.OWASP, "2017");
		}
		return securityHotspots;
	}

	@Override
	public OwaspReport getReport(WsClient wsClient, String component, String branchParam, List<SecurityIssue> hotspots)
	{
		// totalEffort is an AtomicLong because the category lambda adds to it, and a lambda can
		// only capture effectively final locals. mapCweCategory maps each category value to a map
		// from rule key to that rule's issue count, stored as text.
		OwaspReport owaspReport = new OwaspReport();
		Map<String, Map<String, String>> mapCweCategory = new HashMap<>();
		AtomicLong totalEffort = new AtomicLong();
		List<OwaspBreakdownByCategoryRow> owaspBreakdownByCategoryRows = new ArrayList<>();

		// The rule rows are built once from the hotspots. They are then scanned for every category
		// and also reused as the hotspot breakdown by rule.
		List<OwaspBreakdownByRuleRow> ruleRows = OwaspUtils.getOwaspBreakdownByRuleRows(hotspots);

		// Runs one web-service search per category, in list order, and adds the rows to the output
		// in that same order.
		ParamUtils.OWASP_TOP_10.forEach(categoryValue ->
		{
			OwaspBreakdownByCategoryRow row = new OwaspBreakdownByCategoryRow();
			Map<String, Long> severities = new HashMap<>();
			row.setCategory(categoryValue.toUpperCase());

			SearchRequest searchRequest = new SearchRequest();

			// Counts only unresolved issues. Unlike the 2021 manager, the branch is set here
			// without first checking that it has a value.
			searchRequest.setResolved("false");
			searchRequest.setBranch(branchParam);
			// The search filter and the map keys use the category value exactly as given, while
			// the row shows it upper-cased.
			searchRequest.setOwaspTop10(Collections.singletonList(categoryValue));
			searchRequest.setComponentKeys(Collections.singletonList(component));
			searchRequest.setFacets(Arrays.asList("rules", "severities"));

			Issues.SearchWsResponse searchWsResponse = wsClient.issues().search(searchRequest);
			// Each search adds its own effort total, so the final value is the sum over all
			// categories.
			totalEffort.addAndGet(searchWsResponse.getEffortTotal());

			// In this first pass, the rules facet feeds mapCweCategory and the severities facet
			// feeds the map used for the rating. getOrDefault followed by put creates the inner
			// map on the first rule of a category. A rule with count 3 is stored as "3".
			searchWsResponse.getFacets().getFacetsList().stream().forEach(facet ->
					facet.getValuesList().stream().forEach(op ->
					{
						if ("rules".equals(facet.getProperty()))
						{
							Map<String, String> mapCurrent = mapCweCategory.getOrDefault(categoryValue, new HashMap<>());
							mapCurrent.put(op.getVal(), op.getCount() + "");

							mapCweCategory.put(categoryValue, mapCurrent);
						}

						if ("severities".equals(facet.getProperty()))
						{
							severities.put(op.getVal(), op.getCount());
						}
						LOGGER.debug("Facet ({}) with value ({}) for category ({})", op.getVal(), op.getCount(), categoryValue);
					}));

			// This second pass reads the severities facet again to fill the five severity columns.
			// A severity that is missing from the facet gives 0.
			searchWsResponse.getFacets().getFacetsList().stream().forEach(facet ->
			{
				if ("severities".equals(facet.getProperty()))
				{
					row.setBlockerVulnerabilities(getFacetValueBySeverity(facet, "BLOCKER"));
					row.setCriticalVulnerabilities(getFacetValueBySeverity(facet, "CRITICAL"));
					row.setMajorVulnerabilities(getFacetValueBySeverity(facet, "MAJOR"));
					row.setMinorVulnerabilities(getFacetValueBySeverity(facet, "MINOR"));
					row.setInfoVulnerabilities(getFacetValueBySeverity(facet, "INFO"));
				}
			});

			ruleRows.stream().forEach(ruleRow ->
			{
				// The rule rows use upper-case categories, so the value is upper-cased before
				// matching. The hotspot counts of all matching rows are summed and their ids joined.
				if (ruleRow.getCategoryList().contains(categoryValue.toUpperCase()))
				{
					row.setHotspots(row.getHotspots() + ruleRow.getHotspots());
					row.setHotspotsIds(row.getHotspotsIds() == null ? ruleRow.getHotspotsIds()
						: row.getHotspotsIds() + "," + ruleRow.getHotspotsIds());
				}
			});

			// The rating comes only from the severity counts gathered in the first pass; hotspots
			// do not affect it.
			row.setRating(SecurityPluginUtils.getRatingByIssuesSeverity(severities));

			owaspBreakdownByCategoryRows.add(row);
		});

		// This runs after every category is done. The summary needs both totalEffort and the
		// category breakdown, and the rule breakdown receives the client together with the
		// collected rule map.
		OwaspHotspotsBreakdownByRule hotspotsBreakdownByRule = new OwaspHotspotsBreakdownByRule();
		hotspotsBreakdownByRule.setOwaspBreakdownByRuleRows(ruleRows);
		OwaspVulnerabilitiesBreakdownByCategory vulBreakdownByCategory = OwaspUtils.getOwaspVulnerabilitiesBreakdownByCategory(owaspBreakdownByCategoryRows);
		owaspReport.setSummary(OwaspUtils.getSummary(totalEffort, vulBreakdownByCategory));
		owaspReport.setOwaspVulnerabilitiesBreakdownByCategory(vulBreakdownByCategory);
		owaspReport.setOwaspVulnerabilitiesBreakdownByRule(OwaspUtils.getOwaspVulnerabilitiesBreakdownByRule(wsClient, mapCweCategory));
		owaspReport.setOwaspHotspotsBreakdownByRule(hotspotsBreakdownByRule);

		return owaspReport;
	}

	/**
	 * Scans the facet's values in order and returns the count of the first one whose value equals
	 * severity, or 0 if none does. The match is case-sensitive. With values MAJOR=4 and INFO=1,
	 * asking for "MAJOR" gives 4 and asking for "CRITICAL" gives 0.
	 */
	public static long getFacetValueBySeverity(Common.Facet facet, String severity)
	{
		long value = 0;

		List<Common.FacetValue> valuesList = facet.getValuesList();
		for(Common.FacetValue facetValue : valuesList)
		{
			if(severity.equals(facetValue.getVal()))
			{
				value = facetValue.getCount();
				break;
			}
		}

		return value;
	}


}
