/*
 * Holds a paged project search result: paging data, the organizations list and the matched
 * components, each stored and returned as the whole reference given, with no checks.
 */
package es.lornelio.api;

import java.util.List;

public class SonarQubeSearchProjectsResponse {

	private SonarQubePaging paging;
	private List<SonarCloudOrganization> organizations;
	private List<SonarQubeComponent> components;

	public SonarQubePaging getPaging() {
		return paging;
	}

	public void setPaging(final SonarQubePaging paging) {
		this.paging = paging;
	}

	public List<SonarCloudOrganization> getOrganizations() {
		return organizations;
	}

	public void setOrganizations(final List<SonarCloudOrganization> organizations) {
		this.organizations = organizations;
	}

	public List<SonarQubeComponent> getComponents() {
		return components;
	}

	public void setComponents(final List<SonarQubeComponent> components) {
		this.components = components;
	}
}
