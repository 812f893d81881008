/*
 * Answers a web service request with CWE measures as JSON. handle checks the license and the query
 * parameters first, writing an error JSON and returning at the first failed check. It then packs
 * the parameters, a local WsClient and the plugin configuration into CWEMeasureResponsesParams for
 * CweUtils.generateMeasureResponse and serialises the result with Gson. All writes go through one
 * output stream opened in try-with-resources. Each early check writes a single error body, and so
 * does a failure while generating measures.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.common.MeasureResponse;
import com.zalrolin.sonar.plugins.security.model.cwe.CWEMeasureResponsesParams;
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

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Handler to return the Zalrolin custom CWE measures as JSON.
 *
 */
public class CweMeasureHandler implements RequestHandler {

	private static final Logger LOG = Loggers.get(CweMeasureHandler.class);

	private final Configuration configuration;

	/**
	 * Kept so it can be handed to CweUtils through CWEMeasureResponsesParams on each request.
	 */
	public CweMeasureHandler(Configuration c) {
		this.configuration = c;
	}

	/**
	 * Writes either the JSON measures or a JSON error body. Exceptions are caught and logged; a
	 * failure while generating the measures also writes a JSON error body first.
	 */
	@Override
	public void handle(Request request, Response response) throws Exception {
		// resource is read without a fallback; handle only passes it on and never checks it.
		String resource = request.param("resource");
		String branch = ParamUtils.getRequestParam(request, "branch", null);
		String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);
		String cweYear = ParamUtils.getRequestParam(request, "cweYear", "2023");

		Locale userLocale = SecurityWebService.getUserLocaleFromRequest(request);
		// Start time for the elapsed-seconds debug lines on success, on failure and at completion.
		Instant start = Instant.now();
		
		// Use try-with-resources to ensure that resources are closed properly
		try (OutputStream os = response.stream().output()) {
			// The license is checked before any parameter, so an unlicensed call gets the license
			// message even when its parameters are also invalid.
			if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
				// check mandatory params
				if (!request.getParams().containsKey("metricKeys")) {
					LOG.warn("Cannot return cwe metrics values because metricKeys param is not provided");
					ErrorResponse errorResponse = new ErrorResponse();

					ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
					errorResponseMessage.setMsg("The 'metricKeys' parameter is missing");

					errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
					os.write(new Gson().toJson(errorResponse).getBytes());
					return;
				}
				// Only the presence of both keys is tested; either one alone passes, whatever its
				// value.
				if (request.getParams().containsKey("branch") && request.getParams().containsKey("pullRequest")) {
					LOG.warn(
							"Cannot return cwe metrics values because you cant provide pull request if branch is provided");
					ErrorResponse errorResponse = new ErrorResponse();

					ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
					errorResponseMessage.setMsg("Either branch or pull request can be provided, not both");

					errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
					os.write(new Gson().toJson(errorResponse).getBytes());
					return;
				}
				
				// The requested keys are reduced to known metric keys; if none survive, the first
				// raw metricKeys value is quoted in the error below.
				List<String> metricList = CweUtils.filterParameterListToMetricKeys(request.getParams());
	
				if (metricList.isEmpty()) {
					// The key is known to be present from the check above; only its first value is
					// quoted.
					String metricKeyValue = request.getParams().get("metricKeys")[0];

					ErrorResponse errorResponse = new ErrorResponse();
					ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();

					errorResponseMessage.setMsg(String.format(
							"Value of parameter 'metricKeys' (%s) must be one of: [cweviolations,cweblockerviolations,cwecriticalviolations,cwemajorviolations,cweminorviolations,cweinfoviolations,cwefactorrisk,cweviolationsdensity,cwerating,cwetechnicaldebt,cweweight]",
							metricKeyValue));

					errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
					os.write(new Gson().toJson(errorResponse).getBytes());
					return;
				}
	
				// The local client reaches the server's own web services through this request's
				// local connector rather than over HTTP.
				WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
				LOG.debug("Requested security assessment CWE page for id: {} and branch: {}", resource, branch);
				
				CWEMeasureResponsesParams cweMeasureResponsesParams = new CWEMeasureResponsesParams();
				cweMeasureResponsesParams.setResource(resource);
				cweMeasureResponsesParams.setMetricList(metricList);
				cweMeasureResponsesParams.setUserLocale(userLocale);
				cweMeasureResponsesParams.setWsClient(wsClient);
				cweMeasureResponsesParams.setBranch(branch);
				cweMeasureResponsesParams.setPullRequest(pullRequest);
				cweMeasureResponsesParams.setCweYear(cweYear);
				cweMeasureResponsesParams.setConfiguration(configuration);
				
				
				MeasureResponse measureResponse;
				// On failure the handler writes a 500-status error body and then rethrows, so the
				// client sees the error and the outer catch still logs the cause with timing.
				try {
					measureResponse = CweUtils.generateMeasureResponse(cweMeasureResponsesParams);
				} catch (Exception e) {
					ErrorResponse errorResponse = new ErrorResponse();
					ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
					errorResponseMessage.setMsg("Error getting cwe measures");
					errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
					response.stream().setStatus(500);
					os.write(new Gson().toJson(errorResponse).getBytes());
					throw e;
				}
				
				os.write(new Gson().toJson(measureResponse).getBytes());
				
				// Integer division truncates milliseconds to whole seconds, e.g. 2999 ms logs as 2
				// s.
				long elapsed = Duration.between(start, Instant.now()).toMillis() / 1000;
				LOG.debug("All CWE metrics calculate successfully ( Elapsed time: {} s )", elapsed);
			} else {
				LOG.warn("Cannot return CWE metrics values because  plugin is not licensed or license is expired.");
				String errorMsg = "License key is not valid or has expired.";

				ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
				errorResponseMessage.setMsg(errorMsg);

				// Unlike the other errors, this body is a single message object, not an
				// ErrorResponse with an errors list, so clients see a different JSON shape.
				os.write(new Gson().toJson(errorResponseMessage).getBytes());
			}
		} catch (Exception e) {
			// By the time this catch runs, try-with-resources has already closed the output
			// stream. Nothing more reaches the client from here, and the failure is logged.
			long elapsed = Duration.between(start, Instant.now()).toMillis() / 1000;
			LOG.error("Error getting cwe measures ( Elapsed time: {} s ), reason: {}", elapsed, e.getMessage());
			LOG.debug("Error getting cwe measures ( Elapsed time: {} s )", elapsed, e);
		}

		// Reached after success, after a license failure and after the outer catch, but not after
		// the early returns for invalid parameters, which leave the method from inside the try.
		long elapsed = Duration.between(start, Instant.now()).toMillis() / 1000;

		LOG.debug("security assessment CWE page generated for {} ( Elapsed time: {} s )", resource, elapsed);
	}

}
