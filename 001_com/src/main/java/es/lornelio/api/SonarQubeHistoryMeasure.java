package es.lornelio.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Measure history of a component: metric key to its points, oldest first.
 */
public class SonarQubeHistoryMeasure {

	private Map<String, List<SonarQubeHistoryMetricValue>> historyMetricMapValues = new LinkedHashMap<>();

	public Map<String, List<SonarQubeHistoryMetricValue>> getHistoryMetricMapValues() {
		return historyMetricMapValues;
	}

	public void setHistoryMetricMapValues(final Map<String, List<SonarQubeHistoryMetricValue>> historyMetricMapValues) {
		this.historyMetricMapValues = historyMetricMapValues;
	}
}
