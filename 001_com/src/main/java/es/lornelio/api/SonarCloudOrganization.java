package es.lornelio.api;

/**
 * An organization of a SonarCloud search answer.
 */
public class SonarCloudOrganization {

	private String key;
	private String name;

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
}
