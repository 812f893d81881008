/*
 * Turns project-management requests into view data for the Velocity pages. Request parameters
 * become a FilterTableParams with defaults, which getProjectsParam uses to search projects: one
 * server page, or, when a sort is set, up to 10000 projects sorted and sliced in memory. It then
 * builds pagination links, drops projects the caller cannot show, and adds tags and formatted
 * last-analysis dates. When sorting it overwrites page and page size on the filter it receives. It
 * stores instance language names in the shared cache once. The other helpers resolve component key
 * lists and add up line counts per language.
 */
package com.zalrolin.sonar.plugins.controlcenter.utils;

import com.zalrolin.sonar.plugins.controlcenter.cache.ZalrolinCacheManager;
import com.zalrolin.sonar.plugins.controlcenter.model.FilterTableParams;
import com.zalrolin.sonar.plugins.controlcenter.model.PaginationPage;

import es.lornelio.api.SearchSonarQubeBasicProjectResponse;
import es.lornelio.api.SonarQubeBasicProject;
import es.lornelio.api.SonarQubeLanguage;
import es.lornelio.api.SonarQubeMetric;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeAdminManager;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.FormatUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.components.ShowRequest;

/**
 * Utility class for handling project management operations.
 * Provides static methods to extract and process filter parameters, fetch project data,
 * and compute line and language distribution metrics.
 */
public class ProjectManagementUtils {

	private static final Logger LOG = Loggers.get(ProjectManagementUtils.class);

	private ProjectManagementUtils() {
	}


	/**
	 * Extracts filter parameters from the request parameters into a new FilterTableParams object.
	 * Handles missing values by applying defaults.
	 *
	 * @param requestParams The map of request parameters.
	 * @return FilterTableParams object with populated values.
	 */
	public static FilterTableParams getFilterParamsFromRequest(Map<String, String[]> requestParams) {
		// Each parameter takes the first value of its array, and a missing key falls back to the
		// default shown; for example, no 'ps' gives page size "50" and no 'p' gives page "1".
		// Values stay strings and are not checked here, so a non-numeric page or size only fails
		// when getProjectsParam parses it.
		String qualifier = requestParams.getOrDefault("qualifier", new String[]{"TRK"})[0];
		String visibility = requestParams.getOrDefault("visibility", new String[]{"all"})[0];
		String lastAnalysisBefore = requestParams.getOrDefault("lastAnalysisBefore", new String[]{""})[0];
		String lastAnalysisAfter = requestParams.getOrDefault("lastAnalysisAfter", new String[]{""})[0];
		String onlyProvisioned = requestParams.getOrDefault("onlyProvisioned", new String[]{"false"})[0];
		String filter = requestParams.getOrDefault("filter", new String[]{""})[0];
		String page = requestParams.getOrDefault("p", new String[]{"1"})[0];
		String pageSize = requestParams.getOrDefault("ps", new String[]{"50"})[0];
		String sort = requestParams.getOrDefault("sort", new String[]{""})[0];
		String order = requestParams.getOrDefault("order", new String[]{""})[0];

		FilterTableParams filterTableParams = new FilterTableParams();
		filterTableParams.setQualifier(Collections.singletonList(qualifier));
		filterTableParams.setVisibility(visibility);
		filterTableParams.setLastAnalysisBefore(lastAnalysisBefore);
		filterTableParams.setLastAnalysisAfter(lastAnalysisAfter);
		filterTableParams.setOnlyProvisioned(onlyProvisioned);
		filterTableParams.setFilter(filter);
		filterTableParams.setPage(page);
		filterTableParams.setPageSize(pageSize);
		filterTableParams.setSort(sort);
		filterTableParams.setOrder(order);
		return filterTableParams;
	}

