/*
 * Answers a SonarQube web service request with a JSON array of OWASP measure values for one
 * resource, optionally on a branch or pull request. After the license check it validates
 * metricKeys, builds an OWASP report through the manager chosen by owaspYear, turns it into a
 * measures map using the configured severity weights, and filters that map down to the requested
 * keys. Rating and technical debt come from the report summary, not the map, and are appended
 * last. Request parameters are read before the stream opens, so an exception there propagates out
 * of handle with no JSON error body.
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

import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Serves the selected OWASP measures as JSON. Validation and license errors go to the same stream
 * as JSON with a normal response. Any other exception answers status 500 with a JSON error body
 * and is logged.
 */
public class OwaspMeasuresHandler implements RequestHandler {

  private static final Logger LOG = Loggers.get(OwaspMeasuresHandler.class);
  /**
   * Only used to read the severity weights stored under the zalrolinSecurity.owaspWeight setting.
   */
  private final Configuration configuration;

  public OwaspMeasuresHandler(Configuration configuration) {
    this.configuration = configuration;
  }

  @Override
  public void handle(Request request, Response response) throws Exception {
    final var locale = SecurityWebService.getUserLocaleFromRequest(request);
    final var resource = request.param("resource");
    final var branch = ParamUtils.getRequestParam(request, "branch", null);
    final var pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);

    LOG.debug(
        "Requested security assessment owasp report for id: {} and branch: {}", resource, branch);
    // Unknown years are not rejected here; the factory falls back to the 2021 manager for any year
    // it does not list.
    final var owaspYear =
        ParamUtils.getRequestParam(request, "owaspYear", OwaspVulnerabilitiesFactory.OWASP_2021);
    final var requestParams = request.getParams();

