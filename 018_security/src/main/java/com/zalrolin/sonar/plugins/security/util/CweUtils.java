package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.sonar.plugins.security.model.CWEParams;
import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.SecurityIssueType;
import com.zalrolin.sonar.plugins.security.model.common.MeasureResponse;
import com.zalrolin.sonar.plugins.security.model.common.MeasureResponseValue;
import com.zalrolin.sonar.plugins.security.model.cwe.CWEMeasureResponsesParams;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.security.manager.CweTop25Manager;
import es.lornelio.security.manager.SecurityManagerFactory;
import es.lornelio.security.model.cwe.CweReport;
import es.lornelio.utils.WorkDuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sonar.api.config.Configuration;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.issues.SearchRequest;

/**
 * Class with common CWE-related common methods.
 *
 */
public final class CweUtils {
	public static final CweUtils INSTANCE = new CweUtils();

	private static final Logger LOG = Loggers.get(CweUtils.class);
	private static final Pattern CWE_PATTERN = Pattern.compile("(CWE-)\\w+");

	public static final String BLOCKERVIOLATION = "cweblockerviolations";
	public static final String CRITICALVIOLATION = "cwecriticalviolations";
	public static final String MAJORVIOLATION = "cwemajorviolations";
	public static final String MINORVIOLATION = "cweminorviolations";
	public static final String INFOVIOLATION = "cweinfoviolations";
	public static final String CWE_VIOLATIONS = "cweviolations";
	public static final String CWE_FACTOR_RISK = "cwefactorrisk";
	public static final String CWE_FACTOR_RISK_VALUE = "cwefactorrisk_value";
	public static final String CWE_TECHNICAL_DEBT = "cwetechnicaldebt";
	public static final String CWE_VIOLATIONS_DENSITY = "cweviolationsdensity";
	public static final String CWE_RATING = "cwerating";
	public static final String CWE_WEIGHT = "cweweight";

	protected static final List<String> METRIC_LIST_VIOLATIONS = Arrays.asList(BLOCKERVIOLATION, CRITICALVIOLATION,
			MAJORVIOLATION, MINORVIOLATION, INFOVIOLATION);
	protected static final List<String> ALL_METRIC_LIST = Arrays.asList(CWE_VIOLATIONS, BLOCKERVIOLATION,
			CRITICALVIOLATION, MAJORVIOLATION, MINORVIOLATION, INFOVIOLATION, CWE_FACTOR_RISK, CWE_VIOLATIONS_DENSITY,
			CWE_RATING, CWE_TECHNICAL_DEBT, CWE_WEIGHT);

	private CweUtils() {
	}

	/**
	 * Gets the total number of issues related to CWE categories according to year
	 * type (i.e. 2019)
	 * 
	 * @param client   the Sonar Web Service client
	 * @param projects array of Sonar projects to calculate CWE
	 * @param cweYear  the year
	 * @return the total number of CWE-related issues
	 */
	public static Long computeTotalCweTop25Issues(WsClient client, List<SonarQubeProject> projects, String cweYear) {
		// A lambda can only capture effectively final variables, so the AtomicLong serves as a
		// mutable holder for the running sum.
		AtomicLong totalCweTop25Issues = new AtomicLong(0L);

		projects.forEach(project -> {
			// Count bugs, vulnerabilities and code smells of CWE top 25 categories
			SearchRequest request = new SearchRequest();
			request.setComponentKeys(Collections.singletonList(project.getKey()));
			request.setTypes(Arrays.asList(Common.RuleType.BUG.name(), Common.RuleType.VULNERABILITY.name(),
					Common.RuleType.CODE_SMELL.name()));
			request.setCwe(ParamUtils.getCweTop25(cweYear));
			// Only get unresolved issues
			request.setResolved("false");

			// The branch is set only when the project has one. Otherwise the request carries no
			// branch.
			if (ParamUtils.hasValue(project.getBranchName())) {
				request.setBranch(project.getBranchName());
			}
			// Totals from each project's search are added, so the result is the sum over all given
			// projects.
			totalCweTop25Issues.addAndGet(client.issues().search(request).getTotal());
		});

		return totalCweTop25Issues.get();
	}

