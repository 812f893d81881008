/*
 * Reads data for reports from a SonarQube server through a WsClient and turns the responses into
 * plain lists, maps and numbers. One method gives the analysis dates of a metric over the last
 * three months, and another pages through the component tree to collect business impact, debt and
 * ncloc for each component, highest business impact first, up to a cap. The cap comes from a
 * plugin setting read by getMaxFileLimit. Other methods read rule repositories with Gson, update
 * rule tags, and build chart series from metric history. The methods share no state except the
 * logger.
 */
package com.zalrolin.sonar.plugins.sqale.utils;

import com.zalrolin.sonar.plugins.sqale.QualityModelMetrics;
import com.zalrolin.sonar.plugins.sqale.data.Repositories;
import com.zalrolin.sonar.plugins.sqale.data.Repository;
import com.zalrolin.sonar.plugins.sqale.data.SqaleFileData;
import com.google.gson.Gson;

import es.lornelio.api.SonarQubeHistoryMetricValue;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.ParamsUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.sonar.api.utils.DateUtils;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.Settings;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.components.ShowRequest;
import org.sonarqube.ws.client.measures.ComponentTreeRequest;
import org.sonarqube.ws.client.measures.SearchHistoryRequest;
import org.sonarqube.ws.client.rules.RepositoriesRequest;
import org.sonarqube.ws.client.rules.UpdateRequest;
import org.sonarqube.ws.client.settings.ValuesRequest;

/**
 * The type Sonar qube utils.
 */
public class SonarQubeUtils {
    private static final Logger LOG = Loggers.get(SonarQubeUtils.class);

    /**
     * The class is only a holder of static methods, so it cannot be instantiated.
     */
    private SonarQubeUtils() {
    }

    /**
     * Gets measures history dates.
     *
     * @param metricKey  the metric key
     * @param wsClient   the ws client
     * @param resourceId the resource id
     * @param branch     the branch
     * @return the measures history dates
     */
    public static List<String> getMeasuresHistoryDates(String metricKey, WsClient wsClient, String resourceId, String branch) {
        // The search asks for this single metric, so the response is expected to hold one measures
        // entry.
        List<String> metrics = new ArrayList<>();
        metrics.add(metricKey);

        Calendar endDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        // The window starts three months before today and ends today, and both bounds are
        // formatted as yyyy-MM-dd below.
        int monthAgo = -3;
        startDate.add(Calendar.MONTH, monthAgo);

        DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // History dates are parsed with this pattern, whose Z field takes a numeric offset such as
        // +0200.
        String dateTimeFormatFound = "yyyy-MM-dd'T'HH:mm:ssZ";
        // The output pattern keeps month, day, year, hour and minute, and drops seconds and
        // offset.
        String myDateFormat = "MM/dd/uuuu HH:mm";


        SearchHistoryRequest searchHistoryRequest = new SearchHistoryRequest();
        searchHistoryRequest.setComponent(resourceId);
        searchHistoryRequest.setMetrics(metrics);
        searchHistoryRequest.setFrom(format.format(startDate.getTime()));
        searchHistoryRequest.setTo(format.format(endDate.getTime()));
        searchHistoryRequest.setBranch(branch);
        Measures.SearchHistoryResponse measuresResponse = wsClient.measures().searchHistory(searchHistoryRequest);
        LOG.debug("History Response Measures: {}", measuresResponse.getMeasuresList());

        List<String> dates = new ArrayList<>();
        // Zero or several measures entries leave the list empty, and only an exact single entry is
        // read.
        if (measuresResponse.getMeasuresList().size() == 1) {
            List<Measures.SearchHistoryResponse.HistoryValue> historyValuesList = measuresResponse.getMeasures(0).getHistoryList();
            for (Measures.SearchHistoryResponse.HistoryValue historyValue : historyValuesList) {
                DateTimeFormatter dtf = DateTimeFormatter.ofPattern(dateTimeFormatFound);
                // Parsing into LocalDateTime keeps the clock time as written and drops the offset,
                // so T14:30:00+0200 ends in "14:30". A date that does not match the pattern throws
                // DateTimeParseException out of the method.
                LocalDateTime localDate = LocalDateTime.parse(historyValue.getDate(), dtf);
                DateTimeFormatter dtfParsed = DateTimeFormatter.ofPattern(myDateFormat);
                dates.add(dtfParsed.format(localDate));
            }
        }
        LOG.debug("History dates: {}", dates);
        return dates;
    }

