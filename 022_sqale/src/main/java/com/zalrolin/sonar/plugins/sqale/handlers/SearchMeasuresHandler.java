/*
 * Serves a web-service request for SQALE measures: it reads the resource, branch and pullRequest
 * parameters and checks the plugin license, then validates the input, fetches the measures through
 * a local web-service client and writes them as JSON. Every outcome is written to the response
 * stream as a JSON body rather than thrown to the caller, including bad input, a license failure
 * and any exception. Each error body carries a one-entry errors list. Elapsed time is logged on
 * most paths in whole seconds.
 */
package com.zalrolin.sonar.plugins.sqale.handlers;

import com.zalrolin.sonar.plugins.sqale.QualityModelPlugin;
import com.zalrolin.sonar.plugins.sqale.model.errors.ErrorResponse;
import com.zalrolin.sonar.plugins.sqale.model.errors.ErrorResponseValue;
import com.zalrolin.sonar.plugins.sqale.model.responses.MeasureResponse;
import com.zalrolin.sonar.plugins.sqale.utils.MeasuresUtils;
import com.zalrolin.sonar.plugins.sqale.utils.ParamUtils;
import com.zalrolin.sonar.plugins.sqale.utils.TemplateUtils;
import com.google.gson.Gson;

import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClientFactories;

public class SearchMeasuresHandler implements RequestHandler {


    private static final Logger LOG = Loggers.get(SearchMeasuresHandler.class);

    @Override
    public void handle(Request request, Response response) throws IOException {
        // Taken before any parameter is read, so each logged duration covers the whole request.
        final Instant startTime = Instant.now();

        // A null default leaves absent parameters null, and branch and pullRequest go unchanged to
        // getMeasuresMap, so null there means none was given.
        String resource = ParamUtils.getParam(request, "resource", null);
        String branch = ParamUtils.getParam(request, "branch", null);
        String pullRequest = ParamUtils.getParam(request, "pullRequest", null);

        // The outer try-with-resources closes the stream on every path, while the inner try lets
        // its catch still write an error body into the open stream.
        try (OutputStream outputStream = response.stream().output()) {
            try {

            // Every check and fetch sits behind the license check, so an unlicensed plugin returns
            // only the license error, even for bad parameters.
            if (QualityModelPlugin.getLicenseChecker().isValidLicense()) {

                if (!ParamUtils.hasValue(resource)) {
                    // Integer division truncates to whole seconds, for example 1999 ms is logged
                    // as 1.
                    long timeElapsed = Duration.between(startTime, Instant.now()).toMillis() / 1000;

                    LOG.debug("The 'resource' parameter is missing (Time elapsed {})", timeElapsed);

                    ErrorResponse errorResponse = new ErrorResponse();
                    errorResponse.setErrors(Collections.singletonList(new ErrorResponseValue("The 'resource' parameter is missing")));
                    outputStream.write(new Gson().toJson(errorResponse).getBytes());
                    return;
                }

                // Only supplying both is rejected; either one alone, or neither, goes on to the
                // metric check.
                if (ParamUtils.hasValue(pullRequest) && ParamUtils.hasValue(branch)) {
                    long timeElapsed = Duration.between(startTime, Instant.now()).toMillis() / 1000;

                    LOG.debug("Branch and Pull Request provided both (Time elapsed {})", timeElapsed);

                    ErrorResponse errorResponse = new ErrorResponse();
                    errorResponse.setErrors(Collections.singletonList(new ErrorResponseValue("You can provide Branch or Pull Request but not both")));
                    outputStream.write(new Gson().toJson(errorResponse).getBytes());
                    return;
                }

                List<String> metricsKeyList = ParamUtils.getMetricsKeyList(request);

                if (!ParamUtils.isValidMetricList(metricsKeyList)) {
                    long timeElapsed = Duration.between(startTime, Instant.now()).toMillis() / 1000;
                    LOG.debug("The metricKeys parameter is not valid (Time elapsed {})", timeElapsed);

                    ErrorResponse errorResponse = new ErrorResponse();
                    // The message is formatted with the list as received, so the caller sees the
                    // keys that were rejected.
                    errorResponse.setErrors(Collections.singletonList(new ErrorResponseValue(String.format(ParamUtils.METRIC_KEYS_PARAM_NOT_VALID, metricsKeyList))));
                    outputStream.write(new Gson().toJson(errorResponse).getBytes());
                    return;
                }

                Locale userLocale = TemplateUtils.getUserLocaleFromRequest(request);

                // An unsupported locale falls back to English instead of failing the request.
                if (!ParamUtils.isLocaleSupported(userLocale)) {
                    userLocale = Locale.ENGLISH;
                }

                // The client uses the request's local connector, so measures are read through the
                // server's own web services.
                SonarQubeMeasureManager sonarQubeMeasureManager = SonarQubeManagerFactory.createSonarQubeMeasureManager(WsClientFactories.getLocal().newClient(request.localConnector()), userLocale);
                // metricsKeyList is used twice, to choose what to fetch and to build the response
                // values from the fetched map.
                MeasureResponse measureResponse = MeasuresUtils.generateMeasureResponseValues(sonarQubeMeasureManager.getMeasuresMap(resource, branch, pullRequest, metricsKeyList), metricsKeyList);

                long timeElapsed = Duration.between(startTime, Instant.now()).toMillis() / 1000;

                LOG.debug("All SQALE metrics calculate successfully (Elapsed time {})", timeElapsed);

                outputStream.write(new Gson().toJson(measureResponse).getBytes());
            } else {
                // On a license failure an error body is still written; unlike the other paths, no
                // elapsed time is logged.
                ErrorResponse errorResponse = new ErrorResponse();
                errorResponse.setErrors(Collections.singletonList(new ErrorResponseValue("An error with license has ocurred, contact the administrator.")));
                outputStream.write(new Gson().toJson(errorResponse).getBytes());
                LOG.warn("Cannot return metrics because plugin is not licensed or license is expired.");
            }

        } catch (Exception e) {
            // Reached by any exception from the license check, the validation, the fetch or the
            // serialization; a failure while writing this body escapes to the outer try.
            long timeElapsed = Duration.between(startTime, Instant.now()).toMillis() / 1000;
            LOG.error("Error getting SQALE measures (Elapsed time: {}s), reason: {}", timeElapsed, e.getMessage());
            LOG.debug("Error getting SQALE measures (Elapsed time: {}s)", timeElapsed, e);
            ErrorResponse errorResponse = new ErrorResponse();
            // If the exception has no message, String.format inserts the text "null".
            errorResponse.setErrors(Collections.singletonList(new ErrorResponseValue(String.format("Error getting SQALE measures: %s", e.getMessage()))));
            outputStream.write(new Gson().toJson(errorResponse).getBytes());
        }
        }

    }
}
