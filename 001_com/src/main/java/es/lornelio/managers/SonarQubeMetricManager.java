/*
 * Reads every metric definition from the server's metrics search service one page at a time. Each
 * page is parsed as JSON with Gson, and the metrics are collected by key. HTTP failures come back
 * as SonarQubeException.
 */
package es.lornelio.managers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import es.lornelio.api.Metric;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.metrics.SearchRequest;

/**
 * Metric definitions (api/metrics/search).
 */
public class SonarQubeMetricManager extends AbstractSonarQubeManager {

	public SonarQubeMetricManager(final WsClient wsClient) {
		super(wsClient, null);
	}

	public SonarQubeMetricManager(final String url, final String token) {
		super(url, token, null);
	}

	/**
	 * Every metric of the server by key.
	 */
	public Map<String, Metric> getMetrics() throws SonarQubeException {
		Map<String, Metric> result = new LinkedHashMap<>();
		Gson gson = new Gson();
		try {
			int page = 1;
			long total;
			// The loop stops once the number of pages read times PAGE_SIZE reaches the reported
			// total. For example, with a total of 250 and a page size of 100, pages 1 to 3 are
			// read.
			do {
				JsonObject body = gson.fromJson(wsClient.metrics()
						.search(new SearchRequest().setP(String.valueOf(page)).setPs(String.valueOf(PAGE_SIZE))), JsonObject.class);
				body.getAsJsonArray("metrics").forEach(json -> {
					Metric metric = gson.fromJson(json, Metric.class);
					// A repeated key replaces the earlier metric but keeps the position where that
					// key was first inserted.
					result.put(metric.getKey(), metric);
				});
				total = body.get("total").getAsLong();
				page++;
			} while ((long) (page - 1) * PAGE_SIZE < total);
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
		return result;
	}
}