	/**
	 * Returns an empty list when 'componentKeys' is absent or empty, and the comma-split keys
	 * otherwise. When it is 'all' and the qualifier maps to a project, it returns every project
	 * key the caller can show.
	 */
	public static List<String> getComponentKeysParamFromRequest(Map<String, String[]> requestParams, WsClient localClient) throws SonarQubeException {
		String componentKeysParam = requestParams.getOrDefault("componentKeys", new String[]{""})[0];
		String qualifier = requestParams.getOrDefault("qualifier", new String[]{""})[0];

		if (componentKeysParam.isEmpty()) {
			return new ArrayList<>();
		}

		SonarQubeQualifier sonarQubeQualifier = es.lornelio.utils.ParamsUtils.getSonarQubeQualifierByResponseQualifier(qualifier);
		// 'all' is expanded only for the project qualifier; for any other qualifier it falls
		// through and comes back as the one-element list ["all"].
		if ("all".equals(componentKeysParam) && SonarQubeQualifier.PROJECT.equals(sonarQubeQualifier)) {
			int pageSize = 500;
			FilterTableParams filterTableParams = new FilterTableParams();
			filterTableParams.setPageSize(String.valueOf(pageSize));
			filterTableParams.setPage("1");

			List<String> allProjectKeys = new ArrayList<>();
			SonarQubeAdminManager sonarQubeAdminManager = SonarQubeManagerFactory.createSonarQubeAdminManager(localClient);
			SearchSonarQubeBasicProjectResponse allProjects = sonarQubeAdminManager.searchSonarQubeBasicProjectByFilter(filterTableParams);
			allProjects.getSonarQubeBasicProjectList().forEach(project -> {
				allProjectKeys.add(project.getKey());
			});
			if (allProjects.getTotal() > pageSize) {
				// The page count is capped at 10000 / 500 = 20, so at most 10000 keys are
				// collected. For example, a total of 1201 gives ceil(2.402) = 3 pages, so the loop
				// fetches pages 2 and 3.
				final double pages = Math.min(Math.ceil(allProjects.getTotal() / (double) pageSize), 10000 / (double) pageSize);
				for (int p = 2; p <= pages; p++) {
					// The same filter object is reused between calls, with only its page changing.
					filterTableParams.setPage(String.valueOf(p));
					allProjects = sonarQubeAdminManager.searchSonarQubeBasicProjectByFilter(filterTableParams);
					allProjects.getSonarQubeBasicProjectList().forEach(project -> {
						allProjectKeys.add(project.getKey());
					});
				}
			}

			final List<String> allComponentKeys = new ArrayList<>();
			// A key is kept only if a show call for it succeeds. Any exception drops the key with
			// a warning, so the result can be shorter than the search total.
			allProjectKeys.forEach(key -> {
				try {
					localClient.components().show(new ShowRequest().setComponent(key));
					allComponentKeys.add(key);
				} catch (Exception e) {
					LOG.warn("We have not access to component key -> {}", key);
				}
			});
			return allComponentKeys;
		}
		// String.split keeps inner empty pieces and drops trailing ones; for example, "a,,b,"
		// gives [a, "", b].
		return new ArrayList<>(Arrays.asList(componentKeysParam.split(",")));
	}

