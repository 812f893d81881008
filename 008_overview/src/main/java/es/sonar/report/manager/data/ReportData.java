package es.sonar.report.manager.data;

/**
 * Data handed to a report: the branch (null for the main branch), the SonarQube version and the
 * edition label printed in the page headers.
 */
public abstract class ReportData {

  private final String branch;
  private final String version;
  private final String editionLabel;

  protected ReportData(String branch, String version, String editionLabel) {
    this.branch = branch;
    this.version = version;
    this.editionLabel = editionLabel;
  }

  public String getBranch() {
    return branch;
  }

  public String getVersion() {
    return version;
  }

  public String getEditionLabel() {
    return editionLabel;
  }
}
