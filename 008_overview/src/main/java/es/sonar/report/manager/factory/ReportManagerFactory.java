package es.sonar.report.manager.factory;

import es.sonar.report.manager.pdf.PDFReportManager;

/**
 * Entry point of the report library.
 */
public final class ReportManagerFactory {

  private ReportManagerFactory() {
  }

  public static PDFReportManager createPDFReportManager() {
    return new PDFReportManager();
  }
}
