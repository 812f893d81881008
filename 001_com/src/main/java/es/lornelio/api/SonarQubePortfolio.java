/*
 * Adds member projects and a releasability letter to a project, so a portfolio can be passed
 * wherever a SonarQubeProject is expected.
 */
package es.lornelio.api;

import java.util.List;

/**
 * A portfolio: its projects and its releasability rating letter.
 */
public class SonarQubePortfolio extends SonarQubeProject {

	/**
	 * Null until set; SonarQubeHotspotManager copies this list with addAll, which throws on a null
	 * list, so set it before any hotspot search of a portfolio.
	 */
	private List<SonarQubeProject> sonarQubeProjectList;
	private String releasabilityRating;

	public List<SonarQubeProject> getSonarQubeProjectList() {
		return sonarQubeProjectList;
	}

	public void setSonarQubeProjectList(final List<SonarQubeProject> sonarQubeProjectList) {
		this.sonarQubeProjectList = sonarQubeProjectList;
	}

	public String getReleasabilityRating() {
		return releasabilityRating;
	}

	public void setReleasabilityRating(final String releasabilityRating) {
		this.releasabilityRating = releasabilityRating;
	}
}
