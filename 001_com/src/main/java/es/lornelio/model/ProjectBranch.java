package es.lornelio.model;

/**
 * A branch of a project, by name.
 */
public class ProjectBranch {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}
}