    /**
     * Gets data per resource.
     *
     * @param resourceId the resource id
     * @param branch     the branch
     * @param wsClient   the ws client
     * @param maxLimit   the max limit
     * @return the data per resource
     */
    public static List<SqaleFileData> getDataPerResource(String resourceId, String branch, WsClient wsClient, int maxLimit) {
        LOG.debug("Getting SQALE Data per resource for {}...", resourceId);
        Instant start = Instant.now();
        List<SqaleFileData> result = new ArrayList<>();
        ComponentTreeRequest searchRequest = new ComponentTreeRequest();
        // The results are sorted by the business impact metric in descending order, so a capped
        // list keeps the components with the highest business impact.
        searchRequest.setMetricKeys(Arrays.asList(QualityModelMetrics.SQALE_BUSINESS_IMPACT.getKey(),
                QualityModelMetrics.SQALE_INDEX_DEBT.getKey(), "ncloc"));
        searchRequest.setComponent(resourceId);
        searchRequest.setS(Collections.singletonList("metric"));
        searchRequest.setMetricSort(QualityModelMetrics.SQALE_BUSINESS_IMPACT.getKey());
        searchRequest.setAsc("false");
        searchRequest.setBranch(branch);
        // This costs one extra components/show call. Only a project (TRK) is limited to file
        // components (FIL), and any other resource gets no qualifier filter.
        boolean isProjectType = resourceIsQualifier(resourceId, "TRK", wsClient);
        if (isProjectType) {
            searchRequest.setQualifiers(Collections.singletonList("FIL"));
        }

        // The probe asks for a single row, because only paging.total is read from it.
        searchRequest.setPs("1");
        //Search the first componentTree to know how many components of type FIL
        Measures.ComponentTreeWsResponse firstResponse = wsClient.measures().componentTree(searchRequest);
        int total = firstResponse.getPaging().getTotal();
        LOG.debug("SQALE Data (project={}) found for resource {}: {}", isProjectType, resourceId, total);
        // The found total is cut to maxLimit, and that capped value drives both the page count and
        // the stop check below.
        if (total > maxLimit) {
            total = maxLimit;
            LOG.warn("SQALE Data (project={}) found is over limit! We will return the first {} components.", isProjectType, maxLimit);
        }
        //If SQALE components found are greater than 500 then we need calculate number of required pages to retrieve all of them
        int pages = (int) Math.ceil(total / (float) 500);
        LOG.debug("SQALE Data (project={}) Pages: {}", isProjectType, pages);
        // The page count is ceil(total / 500). For example, total 1234 gives 3 pages of 500, total
        // 300 gives 1 page, and total 0 gives no pages and an empty list.
        for (int i = 1; i <= pages; i++) {
            // Below 500 the page size equals the total, so one page returns exactly the needed
            // rows. From 500 up, every page asks for 500 rows.
            if (total < 500 && total > 0) {
                searchRequest.setPs(String.valueOf(total));
            } else {
                searchRequest.setPs("500");
            }
            searchRequest.setP(Integer.toString(i));
            Measures.ComponentTreeWsResponse wsResponse = wsClient.measures().componentTree(searchRequest);
            LOG.debug("SQALE Data (project={}) found in page: {}", isProjectType, wsResponse.getComponentsCount());
            for (Measures.Component component : wsResponse.getComponentsList()) {
                // This stops once the capped total is reached. For example, with maxLimit 700 and
                // 1200 found there are 2 pages, but only 200 rows of the second page are kept.
                if (result.size() >= total) {
                    break;
                }
                result.add(getSqaleFileData(component));
            }
        }
        // Integer division truncates to whole seconds, so 1999 ms is logged as 1 s.
        long elapsedTime = Duration.between(start, Instant.now()).toMillis() / 1000;
        LOG.debug("SQALE Data (project={}) generated for {} ( Elapsed time: {} s )", isProjectType, resourceId, elapsedTime);
        return result;
    }

