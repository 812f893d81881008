/*
 * Reads measures through api/measures/component, search and search_history, and returns them as
 * SonarQubeMeasure lists, string maps or history series. The single-component methods share
 * component(), which also asks for metric definitions and the period, so metricTypes() can map
 * each metric to its type and periodValue() can pull out the new-code value, stored under the
 * metric key plus PERIOD_SUFFIX. getMeasuresMap then formats each value by type through format(),
 * using the locale given at construction; the other methods return values as the server sends
 * them. HTTP failures are wrapped as SonarQubeException.
 */
package es.lornelio.managers;

import es.lornelio.api.SonarQubeHistoryMeasure;
import es.lornelio.api.SonarQubeHistoryMetricValue;
import es.lornelio.api.SonarQubeMeasure;
import es.lornelio.api.SonarQubeMetric;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.ParamsUtils;
import es.lornelio.utils.WorkDuration;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.sonarqube.ws.Common;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.measures.ComponentRequest;
import org.sonarqube.ws.client.measures.SearchHistoryRequest;
import org.sonarqube.ws.client.measures.SearchRequest;

/**
 * Measures of components (api/measures). Formatted values use the manager's locale.
 */
public class SonarQubeMeasureManager extends AbstractSonarQubeManager {

	/** Suffix of the key under which the new-code value of a measure is kept. */
	public static final String PERIOD_SUFFIX = "-period1";
	/**
	 * Passed to WorkDuration.encode as the number of hours in a day when work durations are
	 * formatted.
	 */
	private static final int HOURS_IN_DAY = 8;
	/**
	 * Page size for history only, apart from PAGE_SIZE and not bound by MAX_RESULTS.
	 */
	private static final int HISTORY_PAGE_SIZE = 1000;

	public SonarQubeMeasureManager(final WsClient wsClient, final Locale locale) {
		super(wsClient, locale);
	}

	public SonarQubeMeasureManager(final String url, final String token, final Locale locale) {
		super(url, token, locale);
	}

