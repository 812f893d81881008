/*
 * Reads single projects, applications and portfolios from a SonarQube server. Most reads go
 * through the private show call, which selects the component by pull request before branch.
 * getSonarQubeProjectWithBasicInfo uses the qualifier to build a plain project, an application
 * with its member projects, or a portfolio with its projects and releasability rating, and then
 * adds branches, main branch and quality gate. toDate reformats server date-times in the manager's
 * locale and returns the raw text when it does not parse. The helper reads log failures and fall
 * back to empty or default values, while most public reads wrap HTTP failures in
 * SonarQubeException.
 */
package es.lornelio.managers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import es.lornelio.api.SonarQubeApplication;
import es.lornelio.api.SonarQubeApplicationQualityGate;
import es.lornelio.api.SonarQubePortfolio;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.api.SonarQubeQualityGate;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.ParamsUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.ProjectPullRequests;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.client.GetRequest;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsResponse;
import org.sonarqube.ws.client.components.ShowRequest;
import org.sonarqube.ws.client.components.TreeRequest;
import org.sonarqube.ws.client.measures.ComponentRequest;
import org.sonarqube.ws.client.projectbranches.ListRequest;
import org.sonarqube.ws.client.qualitygates.GetByProjectRequest;
import org.sonarqube.ws.client.qualitygates.ProjectStatusRequest;

/**
 * Projects, applications and portfolios: their data, branches, pull requests, analysis dates and
 * quality gates. Dates are formatted in the manager's locale.
 */