    @NotNull
    private static SqaleFileData getSqaleFileData(Measures.Component component) {
        // Each of the three metrics is read with Integer.parseInt, so an empty value or one with a
        // decimal point throws NumberFormatException. A metric absent from the component leaves
        // its setter uncalled.
        List<Measures.Measure> measures = component.getMeasuresList();
        SqaleFileData fileData = new SqaleFileData(component.getName());
        for (Measures.Measure measure : measures) {
            if (measure.getMetric().equals(QualityModelMetrics.SQALE_BUSINESS_IMPACT.getKey())) {
                fileData.setBusinessImpact(Integer.parseInt(measure.getValue()));
            }
            if (measure.getMetric().equals(QualityModelMetrics.SQALE_INDEX_DEBT.getKey())) {
                fileData.setDebt(Integer.parseInt(measure.getValue()));
            }
            if (measure.getMetric().equals("ncloc")) {
                fileData.setBubbleSize(Integer.parseInt(measure.getValue()));
            }
        }
        return fileData;
    }

    /**
     * The result is true only when the show response has a component whose qualifier equals the
     * code exactly.
     */
    private static boolean resourceIsQualifier(String resourceId, String qualifierCode, WsClient wsClient) {
        boolean ret = false;
        ShowRequest showRequest = new ShowRequest();
        showRequest.setComponent(resourceId);
        Components.ShowWsResponse res = wsClient.components().show(showRequest);
        if (res.hasComponent() && qualifierCode.equals(res.getComponent().getQualifier())) {
            LOG.debug("Qualifier for {} is {}", resourceId, qualifierCode);
            ret = true;
        }
        return ret;
    }

    /**
     * Gets max file limit (by configuration or we take default if value is greater
     * than default)
     *
     * @param resourceKey the resource key
     * @param qualifier   the qualifier of the resource
     * @param wsClient    the sonar WsClient
     * @return the max file limit
     */
    public static Integer getMaxFileLimit(String resourceKey, SonarQubeQualifier qualifier, WsClient wsClient) {
        LOG.debug("Retrieving setting business impact limit from SonarQube server... {} and qualifier is {}", resourceKey, qualifier.name());
        String businessImpactLimit = "";
        ValuesRequest settingsRequest = new ValuesRequest();
        // A component is set only for PROJECT. For any other qualifier the request has no
        // component and reads the setting at server level.
        if (SonarQubeQualifier.PROJECT.equals(qualifier)) {
            settingsRequest.setComponent(resourceKey);
        }
        String param = "zalrolinSqale.business_impact_limit";
        settingsRequest.setKeys(Collections.singletonList(param));
        Settings.ValuesWsResponse response = wsClient.settings().values(settingsRequest);
        // When several entries carry the key, the last one wins. With none, the value stays empty
        // and the parseInt below throws NumberFormatException.
        if (response.getSettingsCount() > 0) {
            for (Settings.Setting setting : response.getSettingsList()) {
                if (setting.getKey().equals(param)) {
                    businessImpactLimit = setting.getValue();
                }
            }
        }

        LOG.debug("Done! Setting value retrieved! Max Limit: {}", businessImpactLimit);
        // The setting is capped at 10000, so "25000" gives 10000 and "500" gives 500. A negative
        // value passes through unchanged.
        return Math.min(Integer.parseInt(businessImpactLimit), 10000);
    }

    /**
     * Gets rule repositories.
     *
     * @param wsClient the ws client
     * @return the rule repositories
     */
    public static Repositories getRuleRepositories(WsClient wsClient) {
        // The rules/repositories response is a raw JSON string that Gson maps onto Repositories.
        Repositories repositories;
        try {
            RepositoriesRequest request = new RepositoriesRequest();
            String response = wsClient.rules().repositories(request);
            Gson gson = new Gson();
            repositories = gson.fromJson(response, Repositories.class);
            LOG.debug("Language repositories: {}", response);
        } catch (Exception e) {
            LOG.warn("Error getting rule repositories", e);
            repositories = new Repositories();
            repositories.setRepositories(new Repository[0]);
        }
        return repositories;
    }

    /**
     * Update rule tags.
     *
     * @param wsClient the ws client
     * @param rule     the rule
     * @param tags     the tags
     */
    public static void updateRuleTags(WsClient wsClient, Rules.Rule rule, List<String> tags) {
        // The value used is the full rule key, which the update request addresses the rule by.
        String ruleRepo = rule.getKey();
        LOG.debug("Updating rule {} with tags {}", ruleRepo, tags);
        try {
            UpdateRequest updateRequest = new UpdateRequest();
            updateRequest.setKey(ruleRepo);
            updateRequest.setTags(tags);
            wsClient.rules().update(updateRequest);
        } catch (HttpException e) {
            LOG.debug(String.format("Http Error updating rule (%s), error -> %s", ruleRepo, e.content()));
            throw e;
        } catch (Exception e) {
            LOG.debug(String.format("Error updating rule (%s), error -> %s", ruleRepo, e));
            throw e;
        }
    }