	/**
	 * Fetches and processes project data to create a map of parameters for the view.
	 * Includes pagination, sorting, projects, tags and last analysis dates.
	 *
	 * @param localClient       The SonarQube API client.
	 * @param userLocale        Locale for internationalization.
	 * @param publicRootUrl     Public root URL for links.
	 * @param filterTableParams Parameters for filtering and sorting.
	 * @return Map of view parameters.
	 */
	public static Map<String, Object> getProjectsParam(WsClient localClient, Locale userLocale, String publicRootUrl, FilterTableParams filterTableParams) {
		// Starts from the banner and i18n entries shared by every page. On a SonarQubeException
		// the catch logs it, and the map is returned with only the keys set before the failure.
		Map<String, Object> projectsParam = new HashMap<>(TemplateUtils.getRequiredParams(userLocale));
		projectsParam.put("baseUrl", publicRootUrl);
		try {
			// The key-to-name map of instance languages is built only while the shared cache lacks
			// the entry. This method stores it but never reads it back.
			if (!ZalrolinCacheManager.getCacheInstance().containsProperty("INSTANCE_LANGUAGE_MAP")) {
				List<SonarQubeLanguage> instanceLanguages = SonarQubeManagerFactory.createSonarQubeLanguageManager(localClient).getInstanceLanguages();
				HashMap<String, String> temporalMap = new HashMap<>();
				instanceLanguages.forEach(lang -> temporalMap.put(lang.getKey(), lang.getName()));
				ZalrolinCacheManager.getCacheInstance().add("INSTANCE_LANGUAGE_MAP", temporalMap);
			}
			projectsParam.put("instanceTags", SonarQubeManagerFactory.createSonarQubeTagManager(localClient).getAllTags());
			SonarQubeAdminManager sonarQubeAdminManager = SonarQubeManagerFactory.createSonarQubeAdminManager(localClient);
			// The bounds are computed before the sort branch overwrites page and page size on the
			// filter object. For example, page 3 with size 50 gives to = 150 and from = 101.
			int page = Integer.parseInt(filterTableParams.getPage());
			double pageSize = Double.parseDouble(filterTableParams.getPageSize());
			int to = (int) (page * pageSize);
			int from = (int) (to - pageSize) + 1;

			List<SonarQubeBasicProject> allProjects = new ArrayList<>();
			SearchSonarQubeBasicProjectResponse searchSonarQubeBasicProjectResponse;
			// With a sort set, ordering happens here rather than in the search. All projects are
			// fetched 500 at a time, sorted, and the requested page is sliced out. Afterwards the
			// caller's filter object holds page size "500" and the last fetched page, not the
			// requested values.
			if (ParamsUtils.hasValue(filterTableParams.getSort())) {
				filterTableParams.setPage("1");
				filterTableParams.setPageSize("500");
				searchSonarQubeBasicProjectResponse = sonarQubeAdminManager.searchSonarQubeBasicProjectByFilter(filterTableParams);
				List<SonarQubeBasicProject> fetchedProjects = new ArrayList<>(searchSonarQubeBasicProjectResponse.getSonarQubeBasicProjectList());
				// For example, a total of 1234 gives ceil(2.468) = 3 pages; any total above 10000
				// is capped at 20 pages.
				final double pages = Math.min(Math.ceil(searchSonarQubeBasicProjectResponse.getTotal() / 500D), 20D);
				for (int p = 2; p <= pages; p++) {
					filterTableParams.setPage(String.valueOf(p));
					searchSonarQubeBasicProjectResponse = sonarQubeAdminManager.searchSonarQubeBasicProjectByFilter(filterTableParams);
					fetchedProjects.addAll(searchSonarQubeBasicProjectResponse.getSonarQubeBasicProjectList());
				}

				Comparator<SonarQubeBasicProject> sonarQubeBasicProjectComparator;
				// 'name' and 'key' sort case-insensitively in the user's locale. Any other sort
				// value compares the last-analysis strings in natural order.
				if ("name".equals(filterTableParams.getSort())) {
					sonarQubeBasicProjectComparator = Comparator.comparing(p -> p.getName().toLowerCase(userLocale));
				} else if ("key".equals(filterTableParams.getSort())) {
					sonarQubeBasicProjectComparator = Comparator.comparing(p -> p.getKey().toLowerCase(userLocale));
				} else {
					sonarQubeBasicProjectComparator = Comparator.comparing(SonarQubeBasicProject::getLastAnalysis);
				}
				// Only the exact value 'asc' keeps ascending order; an empty or any other order
				// sorts descending.
				if (!"asc".equals(filterTableParams.getOrder())) {
					sonarQubeBasicProjectComparator = sonarQubeBasicProjectComparator.reversed();
				}

				List<SonarQubeBasicProject> sonarQubeBasicProjectList = fetchedProjects.stream()
						.sorted(sonarQubeBasicProjectComparator)
						.collect(Collectors.toList());

				// Both start and end are clipped to the list size, so a page starting beyond
				// the fetched projects is empty.
				List<SonarQubeBasicProject> toShow = sonarQubeBasicProjectList.subList(Math.min(from - 1, sonarQubeBasicProjectList.size()), (int) Math.min((from - 1) + pageSize, sonarQubeBasicProjectList.size()));

				// For example, from 101 with size 50 and 120 fetched projects slices indices 100
				// to 120, so 20 projects are shown.
				allProjects.addAll(toShow);

			} else {
				// Without a sort, the search returns the requested page itself, using the original
				// page and size.
				searchSonarQubeBasicProjectResponse = sonarQubeAdminManager.searchSonarQubeBasicProjectByFilter(filterTableParams);
				allProjects = searchSonarQubeBasicProjectResponse.getSonarQubeBasicProjectList();
			}

			int totalProjects = searchSonarQubeBasicProjectResponse.getTotal();
			// Links are capped at 10000 / pageSize, using the requested size even after a sorted
			// fetch. For example, 230 projects at size 50 give ceil(4.6) = 5 links, and size 50
			// never yields more than 200.
			final double pages = Math.min(Math.ceil(searchSonarQubeBasicProjectResponse.getTotal() / pageSize), 10000D / pageSize);
			List<PaginationPage> pagesList = new ArrayList<>();
			for (int i = 1; i <= pages; i++) {
				PaginationPage paginationPage = new PaginationPage();
				paginationPage.setId("zalrolin-sonarqube-control-center-project-management-page-link-" + i);
				paginationPage.setValue(String.valueOf(i));
				// Only the link equal to the requested page is marked selected.
				paginationPage.setSelected(page == i);
				pagesList.add(paginationPage);
			}

			projectsParam.put("paginationPages", pagesList);
			projectsParam.put("totalPages", pagesList.size());

			// Projects the caller cannot show are dropped after paging, so a page may hold fewer
			// rows than its size while totalProjects still counts them.
			final List<SonarQubeBasicProject> filteredSonarQubeProjects = getFilteredSonarQubeProjectsWithPermissions(localClient, allProjects);
			Map<String, List<String>> tagsMap = new HashMap<>();
			// Each kept project costs one more show call to read its tags, stored under its key.
			filteredSonarQubeProjects.forEach(project -> {
				ShowRequest showRequest = new ShowRequest();
				showRequest.setComponent(project.getKey());
				Components.Component component = localClient.components().show(showRequest).getComponent();
				tagsMap.put(project.getKey(), new ArrayList<>(component.getTags().getTagsList()));
			});
			projectsParam.put("projectList", filteredSonarQubeProjects);
			projectsParam.put("tagsMap", tagsMap);
			projectsParam.put("dateLastAnalysisMap", getDateLastAnalysisMap(userLocale, filteredSonarQubeProjects));
			// When the page reaches past the total, the upper bound is rebuilt from the rows
			// actually shown. For example, page 5 of size 50 with 230 projects and 30 visible rows
			// gives to = 200 + 30 = 230.
			if (to > totalProjects) {
				to = (int) (((page - 1) * pageSize) + filteredSonarQubeProjects.size());
			}
			projectsParam.put("totalProjects", totalProjects);
			projectsParam.put("showingFrom", from);
			projectsParam.put("showingTo", to);
			// Sorting is flagged as disabled above the shared threshold. The tooltip receives the
			// total and that threshold as its two format arguments.
			projectsParam.put("disableSort", totalProjects > ParamsUtils.MAX_ALLOWED_PROJECT_TO_SORT);
			// This lookup uses the default ResourceBundle control, unlike getRequiredParams, so an
			// unsupported locale may resolve through the JVM default locale.
			projectsParam.put("sortDisabledTooltipText", String.format(ResourceBundle.getBundle("org.sonar.l10n.zalrolinControlCenter", userLocale).getString("zalrolin.control.center.project.management.page.results.sort.disabled.tooltip"), totalProjects, ParamsUtils.MAX_ALLOWED_PROJECT_TO_SORT));
		} catch (SonarQubeException e) {
			LOG.error("An error occurred searching projects. Reason -> {}", e.getMessage());
			LOG.debug("An error occurred searching projects.", e);
		}
		return projectsParam;
	}

