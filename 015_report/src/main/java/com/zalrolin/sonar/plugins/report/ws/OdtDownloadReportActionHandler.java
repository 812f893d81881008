/*
 * Builds an ODT report for a project, portfolio or other component and streams it as the response
 * to a web-service request. handle reads the request parameters and the user's locale, opens a
 * local WsClient, and checks the license and whether the custom ODT report is enabled before any
 * report work starts. generateOdt then uses managers built on that same client to gather project
 * info, quality gate status, measures for nearly every metric, the first returned analysis and an
 * issue breakdown. It flattens these into a ReportEngineMap and has ReportEngine fill a template.
 * The protected helpers each turn one value into a report entry: metric keys, typed numeric
 * copies, readable durations and the analysis key.
 */
package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.sonar.plugins.report.ReportPlugin;
import com.zalrolin.sonar.plugins.report.model.OdtIssuesBreakdown;
import com.zalrolin.sonar.plugins.report.model.OdtQualityGateDetails;
import com.zalrolin.sonar.plugins.report.model.ReportEngineParams;
import com.zalrolin.sonar.plugins.report.odt.ReportEngine;
import com.zalrolin.sonar.plugins.report.odt.ReportEngineException;
import com.zalrolin.sonar.plugins.report.odt.ReportEngineMap;
import com.zalrolin.sonar.plugins.report.util.ParamUtils;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.api.Metric;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeIssuesPerRule;
import es.lornelio.api.SonarQubeMeasure;
import es.lornelio.api.SonarQubeMetric;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.api.SonarQubeQualityGate;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeMetricManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeIssueType;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.ParamsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.Duration;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonar.api.utils.text.JsonWriter;
import org.sonarqube.ws.ProjectAnalyses;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.projectanalyses.SearchRequest;

/**
 * Request handler for the ODT download action; it keeps no per-request state, so every value
 * needed for a report travels through method parameters or the ReportEngineParams object.
 */
public class OdtDownloadReportActionHandler implements RequestHandler {

    /**
     * Logger instance
     */
    private static final Logger LOG = Loggers.get(OdtDownloadReportActionHandler.class);
    /**
     * Appended to a metric key for the typed numeric copy of an INT or PERCENT metric, so the
     * template can use coverage_number as a Double next to the plain coverage string.
     */
    public static final String NUMBER_METRIC_KEY_SUFFIX = "_number";

