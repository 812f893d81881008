/*
 * Handles a SonarQube web service request by building an overview PDF and streaming it back, or by
 * writing a JSON object with an "error" property instead. handle swaps in the plugin's own class
 * loader as the thread context loader for the whole request and restores the caller's loader in
 * finally. It builds a local WsClient, turns the configured groups or the project tags into a map
 * from name to keys, and checks the license. Without a portfolio parameter, the whole map goes
 * into one horizontal tags report. With one, only that entry's keys are converted to project keys
 * and rendered as a vertical summary report.
 */
package com.zalrolin.sonar.plugins.overview;

import com.zalrolin.sonar.plugins.overview.pdf.OverviewReportDataBuilder;
import com.zalrolin.sonar.plugins.overview.utils.ReportUtils;
import com.zalrolin.sonar.plugins.overview.utils.SonarQube;

import es.sonar.report.manager.configuration.ReportConfiguration;
import es.sonar.report.manager.configuration.ReportLayout;
import es.sonar.report.manager.data.OverviewReportData;
import es.sonar.report.manager.data.OverviewTagsReportData;
import es.sonar.report.manager.factory.ReportManagerFactory;
import es.sonar.report.manager.pdf.Report;
import es.sonar.report.manager.pdf.ReportType;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeOverviewManager;
import es.lornelio.managers.SonarQubeProjectManager;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.api.utils.text.JsonWriter;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class OverviewGroupsDownloadPdfHandler implements RequestHandler {

  private static final Logger LOG = Loggers.get(OverviewGroupsDownloadPdfHandler.class);
  /**
   * Plugin configuration, read only by getPortfolioMap when type is "overview_groups".
   */
  private final Configuration settings;

  public OverviewGroupsDownloadPdfHandler(Configuration settings) {
    this.settings = settings;
  }

  @Override
  public void handle(Request request, Response response) throws Exception {

    // Keeps the caller's context class loader so the finally block can put it back whatever path
    // the request takes.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(OverviewGroupsDownloadPdfHandler.class.getClassLoader());

      String type = request.param("type");
      String portfolio = request.param("portfolio");
      // True only when the request has no "portfolio" parameter, in which case portfolio may be
      // null.
      boolean tagsReport = isTagsReport(request, type, portfolio);

      WsClient wsClient = WsClientFactories
              .getLocal()
              .newClient(request.localConnector());

      Locale locale = OverviewWebService.getUserLocaleFromRequest(request);

      SonarQubeOverviewManager overviewManager = SonarQubeManagerFactory.createSonarQubeOverviewManager(wsClient, locale);
      SonarQubeProjectManager projectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, locale);


      // Get Portfolio Map ([String:[String]] )
      Map<String, List<String>> portfolioMap = getPortfolioMap(type, overviewManager);

      // The map is built before this check, so settings or tag lookups run even when the license
      // is not valid.
      if ( OverviewPlugin.getLicenseChecker().isValidLicense() ) {

        // getOrDefault yields 0 for a portfolio absent from the map, e.g. "teamA" mapped to
        // ["a","b"] gives 2 but an unknown name gives 0; in a tags report this count is only
        // logged.
        int projects = portfolioMap.getOrDefault(portfolio, Collections.emptyList()).size();
        int tags = portfolioMap.size();

        LOG.debug("Total groups/tags ({}): {}", type, tags);
        LOG.debug("Total projects ({}): {}", type, projects );

        // First check if we have groups/projects/tags
        if ( tagsReport && tags > 0 ) {
          try {
            // Generate for all groups/tags
            generatePdf(response, type, portfolioMap, locale, wsClient);
          } catch (SonarQubeException e) {
            // A SonarQubeException from report building is reported to the client as {"error":
            // message} rather than propagating out of handle.
            try (JsonWriter json = response.newJsonWriter()) {
              json.beginObject()
                      .prop("error", e.getMessage())
                      .endObject();
            }
            response.stream().output();
          }
        } else if ( !tagsReport && projects > 0 ) {
          // projects > 0 guarantees portfolioMap.get(portfolio) is non-null here; its keys go
          // through generateProjectKeysFromPortfoliosKeys with projectManager before rendering.
          try {
            // Generate for selected portfolio
            generatePdf(
                    response,
                    portfolio,
                    SonarQube.generateProjectKeysFromPortfoliosKeys(portfolioMap.get(portfolio), projectManager),
                    locale,
                    wsClient);
          } catch (SonarQubeException e) {
            try (JsonWriter json = response.newJsonWriter()) {
              json.beginObject()
                      .prop("error", e.getMessage())
                      .endObject();
            }
            response.stream().output();
          }
        } else {
          // Reached for a tags report over an empty map, or for a named portfolio that is missing
          // or maps to an empty list.
          try (JsonWriter json = response.newJsonWriter()) {
            json.beginObject()
                    .prop("error", "No tags/groups/projects found")
                    .endObject();
          }
          response.stream().output();
        }
      } else {
        // Return error
        try (JsonWriter json = response.newJsonWriter()) {
          // The message carries the license checker's status text so the client sees why the
          // license was rejected.
          json.beginObject()
                  .prop("error", "zalrolin Overview Report License is not valid: " + OverviewPlugin.getLicenseChecker().getLicenseStatus())
                  .endObject();
        }
        response.stream().output();
      }
      // Logged on every branch, including the JSON error ones.
      LOG.debug("Overview Report generated.");
    } finally {
      // Restores the saved loader even when generatePdf throws IllegalStateException.
      Thread.currentThread().setContextClassLoader(classLoader);
    }
  }

  /**
   * Only type "overview_groups" reads configured groups; any other value, including null, maps
   * each project tag to its project keys.
   */
  private Map<String, List<String>> getPortfolioMap(String type, SonarQubeOverviewManager overviewManager) {
    Map<String, List<String>> portfolioMap = new HashMap<>();

    if ("overview_groups".equals(type)) {

      LOG.debug("Processing overview groups setting:");

      // Each array entry names a group whose name and list are stored under sub-keys of
      // "zalrolinPortfolio.overview".
      String[] overviewGroups = settings.getStringArray("zalrolinPortfolio.overview");
      for (final String overviewGroup : overviewGroups) {

        LOG.debug("Overview: {}", overviewGroup);

        // Get name and list
        String name = settings.get("zalrolinPortfolio.overview" + "." + overviewGroup + "." + "zalrolinPortfolio.name.overview").orElse("").trim();
        // For group "g1" the keys are
        // "zalrolinPortfolio.overview.g1.zalrolinPortfolio.name.overview" and
        // "...g1.zalrolinPortfolio.list.overview". Missing values become "", so unnamed groups
        // share the key "" and the later one replaces the earlier.
        String projects = settings.get("zalrolinPortfolio.overview" + "." + overviewGroup + "." + "zalrolinPortfolio.list.overview").orElse("");

        LOG.debug("Overview name:  {}", name);
        LOG.debug("Overview list:  {}", projects);

        // Strips all whitespace, e.g. " a, b ,c" becomes "a,b,c". Because split uses limit -1,
        // "a,b," gives ["a","b",""] and an empty list gives [""], which has size 1.
        String processedProjects = projects.replaceAll("\\s+", "");

        LOG.debug("Processed list: {}", processedProjects);

        // add to portfolio map
        portfolioMap.put(name, Arrays.asList(processedProjects.split(",", -1)));
      }

    } else {

      // In other case, obtain the project tags and map them to keys
      List<String> tags = overviewManager.getProjectTags();

      // One getProjectKeysForTag call per tag; a repeated tag would overwrite its earlier entry.
      for (String tag : tags) {
        List<String> tagKeys = overviewManager.getProjectKeysForTag(tag);
        portfolioMap.put(tag, tagKeys);

        LOG.debug("Processing project tag {} with {} projects", tag, tagKeys.size());
      }
    }

    return portfolioMap;
  }

  /**
   * type and portfolio are only logged here; the decision rests on whether the portfolio parameter
   * is present at all.
   */
  private boolean isTagsReport(Request request, String type, String portfolio) {
    boolean tagsReport = false;

    // Without a portfolio parameter the report covers all groups/tags
    if ( request.hasParam("portfolio") ) {
      LOG.info("Requesting Overview Report PDF download for aggregation: type [{}] portfolio [{}]", type, portfolio);
    } else {
      LOG.info("Requesting Overview Report PDF download for aggregation: type [{}]", type);
      tagsReport = true;
    }

    return tagsReport;
  }

  /**
   * Single-portfolio report in vertical layout. IOException is rethrown unchecked, while
   * SonarQubeException goes back to handle.
   */
  private void generatePdf(Response response, String portfolio, List<String> portfolioKeys, Locale locale, WsClient wsClient) throws SonarQubeException {
    try {

      boolean evaluationLicense = OverviewPlugin.getLicenseChecker().isEvaluationLicense();
      // The single portfolio name is wrapped in a list for generateReportData, which gets null as
      // its third argument.
      List<String> portfolios = Collections.singletonList(portfolio);

      // Start time for the elapsed-time log once the PDF has been written.
      Instant start = Instant.now();

      // Create a new Report Data Builder
      OverviewReportDataBuilder reportDataBuilder = new OverviewReportDataBuilder(wsClient, locale);
      // The "footer_logo_url" setting is passed to the report configuration as the header logo
      // URL.
      String headerLogoUrl = SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient).get("zalrolinPortfolio.footer_logo_url");

      // Generate the data for the report
      OverviewReportData overviewReportData = reportDataBuilder.generateReportData(portfolioKeys, portfolios, null);

      // Obtain and set report configuration
      ReportConfiguration reportConfiguration = ReportUtils.initializeReportConfiguration(evaluationLicense, locale, headerLogoUrl, ReportLayout.VERTICAL);

      // Create the pdf report builder
      Report report = ReportManagerFactory
              .createPDFReportManager()
              .createReport(ReportType.OVERVIEW_SUMMARY_REPORT);

      report.setConfiguration(reportConfiguration);
      report.setData(overviewReportData);

      LOG.info("");
      LOG.info("Generating PDF for {} projects...", portfolioKeys.size());

      // Before to send the stream set the headers
      response.setHeader("Content-Type", "application/pdf");
      // The summary report always uses this fixed filename, whatever portfolio was requested.
      response.setHeader("Content-Disposition", "filename=overview-report-sonarqube.pdf");
      // The headers are set before the output stream is fetched and written, so they precede the
      // PDF bytes.
      report.save(response.stream().output());

      Duration timeElapsed = Duration.between(start, Instant.now());
      // Milliseconds divided by 1000.0, e.g. 2350 ms logs as 2.35 s.
      Double seconds = timeElapsed.toMillis() / (double) 1000;

      LOG.info("Overview Report PDF for {}  projects generated ( Total elapsed time: {} s )", portfolioKeys.size(), seconds);
      LOG.info("");

    } catch (IOException e) {
      LOG.error("Unable to generate PDF", e);
      // Wrapped unchecked, so handle's SonarQubeException catch does not cover it and it leaves
      // handle as an exception rather than a JSON error.
      throw new IllegalStateException("Unable to generate PDF", e);
    }

  }


  /**
   * Builds one tags report over every entry of portfolioMap in horizontal layout; type appears
   * only in the filename and the log lines.
   */
  private void generatePdf(Response response, String type, Map<String, List<String>> portfolioMap, Locale locale, WsClient wsClient) throws SonarQubeException {
    try {

      boolean evaluationLicense = OverviewPlugin.getLicenseChecker().isEvaluationLicense();

      Instant start = Instant.now();

      // Create a new Report Data Builder
      OverviewReportDataBuilder reportDataBuilder = new OverviewReportDataBuilder(wsClient, locale);
      // Same logo setting as the summary report, read through a fresh settings manager.
      String headerLogoUrl = SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient).get("zalrolinPortfolio.footer_logo_url");

      // Generate the data for the report
      OverviewTagsReportData overviewReportData = reportDataBuilder.generateTagsReportData(portfolioMap, null);

      // Obtain and set report configuration
      ReportConfiguration reportConfiguration = ReportUtils.initializeReportConfiguration(evaluationLicense, locale, headerLogoUrl, ReportLayout.HORIZONTAL);

      // Create the pdf report builder
      Report report = ReportManagerFactory
              .createPDFReportManager()
              .createReport(ReportType.OVERVIEW_TAGS_REPORT);

      report.setConfiguration(reportConfiguration);
      report.setData(overviewReportData);

      LOG.info("");
      // The count logged is the number of groups or tags in the map, not the number of projects.
      LOG.info("Generating PDF for {} {}...", portfolioMap.size(), type);

      // Before to send the stream set the headers
      response.setHeader("Content-Type", "application/pdf");
      // The filename follows the type, e.g. "overview_groups" gives
      // overview_groups-report-sonarqube.pdf.
      response.setHeader("Content-Disposition", "filename=" + type + "-report-sonarqube.pdf");
      report.save(response.stream().output());

      Duration timeElapsed = Duration.between(start, Instant.now());
      // Same conversion as the summary report: toMillis divided by 1000.0.
      Double seconds = timeElapsed.toMillis() / (double) 1000;

      LOG.info("Overview Report PDF for {} {} generated ( Total elapsed time: {} s )", portfolioMap.size(), type, seconds);
      LOG.info("");

    } catch (IOException e) {
      LOG.error("Unable to generate PDF", e);
      // As in the summary overload, an IOException ends the request with an unchecked exception
      // instead of a JSON error body.
      throw new IllegalStateException("Unable to generate PDF", e);
    }

  }
}
