package es.lornelio.api.views;

/**
 * The part of the api/views/show answer that callers read.
 */
public class SonarQubeView {

	private String key;
	private String name;
	private String branch;

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getBranch() {
		return branch;
	}
}
