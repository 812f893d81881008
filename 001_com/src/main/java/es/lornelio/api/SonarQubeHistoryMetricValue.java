package es.lornelio.api;

/**
 * One point of a measure history: raw server date-time and raw value.
 */
public class SonarQubeHistoryMetricValue {

	private String date;
	private String value;

	public String getDate() {
		return date;
	}

	public void setDate(final String date) {
		this.date = date;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}
}
