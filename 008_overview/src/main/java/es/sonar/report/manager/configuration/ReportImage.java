package es.sonar.report.manager.configuration;

/**
 * Images drawn in the header (SonarQube edition logos) and in the footer (vendor logo or a custom
 * image read from a URL).
 */
public enum ReportImage {
  SONARQUBE_COMMUNITY("/static/images/sonarqube-community.png"),
  SONARQUBE_SERVER("/static/images/sonarqube-server.png"),
  CUSTOM(null),
  ZALROLIN("/static/zalrolin.png");

  private final String path;

  ReportImage(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}
