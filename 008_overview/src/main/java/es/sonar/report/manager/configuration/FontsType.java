package es.sonar.report.manager.configuration;

/**
 * Font family embedded in the reports.
 */
public enum FontsType {
  ROBOTO
}