	/**
	 * Keeps, in their original order, the projects whose show call succeeds. Any exception counts
	 * as no access and only logs a warning.
	 */
	public static List<SonarQubeBasicProject> getFilteredSonarQubeProjectsWithPermissions(WsClient localClient, List<SonarQubeBasicProject> sonarQubeProjects) {
		List<SonarQubeBasicProject> result = new ArrayList<>();
		sonarQubeProjects.forEach(project -> {
			try {
				localClient.components().show(new ShowRequest().setComponent(project.getKey()));
				result.add(project);
			} catch (Exception e) {
				LOG.warn("We have not access to component key -> {}", project.getKey());
			}
		});
		return result;
	}

	/**
	 * Gives each language its share of allNcloc as a percentage; for example, 250 of 1000 lines
	 * gives 25.0. The division is floating point, so an allNcloc of zero yields infinity or NaN
	 * rather than throwing.
	 */
	public static Map<String, Double> getLanguageDistributionPercentageMap(long allNcloc, Map<String, Integer> byLanguage) {
		Map<String, Double> result = new HashMap<>();
		byLanguage.forEach((language, value) -> {
			result.put(language, (value * 100d / allNcloc));
		});
		return result;
	}

	/**
	 * The metric value is parsed with the locale's number format. When it can't be parsed the
	 * result is ncloc, the running total passed in.
	 */
	public static long computeTotalNcloc(Locale locale, long ncloc, SonarQubeMetric sonarQubeMetric) {
		long totalNcloc = ncloc;
		try {
			// For example, ncloc 1000 with a metric value that parses to 2500 gives 3500.
			totalNcloc = ncloc + FormatUtils.getNumber(locale).parse(sonarQubeMetric.getValue()).longValue();
		} catch (ParseException e) {
			// Intentionally empty
		}
		return totalNcloc;
	}

