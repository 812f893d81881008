/*
 * Builds an HTML security report for one requested resource and writes it to a SonarQube
 * web-service response. handle reads the resource parameter, picks a locale from Accept-Language
 * and normalizes the server base URL. If the license check passes, it merges the component
 * measures and component info into one map. It renders the report template when the OWASP
 * violations measure is present, and a not-found page when it is absent. If the license check
 * fails, it renders an invalid-license page instead. The report's breakdowns come from a JSON
 * measure, deserialized with Gson, that every helper walks as the same three-level tree of
 * categories, vulnerabilities and rule elements.
 */
package com.zalrolin.sonar.plugins.security;

import com.zalrolin.sonar.plugins.security.api.CategoryElements;
import com.zalrolin.sonar.plugins.security.api.Element;
import com.zalrolin.sonar.plugins.security.api.SecurityElements;
import com.zalrolin.sonar.plugins.security.api.SecurityIssuesMeasure;
import com.zalrolin.sonar.plugins.security.util.SecurityOwaspUtil;
import com.google.gson.Gson;
import com.sonarqube.ws.SonarQubeWSClient;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Locale.LanguageRange;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Holds only the configuration; the report-building helpers are static and share no state, so each
 * request builds its own maps and Velocity engine.
 */
public class SecurityOwaspWebServiceReportHandler implements RequestHandler {

	private static final Logger LOG = Loggers.get(SecurityOwaspWebServiceReportHandler.class);

  /**
   * Lowercase severity names are the column keys of category-breakdown rows, while sortBySeverity
   * and getIssuesPerSeverity match the uppercase names the measure carries.
   */
  public static final String BLOCKER = "blocker";
	public static final String CRITICAL = "critical";
	public static final String MAJOR = "major";
	public static final String MINOR = "minor";
	public static final String INFO = "info";
	public static final String UTF_8 = "UTF-8";
	/**
	 * Keys of each issue-breakdown row; SEVERITY_KEY is also read from vulnerability rows by
	 * sortBySeverity.
	 */
	public static final String SEVERITY_KEY = "severity";
	public static final String RULE_KEY = "rule";
	public static final String CATEGORY_KEY = "category";
	public static final String VULNERABILITY_KEY = "vulnerability";
	public static final String ISSUES_KEY = "issues";
	public static final String DEBT_KEY = "debt";
	public static final String KEY = "key";
	public static final String RESOURCE_PARAM_KEY = "resource";

	private Configuration settings;

	public SecurityOwaspWebServiceReportHandler(Configuration settings) {
		this.settings = settings;
	}

	public void handle(Request request, Response response) throws Exception {
		String resource = request.param(RESOURCE_PARAM_KEY);
		LOG.info("Requested security assessment owasp report for id: " + resource);
		String out = "";

		// This locale drives the measure request and the report's message bundle; the two simple
		// templates use the JVM default locale instead.
		Locale locale = getUserLocaleFromRequest(request);

		String baseUrl = settings.get("sonar.core.serverBaseURL").orElse("http://localhost:9000");
		if (baseUrl == null || "".equals(baseUrl)) {
			baseUrl = "http://localhost:9000";
		} else {
			final String slash = "/";
			if (baseUrl.endsWith(slash)) {
				baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
			}
		}
		LOG.debug("base url: " + baseUrl);

		if (SecurityOwaspUtil.isValidLicense(settings)) {

			SonarQubeWSClient client = new SonarQubeWSClient(request);

			// Component info is merged in afterwards with putAll, so an info entry replaces a
			// measure that has the same key.
			Map<String, String> measureMap = client.getComponentMeasures(baseUrl, resource, SecurityMetrics.getMetricKeys(), locale);
			printMeasuresMap(measureMap);

			Map<String, String> resultMap = client.getComponentInfo(resource);
			measureMap.putAll(resultMap);
			// Whether the violations measure is present decides between the full report and the
			// not-found page; other measures are not checked here.
			if (measureMap.get(SecurityMetrics.OWASP_VIOLATIONS.getKey()) != null) {
				out = renderReportTemplate("/static/templates/securityReport.vm", measureMap, resource, baseUrl, settings, locale);
			} else {
				out = renderSimpleTemplate("/static/templates/measuresNotFound.vm", baseUrl);
			}

		} else {
			out = renderSimpleTemplate("/static/templates/invalidLicense.vm", baseUrl);
		}

		// Output is written once, at the end; any exception thrown earlier leaves handle before
		// anything reaches the response.
		response.stream().output().write(out.getBytes(UTF_8));
		LOG.info("Report finished");
	}