	/**
	 * Gets the Cwe related vulnerabilities for each severity. {@code severity} must
	 * be one of [BLOCKER, CRITICAL, MAJOR, MINOR, INFO].
	 * 
	 * @param resourceKey resource key
	 * @param severity    severity type
	 * @param client      Sonar Web Service client
	 * @param branchName  branch name
	 * @param pullRequest pull request
	 * @param cweList     list of cwe to filter
	 * @return list of security issues
	 */
	public static List<SecurityIssue> getCweVulnerabilitiesBySeverity(String resourceKey, String severity,
			WsClient client, String branchName, String pullRequest, List<String> cweList) {
		// Query the vulnerabilities of each selected cwe
		List<SecurityIssue> vulnerabilities = new ArrayList<>();
		LOG.debug("Retrieving issues for CWE severity: {}", severity);

		for (String cwe : cweList) {
			LOG.trace("Retrieving issues for CWE-{} and severity: {}", cwe, severity);
			// Each CWE is queried on its own, and results are appended in cweList order.
			List<SecurityIssue> severityVulnerabilities = getCweVulnerabilities(resourceKey, severity, client, cwe,
					branchName, pullRequest);
			vulnerabilities.addAll(severityVulnerabilities);
			LOG.trace("Total CWE issues: {}", vulnerabilities.size());
		}

		LOG.debug("Total CWE issues : {}", vulnerabilities.size());
		return vulnerabilities;
	}

	public static List<SecurityIssue> getCweVulnerabilities(String resourceKey, String severity, WsClient client,
			String cwe, String branchName, String pullRequest) {
		SearchRequest request = SecurityPluginUtils.createSearchIssuesRequest(resourceKey, severity, cwe, branchName,
				pullRequest, SecurityIssueType.CWE);

		Issues.SearchWsResponse searchWsResponse = client.issues().search(request);
		Common.Facets facets = searchWsResponse.getFacets();

		List<SecurityIssue> securityIssueList = SecurityPluginUtils.getSecurityIssueListByFacetsRule(client, cwe,
				facets.getFacetsList(), SecurityIssueType.CWE);
		// The search was filtered by issue severity, which a quality profile may set apart from the rule's
		securityIssueList.forEach(securityIssue -> securityIssue.setSeverity(severity));

		// Creates new list to sort
		ArrayList<SecurityIssue> sortedSecurityIssueList = new ArrayList<>(securityIssueList);

		return SecurityPluginUtils.sortSecurityIssueBySeverityAndCount(sortedSecurityIssueList);
	}

	/**
	 * Obtains the Cwe hotspots for each given CWE category
	 * 
	 * @param projects project list
	 * @param client   Sonar Web Service client
	 * @param cweList  CWE categories
	 * @return list of matched hotspots
	 */
	public static List<SecurityIssue> getCweTop25Hotspots(List<SonarQubeProject> projects, WsClient client,
			List<String> cweList) {
		List<SecurityIssue> matchedHotspotList = new ArrayList<>();

		for (String cwe : cweList) {
			// Hotspots are fetched per CWE across all projects and concatenated with no
			// deduplication.
			matchedHotspotList
					.addAll(SecurityPluginUtils.getHotspotsSecurityIssueList(projects, client, cwe, SecurityIssueType.CWE));
		}

		return matchedHotspotList;
	}

	/**
	 * Obtains the Cwe hotspots of the CWE Top 25 list of the given year
	 */
	public static List<SecurityIssue> getCweTop25Hotspots(List<SonarQubeProject> projects, WsClient client,
			String year) {
		return getCweTop25Hotspots(projects, client, ParamUtils.getCweTop25(year));
	}

	/**
	 * Get security hotspots.
	 */
	public static List<SecurityIssue> getHotspots(List<SonarQubeProject> projects, WsClient client,
			SecurityIssueType securityIssueType) {
		return SecurityPluginUtils.getHotspotsSecurityIssueList(projects, client, "", securityIssueType);
	}

