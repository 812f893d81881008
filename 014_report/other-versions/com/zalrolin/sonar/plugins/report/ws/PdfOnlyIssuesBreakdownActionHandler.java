/*
 * Supplies the issues-only breakdown settings to AbstractPdfHandler: a file name from the resource
 * key, the settings check that enables it, a report label, and a ReportEngine call.
 */
package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.sonar.plugins.report.handler.AbstractPdfHandler;
import com.zalrolin.sonar.plugins.report.pdf.ReportEngine;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;

/**
 * 
 * PDF Report action Handler
 * 
 *
 */
public class PdfOnlyIssuesBreakdownActionHandler extends AbstractPdfHandler {

	@Override
	protected String getFileName(String resource) {
		// Each colon becomes a dash, so "org:app" gives "org-app-only-issues-breakdown.pdf".
		return resource.replace(':', '-') + "-only-issues-breakdown.pdf";
	}

	@Override
	protected boolean isPdfReportEnabled(String resourceKey, SonarQubeSettingsManager settingsManager,
			SonarQubeQualifier qualifier) {
		return ReportUtils.isEnabledPdfOnlyIssuesBreakdown(resourceKey, settingsManager, qualifier);
	}

	@Override
	protected void generatePdf(ReportEngine engine) throws SonarQubeException {
		// Same generator as the issues breakdown summary handler, but with true instead of false;
		// that flag alone tells the two reports apart.
		engine.generateIssuesBreakdownReport(true);		
	}

	@Override
	protected String getReportType() {
		return "Only Issues Breakdown Report";
	}

}
