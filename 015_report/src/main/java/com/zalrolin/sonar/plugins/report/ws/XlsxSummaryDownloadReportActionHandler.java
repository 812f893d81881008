/*
 * Serves a SonarQube web service request by building a downloadable XLSX workbook for a project,
 * application or portfolio. handle checks the license and whether the report is enabled for the
 * component. generateXlsx then loads a template chosen by locale and license through
 * getXlsxTemplate and getWorkbook, and fetches measures, severity totals and issue breakdowns
 * through the manager objects. Depending on the selected issue types and the hotspot settings, it
 * fills the summary, issues-by-rule, issues-breakdown and two hotspot sheets before writing the
 * workbook to the response stream. The resource bundle, the hotspot manager and three
 * severity-total maps are instance fields that generateXlsx sets before the sheet methods read
 * them. Each sheet method turns any failure into an error response and a ZalrolinReportException,
 * and a trial license caps every list sheet at five data rows.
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
import es.lornelio.api.SonarRule;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeHotspotManager;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.managers.SonarQubeServerManager;
import es.lornelio.model.SonarQubeHotspotStatus;
import es.lornelio.model.SonarQubeIssueType;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.FormatUtils;

import java.io.File;
import java.io.FileInputStream;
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
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.hotspots.ShowRequest;

/**
 * Implements the SonarQube RequestHandler contract, so handle is the method the web service
 * framework calls. The protected methods can be overridden to supply other template paths, streams
 * or tag formatting.
 */
public class XlsxSummaryDownloadReportActionHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(XlsxSummaryDownloadReportActionHandler.class);

    /**
     * Classpath paths of the eight templates, one for each combination of language (Spanish or
     * default), report kind (branch or pull request) and license (full or trial). The leading
     * slash makes Class.getResourceAsStream resolve them from the classpath root rather than from
     * this class's package.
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
     * Texts written into the quality gate cell for projects and applications; any status other
     * than OK is written as the failed text.
     */
    private static final String QUALITY_GATE_PASSED_TEXT = "PASSED";
    private static final String QUALITY_GATE_FAILED_TEXT = "FAILED";
    /**
     * Number of data rows a trial license allows on each list sheet; it is checked at the end of
     * each row loop, after the counter has already advanced.
     */
    private static final int DEFAULT_EVALUATION_ROWS_LIMIT = 5;

    /**
     * Localized labels for the summary sheet. The bundle is reloaded for the requesting user's
     * locale at the start of each generateXlsx call, before any sheet method reads it.
     */
    private ResourceBundle messages;
    /**
     * Created in generateXlsx and used by both hotspot sheet methods. It stays unset until a
     * report runs, so those methods only work when reached through generateXlsx.
     */
    private SonarQubeHotspotManager sonarQubeHotspotManager;
    
    /**
     * Issue counts per severity name for bugs, vulnerabilities and code smells. generateXlsx fills
     * them and generateExecutiveSummarySheet reads them, so they carry one request's counts
     * between those two methods.
     */
    private Map<String, Long> totalBugsBySeverity;
    private Map<String, Long> totalVulnerabilitiesBySeverity;
    private Map<String, Long> totalCodeSmellsBySeverity;

    /**
     * Copies the chosen template from the classpath into a temporary file and returns it. It
     * returns null when the resource is not found or the copy fails with an IOException, and
     * getWorkbook turns that null into a NullPointerException. The evaluation flag selects the
     * trial templates and the pull-request flag selects the pull-request layout.
     */
    protected File getXlsxTemplate(Locale locale, boolean isPullRequest, boolean isEvaluationTemplate) {
        File template = null;
        try {
            String xlsxTemplatePath;
            if (isEvaluationTemplate) {
                xlsxTemplatePath = getXlsxEvaluationTemplatePath(locale, isPullRequest);
            } else {
                xlsxTemplatePath = getXlsxTemplatePath(locale, isPullRequest);
            }
            // try-with-resources closes the classpath stream even when the copy fails. A null from
            // getInputStream is the not-found case.
            try (InputStream resourceAsStream = getInputStream(xlsxTemplatePath)) {
                if (resourceAsStream == null) {
                    return null;
                }
                // The template is copied to a temporary file, which getWorkbook reads and then
                // deletes. A copy that is never read is deleted when the JVM exits.
                template = File.createTempFile(String.valueOf(resourceAsStream.hashCode()), ".tmp");
                template.deleteOnExit();
                try (FileOutputStream templateOutputStream = new FileOutputStream(template)) {
                    int read;
                    // Copies in 1024-byte chunks. read returns -1 at the end of the stream, and
                    // only the count actually read is written, so a final partial chunk of 300
                    // bytes writes 300 bytes, not 1024.
                    byte[] buf = new byte[1024];
                    while ((read = resourceAsStream.read(buf)) != -1) {
                        templateOutputStream.write(buf, 0, read);
                    }
                }
            }
        } catch (IOException e) {
            // A missing resource and an I/O failure both end in a null return, so only the log
            // shows which one happened.
            LOG.error("Error reading excel template, reason: {}", e.getMessage());
            LOG.debug("Error reading excel template", e);
            return null;
        }
        return template;
    }

    /**
     * Being protected, this can be overridden to supply the template stream from elsewhere.
     * Class.getResourceAsStream returns null, not an exception, when the path is not on the
     * classpath.
     */
    protected InputStream getInputStream(String xlsxTemplatePath) {
        return XlsxSummaryDownloadReportActionHandler.class.getResourceAsStream(xlsxTemplatePath);
    }

    /**
     * Picks the full-license template by the locale's language code only. es_ES and es_MX both
     * give the Spanish files, while any other language, such as fr, falls back to the default
     * English-named template.
     */
    protected String getXlsxTemplatePath(Locale locale, boolean isPullRequest) {
        String xlsxTemplatePath;
        if (isPullRequest) {
            xlsxTemplatePath = "es".equals(locale.getLanguage()) ? SPANISH_PULL_REQUEST_XLSX_TEMPLATE : DEFAULT_XLSX_PULL_REQUEST_TEMPLATE;
        } else {
            xlsxTemplatePath = "es".equals(locale.getLanguage()) ? SPANISH_XLSX_TEMPLATE : DEFAULT_XLSX_TEMPLATE;
        }
        return xlsxTemplatePath;
    }

    /**
     * Makes the same language choice as getXlsxTemplatePath, but over the trial templates. The
     * locale must be non-null because getLanguage is called on it directly.
     */
    protected String getXlsxEvaluationTemplatePath(Locale locale, boolean isPullRequest) {
        String xlsxTemplatePath;
        if (isPullRequest) {
            xlsxTemplatePath = locale.getLanguage().equals("es") ? SPANISH_TRIAL_PULL_REQUEST_XLSX_TEMPLATE : DEFAULT_TRIAL_PULL_REQUEST_XLSX_TEMPLATE;
        } else {
            xlsxTemplatePath = locale.getLanguage().equals("es") ? SPANISH_TRIAL_XLSX_TEMPLATE : DEFAULT_TRIAL_XLSX_TEMPLATE;
        }
        return xlsxTemplatePath;
    }

    /**
     * Reads the request parameters and resolves the component's qualifier. The workbook is
     * generated only when the license is valid and the report is enabled for that component;
     * otherwise an error response is written. A missing branch becomes the empty string and a
     * missing pull request becomes null, and both are then checked downstream with
     * ParamUtils.hasValue.
     */
    @Override
    public void handle(Request request, Response response) {
        // mandatoryParam fails the request when resource is absent, before any server call is
        // made.
        String projectKey = request.mandatoryParam("resource");
        // isPresent is checked before getValue, so an absent parameter never reaches getValue.
        String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : "";
        String pullRequest = request.getParam("pullRequest").isPresent() ? request.getParam("pullRequest").getValue() : null;
        SonarQubeIssueType[] issueParamValues = ParamUtils.getIssueTypes(request);
        boolean isHotspotEnabled = ParamUtils.getAddHotspotsParamFromRequest(request);

        LOG.info("Requesting excel report download for {} and branch {} with ( {} ) issue types and hotspots at -> ( {} )",
                projectKey, branch, issueParamValues, isHotspotEnabled);

        WsClient wsClient = ReportUtils.getWsClient(request);
        // The qualifier (project, application or portfolio) is looked up here only to decide
        // whether the report is enabled. generateXlsx fetches the component again to get its data.
        SonarQubeQualifier projectQualifier = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, ReportWebService.getUserLocaleFromRequest(request)).getSonarQubeQualifier(projectKey);
        // isEnableXlsxReport decides per component, using the server settings and the qualifier
        // just resolved.
        boolean isEnabledExcelReport = ReportUtils.isEnableXlsxReport(projectKey, SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient), projectQualifier);

        // The license is checked before the enabled setting, so an invalid license reports its
        // license status even when the report is also disabled.
        if (ReportPlugin.getLicenseChecker().isValidLicense()) {
            if (isEnabledExcelReport) {
                generateXlsx(response, request, projectKey, branch, pullRequest, issueParamValues, isHotspotEnabled);
                LOG.info("Excel downloaded for " + projectKey);
                XlsxUtils.cleanWorkbookFontAndStyle();
            } else {
                ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse("Error", "Excel Report is disabled", "Error generating excel report", "Excel Report is disabled"));
            }
        } else {
            ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse("Error", "zalrolin Report License is not valid", "Error generating excel report", "zalrolin Report License is not valid: " + ReportPlugin.getLicenseChecker().getLicenseStatus()));
        }

    }

    /**
     * Builds and streams the workbook. It is synchronized on the handler instance because
     * messages, sonarQubeHotspotManager and the three severity maps are instance fields set here
     * and read by the sheet methods; without it, concurrent requests would overwrite each other's
     * values. A failing sheet method has already written its error response, so the
     * ZalrolinReportException catch only logs, while any other exception writes an error response
     * here. In both cases the workbook write is skipped.
     */
    private synchronized void generateXlsx(Response response, Request request, String projectKey, String branch, String pull, SonarQubeIssueType[] issueTypesParamValues, boolean addHotspotsParamFromRequest) {
        Locale userLocaleFromRequest = ReportWebService.getUserLocaleFromRequest(request);
        // Must be set before generateExecutiveSummarySheet runs, because that method reads labels
        // from it.
        this.messages = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", userLocaleFromRequest);
        boolean trialLicenseFlag = ReportPlugin.getLicenseChecker().isEvaluationLicense();
        // Pull-request mode is chosen by whether pull has a value, and the trial flag picks the
        // trial template. try-with-resources closes the workbook after it has been written or
        // after a failure.
        try (Workbook workbook = getWorkbook(userLocaleFromRequest, ParamUtils.hasValue(pull), trialLicenseFlag)) {
            response.setHeader("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            // Colons are replaced in the download name, so a key such as org:app becomes
            // org-app.xlsx.
            response.setHeader("Content-Disposition", "filename=" + projectKey.replace(':', '-') + ".xlsx");
            Instant start = Instant.now();

            WsClient wsClient = ReportUtils.getWsClient(request);
            SonarQubeMeasureManager measureManager = SonarQubeManagerFactory.createSonarQubeMeasureManager(wsClient, userLocaleFromRequest);
            SonarQubeIssueManager issueManager = SonarQubeManagerFactory.createSonarQubeIssueManager(wsClient, userLocaleFromRequest);
            SonarQubeProjectManager projectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, userLocaleFromRequest);
            this.sonarQubeHotspotManager = SonarQubeManagerFactory.createSonarQubeHotspotManager(wsClient);
            SonarQubeProject sonarQubeProject = projectManager.getSonarQubeProjectWithBasicInfo(projectKey, branch);
            // With no branch requested, the name shown in the summary is the component's main
            // branch name.
            if (ParamUtils.hasValue(branch)) {
                sonarQubeProject.setBranchName(branch);
            } else {
                sonarQubeProject.setBranchName(sonarQubeProject.getMainBranch().getName());
            }
            // Keys of the components whose issues and hotspots are gathered: for a portfolio, the
            // keys of all its projects; otherwise just projectKey.
            List<String> projectKeyList = new ArrayList<>();
            // The analysis date and quality gate are fetched only for plain projects. The summary
            // sheet reads getQualityGate only in its PROJECT branch, so these two checks must stay
            // in step.
            if (SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
                sonarQubeProject.setLastAnalysis(projectManager.getProjectAnalysisDate(projectKey, branch));
                sonarQubeProject.setQualityGate(projectManager.getProjectStatusResponse(projectKey, branch, pull).getProjectStatus());
            }
            // The cast relies on the returned object being a SonarQubePortfolio whenever its
            // qualifier is PORTFOLIO; otherwise a ClassCastException ends the report through the
            // generic catch.
            if (SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier())) {
                ((SonarQubePortfolio) sonarQubeProject).getSonarQubeProjectList().forEach(project -> projectKeyList.add(project.getKey()));
            } else {
                projectKeyList.add(projectKey);
            }
            // Measures and severity totals are queried with the original projectKey, while the
            // issue breakdown uses projectKeyList. For a portfolio, the breakdown is therefore
            // built from its member projects.
            Map<String, String> measuresMap = measureManager.getMeasuresMap(projectKey, branch, pull, PdfUtils.METRIC_KEYS);
            totalBugsBySeverity = issueManager.getIssuesTotalBySeverity("BUG", projectKey, branch, pull);
            totalVulnerabilitiesBySeverity = issueManager.getIssuesTotalBySeverity("VULNERABILITY", projectKey, branch, pull);
            totalCodeSmellsBySeverity = issueManager.getIssuesTotalBySeverity("CODE_SMELL", projectKey, branch, pull);
            // The breakdown is built with the requested issue types and feeds two sheets. Its
            // per-rule list goes to the issues-by-rule sheet, and its issue list plus rule objects
            // go to the issues breakdown sheet.
            SonarQubeIssuesBreakdown issuesBreakdown = issueManager.getIssueBreakdown(projectKeyList, branch, pull, true, issueTypesParamValues);

            Instant startExecutiveSummarySheet = Instant.now();
            generateExecutiveSummarySheet(workbook, pull, measuresMap, sonarQubeProject, request, response);
            // toMillis divided by 1000 is integer division, so 1999 ms logs as 1 s and anything
            // under a second logs as 0 s.
            long elapsedExecutiveSummarySheet = Duration.between(startExecutiveSummarySheet, Instant.now()).toMillis() / 1000;
            LOG.info("Executive Summary Sheet generated for {} ( Elapsed time: {} s )", projectKey, elapsedExecutiveSummarySheet);

            LOG.debug("If selected issue types are empty or null value, issues by rule sheet and issues breakdown will not be generated. Issue types selected are ( {} )", issueTypesParamValues);
            
            // With no issue types selected, the two issue sheets are not filled and stay in the
            // workbook as the template has them.
            if (issueTypesParamValues.length != 0) {

                Instant startIssuesByRuleSheet = Instant.now();
                generateIssuesByRuleSheet(workbook, issuesBreakdown.getSonarQubeIssuesPerRuleBySeverity(), wsClient, response, trialLicenseFlag);
                long elapsedIssuesByRuleSheet = Duration.between(startIssuesByRuleSheet, Instant.now()).toMillis() / 1000;
                LOG.info("Issues by Rule Sheet generated for {} ( Elapsed time: {} s )", projectKey, elapsedIssuesByRuleSheet);

                Instant startIssuesBreakdownSheet = Instant.now();
                generateIssuesBreakdownSheet(projectKey, workbook, issuesBreakdown, response, trialLicenseFlag);
                long elapsedIssuesBreakdownSheet = Duration.between(startIssuesBreakdownSheet, Instant.now()).toMillis() / 1000;
                LOG.info("Issues Breakdown Sheet generated for {} ( Elapsed time: {} s )", projectKey, elapsedIssuesBreakdownSheet);

            }
            
            // The hotspot sheets are filled only on servers at version 8.2 or later and only when
            // the request asks for hotspots. In every other case both hotspot tabs are removed
            // from the workbook.
            if (instanceHasSecurityHotspotsEndpoint(wsClient)) {
                if (addHotspotsParamFromRequest) {
                    Instant startHotspotsBreakdownSheet = Instant.now();
                    generateSecurityHotspotsBreakdownSheet(projectKeyList, branch, pull, workbook, wsClient, response, trialLicenseFlag);
                    long elapsedHotspotsBreakdownSheet = Duration.between(startHotspotsBreakdownSheet, Instant.now()).toMillis() / 1000;
                    LOG.info("Security Hotspots Breakdown Sheet generated for {} ( Elapsed time: {} s )", projectKey, elapsedHotspotsBreakdownSheet);
                    
                    Instant startReviewedHotspotsBreakdownSheet = Instant.now();
                    // The reviewed-hotspot sheet receives its branch, pull request, client and
                    // trial flag through a ReportEngineParams object rather than as separate
                    // arguments.
                    ReportEngineParams params = new ReportEngineParams();
                    params.setBranch(branch);
                    params.setPullRequest(pull);
                    params.setWsClient(wsClient);
                    params.setTrialLicense(trialLicenseFlag);
                    generateReviewedSecurityHotspotBreakdownSheet(workbook, response, sonarQubeProject, params);
                    long elapsedReviewedHotspotsBreakdownSheet = Duration.between(startReviewedHotspotsBreakdownSheet, Instant.now()).toMillis() / 1000;
                    LOG.info("Security Reviewed Hotspots Breakdown Sheet generated for {} ( Elapsed time: {} s )", projectKey, elapsedReviewedHotspotsBreakdownSheet);
                } else {
                    LOG.info("Hotspots are not enabled to generate that report. You can enable it at configuration. ** By default is enabled");
                    // removeSheetAt shifts every later sheet down by one, so
                    // SECURITY_REVIEWED_HOTSPOTS is removed first. The SECURITY_HOTSPOTS ordinal
                    // then still points at the right sheet, provided it is the lower of the two.
                    workbook.removeSheetAt(XlsxReportTab.SECURITY_REVIEWED_HOTSPOTS.ordinal());
                    workbook.removeSheetAt(XlsxReportTab.SECURITY_HOTSPOTS.ordinal());
                }
            } else {
                LOG.info("SonarQube instance has not Security Hotspot API, we remove Security Hotspots Breakdown Excel sheet because Security Hotspots are included into Issues Breakdown sheet");
                // Uses the same removal order as the branch above, here for servers older than
                // 8.2.
                workbook.removeSheetAt(XlsxReportTab.SECURITY_REVIEWED_HOTSPOTS.ordinal());
                workbook.removeSheetAt(XlsxReportTab.SECURITY_HOTSPOTS.ordinal());
            }
            // The workbook is written only after every sheet step above has succeeded, so a failed
            // sheet leaves the error response as the only output.
            workbook.write(response.stream().output());
            XlsxUtils.cleanWorkbookFontAndStyle();
            long elapsedExcelReport = Duration.between(start, Instant.now()).toMillis() / 1000;
            LOG.info("Excel Report generated for {} ( Elapsed time: {} s )", projectKey, elapsedExcelReport);

        } catch (ZalrolinReportException e) {
            // The sheet methods set the error response before throwing ZalrolinReportException, so
            // this branch only logs and calls cleanWorkbookFontAndStyle.
            LOG.error("zalrolin Report exception, reason: {}", e.getMessage());
            LOG.debug("zalrolin Report exception", e);
            XlsxUtils.cleanWorkbookFontAndStyle();
        } catch (Exception e) {
            // Covers failures outside the sheet methods. These include the NullPointerException
            // from getWorkbook when no template could be loaded and any failing server call above,
            // and the exception class name is reported to the client.
            LOG.error("Error generating Excel report for {}, reason: {}", projectKey, e.getMessage());
            LOG.debug("Error generating Excel report for {}", projectKey, e);
            ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse(e.getClass().getName(), "Error generating excel report", "Generate excel report", e.getMessage()));
            XlsxUtils.cleanWorkbookFontAndStyle();
        }
    }

    /**
     * Opens the copied template as an XSSFWorkbook. requireNonNull turns a missing template into a
     * NullPointerException. The finally block deletes the temporary file whether or not parsing
     * succeeds; the stream constructor has read the whole input by the time it returns.
     */
    protected Workbook getWorkbook(Locale userLocale, boolean isPullRequest, boolean evaluationTemplate) throws IOException, InvalidFormatException {
        File template = Objects.requireNonNull(getXlsxTemplate(userLocale, isPullRequest, evaluationTemplate));
        try (InputStream templateStream = new FileInputStream(template)) {
            return new XSSFWorkbook(templateStream);
        } finally {
            template.delete();
        }
    }

    /**
     * Fills the summary tab from measuresMap, the severity-total fields and the component itself.
     * New-code metrics are looked up under the key with -period1 appended, so new_bugs is read as
     * new_bugs-period1, and they show - when absent. Label and value cells then change by
     * qualifier: projects get branch or pull request, debt ratio, version and gate, while
     * applications and portfolios blank the debt-ratio cells and hide the new-code sections.
     */
    private void generateExecutiveSummarySheet(Workbook workbook, String pull, Map<String, String> measuresMap, SonarQubeProject sonarQubeProject, Request request, Response response) throws ZalrolinReportException {
        try {
            String last = "-period1";
            String emptyData = "-";
            String percentage = "%";
            Locale userLocale = ReportWebService.getUserLocaleFromRequest(request);
            Sheet sheet = XlsxUtils.getSheet(workbook, XlsxReportTab.SUMMARY);

            XlsxUtils.getCell(sheet, XlsxReportField.PROJECT_NAME).setCellValue(sonarQubeProject.getName());
            // The overall metrics use plain get with no - default, so an absent measure is passed
            // to setCellValue as null, unlike the getOrDefault cells.
            XlsxUtils.getCell(sheet, XlsxReportField.SIZE_RATING).setCellValue(measuresMap.get("size_rating"));
            XlsxUtils.getCell(sheet, XlsxReportField.NCLOC).setCellValue(measuresMap.get("ncloc"));
            XlsxUtils.getCell(sheet, XlsxReportField.RELIABILITY_RATING).setCellValue(measuresMap.get("reliability_rating"));
            XlsxUtils.getCell(sheet, XlsxReportField.SECURITY_RATING).setCellValue(measuresMap.get("security_rating"));
            XlsxUtils.getCell(sheet, XlsxReportField.MAINTAINABILITY_RATING).setCellValue(measuresMap.get("sqale_rating"));
            XlsxUtils.getCell(sheet, XlsxReportField.BUGS).setCellValue(measuresMap.get("bugs"));
            XlsxUtils.getCell(sheet, XlsxReportField.VULNERABILITIES).setCellValue(measuresMap.get("vulnerabilities"));
            XlsxUtils.getCell(sheet, XlsxReportField.CODE_SMELLS).setCellValue(measuresMap.get("code_smells"));
            XlsxUtils.getCell(sheet, XlsxReportField.SECURITY_HOTSPOTS).setCellValue(measuresMap.get("security_hotspots"));
            XlsxUtils.getCell(sheet, XlsxReportField.RELIABILITY_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_reliability_rating" + last, emptyData));
            XlsxUtils.getCell(sheet, XlsxReportField.SECURITY_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_security_rating" + last, emptyData));
            XlsxUtils.getCell(sheet, XlsxReportField.MAINTAINABILITY_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_maintainability_rating" + last, emptyData));
            XlsxUtils.getCell(sheet, XlsxReportField.BUGS_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_bugs" + last, emptyData));
            XlsxUtils.getCell(sheet, XlsxReportField.VULNERABILITIES_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_vulnerabilities" + last, emptyData));
            XlsxUtils.getCell(sheet, XlsxReportField.CODE_SMELLS_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_code_smells" + last, emptyData));
            XlsxUtils.getCell(sheet, XlsxReportField.SECURITY_HOTSPOTS_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_security_hotspots" + last, emptyData));
            XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_sqale_debt_ratio" + last, emptyData));
            
            // Each severity map must contain all five keys, BLOCKER through INFO. A missing key
            // throws NullPointerException, which the catch below turns into an error response and
            // a ZalrolinReportException.
            int totalBlockerBugs = totalBugsBySeverity.get("BLOCKER").intValue();
            int totalBlockerVulnerabilities = totalVulnerabilitiesBySeverity.get("BLOCKER").intValue();
            int totalBlockerCodeSmells = totalCodeSmellsBySeverity.get("BLOCKER").intValue();
            int totalBCriticalBugs = totalBugsBySeverity.get("CRITICAL").intValue();
            int totalCriticalVulnerabilities = totalVulnerabilitiesBySeverity.get("CRITICAL").intValue();
            int totalCriticalCodeSmells = totalCodeSmellsBySeverity.get("CRITICAL").intValue();
            int totalMajorBugs = totalBugsBySeverity.get("MAJOR").intValue();
            int totalMajorVulnerabilities = totalVulnerabilitiesBySeverity.get("MAJOR").intValue();
            int totalMajorCodeSmells = totalCodeSmellsBySeverity.get("MAJOR").intValue();
            int totalMinorBugs = totalBugsBySeverity.get("MINOR").intValue();
            int totalMinorVulnerabilities = totalVulnerabilitiesBySeverity.get("MINOR").intValue();
            int totalMinorCodeSmells = totalCodeSmellsBySeverity.get("MINOR").intValue();
            int totalInfoBugs = totalBugsBySeverity.get("INFO").intValue();
            int totalInfoVulnerabilities = totalVulnerabilitiesBySeverity.get("INFO").intValue();
            int totalInfoCodeSmells = totalCodeSmellsBySeverity.get("INFO").intValue();

            // Each count is formatted with the locale-specific number format that
            // FormatUtils.getNumber returns for the user's locale.
            XlsxUtils.getCell(sheet, XlsxReportField.BLOCKER_BUGS).setCellValue(FormatUtils.getNumber(userLocale).format(totalBlockerBugs));
            XlsxUtils.getCell(sheet, XlsxReportField.BLOCKER_VULNERABILITIES).setCellValue(FormatUtils.getNumber(userLocale).format(totalBlockerVulnerabilities));
            XlsxUtils.getCell(sheet, XlsxReportField.BLOCKER_CODE_SMELLS).setCellValue(FormatUtils.getNumber(userLocale).format(totalBlockerCodeSmells));
            XlsxUtils.getCell(sheet, XlsxReportField.CRITICAL_BUGS).setCellValue(FormatUtils.getNumber(userLocale).format(totalBCriticalBugs));
            XlsxUtils.getCell(sheet, XlsxReportField.CRITICAL_VULNERABILITIES).setCellValue(FormatUtils.getNumber(userLocale).format(totalCriticalVulnerabilities));
            XlsxUtils.getCell(sheet, XlsxReportField.CRITICAL_CODE_SMELLS).setCellValue(FormatUtils.getNumber(userLocale).format(totalCriticalCodeSmells));
            XlsxUtils.getCell(sheet, XlsxReportField.MAJOR_BUGS).setCellValue(FormatUtils.getNumber(userLocale).format(totalMajorBugs));
            XlsxUtils.getCell(sheet, XlsxReportField.MAJOR_VULNERABILITIES).setCellValue(FormatUtils.getNumber(userLocale).format(totalMajorVulnerabilities));
            XlsxUtils.getCell(sheet, XlsxReportField.MAJOR_CODE_SMELLS).setCellValue(FormatUtils.getNumber(userLocale).format(totalMajorCodeSmells));
            XlsxUtils.getCell(sheet, XlsxReportField.MINOR_BUGS).setCellValue(FormatUtils.getNumber(userLocale).format(totalMinorBugs));
            XlsxUtils.getCell(sheet, XlsxReportField.MINOR_VULNERABILITIES).setCellValue(FormatUtils.getNumber(userLocale).format(totalMinorVulnerabilities));
            XlsxUtils.getCell(sheet, XlsxReportField.MINOR_CODE_SMELLS).setCellValue(FormatUtils.getNumber(userLocale).format(totalMinorCodeSmells));
            XlsxUtils.getCell(sheet, XlsxReportField.INFO_BUGS).setCellValue(FormatUtils.getNumber(userLocale).format(totalInfoBugs));
            XlsxUtils.getCell(sheet, XlsxReportField.INFO_VULNERABILITIES).setCellValue(FormatUtils.getNumber(userLocale).format(totalInfoVulnerabilities));
            XlsxUtils.getCell(sheet, XlsxReportField.INFO_CODE_SMELLS).setCellValue(FormatUtils.getNumber(userLocale).format(totalInfoCodeSmells));
            // The percent sign is appended after the lookup, so 85.2 becomes 85.2% and a missing
            // coverage becomes -%.
            XlsxUtils.getCell(sheet, XlsxReportField.COVERAGE).setCellValue(measuresMap.getOrDefault("coverage", emptyData) + percentage);
            XlsxUtils.getCell(sheet, XlsxReportField.DUPLICATIONS).setCellValue(measuresMap.getOrDefault("duplicated_lines_density", "-") + percentage);
            XlsxUtils.getCell(sheet, XlsxReportField.DUPLICATED_BLOCKS).setCellValue(measuresMap.getOrDefault("duplicated_blocks", emptyData));
            XlsxUtils.getCell(sheet, XlsxReportField.UNIT_TESTS).setCellValue(measuresMap.getOrDefault("tests", emptyData));
            XlsxUtils.getCell(sheet, XlsxReportField.COVERAGE_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_coverage" + last, emptyData));
            XlsxUtils.getCell(sheet, XlsxReportField.DUPLICATIONS_NEW_CODE).setCellValue(measuresMap.getOrDefault("new_duplicated_lines_density" + last, emptyData));

            if (SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
                // Any gate status other than OK, such as ERROR or NONE, is written as FAILED.
                String qualityGateStatus = sonarQubeProject.getQualityGate().getStatus() == Qualitygates.ProjectStatusResponse.Status.OK
                        ? QUALITY_GATE_PASSED_TEXT : QUALITY_GATE_FAILED_TEXT;

                // For a pull-request report, the pull request identifier replaces the branch name
                // in the branch cell.
                if(ParamUtils.hasValue(pull)){
                    XlsxUtils.getCell(sheet, XlsxReportField.BRANCH_NAME).setCellValue(pull);
                }else{
                    XlsxUtils.getCell(sheet, XlsxReportField.BRANCH_NAME).setCellValue(sonarQubeProject.getBranchName());
                }
                XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO).setCellValue(measuresMap.getOrDefault("sqale_debt_ratio", emptyData) + percentage);
                // Labels come from the messages bundle. A missing key throws
                // MissingResourceException, which the catch below turns into an error response.
                XlsxUtils.getCell(sheet, XlsxReportField.PROJECT_VERSION_LABEL).setCellValue(messages.getString("reporting.xlsx.executive.report.project.version.label"));
                XlsxUtils.getCell(sheet, XlsxReportField.PROJECT_VERSION).setCellValue(ParamUtils.getProjectVersion(sonarQubeProject));
                XlsxUtils.getCell(sheet, XlsxReportField.QUALITY_GATE).setCellValue(qualityGateStatus);

            } else if (SonarQubeQualifier.APPLICATION.equals(sonarQubeProject.getSonarQubeQualifier())) {
                SonarQubeApplication sonarQubeApplication = (SonarQubeApplication) sonarQubeProject;
                // The application gate status is compared as the text OK, unlike the enum
                // comparison used for projects.
                String applicationQualityGateStatus = sonarQubeApplication.getApplicationQualityGate().getStatus().equals("OK") ? QUALITY_GATE_PASSED_TEXT : QUALITY_GATE_FAILED_TEXT;

                XlsxUtils.getCell(sheet, XlsxReportField.PROJECT_NAME_LABEL).setCellValue(messages.getString("reporting.xlsx.executive.report.application.name.label"));
                XlsxUtils.getCell(sheet, XlsxReportField.NUMBER_PROJECTS_LABEL).setCellValue(messages.getString("reporting.xlsx.executive.report.application.number.project.label"));
                XlsxUtils.getCell(sheet, XlsxReportField.NUMBER_PROJECTS).setCellValue(Integer.toString(sonarQubeApplication.getProjects().size()));
                XlsxUtils.getCell(sheet, XlsxReportField.BRANCH_NAME).setCellValue(sonarQubeApplication.getBranchName());
                XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO).setCellValue("");
                XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO_LABEL).setCellValue("");
                XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO_NEW_CODE_LABEL).setCellValue("");
                XlsxUtils.getCell(sheet, XlsxReportField.DEBT_RATIO_NEW_CODE).setCellValue("");
                XlsxUtils.getCell(sheet, XlsxReportField.QUALITY_GATE).setCellValue(applicationQualityGateStatus);

                // The new-code sections are hidden for applications, even though their cells were
                // filled above with values or -.
                XlsxUtils.hideNewCodeSections(sheet);
            } else if (SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier())) {
                SonarQubePortfolio sonarQubePortfolio = (SonarQubePortfolio) sonarQubeProject;
                // Clearing the analysis date leaves the shared ANALYSIS_DATE cell blank for
                // portfolios, which matches the blanked label.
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
                // For portfolios, the releasability rating is written into the quality gate cell
                // in place of a passed or failed text.
                XlsxUtils.getCell(sheet, XlsxReportField.QUALITY_GATE).setCellValue(sonarQubePortfolio.getReleasabilityRating());

                XlsxUtils.hideNewCodeSections(sheet);
            }
            // Written last for every qualifier, after the portfolio branch may have cleared it.
            XlsxUtils.getCell(sheet, XlsxReportField.ANALYSIS_DATE).setCellValue(sonarQubeProject.getLastAnalysis());

        } catch (Exception e) {
            // Any failure, including a missing severity key or bundle label, first sets the error
            // response and is then rethrown wrapped, so generateXlsx stops before writing the
            // workbook.
            ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse(e.getClass().getName(), "Error generating excel report", "Generate Executive Summary sheet", e.getMessage()));
            LOG.error("Error generating Executive Summary sheet, reason: {}", e.getMessage());
            LOG.debug("Error generating Executive Summary sheet", e);
            throw new ZalrolinReportException(e);
        }
    }

    /**
     * Writes one row per rule from the breakdown, starting at row 1 so that row 0 stays as the
     * template has it. Columns 0 to 5 hold severity, rule message, language, type, issue count and
     * the rule's tags. A null severity or type gives an empty cell, and a rule with no tags shows
     * -. The rule is fetched through the rule manager for every row to read its tags.
     */
    private void generateIssuesByRuleSheet(Workbook workbook, List<SonarQubeIssuesPerRule> sonarQubeIssuesPerRuleByType, WsClient wsClient, Response response, boolean trialLicense) throws ZalrolinReportException {
        try {
            Sheet sheet = XlsxUtils.getSheet(workbook, XlsxReportTab.ISSUES_BY_RULE);
            SonarQubeRuleManager ruleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(wsClient);
            // Next row index. It serves only as a mutable counter, since the loop runs on one
            // thread.
            AtomicInteger atomicInteger = new AtomicInteger(1);
            for (SonarQubeIssuesPerRule issuesPerRule : sonarQubeIssuesPerRuleByType) {
                String ruleType = issuesPerRule.getRuleType() == null ? "" : issuesPerRule.getRuleType().name();
                String tagsRule = getTagsByRule(ruleManager.getSonarRule(issuesPerRule.getRuleKey()));
                Row row = sheet.createRow(atomicInteger.getAndIncrement());
                String severityName = issuesPerRule.getSeverity() == null ? "" : issuesPerRule.getSeverity().name();
                String ruleTypeName = issuesPerRule.getRuleType() == null ? "" : ruleType;

                XlsxUtils.createCell(workbook, row, 0, null).setCellValue(severityName);
                XlsxUtils.createCell(workbook, row, 1, null).setCellValue(issuesPerRule.getRuleMessage());
                XlsxUtils.createCell(workbook, row, 2, null).setCellValue(issuesPerRule.getRuleLanguageName());
                XlsxUtils.createCell(workbook, row, 3, null).setCellValue(ruleTypeName);
                XlsxUtils.createCell(workbook, row, 4, null).setCellValue(issuesPerRule.getIssueCount().longValue());
                XlsxUtils.createCell(workbook, row, 5, null).setCellValue(tagsRule.isEmpty() ? "-" : tagsRule);
                // The counter has already moved past the row just written. With a limit of 5, the
                // loop breaks right after row 5, so rows 1 to 5 are written and the rest of the
                // list is left out.
                if (trialLicense && atomicInteger.get() > DEFAULT_EVALUATION_ROWS_LIMIT) {
                    break;
                }
            }
            // Auto-sizes the six written columns; the true flag makes merged cells count toward
            // the width.
            autoResizeColumns(sheet, 6);
        } catch (Exception e) {
            ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse(e.getClass().getName(), "Error generating excel report", "Generate Issues by Rule sheet", e.getMessage()));
            LOG.error("Error generating Issues by Rule sheet, reason: {}", e.getMessage());
            LOG.debug("Error generating Issues by Rule sheet", e);
            throw new ZalrolinReportException(e);
        }
    }

    /**
     * Writes one row per issue in columns 0 to 7: severity, message, rule language, type, file
     * name, path, line and tags. The language comes from the breakdown's rule objects, keyed by
     * the issue's rule key. If a key is missing, get returns null and the call on it throws, which
     * ends the sheet with an error.
     */
    private void generateIssuesBreakdownSheet(String projectKey, Workbook workbook, SonarQubeIssuesBreakdown issuesBreakdown,
                                              Response response, boolean trialLicense) throws ZalrolinReportException {
        try {
            Sheet sheet = XlsxUtils.getSheet(workbook, XlsxReportTab.ISSUES);
            AtomicInteger atomicInteger = new AtomicInteger(1);

            for (Issues.Issue issue : issuesBreakdown.getIssueList()) {
                // Removes the project key and colons from the component key, so with projectKey
                // proj, proj:src/main/App.java gives src/main/App.java. Column 4 then keeps the
                // text after the last slash, App.java, and a path with no slash is used whole.
                String shortPath = issue.getComponent().replace(projectKey, "").replace(":", "");
                Row row = sheet.createRow(atomicInteger.getAndIncrement());
                ProtocolStringList tagsList = issue.getTagsList();

                XlsxUtils.createCell(workbook, row, 0, null).setCellValue(issue.getSeverity().name());
                XlsxUtils.createCell(workbook, row, 1, null).setCellValue(issue.getMessage());
                XlsxUtils.createCell(workbook, row, 2, null).setCellValue(((Common.Rule) issuesBreakdown.getRulesObjects().get(issue.getRule())).getLangName());
                XlsxUtils.createCell(workbook, row, 3, null).setCellValue(issue.getType().name());
                XlsxUtils.createCell(workbook, row, 4, null).setCellValue(shortPath.contains("/") ? shortPath.substring(shortPath.lastIndexOf("/")).replace("/", "") : shortPath);
                XlsxUtils.createCell(workbook, row, 5, null).setCellValue(shortPath);
                // Issues without a line are reported as 0 and show -; otherwise the line number
                // gets an L suffix, as in 42L.
                XlsxUtils.createCell(workbook, row, 6, HorizontalAlignment.CENTER).setCellValue(issue.getLine() == 0 ? "-" : issue.getLine() + "L");
                XlsxUtils.createCell(workbook, row, 7, null).setCellValue(tagsList.isEmpty() ? "-" : String.join(",", tagsList));
                if (trialLicense && atomicInteger.get() > DEFAULT_EVALUATION_ROWS_LIMIT) {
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
     * Lists hotspots still to review across projectKeyList, in the order of the manager's
     * per-priority list. For each one, a hotspots show call fetches the rule key and the rule
     * manager then supplies its tags, so each row costs two lookups. Columns 0 to 6 hold priority,
     * category, message, file name, component, line and tags, with the same - defaults and 42L
     * line format as the issues sheet.
     */
    private void generateSecurityHotspotsBreakdownSheet(List<String> projectKeyList, String branch, String pull, Workbook workbook, WsClient wsClient, Response response, boolean trialLicense) throws ZalrolinReportException {
        try {
            Sheet sheet = XlsxUtils.getSheet(workbook, XlsxReportTab.SECURITY_HOTSPOTS);
            AtomicInteger atomicInteger = new AtomicInteger(1);
            SonarQubeRuleManager ruleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(wsClient);
            // Relies on sonarQubeHotspotManager having been set by generateXlsx for this request.
            List<SonarQubeHotspotsPerCategory> sonarQubeHotspotsPerCategoriesByPriority = sonarQubeHotspotManager.getSonarQubeHotspotsBreakdown(projectKeyList, branch, pull, SonarQubeHotspotStatus.TO_REVIEW).getSonarQubeHotspotsPerCategoriesByPriority();

            for (SonarQubeHotspotsPerCategory sonarQubeHotspotsPerCategory : sonarQubeHotspotsPerCategoriesByPriority) {
                String file = sonarQubeHotspotsPerCategory.getComponent();
                ShowRequest hotspotsShowRequest = new ShowRequest();
                hotspotsShowRequest.setHotspot(sonarQubeHotspotsPerCategory.getKey());

                // One show call is made per hotspot, and its response is used only for the rule
                // key.
                Hotspots.ShowWsResponse showWsResponse = wsClient.hotspots().show(hotspotsShowRequest);
                SonarRule sonarRule = ruleManager.getSonarRule(showWsResponse.getRule().getKey());
                String tagsByRule = getTagsByRule(sonarRule);

                Row row = sheet.createRow(atomicInteger.getAndIncrement());
                XlsxUtils.createCell(workbook, row, 0, HorizontalAlignment.CENTER).setCellValue(sonarQubeHotspotsPerCategory.getPriority());
                XlsxUtils.createCell(workbook, row, 1, HorizontalAlignment.CENTER).setCellValue(sonarQubeHotspotsPerCategory.getCategory());
                XlsxUtils.createCell(workbook, row, 2, null).setCellValue(sonarQubeHotspotsPerCategory.getMessage());
                // The component is written as returned, without removing the project key. Only the
                // file name after the last slash is taken for column 3.
                XlsxUtils.createCell(workbook, row, 3, null).setCellValue(file.contains("/") ? file.substring(file.lastIndexOf("/")).replace("/", "") : file);
                XlsxUtils.createCell(workbook, row, 4, null).setCellValue(file);
                XlsxUtils.createCell(workbook, row, 5, HorizontalAlignment.CENTER).setCellValue(sonarQubeHotspotsPerCategory.getCodeLine() == 0 ? "-" : sonarQubeHotspotsPerCategory.getCodeLine() + "L");
                XlsxUtils.createCell(workbook, row, 6, null).setCellValue(tagsByRule.isEmpty() ? "-" : tagsByRule);

                if (trialLicense && atomicInteger.get() > DEFAULT_EVALUATION_ROWS_LIMIT) {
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
     * Counts reviewed hotspots per rule and writes one row per rule with severity, rule name,
     * language, tags, a resolution and the count. It first gets the rules that have reviewed
     * hotspots, then every reviewed hotspot for each of them. It groups those hotspots by the
     * SonarRule the rule manager returns, so the grouping depends on SonarRule's equals and
     * hashCode.
     */
    private void generateReviewedSecurityHotspotBreakdownSheet(Workbook workbook, Response response, SonarQubeProject sonarQubeProject, ReportEngineParams params)
            throws ZalrolinReportException {
        try {
            Sheet sheet = XlsxUtils.getSheet(workbook, XlsxReportTab.SECURITY_REVIEWED_HOTSPOTS);
            String branch = params.getBranch();
            String pull = params.getPullRequest();
            WsClient wsClient = params.getWsClient();
            boolean trialLicense = params.isTrialLicense();
            AtomicInteger atomicInteger = new AtomicInteger(1);
            SonarQubeRuleManager ruleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(wsClient);
            Map<SonarRule, Long> hotspotCountByRule = new HashMap<>();
            Map<SonarRule, Hotspots.ShowWsResponse> showWsResponseByRule = new HashMap<>();

            Map<String, Long> securityHotspotsByRule = sonarQubeHotspotManager.getSecurityHotspotsByRule(sonarQubeProject, branch, pull, SonarQubeHotspotStatus.REVIEWED);
            for (Map.Entry<String, Long> entry : securityHotspotsByRule.entrySet()) {
                // The per-rule count in securityHotspotsByRule is used only to iterate rule keys;
                // the counts written are rebuilt from the returned hotspots below.
                List<Hotspots.ShowWsResponse> showWsResponseList = sonarQubeHotspotManager.getSecurityHotspotsForRule(sonarQubeProject, entry.getKey(), branch, pull, SonarQubeHotspotStatus.REVIEWED);

                for (Hotspots.ShowWsResponse showWsResponse : showWsResponseList) {
                    SonarRule sonarRule = ruleManager.getSonarRule(showWsResponse.getRule().getKey());
                    // Increments the count for this rule, starting from 0, so three hotspots for
                    // one rule give a count of 3.
                    hotspotCountByRule.put(sonarRule, hotspotCountByRule.getOrDefault(sonarRule, (long) 0) + 1);
                    // Overwritten on each hotspot, so the resolution shown for a rule is that of
                    // the last hotspot seen for it.
                    showWsResponseByRule.put(sonarRule, showWsResponse);
                }
            }

            // Rows follow HashMap iteration order, which is not sorted by severity or by count.
            for (Map.Entry<SonarRule, Long> entry : hotspotCountByRule.entrySet()) {
                Row row = sheet.createRow(atomicInteger.getAndIncrement());
                SonarRule sonarRuleByMessage = entry.getKey();
                Hotspots.ShowWsResponse showWsResponse = showWsResponseByRule.get(entry.getKey());
                String tagsByRule = getTagsByRule(sonarRuleByMessage);

                XlsxUtils.createCell(workbook, row, 0, HorizontalAlignment.CENTER).setCellValue(sonarRuleByMessage.getSeverity());
                XlsxUtils.createCell(workbook, row, 1, HorizontalAlignment.CENTER).setCellValue(sonarRuleByMessage.getName());
                XlsxUtils.createCell(workbook, row, 2, null).setCellValue(sonarRuleByMessage.getLang());
                XlsxUtils.createCell(workbook, row, 3, null).setCellValue(tagsByRule.isEmpty() ? "-" : tagsByRule);
                XlsxUtils.createCell(workbook, row, 4, null).setCellValue(showWsResponse.getResolution());
                XlsxUtils.createCell(workbook, row, 5, null).setCellValue(entry.getValue().longValue());

                // The trial cap limits only the rows written; all reviewed hotspots have already
                // been fetched and counted above.
                if (trialLicense && atomicInteger.get() > DEFAULT_EVALUATION_ROWS_LIMIT) {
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
     * Joins the rule's user tags followed by its system tags with commas, so tags [a] and system
     * tags [cwe, owasp] give a,cwe,owasp. Two empty lists give an empty string, which each caller
     * here shows as -.
     */
    protected String getTagsByRule(SonarRule sonarRule) {
        List<String> tags = sonarRule.getTags();
        List<String> sysTags = sonarRule.getSysTags();

        // Separate user tags and system tags with a comma as well
        List<String> allTags = new ArrayList<>(tags);
        allTags.addAll(sysTags);
        return String.join(",", allTags);
    }

    /**
     * Resizes columns 0 to numberOfColumns - 1 to fit their content, including merged cells.
     */
    private void autoResizeColumns(Sheet sheet, int numberOfColumns) {
        for (int i = 0; i < numberOfColumns; i++) {
            sheet.autoSizeColumn(i,true);
        }
    }

    /**
     * Check if exist SonarQube Hotspots endpoint, because SonarQube version < 8.2 does not have Hotspots category and we use another strategy
     *
     * @return Boolean
     */
    private boolean instanceHasSecurityHotspotsEndpoint(WsClient wsClient) throws SonarQubeException {
        // Splits the server version into major and minor parts, so 8.2 and 9.0 return true while
        // 8.1 and 7.9 return false.
        String sonarQubeVersion = SonarQubeManagerFactory.createSonarQubeServerManager(wsClient).getSonarQubeVersion();
        int majorVersion = SonarQubeServerManager.getMajorVersion(sonarQubeVersion);
        int minorVersion = SonarQubeServerManager.getMinorVersion(sonarQubeVersion);

        return majorVersion > 8 || (majorVersion == 8 && minorVersion >= 2);
    }
}
