/*
 * Supplies the issues breakdown summary settings to AbstractPdfHandler: the download file name
 * built from the resource key, the settings check that enables the report, the ReportEngine call
 * that builds it, and a label naming the report type.
 */
package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.sonar.plugins.report.handler.AbstractPdfHandler;
import com.zalrolin.sonar.plugins.report.pdf.ReportEngine;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;

import java.io.IOException;

/**
 * 
 * PDF Report action Handler
 * 
 *
 */
public class PdfIssuesBreakdownDownloadReportActionHandler extends AbstractPdfHandler {

	@Override
	protected String getFileName(String resource) {
		// Every colon in the key becomes a dash, so "org:app" yields
		// "org-app-issues-breakdown-summary.pdf".
		return resource.replace(':', '-') + "-issues-breakdown-summary.pdf";
	}

	@Override
	protected boolean isPdfReportEnabled(String resourceKey, SonarQubeSettingsManager settingsManager,
			SonarQubeQualifier qualifier) {
		return ReportUtils.isEnablePdfIssuesSummary(resourceKey, settingsManager, qualifier);
	}

	@Override
	protected void generatePdf(ReportEngine engine) throws SonarQubeException, IOException {
		// Passes false, where the issues-only breakdown handler calls this same generator with
		// true.
		engine.generateIssuesBreakdownReport(false);
	}

	@Override
	protected String getReportType() {
		return "Issues Breakdown Summary Report";
	}

}
