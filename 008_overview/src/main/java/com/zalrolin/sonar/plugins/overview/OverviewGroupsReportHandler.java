/*
 * Serves a SonarQube web-service request by rendering an HTML overview report of project groups
 * with Velocity templates. handle switches the thread context class loader to the plugin's own,
 * checks the license and writes either the licensed report or an invalid-license page as UTF-8
 * bytes. The licensed path builds a map from group name to a comma-separated key list, taken
 * either from configured overview groups or from project tags, then renders one group's page when
 * the "portfolio" parameter matches a map key, and otherwise a list page covering every group.
 * Both renderers resolve the listed keys into project keys, fetch summaries and health ratings
 * through one WsClient, and merge the results into a template.
 */
package com.zalrolin.sonar.plugins.overview;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.overview.utils.SonarQube;
import com.zalrolin.sonar.plugins.overview.utils.TemplateUtil;

import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeOverviewSummary;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeOverviewManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.MapUtil;
import es.lornelio.utils.SVGUtils;

import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.DateUtils;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Stateless apart from the injected configuration, so one instance can serve concurrent requests;
 * each request builds its own client, managers, engine and context.
 */
public class OverviewGroupsReportHandler implements RequestHandler {

  private static final Logger LOG = Loggers.get(OverviewGroupsReportHandler.class);

  /**
   * Read both for the public root URL used in links and for the nested overview group settings.
   */
  private final Configuration settings;

  /**
   * Used as the template encoding and as the charset for the response bytes, so the two always
   * agree.
   */
  private static final String UTF_8 = "UTF-8";

  public OverviewGroupsReportHandler(Configuration settings) {
    this.settings = settings;

  }

