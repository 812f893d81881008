/*
 * Serves a web-service request that downloads an Excel workbook summarising a project, application
 * or portfolio, filled in from a template stored on the classpath. handle checks the license and
 * the per-resource enable setting. generateXlsx then loads the template that matches locale,
 * pull-request mode and license type, and fetches measures, the issue breakdown and hotspot data
 * through the manager classes. It fills the sheets in a fixed order: summary, issues by rule,
 * issues breakdown, then the two hotspot sheets or their removal. The instance fields messages and
 * sonarQubeHotspotManager are set by generateXlsx and read by the sheet methods, so those methods
 * only work after it has assigned them. The workbook is streamed to the response only when every
 * step returned normally; a failing step leaves an error response instead.
 */
package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.sonar.plugins.report.ReportPlugin;
import com.zalrolin.sonar.plugins.report.model.ZalrolinReportException;
import com.zalrolin.sonar.plugins.report.model.ReportEngineParams;
import com.zalrolin.sonar.plugins.report.util.ParamUtils;
import com.zalrolin.sonar.plugins.report.util.PdfUtils;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;
import com.zalrolin.sonar.plugins.report.xlsx.XlsxReportField;
import com.zalrolin.sonar.plugins.report.xlsx.XlsxReportTab;
import com.zalrolin.sonar.plugins.report.xlsx.XlsxUtils;
import com.google.protobuf.ProtocolStringList;

import es.lornelio.api.SonarQubeApplication;
import es.lornelio.api.SonarQubeHotspotsPerCategory;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeIssuesPerRule;
import es.lornelio.api.SonarQubePortfolio;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeHotspotManager;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.managers.SonarQubeServerManager;
import es.lornelio.model.SonarQubeHotspotStatus;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.FormatUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.hotspots.ShowRequest;

/**
 * Request handler that builds the workbook anew on each call, keeping per-request state in the
 * messages and hotspot manager fields, which each generateXlsx call overwrites before any sheet is
 * built.
 */
public class XlsxSummaryDownloadReportActionHandler implements RequestHandler {

  private static final Logger LOG = Loggers.get(XlsxSummaryDownloadReportActionHandler.class);
  /**
   * Classpath paths of the eight templates, one per combination of language (English or Spanish),
   * report kind (full or pull request) and license (regular or trial); every sheet method writes
   * data from row index 1, leaving row 0 of each tab as the template has it.
   */
  protected static final String DEFAULT_XLSX_TEMPLATE = "/static/templates/excel-report_en.xlsx";
  protected static final String DEFAULT_XLSX_PULL_REQUEST_TEMPLATE = "/static/templates/excel-pull-request-report_en.xlsx";
  protected static final String DEFAULT_TRIAL_XLSX_TEMPLATE = "/static/templates/trial-excel-report_en.xlsx";
  protected static final String DEFAULT_TRIAL_PULL_REQUEST_XLSX_TEMPLATE = "/static/templates/trial-excel-pull-request-report_en.xlsx";
  protected static final String SPANISH_XLSX_TEMPLATE = "/static/templates/excel-report_es.xlsx";
  protected static final String SPANISH_PULL_REQUEST_XLSX_TEMPLATE = "/static/templates/excel-pull-request-report_es.xlsx";
  protected static final String SPANISH_TRIAL_XLSX_TEMPLATE = "/static/templates/trial-excel-report_es.xlsx";
  protected static final String SPANISH_TRIAL_PULL_REQUEST_XLSX_TEMPLATE = "/static/templates/trial-excel-pull-request-report_es.xlsx";
  /**
   * Fixed English words written to the summary's quality gate cell for projects and applications;
   * they are not taken from the message bundle.
   */
  private static final String QUALITY_GATE_PASSED_TEXT = "PASSED";
  private static final String QUALITY_GATE_FAILED_TEXT = "FAILED";
  /**
   * Trial licenses stop each list sheet at this many data rows: counters start at 1 and the loops
   * break once the counter exceeds 5, which happens right after row index 5 is written.
   */
  private static final int DEFAULT_EVALUATION_ROWS_LIMIT = 5;
  /**
   * Message bundle for the user's locale, reassigned by each generateXlsx call and read by
   * generateExecutiveSummarySheet for its label texts.
   */
  private ResourceBundle messages;
  /**
   * Hotspot manager created in generateXlsx from the request's client and read by both hotspot
   * sheet methods, which therefore must run after it is set.
   */
  private SonarQubeHotspotManager sonarQubeHotspotManager;

  /**
   * Copies the chosen template from the classpath into a temporary file and returns it, or null
   * when the resource is missing or any read or write fails; getWorkbook turns that null into a
   * NullPointerException, which generateXlsx reports as an error response.
   */
  protected File getXlsxTemplate(Locale locale, boolean pullRequestExcelReport, boolean isEvaluationLicense) {
    try {
      String xlsxPathTemplate;

      if (isEvaluationLicense) {
        xlsxPathTemplate = getXlsxEvaluationTemplatePath(locale, pullRequestExcelReport);
      } else {
        xlsxPathTemplate = getXlsxTemplatePath(locale, pullRequestExcelReport);
      }

      // Resource lookup goes through the overridable getInputStream; null here means no resource
      // exists at the path.
      InputStream stream = getInputStream(xlsxPathTemplate);
      if (stream == null) {
        return null;
      }

      // The temp file is named from the stream's hash code with a .tmp suffix and is marked for
      // deletion only when the JVM exits, so each download leaves one file on disk until then.
      File temp = File.createTempFile(String.valueOf(stream.hashCode()), ".tmp");

      temp.deleteOnExit();

      // Copies in 1024-byte chunks: a 2500-byte template takes reads of 1024, 1024 and 452 bytes
      // before read returns -1.
      try (FileOutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[1024];
        int read;

        while ((read = stream.read(buffer)) != -1) {
          out.write(buffer, 0, read);
        }
      }
      return temp;
    } catch (IOException e) {
      LOG.error("Error reading excel template, reason: {}", e.getMessage());
      LOG.debug("Error reading excel template", e);
      return null;
    }
  }

  /**
   * Loads relative to this class; the leading slash in every template path makes it resolve from
   * the classpath root.
   */
  protected InputStream getInputStream(String xlsxPathTemplate) {
    return XlsxSummaryDownloadReportActionHandler.class.getResourceAsStream(xlsxPathTemplate);
  }

