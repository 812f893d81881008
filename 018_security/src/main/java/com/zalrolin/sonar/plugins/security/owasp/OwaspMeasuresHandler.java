/*
 * Validates an OWASP measures request and writes the chosen measures, or an error, as JSON to the
 * response stream. The handler first checks the license, then rejects a request that has both
 * branch and pullRequest, then checks metricKeys against the known OWASP metric keys. A valid
 * request resolves the resource to project keys, builds the OWASP Top 10 report and its measures
 * map, and picks the requested entries. Rating and technical debt are not taken from that map but
 * read from the report summary. Each rejection writes one JSON body and returns without building a
 * report.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.common.MeasureResponseValue;
import com.zalrolin.sonar.plugins.security.model.error.ErrorResponse;
import com.zalrolin.sonar.plugins.security.model.error.ErrorResponseMessage;
import com.zalrolin.sonar.plugins.security.util.OwaspUtils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.google.gson.Gson;

import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.security.manager.OwaspManager;
import es.lornelio.security.manager.SecurityManagerFactory;
import es.lornelio.security.model.owasp.OwaspReport;

import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Serves the OWASP measures named in metricKeys as JSON. Every validation outcome is written as
 * JSON to the stream. An exception is logged and then rethrown, so the server reports the error to
 * the client.
 */
public class OwaspMeasuresHandler implements RequestHandler {

    /**
     * Logs request details at debug level, rejections at warn and failures at error, with the
     * stack trace only at debug.
     */
    private static final Logger LOG = Loggers.get(OwaspMeasuresHandler.class);
    /**
     * Source of the "zalrolinSecurity.owaspWeight" severity weights used when the measures map is
     * computed.
     */
    private final Configuration configuration;