  @Override
  public void handle(Request request, Response response) throws Exception {

    // The caller's loader is saved so the finally block can put it back even when rendering
    // throws. The plugin's loader is installed so that code which loads classes or resources
    // through the context loader during rendering looks in the plugin's class loader.
    ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      ClassLoader pluginClassLoader = OverviewGroupsReportHandler.class.getClassLoader();
      Thread.currentThread().setContextClassLoader(pluginClassLoader);

      Locale locale = OverviewWebService.getUserLocaleFromRequest(request);

      String payload = "";
      String baseUrl = SonarQube.getPublicRootUrl(settings);
      String htmlContent;
      // The license is checked on every request through the static checker that
      // OverviewPlugin.define creates, so a license change takes effect without restarting.
      if (OverviewPlugin.getLicenseChecker().isValidLicense()) {
        htmlContent = handleRequestWithLicense(request, baseUrl, locale);
      } else {
        htmlContent = TemplateUtil.renderReportInvalid(baseUrl, locale);
      }

      // The whole page is built in memory first, so an exception during rendering propagates
      // before any byte of HTML reaches the response.
      response.stream().output().write(htmlContent.getBytes(UTF_8));

      LOG.debug("Report finished");
    } finally {
      // Restoring the loader here keeps the plugin's loader from leaking into later work on this
      // pooled request thread.
      Thread.currentThread().setContextClassLoader(currentClassLoader);
    }
  }

  /**
   * Handle the HTTP Request when having a valid license
   */
  private String handleRequestWithLicense(Request request, String baseUrl, Locale locale) throws SonarQubeException {

    LOG.debug("Requesting overview groups report...");
    // The "list" parameter picks where groups come from: only the exact value "overview_groups"
    // uses configured groups, and any other value, including a missing one, falls through to
    // project tags.
    String groupPage = request.param("list");
    LOG.debug("Group page requested is: {}", groupPage);

    // The client talks to the server's own web services in-process through the request's local
    // connector, so calls run on behalf of the requesting user.
    WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
    SonarQubeOverviewManager sonarQubeOverviewManager = SonarQubeManagerFactory.createSonarQubeOverviewManager(wsClient,
                                                                                                               locale);

    // projectTags holds the project tags (key) and the list of project keys as comma separated values (value)
    Map<String, String> projectTags = new HashMap<>();

    // The constant goes first so a missing "list" parameter (null) takes the else branch instead
    // of throwing.
    if ("overview_groups".equals(groupPage)) {
      LOG.debug("Processing overview groups setting:");
      // Each overview key names one configured group. Its name and list are read from nested keys,
      // e.g. key "a" reads "zalrolinPortfolio.overview.a.zalrolinPortfolio.name.overview".
      String[] overviewKeys = settings.getStringArray("zalrolinPortfolio.overview");

      for (String overviewKey : overviewKeys) {

        LOG.debug("Overview: {}", overviewKey);

        // A group with no name setting gets the empty name, so several unnamed groups share the
        // key "" and only the last one read survives in the map.
        String overviewTagName = settings.get("zalrolinPortfolio.overview." + overviewKey + "."
                                     + "zalrolinPortfolio.name.overview")
                                         .orElse("")
                                         .trim();

        // A missing list becomes "", which later splits into a single empty key.
        String projectTagsListValue = settings.get("zalrolinPortfolio.overview." + overviewKey + "."
                                          + "zalrolinPortfolio.list.overview")
                                              .orElse("");

        LOG.debug("Overview name:  {}", overviewTagName);
        LOG.debug("Overview list:  {}", projectTagsListValue);

        // Removes every whitespace run, including ones inside keys, e.g. " a , b c " becomes
        // "a,bc", so the later comma split yields keys without padding.
        projectTagsListValue = projectTagsListValue.replaceAll("\\s+", "");
        LOG.debug("Processed list: {}", projectTagsListValue);

        // HashMap.put replaces earlier entries, so when two configured groups share a name only
        // the later list is kept.
        projectTags.put(overviewTagName, projectTagsListValue);
      }

    } else {
      // Default group page to "overview_tags" if not overview_groups
      groupPage = "overview_tags";
      // groupPage was reassigned just above so the templates always receive one of the two known
      // page names, even for a null or unknown "list" value.
      List<String> projectTagsList = sonarQubeOverviewManager.getProjectTags();
      for (String projectTag : projectTagsList) {
        // One extra web-service call per tag; the keys are joined with commas to match the
        // configured-list format, so both sources feed the same renderers. A tag with no projects
        // yields "".
        List<String> projectKeys = sonarQubeOverviewManager.getProjectKeysForTag(projectTag);
        projectTags.put(projectTag, String.join(",", projectKeys));
        LOG.debug("Processing project tag {} with {} projects", projectTag, projectKeys.size());
      }
    }

    // An empty map means no configured groups, or no tags on any project, and leads to the
    // no-group-defined page.
    if (!projectTags.isEmpty()) {
      String portfolioName = request.param("portfolio");
      // The name must match a map key exactly, case included; a missing or unknown name shows the
      // list page rather than an error.
      if (portfolioName != null && projectTags.containsKey(portfolioName)) {
        return renderPortfolioPage(sonarQubeOverviewManager,
                                   projectTags,
                                   portfolioName,
                                   groupPage,
                                   baseUrl,
                                   locale,
                                   wsClient);
      } else {
        return renderListPage(sonarQubeOverviewManager, projectTags, groupPage, baseUrl, locale, wsClient);
      }
    } else {
      String htmlContent = TemplateUtil.renderSimpleTemplate("/static/templates/no-group-defined.vm",
                                                             baseUrl,
                                                             locale);
      return htmlContent;
    }
  }

  /**
   * Render the portfolio list
   */
  private String renderListPage(SonarQubeOverviewManager sonarQubeOverviewManager,
                                Map<String, String> projectTags,
                                String groupPage,
                                String baseUrl,
                                Locale locale,
                                WsClient wsClient) {

    LOG.debug("Processing portfolio list page {}", groupPage);

    // A new engine is initialised per request, so nothing from one render leaks into another.
    VelocityEngine velocityEngine = TemplateUtil.initVelocityEngine();

    Template template = velocityEngine.getTemplate("/static/templates/overview_list.vm", UTF_8);
    VelocityContext context = new VelocityContext();

    template.setEncoding(UTF_8);

    // These entries are helpers the template calls while rendering: messages, locale-aware number
    // and percent formatters, escaping and SVG helpers.
    context.put("i18n", OverviewWebService.getResourceBundle(locale));
    context.put("groupPage", groupPage);
    context.put("baseUrl", baseUrl);
    context.put("number", FormatUtils.getNumber(locale));
    context.put("percent", FormatUtils.getPercentage(locale));
    context.put("StringEscapeUtils", StringEscapeUtils.class);

    // Adding the SVG utils
    context.put("SVGUtils", SVGUtils.getInstance());

    // Print the report banner (watermark)
    context.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(OverviewPlugin.getLicenseChecker(),
                                                                  "https://store.vendor"
                                                                      + ".example?pluginKey="
                                                                      + "sample-overview-report&platform"
                                                                      + "=sonarqube",
                                                                  locale));

    // Each group becomes a map the template reads under "keys", "overviewSummary",
    // "overviewHealthRating", "name" and "key".
    List<Map<String, Object>> portfolioObjects = new ArrayList<>();

    SonarQubeProjectManager projectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, locale);
    // HashMap iteration order is unspecified, so groups reach the template in no guaranteed order.
    for (Map.Entry<String, String> portfolioEntry : projectTags.entrySet()) {
      String portfolioTag = portfolioEntry.getKey();
      // Split the portfolio keys list. The list of portfolios ('Software Group
      // Keys')
      List<String> portfolioKeys = Arrays.asList(portfolioEntry.getValue().split(",", -1));

      // Generate the project keys from the portfolios keys. The list of projects
      // ('Software Project Keys')
      List<String> projectKeys = SonarQube.generateProjectKeysFromPortfoliosKeys(portfolioKeys, projectManager);

      Map<String, Object> portfolioObject = new HashMap<>();

      LOG.debug("Processing [{}] with {} resources", portfolioTag, portfolioKeys.size());
      LOG.debug("Portfolio keys: {}", portfolioKeys.toString());
      LOG.debug("Project Keys:   {}", projectKeys.toString());
      portfolioObject.put("keys", projectKeys);

      // One summary request per group, so page cost grows with the number of groups.
      SonarQubeOverviewSummary overviewSummary = sonarQubeOverviewManager.getOverviewSummary(projectKeys);
      // The debug lines evaluate both gate lookups before either put, so if one throws there the
      // distribution is left unchanged, the warning is logged and the group still renders.
      try {
        // Add the metric value
        LOG.debug("Quality Gate Status OK: {}", overviewSummary.getMeasureValueForMetric("OK"));
        LOG.debug("Quality Gate Status ERROR: {}", overviewSummary.getMeasureValueForMetric("ERROR"));
        // Copying the OK and ERROR gate values into the distribution lets the health rating below
        // count passing and failing gates.
        overviewSummary.getHealthRatingDistribution()
                       .put("OK", overviewSummary.getMeasureValueForMetric("OK"));
        overviewSummary.getHealthRatingDistribution()
                       .put("ERROR", overviewSummary.getMeasureValueForMetric("ERROR"));
      } catch (SonarQubeException e) {
        LOG.warn("Unable to get measure value for metric! {}", e.getMessage());
      }
      LOG.debug("Quality Gate Status: {}", overviewSummary.getHealthRatingDistribution());

      portfolioObject.put("overviewSummary", overviewSummary);

      // Distribution values are strings; they are converted to longs using the locale before the
      // rating is computed, so this must run after the OK/ERROR entries are added.
      portfolioObject.put("overviewHealthRating",
                          sonarQubeOverviewManager.computeHealthRating(SonarQube.formatStringValueMapToLong(overviewSummary.getHealthRatingDistribution(),
                                                                                                            locale)));
      portfolioObject.put("name", portfolioTag);
      // Name and key both hold the group name, which is also the value a "portfolio" parameter
      // must carry to open that group's page.
      portfolioObject.put("key", portfolioTag);

      portfolioObjects.add(portfolioObject);
    }
    context.put("portfolioObjects", portfolioObjects);

    StringWriter stringWriter = new StringWriter();
    template.merge(context, stringWriter);

    return stringWriter.toString();
  }

  /**
   * Render the portfolio group page
   */
  private String renderPortfolioPage(SonarQubeOverviewManager sonarQubeOverviewManager,
                                     Map<String, String> projectTags,
                                     String portfolioName,
                                     String groupPage,
                                     String baseUrl,
                                     Locale locale,
                                     WsClient wsClient) throws SonarQubeException {

    LOG.debug("Processing portfolio group page {} for: {}", groupPage, portfolioName);

    VelocityEngine velocityEngine = TemplateUtil.initVelocityEngine();
    Template template = velocityEngine.getTemplate("/static/templates/overview_portfolio.vm", UTF_8);

    VelocityContext context = new VelocityContext();

    template.setEncoding(UTF_8);

    // The rule manager is only used later, when the issues breakdown is expanded into template
    // entries.
    SonarQubeRuleManager ruleManager = new SonarQubeRuleManager(wsClient);

    context.put("i18n", OverviewWebService.getResourceBundle(locale));
    context.put("groupPage", groupPage);
    context.put("baseUrl", baseUrl);
    context.put("number", FormatUtils.getNumber(locale));
    context.put("percent", FormatUtils.getPercentage(locale));
    // This page also gets date formatting helpers, which the list page does not receive.
    context.put("dateFormat", FormatUtils.getDate(locale));
    context.put("dateUtils", DateUtils.class);
    context.put("StringEscapeUtils", StringEscapeUtils.class);

    // Adding the SVG utils
    context.put("SVGUtils", SVGUtils.getInstance());

    // Adding the SVG for a project
    String svgProjectIcon = "<svg height=\"16\" version=\"1.1\" viewBox=\"0 0 16 16\" "
        + "width=\"16\" xml:space=\"preserve\" "
        + "xmlns:xlink=\"http://www.w3.org/1999/xlink\" "
        + "style=\"fill-rule: evenodd; clip-rule: evenodd; stroke-linejoin: round; "
        + "stroke-miterlimit: 1.41421;\"><path "
        + "d=\"M14.985 13.988L1 14.005 1.02 5h13.966v8.988h-.001zM1.998 5.995l.006 "
        + "7.02L14.022 13 14 6.004l-12.002-.01v.001zM3 4.5V4h9.996l.004.5h1l-.005-1.497-11.98.003L2 4.5h1zm1-2v-.504h8.002L12 2.5h1l-.004-1.495H3.003L3 2.5h1z\" "
        + "style=\"fill: rgb(75, 159, 213);\"></path></svg>";
    // The icon markup is handed to the template as a raw string, so the template inserts it
    // unescaped.
    context.put("projectIcon", svgProjectIcon);

    // Adding the SVG for a project successfull gate
    String svgSuccessfullGateIcon = "<svg height=\"16\" version=\"1.1\" viewBox=\"0 0 16 16\" "
        + "width=\"16\" xml:space=\"preserve\" "
        + "xmlns:xlink=\"http://www.w3.org/1999/xlink\" "
        + "style=\"fill-rule: evenodd; clip-rule: evenodd; stroke-linejoin: round; "
        + "stroke-miterlimit: 1.41421;\"><path "
        + "d=\"M12.607 6.554q0-0.25-0.161-0.411l-0.813-0.804q-0.17-0.17-0.402-0.17t-0.402 0.17l-3.643 3.634-2.018-2.018q-0.17-0.17-0.402-0.17t-0.402 0.17l-0.813 0.804q-0.161 0.161-0.161 0.411 0 0.241 0.161 0.402l3.232 3.232q0.17 0.17 0.402 0.17 0.241 0 0.411-0.17l4.848-4.848q0.161-0.161 0.161-0.402zM14.857 8q0 1.866-0.92 3.442t-2.496 2.496-3.442 0.92-3.442-0.92-2.496-2.496-0.92-3.442 0.92-3.442 2.496-2.496 3.442-0.92 3.442 0.92 2.496 2.496 0.92 3.442z\" "
        + "style=\"fill: rgb(0, 170, 0);\"></path></svg>";
    context.put("successIcon", svgSuccessfullGateIcon);

    // Print the report banner (watermark)
    context.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(OverviewPlugin.getLicenseChecker(),
                                                                  "https://store.vendor"
                                                                      + ".example?pluginKey="
                                                                      + "sample-overview-report&platform"
                                                                      + "=sonarqube",
                                                                  locale));

    // *********************************************************************************
    // First we process the portfolio projects and generate parameters for the page

    String projectKeysValue = projectTags.get(portfolioName);

    // Split the project keys
    List<String> portfolioKeys = Arrays.asList(projectKeysValue.split(",", -1));
    LOG.debug("Processing page details for {} with {} resources", portfolioName, portfolioKeys.size());
    // The template receives the raw comma-joined string, while the resolved project keys only
    // reach it as a count.
    context.put("keys", projectKeysValue);

    // Generate the list of project keys from the list of portfolio keys
    SonarQubeProjectManager projectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, locale);
    List<String> projectKeys = SonarQube.generateProjectKeysFromPortfoliosKeys(portfolioKeys, projectManager);
    context.put("totalProjects", projectKeys.size());

    // Measure elapsed time of getOverviewSummary
    Instant getOverviewSummaryStart = Instant.now();
    SonarQubeOverviewSummary overviewSummary = sonarQubeOverviewManager.getOverviewSummary(projectKeys);
    Instant getOverviewSummaryEnd = Instant.now();
    // Milliseconds divided by 1000.0 give seconds with millisecond precision, e.g. 1534 ms logs
    // 1.534.
    double elapsedTime = Duration.between(getOverviewSummaryStart, getOverviewSummaryEnd).toMillis() / 1000.0;
    LOG.debug("Overview portfolio projects summary information retrieved ( {} s )", elapsedTime);

    // Print information about both Quality Gates from attribute
    try {
      // Add the metric value
      LOG.debug("Quality Gate Status OK: {}", overviewSummary.getMeasureValueForMetric("OK"));
      // As on the list page, both lookups run in the debug lines before either put, so a failure
      // there leaves the distribution untouched and rendering continues.
      LOG.debug("Quality Gate Status ERROR: {}", overviewSummary.getMeasureValueForMetric("ERROR"));
      overviewSummary.getHealthRatingDistribution()
                     .put("OK", overviewSummary.getMeasureValueForMetric("OK"));
      overviewSummary.getHealthRatingDistribution()
                     .put("ERROR", overviewSummary.getMeasureValueForMetric("ERROR"));
    } catch (SonarQubeException e) {
      LOG.warn("Unable to get measure value for metric! {}", e.getMessage());
    }

    context.put("overviewSummary", overviewSummary);

    // Computed after the OK/ERROR entries are added, so the rating takes gate results into
    // account.
    context.put("overviewHealthRating",
                sonarQubeOverviewManager.computeHealthRating(SonarQube.formatStringValueMapToLong(overviewSummary.getHealthRatingDistribution(),
                                                                                                  locale)));

    // Print the overview summary information
    TemplateUtil.printOverviewSummary(overviewSummary);

    // Language values are converted to longs first so sorting compares numbers rather than
    // strings.
    context.put("sortedLanguageDistribution",
                MapUtil.sortByValue(SonarQube.formatStringValueMapToLong(overviewSummary.getLanguageDistribution(),
                                                                         locale)));

    Instant getIssuesBreakdownStart = Instant.now();
    // Issue breakdown is computed over the resolved project keys, the same set used for the
    // summary.
    SonarQubeIssuesBreakdown issuesBreakdown = new SonarQubeIssueManager(wsClient,
                                                                         locale).getIssueBreakdown(projectKeys, false);
    context.put("issuesBreakdown", issuesBreakdown);
    Instant getIssuesBreakdownEnd = Instant.now();
    double getIssuesBreakdownElapsedTime = Duration.between(getIssuesBreakdownStart,
                                                            getIssuesBreakdownEnd).toMillis() / 1000.0;
    LOG.debug("Issues Breakdown retrieved ( {} s )", getIssuesBreakdownElapsedTime);

    Instant getRuleObjectsStart = Instant.now();
    // Adds entries derived from the breakdown to the context, using the rule manager to look up
    // rules; timed separately because it can make many calls.
    TemplateUtil.fillVelocityContextWithIssuesBreakdown(context, issuesBreakdown, ruleManager);
    Instant getRuleObjectsEnd = Instant.now();
    double getRuleObjectsElapsedTime = Duration.between(getRuleObjectsStart, getRuleObjectsEnd).toMillis() / 1000.0;
    LOG.debug("Rules objects retrieved ( {} s )", getRuleObjectsElapsedTime);

    context.put("name", portfolioName);
    context.put("key", portfolioName);
    // Per-project measures are fetched for a fixed set of SonarQube metric keys and formatted for
    // the locale before the template reads them.
    context.put("projectMeasuresMap",
                FormatUtils.formatProjectMeasuresMap(sonarQubeOverviewManager.getProjectMeasures(projectKeys,
                                                                                                 Arrays.asList("ncloc",
                                                                                                               "bugs",
                                                                                                               "vulnerabilities",
                                                                                                               "security_hotspots",
                                                                                                               "code_smells",
                                                                                                               "duplicated_lines",
                                                                                                               "lines",
                                                                                                               "conditions_to_cover",
                                                                                                               "uncovered_conditions",
                                                                                                               "lines_to_cover",
                                                                                                               "uncovered_lines",
                                                                                                               "reliability_rating",
                                                                                                               "security_rating",
                                                                                                               "security_review_rating",
                                                                                                               "sqale_rating",
                                                                                                               "alert_status")),
                                    locale));
    // Project details such as names come from a separate call over the same project keys.
    context.put("projectInformationMap", sonarQubeOverviewManager.getProjectInformation(projectKeys));

    // *********************************************************************************
    // Generate the page

    StringWriter stringWriter = new StringWriter();
    // Merging evaluates the template against every entry put above; any entry the template reads
    // must be set before this point.
    template.merge(context, stringWriter);
    return stringWriter.toString();
  }

}