	/**
	 * Creates and initializes a fresh classpath-loading Velocity engine on each call, and gives
	 * the template only the default-locale messages and the base URL.
	 */
	private static String renderSimpleTemplate(String path, String baseUrl) {
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		ve.init();

		Template t = ve.getTemplate(path, UTF_8);

		VelocityContext context = new VelocityContext();
		t.setEncoding(UTF_8);
		context.put("messages", ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity", Locale.getDefault()));
		context.put("baseUrl", baseUrl);

		StringWriter writer = new StringWriter();
		t.merge(context, writer);
		return writer.toString();
	}

	/**
	 * Expects measureMap to hold the rules measure as JSON and the risk-factor measure as text;
	 * the parsed measure feeds every breakdown below.
	 */
	private static String renderReportTemplate(String path, Map<String, String> measureMap, String resource, String baseUrl, Configuration settings, Locale locale) {
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "classpath");
		ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		ve.init();

		Template t = ve.getTemplate(path, UTF_8);

		VelocityContext context = new VelocityContext();
		t.setEncoding(UTF_8);
		context.put("messages", ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity", locale));

		// The resource comes straight from the request parameter, so it is HTML-escaped before the
		// template can print it.
		context.put("resource", escapeHtml(resource));
		context.put("measureKeys", measureMap.keySet());
		context.put("measureMap", measureMap);
		context.put("baseUrl", baseUrl);

		SecurityIssuesMeasure securityIssuesMeasure =
				new Gson().fromJson(measureMap.get(SecurityMetrics.OWASP_TOP10_RULES.getKey()), SecurityIssuesMeasure.class);

		// Vulnerability and issue rows are reordered by severity, while category rows keep the
		// order in which categories were first met.
		ArrayList<Map<String, String>> vulnerabilityBreakdown = sortBySeverity(getVulnerabilityBreakdown(securityIssuesMeasure));
		ArrayList<Map<String, String>> categoryBreakdown = getCategoryBreakdown(securityIssuesMeasure);

		context.put("vulnerabilityBreakdown", vulnerabilityBreakdown);
		context.put("categoryBreakdown", categoryBreakdown);
		context.put("issueBreakdown", sortBySeverity(getIssueBreakdown(securityIssuesMeasure)));
		Map<String, Integer> issuesPerSeverity = getIssuesPerSeverity(securityIssuesMeasure);
		context.put("issuesPerSeverity", issuesPerSeverity);
		context.put("worstSeverity", SecurityOwaspUtil.numberToSeverity(getWorstSeverityValue(issuesPerSeverity)));

		// The percent sign becomes a space, which Double.parseDouble trims away, so "12.5%" parses
		// as 12.5.
		double factorRiskValue = Double.parseDouble(measureMap.get(SecurityMetrics.OWASP_FACTOR_RISK.getKey()).replace('%',' '));
		context.put("riskFactorSeverity",SecurityOwaspUtil.getRiskFactorSeverity(factorRiskValue, settings));
		
		// Putting the Integer class in the context lets the template reach its static methods.
		@SuppressWarnings("rawtypes")
		Class clazz = Integer.class;
		context.put("Integer", clazz);

		StringWriter writer = new StringWriter();
		t.merge(context, writer);
		return writer.toString();
	}

	/**
	 * Each character is replaced at most once, so nothing is escaped twice: "a<b&c" becomes
	 * "a&lt;b&amp;c". Null stays null.
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// The single quote uses a numeric reference, and each character is written once
			// whatever it is.
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Flattens the tree into one row per rule element, and each row carries its category id and
	 * vulnerability name. The key joins plugin and rule key with a colon, so plugin "java" and key
	 * "S2076" give "java:S2076". Values are copied as strings, so nothing is parsed here.
	 */
	private static ArrayList<Map<String, String>> getIssueBreakdown(SecurityIssuesMeasure securityIssuesMeasure) {
		ArrayList<Map<String, String>> issues = new ArrayList<>();

		for (SecurityElements securityElements : securityIssuesMeasure.getElements()) {
			String category = securityElements.getId();
			for (CategoryElements categoryElements : securityElements.getElements()) {
				String vulnerability = categoryElements.getName();
				for (Element element : categoryElements.getElements()) {
					String rule = element.getName();
					String severity = element.getSeverity();
					String violations = element.getViolations();
					String debt = element.getTechdebt();
					String key = element.getPlugin() + ":" + element.getKey();

					LOG.debug("Issue breakdown:");
					LOG.debug("-- Rule:     " + rule);
					LOG.debug("-- Severity: " + severity);
					LOG.debug("-- Issues:   " + violations);
					LOG.debug("-- Debt:     " + debt);
					LOG.debug("-- Key:      " + key);

					Map<String, String> hashBreakdown = new HashMap<>();
					hashBreakdown.put(SEVERITY_KEY, severity);
					hashBreakdown.put(RULE_KEY, rule);
					hashBreakdown.put(CATEGORY_KEY, category);
					hashBreakdown.put(VULNERABILITY_KEY, vulnerability);
					hashBreakdown.put(ISSUES_KEY, violations);
					hashBreakdown.put(DEBT_KEY, debt);
					hashBreakdown.put(KEY, key);

					issues.add(hashBreakdown);
				}
			}
		}

		return issues;

	}

	/**
	 * Builds one row per vulnerability that sums its elements' violations and keeps the highest
	 * severity number, in the scale where getCategoryBreakdown stores blocker at 5 and info at 1.
	 * For example, elements with 2 and 3 violations give count "5". A vulnerability with no
	 * elements keeps severity 0 and count 0.
	 */
	private static ArrayList<Map<String, String>> getVulnerabilityBreakdown(SecurityIssuesMeasure securityIssuesMeasure) {

		ArrayList<Map<String, String>> vulnerabilityList = new ArrayList<>();

		for (SecurityElements securityElements : securityIssuesMeasure.getElements()) {
			for (CategoryElements categoryElements : securityElements.getElements()) {
				String vulnerability = categoryElements.getName();

				Integer severity = 0;
				Integer violations = 0;
				for (Element element : categoryElements.getElements()) {
					// Violation counts must be decimal integers; parseInt throws
					// NumberFormatException otherwise.
					violations = violations + Integer.parseInt(element.getViolations());
					Integer current = SecurityOwaspUtil.severityToNumber(element.getSeverity());
					if (current > severity)
						severity = current;
				}

				Map<String, String> vul = new HashMap<>();
				vul.put(SEVERITY_KEY, SecurityOwaspUtil.numberToSeverity(severity));
				vul.put("name", vulnerability);
				vul.put("count", Integer.toString(violations));
				vulnerabilityList.add(vul);
			}

		}

		return vulnerabilityList;
	}

	/**
	 * Bucket-sorts rows into blocker, critical, major, minor, info order, and each bucket keeps
	 * the rows' original relative order. Rows whose severity is not exactly one of these five
	 * uppercase names are not carried into the result.
	 */
	private static ArrayList<Map<String, String>> sortBySeverity(ArrayList<Map<String, String>> elements) {
		ArrayList<Map<String, String>> blockers = new ArrayList<>();
		ArrayList<Map<String, String>> criticals = new ArrayList<>();
		ArrayList<Map<String, String>> majors = new ArrayList<>();
		ArrayList<Map<String, String>> minors = new ArrayList<>();
		ArrayList<Map<String, String>> infos = new ArrayList<>();

		for (Map<String, String> element : elements) {
			String sev = element.get(SEVERITY_KEY);

			if ("BLOCKER".equals(sev)) {
				blockers.add(element);
			}

			if ("CRITICAL".equals(sev)) {
				criticals.add(element);
			}

			if ("MAJOR".equals(sev)) {
				majors.add(element);
			}

			if ("MINOR".equals(sev)) {
				minors.add(element);
			}

			if ("INFO".equals(sev)) {
				infos.add(element);
			}
		}

		ArrayList<Map<String, String>> sortBySeverity = new ArrayList<>();
		sortBySeverity.addAll(blockers);
		sortBySeverity.addAll(criticals);
		sortBySeverity.addAll(majors);
		sortBySeverity.addAll(minors);
		sortBySeverity.addAll(infos);

		return sortBySeverity;
	}

	/**
	 * Counts violations per severity for each vulnerability, then folds rows with the same
	 * category id into one through addOrCreateCategory. The result has one row per distinct
	 * category, with lowercase severity names as keys.
	 */
	private static ArrayList<Map<String, String>> getCategoryBreakdown(SecurityIssuesMeasure securityIssuesMeasure) {
		ArrayList<Map<String, String>> categoryBreakdown = new ArrayList<>();

		for (SecurityElements securityElements : securityIssuesMeasure.getElements()) {
			String category = securityElements.getId();
			for (CategoryElements categoryElements : securityElements.getElements()) {

				// Six slots so the severity number can index the array directly; slot 0 is filled
				// but never copied into the row.
				Integer[] severityValueIequalIio = { 0, 0, 0, 0, 0, 0 };

				for (Element element : categoryElements.getElements()) {
					Integer index = SecurityOwaspUtil.severityToNumber(element.getSeverity());
					severityValueIequalIio[index] += Integer.parseInt(element.getViolations());
				}

				Map<String, String> entryBr = new HashMap<>();
				entryBr.put("name", category);
				entryBr.put(SecurityOwaspWebServiceReportHandler.BLOCKER, Integer.toString(severityValueIequalIio[5]));
				entryBr.put(SecurityOwaspWebServiceReportHandler.CRITICAL, Integer.toString(severityValueIequalIio[4]));
				entryBr.put(SecurityOwaspWebServiceReportHandler.MAJOR, Integer.toString(severityValueIequalIio[3]));
				entryBr.put(SecurityOwaspWebServiceReportHandler.MINOR, Integer.toString(severityValueIequalIio[2]));
				entryBr.put(SecurityOwaspWebServiceReportHandler.INFO, Integer.toString(severityValueIequalIio[1]));

				addOrCreateCategory(categoryBreakdown, entryBr);
			}
		}

		return categoryBreakdown;
	}

	/**
	 * Finds an existing row with the same name by linear search and adds the new counts into it,
	 * rewriting them as strings. For example, an existing blocker "1" plus a new "2" becomes "3",
	 * and entryBr itself is then discarded. With no match, entryBr is appended as a new row.
	 */
	private static void addOrCreateCategory(ArrayList<Map<String, String>> categoryBreakdown, Map<String, String> entryBr) {
		String name = entryBr.get("name");
		Integer bl = Integer.parseInt(entryBr.get(SecurityOwaspWebServiceReportHandler.BLOCKER));
		Integer cr = Integer.parseInt(entryBr.get(SecurityOwaspWebServiceReportHandler.CRITICAL));
		Integer ma = Integer.parseInt(entryBr.get(SecurityOwaspWebServiceReportHandler.MAJOR));
		Integer mi = Integer.parseInt(entryBr.get(SecurityOwaspWebServiceReportHandler.MINOR));
		Integer in = Integer.parseInt(entryBr.get(SecurityOwaspWebServiceReportHandler.INFO));

		for (Map<String, String> lEntry : categoryBreakdown) {
			if (name.equals(lEntry.get("name"))) {
				bl += Integer.parseInt(lEntry.get(SecurityOwaspWebServiceReportHandler.BLOCKER));
				cr += Integer.parseInt(lEntry.get(SecurityOwaspWebServiceReportHandler.CRITICAL));
				ma += Integer.parseInt(lEntry.get(SecurityOwaspWebServiceReportHandler.MAJOR));
				mi += Integer.parseInt(lEntry.get(SecurityOwaspWebServiceReportHandler.MINOR));
				in += Integer.parseInt(lEntry.get(SecurityOwaspWebServiceReportHandler.INFO));
				lEntry.put(SecurityOwaspWebServiceReportHandler.BLOCKER, Integer.toString(bl));
				lEntry.put(SecurityOwaspWebServiceReportHandler.CRITICAL, Integer.toString(cr));
				lEntry.put(SecurityOwaspWebServiceReportHandler.MAJOR, Integer.toString(ma));
				lEntry.put(SecurityOwaspWebServiceReportHandler.MINOR, Integer.toString(mi));
				lEntry.put(SecurityOwaspWebServiceReportHandler.INFO, Integer.toString(in));
				return;
			}
		}
		categoryBreakdown.add(entryBr);
	}

	/**
	 * Seeds all five uppercase names with zero so that the sums and the debug lines below find a
	 * starting value. Each element's severity must be one of these names, because any other value
	 * finds no starting count to add to.
	 */
	private static Map<String, Integer> getIssuesPerSeverity(SecurityIssuesMeasure securityIssuesMeasure) {
		Map<String, Integer> result = new HashMap<>();
		result.put("BLOCKER", 0);
		result.put("CRITICAL", 0);
		result.put("MAJOR", 0);
		result.put("MINOR", 0);
		result.put("INFO", 0);

		for (SecurityElements securityElements : securityIssuesMeasure.getElements()) {
			for (CategoryElements categoryElements : securityElements.getElements()) {
				for (Element element : categoryElements.getElements()) {
					result.put(element.getSeverity(), result.get(element.getSeverity())
							+ Integer.parseInt(element.getViolations()));
				}
			}
		}

		LOG.debug("BLOCKER SECURITY ISSUES: " + result.get("BLOCKER"));
		LOG.debug("CRITICAL SECURITY ISSUES: " + result.get("CRITICAL"));
		LOG.debug("MAJOR SECURITY ISSUES: " + result.get("MAJOR"));
		LOG.debug("MINOR SECURITY ISSUES: " + result.get("MINOR"));
		LOG.debug("INFO SECURITY ISSUES: " + result.get("INFO"));
		return result;
	}

	/**
	 * Maps the counts to the worst present severity number, checking from blocker downward. Counts
	 * of critical 0 and major 4 give 3, and a map with every count at zero still gives 1.
	 */
	private static Integer getWorstSeverityValue(Map<String, Integer> issuesPerSeverity) {
		if (issuesPerSeverity.get("BLOCKER") > 0)
			return 5;

		if (issuesPerSeverity.get("CRITICAL") > 0)
			return 4;

		if (issuesPerSeverity.get("MAJOR") > 0)
			return 3;

		if (issuesPerSeverity.get("MINOR") > 0)
			return 2;

		return 1;
	}

	/**
	 * Uses only the first range that LanguageRange.parse returns, which orders ranges by
	 * descending weight. For example, "fr-CH, fr;q=0.9, en;q=0.8" yields a fr-CH locale. With no
	 * header, or an empty range list, the JVM default locale is kept, and a malformed header makes
	 * parse throw IllegalArgumentException.
	 */
	private Locale getUserLocaleFromRequest(Request request) {
		String headerName = "Accept-Language";
		Locale locale = Locale.getDefault();
		Optional<String> headerValue = request.header(headerName);

		if (headerValue.isPresent()) {
			LOG.debug(headerName + " header: " + headerValue);
			List<LanguageRange> langRanges = LanguageRange.parse(headerValue.get());
			if (!langRanges.isEmpty()) {
				LanguageRange localeLanguageRange = langRanges.get(0);
				LOG.debug("Locale Language Range: " + localeLanguageRange.getRange());
				locale = Locale.forLanguageTag(localeLanguageRange.getRange());
			}
		}

		LOG.debug("User locale language:  " + locale.getLanguage());
		LOG.debug("User locale country:  " + locale.getCountry());
		LOG.debug("User display language: " + locale.getDisplayLanguage());

		return locale;

	}

	/**
	 * Writes each merged measure key and value at debug level only, and changes nothing in the
	 * map.
	 */
	private void printMeasuresMap(Map<String, String> measureMap) {
		for (Entry<String, String> e : measureMap.entrySet()) {
			LOG.debug("Measure key: " + e.getKey() + " ... Value: " + e.getValue());
		}
	}

}