	/**
	 * Raw values of the metrics for several projects, one SonarQubeMeasure per project
	 * (api/measures/search).
	 */
	public List<SonarQubeMeasure> getMeasures(final List<String> componentKeys, final List<String> metricKeys)
			throws SonarQubeException {
		// LinkedHashMap keeps the order in which components first appear in the answer; a key with
		// no measures returned gets no entry.
		Map<String, SonarQubeMeasure> byComponent = new LinkedHashMap<>();
		try {
			// api/measures/search takes at most 100 project keys per call.
			List<Measures.Measure> measures = new ArrayList<>();
			// Batches of 100: 250 keys give calls for 0–99, 100–199 and 200–249; an empty key list
			// makes no call and returns an empty list.
			for (int from = 0; from < componentKeys.size(); from += 100) {
				measures.addAll(wsClient.measures().search(new SearchRequest()
						.setProjectKeys(componentKeys.subList(from, Math.min(from + 100, componentKeys.size())))
						.setMetricKeys(metricKeys)).getMeasuresList());
			}
			for (Measures.Measure measure : measures) {
				SonarQubeMeasure result = byComponent.computeIfAbsent(measure.getComponent(), key -> {
					SonarQubeMeasure sonarQubeMeasure = new SonarQubeMeasure();
					sonarQubeMeasure.setKey(key);
					// The name is set to the key, because the search answer carries only the
					// component key.
					sonarQubeMeasure.setName(key);
					sonarQubeMeasure.setSonarQubeMetricList(new ArrayList<>());
					return sonarQubeMeasure;
				});
				SonarQubeMetric metric = new SonarQubeMetric();
				metric.setKey(measure.getMetric());
				// No type is set here; only the single-component methods read metric types.
				metric.setValue(measure.getValue());
				result.getSonarQubeMetricList().add(metric);
			}
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
		return new ArrayList<>(byComponent.values());
	}

	/**
	 * Raw values and metric types of one component (api/measures/component); new-code values are
	 * listed under the metric key with PERIOD_SUFFIX.
	 */
	public List<SonarQubeMeasure> getMeasures(final String key, final String branch, final String pullRequest,
			final List<String> metricKeys) throws SonarQubeException {
		Measures.ComponentWsResponse response = component(key, branch, pullRequest, metricKeys);
		Map<String, String> types = metricTypes(response);
		SonarQubeMeasure result = new SonarQubeMeasure();
		result.setKey(response.getComponent().getKey());
		result.setName(response.getComponent().getName());
		result.setSonarQubeMetricList(new ArrayList<>());
		for (Measures.Measure measure : response.getComponent().getMeasuresList()) {
			// A measure may carry only a new-code value; then only the suffixed entry is added.
			if (measure.hasValue()) {
				// The type is null for a metric missing from the answer's metrics list.
				result.getSonarQubeMetricList().add(metric(measure.getMetric(), types.get(measure.getMetric()), measure.getValue()));
			}
			String periodValue = periodValue(measure);
			if (periodValue != null) {
				result.getSonarQubeMetricList()
						.add(metric(measure.getMetric() + PERIOD_SUFFIX, types.get(measure.getMetric()), periodValue));
			}
		}
		// Always exactly one element, in a mutable list.
		return new ArrayList<>(Arrays.asList(result));
	}

	public Map<String, String> getMeasuresMap(final String key, final String branch, final List<String> metricKeys)
			throws SonarQubeException {
		return getMeasuresMap(key, branch, null, metricKeys);
	}

	/**
	 * Metric key to value formatted for display: numbers and percentages in the manager's locale,
	 * ratings as letters A to E, work durations as "1d 2h 30min"; other values as they are.
	 * New-code values are kept under the metric key with PERIOD_SUFFIX, and "size_rating" is added
	 * when ncloc is present.
	 */
	public Map<String, String> getMeasuresMap(final String key, final String branch, final String pullRequest,
			final List<String> metricKeys) throws SonarQubeException {
		Measures.ComponentWsResponse response = component(key, branch, pullRequest, metricKeys);
		Map<String, String> types = metricTypes(response);
		// HashMap, so the result has no iteration order.
		Map<String, String> result = new HashMap<>();
		for (Measures.Measure measure : response.getComponent().getMeasuresList()) {
			String type = types.get(measure.getMetric());
			if (measure.hasValue()) {
				result.put(measure.getMetric(), format(type, measure.getValue()));
			}
			String periodValue = periodValue(measure);
			if (periodValue != null) {
				result.put(measure.getMetric() + PERIOD_SUFFIX, format(type, periodValue));
			}
			// The size rating is worked out from the raw ncloc, not the formatted text, since the
			// locale's grouping separators would break Double.parseDouble.
			if ("ncloc".equals(measure.getMetric()) && measure.hasValue()) {
				result.put("size_rating", FormatUtils.toSizeRating(Double.parseDouble(measure.getValue())));
			}
		}
		return result;
	}

	/**
	 * Metric key to raw value; new-code values under the metric key with PERIOD_SUFFIX.
	 */
	public Map<String, String> getMeasuresMapWithoutFormat(final String key, final String branch,
			final String pullRequest, final List<String> metricKeys) throws SonarQubeException {
		Map<String, String> result = new HashMap<>();
		// Same request as getMeasuresMap, but without type lookup, formatting or a size_rating
		// entry.
		for (Measures.Measure measure : component(key, branch, pullRequest, metricKeys).getComponent().getMeasuresList()) {
			if (measure.hasValue()) {
				result.put(measure.getMetric(), measure.getValue());
			}
			String periodValue = periodValue(measure);
			if (periodValue != null) {
				result.put(measure.getMetric() + PERIOD_SUFFIX, periodValue);
			}
		}
		return result;
	}

	/**
	 * History of the metrics (api/measures/search_history) from the given "yyyy-MM-dd" date, or of
	 * all analyses when it is empty. Dates and values stay as the server gives them.
	 */
	public SonarQubeHistoryMeasure getHistoryMeasures(final String component, final String branch,
			final List<String> metricKeys, final String fromDate) throws SonarQubeException {
		SonarQubeHistoryMeasure result = new SonarQubeHistoryMeasure();
		try {
			int page = 1;
			long total;
			// The paging total decides how many requests are made: with a total of 2500, page 1
			// ends at 1000 < 2500, page 2 at 2000 < 2500, and page 3 at 3000, so three requests.
			// Unlike hasNextPage, nothing caps the count.
			do {
				SearchHistoryRequest request = new SearchHistoryRequest().setComponent(component).setMetrics(metricKeys)
						.setP(String.valueOf(page)).setPs(String.valueOf(HISTORY_PAGE_SIZE));
				if (ParamsUtils.hasValue(branch)) {
					request.setBranch(branch);
				}
				if (ParamsUtils.hasValue(fromDate)) {
					request.setFrom(fromDate);
				}
				Measures.SearchHistoryResponse response = wsClient.measures().searchHistory(request);
				for (Measures.SearchHistoryResponse.HistoryMeasure measure : response.getMeasuresList()) {
					// computeIfAbsent reuses one list per metric across pages, so values are
					// appended in the order pages arrive.
					List<SonarQubeHistoryMetricValue> values = result.getHistoryMetricMapValues()
							.computeIfAbsent(measure.getMetric(), k -> new ArrayList<>());
					for (Measures.SearchHistoryResponse.HistoryValue historyValue : measure.getHistoryList()) {
						SonarQubeHistoryMetricValue value = new SonarQubeHistoryMetricValue();
						value.setDate(historyValue.getDate());
						// An analysis with no value keeps its date with a null value, so the
						// series keeps one point per date.
						value.setValue(historyValue.hasValue() ? historyValue.getValue() : null);
						values.add(value);
					}
				}
				total = response.getPaging().getTotal();
				page++;
			} while ((long) (page - 1) * HISTORY_PAGE_SIZE < total);
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
		return result;
	}

	private Measures.ComponentWsResponse component(final String key, final String branch, final String pullRequest,
			final List<String> metricKeys) throws SonarQubeException {
		// "metrics" supplies the definitions metricTypes reads, and "period" asks for new-code
		// values.
		ComponentRequest request = new ComponentRequest().setComponent(key).setMetricKeys(metricKeys)
				.setAdditionalFields(Arrays.asList("metrics", "period"));
		if (ParamsUtils.hasValue(branch)) {
			request.setBranch(branch);
		}
		// Both branch and pull request are sent when both have values; the hotspot and issue
		// searches send only the pull request in that case.
		if (ParamsUtils.hasValue(pullRequest)) {
			request.setPullRequest(pullRequest);
		}
		try {
			return wsClient.measures().component(request);
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}

	private static Map<String, String> metricTypes(final Measures.ComponentWsResponse response) {
		Map<String, String> types = new HashMap<>();
		// The map holds only the metrics the answer lists; any other key gives null from get,
		// which format treats as untyped.
		for (Common.Metric metric : response.getMetrics().getMetricsList()) {
			types.put(metric.getKey(), metric.getType());
		}
		return types;
	}

	private static String periodValue(final Measures.Measure measure) {
		// The singular period field is read first, then the first entry of the periods list; the
		// result is null when neither holds a value.
		if (measure.hasPeriod() && measure.getPeriod().hasValue()) {
			return measure.getPeriod().getValue();
		}
		if (measure.hasPeriods() && measure.getPeriods().getPeriodsValueCount() > 0
				&& measure.getPeriods().getPeriodsValue(0).hasValue()) {
			return measure.getPeriods().getPeriodsValue(0).getValue();
		}
		return null;
	}

	private static SonarQubeMetric metric(final String key, final String type, final String value) {
		SonarQubeMetric metric = new SonarQubeMetric();
		metric.setKey(key);
		metric.setType(type);
		metric.setValue(value);
		return metric;
	}

	private String format(final String type, final String value) {
		// With no known type, the value is returned unchanged.
		if (type == null) {
			return value;
		}
		NumberFormat number = FormatUtils.getNumber(locale);
		switch (type) {
		case "INT":
		case "FLOAT":
		case "PERCENT":
		case "MILLISEC":
			// The value is parsed as a double first, so "1234" is formatted with the locale's
			// grouping and decimal rules; a value that is not a number throws
			// NumberFormatException, which is not wrapped.
			return number.format(Double.parseDouble(value));
		case "RATING":
			// Parsing and then String.valueOf turn both "2" and "2.0" into "2.0" before toRating
			// sees them.
			return FormatUtils.toRating(String.valueOf(Double.parseDouble(value)));
		case "WORK_DUR":
			// The cast to long drops any fraction: "150.7" is encoded as 150.
			return WorkDuration.create((long) Double.parseDouble(value)).encode(HOURS_IN_DAY);
		default:
			// Any other type string returns the raw value.
			return value;
		}
	}
}