  /**
   * Picks a regular template: Spanish only when the locale's language is exactly "es" (es_MX
   * qualifies), otherwise English, including for fr or de.
   */
  protected String getXlsxTemplatePath(Locale locale, boolean pullRequestExcelReport) {
    String xlsxTemplatePath;

    if (pullRequestExcelReport) {
      xlsxTemplatePath = "es".equals(locale.getLanguage()) ? SPANISH_PULL_REQUEST_XLSX_TEMPLATE : DEFAULT_XLSX_PULL_REQUEST_TEMPLATE;
    } else {
      xlsxTemplatePath = "es".equals(locale.getLanguage()) ? SPANISH_XLSX_TEMPLATE : DEFAULT_XLSX_TEMPLATE;
    }

    return xlsxTemplatePath;
  }

  /**
   * Same language and report-kind selection as getXlsxTemplatePath, but among the trial templates
   * used for evaluation licenses.
   */
  protected String getXlsxEvaluationTemplatePath(Locale locale, boolean pullRequestExcelReport) {
    String xlsxPathTemplate;

    if (pullRequestExcelReport) {
      xlsxPathTemplate = locale.getLanguage().equals("es") ? SPANISH_TRIAL_PULL_REQUEST_XLSX_TEMPLATE : DEFAULT_TRIAL_PULL_REQUEST_XLSX_TEMPLATE;
    } else {
      xlsxPathTemplate = locale.getLanguage().equals("es") ? SPANISH_TRIAL_XLSX_TEMPLATE : DEFAULT_TRIAL_XLSX_TEMPLATE;
    }

    return xlsxPathTemplate;
  }

  /**
   * Reads the resource key (required), branch (empty string when absent) and pullRequest (null
   * when absent), then generates only if the license is valid and the Excel report is enabled for
   * that resource; otherwise it writes an error response and no workbook.
   */
  @Override
  public void handle(Request request, Response response) {
    String resourceKey = request.mandatoryParam("resource");
    String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : "";
    // pullRequest stays null when absent; ParamUtils.hasValue on it later decides between
    // pull-request and regular templates and between pull request and branch in the branch cell.
    String pullRequest = request.getParam("pullRequest").isPresent() ? request.getParam("pullRequest").getValue() : null;

    LOG.info("Requesting excel report download for {} and branch {}", resourceKey, branch);

    // Client built from the incoming request; generateXlsx builds its own again from the same
    // request.
    WsClient wsClient = ReportUtils.getWsClient(request);

    SonarQubeProjectManager sonarQubeProjectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(
        wsClient,
        ReportWebService.getUserLocaleFromRequest(request)
    );

    // The qualifier is fetched first because the enable check depends on the kind of resource as
    // well as its key and the server settings.
    SonarQubeQualifier sonarQubeQualifier = sonarQubeProjectManager.getSonarQubeQualifier(resourceKey);
    boolean enableXlsxReport = ReportUtils.isEnableXlsxReport(resourceKey, SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient), sonarQubeQualifier);

