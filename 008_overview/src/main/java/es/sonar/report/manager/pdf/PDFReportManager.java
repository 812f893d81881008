package es.sonar.report.manager.pdf;

/**
 * Creates the PDF report of a type.
 */
public class PDFReportManager {

  public Report createReport(ReportType type) {
    return type == ReportType.OVERVIEW_TAGS_REPORT ? new OverviewTagsReport() : new OverviewSummaryReport();
  }
}
