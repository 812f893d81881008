package es.sonar.report.manager.data;

import es.lornelio.api.SonarQubeHotspotsBreakdown;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeOverviewSummary;

import java.util.Map;

/**
 * Data of the summary report: the overview summary of a set of projects, their issues by severity
 * and rule, their hotspots to review and the rules (rule key to {@code Rules.Rule}).
 */
public class OverviewReportData extends ReportData {

  private final SonarQubeOverviewSummary summary;
  private final SonarQubeIssuesBreakdown issuesBreakdown;
  private final SonarQubeHotspotsBreakdown hotspotsBreakdown;
  private final Map<String, Object> rulesInformation;

  public OverviewReportData(SonarQubeOverviewSummary summary, SonarQubeIssuesBreakdown issuesBreakdown,
      SonarQubeHotspotsBreakdown hotspotsBreakdown, Map<String, Object> rulesInformation, String branch,
      String version, String editionLabel) {
    super(branch, version, editionLabel);
    this.summary = summary;
    this.issuesBreakdown = issuesBreakdown;
    this.hotspotsBreakdown = hotspotsBreakdown;
    this.rulesInformation = rulesInformation;
  }

  public SonarQubeOverviewSummary getSummary() {
    return summary;
  }

  public SonarQubeIssuesBreakdown getIssuesBreakdown() {
    return issuesBreakdown;
  }

  public SonarQubeHotspotsBreakdown getHotspotsBreakdown() {
    return hotspotsBreakdown;
  }

  public Map<String, Object> getRulesInformation() {
    return rulesInformation;
  }
}