    final var startTime = Instant.now();
    // The stream is closed on every early return. An exception writes its error body before the
    // stream closes, because a closed stream has already committed the response.
    try (OutputStream stream = response.stream().output()) {
      try {
      // The license is checked before any parameter, so an unlicensed request gets the license
      // message even when its parameters are also invalid.
      if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
        if (ParamUtils.hasValue(pullRequest) && ParamUtils.hasValue(branch)) {
          LOG.warn("Cannot provide pull request and branch at same time.");
          ErrorResponse errorResponse = new ErrorResponse();
          ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
          errorResponseMessage.setMsg("Either branch or pull request can be provided, not both");
          errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
          stream.write(new Gson().toJson(errorResponse).getBytes());
          return;
        }
        if (!requestParams.containsKey("metricKeys")) {
          LOG.warn("Cannot return owasp metrics values because metricKeys param is not provided.");
          ErrorResponse errorResponse = new ErrorResponse();
          ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
          errorResponseMessage.setMsg("The 'metricKeys' parameter is missing");
          errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
          stream.write(new Gson().toJson(errorResponse).getBytes());
          return;
        }
        // The default cannot apply because the key was checked above; only the first value is
        // read, so repeated metricKeys entries after it are ignored.
        final var metricKeys = requestParams.getOrDefault("metricKeys", new String[] {""})[0];
        // String.split drops trailing empty parts, so the value "," yields an empty list and
        // "owasprating," yields just [owasprating].
        final var metricKeysList = Arrays.asList(metricKeys.split(","));
        final var isIncorrectParam =
            SecurityPluginUtils.checkMetricKeyListValue(OwaspUtils.getOwaspMetricsKeys(), metricKeysList);
        // An empty list or any key outside the OWASP metric set ends the request with the message
        // listing the accepted keys and echoing the raw value.
        if (metricKeysList.isEmpty() || isIncorrectParam) {
          LOG.warn(
              "Cannot return owasp metrics values because metricKeys param is empty or has wrong value.");
          ErrorResponse errorResponse = new ErrorResponse();
          ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
          errorResponseMessage.setMsg(
              String.format(
                  "Value of parameter 'metricKeys' (%s) must be one of: [owaspviolations,owaspblockerviolations,owaspcriticalviolations,owaspmajorviolations,owaspminorviolations,owaspinfoviolations,owaspfactorrisk,owaspviolationsdensity,owasprating,owasptechnicaldebt,owaspweight]",
                  metricKeys));
          errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
          stream.write(new Gson().toJson(errorResponse).getBytes());
          return;
        }

        // Calls to the server's own web services go through the request's local connector.
        final var wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
        final var owaspManager = OwaspVulnerabilitiesFactory.createInstance(owaspYear);
        // Unlike the page handler, no hotspots are fetched first; getReport receives an empty
        // list.
        final var owaspReport =
            owaspManager.getReport(wsClient, resource, branch, pullRequest, new ArrayList<>());

        final var measuresMap =
            OwaspUtils.getSecurityMeasuresMap(
                resource,
                SecurityPluginUtils.getSeverityWeights(configuration, "zalrolinSecurity.owaspWeight"),
                locale,
                wsClient,
                owaspReport);

        // Copied into a new ArrayList so the entries below can be appended whatever list the
        // helper returns; the filtered map values come first in the output.
        final var measures = new ArrayList<>(OwaspUtils.getMeasureResponseValuesBySecurityMeasuresMap(metricKeysList, measuresMap));
        // contains is a yes-or-no check, so owasprating listed twice in the parameter still adds
        // one entry here.
        if (metricKeysList.contains("owasprating")) {
          final var rating = owaspReport.getSummary().getRating();
          LOG.debug("Rating metric detected in request param, adding value ({}) to response", rating);
          MeasureResponseValue measureResponseValue = new MeasureResponseValue();
          measureResponseValue.setKey("owasprating");
          measureResponseValue.setValue(rating);
          measures.add(measureResponseValue);
        }
        if (metricKeysList.contains("owasptechnicaldebt")) {
          final var techDebt = owaspReport.getSummary().getTechDebt();
          LOG.debug(
              "Technical debt metric detected in request param, adding value ({}) to response",
              techDebt);
          MeasureResponseValue measureResponseValue = new MeasureResponseValue();
          measureResponseValue.setKey("owasptechnicaldebt");
          measureResponseValue.setValue(techDebt);
          measures.add(measureResponseValue);
        }

        stream.write(new Gson().toJson(measures).getBytes());
        // Integer division truncates: 1999 ms is logged as 1 s and anything under 1000 ms as 0 s.
        final var elapsedTime = Duration.between(startTime, Instant.now()).toMillis() / 1000;
        LOG.debug("All OWASP metrics calculate successfully ( Elapsed time: {} s )", elapsedTime);
      } else {
        LOG.warn("Cannot return owasp metrics values because " + " plugin is not licensed or license is expired.");
        final var errorMessage = "License key is not valid or has expired.";
        ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
        errorResponseMessage.setMsg(errorMessage);
        // This body is a single message object, not wrapped in an errors list like the other error
        // bodies.
        stream.write(new Gson().toJson(errorResponseMessage).getBytes());
      }
      } catch (Exception ex) {
        // Covers validation, report building and writing; after the 500 status and body are set,
        // the exception is rethrown so the outer handler logs it.
        ErrorResponse errorResponse = new ErrorResponse();
        ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
        errorResponseMessage.setMsg("Error getting owasp measures");
        errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
        response.stream().setStatus(500);
        stream.write(new Gson().toJson(errorResponse).getBytes());
        throw ex;
      }
    } catch (Exception ex) {
      // Also catches failures opening or closing the stream; nothing is propagated, so handle
      // returns normally after logging.
      final var elapsedTime = Duration.between(startTime, Instant.now()).toMillis() / 1000;
      LOG.error(
          "Error getting owasp measures ( Elapsed time: {} s ), reason: {}",
          elapsedTime,
          ex.getMessage());
      LOG.debug("Error getting owasp measures ( Elapsed time: {} s )", elapsedTime, ex);
    }
  }
}
