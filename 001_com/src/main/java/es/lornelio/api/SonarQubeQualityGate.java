/*
 * Holds the id, the name and the default flag of one quality gate.
 */
package es.lornelio.api;

/**
 * The quality gate a project uses.
 */
public class SonarQubeQualityGate {

	private String id;
	private String name;
	/**
	 * Primitive, so false until set; it is read through isDefault() and written through
	 * setDefault().
	 */
	private boolean isDefault;

	public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(final boolean isDefault) {
		this.isDefault = isDefault;
	}
}