	/**
	 * Get CWE categories matching by html check, against the CWE Top 25 list of the given year
	 */
	public static List<String> getCweCategoriesByHtmlRule(List<String> excludedCategories, String html, String ruleKey,
			String year) {
		return getCweCategoriesByHtmlRule(excludedCategories, html, ruleKey, ParamUtils.getCweTop25(year));
	}

	/**
	 * Get CWE categories matching by html check. Applies for regex check only
	 * 
	 * @param excludedCategories CWE excluded categories
	 * @param html               html to check
	 * @param ruleKey            sonar rule key
	 * @param cweTop25List       CWE top 25 list to compare
	 * @return CWE category list or empty one
	 */
	public static List<String> getCweCategoriesByHtmlRule(List<String> excludedCategories, String html, String ruleKey,
			List<String> cweTop25List) {
		// This overload behaves as if the hotspot flag were enabled.
		return getCweCategoriesByHtmlRule(excludedCategories, html, ruleKey, cweTop25List, true);
	}

	/**
	 * Get CWE categories matching by html check. Applies for regex check only
	 * 
	 * @param excludedCategories CWE excluded categories
	 * @param html               html to check
	 * @param ruleKey            sonar rule key
	 * @param cweTop25List       CWE top 25 list to compare
	 * @return CWE category list or empty one
	 */
	public static List<String> getCweCategoriesByHtmlRule(List<String> excludedCategories, String html, String ruleKey,
			List<String> cweTop25List, boolean isHotspotClearCodeEnabled) {
		List<String> cwes = new ArrayList<>();
		// rule has associated cwe ?
		if (ruleKey.contains("cwe")) {
			Matcher matcher = CWE_PATTERN.matcher(html);

			while (matcher.find()) {
				String weakness = matcher.group();
				// substring(4) drops the "CWE-" prefix, so "CWE-79" becomes "79". Because \w also
				// matches letters and underscores, "CWE-79a" gives "79a". A category appearing
				// twice in the html is added twice.
				String cleanWeakness = weakness.substring(4);
				// Check if it is not excluded
				if (!excludedCategories.contains(cleanWeakness)) {
					// Only when enabled, and only for categories on the TOP25 list
					if (isHotspotClearCodeEnabled && cweTop25List.contains(cleanWeakness)) {
						cwes.add(cleanWeakness);
					}
				}
			}
		}

		return cwes;
	}

	/**
	 * Get CWE Top25 vulnerabilities breakdown for the CWE Top 25 list of the given year
	 */
	public static List<SecurityIssue> getCweTop25VulnerabilitiesBreakdown(WsClient client,
			List<SonarQubeProject> projects, String year) {
		return getCweTop25VulnerabilitiesBreakdown(client, projects, ParamUtils.getCweTop25(year));
	}

	/**
	 * Get CWE Top25 vulnerabilities breakdown
	 * 
	 * @param client   Sonar Web Service client
	 * @param projects project list
	 * @param cweList  list of cwe to filter
	 * @return list of top25 issues
	 */
	public static List<SecurityIssue> getCweTop25VulnerabilitiesBreakdown(WsClient client,
			List<SonarQubeProject> projects, List<String> cweList) {
		ArrayList<SecurityIssue> top25IssuesList = new ArrayList<>();

		projects.forEach(project -> top25IssuesList
				.addAll(getCweTop25VulnerabilitiesBreakdown(project.getKey(), client, project.getBranchName(), null, cweList)));

		return top25IssuesList;
	}

