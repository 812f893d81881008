/*
 * Serves the SQALE report page as an HTML response to a web-service request. handle reads the
 * resource, branch and pull request parameters, checks the license, fetches the plugin's measures
 * and picks one of three Velocity templates. For the full report, renderReportTemplate fills one
 * VelocityContext with severity and characteristic totals and percentages, history chart series,
 * per-file bubble data and A–E rating shares, then merges the template into a string. Each request
 * creates one WsClient, and SqaleReportParams carries it to every later server query.
 * renderReportTemplate settles the branch while reading project branches, and the later queries in
 * the same render use that branch.
 */
package com.zalrolin.sonar.plugins.sqale.handlers;

import com.zalrolin.sonar.plugins.sqale.QualityModelMetrics;
import com.zalrolin.sonar.plugins.sqale.QualityModelPlugin;
import com.zalrolin.sonar.plugins.sqale.data.SqaleFileData;
import com.zalrolin.sonar.plugins.sqale.data.SqalePyramidData;
import com.zalrolin.sonar.plugins.sqale.model.SqaleReportParams;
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

public class ComponentPageRenderHandler implements RequestHandler
{
    private static final Logger LOG = Loggers.get(ComponentPageRenderHandler.class);
    /**
     * Read only to resolve the server's public root URL, which every template receives.
     */
    private final Configuration configuration;

