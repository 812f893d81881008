/*
 * Holds the parameter and template-variable names shared across the control center, along with the
 * allowed values for qualifier, visibility, sort, order and page size. It also has a few static
 * helpers. They resolve the user's locale from the Accept-Language header, test whether a value is
 * non-empty, read the web context prefix from configuration and supply a fixed colour per language
 * key. Request parsers such as getFilterParamsFromRequest read parameters by these names and fall
 * back to the defaults defined here.
 */
package com.zalrolin.sonar.plugins.controlcenter.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Locale.LanguageRange;
import java.util.Map;
import java.util.Optional;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class ParamsUtils {

  public static final String PLUGIN_UNLICENSED_ERROR_RESPONSE =
      "License key is not valid or has expired.";

  private static final Logger LOG = Loggers.get(ParamsUtils.class);

  /* Default values */
  public static final String L10N_PREFIX = "org.sonar.l10n.";

  /* Param names */
  public static final String I18N_PARAM = "i18n";
  public static final String BANNER_PARAM = "banner";
  public static final String ERROR_MESSAGE_PARAM = "errorMessage";
  public static final String BASE_URL_PARAM = "baseUrl";
  public static final String QUALIFIER_PARAM = "qualifier";
  /**
   * These are SonarQube component qualifier codes, and TRK is the qualifier used when a request
   * gives none.
   */
  public static final String PROJECT_QUALIFIER_PARAM = "TRK";
  public static final String APPLICATION_QUALIFIER_PARAM = "APP";
  public static final String PORTFOLIO_QUALIFIER_PARAM = "VW";
  /**
   * The POSSIBLE_*_LIST constants are unmodifiable, so adding to them throws
   * UnsupportedOperationException.
   */
  public static final List<String> POSSIBLE_QUALIFIER_PARAM_LIST = Collections.unmodifiableList(
      Arrays.asList(PROJECT_QUALIFIER_PARAM, APPLICATION_QUALIFIER_PARAM,
          PORTFOLIO_QUALIFIER_PARAM));
  public static final String LAST_ANALYSIS_BEFORE_PARAM = "lastAnalysisBefore";
  public static final String LAST_ANALYSIS_AFTER_PARAM = "lastAnalysisAfter";
  public static final String VISIBILITY_PARAM = "visibility";
  /**
   * all is both the default visibility and, as a componentKeys value, the marker that expands to
   * every project key.
   */
  public static final String ALL_PARAM = "all";
  public static final String VISIBILITY_PUBLIC_PARAM = "public";
  public static final String VISIBILITY_PRIVATE_PARAM = "private";
  public static final List<String> POSSIBLE_VISIBILITY_PARAM_LIST = Collections.unmodifiableList(
      Arrays.asList(ALL_PARAM, VISIBILITY_PUBLIC_PARAM, VISIBILITY_PRIVATE_PARAM));
  public static final String ONLY_PROVISIONED_PARAM = "onlyProvisioned";
  public static final String FILTER_PARAM = "filter";
  public static final String SORT_PARAM = "sort";
  /**
   * getProjectsParam compares the sort parameter with name and key to pick a case-insensitive
   * comparator; lastAnalysis and any other value sort by the last analysis string.
   */
  public static final String NAME_PARAM = "name";
  public static final String SORT_BY_KEY_PARAM = "key";
  public static final String SORT_BY_LAST_ANALYSIS_PARAM = "lastAnalysis";
  public static final List<String> POSSIBLE_SORT_PARAM_LIST = Collections.unmodifiableList(
      Arrays.asList(NAME_PARAM, SORT_BY_KEY_PARAM, SORT_BY_LAST_ANALYSIS_PARAM));
  public static final String ORDER_BY_PARAM = "order";
  public static final String ASC_ORDER_PARAM = "asc";
  public static final String DESC_ORDER_PARAM = "desc";
  public static final List<String> POSSIBLE_ORDER_BY_PARAM_LIST = Collections.unmodifiableList(
      Arrays.asList(ASC_ORDER_PARAM, DESC_ORDER_PARAM));
  /**
   * Page and page size travel under the short request names p and ps.
   */
  public static final String PAGE_PARAM = "p";
  public static final String DATE_LAST_ANALYSIS_MAP_PARAM = "dateLastAnalysisMap";
  public static final String TOTAL_PROJECTS_PARAM = "totalProjects";
  public static final String SHOWING_FROM_PARAM = "showingFrom";
  public static final String SHOWING_TO_PARAM = "showingTo";
  public static final String PROJECT_LIST_PARAM = "projectList";
  public static final String PAGE_SIZE_PARAM = "ps";
  public static final List<String> PAGE_SIZE_PARAM_LIST = Collections.unmodifiableList(
      Arrays.asList("50", "100", "200", "500"));
  public static final String UNKNOWN_LANGUAGE_COLOR = "#dbb0a7";
  public static final String TOTAL_PAGES_PARAM = "totalPages";
  public static final String PAGINATION_PAGES = "paginationPages";
  /**
   * Default page size used when a request omits ps; it is one of the values in
   * PAGE_SIZE_PARAM_LIST.
   */
  public static final String SEARCH_PROJECT_PAGE_SIZE_PARAM = "50";
  public static final String COMPONENT_KEYS_PARAM = "componentKeys";
  public static final String TAGS_KEYS_PARAM = "tags";
  public static final String ALL_PROJECTS_NCLOC_PARAM = "allProjectsNcloc";
  public static final String SELECTED_PROJECTS_PARAM = "selectedProjects";
  public static final String ALL_PROJECTS_NCLOC_SIZE_PARAM = "allProjectsNclocSize";
  public static final String LANGUAGE_DISTRIBUTION_LIST_PARAM = "languageDistributionList";
  public static final String SONARQUBE_QUALIFIER_NAME_PARAM = "sonarQubeQualifierName";
  public static final String INSTANCE_TAGS_PARAM = "instanceTags";
  /**
   * getProjectsParam compares the total project count with this limit to set disableSort and to
   * fill the sort tooltip.
   */
  public static final int MAX_ALLOWED_PROJECT_TO_SORT = 1000;


  /* Structure */
  private ParamsUtils() {

  }

  /**
   * The locale comes from the highest-weighted Accept-Language range, keeping only its first two
   * characters as the language, so any country part is dropped. When the header is absent, is
   * rejected by LanguageRange.parse, yields no ranges or its preferred range is shorter than two
   * characters (such as "*"), the JVM default locale is used.
   */
  public static Locale getUserLocaleFromRequest(Request request) {
    Locale userLocale = Locale.getDefault();
    Optional<String> header = request.header("Accept-Language");

    if (header.isPresent()) {
      LOG.debug("Accept-Language header: " + header);

      // Current language is at first position.
      List<LanguageRange> languageRange;
      try {
        languageRange = LanguageRange.parse(header.get());
      } catch (IllegalArgumentException e) {
        LOG.debug("Invalid Accept-Language header, using default locale");
        languageRange = Collections.emptyList();
      }

      if (!languageRange.isEmpty() && languageRange.get(0).getRange().length() >= 2) {
        LanguageRange firstLanguageRange = languageRange.get(0);
        LOG.debug("Locale Language Range: " + firstLanguageRange.getRange());
        // Example: for the header en-GB;q=0.8,fr the range fr has the higher weight and comes
        // first, giving Locale fr; a first range of pt-BR gives pt.
        userLocale = new Locale(firstLanguageRange.getRange().split("-")[0]);
      }
    }

    LOG.debug("User locale language:  " + userLocale.getLanguage());
    LOG.debug("User locale country:  " + userLocale.getCountry());
    LOG.debug("User display language: " + userLocale.getDisplayLanguage());

    return userLocale;
  }

  /**
   * Anything whose toString is non-empty counts, so a single space or the string false both have a
   * value; only null and empty text do not.
   */
  public static boolean hasValue(Object param) {
    return param != null && !param.toString().isEmpty();
  }

  /**
   * Returns the sonar.web.context value with at most one trailing slash removed, or an empty
   * string when the property is absent. Examples: /sonar/ gives /sonar, / gives the empty string,
   * and /sonar// gives /sonar/.
   */
  public static String getPublicRootUrl(Configuration config) {
    StringBuilder publicRootUrl = new StringBuilder();
    final String propertyName = "sonar.web.context";

    if (config.hasKey(propertyName)) {
      publicRootUrl.append(config.get(propertyName).orElse(""));
    }
    // Removing the slash for concatenate easy
    if (publicRootUrl.toString().endsWith("/")) {
      publicRootUrl.setLength(publicRootUrl.length() - 1);
    }
    return publicRootUrl.toString();
  }

  /**
   * Builds a new map on every call and returns it unmodifiable, so callers cannot add entries.
   * Keys are SonarQube language keys, and some languages share a colour, such as c and cpp.
   */
  public static Map<String, String> getLanguageColorsMap() {
    Map<String, String> languageColorsStringMap = new HashMap<>();

    // ABAP
    languageColorsStringMap.put("abap", "#1b68bf");

    // SFDC-Apex
    languageColorsStringMap.put("apex", "#01a2e5");

    // C
    languageColorsStringMap.put("c", "#1f6aa4");

    // C#
    languageColorsStringMap.put("cs", "#05930c");

    // C++
    languageColorsStringMap.put("cpp", "#1f6aa4");

    // Cobol
    languageColorsStringMap.put("cobol", "#3636ce");

    // CSS
    languageColorsStringMap.put("css", "#264de4");

    // Flex
    languageColorsStringMap.put("flex", "#9ebd3c");

    // Go
    languageColorsStringMap.put("go", "#7ec1e5");

    // HTML
    languageColorsStringMap.put("web", "#e34f26");

    // HTML - JSP
    languageColorsStringMap.put("jsp", "#ed8b00");

    // Java
    languageColorsStringMap.put("java", "#ed8a00");

    // JavaScript
    languageColorsStringMap.put("js", "#90c24a");

    // Kotlin
    languageColorsStringMap.put("kotlin", "#af5e9e");

    // Objective C
    languageColorsStringMap.put("objc", "#aaaaaa");

    // PHP
    languageColorsStringMap.put("php", "#787cb5");

    // PL/SQL
    languageColorsStringMap.put("plsql", "#e20029");

    // Python
    languageColorsStringMap.put("py", "#ef8aa5");

    // Ruby
    languageColorsStringMap.put("ruby", "#a9014b");

    // Scala
    languageColorsStringMap.put("scala", "#c60001");

    // Swift
    languageColorsStringMap.put("swift", "#f97c33");

    // T-SQL
    languageColorsStringMap.put("tsql", "#af4a46");

    // TypeScript
    languageColorsStringMap.put("ts", "#017acc");

    // VB .NET
    languageColorsStringMap.put("vbnet", "#02a3d4");

    // XML
    languageColorsStringMap.put("xml", "#ae4fd3");

    return Collections.unmodifiableMap(languageColorsStringMap);
  }
}
