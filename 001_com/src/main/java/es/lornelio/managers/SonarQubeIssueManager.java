package es.lornelio.managers;

import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeIssueType;
import es.lornelio.utils.ParamsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.issues.SearchRequest;

/**
 * Open issues (api/issues/search), read page by page (500 a page, at most 10 000 a search).
 */
public class SonarQubeIssueManager extends AbstractSonarQubeManager {

	private static final List<String> ALL_TYPES = Arrays.asList("BUG", "VULNERABILITY", "CODE_SMELL");
	private static final List<String> SEVERITIES = Arrays.asList("BLOCKER", "CRITICAL", "MAJOR", "MINOR", "INFO");

	public SonarQubeIssueManager(final WsClient wsClient, final Locale locale) {
		super(wsClient, locale);
	}

	public SonarQubeIssueManager(final String url, final String token, final Locale locale) {
		super(url, token, locale);
	}

	/**
	 * Breakdown of the open issues of one component. In full, it also keeps the issues and the
	 * rules they belong to.
	 */
	public SonarQubeIssuesBreakdown getIssueBreakdown(final String key, final String branch, final String pullRequest,
			final boolean full) throws SonarQubeException {
		return getIssueBreakdown(Collections.singletonList(key), branch, pullRequest, full, SonarQubeIssueType.ALL);
	}

	public SonarQubeIssuesBreakdown getIssueBreakdown(final List<String> keys, final boolean full)
			throws SonarQubeException {
		return getIssueBreakdown(keys, null, null, full, SonarQubeIssueType.ALL);
	}

	/**
	 * Breakdown of the open issues of several components (each searched on its own), of the given
	 * types; ALL means bugs, vulnerabilities and code smells, no type at all (a hotspots-only
	 * request) means no issues.
	 */
	public SonarQubeIssuesBreakdown getIssueBreakdown(final List<String> keys, final String branch,
			final String pullRequest, final boolean full, final SonarQubeIssueType... types) throws SonarQubeException {
		if (types.length == 0) {
			return new SonarQubeIssuesBreakdown();
		}
		List<String> typeNames = new ArrayList<>();
		for (SonarQubeIssueType type : types) {
			if (SonarQubeIssueType.ALL.equals(type)) {
				typeNames.clear();
				break;
			}
			typeNames.add(type.name());
		}
		List<String> searchTypes = typeNames.isEmpty() ? ALL_TYPES : typeNames;
		SonarQubeIssuesBreakdown breakdown = new SonarQubeIssuesBreakdown();
		for (String key : keys) {
			SearchRequest request = request(key, branch, pullRequest).setTypes(searchTypes);
			if (full) {
				request.setAdditionalFields(Collections.singletonList("rules"));
			}
			search(request, response -> {
				response.getIssuesList().forEach(issue -> breakdown.addIssue(issue, full));
				if (full) {
					response.getRules().getRulesList().forEach(breakdown::addRule);
				}
			});
		}
		return breakdown;
	}

	/**
	 * Rule key to number of open issues (bugs, vulnerabilities and code smells).
	 */
	public Map<String, Long> getIssuesByRule(final String key, final String branch, final String pullRequest)
			throws SonarQubeException {
		Map<String, Long> result = new LinkedHashMap<>();
		search(request(key, branch, pullRequest).setTypes(ALL_TYPES),
				response -> response.getIssuesList().forEach(issue -> result.merge(issue.getRule(), 1L, Long::sum)));
		return result;
	}

	public List<Issues.Issue> getIssuesForRule(final String projectKey, final String ruleKey, final String branch)
			throws SonarQubeException {
		return getIssuesForRule(projectKey, null, ruleKey, branch);
	}

	/**
	 * The open issues of one rule, of one severity when it is given.
	 */
	public List<Issues.Issue> getIssuesForRule(final String projectKey, final String severity, final String ruleKey,
			final String branch) throws SonarQubeException {
		SearchRequest request = request(projectKey, branch, null).setRules(Collections.singletonList(ruleKey));
		if (ParamsUtils.hasValue(severity)) {
			request.setSeverities(Collections.singletonList(severity));
		}
		List<Issues.Issue> result = new ArrayList<>();
		search(request, response -> result.addAll(response.getIssuesList()));
		return result;
	}

	/**
	 * Severity (BLOCKER to INFO) to number of open issues of the type.
	 */
	public Map<String, Long> getIssuesTotalBySeverity(final String type, final String key, final String branch,
			final String pullRequest) throws SonarQubeException {
		Map<String, Long> result = new LinkedHashMap<>();
		SEVERITIES.forEach(severity -> result.put(severity, 0L));
		SearchRequest request = request(key, branch, pullRequest).setTypes(Collections.singletonList(type))
				.setFacets(Collections.singletonList("severities")).setPs("1");
		try {
			for (Common.Facet facet : wsClient.issues().search(request).getFacets().getFacetsList()) {
				facet.getValuesList().forEach(value -> result.put(value.getVal(), value.getCount()));
			}
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
		return result;
	}

	// UTILITY METHODS

	static SearchRequest request(final String key, final String branch, final String pullRequest) {
		SearchRequest request = new SearchRequest().setComponentKeys(Collections.singletonList(key)).setResolved("false");
		if (ParamsUtils.hasValue(pullRequest)) {
			request.setPullRequest(pullRequest);
		} else if (ParamsUtils.hasValue(branch)) {
			request.setBranch(branch);
		}
		return request;
	}

	/**
	 * Hands every page of the search to the consumer.
	 */
	void search(final SearchRequest request, final Consumer<Issues.SearchWsResponse> consumer)
			throws SonarQubeException {
		try {
			int page = 1;
			Issues.SearchWsResponse response;
			do {
				response = wsClient.issues().search(request.setP(String.valueOf(page)).setPs(String.valueOf(PAGE_SIZE)));
				consumer.accept(response);
				page++;
			} while (hasNextPage(page - 1, response.getPaging().getTotal()));
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}
}
