/*
 * Supplies the hotspots-only breakdown settings to AbstractPdfHandler: a file name derived from
 * the resource key, the settings check that enables it, a report label, and a ReportEngine call
 * that asks for the summary hotspots report type.
 */
package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.sonar.plugins.report.handler.AbstractPdfHandler;
import com.zalrolin.sonar.plugins.report.model.ReportType;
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
public class PdfOnlyHotspotsBreakdownActionHandler extends AbstractPdfHandler {

	@Override
	protected String getFileName(String resource) {
		// Colons become dashes, so "org:app" gives "org-app-only-hotspots-breakdown.pdf".
		return resource.replace(':', '-') + "-only-hotspots-breakdown.pdf";
	}

	@Override
	protected boolean isPdfReportEnabled(String resourceKey, SonarQubeSettingsManager settingsManager,
			SonarQubeQualifier qualifier) {
		return ReportUtils.isEnabledPdfOnlyHotspotsBreakdown(resourceKey, settingsManager, qualifier);
	}

	@Override
	protected void generatePdf(ReportEngine engine) throws SonarQubeException {
		// SUMMARY_HOTSPOTS is what separates this report from the full hotspots breakdown, which
		// calls the same engine method with FULL_HOTSPOTS.
		engine.generateOnlyHotspotsBreakdownReport(ReportType.SUMMARY_HOTSPOTS);
	}

	@Override
	protected String getReportType() {
		return "Only Hotspots Breakdown Report";
	}

}