	/**
	 * Get CWE Top25 vulnerabilities breakdown
	 *
	 * @param resourceKey
	 *            sonar resourceKey
	 * @param client
	 *            Sonar Web Service client
	 * @param cweList
	 *            list of cwe to filter
	 * @return list of top25 issues
	 */
	public static List<SecurityIssue> getCweTop25VulnerabilitiesBreakdown(String resourceKey, WsClient client,
			String branchName, String pullRequest, List<String> cweList) {

		// This runs one search per severity and per CWE, which is 5 × cweList.size() requests.
		// Concatenating the lists in severity order does not fix the final order; the sort below
		// does.
		List<SecurityIssue> blockerList = getCweVulnerabilitiesBySeverity(resourceKey, "BLOCKER",
				client, branchName, pullRequest, cweList);
		List<SecurityIssue> criticalList = getCweVulnerabilitiesBySeverity(resourceKey, "CRITICAL",
				client, branchName, pullRequest, cweList);
		List<SecurityIssue> majorList = getCweVulnerabilitiesBySeverity(resourceKey, "MAJOR", client,
				branchName, pullRequest, cweList);
		List<SecurityIssue> minorList = getCweVulnerabilitiesBySeverity(resourceKey, "MINOR", client,
				branchName, pullRequest, cweList);
		List<SecurityIssue> infoList = getCweVulnerabilitiesBySeverity(resourceKey, "INFO", client,
				branchName, pullRequest, cweList);
		List<SecurityIssue> allIssuesList = new ArrayList<>();

		allIssuesList.addAll(blockerList);
		allIssuesList.addAll(criticalList);
		allIssuesList.addAll(majorList);
		allIssuesList.addAll(minorList);
		allIssuesList.addAll(infoList);

		return SecurityPluginUtils.sortSecurityIssueBySeverityAndCount(allIssuesList);
	}

	public static List<String> filterParameterListToMetricKeys(Map<String, String[]> parameters) {
		// Only the first "metricKeys" value is used. When the parameter is absent, splitting ""
		// yields a one-element list holding an empty string, not an empty list.
		List<String> metricKeyList = Arrays
				.asList(parameters.getOrDefault("metricKeys", new String[] { "" })[0].split(","));
		// When the check passes, the fixed-size list from Arrays.asList is replaced by an empty
		// modifiable one.
		if (SecurityPluginUtils.checkMetricKeyListValue(ALL_METRIC_LIST, metricKeyList)) {
			metricKeyList = new ArrayList<>();
		}
		return metricKeyList;
	}

	public static List<String> getMetricList() {
		return ALL_METRIC_LIST;
	}

	public static Long getIssueCount(List<SecurityIssue> issueList) {
		Long issueCount = 0L;

		// A null list counts as zero issues.
		if (issueList != null) {
			for (SecurityIssue issue : issueList) {
				issueCount = issueCount + issue.getCount();
			}
		}

		return issueCount;
	}

	public static Map<String, String> getTupleMetricAndSeverity() {
		Map<String, String> metricAndSeverityMap = new HashMap<>();

		// This maps each of the five severity metric keys to its severity name, for example
		// "cweblockerviolations" to "BLOCKER".
		for (String metricKey : METRIC_LIST_VIOLATIONS) {
			if (BLOCKERVIOLATION.equals(metricKey))
				metricAndSeverityMap.put(metricKey, "BLOCKER");
			if (CRITICALVIOLATION.equals(metricKey))
				metricAndSeverityMap.put(metricKey, "CRITICAL");
			if (MAJORVIOLATION.equals(metricKey))
				metricAndSeverityMap.put(metricKey, "MAJOR");
			if (MINORVIOLATION.equals(metricKey))
				metricAndSeverityMap.put(metricKey, "MINOR");
			if (INFOVIOLATION.equals(metricKey))
				metricAndSeverityMap.put(metricKey, "INFO");
		}

		return metricAndSeverityMap;
	}

