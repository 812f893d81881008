package es.sonar.report.manager.configuration;

/**
 * Page orientation: VERTICAL is A4 portrait, HORIZONTAL is A4 landscape.
 */
public enum ReportLayout {
  VERTICAL, HORIZONTAL
}
