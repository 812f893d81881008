/*
 * Builds the SQALE report page for the component named by the "resource" parameter, with an
 * optional branch. handle checks the license, fetches the quality-model measures through an
 * in-process web service client, and renders the full report only when the debt index measure is
 * present; otherwise it renders a not-found or invalid-license page. renderReportTemplate fills
 * one Velocity context with pyramid figures, per-characteristic time series, a JSON bubble chart
 * of per-file debt against business impact, and rating distribution percentages, then merges the
 * template. The same WsClient and locale are passed to every lookup.
 */
package com.zalrolin.sonar.plugins.sqale.handlers;

import com.zalrolin.sonar.plugins.sqale.QualityModelMetrics;
import com.zalrolin.sonar.plugins.sqale.QualityModelPlugin;
import com.zalrolin.sonar.plugins.sqale.data.SqaleFileData;
import com.zalrolin.sonar.plugins.sqale.data.SqalePyramidData;
import com.zalrolin.sonar.plugins.sqale.model.chart.ZalrolinChartBubbleCoordinates;
import com.zalrolin.sonar.plugins.sqale.model.chart.ZalrolinChartBubbleDataset;
import com.zalrolin.sonar.plugins.sqale.utils.ChartSeries;
import com.zalrolin.sonar.plugins.sqale.utils.FormatUtils;
import com.zalrolin.sonar.plugins.sqale.utils.ParamUtils;
import com.zalrolin.sonar.plugins.sqale.utils.SettingsUtils;
import com.zalrolin.sonar.plugins.sqale.utils.SonarQubeUtils;
import com.zalrolin.sonar.plugins.sqale.utils.TemplateUtils;
import com.google.gson.Gson;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.WorkDuration;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.jetbrains.annotations.NotNull;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 *
 * Renders the SQALE report page for a component
 *
 */