	/**
	 * Generates 'measure' responses as a result of get resource measures
	 * 
	 * @param params MeasureResponsesParams object containing the necessary data
	 *               for the response
	 * @return MeasureResponse object
	 * @throws SonarQubeException
	 */
	public static MeasureResponse generateMeasureResponse(CWEMeasureResponsesParams params) throws SonarQubeException {
		// Gets required params
		List<String> metricList = params.getMetricList();
		Locale userLocale = params.getUserLocale();
		String branchName = params.getBranch();
		String cweYear = params.getCweYear();
		String pullRequest = params.getPullRequest();
		Configuration configuration = params.getConfiguration();
		WsClient wsClient = params.getWsClient();
		String resource = params.getResource();
		CWEParams cweParams = new CWEParams();

		MeasureResponse response = new MeasureResponse();
		List<MeasureResponseValue> measureValueList = new ArrayList<>();
		// The weights are read from configuration under this property prefix. They must cover the
		// plugin severities used in getSecurityMeasuresMap.
		Map<String, Integer> severityWeightMap = SecurityPluginUtils.getSeverityWeights(configuration,
				"zalrolinSecurity.cweWeight");
		// Gets required data from cwemanagers
		cweParams.setCweYear(cweYear);
		cweParams.setBranchName(branchName);
		// The project and its key list are resolved before the report, because cweParams needs
		// both.
		SonarQubeProject sonarqubeProject = getSonarqubeProject(wsClient, userLocale, resource, branchName);
		List<String> listProjectKey = getProjectKeys(sonarqubeProject);
		cweParams.setSonarQubeProject(sonarqubeProject);
		cweParams.setProjectKeys(listProjectKey);
		// The report is built from cweParams, so year, branch, project and project keys must be
		// set before this call.
		cweParams.setCweReport(getCweReport(wsClient, userLocale, cweParams));

		Map<String, String> measuresMap = CweUtils.getSecurityMeasuresMap(resource, severityWeightMap, userLocale,
				wsClient, pullRequest, cweParams);
		// Base on metricKeys list parameter, only return requested values
		Iterator<Entry<String, String>> iterator = measuresMap.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<String, String> measureValue = iterator.next();

			// Only measures whose key is in metricList reach the response. An empty metricList
			// yields a response with no measures.
			if (metricList.contains(measureValue.getKey())) {
				MeasureResponseValue responseValue = new MeasureResponseValue();
				responseValue.setKey(measureValue.getKey());
				responseValue.setValue(measureValue.getValue());
				measureValueList.add(responseValue);
			}
		}

		response.setMeasures(measureValueList);

