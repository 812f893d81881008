/*
 * Supplies the executive summary settings to AbstractPdfHandler: a download file name built from
 * the resource key, the settings check that enables it, the ReportEngine call that builds it, and
 * its report label.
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
public class PdfSummaryDownloadReportActionHandler extends AbstractPdfHandler {

	@Override
	protected String getFileName(String resource) {
		// Colons become dashes, so "org:app" gives "org-app-executive-summary.pdf".
		return resource.replace(':', '-') + "-executive-summary.pdf";
	}

	@Override
	protected boolean isPdfReportEnabled(String resourceKey, SonarQubeSettingsManager settingsManager,
			SonarQubeQualifier qualifier) {
		return ReportUtils.isEnablePdfExecutive(resourceKey, settingsManager, qualifier);
	}

	@Override
	protected void generatePdf(ReportEngine engine) throws SonarQubeException, IOException {
		// Takes no flag or report type, unlike the breakdown generators the other handlers call.
		engine.generateExecutiveReport();
	}

	@Override
	protected String getReportType() {
		return "Executive Report";
	}

}