    /**
     * Generate chart series for metric keys map.
     *
     * @param componentKey the component key
     * @param branch       the branch
     * @param metricKeys   the metric keys
     * @param wsClient     the ws client
     * @param locale       the locale
     * @return the map
     */
    public static Map<String, ChartSeries> generateChartSeriesForMetricKeys(String componentKey, String branch,
                                                                            List<String> metricKeys, WsClient wsClient, Locale locale) {
        // The map holds one entry per metric key in the history response. It stays empty if the
        // history request throws SonarQubeException.
        Map<String, ChartSeries> chartSeriesMap = new HashMap<>();

        String myDateFormat = "yyyy-MM-dd";
        Calendar startDate = Calendar.getInstance();
        int monthsAgo = -3;
        // Only a start date three months back is passed to the history request, with no end date.
        startDate.add(Calendar.MONTH, monthsAgo);
        DateFormat format = new SimpleDateFormat(myDateFormat);

        SonarQubeMeasureManager measureManager = new SonarQubeMeasureManager(wsClient, locale);
        try {
            Map<String, List<SonarQubeHistoryMetricValue>> historyMetricMapValues = measureManager
                    .getHistoryMeasures(componentKey, branch, metricKeys, format.format(startDate.getTime()))
                    .getHistoryMetricMapValues();
            for (Map.Entry<String, List<SonarQubeHistoryMetricValue>> metricHistory : historyMetricMapValues.entrySet()) {
                String metricKey = metricHistory.getKey();
                List<SonarQubeHistoryMetricValue> sonarQubeHistoryMetricValues = metricHistory.getValue();
                List<Date> dateSeries = new ArrayList<>();
                List<Number> valueSeries = new ArrayList<>();
                for (SonarQubeHistoryMetricValue historyValue : sonarQubeHistoryMetricValues) {
                    try {
                        Date sqDate = Date.from(DateUtils.parseOffsetDateTime(historyValue.getDate()).toInstant());
                        // Each value is divided by 60 and then by HOURS_IN_DAY, turning minutes
                        // into days of HOURS_IN_DAY hours. This is applied to every metric,
                        // including percentage metrics.
                        Double processedValue = getNumberFromHistoryValueForMetric(metricKey, historyValue).doubleValue() / 60 / FormatUtils.HOURS_IN_DAY;
                        // Both lists are added only after the date and the value have been
                        // computed, so a point that fails parsing is skipped without leaving the
                        // two series out of step.
                        dateSeries.add(sqDate);
                        valueSeries.add(processedValue);
                        LOG.debug("Metric key: {} -> ( {}, {} )", metricKey, sqDate, processedValue);
                    } catch (Exception e) {
                        LOG.warn("Error parsing value to generate sqale graph point ({},{}) : {}", historyValue.getDate(), historyValue.getValue(), e.getMessage());
                    }
                }
                // A series is stored even when every point failed, which gives a metric with empty
                // lists.
                chartSeriesMap.put(metricKey, new ChartSeries(metricKey, dateSeries, valueSeries));
            }
        } catch (SonarQubeException e) {
            LOG.warn("Unable to get SQALE measures history: {}", e);
        }


        return chartSeriesMap;
    }

    private static Number getNumberFromHistoryValueForMetric(String metricKey, SonarQubeHistoryMetricValue historyValue) throws ParseException {
        // An absent or empty history value yields 0.
        Number percentage = 0;
        if (ParamsUtils.hasValue(historyValue.getValue())) {
            // Coverage, duplication density and debt ratio are parsed with an English NumberFormat
            // (dot as decimal mark), so "12.5" gives 12.5. Every other metric goes through the
            // library formatter.
            if ("coverage".equals(metricKey) || "duplicated_lines_density".equals(metricKey) || "sqale_debt_ratio".equals(metricKey)) {
                percentage = NumberFormat.getInstance(Locale.ENGLISH).parse(historyValue.getValue());
            } else {
                percentage = es.lornelio.utils.FormatUtils.getNumber(Locale.ENGLISH).parse(historyValue.getValue());
            }
        }
        return percentage;
    }
}
