package es.sonar.report.manager.data;

import es.lornelio.api.SonarQubeOverviewSummary;

import java.util.List;

/**
 * One row of the tags report: a group or tag, its projects, their summary and health rating.
 */
public class OverviewTagData {

  private final String tag;
  private final List<String> projectKeys;
  private final SonarQubeOverviewSummary summary;
  private final String healthRating;

  public OverviewTagData(String tag, List<String> projectKeys, SonarQubeOverviewSummary summary, String healthRating) {
    this.tag = tag;
    this.projectKeys = projectKeys;
    this.summary = summary;
    this.healthRating = healthRating;
  }

  public String getTag() {
    return tag;
  }

  public List<String> getProjectKeys() {
    return projectKeys;
  }

  public SonarQubeOverviewSummary getSummary() {
    return summary;
  }

  public String getHealthRating() {
    return healthRating;
  }
}