    public ComponentPageRenderHandler(Configuration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Picks one of three pages. If the license is invalid, it shows invalidLicense.vm and fetches
     * no measures. If the license is valid but the SQALE debt measure is missing, it shows
     * measuresNotFound.vm. Otherwise it renders the full report. Whichever page is chosen is
     * written as UTF-8 bytes, matching the declared charset.
     */
    @Override
    public void handle(Request request, Response response) throws Exception
    {
        final String id = request.param("resource");
        // branch and pullRequest stay null when absent; a null branch is later replaced by the
        // project's main branch unless a pull request is given.
        final String branch = ParamUtils.getParam(request, "branch", null);
        final String pullRequest = ParamUtils.getParam(request, "pullRequest", null);

        final String publicUrl = SettingsUtils.getPublicRootUrl(configuration);
        final Locale locale = TemplateUtils.getUserLocaleFromRequest(request);
        // The client is built on the request's local connector, so the later web-service calls
        // reach this same server in-process instead of over HTTP.
        final WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
        String html;

        LOG.debug("Requested sqale report for id {} and branch {}", id, branch);

        final Instant start = Instant.now();
        if (QualityModelPlugin.getLicenseChecker().isValidLicense())
        {
            //Init measure manager
            SonarQubeMeasureManager measureManager = SonarQubeManagerFactory.createSonarQubeMeasureManager(
                    wsClient, locale);
            //Get and debug all resource measures
            Map<String, String> measures = measureManager.getMeasuresMap(id, branch, pullRequest,
                    QualityModelMetrics.getMetricKeys());
            FormatUtils.printMeasuresMap(measures);

            // The presence of the debt measure decides whether the project has been analysed with
            // the plugin; the other measures are not checked here.
            if (measures.get(QualityModelMetrics.SQALE_INDEX_DEBT.getKey()) != null)
            {
                // Bundles everything renderReportTemplate needs besides the measures, including
                // the WsClient created above.
                SqaleReportParams params = new SqaleReportParams();
                params.setResource(id);
                params.setBranch(branch);
                params.setUserLocale(locale);
                params.setWsClient(wsClient);
                params.setPullRequest(pullRequest);

                html = renderReportTemplate("/static/templates/page/sqaleReport.vm",
                        measures, publicUrl, params);
            }
            else
            {
                html =  TemplateUtils.renderSimpleTemplate("/static/templates/page/measuresNotFound.vm",
                        publicUrl, locale);
            }
        }
        else
        {
            html = TemplateUtils.renderSimpleTemplate("/static/templates/page/invalidLicense.vm",
                    publicUrl, locale);
        }

        // The media type is set before the body is written, and the bytes are encoded as UTF-8 to
        // match it.
        response.stream().setMediaType("text/html;charset=UTF-8");
        response.stream().output().write(html.getBytes(StandardCharsets.UTF_8));

        final long time = Duration.between(start, Instant.now()).toMillis();
        // time is in milliseconds and the division is between longs, so it logs whole seconds:
        // 1500 ms is logged as 1.
        LOG.debug("SQALE report page generated for {} ( Elapsed time: {} s )", id, time / 1000);
    }

    /**
     * Fills the context in sections: request flags, then branches or pull requests, severity and
     * characteristic figures, history series, per-file bubbles and rating shares, then merges. The
     * branch section must run before the history and file queries, because it can replace a null
     * branch with the main branch name and those queries use the updated value.
     */
    protected String renderReportTemplate(String templateName,
                                          Map<String, String> measures,
                                          String publicUrl,
                                          SqaleReportParams reportParams)
    {
        //Init template
        Template template = TemplateUtils.initTemplate(templateName);
        final Locale userLocale = reportParams.getUserLocale();
        String branch = reportParams.getBranch();
        final String pullRequest = reportParams.getPullRequest();
        final String resourceKey = reportParams.getResource();
        final WsClient wsClient = reportParams.getWsClient();
        VelocityContext context = TemplateUtils.initVelocityContext(userLocale, publicUrl);

        context.put("resource", resourceKey);

        //Add all existing measure keys to context
        context.put("measureKeys", measures.keySet());
        context.put("measureMap", measures);
        context.put("isPullRequest", ParamUtils.hasValue(pullRequest) );

        // When no branch was requested, selectedBranch is set below from the main branch instead,
        // unless a pull request is shown or the resource is a portfolio.
        if (branch != null)
        {
            context.put("selectedBranch", branch);
        }

        // Exposes the Integer class so the template can call its static methods.
        context.put("Integer", Integer.class);

        SonarQubeProjectManager projectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(
                wsClient, userLocale);

        SonarQubeQualifier qualifier = projectManager.getSonarQubeQualifier(resourceKey);
        // Comparing from the constant side means a null qualifier counts as not a portfolio, so
        // branch lookup still runs.
        boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(qualifier);
        context.put("isPortfolio", isPortfolio);

        if (!isPortfolio)
        {
            try
            {
                // In pull request mode only the pull request list is loaded; branches and
                // mainBranch stay out of the context and branch keeps its requested value.
                if (ParamUtils.hasValue(pullRequest))
                {
                    List<?> pullRequestList = projectManager.getPullRequestFromProject(resourceKey);
                    context.put("selectedPullRequest", pullRequest);
                    context.put("pullRequests", pullRequestList );
                }
                else
                {

                    //Add branches and main branch to context
                    List<ProjectBranches.Branch> branches = projectManager.getProjectBranches(resourceKey);
                    ProjectBranches.Branch mainBranch = projectManager.getProjectMainBranch(branches);
                    context.put("branches", branches);
                    context.put("mainBranch", mainBranch);
                    // Replacing the local branch keeps the later history and file queries on the
                    // same branch the page shows as selected.
                    if (branch == null)
                    {
                        context.put("selectedBranch", mainBranch.getName());
                        branch = mainBranch.getName();
                    }
                }

            }
            catch (SonarQubeException e)
            {
                // On failure branch keeps its requested value, possibly null, and the page still
                // renders without the branch or pull request lists.
                LOG.warn("Unable to get project branches. Data and report will be limited to main branch");
            }
        }

        //Init severities
        SqalePyramidData sqalePyramidData = new SqalePyramidData(measures);

        // Each severity total, percentage and accumulated percentage comes from SqalePyramidData
        // built from the same measures map, so every figure on the pyramid reflects a single
        // fetch.
        context.put("blockerTotal", sqalePyramidData.getBlockerTotal());
        context.put("criticalTotal", sqalePyramidData.getCriticalTotal());
        context.put("majorTotal", sqalePyramidData.getMajorTotal());
        context.put("minorTotal", sqalePyramidData.getMinorTotal());
        context.put("infoTotal", sqalePyramidData.getInfoTotal());
        LOG.debug("TOTAL duration:    {} ( {} )",
                sqalePyramidData.getSeverityTotalDebtInMinutes(),
                WorkDuration.decode(sqalePyramidData.getInfoTotal(), 8).toMinutes());

        context.put("blockerPercent", sqalePyramidData.getBlockerPercentage());
        context.put("criticalPercent", sqalePyramidData.getCriticalPercentage());
        context.put("majorPercent", sqalePyramidData.getMajorPercentage());
        context.put("minorPercent", sqalePyramidData.getMinorPercentage());
        context.put("infoPercent", sqalePyramidData.getInfoPercentage());

        context.put("blockerPercentTotal", sqalePyramidData.getBlockerPercentageAccumulated());
        context.put("criticalPercentTotal", sqalePyramidData.getCriticalPercentageAccumulated());
        context.put("majorPercentTotal", sqalePyramidData.getMajorPercentageAccumulated());
        context.put("minorPercentTotal", sqalePyramidData.getMinorPercentageAccumulated());
        context.put("infoPercentTotal", sqalePyramidData.getInfoPercentageAccumulated());

        // The relative value is a level's own percentage as a share of its accumulated percentage;
        // for example, 20 over an accumulated 50 gives 40.
        context.put("criticalPercentRelative", sqalePyramidData.getCriticalPercentage()
                /sqalePyramidData.getCriticalPercentageAccumulated() * 100);
        context.put("majorPercentRelative", sqalePyramidData.getMajorPercentage()
                /sqalePyramidData.getMajorPercentageAccumulated() * 100);
        context.put("minorPercentRelative", sqalePyramidData.getMinorPercentage()
                /sqalePyramidData.getMinorPercentageAccumulated() * 100);
        context.put("infoPercentRelative", sqalePyramidData.getInfoPercentage()
                /sqalePyramidData.getInfoPercentageAccumulated() * 100);

        //Init characteristics
        LOG.debug("TOTAL duration:            {} ( {} )",
                sqalePyramidData.getReusabilityTotal(),
                WorkDuration.decode(sqalePyramidData.getReusabilityTotal(), 8).toMinutes());


        // Testability is the only characteristic given no accumulated or relative figure here.
        context.put("testabilityTotal", sqalePyramidData.getTestabilityTotal());
        context.put("testabilityPercent", sqalePyramidData.getTestabilityPercentage());

        context.put("reliabilityTotal", sqalePyramidData.getReliabilityTotal());
        context.put("reliabilityPercent", sqalePyramidData.getReliabilityPercentage());
        context.put("reliabilityPercentTotal", sqalePyramidData.getReliabilityPercentageAccumulated());
        context.put("reliabilityPercentRelative", sqalePyramidData.getReliabilityPercentage()
                / sqalePyramidData.getReliabilityPercentageAccumulated() * 100);

        context.put("changeabilityTotal", sqalePyramidData.getChangeabilityTotal());
        context.put("changeabilityPercent", sqalePyramidData.getChangeabilityPercentage());
        context.put("changeabilityPercentTotal", sqalePyramidData.getChangeabilityPercentageAccumulated());
        context.put("changeabilityPercentRelative", sqalePyramidData.getChangeabilityPercentage()
                / sqalePyramidData.getChangeabilityPercentageAccumulated() * 100);


        context.put("efficiencyTotal", sqalePyramidData.getEfficiencyTotal());
        context.put("efficiencyPercent", sqalePyramidData.getEfficiencyPercentage());
        context.put("efficiencyPercentTotal", sqalePyramidData.getEfficiencyPercentageAccumulated());
        context.put("efficiencyPercentRelative", sqalePyramidData.getEfficiencyPercentage()
                / sqalePyramidData.getEfficiencyPercentageAccumulated() * 100);

        context.put("securityTotal", sqalePyramidData.getSecurityTotal());
        context.put("securityPercent", sqalePyramidData.getSecurityPercentage());
        context.put("securityPercentTotal", sqalePyramidData.getSecurityPercentageAccumulated());
        context.put("securityPercentRelative", sqalePyramidData.getSecurityPercentage()
                / sqalePyramidData.getSecurityPercentageAccumulated() * 100);

        context.put("maintainabilityTotal", sqalePyramidData.getMaintainabilityTotal());
        context.put("maintainabilityPercent", sqalePyramidData.getMaintainabilityPercentage());
        context.put("maintainabilityPercentTotal", sqalePyramidData.getMaintainabilityPercentageAccumulated());
        context.put("maintainabilityPercentRelative", sqalePyramidData.getMaintainabilityPercentage()
                / sqalePyramidData.getMaintainabilityPercentageAccumulated() * 100);

        context.put("portabilityTotal", sqalePyramidData.getPortabilityTotal());
        context.put("portabilityPercent", sqalePyramidData.getPortabilityPercentage());
        context.put("portabilityPercentTotal", sqalePyramidData.getPortabilityPercentageAccumulated());
        context.put("portabilityPercentRelative", sqalePyramidData.getPortabilityPercentage()
                / sqalePyramidData.getPortabilityPercentageAccumulated() * 100);

        context.put("reusabilityTotal", sqalePyramidData.getReusabilityTotal());
        context.put("reusabilityPercent", sqalePyramidData.getReusabilityPercentage());
        context.put("reusabilityPercentTotal", sqalePyramidData.getReusabilityPercentageAccumulated());
        context.put("reusabilityPercentRelative", sqalePyramidData.getReusabilityPercentage()
                / sqalePyramidData.getReusabilityPercentageAccumulated() * 100);

        //Add history chart series to context
        String[] codes = QualityModelMetrics.getMetricKeys();
        // One call fetches the history of every plugin metric for the resolved branch or pull
        // request, keyed by metric key.
        Map<String, ChartSeries> chartSeriesMap = SonarQubeUtils.generateChartSeriesForMetricKeys(resourceKey,
                branch, pullRequest, codes, wsClient, userLocale);
        // The dates of the testability series label the x axis for all eight series, so the series
        // are expected to share one timeline. The map must contain each of the eight keys read
        // below, or getValues is called on null.
        List<String> dates = FormatUtils.getFormattedStringFromDates(chartSeriesMap.get(
                QualityModelMetrics.TESTABILITY_INDEX.getKey()).getDates(), "MM/dd/yyyy HH:mm");

        List<Double> testabilityValues = chartSeriesMap.get(
                QualityModelMetrics.TESTABILITY_INDEX.getKey()).getValues();

        List<Double> reliabilityValues = chartSeriesMap.get(
                QualityModelMetrics.RELIABILITY_INDEX.getKey()).getValues();

        List<Double> changeabilityValues = chartSeriesMap.get(
                QualityModelMetrics.CHANGEABILITY_INDEX.getKey()).getValues();

        List<Double> efficiencyValues = chartSeriesMap.get(QualityModelMetrics.EFFICIENCY_INDEX.getKey()).getValues();

        List<Double> securityValues = chartSeriesMap.get(QualityModelMetrics.SECURITY_INDEX.getKey()).getValues();

        List<Double> maintainabilityValues = chartSeriesMap.get(QualityModelMetrics.MAINTAINABILITY_INDEX.getKey()).getValues();

        List<Double> portabilityValues = chartSeriesMap.get(QualityModelMetrics.PORTABILITY_INDEX.getKey()).getValues();

        List<Double> reusabilityValues = chartSeriesMap.get(QualityModelMetrics.REUSABILITY_INDEX.getKey()).getValues();

        context.put("dates", dates);
        // Each series is put twice: as a list for template loops and as a comma-separated string
        // for direct embedding in chart scripts.
        context.put("datesCommaSeparated", String.join(",", dates));

        context.put("testabilityValues", testabilityValues);
        context.put("testabilityCommaSeparatedValues",
                ParamUtils.getCommaSeparatedValuesFromNumberList(testabilityValues));

        context.put("reliabilityValues", reliabilityValues);
        context.put("reliabilityCommaSeparatedValues",
                ParamUtils.getCommaSeparatedValuesFromNumberList(reliabilityValues));

        context.put("changeabilityValues", changeabilityValues);
        context.put("changeabilityCommaSeparatedValues",
                ParamUtils.getCommaSeparatedValuesFromNumberList(changeabilityValues));

        context.put("efficiencyValues", efficiencyValues);
        context.put("efficiencyCommaSeparatedValues",
                ParamUtils.getCommaSeparatedValuesFromNumberList(efficiencyValues));

        context.put("securityValues", securityValues);
        context.put("securityCommaSeparatedValues",
                ParamUtils.getCommaSeparatedValuesFromNumberList(securityValues));

        context.put("maintainabilityValues", maintainabilityValues);
        context.put("maintainabilityCommaSeparatedValues",
                ParamUtils.getCommaSeparatedValuesFromNumberList(maintainabilityValues));

        context.put("portabilityValues", portabilityValues);
        context.put("portabilityCommaSeparatedValues",
                ParamUtils.getCommaSeparatedValuesFromNumberList(portabilityValues));

        context.put("reusabilityValues", reusabilityValues);
        context.put("reusabilityCommaSeparatedValues",
                ParamUtils.getCommaSeparatedValuesFromNumberList(reusabilityValues));

        //Add files and business impact to context
        Map<String, Integer> fileBusinessImpactMap = new HashMap<>();
        // The three maps are keyed by file name, so if two entries share a name the later one
        // overwrites the earlier. fileNames keeps both, so both bubbles are drawn with the later
        // values.
        Map<String, Integer> fileDebtMap = new HashMap<>();
        Map<String, Integer> fileBubbleSizeMap = new HashMap<>();
        List<String> fileNames = new ArrayList<>();

        // The platform picks the number of files fetched for this resource key and qualifier; this
        // code does not enforce a limit.
        int fileLimit = SonarQubeUtils.getMaxFileLimit(resourceKey, qualifier, wsClient);
        List<SqaleFileData> dataPerResource = SonarQubeUtils.getDataPerResource(resourceKey, branch,
                pullRequest, wsClient, fileLimit);
        for (SqaleFileData fileData : dataPerResource)
        {
            fileBusinessImpactMap.put(fileData.getName(), fileData.getBusinessImpact());
            fileDebtMap.put(fileData.getName(), fileData.getDebt());
            fileBubbleSizeMap.put(fileData.getName(), fileData.getBubbleSize());
            fileNames.add(fileData.getName());
        }
        // An empty file list gives a maximum of 0, which makes getBubbleSizePerFile return an
        // empty map.
        int maxBubbleSize = fileBubbleSizeMap.isEmpty() ? 0 : Collections.max(fileBubbleSizeMap.values());
        Map<String, Integer> scaledBubbleSizeMap =
                getBubbleSizePerFile(fileBubbleSizeMap, maxBubbleSize, 25, 3);

        context.put("businessImpactFileMap", fileBusinessImpactMap);
        context.put("debtFileMap", fileDebtMap);
        context.put("bubbleSizeFileMap", scaledBubbleSizeMap);

        context.put("fileNames", fileNames);

        //Build all dataset data
        List<ZalrolinChartBubbleDataset> datasets = new ArrayList<>();
        // Each file becomes its own dataset with one point: x is debt, y is business impact, r is
        // the scaled bubble size. r falls back to 3 when the scaled map has no entry, which
        // happens when every size is 0.
        fileNames.forEach(fileName ->
        {
            ZalrolinChartBubbleDataset dataset = new ZalrolinChartBubbleDataset();
            ZalrolinChartBubbleCoordinates coordinates = new ZalrolinChartBubbleCoordinates();

            coordinates.setX(fileDebtMap.get(fileName));
            coordinates.setY(fileBusinessImpactMap.get(fileName));
            coordinates.setR(scaledBubbleSizeMap.getOrDefault(fileName, 3));

            dataset.setLabel(fileName);
            dataset.setData(Collections.singletonList(coordinates));
            dataset.setBorderColor("lightBlue");
            dataset.setBackgroundColor("rgba(173,216,230,0.5)");
            dataset.setHoverBackgroundColor("lightBlue");
            dataset.setHoverBorderColor("blue");

            datasets.add(dataset);
        });
        // The datasets are serialised to JSON with Gson and then passed through
        // ParamUtils.getEncodedValue before the template embeds them.
        context.put("bubbleDebtImpactDatasets",
                ParamUtils.getEncodedValue(new Gson().toJson(datasets)));

        //Init A-B-C-D-E files bar chart series
        int aCountFiles = 0;
        int bCountFiles = 0;
        int cCountFiles = 0;
        int dCountFiles = 0;
        int eCountFiles = 0;

        // The counts use the user's locale because the measure strings were formatted with it. A
        // parse failure stops at the failing rating: counts parsed before it are kept and the rest
        // stay 0.
        try
        {
            aCountFiles = FormatUtils.getNumber(userLocale).parse(
                    measures.get(QualityModelMetrics.SQALE_INDEX_A_DISTRIBUTION.getKey())).intValue();

            bCountFiles = FormatUtils.getNumber(userLocale).parse(
                    measures.get(QualityModelMetrics.SQALE_INDEX_B_DISTRIBUTION.getKey())).intValue();

            cCountFiles = FormatUtils.getNumber(userLocale).parse(
                    measures.get(QualityModelMetrics.SQALE_INDEX_C_DISTRIBUTION.getKey())).intValue();

            dCountFiles = FormatUtils.getNumber(userLocale).parse(
                    measures.get(QualityModelMetrics.SQALE_INDEX_D_DISTRIBUTION.getKey())).intValue();

            eCountFiles = FormatUtils.getNumber(userLocale).parse(
                    measures.get(QualityModelMetrics.SQALE_INDEX_E_DISTRIBUTION.getKey())).intValue();
        }
        catch (ParseException e)
        {
            LOG.debug("Error parsing measure for rating A files {}", e.getMessage());
        }

        int ratingTotal = aCountFiles + bCountFiles + cCountFiles + dCountFiles + eCountFiles;
        // With no rated files the divisor becomes 1, so every percentage is 0 instead of a
        // division by zero.
        if (ratingTotal == 0)
        {
            ratingTotal = 1;
        }

        // Worked example: A=6, B=3, C=1, D=0, E=0 gives a total of 10 and percentages of 60, 30,
        // 10, 0 and 0.
        Double ratingAPercent = (aCountFiles /(double) ratingTotal) * 100;
        Double ratingBPercent = (bCountFiles /(double) ratingTotal) * 100;
        Double ratingCPercent = (cCountFiles /(double) ratingTotal) * 100;
        Double ratingDPercent = (dCountFiles /(double) ratingTotal) * 100;
        Double ratingEPercent = (eCountFiles /(double) ratingTotal) * 100;

        // Each accumulated figure is the rating's share plus all worse ratings, so A is always
        // 100. With the example above, B is 40, C is 10, and D and E are 0.
        Double ratingAPercentTotal = 100D;
        Double ratingBPercentTotal = ratingBPercent + ratingCPercent + ratingDPercent + ratingEPercent;
        Double ratingCPercentTotal = ratingCPercent + ratingDPercent + ratingEPercent;
        Double ratingDPercentTotal = ratingDPercent + ratingEPercent;
        Double ratingEPercentTotal = ratingEPercent;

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
        // The merged output is built in memory and returned as one string, which handle then
        // writes to the response.
        template.merge(context, stringWriter);

        return stringWriter.toString();
    }

    /**
     * Scales each size linearly so the largest becomes maxResultSize and raises smaller results to
     * defaultSize. With a maximum of 200, maxResultSize 25 and defaultSize 3: 200 becomes 25, 40
     * becomes 40*25/200 = 5, and 10 becomes 250/200 = 1, which is then raised to 3. A maximum of 0
     * skips every entry and returns an empty map.
     */
    @NotNull
    private static Map<String, Integer> getBubbleSizePerFile(Map<String, Integer> map, int maxBubbleSize,
                                                             int maxResultSize, int defaultSize)
    {
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, Integer> entry : map.entrySet())
        {
            String key = entry.getKey();
            Integer value = entry.getValue();
            if (maxBubbleSize == 0)
            {
                continue;
            }
            // Multiplying before dividing keeps precision in integer arithmetic, and the division
            // truncates toward zero.
            Integer scaledValue = (value * maxResultSize) / maxBubbleSize;
            if (scaledValue < defaultSize)
            {
                scaledValue = defaultSize;
            }
            result.put(key, scaledValue);
        }
        return result;
    }
}
