package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.sonar.plugins.report.handler.AbstractPdfHandler;
import com.zalrolin.sonar.plugins.report.pdf.ReportEngine;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;

import java.io.IOException;

public class PdfIssuesBreakdownDownloadReportActionHandler  extends AbstractPdfHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFileName(final String resource) {
        // Only colons are replaced. For example, my:app becomes
        // my-app-issues-breakdown-summary.pdf.
        return resource.replace(':', '-') + "-issues-breakdown-summary.pdf";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isPdfReportEnabled(String resource, SonarQubeSettingsManager sonarQubeSettingsManager, SonarQubeQualifier sonarQubeQualifier) {
        // Mirrors the page flag for this download, so page and endpoint agree.
        return ReportUtils.isEnablePdfIssuesSummary(resource, sonarQubeSettingsManager, sonarQubeQualifier);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void generatePdf(ReportEngine reportEngine) throws SonarQubeException, IOException {
        reportEngine.generateIssuesBreakdownReport();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getReportType() {
        return "Issues Breakdown Summary Report";
    }

}
