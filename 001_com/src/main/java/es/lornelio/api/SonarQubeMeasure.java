/*
 * Groups one component's key and name with its list of metric values. The list is stored as passed
 * and is null until set.
 */
package es.lornelio.api;

import java.util.List;

/**
 * Measures of one component.
 */
public class SonarQubeMeasure {

	private String key;
	private String name;
	/**
	 * Each entry carries a metric key, a metric type and a raw value.
	 */
	private List<SonarQubeMetric> sonarQubeMetricList;

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public List<SonarQubeMetric> getSonarQubeMetricList() {
		return sonarQubeMetricList;
	}

	public void setSonarQubeMetricList(final List<SonarQubeMetric> sonarQubeMetricList) {
		this.sonarQubeMetricList = sonarQubeMetricList;
	}
}
