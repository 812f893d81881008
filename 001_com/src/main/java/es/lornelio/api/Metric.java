package es.lornelio.api;

/**
 * A metric as api/metrics/search lists it (Gson field names are the JSON keys).
 */
public class Metric {

	private String key;
	private String name;
	private String type;
	private String domain;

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

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(final String domain) {
		this.domain = domain;
	}
}
