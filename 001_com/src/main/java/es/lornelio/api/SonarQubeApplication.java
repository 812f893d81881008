/*
 * Extends the project model with the application's member projects and its application-level
 * quality gate. Both are set through plain setters and are null until set.
 */
package es.lornelio.api;

import java.util.List;

/**
 * An application: its projects and its quality gate status.
 */
public class SonarQubeApplication extends SonarQubeProject {

	/**
	 * Each member project uses the plain project model.
	 */
	private List<SonarQubeProject> projects;
	private SonarQubeApplicationQualityGate applicationQualityGate;

	public List<SonarQubeProject> getProjects() {
		return projects;
	}

	public void setProjects(final List<SonarQubeProject> projects) {
		this.projects = projects;
	}

	public SonarQubeApplicationQualityGate getApplicationQualityGate() {
		return applicationQualityGate;
	}

	public void setApplicationQualityGate(final SonarQubeApplicationQualityGate applicationQualityGate) {
		this.applicationQualityGate = applicationQualityGate;
	}
}
