/*
 * Supplies the full issues-only breakdown settings to AbstractPdfHandler: a download file name,
 * the settings check that enables it, a report label, and a call to the full issues breakdown
 * generator.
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
public class PdfOnlyIssuesFullBreakdownActionHandler extends AbstractPdfHandler {

	@Override
	protected String getFileName(String resource) {
		// Each colon becomes a dash, so "org:app" gives "org-app-only-issues-full-breakdown.pdf".
		return resource.replace(':', '-') + "-only-issues-full-breakdown.pdf";
	}

	@Override
	protected boolean isPdfReportEnabled(String resourceKey, SonarQubeSettingsManager settingsManager,
			SonarQubeQualifier qualifier) {
		return ReportUtils.isEnabledPdfOnlyIssuesFullBreakdown(resourceKey, settingsManager, qualifier);
	}

	@Override
	protected void generatePdf(ReportEngine engine) throws SonarQubeException, IOException {
		// The true flag matches the one the issues-only breakdown handler passes; this generator
		// also declares IOException, which propagates to the caller.
		engine.generateFullIssuesBreakdownReport(true);		
	}

	@Override
	protected String getReportType() {
		return "Only Issues Full Breakdown Report";
	}

}
