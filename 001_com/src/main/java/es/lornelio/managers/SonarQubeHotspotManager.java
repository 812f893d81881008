/*
 * Walks api/hotspots/search page by page through the private search method, which hands each
 * hotspot to a consumer; the public methods differ only in what that consumer does: count per
 * rule, collect keys, or build breakdown rows. For applications and portfolios, projects() expands
 * the target into its member projects, each searched with its own branch.
 * getSecurityHotspotsForRule then makes one api/hotspots/show call per matching hotspot, after all
 * searches finish. Methods returning maps pass a failed search on to the caller; those returning
 * lists or breakdowns log it and continue with the remaining projects.
 */
package es.lornelio.managers;

import es.lornelio.api.SonarQubeApplication;
import es.lornelio.api.SonarQubeHotspotsBreakdown;
import es.lornelio.api.SonarQubeHotspotsPerCategory;
import es.lornelio.api.SonarQubePortfolio;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeHotspotStatus;
import es.lornelio.utils.ParamsUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.hotspots.SearchRequest;
import org.sonarqube.ws.client.hotspots.ShowRequest;

/**
 * Security hotspots (api/hotspots/search, read page by page, and api/hotspots/show). Applications
 * and portfolios are searched through their projects.
 */
public class SonarQubeHotspotManager extends AbstractSonarQubeManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeHotspotManager.class);

	public SonarQubeHotspotManager(final WsClient wsClient) {
		super(wsClient, null);
	}

	public SonarQubeHotspotManager(final String url, final String token) {
		super(url, token, null);
	}

	/**
	 * Rule key to number of hotspots of the project in the status.
	 */
	public Map<String, Long> getAllSecurityHotspots(final String projectKey, final SonarQubeHotspotStatus status)
			throws SonarQubeException {
		Map<String, Long> result = new LinkedHashMap<>();
		// Main branch only, because branch and pull request are null. merge adds 1 per hotspot:
		// rules r1, r1, r2 give {r1=2, r2=1}.
		search(projectKey, null, null, status, hotspot -> result.merge(hotspot.getRuleKey(), 1L, Long::sum));
		return result;
	}

	/**
	 * Rule key to number of hotspots in the status, for a project or for the projects of an
	 * application or portfolio.
	 */
	public Map<String, Long> getSecurityHotspotsByRule(final SonarQubeProject project, final String branch,
			final String pullRequest, final SonarQubeHotspotStatus status) throws SonarQubeException {
		Map<String, Long> result = new LinkedHashMap<>();
		// For an application or portfolio the branch argument is not used; each member's own
		// branchName is, while the pull request goes to every member.
		for (SonarQubeProject searched : projects(project, branch)) {
			search(searched.getKey(), searched.getBranchName(), pullRequest, status,
					hotspot -> result.merge(hotspot.getRuleKey(), 1L, Long::sum));
		}
		return result;
	}

	/**
	 * The details of every hotspot of the rule in the status. Hotspots that cannot be read are left
	 * out (and logged).
	 */
	public List<Hotspots.ShowWsResponse> getSecurityHotspotsForRule(final SonarQubeProject project,
			final String ruleKey, final String branch, final String pullRequest, final SonarQubeHotspotStatus status) {
		List<Hotspots.ShowWsResponse> result = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		for (SonarQubeProject searched : projects(project, branch)) {
			try {
				// Keys are collected first and details fetched afterwards; if a search fails on a
				// later page, keys from its earlier pages are kept.
				search(searched.getKey(), searched.getBranchName(), pullRequest, status, hotspot -> {
					if (ruleKey.equals(hotspot.getRuleKey())) {
						keys.add(hotspot.getKey());
					}
				});
			} catch (SonarQubeException e) {
				LOGGER.error("Hotspots of rule {} could not be read: {}", ruleKey, e.getMessage());
			}
		}
		// One show request per key, so N matching hotspots cost N calls.
		for (String key : keys) {
			try {
				result.add(wsClient.hotspots().show(new ShowRequest().setHotspot(key)));
			} catch (HttpException e) {
				LOGGER.error("Hotspot {} of rule {} could not be read: {}", key, ruleKey, e.getMessage());
			}
		}
		return result;
	}

	public SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(final List<String> keys,
			final SonarQubeHotspotStatus status) {
		return getSonarQubeHotspotsBreakdown(keys, null, null, status);
	}

	public SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(final List<String> keys, final String branch,
			final SonarQubeHotspotStatus status) {
		return getSonarQubeHotspotsBreakdown(keys, branch, null, status);
	}

	/**
	 * The hotspots in the status of each project, grouped by priority and category. A project whose
	 * hotspots cannot be read is left out (and logged).
	 */
	public SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(final List<String> keys, final String branch,
			final String pullRequest, final SonarQubeHotspotStatus status) {
		// Every key is searched with the same branch and pull request.
		SonarQubeHotspotsBreakdown breakdown = new SonarQubeHotspotsBreakdown();
		for (String key : keys) {
			try {
				search(key, branch, pullRequest, status, hotspot -> {
					SonarQubeHotspotsPerCategory row = new SonarQubeHotspotsPerCategory();
					row.setKey(hotspot.getKey());
					row.setComponent(hotspot.getComponent());
					row.setCodeLine(hotspot.getLine());
					row.setMessage(hotspot.getMessage());
					row.setCategory(hotspot.getSecurityCategory());
					row.setPriority(hotspot.getVulnerabilityProbability());
					breakdown.addHotspot(row);
				});
			} catch (SonarQubeException e) {
				LOGGER.error("Hotspots of {} could not be read: {}", key, e.getMessage());
			}
		}
		return breakdown;
	}

	// UTILITY METHODS

	/**
	 * The projects to search: the project itself, or the projects of an application or portfolio.
	 */
	private static List<SonarQubeProject> projects(final SonarQubeProject project, final String branch) {
		// For a plain project, a new SonarQubeProject carries only the key and the branch
		// argument, so no other field of the input is passed on.
		List<SonarQubeProject> result = new ArrayList<>();
		if (project instanceof SonarQubeApplication) {
			result.addAll(((SonarQubeApplication) project).getProjects());
		} else if (project instanceof SonarQubePortfolio) {
			result.addAll(((SonarQubePortfolio) project).getSonarQubeProjectList());
		} else {
			SonarQubeProject searched = new SonarQubeProject();
			searched.setKey(project.getKey());
			searched.setBranchName(branch);
			result.add(searched);
		}
		return result;
	}

	private void search(final String projectKey, final String branch, final String pullRequest,
			final SonarQubeHotspotStatus status, final Consumer<Hotspots.SearchWsResponse.Hotspot> consumer)
			throws SonarQubeException {
		try {
			int page = 1;
			Hotspots.SearchWsResponse response;
			do {
				// The status goes out as its enum constant name; each page asks for PAGE_SIZE
				// (500) hotspots.
				SearchRequest request = new SearchRequest().setProjectKey(projectKey).setStatus(status.name())
						.setP(String.valueOf(page)).setPs(String.valueOf(PAGE_SIZE));
				// A pull request takes precedence; the branch is sent only when no pull request is
				// given.
				if (ParamsUtils.hasValue(pullRequest)) {
					request.setPullRequest(pullRequest);
				} else if (ParamsUtils.hasValue(branch)) {
					request.setBranch(branch);
				}
				response = wsClient.hotspots().search(request);
				response.getHotspotsList().forEach(consumer);
				page++;
			} while (hasNextPage(page - 1, response.getPaging().getTotal()));
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}
}