public class ComponentPageRenderHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(ComponentPageRenderHandler.class);

    private final Configuration configuration;

    public ComponentPageRenderHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {

        String resourceId = request.param("resource");

        // A null branch means none was requested; for non-portfolio components,
        // renderReportTemplate later replaces it with the main branch name when that branch can be
        // read.
        String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;

        String rootUrl = SettingsUtils.getPublicRootUrl(configuration);

        Locale userLocale = TemplateUtils.getUserLocaleFromRequest(request);

        // The client is built on the request's local connector, so its web service calls run
        // inside this server instead of going out over HTTP.
        WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());

        LOG.debug("Requested sqale report for id {} and branch {}", resourceId, branch);

        Instant timestamp = Instant.now();

        String page = "";

        if (QualityModelPlugin.getLicenseChecker().isValidLicense()) {

            SonarQubeMeasureManager sonarQubeMeasureManager = SonarQubeManagerFactory.createSonarQubeMeasureManager(wsClient, userLocale);

            // Values come back as strings keyed by metric key; the rating distribution counts are
            // later parsed back to numbers with the locale's number format.
            Map<String, String> measureMap = sonarQubeMeasureManager.getMeasuresMap(resourceId, branch, QualityModelMetrics.getMetricKeys());

            FormatUtils.printMeasuresMap(measureMap);

            // Only the debt index entry decides whether the full report is rendered; every other
            // measure used in the report is read without its own presence check.
            if (measureMap.get(QualityModelMetrics.SQALE_INDEX_DEBT.getKey()) != null) {

                page = renderReportTemplate(
                    "/static/templates/page/sqaleReport.vm",
                    measureMap,
                    resourceId,
                    branch,
                    rootUrl,
                    userLocale,
                    wsClient);

            } else {

                page = TemplateUtils.renderSimpleTemplate("/static/templates/page/measuresNotFound.vm", rootUrl, userLocale);
            }

        } else {

            page = TemplateUtils.renderSimpleTemplate("/static/templates/page/invalidLicense.vm", rootUrl, userLocale);
        }

        response.stream().output().write(page.getBytes(StandardCharsets.UTF_8));

        long millis = Duration.between(timestamp, Instant.now()).toMillis();

        // Integer division truncates the elapsed time, so a page rendered in 1999 ms logs as 1 s.
        LOG.debug("SQALE report page generated for {} ( Elapsed time: {} s )", resourceId, millis / 1000);
    }

    /**
     *
     * Renders complete report page
     *
     */
    protected String renderReportTemplate(String templateRelativePath, Map<String, String> measureMap, String resourceId, String selectedBranch, String rootUrl, Locale loc, WsClient wsClient) {

        Template template = TemplateUtils.initTemplate(templateRelativePath);

        VelocityContext context = TemplateUtils.initVelocityContext(loc, rootUrl);

        context.put("resource", resourceId);

        context.put("measureKeys", measureMap.keySet());

        context.put("measureMap", measureMap);

        // The branch is put in the context only when one was requested; otherwise it may be filled
        // from the main branch below.
        if (selectedBranch != null) {

            context.put("selectedBranch", selectedBranch);
        }

        context.put("Integer", Integer.class);

        SonarQubeProjectManager projectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, loc);

        SonarQubeQualifier qualifier =  projectManager.getSonarQubeQualifier(resourceId);

        // The portfolio flag controls whether branches are looked up, and the qualifier also feeds
        // the per-file limit used for the bubble chart.
        boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(qualifier);

        context.put("isPortfolio",isPortfolio);

        List<ProjectBranches.Branch> branches = null;

        ProjectBranches.Branch mainBranch = null;

        if (!isPortfolio) {

           try {

               branches = projectManager.getProjectBranches(resourceId);

               mainBranch = projectManager.getProjectMainBranch(branches);

               context.put("branches",branches);

               context.put("mainBranch",mainBranch);

               // With no requested branch, the main branch name replaces null both in the context
               // and in the local variable, so the time series and per-file data below are fetched
               // for that branch by name.
               if (selectedBranch == null) {

                    context.put("selectedBranch",mainBranch.getName());

                    selectedBranch = mainBranch.getName();
               }

           } catch (SonarQubeException sonarQubeException) {

               // In this case neither "branches" nor "mainBranch" is put in the context, and
               // selectedBranch keeps its requested value, which may be null.
               LOG.warn("Unable to get project branches. Data and report will be limited to main branch");
           }
        }

        // All totals and percentages below are read from this object, which is built only from the
        // measure map fetched in handle.
        SqalePyramidData pyramidData = new SqalePyramidData(measureMap);

        /*
         *
         * SQALE duration parameters
         *
         */

        context.put("blockerTotal", pyramidData.getBlockerTotal());
        // Each severity exposes its own total, plus percentage and accumulated percentage entries
        // further down.
        context.put("criticalTotal", pyramidData.getCriticalTotal());
        context.put("majorTotal", pyramidData.getMajorTotal());
        context.put("minorTotal", pyramidData.getMinorTotal());
        context.put("infoTotal", pyramidData.getInfoTotal());

        LOG.debug("TOTAL duration:    {} ( {} )",pyramidData.getSeverityTotalDebtInMinutes(),WorkDuration.decode(pyramidData.getInfoTotal(),8).toMinutes());

        context.put("blockerPercent", pyramidData.getBlockerPercentage());
        context.put("criticalPercent", pyramidData.getCriticalPercentage());
        context.put("majorPercent", pyramidData.getMajorPercentage());
        context.put("minorPercent", pyramidData.getMinorPercentage());
        context.put("infoPercent", pyramidData.getInfoPercentage());

        context.put("blockerPercentTotal", pyramidData.getBlockerPercentageAccumulated());
        context.put("criticalPercentTotal", pyramidData.getCriticalPercentageAccumulated());
        context.put("majorPercentTotal", pyramidData.getMajorPercentageAccumulated());
        context.put("minorPercentTotal", pyramidData.getMinorPercentageAccumulated());
        context.put("infoPercentTotal", pyramidData.getInfoPercentageAccumulated());

        // Relative is a level's own percentage divided by its accumulated percentage, scaled to
        // 100, giving its share within the accumulated band. No relative entry is put for the
        // blocker level.
        context.put("criticalPercentRelative", (pyramidData.getCriticalPercentage() / pyramidData.getCriticalPercentageAccumulated()) * 100);
        context.put("majorPercentRelative", (pyramidData.getMajorPercentage() / pyramidData.getMajorPercentageAccumulated()) * 100);
        context.put("minorPercentRelative", (pyramidData.getMinorPercentage() / pyramidData.getMinorPercentageAccumulated()) * 100);
        context.put("infoPercentRelative", (pyramidData.getInfoPercentage() / pyramidData.getInfoPercentageAccumulated()) * 100);

        LOG.debug("TOTAL duration:            {} ( {} )",pyramidData.getReusabilityTotal(),WorkDuration.decode(pyramidData.getReusabilityTotal(),8).toMinutes());

        // Testability gets only a total and a percentage; every other characteristic below also
        // gets accumulated and relative entries.
        context.put("testabilityTotal", pyramidData.getTestabilityTotal());
        context.put("testabilityPercent", pyramidData.getTestabilityPercentage());

        context.put("reliabilityTotal", pyramidData.getReliabilityTotal());
        context.put("reliabilityPercent", pyramidData.getReliabilityPercentage());
        context.put("reliabilityPercentTotal", pyramidData.getReliabilityPercentageAccumulated());
        // The same formula as the severity levels applies: for example, an own percentage of 10
        // over an accumulated 40 gives 25 when the getters return floating-point values.
        context.put("reliabilityPercentRelative", (pyramidData.getReliabilityPercentage() / pyramidData.getReliabilityPercentageAccumulated()) * 100);

        context.put("changeabilityTotal", pyramidData.getChangeabilityTotal());
        context.put("changeabilityPercent", pyramidData.getChangeabilityPercentage());
        context.put("changeabilityPercentTotal", pyramidData.getChangeabilityPercentageAccumulated());
        context.put("changeabilityPercentRelative", (pyramidData.getChangeabilityPercentage() / pyramidData.getChangeabilityPercentageAccumulated()) * 100);

        context.put("efficiencyTotal", pyramidData.getEfficiencyTotal());
        context.put("efficiencyPercent", pyramidData.getEfficiencyPercentage());
        context.put("efficiencyPercentTotal", pyramidData.getEfficiencyPercentageAccumulated());
        context.put("efficiencyPercentRelative", (pyramidData.getEfficiencyPercentage() / pyramidData.getEfficiencyPercentageAccumulated()) * 100);

        context.put("securityTotal", pyramidData.getSecurityTotal());
        context.put("securityPercent", pyramidData.getSecurityPercentage());
        context.put("securityPercentTotal", pyramidData.getSecurityPercentageAccumulated());
        context.put("securityPercentRelative", (pyramidData.getSecurityPercentage() / pyramidData.getSecurityPercentageAccumulated()) * 100);

        context.put("maintainabilityTotal", pyramidData.getMaintainabilityTotal());
        context.put("maintainabilityPercent", pyramidData.getMaintainabilityPercentage());
        context.put("maintainabilityPercentTotal", pyramidData.getMaintainabilityPercentageAccumulated());
        context.put("maintainabilityPercentRelative", (pyramidData.getMaintainabilityPercentage() / pyramidData.getMaintainabilityPercentageAccumulated()) * 100);

        context.put("portabilityTotal", pyramidData.getPortabilityTotal());
        context.put("portabilityPercent", pyramidData.getPortabilityPercentage());
        context.put("portabilityPercentTotal", pyramidData.getPortabilityPercentageAccumulated());
        context.put("portabilityPercentRelative", (pyramidData.getPortabilityPercentage() / pyramidData.getPortabilityPercentageAccumulated()) * 100);

        context.put("reusabilityTotal", pyramidData.getReusabilityTotal());
        context.put("reusabilityPercent", pyramidData.getReusabilityPercentage());
        context.put("reusabilityPercentTotal", pyramidData.getReusabilityPercentageAccumulated());
        context.put("reusabilityPercentRelative", (pyramidData.getReusabilityPercentage() / pyramidData.getReusabilityPercentageAccumulated()) * 100);


        /*
         *
         * Time series
         *
         */

        Map<String,ChartSeries> chartSeriesMap = SonarQubeUtils.generateChartSeriesForMetricKeys(
                resourceId,
                selectedBranch,
                QualityModelMetrics.getMetricKeys(),
                wsClient,
                loc
        );

        // Dates come only from the testability series and are formatted as "MM/dd/yyyy HH:mm". The
        // templates get this one date list as the axis for all eight characteristic series.
        List<String> dates = FormatUtils.getFormattedStringFromDates(chartSeriesMap.get(QualityModelMetrics.TESTABILITY_INDEX.getKey()).getDates(), "MM/dd/yyyy HH:mm");

        List<Number> testabilityValues = chartSeriesMap.get(QualityModelMetrics.TESTABILITY_INDEX.getKey()).getValues();

        List<Number> reliabilityValues = chartSeriesMap.get(QualityModelMetrics.RELIABILITY_INDEX.getKey()).getValues();

        List<Number> changeabilityValues = chartSeriesMap.get(QualityModelMetrics.CHANGEABILITY_INDEX.getKey()).getValues();

        List<Number> efficiencyValues = chartSeriesMap.get(QualityModelMetrics.EFFICIENCY_INDEX.getKey()).getValues();

        List<Number> securityValues = chartSeriesMap.get(QualityModelMetrics.SECURITY_INDEX.getKey()).getValues();

        List<Number> maintainabilityValues = chartSeriesMap.get(QualityModelMetrics.MAINTAINABILITY_INDEX.getKey()).getValues();

        List<Number> portabilityValues = chartSeriesMap.get(QualityModelMetrics.PORTABILITY_INDEX.getKey()).getValues();

        List<Number> reusabilityValues = chartSeriesMap.get(QualityModelMetrics.REUSABILITY_INDEX.getKey()).getValues();

        context.put("dates", dates);

        // Each list is also given as a single comma-joined string, so templates can use the
        // sequence either element by element or as one value.
        context.put("datesCommaSeparated", String.join(",", dates));

        context.put("testabilityValues", testabilityValues);

        context.put("testabilityCommaSeparatedValues", ParamUtils.getCommaSeparatedValuesFromNumberList(testabilityValues));

        context.put("reliabilityValues", reliabilityValues);

        context.put("reliabilityCommaSeparatedValues", ParamUtils.getCommaSeparatedValuesFromNumberList(reliabilityValues));

        context.put("changeabilityValues", changeabilityValues);

        context.put("changeabilityCommaSeparatedValues", ParamUtils.getCommaSeparatedValuesFromNumberList(changeabilityValues));

        context.put("efficiencyValues", efficiencyValues);

        context.put("efficiencyCommaSeparatedValues", ParamUtils.getCommaSeparatedValuesFromNumberList(efficiencyValues));

        context.put("securityValues", securityValues);

        context.put("securityCommaSeparatedValues", ParamUtils.getCommaSeparatedValuesFromNumberList(securityValues));

        context.put("maintainabilityValues", maintainabilityValues);

        context.put("maintainabilityCommaSeparatedValues", ParamUtils.getCommaSeparatedValuesFromNumberList(maintainabilityValues));

        context.put("portabilityValues", portabilityValues);

        context.put("portabilityCommaSeparatedValues", ParamUtils.getCommaSeparatedValuesFromNumberList(portabilityValues));

        context.put("reusabilityValues", reusabilityValues);

        context.put("reusabilityCommaSeparatedValues", ParamUtils.getCommaSeparatedValuesFromNumberList(reusabilityValues));

        /*
         *
         * Bubble chart
         *
         */

        Map<String,Integer> businessImpactFileMap = new HashMap<>();
        Map<String,Integer> debtFileMap = new HashMap<>();
        Map<String,Integer> bubbleSizeFileMap = new HashMap<>();
        List<String> fileNames = new ArrayList<>();

        // The number of files returned is capped by a limit that depends on the resource and its
        // qualifier.
        List<SqaleFileData> dataPerResourceList = SonarQubeUtils.getDataPerResource(
                resourceId,
                selectedBranch,
                wsClient,
                SonarQubeUtils.getMaxFileLimit(resourceId, qualifier, wsClient)
        );

        // The maps are keyed by file name, so if two files share a name the later one's values
        // win, while fileNames still lists the name twice and each entry gets the surviving
        // values.
        for (SqaleFileData sqaleFileData : dataPerResourceList) {

            businessImpactFileMap.put(sqaleFileData.getName(), sqaleFileData.getBusinessImpact());
            debtFileMap.put(sqaleFileData.getName(), sqaleFileData.getDebt());
            bubbleSizeFileMap.put(sqaleFileData.getName(), sqaleFileData.getBubbleSize());
            fileNames.add(sqaleFileData.getName());
        }

        // An empty file list gives a maximum of 0, which makes getBubbleSizePerFile return an
        // empty map.
        int maxBubbleSize = bubbleSizeFileMap.isEmpty() ? 0 : Collections.max(bubbleSizeFileMap.values());

        // Raw sizes are rescaled into the range 3 to 25 before being put in the context and the
        // chart.
        Map<String, Integer> bubbleSizeFileLimitedMap = getBubbleSizePerFile(bubbleSizeFileMap, maxBubbleSize, 25, 3);

        context.put("businessImpactFileMap", businessImpactFileMap);

        context.put("debtFileMap", debtFileMap);

        context.put("bubbleSizeFileMap", bubbleSizeFileLimitedMap);

        context.put("fileNames",fileNames);

        List<ZalrolinChartBubbleDataset> bubbleChartDatasetList = new ArrayList<>();

        // Each file becomes its own single-point dataset, so the chart can label and colour every
        // bubble separately.
        fileNames.forEach(
                fileName -> {

                    ZalrolinChartBubbleDataset dataset       = new ZalrolinChartBubbleDataset();
                    ZalrolinChartBubbleCoordinates pointData = new ZalrolinChartBubbleCoordinates();

                    // The x axis is debt and the y axis is business impact.
                    pointData.setX(debtFileMap.get(fileName));
                    pointData.setY(businessImpactFileMap.get(fileName));
                    // A file missing from the scaled map falls back to radius 3, the same minimum
                    // used when scaling. This covers every file when the maximum raw size is 0.
                    pointData.setR(bubbleSizeFileLimitedMap.getOrDefault(fileName,3));

                    dataset.setLabel(fileName);
                    dataset.setData(Collections.singletonList(pointData));
                    dataset.setBorderColor("lightBlue");
                    dataset.setBackgroundColor("rgba(173,216,230,0.5)");
                    dataset.setHoverBackgroundColor("lightBlue");
                    dataset.setHoverBorderColor("blue");

                    bubbleChartDatasetList.add(dataset);
                }
        );

        Gson gson = new Gson();

        String jsonData = gson.toJson(bubbleChartDatasetList);

        // The JSON is encoded by ParamUtils before it is put in the context, so the template
        // receives an encoded string rather than raw JSON.
        context.put("bubbleDebtImpactDatasets", ParamUtils.getEncodedValue(jsonData));

        /*
         *
         * Distribution graph
         *
         */

        int ratingAFileCount = 0;
        int ratingBFileCount = 0;
        int ratingCFileCount = 0;
        int ratingDFileCount = 0;
        int ratingEFileCount = 0;

        // The counts are parsed in order A to E. A ParseException stops at the failing rating,
        // leaving that count and all later ones at 0 while earlier counts keep their parsed
        // values.
        try {

            ratingAFileCount = FormatUtils.getNumber(loc).parse(measureMap.get(QualityModelMetrics.SQALE_INDEX_A_DISTRIBUTION.getKey())).intValue();
            ratingBFileCount = FormatUtils.getNumber(loc).parse(measureMap.get(QualityModelMetrics.SQALE_INDEX_B_DISTRIBUTION.getKey())).intValue();
            ratingCFileCount = FormatUtils.getNumber(loc).parse(measureMap.get(QualityModelMetrics.SQALE_INDEX_C_DISTRIBUTION.getKey())).intValue();
            ratingDFileCount = FormatUtils.getNumber(loc).parse(measureMap.get(QualityModelMetrics.SQALE_INDEX_D_DISTRIBUTION.getKey())).intValue();
            ratingEFileCount = FormatUtils.getNumber(loc).parse(measureMap.get(QualityModelMetrics.SQALE_INDEX_E_DISTRIBUTION.getKey())).intValue();

        } catch (ParseException exception) {

            LOG.debug("Error parsing measure for rating A files {}", exception.getMessage());
        }

        int totalFilesCount = ratingAFileCount + ratingBFileCount + ratingCFileCount + ratingDFileCount + ratingEFileCount;

        // A zero total is replaced by 1, so an empty distribution yields 0 percent for every
        // rating instead of NaN from 0/0.
        totalFilesCount = totalFilesCount == 0 ? 1 : totalFilesCount;

        // For example, counts 6, 2, 1, 1 and 0 give a total of 10 and percentages of 60, 20, 10,
        // 10 and 0.
        Double ratingAPercent = ((double) ratingAFileCount / totalFilesCount) * 100;
        Double ratingBPercent = ((double) ratingBFileCount / totalFilesCount) * 100;
        Double ratingCPercent = ((double) ratingCFileCount / totalFilesCount) * 100;
        Double ratingDPercent = ((double) ratingDFileCount / totalFilesCount) * 100;
        Double ratingEPercent = ((double) ratingEFileCount / totalFilesCount) * 100;

        // Totals accumulate from the worst rating upward: with the example above, B is 40, C is
        // 20, D is 10 and E is 0. A is fixed at 100, even when every count is 0.
        Double ratingAPercentTotal = 100.0;
        Double ratingBPercentTotal =                                  ratingBPercent + ratingCPercent + ratingDPercent + ratingEPercent;
        Double ratingCPercentTotal =                                                   ratingCPercent + ratingDPercent + ratingEPercent;
        Double ratingDPercentTotal =                                                                    ratingDPercent + ratingEPercent;
        Double ratingEPercentTotal =                                                                                     ratingEPercent;

        context.put("ratingAPercent", ratingAPercent);
        context.put("ratingBPercent", ratingBPercent);
        context.put("ratingCPercent", ratingCPercent);
        context.put("ratingDPercent", ratingDPercent);
        context.put("ratingEPercent", ratingEPercent);

        context.put("ratingAPercentTotal", ratingAPercentTotal);
        context.put("ratingBPercentTotal", ratingBPercentTotal);
        context.put("ratingCPercentTotal", ratingCPercentTotal);
        context.put("ratingDPercentTotal", ratingDPercentTotal);
        context.put("ratingEPercentTotal", ratingEPercentTotal);

        StringWriter stringWriter = new StringWriter();

        // Everything the template reads must be put in the context before this merge; a key added
        // later would not reach the page.
        template.merge(context, stringWriter);

        return stringWriter.toString();
    }

    @NotNull
    private static Map<String, Integer> getBubbleSizePerFile(Map<String, Integer> bubbleSizeFileMap, int maxBubbleSize, int maxBubbleSizeLimit, int minBubbleSize) {

        Map<String,Integer> bubbleSizeFileLimitedMap = new HashMap<>();

        for (Map.Entry<String,Integer> entry : bubbleSizeFileMap.entrySet()) {

            String fileName = entry.getKey();

            Integer value  = entry.getValue();

            if (maxBubbleSize != 0) {

                // Integer arithmetic multiplies before dividing, so small values are not truncated
                // to 0 before being scaled up; the remainder is still dropped.
                Integer limitedBubbleSize = (value * maxBubbleSizeLimit) / maxBubbleSize;

                if (limitedBubbleSize < minBubbleSize) {

                    limitedBubbleSize = minBubbleSize;
                }

                bubbleSizeFileLimitedMap.put(fileName, limitedBubbleSize);
            }
        }

        return bubbleSizeFileLimitedMap;
    }
}
