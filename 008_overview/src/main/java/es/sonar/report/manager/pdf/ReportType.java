package es.sonar.report.manager.pdf;

/**
 * Reports the library draws.
 */
public enum ReportType {
  OVERVIEW_SUMMARY_REPORT, OVERVIEW_TAGS_REPORT
}
