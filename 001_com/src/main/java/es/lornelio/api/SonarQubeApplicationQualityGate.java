package es.lornelio.api;

/**
 * Quality gate status of an application: "OK" or "ERROR".
 */
public class SonarQubeApplicationQualityGate {

	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}
}
