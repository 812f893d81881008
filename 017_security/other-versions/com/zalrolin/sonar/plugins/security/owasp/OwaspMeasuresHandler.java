/*
 * Serves OWASP measure values as JSON for a requested component, an optional branch and an OWASP
 * year, which defaults to 2021. handle checks the license and then validates the comma-separated
 * metricKeys parameter. Only after both pass does it build a local web-service client, fetch an
 * OWASP report from the year-specific manager and turn that report into a measures map. The
 * requested keys pick entries from that map, and rating and technical debt are appended straight
 * from the report summary. Each outcome, including license and parameter errors, is written to the
 * response stream.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.common.MeasureResponseValue;
import com.zalrolin.sonar.plugins.security.model.error.ErrorResponse;
import com.zalrolin.sonar.plugins.security.model.error.ErrorResponseMessage;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspReport;
import com.zalrolin.sonar.plugins.security.util.OwaspUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.google.gson.Gson;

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

public class OwaspMeasuresHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(OwaspMeasuresHandler.class);

    /**
     * Source of the severity weights read under the zalrolinSecurity.owaspWeight key when measures
     * are computed.
     */
    private final Configuration configuration;

    public OwaspMeasuresHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {
        Locale locale = SecurityWebService.getUserLocaleFromRequest(request);
        String resource = request.param("resource");
        // When no branch is given it stays null, and that null is passed on to the report and
        // measure lookups.
        String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
        LOG.debug("Requested security assessment owasp report for id: {} and branch: {}", resource, branch);
        String owaspYear = request.getParam("owaspYear").isPresent() ? request.getParam("owaspYear").getValue() : "2021";
        Map<String, String[]> params = request.getParams();
        // The start time feeds the elapsed-seconds logs on both the success path and the failure
        // path.
        Instant startTime = Instant.now();
        // The outer try closes the stream and catches what the inner catch rethrows. Failures
        // inside it are therefore logged instead of reaching the caller.
        try (OutputStream output = response.stream().output()) {
            try {
            // The license is checked before any parameter is read. When it fails, only the license
            // message is written.
            if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
                if (!params.containsKey("metricKeys")) {
                    LOG.warn("Cannot return owasp metrics values because metricKeys param is not provided.");
                    ErrorResponse errorResponse = new ErrorResponse();
                    ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
                    errorResponseMessage.setMsg("The 'metricKeys' parameter is missing");
                    errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
                    output.write(new Gson().toJson(errorResponse).getBytes());

                }else {
                    // Only the first value of the parameter is used. For example,
                    // "owasprating,owaspweight" splits into the two keys owasprating and
                    // owaspweight.
                    String metricKeysList = params.getOrDefault("metricKeys", new String[]{""})[0];
                    List<String> metricKeysValues = Arrays.asList(metricKeysList.split(","));
                    // The error branch below is taken when this check returns true, or when the
                    // split list is empty.
                    boolean allowedMetricKeys = SecurityPluginUtils.checkMetricKeyListValue(OwaspUtils.getOwaspMetricsKeys(), metricKeysValues);
                    if ((metricKeysValues.isEmpty() || allowedMetricKeys)) {
                        LOG.warn("Cannot return owasp metrics values because metricKeys param is empty or has wrong value.");
                        ErrorResponse errorResponse = new ErrorResponse();
                        ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
                        errorResponseMessage.setMsg(
                                        String.format("Value of parameter 'metricKeys' (%s) must be one of: [owaspviolations,owaspblockerviolations,owaspcriticalviolations,owaspmajorviolations,owaspminorviolations,owaspinfoviolations,owaspfactorrisk,owaspviolationsdensity,owasprating,owasptechnicaldebt,owaspweight]",
                                                metricKeysList));
                        errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
                        output.write(new Gson().toJson(errorResponse).getBytes());
                    }else {
                        // The client talks to the same server through the request's local
                        // connector, so it needs no separate URL or credentials.
                        WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
                        // An empty hotspot list is passed here, whereas the page handler fetches
                        // hotspots first and passes them in.
                        OwaspReport owaspReport = OwaspVulnerabilitiesFactory.createInstance(owaspYear)
                                                    .getReport(wsClient, resource, branch, new ArrayList<>());

                        Map<String, String> measuresValues = OwaspUtils.getSecurityMeasuresMap(resource,
                                SecurityPluginUtils.getSeverityWeights(this.configuration, "zalrolinSecurity.owaspWeight"),
                                locale, wsClient, owaspReport);

                        // Copied into a new ArrayList so that the rating and technical-debt
                        // entries can be appended below.
                        List<MeasureResponseValue> responseValue = new ArrayList<>(
                                OwaspUtils.getMeasureResponseValuesBySecurityMeasuresMap(metricKeysValues, measuresValues));

                        // Rating and technical debt come from the report summary and not from the
                        // measures map. They are added only when requested, after the map-derived
                        // values.
                        String metricKeyRating = "owasprating";
                        if (metricKeysValues.contains(metricKeyRating)) {
                            String rating = owaspReport.getSummary().getRating();
                            LOG.debug("Rating metric detected in request param, adding value ({}) to response", rating);
                            MeasureResponseValue ratingResponse = new MeasureResponseValue();
                            ratingResponse.setKey(metricKeyRating);
                            ratingResponse.setValue(rating);
                            responseValue.add(ratingResponse);
                        }

                        if (metricKeysValues.contains("owasptechnicaldebt")) {
                            String techDebt = owaspReport.getSummary().getTechDebt();
                            LOG.debug("Technical debt metric detected in request param, adding value ({}) to response", techDebt);
                            MeasureResponseValue techDebtResponse = new MeasureResponseValue();
                            techDebtResponse.setKey("owasptechnicaldebt");
                            techDebtResponse.setValue(techDebt);
                            responseValue.add(techDebtResponse);
                        }

                        // Serialized as a JSON array of key/value objects in the order they were
                        // built.
                        output.write(new Gson().toJson(responseValue).getBytes());
                        // Integer division truncates to whole seconds, so 2999 ms is logged as 2
                        // s.
                        long elapsedTime = Duration.between(startTime, Instant.now()).toMillis() / 1000;
                        LOG.debug("All OWASP metrics calculate successfully ( Elapsed time: {} s )", elapsedTime);
                    }
                }
            }
            else {
                LOG.warn("Cannot return owasp metrics values because  plugin is not licensed or license is expired.");
                String msg = "License key is not valid or has expired.";
                ErrorResponseMessage errorMessage = new ErrorResponseMessage();
                errorMessage.setMsg(msg);
                output.write(new Gson().toJson(errorMessage).getBytes());
            }
            } catch (Exception e) {
                ErrorResponse errorResponse = new ErrorResponse();
                ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
                errorResponseMessage.setMsg("Error getting owasp measures");
                errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
                response.stream().setStatus(500);
                output.write(new Gson().toJson(errorResponse).getBytes());
                throw e;
            }
        }
        catch (Exception e) {
            long elapsedTime = Duration.between(startTime, Instant.now()).toMillis() / 1000;
            LOG.error("Error getting owasp measures ( Elapsed time: {} s ), reason: {}", elapsedTime, e.getMessage());
            LOG.debug("Error getting owasp measures ( Elapsed time: {} s )", elapsedTime, e);
        }
    }
}
