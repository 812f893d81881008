/*
 * Contract for a year-specific OWASP source: getReport builds the report from a component, branch
 * and precomputed hotspots, and getOwaspHotspotsBreakdownList supplies those hotspots for given
 * projects and server version.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspReport;

import es.lornelio.api.SonarQubeProject;

import java.util.List;

import org.sonarqube.ws.client.WsClient;

public interface OwaspVulnerabilitiesManager {
    OwaspReport getReport(WsClient client, String resourceKey, String branch, List<SecurityIssue> hotspotsBreakdownList);
    List<SecurityIssue> getOwaspHotspotsBreakdownList(WsClient client, List<SonarQubeProject> projectList, String serverVersion);
}
