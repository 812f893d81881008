/*
 * Builds the OWASP Top 10 2021 report for one component, in the same shape as the 2017 manager. It
 * selects issues by each category's CWE codes instead of an OWASP filter. getReport calls
 * getIssuesByCwe for categories A1 to A10 in order. Each call is given the shared rule map, the
 * hotspot rule rows and an effort accumulator, and each call updates the map and the accumulator.
 * The resulting rows then go to OwaspUtils for the summary and the two breakdowns.
 * getOwaspHotspotsBreakdownList gets the hotspots from one of two sources, chosen by the branch
 * parameter, and logs how many it found.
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
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.issues.SearchRequest;

/**
 * OWASP 2021 vulnerabilities manager.
 * This class contains methods to get OWASP 2021 vulnerabilities.
 */
@SuppressWarnings("deprecation")
public class Owasp2021 implements OwaspVulnerabilitiesManager
{
	private static final Logger LOGGER = Loggers.get(Owasp2021.class);

    /**
     * Get hotspots for OWASP 2021 CWE.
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
		LOGGER.debug("Getting Owasp hotspots breakdown...");
		if (ParamUtils.useIssuesEndpointToObtainHotspots(branchParam))
		{
            securityHotspots = CweUtils.getHotspots(selectedProjects, sonarWsClient, SecurityIssueType.OWASP);
        }
        else
		{
            // The latest-version call is given "2021" here, where the 2017 manager gives "2017".
            securityHotspots = SecurityPluginUtils.getHotspotsForLatestVersion(selectedProjects, sonarWsClient,
                    SecurityIssueType.OWASP, "2021");
        }
		LOGGER.debug("Getting Owasp hotspots breakdown finish with ({}) hotspots...", securityHotspots.size());
        return securityHotspots;
    }

	@Override
	public OwaspReport getReport(WsClient wsClient, String component, String branchParam, List<SecurityIssue> hotspots)
	{
		// totalEffort and mapCweCategory are shared by all ten calls below, and each call adds to
		// them. The effort must be an AtomicLong because it is updated inside lambdas.
		AtomicLong totalEffort = new AtomicLong();
		OwaspReport owaspReport = new OwaspReport();
		Map<String, Map<String, String>> mapCweCategory = new HashMap<>();
		// The rule rows are built once from the hotspots. They are scanned by every category call
		// and then reused as the hotspot breakdown by rule.
		List<OwaspBreakdownByRuleRow> ruleRows = OwaspUtils.getOwaspBreakdownByRuleRows(hotspots);

		List<OwaspBreakdownByCategoryRow> owaspBreakdownByCategoryRows = new ArrayList<>();

		// One call per category. The order of these calls sets the row order of the category
		// breakdown. The category string is also what ParamUtils.getOwaspCweCodesByCategory
		// receives to choose the CWE codes, so a new category needs both a call here and codes
		// there.
		owaspBreakdownByCategoryRows.add(getIssuesByCwe(wsClient, component, branchParam, mapCweCategory, ruleRows,"A1", totalEffort));
		owaspBreakdownByCategoryRows.add(getIssuesByCwe(wsClient, component, branchParam, mapCweCategory, ruleRows,"A2", totalEffort));
		owaspBreakdownByCategoryRows.add(getIssuesByCwe(wsClient, component, branchParam, mapCweCategory, ruleRows,"A3", totalEffort));
		owaspBreakdownByCategoryRows.add(getIssuesByCwe(wsClient, component, branchParam, mapCweCategory, ruleRows,"A4", totalEffort));
		owaspBreakdownByCategoryRows.add(getIssuesByCwe(wsClient, component, branchParam, mapCweCategory, ruleRows,"A5", totalEffort));
		owaspBreakdownByCategoryRows.add(getIssuesByCwe(wsClient, component, branchParam, mapCweCategory, ruleRows,"A6", totalEffort));
		owaspBreakdownByCategoryRows.add(getIssuesByCwe(wsClient, component, branchParam, mapCweCategory, ruleRows,"A7", totalEffort));
		owaspBreakdownByCategoryRows.add(getIssuesByCwe(wsClient, component, branchParam, mapCweCategory, ruleRows,"A8", totalEffort));
		owaspBreakdownByCategoryRows.add(getIssuesByCwe(wsClient, component, branchParam, mapCweCategory, ruleRows,"A9", totalEffort));
		owaspBreakdownByCategoryRows.add(getIssuesByCwe(wsClient, component, branchParam, mapCweCategory, ruleRows,"A10", totalEffort));

		OwaspHotspotsBreakdownByRule hotspotsBreakdownByRule = new OwaspHotspotsBreakdownByRule();
		hotspotsBreakdownByRule.setOwaspBreakdownByRuleRows(ruleRows);
		// Assembly starts only after all ten rows exist. The summary depends on the total effort
		// and on the category breakdown, and the rule breakdown receives the client together with
		// the rule map filled by the calls above.
		OwaspVulnerabilitiesBreakdownByCategory vulBreakdownByCategory = OwaspUtils.getOwaspVulnerabilitiesBreakdownByCategory(owaspBreakdownByCategoryRows);
		owaspReport.setSummary(OwaspUtils.getSummary(totalEffort, vulBreakdownByCategory));
		owaspReport.setOwaspVulnerabilitiesBreakdownByCategory(vulBreakdownByCategory);
		owaspReport.setOwaspVulnerabilitiesBreakdownByRule(OwaspUtils.getOwaspVulnerabilitiesBreakdownByRule(wsClient, mapCweCategory));
		owaspReport.setOwaspHotspotsBreakdownByRule(hotspotsBreakdownByRule);

		return owaspReport;
	}

	/**
	 * Builds the row for one category by running one issue search. Besides returning the row, it
	 * adds that search's effort to totalEffort and records the category's rule counts in
	 * mapCweCategory. Both effects are expected by getReport.
	 */
	private static OwaspBreakdownByCategoryRow getIssuesByCwe(WsClient wsClient,
															  String component,
															  String branchParam,
															  Map<String, Map<String, String>> mapCweCategory,
															  List<OwaspBreakdownByRuleRow> ruleRows,
															  String category,
															  AtomicLong totalEffort)
	{

		OwaspBreakdownByCategoryRow row = new OwaspBreakdownByCategoryRow();

		Map<String, Long> severities = new HashMap<>();
		row.setCategory(category.toUpperCase());

		SearchRequest searchRequest = new SearchRequest();

		// Counts only unresolved issues, matching the 2017 manager.
		searchRequest.setResolved("false");
		//Add branch only when it is informed
		if(ParamUtils.hasValue(branchParam)){
			searchRequest.setBranch(branchParam);
		}
		// Selects issues by the CWE codes that belong to the category, instead of by an OWASP
		// category filter.
		searchRequest.setCwe(ParamUtils.getOwaspCweCodesByCategory(category));
		searchRequest.setComponentKeys(Collections.singletonList(component));
		// Asks for only the rules and severities facets, which are the only two read below.
		searchRequest.setFacets(Arrays.asList("rules", "severities"));

		Issues.SearchWsResponse searchWsResponse = wsClient.issues().search(searchRequest);
		// Each search adds its own effort total, so after ten calls the accumulator holds the sum
		// for the whole report.
		totalEffort.addAndGet(searchWsResponse.getEffortTotal());

		// A single pass handles both facets. Rule counts go into mapCweCategory as text under this
		// category. Each severity value goes into the map used for the rating, and known
		// severities also set their column. With BLOCKER=2 and MAJOR=5, the blocker column gets 2
		// and the major column 5, and the other columns keep the row's initial values.
		searchWsResponse.getFacets().getFacetsList().stream().forEach(facet ->
		{
			facet.getValuesList().stream().forEach(op ->
			{
				if ("rules".equals(facet.getProperty()))
				{
					// getOrDefault followed by put creates and stores the inner map on this
					// category's first rule. A rule key that appears again replaces the earlier
					// count.
					Map<String, String> mapRuleId = mapCweCategory.getOrDefault(category, new HashMap<>());

					mapRuleId.put(op.getVal(), op.getCount() + "");

					mapCweCategory.put(category, mapRuleId);
				}
				if ("severities".equals(facet.getProperty()))
				{
					switch (op.getVal())
					{
						case "BLOCKER":
							row.setBlockerVulnerabilities(op.getCount());
							break;
						case "CRITICAL":
							row.setCriticalVulnerabilities(op.getCount());
							break;
						case "MAJOR":
							row.setMajorVulnerabilities(op.getCount());
							break;
						case "MINOR":
							row.setMinorVulnerabilities(op.getCount());
							break;
						case "INFO":
							row.setInfoVulnerabilities(op.getCount());
							break;
						// Unknown severity values set no column, but they are still recorded in
						// the severities map just below.
						default:
							break;
					}
					severities.put(op.getVal(), op.getCount());
				}
				LOGGER.debug("Facet ({}) with value ({}) for category ({})", op.getVal(), op.getCount(), category );
			});
		});
		ruleRows.stream().forEach(ruleRow ->
		{
			// The rule rows use upper-case categories, so the value is upper-cased before
			// matching. The hotspot counts of all matching rows are summed and their ids joined.
			if (ruleRow.getCategoryList().contains(category.toUpperCase()))
			{
				row.setHotspots(row.getHotspots() + ruleRow.getHotspots());
				// The first matching row sets the ids directly. Each later match appends its ids
				// after a comma, so "a,b" followed by "c" gives "a,b,c".
				row.setHotspotsIds(row.getHotspotsIds() == null ? ruleRow.getHotspotsIds()
					: row.getHotspotsIds() + "," + ruleRow.getHotspotsIds());
			}
		});

		// The rating comes only from the severity counts of this search; hotspots do not affect
		// it.
		row.setRating(SecurityPluginUtils.getRatingByIssuesSeverity(severities));

		return row;
	}

}