		return response;
	}

	/**
	 * Gets a set of values related to security measures, building the CWE report of the given year
	 * first
	 */
	public static Map<String, String> getSecurityMeasuresMap(String resource, Map<String, Integer> severityMap,
			Locale userLocale, WsClient wsClient, String branchName, String pullRequest, String cweYear) throws SonarQubeException {
		CWEParams cweParams = new CWEParams();
		cweParams.setCweYear(cweYear);
		cweParams.setBranchName(branchName);
		SonarQubeProject sonarqubeProject = getSonarqubeProject(wsClient, userLocale, resource, branchName);
		cweParams.setSonarQubeProject(sonarqubeProject);
		cweParams.setProjectKeys(getProjectKeys(sonarqubeProject));
		cweParams.setCweReport(getCweReport(wsClient, userLocale, cweParams));
		return getSecurityMeasuresMap(resource, severityMap, userLocale, wsClient, pullRequest, cweParams);
	}

	/**
	 * Gets a set of values related to security measures
	 */
	public static Map<String, String> getSecurityMeasuresMap(String resource, Map<String, Integer> severityMap,
			Locale userLocale, WsClient wsClient, String pullRequest, CWEParams cweParams) throws SonarQubeException {
		LOG.debug("Getting cwe security measures map for resource key ({})", resource);
		Map<String, String> measureMap = new HashMap<>();
		String branchName = cweParams.getBranchName();
		LOG.debug("Getting values");
		// Obtain measure value for various violations
		Map<String, String> measuresMap = SonarQubeManagerFactory.createSonarQubeMeasureManager(wsClient, userLocale)
				.getMeasuresMapWithoutFormat(resource, branchName, pullRequest, ParamUtils.CORE_METRIC_LIST);
		LOG.debug("Measures values obtained...");
		// Get the project violations by severity
		LOG.debug("Calculate total measures values by severity...");
		// Metrics absent from the response count as "0". Present values must be plain integer
		// text, because Integer.parseInt throws on text such as "12.5".
		int blockIssues = Integer.parseInt(measuresMap.getOrDefault("blocker_violations", "0"));
		int criticalIssues = Integer.parseInt(measuresMap.getOrDefault("critical_violations", "0"));
		int majorIssues = Integer.parseInt(measuresMap.getOrDefault("major_violations", "0"));
		int minorIssues = Integer.parseInt(measuresMap.getOrDefault("minor_violations", "0"));
		int infoIssues = Integer.parseInt(measuresMap.getOrDefault("info_violations", "0"));
		// Technical debt and violations by severity from the CWE report
		CweReport cweReport = cweParams.getCweReport();
		// Technical debt comes from the CWE report, not from the core measures.
		measureMap.put(CWE_TECHNICAL_DEBT, WorkDuration.create(cweReport.getDebt()).encode(8));
		measureMap.put(CWE_RATING, cweReport.getCweRating());

		Map<String, Long> issuesBySeverity = calculateTotalIssuesBySeverity(cweReport);
		measureMap.put(BLOCKERVIOLATION, FormatUtils.getNumber(userLocale).format(issuesBySeverity.get("BLOCKER")));
		measureMap.put(CRITICALVIOLATION, FormatUtils.getNumber(userLocale).format(issuesBySeverity.get("CRITICAL")));
		measureMap.put(MAJORVIOLATION, FormatUtils.getNumber(userLocale).format(issuesBySeverity.get("MAJOR")));
		measureMap.put(MINORVIOLATION, FormatUtils.getNumber(userLocale).format(issuesBySeverity.get("MINOR")));
		measureMap.put(INFOVIOLATION, FormatUtils.getNumber(userLocale).format(issuesBySeverity.get("INFO")));

		// This sums every value in the map, including any severity key beyond the five seeded
		// ones. So the total can exceed the sum of the five per-severity measures.
		long numberTotalIssues = issuesBySeverity.values().stream().mapToLong(Long::valueOf).sum();
		measureMap.put(CWE_VIOLATIONS, FormatUtils.getNumber(userLocale).format(numberTotalIssues));

		LOG.debug("Calculate total measure values finished");
		// Calculate CWE Weight
		double cweWeight = 0D;

		// Every severity in SEVERITY_LIST must be a key of issuesBySeverity.
		// calculateTotalIssuesBySeverity guarantees that only for BLOCKER, CRITICAL, MAJOR, MINOR
		// and INFO.
		for (String severity : ParamUtils.SEVERITY_LIST) {
			double computeIssue = issuesBySeverity.get(severity).doubleValue();
			// Each severity count is multiplied by the weight of its mapped plugin severity. For
			// example, 2 BLOCKER issues weighted 10 plus 3 MAJOR issues weighted 2 give 26.
			cweWeight += computeIssue * severityMap
					.get(SecurityPluginUtils.parseSonarQubeSeverity2SecurityPluginSeverity(severity)).doubleValue();
		}

		measureMap.put(CWE_WEIGHT, FormatUtils.getNumber(userLocale).format(cweWeight));
		LOG.debug("Calculate CWE Weight finish...");
		// Calculate total issues weight
		LOG.debug("Calculate CWE total issues weight");
		// These five keys must be in severityMap. A missing key makes the unboxing multiplication
		// throw a NullPointerException. The counts here come from the core metrics for all issues,
		// not from the CWE report.
		Integer severeIssueWeight = blockIssues * severityMap.get("SEVERE");
		Integer seriousIssueWeight = criticalIssues * severityMap.get("SERIOUS");
		Integer importantIssueWeight = majorIssues * severityMap.get("IMPORTANT");
		Integer appreciableIssueWeight = minorIssues * severityMap.get("APPRECIABLE");
		Integer insignificantIssueWeight = infoIssues * severityMap.get("INSIGNIFICANT");
		int numberIssuesWeight = severeIssueWeight + seriousIssueWeight + importantIssueWeight + appreciableIssueWeight
				+ insignificantIssueWeight;
		// Clamping to 1 keeps the density division below from dividing by zero when no issues or
		// no weights exist. With a CWE weight of 10 and an issue weight of 0, the density becomes
		// 10 / 1 * 100 = 1000.
		numberIssuesWeight = numberIssuesWeight > 0 ? numberIssuesWeight : 1;
		LOG.debug("Calculate total issues weight finish...");
		// Calculate Violations Density
		LOG.debug("Calculate violations density...");
		// Density is the CWE weight as a percentage of the weight of all issues. For example, a CWE
		// weight of 30 over a total issue weight of 120 gives 25.
		final double violationsDensity = cweWeight / numberIssuesWeight * SecurityPluginUtils.PERCENT;
		measureMap.put(CWE_VIOLATIONS_DENSITY, FormatUtils.getNumber(userLocale).format(violationsDensity));
		LOG.debug("Violations density finish...");
		// Calculate Factor Risk
		int numberLineCodeValue = Integer.parseInt(measuresMap.getOrDefault("ncloc", "0"));
		measureMap.put("ncloc", FormatUtils.getNumber(userLocale)
				.format(Integer.parseInt(measuresMap.getOrDefault("ncloc", "0"))));
		LOG.debug("Calculate CWE Factor Risk");
		final double factorRiskValue = SecurityPluginUtils.computeFactorRisk(numberLineCodeValue, cweWeight);
		measureMap.put(CWE_FACTOR_RISK, FormatUtils.getNumber(userLocale).format(factorRiskValue));
		// This keeps an unformatted copy of the factor risk, because the locale-formatted text may
		// use a comma as its decimal separator. CWE_FACTOR_RISK_VALUE is not part of
		// ALL_METRIC_LIST.
		measureMap.put(CWE_FACTOR_RISK_VALUE, Double.toString(factorRiskValue));
		LOG.debug("Calculate Factor Risk finish");

		return measureMap;
	}

	/**
	 * Calculate total issues by severity
	 * 
	 * @param cweReport CWE report
	 * @return issue count per severity
	 */
	public static Map<String, Long> calculateTotalIssuesBySeverity(CweReport cweReport) {
		Map<String, Long> performedIssuesBySeverity = new HashMap<>();

		// Seeding the five severities with zero means lookups always find a value, even when the
		// report has no CWE categories. Severity keys outside these five are still added by the
		// loop below.
		performedIssuesBySeverity.put("BLOCKER", 0L);
		performedIssuesBySeverity.put("CRITICAL", 0L);
		performedIssuesBySeverity.put("MAJOR", 0L);
		performedIssuesBySeverity.put("MINOR", 0L);
		performedIssuesBySeverity.put("INFO", 0L);

		Iterator<Map<String, Long>> it = cweReport.getIssuesPerCweCategory().iterator();

		while (it.hasNext()) {
			Map<String, Long> map = it.next();
			Set<Entry<String, Long>> set = map.entrySet();
			Iterator<Entry<String, Long>> itMap = set.iterator();
			while (itMap.hasNext()) {
				Entry<String, Long> entrySeverity = itMap.next();
				Long amountIssues = entrySeverity.getValue();
				performedIssuesBySeverity.put(entrySeverity.getKey(),
						performedIssuesBySeverity.getOrDefault(entrySeverity.getKey(), 0L) + amountIssues);
			}
		}

		return performedIssuesBySeverity;
	}

	public static CweReport getCweReport(WsClient wsClient, Locale userLocale, CWEParams cweParams) {
		// Create cwe manager
		CweTop25Manager cweTop25Manager = SecurityManagerFactory.createCweManager(wsClient, userLocale);
		LOG.debug("Getting CWE Report");
		CweReport cweReport = SecurityPluginUtils.getCweReport(cweTop25Manager, cweParams);
		LOG.debug("CWE report obtained OK.");
		return cweReport;
	}

	public static List<String> getProjectKeys(SonarQubeProject sonarqubeProject) {
		List<SonarQubeProject> allProjects = SecurityPluginUtils.getSonarQubeProjectList(sonarqubeProject);

		List<String> listProjectKey = new ArrayList<>();
		allProjects.forEach((SonarQubeProject item) -> {
			listProjectKey.add(item.getKey());
		});

		return listProjectKey;
	}

	public static SonarQubeProject getSonarqubeProject(WsClient wsClient, Locale userLocale, String resource,
			String branchName) throws SonarQubeException {
		return SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, userLocale)
				.getSonarQubeProjectWithBasicInfo(resource, branchName);
	}

	/**
	 * This instance method returns the shared singleton. The constructor is private, so INSTANCE
	 * is the only instance.
	 */
	public CweUtils getInstance() {
		return INSTANCE;
	}

}
