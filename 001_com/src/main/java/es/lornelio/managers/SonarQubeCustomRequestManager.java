/*
 * Sends GET or POST requests to arbitrary SonarQube API endpoints through a WsClient and returns
 * the body as a string, a Gson JsonObject or a Gson-mapped type. Each public entry point funnels
 * into one private method. That method builds the URL as base/api/service/method, copies each
 * parameter onto the request, fails on a non-2xx status and wraps every failure in an
 * IllegalStateException. The typed and JsonObject variants only add a Gson parse of that string,
 * and the static helpers wrap a given client in a new manager for one call.
 */
package es.lornelio.managers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import es.lornelio.api.SonarQubeCustomRequestParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.GetRequest;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.PostRequest;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.WsRequest;
import org.sonarqube.ws.client.WsResponse;

public class SonarQubeCustomRequestManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeCustomRequestManager.class);
	/**
	 * The only state; every call reads its connector for both the base URL and the transport.
	 */
	private final WsClient wsClient;

	public SonarQubeCustomRequestManager(final WsClient wsClient) {
		this.wsClient = wsClient;
	}

	/**
	 * Builds a new client authenticated with the given token, while the other constructor reuses a
	 * client the caller already owns.
	 */
	public SonarQubeCustomRequestManager(final String url, final String token) {
		this.wsClient = WsClientFactories.getDefault()
				.newClient(HttpConnector.newBuilder().url(url).token(token).build());
	}

	// API METHODS

	protected static String callCustomGetMethod(final WsClient wsClient, final String apiService, final String apiMethod,
			final List<SonarQubeCustomRequestParam> paramList) {
		// A fresh manager per call costs one object and shares the passed client, so no state
		// carries over between calls.
		return new SonarQubeCustomRequestManager(wsClient).callCustomGetMethodWithStringResponse(apiService, apiMethod,
				paramList);
	}

	protected static JsonObject callCustomGetMethodWithJsonObjectResponse(final WsClient wsClient,
			final String apiService, final String apiMethod, final List<SonarQubeCustomRequestParam> paramList) {
		return new SonarQubeCustomRequestManager(wsClient).callCustomGetMethodWithJsonObjectResponse(apiService,
				apiMethod, paramList);
	}

	protected static <T> T callCustomGetMethodWithSpecificResponseType(final WsClient wsClient,
			final String apiService, final String apiMethod, final List<SonarQubeCustomRequestParam> paramList,
			final Class<T> classType) {
		return new SonarQubeCustomRequestManager(wsClient).callCustomGetMethodWithSpecificResponseType(apiService,
				apiMethod, paramList, classType);
	}

	public String callCustomGetMethodWithStringResponse(final String apiService, final String apiMethod,
			final List<SonarQubeCustomRequestParam> paramList) {
		return this.callCustomRequestMethodWithStringResponse(WsRequest.Method.GET, apiService, apiMethod, paramList);
	}

	public JsonObject callCustomGetMethodWithJsonObjectResponse(final String apiService, final String apiMethod,
			final List<SonarQubeCustomRequestParam> paramList) {
		// A failed call throws an IllegalStateException instead of returning a result.
		return new Gson().fromJson(this.callCustomGetMethodWithStringResponse(apiService, apiMethod, paramList),
				JsonObject.class);
	}

	public <T> T callCustomGetMethodWithSpecificResponseType(final String apiService, final String apiMethod,
			final List<SonarQubeCustomRequestParam> paramList, final Class<T> classType) {
		// On failure, an IllegalStateException reaches the caller instead of a result.
		return new Gson().fromJson(this.callCustomGetMethodWithStringResponse(apiService, apiMethod, paramList),
				classType);
	}

	/**
	 * POST counterpart of the GET string call; this class has no JsonObject or typed POST
	 * variants.
	 */
	public String callCustomPostMethodWithStringResponse(final String apiService, final String apiMethod,
			final List<SonarQubeCustomRequestParam> paramList) {
		return this.callCustomRequestMethodWithStringResponse(WsRequest.Method.POST, apiService, apiMethod, paramList);
	}

	// UTILITY METHODS

	private String callCustomRequestMethodWithStringResponse(final WsRequest.Method methodType,
			final String apiService, final String apiMethod, final List<SonarQubeCustomRequestParam> paramList) {
		try {
			LOGGER.debug("Calling custom {} method for api service ({}) and method ({})", methodType, apiService,
					apiMethod);
			// Each of the three parts is normalised on its own so that the joins below put exactly
			// one slash between them.
			StringBuilder url = new StringBuilder(this.wsClient.wsConnector().baseUrl());
			StringBuilder service = new StringBuilder(apiService);
			StringBuilder method = new StringBuilder(apiMethod);
			StringBuilder fullUrl = new StringBuilder();
			if (url.toString().endsWith("/")) {
				url.setLength(url.length() - 1);
			}
			// Only one leading slash is removed: for base X/, service /issues and method search,
			// the result is X/api/issues/search.
			if (service.toString().startsWith("/")) {
				service.deleteCharAt(0);
			}
			if (method.toString().startsWith("/")) {
				method.deleteCharAt(0);
			}
			fullUrl.append(url).append("/api/").append(service).append("/").append(method);
			WsRequest request;
			// Any method other than POST, which from the public calls means GET, builds a
			// GetRequest.
			if (methodType.equals(WsRequest.Method.POST)) {
				PostRequest postRequest = new PostRequest(fullUrl.toString());
				// A null paramList throws here. The exception is caught below and rethrown as an
				// IllegalStateException.
				paramList.forEach(param -> postRequest.setParam(param.getParamKey(), param.getParamValue()));
				request = postRequest;
			} else {
				GetRequest getRequest = new GetRequest(fullUrl.toString());
				paramList.forEach(param -> getRequest.setParam(param.getParamKey(), param.getParamValue()));
				request = getRequest;
			}
			// A non-2xx status becomes an exception that the outer catch rethrows.
			// Try-with-resources closes the response on every path.
			try (WsResponse response = this.wsClient.wsConnector().call(request).failIfNotSuccessful();) {
				// An empty body is not null, so it is returned as an empty string rather than
				// replaced.
				String content = response.content();
				if (null != content) {
					LOGGER.debug("Calling custom {} method successfully, returning result...", methodType);
					return content;
				}
				LOGGER.warn("Calling custom {} method return null response... we return empty response...", methodType);
			}
		} catch (Exception e) {
			LOGGER.error("Error calling custom {} method for api service ({}) and method ({}). Reason -> {}",
					methodType, apiService, apiMethod, e.getMessage());
			LOGGER.debug("Error calling custom {} method for api service ({}) and method ({})", methodType, apiService,
					apiMethod, e);
			throw new IllegalStateException("Error calling custom " + methodType + " method for api service ("
					+ apiService + ") and method (" + apiMethod + ")", e);
		}
		// Reached only after a null body; failures are rethrown above.
		return "{}";
	}

}
