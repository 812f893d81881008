/*
 * Gathers figures across many projects of a SonarQube server. Project lists come from
 * api/components/search_projects, read page by page, and feed the key and information lookups.
 * Measures come from api/measures/search in chunks of project keys, or from one call per project
 * when a branch is given, and each requested key gets a map. getOverviewSummary passes those raw
 * measures to summarize. summarize counts rating letters, quality gate statuses and languages,
 * sums the other metrics, and formats the results in the manager's locale. Several public methods
 * log failures and return empty results instead of throwing.
 */
package es.lornelio.managers;

import com.google.gson.Gson;

import es.lornelio.api.SonarQubeComponent;
import es.lornelio.api.SonarQubeOverviewSummary;
import es.lornelio.api.SonarQubeSearchProjectsResponse;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.ParamsUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.client.GetRequest;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsResponse;
import org.sonarqube.ws.client.measures.ComponentRequest;

/**
 * Figures over many projects: their keys, tags, measures, issues and a summary. Project searches
 * go through api/components/search_projects (with the organization on SonarCloud).
 */
public class SonarQubeOverviewManager extends AbstractSonarQubeManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeOverviewManager.class);
	/** Largest number of projects api/measures/search takes at once. */
	private static final int MEASURES_CHUNK = 100;
	/**
	 * Only one page of this size is requested, so at most this many tags come back.
	 */
	private static final int TAGS_PAGE_SIZE = 100;
	/**
	 * The order of this list fixes the order of the rating distributions. Through indexOf it also
	 * gives the weights A=1 to E=5 that averageRating uses.
	 */
	private static final List<String> RATINGS = Arrays.asList("A", "B", "C", "D", "E");
	/**
	 * Gives the order of the size buckets in the size distribution.
	 */
	private static final List<String> SIZES = Arrays.asList("XS", "S", "M", "L", "XL");
	/**
	 * summarize treats the keys ending in _rating, alert_status and ncloc_language_distribution
	 * specially and adds up all the other metrics.
	 */
	private static final List<String> SUMMARY_METRICS = Arrays.asList("bugs", "vulnerabilities", "code_smells",
			"security_hotspots", "ncloc", "lines", "duplicated_lines", "lines_to_cover", "uncovered_lines",
			"conditions_to_cover", "uncovered_conditions", "reliability_rating", "security_rating",
			"security_review_rating", "sqale_rating", "alert_status", "ncloc_language_distribution");

	public SonarQubeOverviewManager(final WsClient wsClient, final Locale locale) throws SonarQubeException {
		super(wsClient, locale);
	}

	public SonarQubeOverviewManager(final String url, final String token, final Locale locale)
			throws SonarQubeException {
		super(url, token, locale);
	}

	public Integer getTotalNumberOfProjects() throws SonarQubeException {
		// Asks for a page of one project and uses only the paging total of the answer.
		return searchProjects(null, null, 1, 1).getPaging().getTotal();
	}

	/**
	 * Keys of every project; empty (and logged) when they cannot be read.
	 */
	public List<String> getAllProjectKeys() {
		try {
			// With a null organization and a null filter, the search covers every project the
			// client can see.
			return projectKeys(null, null);
		} catch (SonarQubeException e) {
			// The error is logged and swallowed, so an empty list can mean either no projects or a
			// failed read.
			LOGGER.error("Project keys could not be read: {}", e.getMessage());
			return new ArrayList<>();
		}
	}

	public List<String> getAllProjectKeys(final String organization) throws SonarQubeException {
		return projectKeys(organization, null);
	}

	/**
	 * Keys of the projects carrying the tag; empty (and logged) when they cannot be read.
	 */
	public List<String> getProjectKeysForTag(final String tag) {
		try {
			// The tag goes into the search_projects filter unchanged: the tag java gives the
			// filter tags IN (java).
			return projectKeys(null, "tags IN (" + tag + ")");
		} catch (SonarQubeException e) {
			LOGGER.error("Projects of tag {} could not be read: {}", tag, e.getMessage());
			return new ArrayList<>();
		}
	}

	/**
	 * The project tags of the server; empty (and logged) when they cannot be read.
	 */
	public List<String> getProjectTags() {
		try {
			// The tags are copied into a new ArrayList so the caller can change the list.
			return new ArrayList<>(wsClient.projectTags()
					.search(new org.sonarqube.ws.client.projecttags.SearchRequest().setPs(String.valueOf(TAGS_PAGE_SIZE)))
					.getTagsList());
		} catch (HttpException e) {
			LOGGER.error("Project tags could not be read: {}", e.getMessage());
			return new ArrayList<>();
		}
	}

	public SonarQubeOverviewSummary getOverviewSummary(final List<String> keys) {
		return getOverviewSummary(keys, null);
	}

	/**
	 * Summary of the projects (of their branch, when one is given). Projects whose measures cannot
	 * be read count as projects without measures.
	 */
	public SonarQubeOverviewSummary getOverviewSummary(final List<String> keys, final String branch) {
		Map<String, Map<String, String>> measures;
		try {
			// If this read fails, totalProjects still counts every key, but nothing is summed for
			// them.
			measures = rawMeasures(keys, branch, SUMMARY_METRICS);
		} catch (SonarQubeException e) {
			LOGGER.error("Measures of the projects could not be read: {}", e.getMessage());
			measures = new HashMap<>();
		}
		// totalProjects is keys.size(), so a duplicated key counts twice there, while rawMeasures
		// keeps one map for it.
		return summarize(keys.size(), measures.values());
	}

	/**
	 * The health rating letter of a set of projects from their quality gate counts ("OK",
	 * "ERROR"): the share of passing projects; "A" when there is none.
	 */
	public String computeHealthRating(final Map<String, Long> okErrorCounts) {
		// A missing status counts as zero, and statuses other than OK and ERROR are ignored. For
		// example, OK 3 and ERROR 1 give 3 × 100 / 4 = 75 in long division, which is passed to
		// FormatUtils.toHealthRating.
		long ok = okErrorCounts.getOrDefault("OK", 0L);
		long total = ok + okErrorCounts.getOrDefault("ERROR", 0L);
		return total == 0 ? "A" : FormatUtils.toHealthRating(ok * 100 / total);
	}

	/**
	 * Rule key to number of open issues of the severity and type, over the projects.
	 */
	public Map<String, Long> getIssues(final List<String> keys, final String severity, final String type)
			throws SonarQubeException {
		Map<String, Long> result = new LinkedHashMap<>();
		// One issue manager serves every key of this call and is built on the same client and
		// locale.
		SonarQubeIssueManager issues = new SonarQubeIssueManager(wsClient, locale);
		for (String key : keys) {
			// Projects are searched one after another. The callback adds one to the issue's rule
			// for each issue of each response it receives, so the counts add up across projects. A
			// failure on any project ends the method with the exception, and the partial counts
			// are lost.
			issues.search(SonarQubeIssueManager.request(key, null, null).setSeverities(Collections.singletonList(severity))
					.setTypes(Collections.singletonList(type)),
					response -> response.getIssuesList().forEach(issue -> result.merge(issue.getRule(), 1L, Long::sum)));
		}
		return result;
	}

	public Map<String, Map<String, String>> getProjectInformation(final List<String> keys) throws SonarQubeException {
		return getProjectInformation(keys, null);
	}

	/**
	 * Project key to a writable map holding "name" and "date" (last analysis, server date-time;
	 * empty when never analysed). Every key gets a map.
	 */
	public Map<String, Map<String, String>> getProjectInformation(final List<String> keys, final String organization)
			throws SonarQubeException {
		Map<String, SonarQubeComponent> components = new HashMap<>();
		// Reads every project of the organization, or of the whole server when the organization is
		// null, and indexes them by key. The search is not limited to the requested keys.
		projects(organization, null).forEach(component -> components.put(component.getKey(), component));
		Map<String, Map<String, String>> result = new LinkedHashMap<>();
		for (String key : keys) {
			SonarQubeComponent component = components.get(key);
			Map<String, String> information = new HashMap<>();
			// A key the search did not return keeps the key itself as its name and gets an empty
			// date.
			information.put("name", component != null ? component.getName() : key);
			information.put("date", component != null && component.getAnalysisDate() != null ? component.getAnalysisDate() : "");
			// Duplicate keys collapse into one entry at the position of their first appearance.
			result.put(key, information);
		}
		return result;
	}

	/**
	 * Project key to metric key to raw value; every key gets a map.
	 */
	public Map<String, Map<String, String>> getProjectMeasures(final List<String> keys, final List<String> metricKeys)
			throws SonarQubeException {
		// No branch is passed, so the measures come from api/measures/search.
		return rawMeasures(keys, null, metricKeys);
	}

	// UTILITY METHODS

	private List<String> projectKeys(final String organization, final String filter) throws SonarQubeException {
		List<String> result = new ArrayList<>();
		projects(organization, filter).forEach(component -> result.add(component.getKey()));
		return result;
	}

	/**
	 * Every project matching the filter, read page by page.
	 */
	private List<SonarQubeComponent> projects(final String organization, final String filter) throws SonarQubeException {
		List<SonarQubeComponent> result = new ArrayList<>();
		int page = 1;
		SonarQubeSearchProjectsResponse response;
		do {
			// Pages start at 1, and a page with a null component list adds nothing. hasNextPage
			// decides whether to read another page, given the pages read so far and the paging
			// total.
			response = searchProjects(organization, filter, page, PAGE_SIZE);
			if (response.getComponents() != null) {
				result.addAll(response.getComponents());
			}
			page++;
		} while (hasNextPage(page - 1, response.getPaging().getTotal()));
		return result;
	}

	/**
	 * One page of api/components/search_projects, read as JSON so that the organization can be sent.
	 */
	private SonarQubeSearchProjectsResponse searchProjects(final String organization, final String filter,
			final int page, final int pageSize) throws SonarQubeException {
		// f=analysisDate asks the server to include each project's last analysis date, which
		// getProjectInformation reads.
		GetRequest request = new GetRequest("api/components/search_projects").setParam("p", page)
				.setParam("ps", pageSize).setParam("f", "analysisDate");
		// The organization and the filter are sent only when ParamsUtils.hasValue accepts them.
		if (ParamsUtils.hasValue(organization)) {
			request.setParam("organization", organization);
		}
		if (ParamsUtils.hasValue(filter)) {
			request.setParam("filter", filter);
		}
		// failIfNotSuccessful turns an unsuccessful answer into an HttpException, which is caught
		// below. The try-with-resources block closes the response.
		try (WsResponse response = wsClient.wsConnector().call(request).failIfNotSuccessful()) {
			return new Gson().fromJson(response.content(), SonarQubeSearchProjectsResponse.class);
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}

	/**
	 * Raw measures of the projects: through api/measures/search, or per project through
	 * api/measures/component when a branch is given.
	 */
	private Map<String, Map<String, String>> rawMeasures(final List<String> keys, final String branch,
			final List<String> metricKeys) throws SonarQubeException {
		Map<String, Map<String, String>> result = new LinkedHashMap<>();
		// Every key gets an empty map first, so a key with no measures still appears. Measures for
		// components outside the keys are dropped below.
		keys.forEach(key -> result.put(key, new HashMap<>()));
		try {
			if (ParamsUtils.hasValue(branch)) {
				for (String key : keys) {
					// With a branch, each key is read by its own api/measures/component call,
					// because the search request here carries no branch.
					for (Measures.Measure measure : wsClient.measures().component(new ComponentRequest().setComponent(key)
							.setBranch(branch).setMetricKeys(metricKeys)).getComponent().getMeasuresList()) {
						// Measures whose hasValue is false are skipped.
						if (measure.hasValue()) {
							result.get(key).put(measure.getMetric(), measure.getValue());
						}
					}
				}
			} else {
				// Keys are sent in slices of MEASURES_CHUNK: 250 keys give calls for 0–99, 100–199
				// and 200–249. subList is a view over keys, so keys must not change during this
				// loop.
				for (int from = 0; from < keys.size(); from += MEASURES_CHUNK) {
					List<String> chunk = keys.subList(from, Math.min(from + MEASURES_CHUNK, keys.size()));
					for (Measures.Measure measure : wsClient.measures().search(
							new org.sonarqube.ws.client.measures.SearchRequest().setProjectKeys(chunk).setMetricKeys(metricKeys))
							.getMeasuresList()) {
						// getComponent holds the key of the project the measure belongs to, and it
						// selects the map to fill.
						if (measure.hasValue() && result.containsKey(measure.getComponent())) {
							result.get(measure.getComponent()).put(measure.getMetric(), measure.getValue());
						}
					}
				}
			}
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
		return result;
	}

	/**
	 * Builds the summary from the raw measures of each project.
	 */
	SonarQubeOverviewSummary summarize(final int totalProjects, final Iterable<Map<String, String>> projects) {
		NumberFormat number = FormatUtils.getNumber(locale);
		SonarQubeOverviewSummary summary = new SonarQubeOverviewSummary();
		summary.setTotalProjects(totalProjects);
		// These maps hold the per-metric totals, the rating-letter counts per name, the gate
		// status counts and the lines per language. All of them are filled in one pass over the
		// projects.
		Map<String, Double> sums = new HashMap<>();
		Map<String, Map<String, Long>> distributions = new HashMap<>();
		Map<String, Long> health = new LinkedHashMap<>();
		// OK and ERROR are seeded with zero, so both always appear first and in that order. Any
		// other status value is added after them when it is met.
		health.put("OK", 0L);
		health.put("ERROR", 0L);
		Map<String, Long> languages = new HashMap<>();
		for (Map<String, String> measures : projects) {
			measures.forEach((metric, value) -> {
				if (metric.endsWith("_rating")) {
					// A value such as "2" is turned through Double into "2.0" before
					// FormatUtils.toRating makes it a letter. Each project adds one to that
					// letter's count.
					count(distributions, metric, FormatUtils.toRating(String.valueOf(Double.parseDouble(value))));
				} else if ("alert_status".equals(metric)) {
					health.merge(value, 1L, Long::sum);
				} else if ("ncloc_language_distribution".equals(metric)) {
					// A value like java=1200;xml=30 adds 1200 lines to java and 30 to xml. An
					// entry that does not split into exactly two parts is skipped.
					for (String entry : value.split(";")) {
						String[] pair = entry.split("=");
						if (pair.length == 2) {
							languages.merge(pair[0], Long.parseLong(pair[1]), Long::sum);
						}
					}
				} else {
					// Every remaining metric must hold a number, because Double.parseDouble throws
					// on anything else.
					sums.merge(metric, Double.parseDouble(value), Double::sum);
				}
			});
			// Coverage is computed per project from the raw strings. A project with nothing to
			// cover gets no coverage letter.
			Double coverage = coverage(measures.get("lines_to_cover"), measures.get("uncovered_lines"),
					measures.get("conditions_to_cover"), measures.get("uncovered_conditions"));
			if (coverage != null) {
				count(distributions, "coverage", FormatUtils.toCoverageRating(coverage));
			}
			// Duplication density needs a positive lines count, and a missing duplicated_lines
			// counts as 0. For example, 50 duplicated lines out of 1000 give 5.0, which is then
			// turned into a duplications letter.
			if (measures.containsKey("lines") && Double.parseDouble(measures.get("lines")) > 0) {
				count(distributions, "duplications", FormatUtils.toDuplicationsRating(
						Double.parseDouble(measures.getOrDefault("duplicated_lines", "0")) * 100 / Double.parseDouble(measures.get("lines"))));
			}
			if (measures.containsKey("ncloc")) {
				// This size letter comes from the project's own ncloc, while setSizeRating below
				// uses the summed ncloc.
				count(distributions, "size", FormatUtils.toSizeRating(Double.parseDouble(measures.get("ncloc"))));
			}
		}
		// Sums are formatted in the locale, and a metric that no project had is shown as a
		// formatted 0.
		Function<String, String> total = metric -> number.format(sums.getOrDefault(metric, 0D));
		summary.setBugs(total.apply("bugs"));
		summary.setVulnerabilities(total.apply("vulnerabilities"));
		summary.setCodeSmells(total.apply("code_smells"));
		summary.setSecurityHotspots(total.apply("security_hotspots"));
		summary.setNcloc(total.apply("ncloc"));
		summary.setSizeRating(FormatUtils.toSizeRating(sums.getOrDefault("ncloc", 0D)));
		// value() turns the summed doubles back into strings so that coverage() can be reused. A
		// metric with no sum becomes null and counts as zero.
		Double coverage = coverage(value(sums, "lines_to_cover"), value(sums, "uncovered_lines"),
				value(sums, "conditions_to_cover"), value(sums, "uncovered_conditions"));
		summary.setCoverage(coverage != null ? number.format(coverage) + "%" : "-");
		double lines = sums.getOrDefault("lines", 0D);
		// With no lines, the density shows "-", while the rating is computed from 0.
		double duplications = lines > 0 ? sums.getOrDefault("duplicated_lines", 0D) * 100 / lines : 0;
		summary.setDuplicationDensity(lines > 0 ? number.format(duplications) + "%" : "-");
		summary.setDuplicationsRating(FormatUtils.toDuplicationsRating(duplications));
		// Each distribution lists every letter with its count, zeros included.
		summary.setReliabilityRatingDistribution(distribution(distributions, "reliability_rating", RATINGS, number));
		summary.setSecurityRatingDistribution(distribution(distributions, "security_rating", RATINGS, number));
		summary.setSecurityReviewRatingDistribution(distribution(distributions, "security_review_rating", RATINGS, number));
		summary.setMaintainabilityRatingDistribution(distribution(distributions, "sqale_rating", RATINGS, number));
		summary.setCoverageRatingDistribution(distribution(distributions, "coverage", RATINGS, number));
		summary.setDuplicationsRatingDistribution(distribution(distributions, "duplications", RATINGS, number));
		summary.setSizeRatingDistribution(distribution(distributions, "size", SIZES, number));
		// averageRating gives "A" when no project had that rating.
		summary.setReliabilityRating(averageRating(distributions.get("reliability_rating")));
		summary.setSecurityRating(averageRating(distributions.get("security_rating")));
		summary.setSecurityReviewRating(averageRating(distributions.get("security_review_rating")));
		summary.setMaintainabilityRating(averageRating(distributions.get("sqale_rating")));
		Map<String, String> healthDistribution = new LinkedHashMap<>();
		health.forEach((status, count) -> healthDistribution.put(status, String.valueOf(count)));
		summary.setHealthRatingDistribution(healthDistribution);
		// The health letter comes from the summed gate counts. Statuses other than OK and ERROR
		// appear in the distribution but do not affect the letter.
		summary.setHealthRating(computeHealthRating(health));
		Map<String, String> languageDistribution = new LinkedHashMap<>();
		languages.forEach((language, lines1) -> languageDistribution.put(language, number.format(lines1)));
		summary.setLanguageDistribution(languageDistribution);
		return summary;
	}

	/**
	 * String.valueOf of a double gives text such as 120.0, which parse reads back.
	 */
	private static String value(final Map<String, Double> sums, final String metric) {
		return sums.containsKey(metric) ? String.valueOf(sums.get(metric)) : null;
	}

	/**
	 * Coverage percentage of lines and conditions together, or null when there is nothing to cover.
	 */
	private static Double coverage(final String linesToCover, final String uncoveredLines,
			final String conditionsToCover, final String uncoveredConditions) {
		double toCover = parse(linesToCover) + parse(conditionsToCover);
		// Lines and conditions are pooled. For example, 80 lines and 20 conditions with 10 and 5
		// uncovered give (100 − 15) × 100 / 100 = 85.0. The result is null when there is nothing
		// to cover, whatever the uncovered counts are.
		return toCover > 0 ? (toCover - parse(uncoveredLines) - parse(uncoveredConditions)) * 100 / toCover : null;
	}

	private static double parse(final String value) {
		// A missing value counts as zero.
		return value == null ? 0 : Double.parseDouble(value);
	}

	private static void count(final Map<String, Map<String, Long>> distributions, final String name, final String letter) {
		// Creates the map for a name on first use and then adds one to the letter.
		distributions.computeIfAbsent(name, k -> new HashMap<>()).merge(letter, 1L, Long::sum);
	}

	private static Map<String, String> distribution(final Map<String, Map<String, Long>> distributions,
			final String name, final List<String> letters, final NumberFormat number) {
		Map<String, String> result = new LinkedHashMap<>();
		Map<String, Long> counts = distributions.getOrDefault(name, Collections.emptyMap());
		// The result keeps the order of letters and includes each one, with 0 for letters never
		// counted.
		letters.forEach(letter -> result.put(letter, number.format(counts.getOrDefault(letter, 0L))));
		return result;
	}

	/**
	 * The letter of the mean rating (A = 1 ... E = 5), rounded; "A" when no project has one.
	 */
	private static String averageRating(final Map<String, Long> counts) {
		if (counts == null || counts.isEmpty()) {
			return "A";
		}
		long weighted = 0;
		long projects = 0;
		for (Map.Entry<String, Long> entry : counts.entrySet()) {
			// For example, A twice and C once give (1 × 2 + 3 × 1) / 3 ≈ 1.67, which rounds to 2
			// and is passed to FormatUtils.toRating.
			weighted += (RATINGS.indexOf(entry.getKey()) + 1) * entry.getValue();
			projects += entry.getValue();
		}
		return FormatUtils.toRating(Math.round((double) weighted / projects));
	}
}
