/*
 * Contract for one OWASP edition: getOwaspHotspotsBreakdownList collects hotspots for the given
 * projects, and getReport builds the report for a resource, branch or pull request, taking the
 * hotspots passed in.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspReport;

import es.lornelio.api.SonarQubeProject;

import java.util.List;

import org.sonarqube.ws.client.WsClient;

public interface OwaspVulnerabilitiesManager {

  List<SecurityIssue> getOwaspHotspotsBreakdownList(final WsClient wsClient, final List<SonarQubeProject> sqProjects,
      final String sonarQubeVersion);

  OwaspReport getReport(final WsClient wsClient, final String resource, final String branch, final String pullRequest,
      final List<SecurityIssue> owaspHotspots);

}
