/*
 * Serves CWE metric values as JSON for a web service request. It reads the resource, an optional
 * branch, cweYear (default "2022") and the user locale, then checks the plugin license. It next
 * requires a metricKeys parameter, whose values are filtered down to recognised CWE metric keys
 * and handed with a local web service client to CweUtils.generateMeasureResponses. Each outcome,
 * success or error, is serialised with Gson and written to the response stream. Exceptions are
 * logged with the elapsed time instead of being propagated.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.common.MeasureResponse;
import com.zalrolin.sonar.plugins.security.model.error.ErrorResponse;
import com.zalrolin.sonar.plugins.security.model.error.ErrorResponseMessage;
import com.zalrolin.sonar.plugins.security.util.CweUtils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.google.gson.Gson;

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
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class CweMeasureHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(CweMeasureHandler.class);

    @Override
    public void handle(Request request, Response response) throws Exception {

        // The resource may be null when the parameter is absent; this method only passes it on and
        // logs it.
        String resource = request.param("resource");
        String branch = ParamUtils.getRequestParam(request, "branch", null);
        // When cweYear is absent it defaults to "2022", and it is passed unchanged into measure
        // generation.
        String cweYear = ParamUtils.getRequestParam(request, "cweYear", "2022");
        Locale locale = SecurityWebService.getUserLocaleFromRequest(request);
        // This start time feeds the success log, the exception log and the final log.
        Instant start = Instant.now();

        // Try-with-resources closes the stream before the catch block or the final log runs, so
        // nothing is written after an exception.
        try (OutputStream stream = response.stream().output()) {

            if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
                // Only the presence of the key is checked here; whether its values are usable is
                // decided by the filter below.
                if(request.getParams().containsKey("metricKeys")) {
                    List<String> cweMetricKeys = CweUtils.filterParameterListToMetricKeys(request.getParams());

                    // An empty list means none of the supplied values matched a CWE metric key,
                    // and the error echoes only the first supplied value.
                    if(cweMetricKeys.isEmpty()) {
                        String[] metricKeysValue = request.getParams().get("metricKeys");
                        ErrorResponse errorResponse = new ErrorResponse();
                        ErrorResponseMessage error = new ErrorResponseMessage();
                        error.setMsg(String.format("Value of parameter 'metricKeys' (%s) must be one of: [cweviolations,cweblockerviolations,cwecriticalviolations,cwemajorviolations,cweminorviolations,cweinfoviolations,cwefactorrisk,cweviolationsdensity,cwerating,cwetechnicaldebt,cweweight]",metricKeysValue[0]));
                        errorResponse.setErrors(Collections.singletonList(error));
                        stream.write(new Gson().toJson(errorResponse).getBytes());
                        return;
                    }
                    // The client is built from this request's local connector, so measure lookups
                    // call the server's web API through it rather than through a remote URL.
                    WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());

                    LOG.debug("Requested security assessment CWE page for id: {} and branch: {}", resource, branch);

                    MeasureResponse measureResponse = CweUtils.generateMeasureResponses(cweMetricKeys,
                            locale,
                            wsClient,
                            resource,
                            branch,
                            cweYear);

                    stream.write(new Gson().toJson(measureResponse).getBytes());

                    // Integer division truncates, so 1999 ms is logged as 1 s.
                    long elapsedSeconds = Duration.between(start, Instant.now()).toMillis() / 1000;
                    LOG.debug("All CWE metrics calculate successfully ( Elapsed time: {} s )", elapsedSeconds);
                } else {
                    LOG.warn("Cannot return cwe metrics values because metricKeys param is not provided");
                    ErrorResponse errorResponse = new ErrorResponse();
                    ErrorResponseMessage error = new ErrorResponseMessage();
                    error.setMsg("The 'metricKeys' parameter is missing");
                    errorResponse.setErrors(Collections.singletonList(error));
                    stream.write(new Gson().toJson(errorResponse).getBytes());
                }
            } else {
                // Unlike the other error branches, the body here is a bare ErrorResponseMessage
                // rather than an ErrorResponse with an errors list, so the JSON shape differs.
                LOG.warn("Cannot return CWE metrics values because " + " plugin is not licensed or license is expired." );
                String errorMessage = "License key is not valid or has expired.";
                ErrorResponseMessage error = new ErrorResponseMessage();
                error.setMsg(errorMessage);
                stream.write(new Gson().toJson(error).getBytes());
            }

        } catch (Exception e) {
            // The message is logged at error level and the stack trace only at debug; the
            // exception is not rethrown, so the client receives only what was written before the
            // failure.
            long elapsedSeconds = Duration.between(start, Instant.now()).toMillis() / 1000;
            LOG.error("Error getting cwe measures ( Elapsed time: {} s ), reason: {}", elapsedSeconds, e.getMessage());
            LOG.debug("Error getting cwe measures ( Elapsed time: {} s )", elapsedSeconds, e);
        }

        // This runs after success, error bodies and caught exceptions, but not after the early
        // return for unrecognised metric keys.
        long elapsedSeconds = Duration.between(start, Instant.now()).toMillis() / 1000;
        LOG.debug("security assessment CWE page generated for {} ( Elapsed time: {} s )", resource, elapsedSeconds);

    }
}
