package es.lornelio.api;

/**
 * One measure of a component: metric key, metric type and raw value.
 */
public class SonarQubeMetric {

	private String key;
	private String type;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		this.key = key;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}
}
