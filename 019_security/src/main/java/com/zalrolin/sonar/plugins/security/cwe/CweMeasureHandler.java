/*
 * Serves CWE measures for a resource as JSON over the web service API. The handler reads resource,
 * branch, pullRequest and cweYear (default "2023"), checks the license, requires a metricKeys
 * parameter, rejects requests that give both branch and pullRequest, and keeps only recognised
 * metric keys. It then queries measures through a client bound to the request's local connector
 * and writes the CweUtils result. Validation and license errors are written as JSON with the
 * default status; only a failure while generating measures sets status 500 and is rethrown, to be
 * logged by the outer catch.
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

        final String resource = request.param("resource");
        final String branch = ParamUtils.getRequestParam(request, "branch", null);
        final String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);
        // Any non-null cweYear is passed through unchecked; the year is not validated here.
        String cweYear = ParamUtils.getRequestParam(request, "cweYear", String.valueOf(2023));

        final Locale userLocale = SecurityWebService.getUserLocaleFromRequest(request);
        final Instant startedTime = Instant.now();
        // try-with-resources closes the output stream on every path, including the early returns
        // and the rethrow below.
        try (OutputStream out = response.stream().output()) {
            if( SecurityPlugin.getLicenseChecker().isValidLicense()) {

                if( !request.getParams().containsKey("metricKeys") ) {
                    LOG.warn("Cannot return cwe metrics values because metricKeys param is not provided");

                    final ErrorResponse errorMetrics = new ErrorResponse();
                    ErrorResponseMessage msg = new ErrorResponseMessage();
                    msg.setMsg("The 'metricKeys' parameter is missing");
                    errorMetrics.setErrors(Collections.singletonList(msg));

                    out.write(new Gson().toJson(errorMetrics).getBytes());
                    return;
                }

                // Only key presence is tested, so both parameters present with empty values are
                // still rejected.
                if( request.getParams().containsKey("branch") && request.getParams().containsKey("pullRequest") ) {
                    LOG.warn("Cannot return cwe metrics values because you cant provide pull request if branch is provided");

                    final ErrorResponse errorMetrics = new ErrorResponse();
                    ErrorResponseMessage msg = new ErrorResponseMessage();
                    msg.setMsg("Either branch or pull request can be provided, not both");
                    errorMetrics.setErrors(Collections.singletonList(msg));

                    out.write(new Gson().toJson(errorMetrics).getBytes());
                    return;
                }

                // An empty filtered list means no requested key was recognised; the message quotes
                // only the first metricKeys value, even if several were sent.
                List<String> validMetricKeys = CweUtils.filterParameterListToMetricKeys(request.getParams());
                if (validMetricKeys.isEmpty()) {
                    String invalidKey = request.getParams().get("metricKeys")[0];
                    final ErrorResponse errorMetrics = new ErrorResponse();
                    ErrorResponseMessage msg = new ErrorResponseMessage();
                    msg.setMsg(String.format("Value of parameter 'metricKeys' (%s) must be one of: [cweviolations,cweblockerviolations,cwecriticalviolations,cwemajorviolations,cweminorviolations,cweinfoviolations,cwefactorrisk,cweviolationsdensity,cwerating,cwetechnicaldebt,cweweight]", invalidKey));
                    errorMetrics.setErrors(Collections.singletonList(msg));
                    out.write(new Gson().toJson(errorMetrics).getBytes());
                    return;
                }

                // The client sends its calls through the request's local connector, so they are
                // handled inside the same server.
                final WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
                LOG.debug("Requested security assessment CWE page for id: {} and branch: {}", resource, branch);
                MeasureResponse cweMetrics;
                try {
                    cweMetrics = CweUtils.generateMeasureResponses(validMetricKeys, userLocale, wsClient, resource, branch, pullRequest, cweYear);
                } catch (Exception e) {
                    // Written before the stream closes; once closed, the response is committed as
                    // a success and nothing more reaches the client.
                    final ErrorResponse errorMetrics = new ErrorResponse();
                    ErrorResponseMessage msg = new ErrorResponseMessage();
                    msg.setMsg("Error getting cwe measures");
                    errorMetrics.setErrors(Collections.singletonList(msg));
                    // The status is set before the body is written, so the client sees 500
                    // together with the error JSON.
                    response.stream().setStatus(500);
                    out.write(new Gson().toJson(errorMetrics).getBytes());
                    // The rethrown exception never leaves handle: the outer catch below takes it
                    // and only logs it.
                    throw e;
                }

                out.write(new Gson().toJson(cweMetrics).getBytes());

                final Duration elapsedTime = Duration.between(startedTime, Instant.now());
                // Integer division truncates, so 1999 ms is logged as 1 s.
                final long seconds = elapsedTime.toMillis()/1000;
                LOG.debug("All CWE metrics calculate successfully ( Elapsed time: {} s )", seconds);

            } else {
                LOG.warn("Cannot return CWE metrics values because  plugin is not licensed or license is expired.");
                final String msg = "License key is not valid or has expired.";

                // construct and send error response
                ErrorResponseMessage msgResponse = new ErrorResponseMessage();
                msgResponse.setMsg(msg);
                // Unlike the other error paths, this one writes a bare message object, not one
                // wrapped in an errors list.
                out.write(new Gson().toJson(msgResponse).getBytes());
            }
        } catch( Exception e ) {
            // Catches anything from the license check, validation, generation or stream handling;
            // the caller always sees normal completion.
            final Duration elapsedTime = Duration.between(startedTime, Instant.now());
            final long seconds = elapsedTime.toMillis()/1000;
            LOG.error("Error getting cwe measures ( Elapsed time: {} s ), reason: {}", seconds, e.getMessage());
            LOG.debug("Error getting cwe measures ( Elapsed time: {} s )", seconds, e);
        }

        // Reached after success, a license failure or a caught exception; the early validation
        // returns exit before this and skip this log line.
        final Duration elapsedTime = Duration.between(startedTime, Instant.now());
        final long seconds = elapsedTime.toMillis()/1000;
        LOG.debug("security assessment CWE page generated for {} ( Elapsed time: {} s )", resource, seconds );
    }

}