    // The license is checked before the enable flag, so an invalid license reports the license
    // status even when the report is also disabled.
    if (ReportPlugin.getLicenseChecker().isValidLicense()) {
      if (enableXlsxReport) {
        generateXlsx(response, request, resourceKey, branch, pullRequest);
        LOG.info("Excel downloaded for " + resourceKey);
        // Font and style state held by XlsxUtils is cleared after the download; generateXlsx also
        // clears it on each of its own exit paths.
        XlsxUtils.cleanWorkbookFontAndStyle();
      } else {
        ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse("Error", "Excel Report is disabled", "Error generating excel report", "Excel Report is disabled"));
      }
    } else {
      // The license error carries the checker's status text in its detail field.
      ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse("Error", "zalrolin Report License is not valid", "Error generating excel report", "zalrolin Report License is not valid: " + ReportPlugin.getLicenseChecker().getLicenseStatus()));
    }
  }

  /**
   * Builds and streams the workbook, with ordered steps: the project's quality gate must be set
   * before the summary sheet reads it, one issue breakdown feeds three sheets, and the hotspot
   * sheets need the hotspot manager field assigned here. Sheet failures arrive as
   * ZalrolinReportException after the sheet has already written its error response, so that catch
   * only logs; any other exception, including a missing template, gets its error response here.
   */
  private void generateXlsx(Response response, Request request, String resourceKey, String branch, String pullRequest) {
    Locale userLocale = ReportWebService.getUserLocaleFromRequest(request);
    // Assigned before any sheet is built, since the summary sheet reads its labels from this
    // bundle.
    messages = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", userLocale);
    boolean isEvaluationLicense = ReportPlugin.getLicenseChecker().isEvaluationLicense();

    // try-with-resources closes the workbook on every path; the pull-request template is used
    // whenever pullRequest has a value.
    try (Workbook workbook = getWorkbook(userLocale, ParamUtils.hasValue(pullRequest), isEvaluationLicense)) {
      response.setHeader("Content-Type", "application/vnd.oasis");
      // Colons in the key become dashes in the file name, so the key org:app downloads as
      // org-app.xlsx.
      response.setHeader("Content-Disposition", "filename=" + resourceKey.replace(':', '-') + ".xlsx");
      Instant start = Instant.now();
      WsClient wsClient = ReportUtils.getWsClient(request);

      SonarQubeMeasureManager sonarQubeMeasureManager = SonarQubeManagerFactory.createSonarQubeMeasureManager(wsClient, userLocale);
      SonarQubeIssueManager sonarQubeIssueManager = SonarQubeManagerFactory.createSonarQubeIssueManager(wsClient, userLocale);
      SonarQubeProjectManager sonarQubeProjectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, userLocale);
      this.sonarQubeHotspotManager = SonarQubeManagerFactory.createSonarQubeHotspotManager(wsClient);

      // Basic info decides the qualifier; for a portfolio the same object is later cast to
      // SonarQubePortfolio.
      SonarQubeProject sonarQubeProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(resourceKey, branch);
      // The requested branch, possibly empty, is stored on the project so the summary sheet can
      // show it for projects.
      sonarQubeProject.setBranchName(branch);
      List<String> componentKeys = new ArrayList<>();

      // Only projects get an analysis date and quality gate here; the summary sheet reads
      // getQualityGate for projects without a null check, so this block must stay before it.
      if (SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
        String projectAnalysisDate = sonarQubeProjectManager.getProjectAnalysisDate(resourceKey, branch);
        sonarQubeProject.setLastAnalysis(projectAnalysisDate);

        Qualitygates.ProjectStatusResponse qualityGate = sonarQubeProjectManager.getProjectStatusResponse(resourceKey, branch, pullRequest);
        sonarQubeProject.setQualityGate(qualityGate.getProjectStatus());
      }

      // componentKeys holds the member project keys for a portfolio and only the resource itself
      // otherwise; just the to-review hotspot sheet uses it.
      if (SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier())) {
        SonarQubePortfolio sonarQubePortfolio = (SonarQubePortfolio) sonarQubeProject;
        List<SonarQubeProject> sonarQubeProjectList = sonarQubePortfolio.getSonarQubeProjectList();
        sonarQubeProjectList.forEach(project -> componentKeys.add(project.getKey()));
      } else {
        componentKeys.add(resourceKey);
      }

      // Measures and the issue breakdown are fetched once for the resource, branch and pull
      // request, and are shared by the sheets that follow.
      Map<String, String> measuresMap = sonarQubeMeasureManager.getMeasuresMap(resourceKey, branch, pullRequest, PdfUtils.METRIC_KEYS);
      SonarQubeIssuesBreakdown sonarQubeIssuesBreakdown = sonarQubeIssueManager.getIssueBreakdown(resourceKey, branch, pullRequest, true);
      Instant summarySheetStart = Instant.now();
      generateExecutiveSummarySheet(workbook, pullRequest, measuresMap, sonarQubeProject, sonarQubeIssuesBreakdown, request, response);
      // Durations are whole seconds by integer division, so 1999 ms logs as 1 s and anything under
      // a second as 0 s.
      long summarySheetDuration = Duration.between(summarySheetStart, Instant.now()).toMillis() / 1000;
      LOG.info("Executive Summary Sheet generated for {} ( Elapsed time: {} s )", resourceKey, summarySheetDuration);

      Instant issuesByRuleStart = Instant.now();
      generateIssuesByRuleSheet(workbook, sonarQubeIssuesBreakdown.getSonarQubeIssuesPerRuleBySeverity(), wsClient, response, isEvaluationLicense);
      long issuesByRuleDuration = Duration.between(issuesByRuleStart, Instant.now()).toMillis() / 1000;
      LOG.info("Issues by Rule Sheet generated for {} ( Elapsed time: {} s )", resourceKey, issuesByRuleDuration);

      Instant issuesBreakdownStart = Instant.now();
      generateIssuesBreakdownSheet(resourceKey, workbook, sonarQubeIssuesBreakdown, response, isEvaluationLicense);
      long issuesBreakdownDuration = Duration.between(issuesBreakdownStart, Instant.now()).toMillis() / 1000;
      LOG.info("Issues Breakdown Sheet generated for {} ( Elapsed time: {} s )", resourceKey, issuesBreakdownDuration);

      // Hotspot sheets are built only when the server version offers the hotspots endpoint;
      // otherwise both hotspot tabs are removed from the workbook.
      if (instanceHasSecurityHotspotsEndpoint(wsClient)) {
        Instant hotspotsBreakdownStart = Instant.now();
        generateSecurityHotspotsBreakdownSheet(componentKeys, branch, pullRequest, workbook, wsClient, response, isEvaluationLicense);
        long hotspotsBreakdownDuration = Duration.between(hotspotsBreakdownStart, Instant.now()).toMillis() / 1000;
        LOG.info("Security Hotspots Breakdown Sheet generated for {} ( Elapsed time: {} s )", resourceKey, hotspotsBreakdownDuration);

        Instant reviewedHotspotsBreakdownStart = Instant.now();
        // The reviewed-hotspot sheet receives branch, pull request, client and trial flag bundled
        // in one ReportEngineParams rather than as separate arguments.
        ReportEngineParams reportEngineParams = new ReportEngineParams();
        reportEngineParams.setBranch(branch);
        reportEngineParams.setPullRequest(pullRequest);
        reportEngineParams.setWsClient(wsClient);
        reportEngineParams.setTrialLicense(isEvaluationLicense);

        generateReviewedSecurityHotspotBreakdownSheet(workbook, response, sonarQubeProject, reportEngineParams);
        long reviewedHotspotsBreakdownDuration = Duration.between(reviewedHotspotsBreakdownStart, Instant.now()).toMillis() / 1000;
        LOG.info("Security Reviewed Hotspots Breakdown Sheet generated for {} ( Elapsed time: {} s )", resourceKey, reviewedHotspotsBreakdownDuration);
      } else {
        LOG.info("SonarQube instance has not Security Hotspot API, we remove Security Hotspots Breakdown Excel sheet because Security Hotspots are included into Issues Breakdown sheet");
        // Tabs are removed using each enum constant's ordinal as the sheet index, so the
        // XlsxReportTab order has to match the tab order of the templates.
        workbook.removeSheetAt(XlsxReportTab.SECURITY_HOTSPOTS.ordinal());
        workbook.removeSheetAt(XlsxReportTab.SECURITY_REVIEWED_HOTSPOTS.ordinal());
      }

      // Reached only after every sheet step returned normally; an exception in any step skips this
      // write, leaving only the error response.
      workbook.write(response.stream().output());

      XlsxUtils.cleanWorkbookFontAndStyle();
      long duration = Duration.between(start, Instant.now()).toMillis() / 1000;
      LOG.info("Excel Report generated for {} ( Elapsed time: {} s )", resourceKey, duration);
    } catch (ZalrolinReportException e) {
      LOG.error("zalrolin Report exception, reason: {}", e.getMessage());
      LOG.debug("zalrolin Report exception", e);
      XlsxUtils.cleanWorkbookFontAndStyle();
    } catch (Exception e) {
      LOG.error("Error generating Excel report for {}, reason: {}", resourceKey, e.getMessage());
      LOG.debug("Error generating Excel report for {}", resourceKey, e);
      ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse(e.getClass().getName(), "Error generating excel report", "Generate excel report", e.getMessage()));
      XlsxUtils.cleanWorkbookFontAndStyle();
    }
  }

  /**
   * Opens the temporary template copy as an XSSF workbook; requireNonNull throws when
   * getXlsxTemplate returned null, and generateXlsx catches that as a general exception.
   */
  protected Workbook getWorkbook(Locale userLocale, boolean pullRequestExcelReport, boolean isEvaluationLicense) throws IOException, InvalidFormatException {
    return new XSSFWorkbook(Objects.requireNonNull(getXlsxTemplate(userLocale, pullRequestExcelReport, isEvaluationLicense)));
  }

  /**
   * Fills fixed cells of the summary tab from the measures map, the issue totals and the resource
   * type, then rewrites labels according to the qualifier. Any exception is answered with an error
   * response and rethrown as ZalrolinReportException, so generateXlsx stops before writing the
   * workbook.
   */
  private void generateExecutiveSummarySheet(Workbook workbook, String pullRequest, Map<String, String> measuresMap, SonarQubeProject sonarQubeProject, SonarQubeIssuesBreakdown sonarQubeIssuesBreakdown, Request request, Response response) throws ZalrolinReportException {
    try {
      // New-code metrics are looked up with this suffix, so new_bugs is read from the key
      // new_bugs-period1; missing ones show "-".
      String PERIOD_POSTFIX = "-period1";
      String DEFAULT_METRIC_VALUE = "-";
      String PERCENTAGE_SYMBOL = "%";
      Locale userLocale = ReportWebService.getUserLocaleFromRequest(request);
      Sheet sheet = XlsxUtils.getSheet(workbook, XlsxReportTab.SUMMARY);

      XlsxUtils.getCell(sheet, XlsxReportField.PROJECT_NAME).setCellValue(sonarQubeProject.getName());
      // These overall values use get without a default, unlike the new-code block, so a metric
      // absent from the map passes null to its cell.
      XlsxUtils.getCell(sheet, XlsxReportField.SIZE_RATING).setCellValue(measuresMap.get("size_rating"));
      XlsxUtils.getCell(sheet, XlsxReportField.NCLOC).setCellValue(measuresMap.get("ncloc"));
      XlsxUtils.getCell(sheet, XlsxReportField.RELIABILITY_RATING).setCellValue(measuresMap.get("reliability_rating"));
      XlsxUtils.getCell(sheet, XlsxReportField.SECURITY_RATING).setCellValue(measuresMap.get("security_rating"));
      XlsxUtils.getCell(sheet, XlsxReportField.MAINTAINABILITY_RATING).setCellValue(measuresMap.get("sqale_rating"));

      /* Overall Code */
      XlsxUtils.getCell(sheet, XlsxReportField.BUGS).setCellValue(measuresMap.get("bugs"));
      XlsxUtils.getCell(sheet, XlsxReportField.VULNERABILITIES).setCellValue(measuresMap.get("vulnerabilities"));
      XlsxUtils.getCell(sheet, XlsxReportField.CODE_SMELLS).setCellValue(measuresMap.get("code_smells"));
      XlsxUtils.getCell(sheet, XlsxReportField.SECURITY_HOTSPOTS).setCellValue(measuresMap.get("security_hotspots"));

      /* New Code */
      XlsxUtils.getCell(sheet, XlsxReportField.RELIABILITY_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_reliability_rating" + PERIOD_POSTFIX, DEFAULT_METRIC_VALUE));
      XlsxUtils.getCell(sheet, XlsxReportField.SECURITY_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_security_rating" + PERIOD_POSTFIX, DEFAULT_METRIC_VALUE));
      XlsxUtils.getCell(sheet, XlsxReportField.MAINTAINABILITY_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_maintainability_rating" + PERIOD_POSTFIX, DEFAULT_METRIC_VALUE));
      XlsxUtils.getCell(sheet, XlsxReportField.BUGS_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_bugs" + PERIOD_POSTFIX, DEFAULT_METRIC_VALUE));
      XlsxUtils.getCell(sheet, XlsxReportField.VULNERABILITIES_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_vulnerabilities" + PERIOD_POSTFIX, DEFAULT_METRIC_VALUE));
      XlsxUtils.getCell(sheet, XlsxReportField.CODE_SMELLS_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_code_smells" + PERIOD_POSTFIX, DEFAULT_METRIC_VALUE));
      XlsxUtils.getCell(sheet, XlsxReportField.SECURITY_HOTSPOTS_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_security_hotspots" + PERIOD_POSTFIX, DEFAULT_METRIC_VALUE));
      XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_sqale_debt_ratio" + PERIOD_POSTFIX, DEFAULT_METRIC_VALUE));

      /* Issues by severity and type */
      int blockerBugs = sonarQubeIssuesBreakdown.getTotalBlockerBugsIssues();
      int blockerVulnerabilities = sonarQubeIssuesBreakdown.getTotalBlockerVulnerabilitiesIssues();
      int blockerCodeSmells = sonarQubeIssuesBreakdown.getTotalBlockerCodeSmellsIssues();
      int criticalBugs = sonarQubeIssuesBreakdown.getTotalCriticalBugsIssues();
      int criticalVulnerabilities = sonarQubeIssuesBreakdown.getTotalCriticalVulnerabilitiesIssues();
      int criticalCodeSmells = sonarQubeIssuesBreakdown.getTotalCriticalCodeSmellsIssues();
      int majorBugs = sonarQubeIssuesBreakdown.getTotalMajorBugsIssues();
      int majorVulnerabilities = sonarQubeIssuesBreakdown.getTotalMajorVulnerabilitiesIssues();
      int majorCodeSmells = sonarQubeIssuesBreakdown.getTotalMajorCodeSmellsIssues();
      int minorBugs = sonarQubeIssuesBreakdown.getTotalMinorBugsIssues();
      int minorVulnerabilities = sonarQubeIssuesBreakdown.getTotalMinorVulnerabilitiesIssues();
      int minorCodeSmells = sonarQubeIssuesBreakdown.getTotalMinorCodeSmellsIssues();
      int infoBugs = sonarQubeIssuesBreakdown.getTotalInfoBugsIssues();
      int infoVulnerabilities = sonarQubeIssuesBreakdown.getTotalInfoVulnerabilitiesIssues();
      int infoCodeSmells = sonarQubeIssuesBreakdown.getTotalInfoCodeSmellsIssues();


      XlsxUtils.getCell(sheet, XlsxReportField.BLOCKER_BUGS).setCellValue(FormatUtils.getNumber(userLocale).format(blockerBugs));
      XlsxUtils.getCell(sheet, XlsxReportField.BLOCKER_VULNERABILITIES).setCellValue(FormatUtils.getNumber(userLocale).format(blockerVulnerabilities));
      XlsxUtils.getCell(sheet, XlsxReportField.BLOCKER_CODE_SMELLS).setCellValue(FormatUtils.getNumber(userLocale).format(blockerCodeSmells));

      XlsxUtils.getCell(sheet, XlsxReportField.CRITICAL_BUGS).setCellValue(FormatUtils.getNumber(userLocale).format(criticalBugs));
      XlsxUtils.getCell(sheet, XlsxReportField.CRITICAL_VULNERABILITIES).setCellValue(FormatUtils.getNumber(userLocale).format(criticalVulnerabilities));
      XlsxUtils.getCell(sheet, XlsxReportField.CRITICAL_CODE_SMELLS).setCellValue(FormatUtils.getNumber(userLocale).format(criticalCodeSmells));

      XlsxUtils.getCell(sheet, XlsxReportField.MAJOR_BUGS).setCellValue(FormatUtils.getNumber(userLocale).format(majorBugs));
      XlsxUtils.getCell(sheet, XlsxReportField.MAJOR_VULNERABILITIES).setCellValue(FormatUtils.getNumber(userLocale).format(majorVulnerabilities));
      XlsxUtils.getCell(sheet, XlsxReportField.MAJOR_CODE_SMELLS).setCellValue(FormatUtils.getNumber(userLocale).format(majorCodeSmells));

      XlsxUtils.getCell(sheet, XlsxReportField.MINOR_BUGS).setCellValue(FormatUtils.getNumber(userLocale).format(minorBugs));
      XlsxUtils.getCell(sheet, XlsxReportField.MINOR_VULNERABILITIES).setCellValue(FormatUtils.getNumber(userLocale).format(minorVulnerabilities));
      XlsxUtils.getCell(sheet, XlsxReportField.MINOR_CODE_SMELLS).setCellValue(FormatUtils.getNumber(userLocale).format(minorCodeSmells));

      XlsxUtils.getCell(sheet, XlsxReportField.INFO_BUGS).setCellValue(FormatUtils.getNumber(userLocale).format(infoBugs));
      XlsxUtils.getCell(sheet, XlsxReportField.INFO_VULNERABILITIES).setCellValue(FormatUtils.getNumber(userLocale).format(infoVulnerabilities));
      XlsxUtils.getCell(sheet, XlsxReportField.INFO_CODE_SMELLS).setCellValue(FormatUtils.getNumber(userLocale).format(infoCodeSmells));

      /* Coverage, duplications and tests */
      XlsxUtils.getCell(sheet, XlsxReportField.COVERAGE).setCellValue(measuresMap.getOrDefault("coverage", DEFAULT_METRIC_VALUE) + PERCENTAGE_SYMBOL);
      XlsxUtils.getCell(sheet, XlsxReportField.DUPLICATIONS).setCellValue(measuresMap.getOrDefault("duplicated_lines_density", "-") + PERCENTAGE_SYMBOL);
      XlsxUtils.getCell(sheet, XlsxReportField.DUPLICATED_BLOCKS).setCellValue(measuresMap.getOrDefault("duplicated_blocks", DEFAULT_METRIC_VALUE));
      XlsxUtils.getCell(sheet, XlsxReportField.UNIT_TESTS).setCellValue(measuresMap.getOrDefault("tests", DEFAULT_METRIC_VALUE));
      // New-code coverage and duplication keep the map text without an added %, unlike the overall
      // values above.
      XlsxUtils.getCell(sheet, XlsxReportField.COVERAGE_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_coverage" + PERIOD_POSTFIX, DEFAULT_METRIC_VALUE));
      XlsxUtils.getCell(sheet, XlsxReportField.DUPLICATIONS_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_duplicated_lines_density" + PERIOD_POSTFIX, DEFAULT_METRIC_VALUE));

      // At most one of the three qualifier branches runs; any other qualifier leaves the
      // template's labels as they are, apart from the analysis date written last.
      if (SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
        // A project shows PASSED only on status OK; any other status shows FAILED.
        String gateStatus = sonarQubeProject.getQualityGate().getStatus() == Qualitygates.ProjectStatusResponse.Status.OK ? QUALITY_GATE_PASSED_TEXT : QUALITY_GATE_FAILED_TEXT;

        // A pull request identifier, when present, replaces the branch name in the branch cell.
        if (ParamUtils.hasValue(pullRequest)) {
          XlsxUtils.getCell(sheet, XlsxReportField.BRANCH_NAME).setCellValue(pullRequest);
        } else {
          XlsxUtils.getCell(sheet, XlsxReportField.BRANCH_NAME).setCellValue(sonarQubeProject.getBranchName());
        }
        XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO).setCellValue(measuresMap.getOrDefault("sqale_debt_ratio", DEFAULT_METRIC_VALUE) + PERCENTAGE_SYMBOL);
        XlsxUtils.getCell(sheet, XlsxReportField.PROJECT_VERSION_LABEL).setCellValue(messages.getString("reporting.xlsx.executive.report.project.version.label"));
        XlsxUtils.getCell(sheet, XlsxReportField.PROJECT_VERSION).setCellValue(ParamUtils.getProjectVersion(sonarQubeProject));
        XlsxUtils.getCell(sheet, XlsxReportField.QUALITY_GATE).setCellValue(gateStatus);
      } else if (SonarQubeQualifier.APPLICATION.equals(sonarQubeProject.getSonarQubeQualifier())) {
        SonarQubeApplication sonarQubeApplication = (SonarQubeApplication) sonarQubeProject;
        // The application gate is compared as the text OK, while projects compare the protobuf
        // status enum.
        String gateStatus = sonarQubeApplication.getApplicationQualityGate().getStatus().equals("OK") ? QUALITY_GATE_PASSED_TEXT : QUALITY_GATE_FAILED_TEXT;
        XlsxUtils.getCell(sheet, XlsxReportField.PROJECT_NAME_LABEL).setCellValue(messages.getString("reporting.xlsx.executive.report.application.name.label"));
        XlsxUtils.getCell(sheet, XlsxReportField.NUMBER_PROJECTS_LABEL).setCellValue(messages.getString("reporting.xlsx.executive.report.application.number.project.label"));
        XlsxUtils.getCell(sheet, XlsxReportField.NUMBER_PROJECTS).setCellValue(Integer.toString(sonarQubeApplication.getProjects().size()));
        XlsxUtils.getCell(sheet, XlsxReportField.BRANCH_NAME).setCellValue(sonarQubeApplication.getBranchName());
        // Applications get no debt ratio here: the overall and new-code debt ratio cells and
        // labels are blanked and the new-code sections hidden.
        XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO).setCellValue("");
        XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO_LABEL).setCellValue("");
        XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO_NEW_CODE_LABEL).setCellValue("");
        XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO_NEW_CODE).setCellValue("");
        XlsxUtils.getCell(sheet, XlsxReportField.QUALITY_GATE).setCellValue(gateStatus);
        XlsxUtils.hideNewCodeSections(sheet);
      } else if (SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier())) {
        SonarQubePortfolio sonarQubePortfolio = (SonarQubePortfolio) sonarQubeProject;
        // Clearing the last analysis makes the final ANALYSIS_DATE write blank for portfolios,
        // matching the cleared date label.
        sonarQubeProject.setLastAnalysis("");
        XlsxUtils.getCell(sheet, XlsxReportField.PROJECT_NAME_LABEL).setCellValue(messages.getString("reporting.xlsx.executive.report.portfolio.name.label"));
        XlsxUtils.getCell(sheet, XlsxReportField.NUMBER_PROJECTS_LABEL).setCellValue(messages.getString("reporting.xlsx.executive.report.portfolio.number.project.label"));
        XlsxUtils.getCell(sheet, XlsxReportField.NUMBER_PROJECTS).setCellValue(Integer.toString(sonarQubePortfolio.getSonarQubeProjectList().size()));
        XlsxUtils.getCell(sheet, XlsxReportField.BRANCH_NAME).setCellValue(messages.getString("reporting.main.branch.text"));
        XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO_LABEL).setCellValue("");
        XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO).setCellValue("");
        XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO_NEW_CODE_LABEL).setCellValue("");
        XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO_NEW_CODE).setCellValue("");
        XlsxUtils.getCell(sheet, XlsxReportField.ANALYSIS_DATE_LABEL).setCellValue("");
        // Portfolios show their releasability rating in the quality gate cell instead of PASSED or
        // FAILED.
        XlsxUtils.getCell(sheet, XlsxReportField.QUALITY_GATE).setCellValue(sonarQubePortfolio.getReleasabilityRating());
        XlsxUtils.hideNewCodeSections(sheet);
      }

      // Written after the qualifier branches, so the portfolio branch's cleared value is what
      // lands in the cell.
      XlsxUtils.getCell(sheet, XlsxReportField.ANALYSIS_DATE).setCellValue(sonarQubeProject.getLastAnalysis());
    } catch (Exception e) {
      ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse(e.getClass().getName(), "Error generating excel report", "Generate Executive Summary sheet", e.getMessage()));
      LOG.error("Error generating Executive Summary sheet, reason: {}", e.getMessage());
      LOG.debug("Error generating Executive Summary sheet", e);
      throw new ZalrolinReportException(e);
    }
  }

  /**
   * Writes one row per rule entry in the breakdown's order, starting at row 1: severity, rule
   * message, language, type, issue count and tags. Each entry triggers a rule lookup through the
   * rule manager to get its tags, so remote calls grow with the number of entries.
   */
  private void generateIssuesByRuleSheet(Workbook workbook, List<SonarQubeIssuesPerRule> sonarQubeIssuesPerRule, WsClient wsClient, Response response, boolean isEvaluationLicense) throws ZalrolinReportException {
    try {
      Sheet sheet = XlsxUtils.getSheet(workbook, XlsxReportTab.ISSUES_BY_RULE);
      SonarQubeRuleManager sonarQubeRuleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(wsClient);
      AtomicInteger rowNumber = new AtomicInteger(1);

      for (SonarQubeIssuesPerRule issueCount : sonarQubeIssuesPerRule) {
        Rules.Rule sonarQubeRule = sonarQubeRuleManager.getRule(issueCount.getRuleKey());
        String tags = getTagsByRule(sonarQubeRule);
        Row row = sheet.createRow(rowNumber.getAndIncrement());
        // Severity or type may be null on an entry; those cells get an empty string rather than
        // failing on name().
        String severityValue = issueCount.getSeverity() == null ? "" : issueCount.getSeverity().name();
        String ruleTypeValue = issueCount.getRuleType() == null ? "" : issueCount.getRuleType().name();
        XlsxUtils.createCell(workbook, row, 0, null).setCellValue(severityValue);
        XlsxUtils.createCell(workbook, row, 1, null).setCellValue(issueCount.getRuleMessage());
        XlsxUtils.createCell(workbook, row, 2, null).setCellValue(issueCount.getRuleLanguageName());
        XlsxUtils.createCell(workbook, row, 3, null).setCellValue(ruleTypeValue);
        XlsxUtils.createCell(workbook, row, 4, null).setCellValue(issueCount.getIssueCount());
        // Empty tag text, meaning the rule has neither tags nor system tags, is shown as -.
        XlsxUtils.createCell(workbook, row, 5, null).setCellValue(tags.isEmpty() ? "-" : tags);

        // The counter has already been advanced, so with the limit of 5 the loop stops after rows
        // 1 to 5, giving five data rows on a trial license.
        if (isEvaluationLicense && rowNumber.get() > DEFAULT_EVALUATION_ROWS_LIMIT) {
          break;
        }
      }

      // Auto-sizing covers the six written columns, 0 to 5.
      autoResizeColumns(sheet, 6);
    } catch (Exception e) {
      ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse(e.getClass().getName(), "Error generating excel report", "Generate Issues by Rule sheet", e.getMessage()));
      LOG.error("Error generating Issues by Rule sheet, reason: {}", e.getMessage());
      LOG.debug("Error generating Issues by Rule sheet", e);
      throw new ZalrolinReportException(e);
    }
  }

  /**
   * Lists each issue of the breakdown in its own row from row 1, with severity, message, rule
   * language, type, file name, relative component path, line and tags. The componentKey argument
   * is stripped from each issue's component to make the path relative.
   */
  private void generateIssuesBreakdownSheet(String componentKey, Workbook workbook, SonarQubeIssuesBreakdown sonarQubeIssuesBreakdown, Response response, boolean isEvaluationLicense) throws ZalrolinReportException {
    try {
      Sheet sheet = XlsxUtils.getSheet(workbook, XlsxReportTab.ISSUES);
      AtomicInteger rowNumber = new AtomicInteger(1);
      List<Issues.Issue> sonarQubeIssues = sonarQubeIssuesBreakdown.getIssueList();

      for (Issues.Issue issue : sonarQubeIssues) {
        // Removes the resource key and then every colon: with key proj, the component
        // proj:src/main/Foo.java becomes src/main/Foo.java.
        String componentValue = issue.getComponent().replace(componentKey, "").replace(":", "");
        Row row = sheet.createRow(rowNumber.getAndIncrement());
        ProtocolStringList tags = issue.getTagsList();
        XlsxUtils.createCell(workbook, row, 0, null).setCellValue(issue.getSeverity().name());
        XlsxUtils.createCell(workbook, row, 1, null).setCellValue(issue.getMessage());
        // The language name comes from the breakdown's rule objects map keyed by rule key; a rule
        // missing from that map makes this call fail and ends the sheet with an error response.
        XlsxUtils.createCell(workbook, row, 2, null).setCellValue(((Common.Rule) sonarQubeIssuesBreakdown.getRulesObjects().get(issue.getRule())).getLangName());
        XlsxUtils.createCell(workbook, row, 3, null).setCellValue(issue.getType().name());
        // The file name is the text after the last slash: src/main/Foo.java gives /Foo.java, and
        // dropping the slash leaves Foo.java; a path without a slash is used as is.
        XlsxUtils.createCell(workbook, row, 4, null).setCellValue(componentValue.contains("/") ? componentValue.substring(componentValue.lastIndexOf("/")).replace("/", "") : componentValue);
        XlsxUtils.createCell(workbook, row, 5, null).setCellValue(componentValue);
        XlsxUtils.createCell(workbook, row, 6, HorizontalAlignment.CENTER).setCellValue(issue.getLine() == 0 ? "-" : issue.getLine() + "L");
        XlsxUtils.createCell(workbook, row, 7, null).setCellValue(tags.isEmpty() ? "-" : String.join(",", tags));

        // Same trial cut-off as the issues-by-rule sheet, at most five issue rows.
        if (isEvaluationLicense && rowNumber.get() > DEFAULT_EVALUATION_ROWS_LIMIT) {
          break;
        }
      }

      autoResizeColumns(sheet, 8);
    } catch (Exception e) {
      ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse(e.getClass().getName(), "Error generating excel report", "Generate Issues Breakdown sheet", e.getMessage()));
      LOG.error("Error generating Issues Breakdown sheet, reason: {}", e.getMessage());
      LOG.debug("Error generating Issues Breakdown sheet", e);
      throw new ZalrolinReportException(e);
    }
  }

  /**
   * Fills the to-review hotspot tab for all componentKeys in the order of the manager's
   * by-priority list. For each hotspot it calls the hotspots show endpoint only to learn the rule
   * key, then looks up that rule for its tags, so each row costs two remote calls.
   */
  private void generateSecurityHotspotsBreakdownSheet(List<String> componentKeys, String branch, String pullRequest, Workbook workbook, WsClient wsClient, Response response, boolean isEvaluationLicense) throws ZalrolinReportException {
    try {
      Sheet sheet = XlsxUtils.getSheet(workbook, XlsxReportTab.SECURITY_HOTSPOTS);
      AtomicInteger i = new AtomicInteger(1);
      SonarQubeRuleManager sonarQubeRuleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(wsClient);

      // The breakdown is requested with status TO_REVIEW for the given branch or pull request, and
      // its by-priority result is cast to a typed list.
      for (SonarQubeHotspotsPerCategory hotspotsPerCategory : (List<SonarQubeHotspotsPerCategory>) sonarQubeHotspotManager.getSonarQubeHotspotsBreakdown(componentKeys, branch, pullRequest, SonarQubeHotspotStatus.TO_REVIEW).getSonarQubeHotspotsPerCategoriesByPriority()) {
        String componentValue = hotspotsPerCategory.getComponent();
        ShowRequest showRequest = new ShowRequest();
        showRequest.setHotspot(hotspotsPerCategory.getKey());
        Hotspots.ShowWsResponse showWsResponse = wsClient.hotspots().show(showRequest);
        Rules.Rule sonarQubeRule = sonarQubeRuleManager.getRule(showWsResponse.getRule().getKey());
        String tags = getTagsByRule(sonarQubeRule);
        Row row = sheet.createRow(i.getAndIncrement());
        XlsxUtils.createCell(workbook, row, 0, HorizontalAlignment.CENTER).setCellValue(hotspotsPerCategory.getPriority());
        XlsxUtils.createCell(workbook, row, 1, HorizontalAlignment.CENTER).setCellValue(hotspotsPerCategory.getCategory());
        XlsxUtils.createCell(workbook, row, 2, null).setCellValue(hotspotsPerCategory.getMessage());
        // Same file-name split as the issues sheet, applied to the component as returned, without
        // removing any key.
        XlsxUtils.createCell(workbook, row, 3, null).setCellValue(componentValue.contains("/") ? componentValue.substring(componentValue.lastIndexOf("/")).replace("/", "") : componentValue);
        XlsxUtils.createCell(workbook, row, 4, null).setCellValue(componentValue);
        // A code line of 0 prints -, any other line its number with an L suffix.
        XlsxUtils.createCell(workbook, row, 5, HorizontalAlignment.CENTER).setCellValue(hotspotsPerCategory.getCodeLine() == 0 ? "-" : hotspotsPerCategory.getCodeLine() + "L");
        XlsxUtils.createCell(workbook, row, 6, null).setCellValue(tags.isEmpty() ? "-" : tags);

        // Trial licenses keep five hotspot rows, by the same counter rule as the other sheets.
        if (isEvaluationLicense && i.get() > DEFAULT_EVALUATION_ROWS_LIMIT) {
          break;
        }
      }

      autoResizeColumns(sheet, 7);
    } catch (Exception e) {
      ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse(e.getClass().getName(), "Error generating excel report", "Generate Security Hotspots Breakdown sheet", e.getMessage()));
      LOG.error("Error generating Security Hotspots Breakdown sheet, reason: {}", e.getMessage());
      LOG.debug("Error generating Security Hotspots Breakdown sheet", e);
      throw new ZalrolinReportException(e);
    }
  }

  /**
   * Summarises reviewed hotspots as one row per rule: severity, name, language, tags, a resolution
   * and the hotspot count. It first gathers, per rule, a count and one show response, then writes
   * the rows; their order is whatever the HashMap iteration yields, which the code does not
   * define.
   */
  private void generateReviewedSecurityHotspotBreakdownSheet(Workbook workbook, Response response,
                                                             SonarQubeProject sonarQubeProject, ReportEngineParams params) throws ZalrolinReportException, SonarQubeException {
    try {
      Sheet sheet = XlsxUtils.getSheet(workbook, XlsxReportTab.SECURITY_REVIEWED_HOTSPOTS);
      String branch = params.getBranch();
      String pullRequest = params.getPullRequest();
      WsClient wsClient = params.getWsClient();
      boolean isEvaluationLicense = params.isTrialLicense();
      AtomicInteger i = new AtomicInteger(1);
      SonarQubeRuleManager sonarQubeRuleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(wsClient);
      Map<Rules.Rule, Long> reviewedSecurityHotspotsByRuleKey = new HashMap<>();
      Map<Rules.Rule, Hotspots.ShowWsResponse> securityHotspotsResponseByRuleKey = new HashMap<>();
      // Keys of this map serve as rule keys for a second, per-rule fetch of reviewed hotspot
      // details; its Long values are not read.
      Map<String, Long> reviewedSecurityHotspots = sonarQubeHotspotManager.getSecurityHotspotsByRule(sonarQubeProject, branch, pullRequest, SonarQubeHotspotStatus.REVIEWED);
      Set<Map.Entry<String, Long>> reviewedSecurityHotspotsEntries = reviewedSecurityHotspots.entrySet();

      for (Map.Entry<String, Long> entry : reviewedSecurityHotspotsEntries) {
        List<Hotspots.ShowWsResponse> showWsResponse = sonarQubeHotspotManager.getSecurityHotspotsForRule(sonarQubeProject, entry.getKey(), branch, pullRequest, SonarQubeHotspotStatus.REVIEWED);

        for (Hotspots.ShowWsResponse hotspotsShowResponse : showWsResponse) {
          Rules.Rule sonarQubeRule = sonarQubeRuleManager.getRule(hotspotsShowResponse.getRule().getKey());
          // Protobuf messages compare by value, so equal Rule objects from repeated lookups share
          // one key; three reviewed hotspots of one rule give a count of 3.
          reviewedSecurityHotspotsByRuleKey.put(sonarQubeRule, reviewedSecurityHotspotsByRuleKey.getOrDefault(sonarQubeRule, 0L) + 1);
          // Each put replaces the earlier response, so the resolution shown for a rule comes from
          // the last hotspot seen for it.
          securityHotspotsResponseByRuleKey.put(sonarQubeRule, hotspotsShowResponse);
        }
      }

      for (Map.Entry<Rules.Rule, Long> entry : reviewedSecurityHotspotsByRuleKey.entrySet()) {
        Row row = sheet.createRow(i.getAndIncrement());
        Rules.Rule sonarQubeRule = entry.getKey();
        Hotspots.ShowWsResponse showWsResponse = securityHotspotsResponseByRuleKey.get(entry.getKey());
        String tags = getTagsByRule(sonarQubeRule);
        XlsxUtils.createCell(workbook, row, 0, HorizontalAlignment.CENTER).setCellValue(sonarQubeRule.getSeverity());
        XlsxUtils.createCell(workbook, row, 1, HorizontalAlignment.CENTER).setCellValue(sonarQubeRule.getName());
        XlsxUtils.createCell(workbook, row, 2, null).setCellValue(sonarQubeRule.getLang());
        XlsxUtils.createCell(workbook, row, 3, null).setCellValue(tags.isEmpty() ? "-" : tags);
        XlsxUtils.createCell(workbook, row, 4, null).setCellValue(showWsResponse.getResolution());
        XlsxUtils.createCell(workbook, row, 5, null).setCellValue(entry.getValue());

        // Trial cut-off at five rule rows, applied while writing, after every reviewed hotspot has
        // already been fetched.
        if (isEvaluationLicense && i.get() > DEFAULT_EVALUATION_ROWS_LIMIT) {
          break;
        }
      }

    } catch (Exception e) {
      ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse(e.getClass().getName(), "Error generating excel report", "Generate Security Reviewed Hotspots Breakdown sheet", e.getMessage()));
      LOG.error("Error generating Security Reviewed Hotspots Breakdown sheet, reason: {}", e.getMessage());
      LOG.debug("Error generating Security Reviewed Hotspots Breakdown sheet", e);
      throw new ZalrolinReportException(e);
    }
  }

  /**
   * Builds a tag string from the rule's tags followed by its system tags, each group joined with
   * commas; the result is empty only when both lists are empty, which callers display as -.
   */
  protected String getTagsByRule(Rules.Rule sonarQubeRule) {
    ProtocolStringList tagsList = sonarQubeRule.getTags().getTagsList();
    ProtocolStringList sysTagsList = sonarQubeRule.getSysTags().getSysTagsList();
    return String.join(",", tagsList) + String.join(",", sysTagsList);
  }

  /**
   * Auto-sizes columns 0 to columnsLength minus 1; the true flag makes merged cells count toward
   * each width.
   */
  private void autoResizeColumns(Sheet sheet, int columnsLength) {
    for (int i = 0; i < columnsLength; i++) {
      sheet.autoSizeColumn(i, true);
    }
  }

  /* The Security Hotspots API is available since SonarQube 8.2 */
  private boolean instanceHasSecurityHotspotsEndpoint(WsClient wsClient) throws SonarQubeException {
    // Major version 9 or above passes with any minor, major 8 needs minor 2 or more (8.1 fails,
    // 8.2 passes), and anything below 8 fails; a failing version lookup throws SonarQubeException
    // up to generateXlsx.
    SonarQubeServerManager serverManager = SonarQubeManagerFactory.createSonarQubeServerManager(wsClient);
    String version = serverManager.getSonarQubeVersion();
    int minorVersion = SonarQubeServerManager.getMinorVersion(version);
    int majorVersion = SonarQubeServerManager.getMajorVersion(version);
    return (majorVersion > 8) || (majorVersion == 8 && minorVersion >= 2);
  }

}