	/**
	 * Parses a value like "java=120;xml=30" into per-language counts, each added to that
	 * language's count in allLinesByLanguage. For example, with java already at 100 the result
	 * holds java=220 and xml=30. Languages present only in the earlier map are not copied over,
	 * entries without '=' are skipped, and a non-numeric count throws NumberFormatException.
	 */
	public static Map<String, Integer> processLanguageDistributionMeasure(Map<String, Integer> allLinesByLanguage, SonarQubeMetric sonarQubeMetric) {
		Map<String, Integer> byLanguage = new HashMap<>();
		String[] measureLines = sonarQubeMetric.getValue().split(";");
		for (String line : measureLines) {
			if (line.contains("=")) {
				String[] split = line.split("=");
				String language = split[0];
				byLanguage.put(language, allLinesByLanguage.getOrDefault(language, 0) + Integer.parseInt(split[1]));
			}
		}
		return byLanguage;
	}

	/**
	 * Maps each project key to its last analysis date, parsed as year-month-day and reformatted as
	 * 'MMM dd, yyyy' in the user's locale. Projects with an empty or unparsable value get no
	 * entry. The formatters are created per call because SimpleDateFormat instances are not
	 * thread-safe.
	 */
	private static Map<String, String> getDateLastAnalysisMap(Locale userLocale, List<SonarQubeBasicProject> filteredSonarQubeProjects) {
		Map<String, String> dateLastAnalysisMap = new HashMap<>();
		SimpleDateFormat sdfNew = new SimpleDateFormat("MMM dd, yyyy", userLocale);
		SimpleDateFormat sdfOld = new SimpleDateFormat("yyyy-MM-dd");
		for (SonarQubeBasicProject sonarQubeBasicProject : filteredSonarQubeProjects) {
			String lastAnalysis = sonarQubeBasicProject.getLastAnalysis();
			if (ParamsUtils.hasValue(lastAnalysis)) {
				try {
					dateLastAnalysisMap.put(sonarQubeBasicProject.getKey(), sdfNew.format(sdfOld.parse(lastAnalysis)));
				} catch (ParseException e) {
					// Intentionally empty
				}
			}
		}
		return dateLastAnalysisMap;
	}
}
