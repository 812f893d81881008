/*
 * Turns a FilterTableParams into one api/projects/search request, setting each filter only when it
 * has a value, and maps the components in the answer to SonarQubeBasicProject rows. The "analysed
 * after" filter runs locally over the returned page, after the server has applied the others. HTTP
 * failures reach the caller as SonarQubeException through ExceptionUtils.
 */
package es.lornelio.managers;

import com.zalrolin.sonar.plugins.controlcenter.model.FilterTableParams;

import es.lornelio.api.SearchSonarQubeBasicProjectResponse;
import es.lornelio.api.SonarQubeBasicProject;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.ParamsUtils;

import java.util.ArrayList;
import java.util.List;

import org.sonarqube.ws.Projects;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.projects.SearchRequest;

/**
 * Project administration searches (api/projects/search, needs the Administer System permission).
 */
public class SonarQubeAdminManager extends AbstractSonarQubeManager {

	/**
	 * The locale is null: nothing in this manager formats values.
	 */
	public SonarQubeAdminManager(final WsClient wsClient) {
		super(wsClient, null);
	}

	public SonarQubeAdminManager(final String url, final String token) {
		super(url, token, null);
	}

	/**
	 * One page of the projects matching the filter. The server has no "analysed after" filter, so
	 * that one is applied to the page here (projects never analysed do not pass it).
	 */
	public SearchSonarQubeBasicProjectResponse searchSonarQubeBasicProjectByFilter(final FilterTableParams params)
			throws SonarQubeException {
		SearchRequest request = new SearchRequest();
		if (ParamsUtils.hasValue(params.getFilter())) {
			request.setQ(params.getFilter());
		}
		if (params.getQualifier() != null && !params.getQualifier().isEmpty()) {
			request.setQualifiers(params.getQualifier());
		}
		// "all" means no visibility filter, so the parameter is left off instead of being sent.
		if (ParamsUtils.hasValue(params.getVisibility()) && !"all".equals(params.getVisibility())) {
			request.setVisibility(params.getVisibility());
		}
		if (ParamsUtils.hasValue(params.getLastAnalysisBefore())) {
			request.setAnalyzedBefore(params.getLastAnalysisBefore());
		}
		if (ParamsUtils.hasValue(params.getOnlyProvisioned())) {
			request.setOnProvisionedOnly(params.getOnlyProvisioned());
		}
		// When page or page size has no value, the server's defaults apply.
		if (ParamsUtils.hasValue(params.getPage())) {
			request.setP(params.getPage());
		}
		if (ParamsUtils.hasValue(params.getPageSize())) {
			request.setPs(params.getPageSize());
		}
		try {
			Projects.SearchWsResponse response = wsClient.projects().search(request);
			List<SonarQubeBasicProject> projects = new ArrayList<>();
			for (Projects.SearchWsResponse.Component component : response.getComponentsList()) {
				String lastAnalysis = component.hasLastAnalysisDate() ? component.getLastAnalysisDate() : null;
				// The first ten characters of the date are its yyyy-MM-dd part, which sorts as
				// text in date order; a project analysed on the bound day gives compareTo 0 and is
				// kept.
				if (ParamsUtils.hasValue(params.getLastAnalysisAfter())
						&& (lastAnalysis == null || lastAnalysis.substring(0, 10).compareTo(params.getLastAnalysisAfter()) < 0)) {
					continue;
				}
				SonarQubeBasicProject project = new SonarQubeBasicProject();
				project.setKey(component.getKey());
				project.setName(component.getName());
				// A project never analysed gets an empty string here, not null.
				project.setLastAnalysis(lastAnalysis == null ? "" : lastAnalysis);
				project.setQualifier(component.getQualifier());
				project.setVisibility(component.getVisibility());
				projects.add(project);
			}
			SearchSonarQubeBasicProjectResponse result = new SearchSonarQubeBasicProjectResponse();
			// This total counts the server's matches before the local date filter, so it can be
			// larger than the list; the long is narrowed to int.
			result.setTotal((int) response.getPaging().getTotal());
			result.setSonarQubeBasicProjectList(projects);
			return result;
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}
}