public class SonarQubeProjectManager extends AbstractSonarQubeManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeProjectManager.class);
	/**
	 * Pattern of server date-times: a date, a T, a time and a numeric zone offset such as +0000.
	 * toDate parses it with SimpleDateFormat.
	 */
	private static final String SERVER_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ssZ";

	public SonarQubeProjectManager(final WsClient wsClient) {
		// Uses English when no locale is given.
		this(wsClient, Locale.ENGLISH);
	}

	public SonarQubeProjectManager(final WsClient wsClient, final Locale locale) {
		super(wsClient, locale);
	}

	public SonarQubeProjectManager(final String url, final String token, final Locale locale) {
		super(url, token, locale);
	}

	/**
	 * The qualifier of a component, or null when it cannot be read.
	 */
	public SonarQubeQualifier getSonarQubeQualifier(final String key) {
		try {
			// Maps the qualifier text from api/components/show to a SonarQubeQualifier. HTTP
			// failures are logged and return null, so callers must check for null.
			return ParamsUtils.getSonarQubeQualifierByResponseQualifier(
					wsClient.components().show(new ShowRequest().setComponent(key)).getComponent().getQualifier());
		} catch (HttpException e) {
			LOGGER.error("Qualifier of {} could not be read: {}", key, e.getMessage());
			return null;
		}
	}

	public SonarQubeProject getSonarQubeProjectWithBasicInfo(final String key, final String branch)
			throws SonarQubeException {
		return getSonarQubeProjectWithBasicInfo(key, branch, null);
	}

	/**
	 * The project, application (SonarQubeApplication) or portfolio (SonarQubePortfolio) with its
	 * name, version, last analysis date, branches, main branch and quality gate.
	 */
	public SonarQubeProject getSonarQubeProjectWithBasicInfo(final String key, final String branch,
			final String pullRequest) throws SonarQubeException {
		// Only this read throws; the later reads of branches, gates, and application or portfolio
		// details only log their failures.
		Components.Component component = show(key, branch, pullRequest);
		SonarQubeQualifier qualifier = ParamsUtils.getSonarQubeQualifierByResponseQualifier(component.getQualifier());
		SonarQubeProject project;
		if (SonarQubeQualifier.APPLICATION.equals(qualifier)) {
			// The application and portfolio subclasses are built first so that the shared fields
			// set below land on them too.
			project = getApplication(key, branch);
		} else if (SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
			project = getPortfolio(key);
		} else {
			project = new SonarQubeProject();
			// For a plain project only the gate definition is read here, and it is null when it
			// cannot be read.
			project.setSonarQubeQualityGate(qualityGate(key));
		}
		project.setKey(component.getKey());
		project.setName(component.getName());
		project.setVersion(component.hasVersion() ? component.getVersion() : null);
		project.setVisibility(component.getVisibility());
		project.setSonarQubeQualifier(qualifier);
		// An empty string rather than null when the component was never analysed, unlike
		// getBasicProjectInformation.
		project.setLastAnalysis(component.hasAnalysisDate() ? toDate(component.getAnalysisDate(), getDateFormat()) : "");
		project.setTagList(component.getTags());
		// Portfolios get an empty branch list and skip the branch lookup.
		if (!SonarQubeQualifier.PORTFOLIO.equals(qualifier)) {
			List<ProjectBranches.Branch> branches = branches(key);
			project.setSonarQubeBranchList(branches);
			project.setMainBranch(getProjectMainBranch(branches));
		} else {
			project.setSonarQubeBranchList(new ArrayList<>());
		}
		// A given branch wins. Otherwise the main branch's name is used, or null when no main
		// branch was found.
		project.setBranchName(ParamsUtils.hasValue(branch) ? branch
				: project.getMainBranch() != null ? project.getMainBranch().getName() : null);
		// The gate status is read for every qualifier except PROJECT, and a failure leaves it
		// unset.
		if (!SonarQubeQualifier.PROJECT.equals(qualifier)) {
			try {
				project.setQualityGate(getProjectStatusResponse(key, branch, pullRequest).getProjectStatus());
			} catch (SonarQubeException e) {
				LOGGER.debug("No quality gate status for {}: {}", key, e.getMessage());
			}
		}
		return project;
	}

	/**
	 * Name, version, last analysis (server date-time) and tags of a project.
	 */
	public SonarQubeProject getBasicProjectInformation(final String key) throws SonarQubeException {
		Components.Component component = show(key, null, null);
		SonarQubeProject project = new SonarQubeProject();
		project.setKey(component.getKey());
		project.setName(component.getName());
		project.setVersion(component.hasVersion() ? component.getVersion() : null);
		// The date is kept as the raw server string and is null when absent, unlike the formatted
		// dates elsewhere.
		project.setLastAnalysis(component.hasAnalysisDate() ? component.getAnalysisDate() : null);
		project.setSonarQubeQualifier(ParamsUtils.getSonarQubeQualifierByResponseQualifier(component.getQualifier()));
		project.setTagList(component.getTags());
		return project;
	}

	/**
	 * Date of the last analysis of the project (branch), in the locale's medium date format; empty
	 * when there is none.
	 */
	public String getProjectAnalysisDate(final String key, final String branch) throws SonarQubeException {
		Components.Component component = show(key, branch, null);
		return component.hasAnalysisDate() ? toDate(component.getAnalysisDate(), getDateFormat()) : "";
	}

	/**
	 * Date and time of the last analysis, in the locale's medium formats; empty when there is none.
	 */
	public String getProjectAnalysisDateFullFormat(final String key, final String branch) throws SonarQubeException {
		Components.Component component = show(key, branch, null);
		return component.hasAnalysisDate()
				? toDate(component.getAnalysisDate(), DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale))
				: "";
	}

	public String getProjectVersion(final String key, final String branch) throws SonarQubeException {
		Components.Component component = show(key, branch, null);
		return component.hasVersion() ? component.getVersion() : "";
	}

	public List<ProjectBranches.Branch> getProjectBranches(final String key) throws SonarQubeException {
		try {
			// The branches are copied into a new ArrayList so callers can change the list.
			return new ArrayList<>(wsClient.projectBranches().list(new ListRequest().setProject(key)).getBranchesList());
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}

	/**
	 * The main branch of the list, or null.
	 */
	public ProjectBranches.Branch getProjectMainBranch(final List<ProjectBranches.Branch> branches) {
		// Returns the first branch flagged as main, in server order. The result is null for an
		// empty list or when no branch is flagged.
		return branches.stream().filter(ProjectBranches.Branch::getIsMain).findFirst().orElse(null);
	}

	public List<ProjectPullRequests.PullRequest> getPullRequestFromProject(final String key) throws SonarQubeException {
		try {
			return new ArrayList<>(wsClient.projectPullRequests()
					.list(new org.sonarqube.ws.client.projectpullrequests.ListRequest().setProject(key)).getPullRequestsList());
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}

	public Qualitygates.ProjectStatusResponse getProjectStatusResponse(final String key, final String branch)
			throws SonarQubeException {
		return getProjectStatusResponse(key, branch, null);
	}

	public Qualitygates.ProjectStatusResponse getProjectStatusResponse(final String key, final String branch,
			final String pullRequest) throws SonarQubeException {
		ProjectStatusRequest request = new ProjectStatusRequest().setProjectKey(key);
		// A pull request takes precedence over a branch. With neither, the request carries only
		// the project key.
		if (ParamsUtils.hasValue(pullRequest)) {
			request.setPullRequest(pullRequest);
		} else if (ParamsUtils.hasValue(branch)) {
			request.setBranch(branch);
		}
		try {
			return wsClient.qualitygates().projectStatus(request);
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}

	/**
	 * The quality gate of a project; the organization is sent where one is given (SonarCloud).
	 */
	public SonarQubeQualityGate getSonarQubeProjectQualityGate(final String key, final String organization)
			throws SonarQubeException {
		SonarQubeQualityGate result = new SonarQubeQualityGate();
		try {
			if (ParamsUtils.hasValue(organization)) {
				// SonarCloud needs the organization, which the sonar-ws request cannot carry.
				try (WsResponse response = wsClient.wsConnector().call(new GetRequest("api/qualitygates/get_by_project")
						.setParam("project", key).setParam("organization", organization)).failIfNotSuccessful()) {
					JsonObject gate = new Gson().fromJson(response.content(), JsonObject.class).getAsJsonObject("qualityGate");
					// id and default are optional in the JSON, while name is read without a check.
					result.setId(gate.has("id") ? gate.get("id").getAsString() : null);
					result.setName(gate.get("name").getAsString());
					result.setDefault(gate.has("default") && gate.get("default").getAsBoolean());
				}
			} else {
				Qualitygates.QualityGate gate = wsClient.qualitygates()
						.getByProject(new GetByProjectRequest().setProject(key)).getQualityGate();
				result.setId(gate.getId());
				result.setName(gate.getName());
				result.setDefault(gate.getDefault());
			}
			return result;
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}

	// UTILITY METHODS

	private Components.Component show(final String key, final String branch, final String pullRequest)
			throws SonarQubeException {
		ShowRequest request = new ShowRequest().setComponent(key);
		// Same precedence as in getProjectStatusResponse: a pull request before a branch.
		if (ParamsUtils.hasValue(pullRequest)) {
			request.setPullRequest(pullRequest);
		} else if (ParamsUtils.hasValue(branch)) {
			request.setBranch(branch);
		}
		try {
			return wsClient.components().show(request).getComponent();
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}

	private List<ProjectBranches.Branch> branches(final String key) {
		try {
			// A failure gives an empty list, so callers cannot tell "no branches" from an error.
			return getProjectBranches(key);
		} catch (SonarQubeException e) {
			LOGGER.debug("No branches for {}: {}", key, e.getMessage());
			return new ArrayList<>();
		}
	}

	private SonarQubeQualityGate qualityGate(final String key) {
		try {
			// No organization is passed, so the gate is read through the sonar-ws request.
			return getSonarQubeProjectQualityGate(key, null);
		} catch (SonarQubeException e) {
			LOGGER.debug("No quality gate for {}: {}", key, e.getMessage());
			return null;
		}
	}

	/**
	 * An application with its projects (api/applications/show) and its quality gate status.
	 */
	private SonarQubeApplication getApplication(final String key, final String branch) {
		SonarQubeApplication application = new SonarQubeApplication();
		List<SonarQubeProject> projects = new ArrayList<>();
		try {
			org.sonarqube.ws.client.applications.ShowRequest request = new org.sonarqube.ws.client.applications.ShowRequest()
					.setApplication(key);
			if (ParamsUtils.hasValue(branch)) {
				request.setBranch(branch);
			}
			// The answer is parsed as JSON. Without a projects array the list stays empty, and a
			// missing name or branch becomes null.
			JsonObject body = new Gson().fromJson(wsClient.applications().show(request), JsonObject.class);
			JsonArray array = body.getAsJsonObject("application").getAsJsonArray("projects");
			if (array != null) {
				for (JsonElement element : array) {
					JsonObject json = element.getAsJsonObject();
					SonarQubeProject project = new SonarQubeProject();
					project.setKey(json.get("key").getAsString());
					project.setName(json.has("name") ? json.get("name").getAsString() : null);
					project.setBranchName(json.has("branch") ? json.get("branch").getAsString() : null);
					// A missing isMain means false.
					project.setMainBranch(json.has("isMain") && json.get("isMain").getAsBoolean());
					project.setSonarQubeQualifier(SonarQubeQualifier.PROJECT);
					projects.add(project);
				}
			}
		} catch (HttpException e) {
			// On failure the application keeps the projects that were read before the error.
			LOGGER.error("Projects of application {} could not be read: {}", key, e.getMessage());
		}
		application.setProjects(projects);
		SonarQubeApplicationQualityGate gate = new SonarQubeApplicationQualityGate();
		try {
			// Status name of the gate for the application (branch); "NONE" when it cannot be read.
			gate.setStatus(getProjectStatusResponse(key, branch).getProjectStatus().getStatus().name());
		} catch (SonarQubeException e) {
			LOGGER.debug("No quality gate status for application {}: {}", key, e.getMessage());
			gate.setStatus("NONE");
		}
		application.setApplicationQualityGate(gate);
		return application;
	}

	/**
	 * A portfolio with its projects (api/components/tree) and its releasability rating.
	 */
	private SonarQubePortfolio getPortfolio(final String key) {
		SonarQubePortfolio portfolio = new SonarQubePortfolio();
		List<SonarQubeProject> projects = new ArrayList<>();
		try {
			int page = 1;
			Components.TreeWsResponse response;
			do {
				// Strategy all reaches every depth below the portfolio, only TRK components are
				// requested, and pages hold PAGE_SIZE components each.
				response = wsClient.components().tree(new TreeRequest().setComponent(key).setStrategy("all")
						.setQualifiers(Collections.singletonList("TRK")).setP(String.valueOf(page)).setPs(String.valueOf(PAGE_SIZE)));
				for (Components.Component component : response.getComponentsList()) {
					SonarQubeProject project = new SonarQubeProject();
					// The refKey, when present, is used as the key instead of the component's own
					// key.
					project.setKey(component.hasRefKey() ? component.getRefKey() : component.getKey());
					project.setName(component.getName());
					project.setSonarQubeQualifier(SonarQubeQualifier.PROJECT);
					projects.add(project);
				}
				page++;
			} while (hasNextPage(page - 1, response.getPaging().getTotal()));
		} catch (HttpException e) {
			LOGGER.error("Projects of portfolio {} could not be read: {}", key, e.getMessage());
		}
		portfolio.setSonarQubeProjectList(projects);
		try {
			// Only the first measure that has a value is used. A value such as "1" is turned into
			// "1.0" before FormatUtils.toRating.
			Measures.ComponentWsResponse measures = wsClient.measures().component(new ComponentRequest().setComponent(key)
					.setMetricKeys(Collections.singletonList("releasability_rating")));
			measures.getComponent().getMeasuresList().stream().filter(Measures.Measure::hasValue).findFirst()
					.ifPresent(m -> portfolio.setReleasabilityRating(
							FormatUtils.toRating(String.valueOf(Double.parseDouble(m.getValue())))));
		} catch (HttpException e) {
			// If the rating cannot be read, it stays unset.
			LOGGER.debug("No releasability rating for {}: {}", key, e.getMessage());
		}
		return portfolio;
	}

	private DateFormat getDateFormat() {
		return FormatUtils.getDate(locale);
	}

	private static String toDate(final String serverDateTime, final DateFormat format) {
		try {
			// A new SimpleDateFormat is built on each call. On a ParseException the input string
			// is returned unchanged.
			return format.format(new SimpleDateFormat(SERVER_DATE_TIME).parse(serverDateTime));
		} catch (ParseException e) {
			return serverDateTime;
		}
	}
}