    /**
     * Resolves the component's qualifier up front because ReportUtils needs it to decide whether
     * the custom report is enabled. A failed license check answers with no content and beats the
     * enabled flag, while a disabled report answers with a JSON error object. The closing info log
     * runs on all three paths, including the ones where no ODT was produced.
     */
    @Override
    public void handle(Request request, Response response) throws Exception {
        String resource = request.mandatoryParam("resource");

        // Branch and pull request are optional and stay null when absent; generateOdt later fills
        // in the main branch when both are missing.
        String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
        String pullRequest = request.getParam("pullRequest").isPresent() ? request.getParam("pullRequest").getValue() : null;
        SonarQubeIssueType[] issueTypes = ParamUtils.getIssueTypes(request);
        LOG.info("Requesting odt download for {} and branch {} with ( {} ) issue types", resource, branch, issueTypes);

        Locale locale = ReportWebService.getUserLocaleFromRequest(request);

        // A local connector sends the client's calls through the server itself, so every manager
        // created from this client queries the same SonarQube instance that received the request.
        WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
        SonarQubeProjectManager sonarQubeProjectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, locale);
        SonarQubeQualifier sonarQubeQualifier = sonarQubeProjectManager.getSonarQubeQualifier(resource);
        SonarQubeSettingsManager sonarQubeSettingsManager = SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient);
        boolean isEnabledOdtCustomReport = ReportUtils.isEnableOdtCustomReport(resource, sonarQubeSettingsManager, sonarQubeQualifier);
        if (!ReportPlugin.getLicenseChecker().isValidLicense()) {
            response.noContent();
        } else if (isEnabledOdtCustomReport) {
            ReportEngineParams reportEngineParams = new ReportEngineParams();
            reportEngineParams.setProjectKey(resource);
            reportEngineParams.setBranch(branch);
            reportEngineParams.setPullRequest(pullRequest);
            reportEngineParams.setUserLocale(locale);
            reportEngineParams.setWsClient(wsClient);
            reportEngineParams.setIssueTypes(issueTypes);
            generateOdt(response, reportEngineParams);
        } else {
            try (JsonWriter jsonWriter = response.newJsonWriter()) {
                jsonWriter.beginObject().prop("error", "Custom Report (ODT) is disabled").endObject();
            }
            response.stream().output();
        }
        LOG.info("ODT report downloaded for " + resource);
    }

    /**
     * Precondition: the params object must carry a client, locale, project key and issue types.
     * Steps run in a fixed order: metric keys first, then project info, whose qualifier decides
     * whether the quality gate is loaded, then measures, the issue breakdown, the map and finally
     * the template. The response headers are set before any bytes are written to the output
     * stream.
     */
    private void generateOdt(Response response, ReportEngineParams reportEngineParams) throws SonarQubeException {
        WsClient wsClient = reportEngineParams.getWsClient();
        Locale locale = reportEngineParams.getUserLocale();
        String projectKey = reportEngineParams.getProjectKey();
        String branch = reportEngineParams.getBranch();
        String pullRequest = reportEngineParams.getPullRequest();
        SonarQubeIssueType[] issueTypes = reportEngineParams.getIssueTypes();

        LOG.debug("Creating managers to retrieve information...");
        SonarQubeProjectManager sonarQubeProjectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, locale);
        SonarQubeSettingsManager sonarQubeSettingsManager = SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient);
        SonarQubeMeasureManager sonarQubeMeasureManager = SonarQubeManagerFactory.createSonarQubeMeasureManager(wsClient, locale);
        SonarQubeMetricManager sonarQubeMetricManager = SonarQubeManagerFactory.createSonarQubeMetricManager(wsClient);
        SonarQubeIssueManager sonarQubeIssueManager = SonarQubeManagerFactory.createSonarQubeIssueManager(wsClient, locale);

        // The metric manager returns a map, so only its values are turned into the key list that
        // asks getMeasures for every metric in a single call.
        List<String> allMetricsKeys = getMetricKeys(new ArrayList<>(sonarQubeMetricManager.getMetrics().values()));

        LOG.debug("Requesting project information for " + projectKey);
        SonarQubeProject sonarQubeProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(projectKey, branch);
        // Only when neither a branch nor a pull request was requested does the report fall back to
        // the main branch's name, so a pull request report keeps branch null.
        if (branch == null && !ParamUtils.hasValue(pullRequest)) {
            branch = sonarQubeProject.getMainBranch().getName();
            LOG.debug("ODT Report for branch: {}", branch);
        }
        sonarQubeProject.setBranchName(branch);

        // get project info
        if (SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
            sonarQubeProject.setLastAnalysis(sonarQubeProjectManager.getProjectAnalysisDate(projectKey, branch));
            sonarQubeProject.setQualityGate(sonarQubeProjectManager.getProjectStatusResponse(projectKey, branch, pullRequest).getProjectStatus());
        }
        ProjectAnalyses.Analysis projectAnalysis = getProjectAnalysis(projectKey, branch, pullRequest, wsClient, sonarQubeProject);
        LOG.debug("Project data retrieved.");

        Map<String, String> metricMap = new HashMap<>();
        Map<String, Object> metricObjectMap = new HashMap<>();
        // get metrics
        List<SonarQubeMeasure> sonarQubeMeasures = sonarQubeMeasureManager.getMeasures(projectKey, branch, pullRequest, allMetricsKeys);
        LOG.debug("Project measures and issues retrieved for selected branch: {}", branch);
        // Each metric yields up to three entries: the raw string under its own key, a readable
        // duration under key_duration for MILLISEC, and a typed number under key_number for INT or
        // PERCENT.
        for (SonarQubeMeasure sonarQubeMeasure : sonarQubeMeasures) {
            LOG.debug("Measure {}", sonarQubeMeasure.getName());
            for (SonarQubeMetric sonarQubeMetric : sonarQubeMeasure.getSonarQubeMetricList()) {
                LOG.debug("{} ({}): {}", sonarQubeMetric.getKey(), sonarQubeMetric.getType(), sonarQubeMetric.getValue());
                if (sonarQubeMetric.getType().equals("MILLISEC")) {
                    String millisecondMetricKey = sonarQubeMetric.getKey() + "_duration";
                    // Long.parseLong throws NumberFormatException for a MILLISEC value that is not
                    // a whole number, and that exception leaves generateOdt.
                    String prettyDurationValue = getPrettyDurationValue(Long.parseLong(sonarQubeMetric.getValue()));
                    metricMap.put(millisecondMetricKey, prettyDurationValue);
                    LOG.debug("{} (DURATION): {}", sonarQubeMetric.getKey() + "_duration", prettyDurationValue);
                }

                metricObjectMap.putAll(getIntMapValue(locale, sonarQubeMetric));

                metricObjectMap.putAll(getPercentMapValue(locale, sonarQubeMetric));

                metricMap.put(sonarQubeMetric.getKey(), sonarQubeMetric.getValue());
            }
        }

        LOG.debug("Getting issues breakdown for project {}", projectKey);
        SonarQubeIssuesBreakdown sonarQubeIssuesBreakdown = sonarQubeIssueManager.getIssueBreakdown(Collections.singletonList(projectKey), branch, pullRequest, true, issueTypes);
        LOG.debug("Issues breakdown obtained.");

        // Only the string entries pass through getReportServiceMap and get their hyphens replaced;
        // the typed _number entries are added later with putAllObjects and keep their keys
        // unchanged.
        ReportEngineMap map = getReportServiceMap(metricMap);

        map.put("project_analysis_id", projectAnalysis.getKey());
        List<OdtIssuesBreakdown> odtIssuesBreakdownList = new ArrayList<>();

        // Each rule-and-severity entry becomes a template row; the count is formatted for the
        // user's locale, so under an English locale 1234 is shown as 1,234.
        sonarQubeIssuesBreakdown.getSonarQubeIssuesPerRuleBySeverity().forEach((SonarQubeIssuesPerRule issue) -> {
            OdtIssuesBreakdown odtIssuesBreakdown = new OdtIssuesBreakdown();
            odtIssuesBreakdown.setSeverity(issue.getSeverity().name());
            odtIssuesBreakdown.setRuleMessage(issue.getRuleMessage());
            odtIssuesBreakdown.setType(issue.getRuleType().name());
            odtIssuesBreakdown.setRuleLanguageName(issue.getRuleLanguageName());
            odtIssuesBreakdown.setIssueCount(NumberFormat.getNumberInstance(locale).format(issue.getIssueCount()));
            odtIssuesBreakdownList.add(odtIssuesBreakdown);
        });

        map.put("issues_breakdown", odtIssuesBreakdownList);

        map.putAllObjects(metricObjectMap);

        map.put("project_key", sonarQubeProject.getKey());
        map.put("project_name", sonarQubeProject.getName());

        // Last analysis
        String analysisDate = sonarQubeProjectManager.getProjectAnalysisDateFullFormat(projectKey, branch);
        map.put("analysis_date", analysisDate);
        // The description is always written as an empty string rather than taken from the project.
        map.put("project_description", "");
        map.put("project_version", sonarQubeProject.getVersion());

        SonarQubeQualityGate sonarQubeQualityGate = sonarQubeProject.getSonarQubeQualityGate();
        map.put("project_quality_gate_id", sonarQubeQualityGate.getId());
        map.put("project_quality_gate_name", sonarQubeQualityGate.getName());
        map.put("project_quality_gate_is_default", Boolean.toString(sonarQubeQualityGate.isDefault()));

        // The bundle localizes the quality gate conditions and the project fields converted on the
        // lines below.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", locale);
        Qualitygates.ProjectStatusResponse.ProjectStatus projectStatus = sonarQubeProject.getQualityGate();
        OdtQualityGateDetails qualityGateDetails = new OdtQualityGateDetails();
        qualityGateDetails.setStatus(projectStatus.getStatus().name());
        qualityGateDetails.setConditions(ReportUtils.getQualityGateConditions(projectStatus, resourceBundle, locale));
        map.put("quality_gate_details", qualityGateDetails);
        map.put("branch_name", branch);
        map.put("pull_request", pullRequest);
        // A boolean flag is supplied alongside pull_request, so the template can branch on it
        // without testing the string itself.
        map.put("isPullRequest", ParamsUtils.hasValue(pullRequest));
        map.put("sonarqube_project", ParamUtils.sonarQubeProjectToOdtSonarQubeProject(sonarQubeProject, resourceBundle));

        // The template location comes from the project's settings and depends on its qualifier.
        String template = ReportUtils.getTemplateUrl(projectKey, sonarQubeSettingsManager, sonarQubeProject.getSonarQubeQualifier());
        LOG.debug("Generating odt report with template {}", template);
        try (InputStream inputTemplate = ReportUtils.getTemplateInputStream(template)) {
            response.setHeader("Content-Type", "application/vnd.oasis.opendocument.text");
            // Colons in the key are replaced, so a project key of org:app gives the file name
            // org-app.odt.
            response.setHeader("Content-Disposition", "filename=" + projectKey.replace(':', '-') + ".odt");

            ReportEngine.generateOdtFromTemplate(inputTemplate, map, response.stream().output());
        } catch (IllegalArgumentException illegalArgumentExceptionException) {
            LOG.error("Error generating ODT report: {}", illegalArgumentExceptionException.getMessage());
            throw illegalArgumentExceptionException;
        } catch (IOException | ReportEngineException ioException) {
            LOG.error("Error input/output generating ODT report: {}", ioException.getMessage());
            throw new IllegalStateException("Error input/output generating ODT report", ioException);
        }
    }

    /**
     * Returns an empty map for any non-PERCENT metric, or when the value cannot be parsed, so the
     * caller's putAll adds nothing in those cases. The value is parsed with the user's locale, so
     * 85.5 under an English locale becomes the Double 85.5 stored under key_number.
     */
    protected Map<String, Object> getPercentMapValue(Locale locale, SonarQubeMetric sonarQubeMetric) {
        Map<String, Object> metricObjectMap = new HashMap<>();
        if ("PERCENT".equals(sonarQubeMetric.getType())) {
            try {
                String percentMetricKey = sonarQubeMetric.getKey() + NUMBER_METRIC_KEY_SUFFIX;
                Double percentValue = NumberFormat.getNumberInstance(locale).parse(sonarQubeMetric.getValue()).doubleValue();
                metricObjectMap.put(percentMetricKey, percentValue);
                LOG.debug("{} (PERCENT) SonarQube metric : {}", sonarQubeMetric.getKey() + NUMBER_METRIC_KEY_SUFFIX, percentValue);
            } catch (ParseException parseException) {
                LOG.warn("{} (PERCENT) SonarQube metric : error parsing SonarQube metric value: {}", sonarQubeMetric.getKey() + NUMBER_METRIC_KEY_SUFFIX, parseException.getMessage());
            }
        }
        return metricObjectMap;
    }

    /**
     * Same contract as getPercentMapValue for INT metrics, but it uses an integer NumberFormat and
     * stores an Integer; for example an ncloc value of 1200 is stored as 1200 under ncloc_number.
     * A parse failure only logs a warning and leaves the key out.
     */
    protected Map<String, Object> getIntMapValue(Locale locale, SonarQubeMetric sonarQubeMetric) {
        Map<String, Object> metricObjectMap = new HashMap<>();
        if ("INT".equals(sonarQubeMetric.getType())) {
            try {
                String percentMetricKey = sonarQubeMetric.getKey() + NUMBER_METRIC_KEY_SUFFIX;
                Integer percentValue = NumberFormat.getIntegerInstance(locale).parse(sonarQubeMetric.getValue()).intValue();
                metricObjectMap.put(percentMetricKey, percentValue);
                LOG.debug("{} (INT) SonarQube metric : {}", sonarQubeMetric.getKey() + NUMBER_METRIC_KEY_SUFFIX, percentValue);
            } catch (ParseException parseException) {
                LOG.warn("{} (INT) SonarQube metric : error parsing SonarQube metric value: {}", sonarQubeMetric.getKey() + NUMBER_METRIC_KEY_SUFFIX, parseException.getMessage());
            }
        }
        return metricObjectMap;
    }

    /**
     * The minutes-based encoding is always computed but is replaced for short spans. With 500 ms
     * the result is 500ms, and with 45300 ms it is 45s. With 59600 ms the rounding gives 60s,
     * because the seconds branch covers everything below 60000. From 60000 ms the value is rounded
     * to whole minutes and encoded by Duration using 24-hour days.
     */
    protected String getPrettyDurationValue(Long millis) {
        String prettyValue = Duration.create(Math.round(millis / 1000d / 60d)).encode(24);
        if (millis < 1000) {
            prettyValue = millis + "ms";
        }
        if (millis >= 1000 && millis < 60000) {
            prettyValue = Math.round(millis / 1000d) + "s";
        }
        return prettyValue;
    }

    protected ProjectAnalyses.Analysis getProjectAnalysis(String projectKey, String branch, String pullRequest, WsClient wsClient, SonarQubeProject sonarQubeProject) {
        // The default analysis has an empty key, so project_analysis_id is an empty string for a
        // portfolio or when the search returns no analyses.
        ProjectAnalyses.Analysis projectAnalysis = ProjectAnalyses.Analysis.newBuilder().setKey("").build();
        if (!SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier())) {
            SearchRequest analysisRequest = new SearchRequest();
            analysisRequest.setProject(projectKey);
            // A pull request takes precedence over a branch; with neither set, the search runs
            // without a branch filter.
            if (ParamsUtils.hasValue(pullRequest)) {
                analysisRequest.setPullRequest(pullRequest);
            } else if (ParamUtils.hasValue(branch)) {
                analysisRequest.setBranch(branch);
            }
            ProjectAnalyses.SearchResponse searchResponse = wsClient.projectAnalyses().search(analysisRequest);
            if (!searchResponse.getAnalysesList().isEmpty()) {
                // The first analysis in the search response is used, in whatever order the service
                // returns them.
                projectAnalysis = searchResponse.getAnalysesList().get(0);
            }
        }
        return projectAnalysis;
    }

    /**
     * Keeps the input order and skips the two keys named below, so a list of coverage,
     * development_cost and bugs yields coverage and bugs.
     */
    protected List<String> getMetricKeys(ArrayList<Metric> response) {
        List<String> metrics = new ArrayList<>();

        // new_development_cost and development_cost report a wrong metric type (SonarQube 9.9 answers
        // 400 for development_cost, a STRING metric holding a number), so they are left out of the query
        for (Metric metric : response) {
            LOG.trace("Adding metric to request: {} ... type: {}", metric.getKey(), metric.getType());
            // Matching is by exact key, so any other metric is kept whatever type it reports.
            if (metric.getKey().equals("new_development_cost") || metric.getKey().equals("development_cost")) {
                LOG.warn("Metric {} is unstable and will be removed from query! Metric type is wrong!", metric.getKey());
                continue;
            }
            metrics.add(metric.getKey());
        }
        return metrics;
    }

    /**
     * Creates a map with the metrics keys and values.
     *
     * @param metricMap map with metrics of the project
     * @return the maps with metrics
     */
    protected static ReportEngineMap getReportServiceMap(Map<String, String> metricMap) {
        LOG.debug("Getting report map...");
        ReportEngineMap map = new ReportEngineMap();
        for (Map.Entry<String, String> entry : metricMap.entrySet()) {
            // Hyphens become underscores so that every key can be used as a template variable
            // name; for example, a-b becomes a_b. If two keys map to the same name, the entry
            // visited later wins, which depends on HashMap iteration order.
            String metricKey = entry.getKey().replace('-', '_');
            map.put(metricKey, entry.getValue());
        }
        return map;
    }
}
