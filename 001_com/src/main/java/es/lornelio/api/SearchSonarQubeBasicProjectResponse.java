package es.lornelio.api;

import java.util.List;

/**
 * One page of api/projects/search: the total match count and the projects of the page.
 */
public class SearchSonarQubeBasicProjectResponse {

	private int total;
	private List<SonarQubeBasicProject> sonarQubeBasicProjectList;

	public int getTotal() {
		return total;
	}

	public void setTotal(final int total) {
		this.total = total;
	}

	public List<SonarQubeBasicProject> getSonarQubeBasicProjectList() {
		return sonarQubeBasicProjectList;
	}

	public void setSonarQubeBasicProjectList(final List<SonarQubeBasicProject> sonarQubeBasicProjectList) {
		this.sonarQubeBasicProjectList = sonarQubeBasicProjectList;
	}
}
