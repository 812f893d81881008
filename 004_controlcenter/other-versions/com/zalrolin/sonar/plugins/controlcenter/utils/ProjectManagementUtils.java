/*
 * Builds the data behind the project management page and its summary card from SonarQube web
 * service calls. Request parameter maps are turned into FilterTableParams or into a list of
 * component keys, with defaults for missing values. getProjectsParam uses those filter parameters
 * to fetch projects. When a sort is requested it sorts and slices them itself. It returns a map of
 * template values for pagination, tags, dates and counts, and it also fills the shared cache entry
 * INSTANCE_LANGUAGE_MAP, which the summary card handler reads. The remaining static helpers fold
 * ncloc and per-language measures into running totals and percentages.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.components.ShowRequest;

public class ProjectManagementUtils {

  private static final Logger LOG = Loggers.get(ProjectManagementUtils.class);

  private ProjectManagementUtils() {
  }

  /**
   * Reads the first value of each known parameter and falls back to a default when the parameter
   * is absent: qualifier TRK, visibility all, page 1, page size 50, onlyProvisioned false, and
   * empty strings for the rest. Nothing is validated here; getProjectsParam later parses page and
   * page size as numbers. Only the first array element is used, so a repeated parameter keeps its
   * first value.
   */
  public static FilterTableParams getFilterParamsFromRequest(Map<String, String[]> requestParamMap) {
    String qualifier = requestParamMap.getOrDefault(ParamsUtils.QUALIFIER_PARAM,
        new String[]{ParamsUtils.PROJECT_QUALIFIER_PARAM})[0];
    String visibility = requestParamMap.getOrDefault(ParamsUtils.VISIBILITY_PARAM, new String[]{ParamsUtils.ALL_PARAM})[0];
    String lastAnalysisBefore = requestParamMap.getOrDefault(ParamsUtils.LAST_ANALYSIS_BEFORE_PARAM,
        new String[]{""})[0];
    String lastAnalysisAfter = requestParamMap.getOrDefault(ParamsUtils.LAST_ANALYSIS_AFTER_PARAM,
        new String[]{""})[0];
    String provisioned = requestParamMap.getOrDefault(ParamsUtils.ONLY_PROVISIONED_PARAM,
        new String[]{"false"})[0];
    String filter = requestParamMap.getOrDefault(ParamsUtils.FILTER_PARAM, new String[]{""})[0];
    String page = requestParamMap.getOrDefault(ParamsUtils.PAGE_PARAM, new String[]{"1"})[0];
    String pageSize = requestParamMap.getOrDefault(ParamsUtils.PAGE_SIZE_PARAM,
        new String[]{ParamsUtils.SEARCH_PROJECT_PAGE_SIZE_PARAM})[0];
    String sort = requestParamMap.getOrDefault(ParamsUtils.SORT_PARAM, new String[]{""})[0];
    String order = requestParamMap.getOrDefault(ParamsUtils.ORDER_BY_PARAM, new String[]{""})[0];

    FilterTableParams filterTableParams = new FilterTableParams();
    // The qualifier is wrapped in a one-element list, so a single qualifier is requested per
    // search.
    filterTableParams.setQualifier(Collections.singletonList(qualifier));
    filterTableParams.setVisibility(visibility);
    filterTableParams.setLastAnalysisBefore(lastAnalysisBefore);
    filterTableParams.setLastAnalysisAfter(lastAnalysisAfter);
    filterTableParams.setOnlyProvisioned(provisioned);
    filterTableParams.setFilter(filter);
    filterTableParams.setPage(page);
    filterTableParams.setPageSize(pageSize);
    filterTableParams.setSort(sort);
    filterTableParams.setOrder(order);

    return filterTableParams;
  }

  /**
   * Returns the keys the summary card should aggregate. An absent or empty componentKeys value
   * gives an empty list. The literal value all, combined with a qualifier that maps to PROJECT,
   * expands to every project key found by paging the project search. Any other value is split on
   * commas, so all with another qualifier becomes the one-element list [all]. A SonarQubeException
   * from a search call propagates to the caller.
   */
  public static List<String> getComponentKeysParamFromRequest(
      Map<String, String[]> requestParamMap, WsClient wsClient) throws SonarQubeException {
    String componentKeys = requestParamMap.getOrDefault(ParamsUtils.COMPONENT_KEYS_PARAM, new String[]{""})[0];
    String qualifier = requestParamMap.getOrDefault(ParamsUtils.QUALIFIER_PARAM, new String[]{""})[0];

    if (componentKeys.isEmpty()) {
      return new ArrayList<>();
    }

    // Get component keys
    SonarQubeQualifier sonarQubeQualifier = es.lornelio.utils.ParamsUtils.getSonarQubeQualifierByResponseQualifier(
        qualifier);
    if ("all".equals(componentKeys) && SonarQubeQualifier.PROJECT.equals(sonarQubeQualifier)) {
      int pageSize = 500;
      FilterTableParams tableParams = new FilterTableParams();
      tableParams.setPageSize(String.valueOf(pageSize));
      tableParams.setPage("1");

      List<String> allComponentKeys = new ArrayList<>();

      SonarQubeAdminManager sonarQubeAdminManager = SonarQubeManagerFactory.createSonarQubeAdminManager(
          wsClient);
      SearchSonarQubeBasicProjectResponse searchSonarQubeBasicProjectResponse = sonarQubeAdminManager.searchSonarQubeBasicProjectByFilter(
          tableParams);

      searchSonarQubeBasicProjectResponse.getSonarQubeBasicProjectList()
          .forEach(sonarQubeBasicProject -> allComponentKeys.add(sonarQubeBasicProject.getKey()));

      // Get all result pages.
      int totalResults = searchSonarQubeBasicProjectResponse.getTotal();
      // Only pages after the first are fetched, and they are capped at 10000 / 500 = 20 pages, so
      // at most 10000 keys are gathered. Example: a total of 1234 gives ceil(2.468) = 3 pages, so
      // pages 2 and 3 are requested; a total of 25000 gives 50 pages, cut to 20.
      if (totalResults > pageSize) {
        double totalPages = Math.ceil(totalResults / (double) pageSize);
        // 10000 is the limit
        double maxPage = Math.min(totalPages, 10000 / (double) pageSize);

        // tableParams is reused, so only the page number changes between calls.
        for (int i = 2; i <= maxPage; i++) {
          tableParams.setPage(String.valueOf(i));

          searchSonarQubeBasicProjectResponse = sonarQubeAdminManager.searchSonarQubeBasicProjectByFilter(
              tableParams);
          searchSonarQubeBasicProjectResponse.getSonarQubeBasicProjectList()
              .forEach(sonarQubeBasicProject -> allComponentKeys.add(sonarQubeBasicProject.getKey()));
        }
      }
      return allComponentKeys;
    } else {
      // String.split drops trailing empty segments and does not trim, so "a, b," yields [a, " b"].
      return new ArrayList<>(Arrays.asList(componentKeys.split(",")));
    }
  }


  /**
   * Collects every value the project management template needs into one map, starting from the
   * locale's required template params and the base URL. On a SonarQubeException the error is
   * logged and the map is returned holding only the entries put before the failure, so callers
   * cannot count on every key being present.
   */
  public static Map<String, Object> getProjectsParam(WsClient wsClient, Locale locale,
      String baseUrl, FilterTableParams filterTableParams) {
    Map<String, Object> paramMap = new HashMap<>(TemplateUtils.getRequiredParams(locale));

    paramMap.put(ParamsUtils.BASE_URL_PARAM, baseUrl);

    try {
      // Getting languages.
      if (!ZalrolinCacheManager.getCacheInstance()
          .containsProperty("INSTANCE_LANGUAGE_MAP")) {
        List<SonarQubeLanguage> languageList = SonarQubeManagerFactory.createSonarQubeLanguageManager(
            wsClient).getInstanceLanguages();
        HashMap<String, String> languageMap = new HashMap<>();
        languageList.forEach(
            sonarQubeLanguage -> languageMap.put(sonarQubeLanguage.getKey(),
                sonarQubeLanguage.getName()));
        ZalrolinCacheManager.getCacheInstance()
            .add("INSTANCE_LANGUAGE_MAP", languageMap);
      }

      // Get Tags.
      paramMap.put(ParamsUtils.INSTANCE_TAGS_PARAM,
          SonarQubeManagerFactory.createSonarQubeTagManager(wsClient).getAllTags());

      // Get Projects.
      SonarQubeAdminManager sonarQubeAdminManager = SonarQubeManagerFactory.createSonarQubeAdminManager(
          wsClient);
      int page = Integer.parseInt(filterTableParams.getPage());
      double size = Double.parseDouble(filterTableParams.getPageSize());
      // Display bounds are derived from the requested page before any search: page 3 with size 50
      // gives showingTo 150 and showingFrom 101. size is a double, so the later page count divides
      // without integer truncation.
      int showingTo = (int) (page * size);
      int showingFrom = (int) (showingTo - size) + 1;

      List<SonarQubeBasicProject> filteredProjectList = new ArrayList<>();
      SearchSonarQubeBasicProjectResponse searchSonarQubeBasicProjectResponse;
      // With a sort, the server's own order is not used. The code fetches up to 20 pages of 500
      // (10000 projects), sorts them in memory and cuts out the requested page itself. This
      // overwrites page and pageSize on the caller's filterTableParams, and they stay changed
      // after return.
      if (ParamsUtils.hasValue(filterTableParams.getSort())) {
        // We sort all the result before display the table
        filterTableParams.setPage("1");
        filterTableParams.setPageSize("500");
        searchSonarQubeBasicProjectResponse = sonarQubeAdminManager.searchSonarQubeBasicProjectByFilter(
            filterTableParams);

        List<SonarQubeBasicProject> allPageProjects = new ArrayList<>(
            searchSonarQubeBasicProjectResponse.getSonarQubeBasicProjectList());

        // Get all result pages.
        double totalPages = Math.ceil(searchSonarQubeBasicProjectResponse.getTotal() / 500.0);
        // 20 is the limit
        double maxPage = Math.min(totalPages, 20);

        // Example: a total of 1700 gives ceil(3.4) = 4 pages, so pages 2 to 4 follow the first.
        for (int i = 2; i <= maxPage; i++) {
          filterTableParams.setPage(String.valueOf(i));

          searchSonarQubeBasicProjectResponse = sonarQubeAdminManager.searchSonarQubeBasicProjectByFilter(
              filterTableParams);
          allPageProjects.addAll(searchSonarQubeBasicProjectResponse.getSonarQubeBasicProjectList());
        }

        // Feed variable to obtain result and totals
        Stream<SonarQubeBasicProject> stream = allPageProjects.stream();
        Comparator<SonarQubeBasicProject> comparator;
        // name and key are compared lowercased in the user's locale, which makes the order
        // case-insensitive. Any other sort value falls back to the raw lastAnalysis string order.
        if (ParamsUtils.NAME_PARAM.equals(filterTableParams.getSort())) {
          comparator = Comparator.comparing(sonarQubeBasicProject -> sonarQubeBasicProject.getName()
              .toLowerCase(locale));
        } else if (ParamsUtils.SORT_BY_KEY_PARAM.equals(filterTableParams.getSort())) {
          comparator = Comparator.comparing(sonarQubeBasicProject -> sonarQubeBasicProject.getKey()
              .toLowerCase(locale));
        } else {
          comparator = Comparator.comparing(SonarQubeBasicProject::getLastAnalysis);
        }

        // Only an order equal to asc keeps ascending order; an empty or unknown order gives
        // descending.
        if (!ParamsUtils.ASC_ORDER_PARAM.equals(filterTableParams.getOrder())) {
          comparator = comparator.reversed();
        }

        List<SonarQubeBasicProject> filtered = stream.sorted(comparator)
            .collect(Collectors.toList());

        // Slices the sorted list for the requested page, with both bounds clamped to its size.
        // Example: page 3, size 50 and 120 sorted projects give subList(100, 120), the last 20; a
        // page past the end gives subList(n, n), an empty list.
        filteredProjectList.addAll(
            filtered.subList(Math.min(showingFrom - 1, filtered.size()), (int) Math.min(showingFrom - 1 + size,
                filtered.size())));
      } else {
        // Without a sort, the server pages and filters the result, and its page list is used as
        // is.
        searchSonarQubeBasicProjectResponse = sonarQubeAdminManager.searchSonarQubeBasicProjectByFilter(
            filterTableParams);
        filteredProjectList = searchSonarQubeBasicProjectResponse.getSonarQubeBasicProjectList();
      }

      // Number of projects, showing from, showing to.
      int total = searchSonarQubeBasicProjectResponse.getTotal();

      // Paginator management, capped at 10000 results.
      double totalPages = Math.min(Math.ceil(searchSonarQubeBasicProjectResponse.getTotal() / size),
          10000 / size);
      // total is read from the last response fetched, which in the sorted path is the last page
      // requested. The link count is capped at 10000 / size: 12000 projects at size 50 give
      // min(240, 200) = 200 links, and at size 500 give min(24, 20) = 20. The loop compares an int
      // with a double, so a fractional cap such as 10000 / 300 = 33.3 yields 33 links.
      List<PaginationPage> paginationPageList = new ArrayList<>();
      for (int i = 1; i <= totalPages; i++) {
        PaginationPage paginationPage = new PaginationPage();
        paginationPage.setId(
            "zalrolin-sonarqube-control-center-project-management-page-link-" + i);
        paginationPage.setValue(String.valueOf(i));
        // Exactly one link is marked selected when the page lies within the link range; otherwise
        // none is.
        paginationPage.setSelected(page == i);
        paginationPageList.add(paginationPage);
      }

      paramMap.put(ParamsUtils.PAGINATION_PAGES, paginationPageList);
      // TOTAL_PAGES_PARAM is the number of links built, so it carries the same cap.
      paramMap.put(ParamsUtils.TOTAL_PAGES_PARAM, paginationPageList.size());

      paramMap.put(ParamsUtils.PROJECT_LIST_PARAM, filteredProjectList);
      // Setup Tag maps.
      Map<String, List<String>> tagMap = new HashMap<>();
      // Tags come from one components/show call per listed project, so a page of 50 projects costs
      // 50 extra requests. The resulting map is keyed by project key.
      filteredProjectList.forEach(sonarQubeBasicProject -> {
        ShowRequest showRequest = new ShowRequest();
        showRequest.setComponent(sonarQubeBasicProject.getKey());
        Components.Component component = wsClient.components().show(showRequest).getComponent();
        tagMap.put(sonarQubeBasicProject.getKey(),
            new ArrayList<>(component.getTags().getTagsList()));
      });
      paramMap.put("tagsMap", tagMap);

      // Setup DateLastAnalysis to get a 'last analysis' value
      paramMap.put(ParamsUtils.DATE_LAST_ANALYSIS_MAP_PARAM,
          getDateLastAnalysisMap(locale, filteredProjectList));

      // Prepare 'showing from -> to' values
      if (showingTo > total) {
        // On the last page the upper bound is cut back to the rows actually shown: total 120, page
        // 3, size 50 gives 2 * 50 + 20 = 120 instead of 150. showingFrom is left as computed.
        showingTo = (int) (((page - 1) * size) + filteredProjectList.size());
      }

      // Params for display on the page
      paramMap.put(ParamsUtils.TOTAL_PROJECTS_PARAM, total);
      paramMap.put(ParamsUtils.SHOWING_FROM_PARAM, showingFrom);
      paramMap.put(ParamsUtils.SHOWING_TO_PARAM, showingTo);

      // Param to show sort disabled icon
      paramMap.put("disableSort", total > ParamsUtils.MAX_ALLOWED_PROJECT_TO_SORT);

      // Param for sort project that has more than 1k results
      ResourceBundle resourceBundle = ResourceBundle.getBundle(ParamsUtils.L10N_PREFIX + "zalrolinControlCenter", locale);
      // The localized tooltip is a format string filled with the total and the 1000-project limit.
      // disableSort is true only when total exceeds that same limit.
      String tooltipDisabledMessage = String.format(resourceBundle.getString("zalrolin.control.center.project.management.page.results.sort.disabled.tooltip"), total, ParamsUtils.MAX_ALLOWED_PROJECT_TO_SORT);
      paramMap.put("sortDisabledTooltipText", tooltipDisabledMessage);

    } catch (SonarQubeException e) {
      // Only the message is logged at error level; the stack trace goes to debug.
      LOG.error("An error occurred searching projects. Reason -> {}", e.getMessage());
      LOG.debug("An error occurred searching projects.", e);
    }

    return paramMap;
  }

  /**
   * Turns per-language line counts into percentages of allProjectsNcloc: java=750 out of 2000
   * gives 37.5. Because the division uses double arithmetic, a zero total does not throw; it gives
   * Infinity, or NaN when the count is also zero.
   */
  public static Map<String, Double> getLanguageDistributionPercentageMap(long allProjectsNcloc,
      Map<String, Integer> languageDistributionStringHashMap) {
    Map<String, Double> languageDistributionPercentageMap = new HashMap<>();
    for (Map.Entry<String, Integer> entry : languageDistributionStringHashMap.entrySet()) {
      languageDistributionPercentageMap.put(entry.getKey(),
          (entry.getValue() * 100.0) / allProjectsNcloc);
    }
    return languageDistributionPercentageMap;
  }

  /**
   * Adds one ncloc metric value to a running total, parsing the value with the locale's number
   * format: 1000 plus a value of 2500 gives 3500. If parsing fails, the running total is returned
   * unchanged, so an unreadable value counts as zero.
   */
  public static long computeTotalNcloc(Locale locale, long recordWithProjectTotal,
      SonarQubeMetric sonarQubeMetric) {
    long allProjectsNcloc = recordWithProjectTotal;
    try {
      allProjectsNcloc = recordWithProjectTotal + FormatUtils.getNumber(locale)
          .parse(sonarQubeMetric.getValue())
          .longValue();
    } catch (ParseException ignored) {
    }
    return allProjectsNcloc;
  }

  /**
   * Parses a value such as java=50;js=20 and adds each count to the running total for that
   * language: with a running map {java=100} it returns {java=150, js=20}. The result holds only
   * the languages present in this metric, so the caller merges it with putAll to keep the others.
   * Segments without = are skipped, and a non-numeric count throws NumberFormatException.
   */
  public static Map<String, Integer> processLanguageDistributionMeasure(
      Map<String, Integer> languageDistributionStringHashMap, SonarQubeMetric sonarQubeMetric) {
    Map<String, Integer> distributionFromProject = new HashMap<>();
    for (String string : sonarQubeMetric.getValue().split(";")) {
      if (string.contains("=")) {
        String[] splitString = string.split("=");
        String language = splitString[0];
        distributionFromProject.put(language,
            languageDistributionStringHashMap.getOrDefault(language, 0) + Integer.parseInt(
                splitString[1]));
      }
    }
    return distributionFromProject;
  }

  /**
   * Maps each project key to its last analysis date, reformatted from year-month-day into the
   * locale's month abbreviation, day and year. Projects with no value, or whose value does not
   * parse as yyyy-MM-dd, are left out of the map. SimpleDateFormat.parse reads from the start of
   * the text and ignores anything after the date, so a full timestamp still parses.
   */
  private static Map<String, String> getDateLastAnalysisMap(Locale locale,
      List<SonarQubeBasicProject> filteredProjectList) {
    Map<String, String> dateLastAnalysisMap = new HashMap<>();
    // Both formatters are local to the call, so concurrent calls share no formatter state.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy", locale);
    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd");

    for (SonarQubeBasicProject project : filteredProjectList) {
      String lastAnalysis = project.getLastAnalysis();
      if (ParamsUtils.hasValue(lastAnalysis)) {
        // Get as yyyy-MM-dd -> MMM dd, yyyy
        try {
          Date date = simpleDateFormat2.parse(lastAnalysis);
          dateLastAnalysisMap.put(project.getKey(), simpleDateFormat.format(date));
        } catch (ParseException ignored) {
        }
      }
    }

    return dateLastAnalysisMap;
  }
}
