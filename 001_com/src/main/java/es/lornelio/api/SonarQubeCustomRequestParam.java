package es.lornelio.api;

/**
 * One request parameter of a custom web API call.
 */
public class SonarQubeCustomRequestParam {

	private String paramKey;
	private String paramValue;

	public String getParamKey() {
		return paramKey;
	}

	public void setParamKey(final String paramKey) {
		this.paramKey = paramKey;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(final String paramValue) {
		this.paramValue = paramValue;
	}
}
