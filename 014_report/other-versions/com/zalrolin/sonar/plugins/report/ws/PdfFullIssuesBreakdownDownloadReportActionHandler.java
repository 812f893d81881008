/*
 * Supplies the pieces a full issues breakdown PDF needs on top of AbstractPdfHandler: the download
 * file name, the setting that enables it, the engine call that writes it, and a label for the
 * report type.
 */
package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.sonar.plugins.report.handler.AbstractPdfHandler;
import com.zalrolin.sonar.plugins.report.pdf.ReportEngine;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;

import java.io.IOException;

public class PdfFullIssuesBreakdownDownloadReportActionHandler extends AbstractPdfHandler {

  @Override
  protected String getFileName(String resource) {
    // Colons become hyphens, so "group:app" yields "group-app-full-issues-breakdown.pdf".
    return resource.replace(':', '-') + "-full-issues-breakdown.pdf";
  }

  @Override
  protected boolean isPdfReportEnabled(String resource, SonarQubeSettingsManager settingsApis,
      SonarQubeQualifier sonarQubeQualifier) {
    // Enablement follows the full issues setting, checked per resource and qualifier.
    return ReportUtils.isEnablePdfIssuesFull(resource, settingsApis, sonarQubeQualifier);
  }

  @Override
  protected void generatePdf(ReportEngine reportService) throws SonarQubeException, IOException {
    reportService.generateFullIssuesBreakdownReport(false);
  }

  @Override
  protected String getReportType() {
    return "Issues Breakdown Full Report";
  }
}