    public OwaspMeasuresHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {
        // The locale is passed to the project and OWASP managers and to the measures calculation.
        Locale userLocale = SecurityWebService.getUserLocaleFromRequest(request);
        String resource = request.param("resource");
        String branch = ParamUtils.getRequestParam(request, "branch", null);
        String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);
        LOG.debug("Requested security assessment owasp report for id: {} and branch: {}", resource, branch);
        // When no year is given, the report is built for the 2021 edition.
        String owaspYear = ParamUtils.getRequestParam(request, "owaspYear", "2021");
        Map<String, String[]> parameterMap = request.getParams();
        // Start time for the elapsed-time logs on both the success and the failure path.
        long startTimeInMillis = Instant.now().toEpochMilli();
        // The stream is not closed here, so that an exception is rethrown before the response is
        // committed and the server can still answer with an error status.
        OutputStream out = response.stream().output();
        try {
            // The license is checked before any parameter, so an unlicensed request never reaches
            // the report code.
            if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
                // A branch and a pull request together are rejected before the metric keys are
                // read, with an errors list holding one message.
                if (ParamUtils.hasValue(pullRequest) && ParamUtils.hasValue(branch)) {
                    LOG.warn("Cannot provide pull request and branch at same time.");
                    ErrorResponse errorResponse = new ErrorResponse();
                    ErrorResponseMessage em = new ErrorResponseMessage();
                    em.setMsg("Either branch or pull request can be provided, not both");
                    errorResponse.setErrors(Collections.singletonList(em));
                    out.write(new Gson().toJson(errorResponse).getBytes());
                    return;
                }
                if (parameterMap.containsKey("metricKeys")) {
                    // Only the first value of a repeated metricKeys parameter is used; the default
                    // is never reached, because the key was just checked to be present.
                    String metricKeysParamValue = parameterMap.getOrDefault("metricKeys", new String[]{""})[0];
                    // Keys are split on commas and not trimmed, so "owasprating,owaspweight" gives
                    // two keys.
                    List<String> metricKeys = Arrays.asList(metricKeysParamValue.split(","));
                    List<String> owaspMetricsKeysList = OwaspUtils.getOwaspMetricsKeys();
                    // A true result is treated as a badly formed key list and leads to the error
                    // below, which echoes the raw parameter value.
                    boolean badFormattedMetric = SecurityPluginUtils.checkMetricKeyListValue(owaspMetricsKeysList, metricKeys);
                    if (metricKeys.isEmpty() || badFormattedMetric) {
                        LOG.warn("Cannot return owasp metrics values because metricKeys param is empty or has wrong value.");
                        ErrorResponse errorResponse = new ErrorResponse();
                        ErrorResponseMessage em = new ErrorResponseMessage();
                        em.setMsg(String.format("Value of parameter 'metricKeys' (%s) must be one of: [owaspviolations,owaspblockerviolations,owaspcriticalviolations,owaspmajorviolations,owaspminorviolations,owaspinfoviolations,owaspfactorrisk,owaspviolationsdensity,owasprating,owasptechnicaldebt,owaspweight]",
                                metricKeysParamValue));
                        errorResponse.setErrors(Collections.singletonList(em));
                        out.write(new Gson().toJson(errorResponse).getBytes());
                        return;
                    }
                    // The client calls the server's web services through this request's local
                    // connector.
                    WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
                    LOG.debug("Getting project key list for resource ( {} )", resource);

                    // The resource and branch are resolved to project info and then to the list of
                    // project keys the report covers.
                    List<String> projectKeyList = SecurityPluginUtils.getSonarQubeProjectKeyList(SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, userLocale).getSonarQubeProjectWithBasicInfo(resource, branch));

                    OwaspManager managerWrapper = SecurityManagerFactory.createOwaspManager(wsClient, userLocale);
                    // Unlike the page handler, this call passes no cache key.
                    OwaspReport owaspReport = managerWrapper.getOwaspTop10Report(projectKeyList, branch, pullRequest, owaspYear);
                    // The measures map is computed from the report with the configured OWASP
                    // severity weights.
                    Map<String, String> owaspMetricsMap = OwaspUtils.getSecurityMeasuresMap(resource,
                            SecurityPluginUtils.getSeverityWeights(configuration, "zalrolinSecurity.owaspWeight"),
                            userLocale, wsClient, owaspReport);
                    // The result is copied into a new ArrayList so the rating and technical debt
                    // entries can be appended without touching the list OwaspUtils returns.
                    List<MeasureResponseValue> measureResponseValues = new ArrayList<>(OwaspUtils.getMeasureResponseValuesBySecurityMeasuresMap(metricKeys, owaspMetricsMap));
                    String rate = "owasprating";
                    // The rating comes from the report summary rather than the measures map and is
                    // appended after the map-based values.
                    if (metricKeys.contains(rate)) {
                        String owaspRate = owaspReport.getSummary().getRating();
                        LOG.debug("Rating metric detected in request param, adding value ({}) to response", owaspRate);
                        MeasureResponseValue measureResponseValue = new MeasureResponseValue();
                        measureResponseValue.setKey(rate);
                        measureResponseValue.setValue(owaspRate);
                        measureResponseValues.add(measureResponseValue);
                    }
                    // Technical debt is likewise read from the report summary and is the last
                    // entry appended.
                    if (metricKeys.contains("owasptechnicaldebt")) {
                        String owaspTechnicalDebt = owaspReport.getSummary().getTechDebt();
                        LOG.debug("Technical debt metric detected in request param, adding value ({}) to response", owaspTechnicalDebt);
                        MeasureResponseValue measureResponseValue = new MeasureResponseValue();
                        measureResponseValue.setKey("owasptechnicaldebt");
                        measureResponseValue.setValue(owaspTechnicalDebt);
                        measureResponseValues.add(measureResponseValue);
                    }
                    // The response body is a bare JSON array of key/value entries, not wrapped in
                    // an object.
                    out.write(new Gson().toJson(measureResponseValues).getBytes());
                    // Integer division truncates, so 1999 ms is logged as 1 s.
                    long elapsedTimeInSeconds = Duration.between(Instant.ofEpochMilli(startTimeInMillis), Instant.now()).toMillis() / 1000;
                    LOG.debug("All OWASP metrics calculate successfully ( Elapsed time: {} s )", elapsedTimeInSeconds);
                } else {
                    // A missing metricKeys parameter produces its own message, distinct from the
                    // empty or invalid case.
                    LOG.warn("Cannot return owasp metrics values because metricKeys param is not provided.");
                    ErrorResponse errorResponse = new ErrorResponse();
                    ErrorResponseMessage em = new ErrorResponseMessage();
                    em.setMsg("The 'metricKeys' parameter is missing");
                    errorResponse.setErrors(Collections.singletonList(em));
                    out.write(new Gson().toJson(errorResponse).getBytes());
                    return;
                }
            } else {
                LOG.warn("Cannot return owasp metrics values because  plugin is not licensed or license is expired.");
                String message = "License key is not valid or has expired.";
                ErrorResponseMessage em = new ErrorResponseMessage();
                em.setMsg(message);
                // Unlike the other rejections, the license message is written as a single message
                // object, not inside an errors list.
                out.write(new Gson().toJson(em).getBytes());
            }
        } catch (Exception e) {
            // Elapsed time is logged on failure too, so slow failures can be told apart from quick
            // ones.
            long elapsedTimeInSeconds = Duration.between(Instant.ofEpochMilli(startTimeInMillis), Instant.now()).toMillis() / 1000;
            LOG.error("Error getting owasp measures ( Elapsed time: {} s ), reason: {}", elapsedTimeInSeconds, e.getMessage());
            LOG.debug("Error getting owasp measures ( Elapsed time: {} s )", elapsedTimeInSeconds, e);
            throw e;
        }
    }

}
