/*
 * Adapts an issues-only full PDF to AbstractPdfHandler. It is always enabled, and it produces the
 * same engine report as the full breakdown handler, but only after calling disableHotspots on the
 * engine. It supplies its own file name and label, and it needs no settings lookup.
 */
package com.zalrolin.sonar.plugins.report.ws;

import com.zalrolin.sonar.plugins.report.handler.AbstractPdfHandler;
import com.zalrolin.sonar.plugins.report.pdf.ReportEngine;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;

import java.io.IOException;

public class PdfOnlyIssuesFullBreakdownActionHandler extends AbstractPdfHandler {
    /**
     * {@inheritDoc}
     */
    @Override
    protected String getFileName(final String resource) {
        // Only colons are replaced. For example, my:app becomes
        // my-app-only-issues-full-breakdown.pdf.
        return resource.replace(':', '-') + "-only-issues-full-breakdown.pdf";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isPdfReportEnabled(String resource, SonarQubeSettingsManager sonarQubeSettingsManager, SonarQubeQualifier sonarQubeQualifier) {
        // Unlike the full breakdown handler, no settings flag is consulted.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void generatePdf(ReportEngine reportEngine) throws SonarQubeException, IOException {
        // Must precede generation so its effect on the engine applies to this report.
        reportEngine.disableHotspots();
        reportEngine.generateFullIssuesBreakdownReport();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getReportType() {
        return "Only Issues Full Breakdown Report";
    }

}
