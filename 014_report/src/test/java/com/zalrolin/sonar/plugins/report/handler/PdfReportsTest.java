/*
 * Each PDF variant is generated on an in-memory PDFBox document against the demo project's client,
 * saved to bytes and reloaded so its text can be extracted. The parameterized test fills
 * ReportEngineParams from a request: the issue types and the hotspot flag are read from that
 * request through ParamUtils. It then hands a ReportEngine to the handler's generatePdf. A second
 * test renders the executive report in English while the JVM default locale is temporarily
 * Spanish, and checks that the default is left as it was.
 */
package com.zalrolin.sonar.plugins.report.handler;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.sonar.plugins.report.DemoProject;
import com.zalrolin.sonar.plugins.report.ws.*;
import com.zalrolin.sonar.plugins.report.model.ReportEngineParams;
import com.zalrolin.sonar.plugins.report.pdf.ReportEngine;
import com.zalrolin.sonar.plugins.report.util.ParamUtils;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.sonar.api.impl.ws.SimpleGetRequest;

/**
 * Each PDF action's report, made as AbstractPdfHandler makes it behind the licence gate, on the
 * demo project, and read back with PDFBox.
 */
class PdfReportsTest {

    /**
     * These are the messages of the demo project's bug, code smell and hotspot. Each variant
     * checks which of them appear in the extracted text.
     */
    private static final String BUG = "A null pointer is dereferenced here";
    private static final String CODE_SMELL = "Remove this unused local variable";
    private static final String HOTSPOT = "Hard-coded password here";

    /**
     * Each row holds a handler, the optional types parameter (null leaves it unset), the strings
     * that must appear and the strings that must not. For example, the breakdown handler with
     * types "BUG" must show the bug message but neither the code smell nor the hotspot.
     */
    static Stream<Arguments> variants() {
        return Stream.of(
                Arguments.of(new PdfSummaryDownloadReportActionHandler(), null, new String[]{DemoProject.NAME}, new String[]{BUG}),
                Arguments.of(new PdfIssuesBreakdownDownloadReportActionHandler(), null, new String[]{BUG, CODE_SMELL, HOTSPOT}, new String[0]),
                Arguments.of(new PdfIssuesBreakdownDownloadReportActionHandler(), "BUG", new String[]{BUG}, new String[]{CODE_SMELL, HOTSPOT}),
                Arguments.of(new PdfFullIssuesBreakdownDownloadReportActionHandler(), "CODE_SMELL,SECURITY_HOTSPOT", new String[]{CODE_SMELL, HOTSPOT}, new String[]{BUG}),
                Arguments.of(new PdfFullIssuesBreakdownDownloadReportActionHandler(), "SECURITY_HOTSPOT", new String[]{HOTSPOT}, new String[]{BUG, CODE_SMELL}),
                Arguments.of(new PdfOnlyIssuesBreakdownActionHandler(), null, new String[]{BUG, CODE_SMELL}, new String[]{HOTSPOT}),
                Arguments.of(new PdfOnlyIssuesFullBreakdownActionHandler(), null, new String[]{BUG, CODE_SMELL}, new String[]{HOTSPOT}),
                Arguments.of(new PdfOnlyHotspotsBreakdownActionHandler(), null, new String[]{HOTSPOT}, new String[]{BUG}),
                Arguments.of(new PdfOnlyHotspotsFullBreakdownActionHandler(), null, new String[]{HOTSPOT}, new String[]{BUG}));
    }

    @ParameterizedTest
    @MethodSource("variants")
    void pdf_report_lists_the_requested_issues_and_hotspots(AbstractPdfHandler handler, String types, String[] shown, String[] notShown) throws Exception {
        SimpleGetRequest request = new SimpleGetRequest();
        request.setParam("resource", DemoProject.KEY);
        // The types parameter is set only when the row gives one, so the null rows exercise how
        // ParamUtils treats an absent types parameter.
        if (types != null) {
            request.setParam("types", types);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The document is saved inside the try block, before try-with-resources closes it, so out
        // holds complete bytes before the reload.
        try (PDDocument document = new PDDocument()) {
            ReportEngineParams params = new ReportEngineParams();
            params.setDocument(document);
            params.setProjectKey(DemoProject.KEY);
            params.setUserLocale(Locale.ENGLISH);
            params.setWsClient(DemoProject.client());
            params.setIssueTypes(ParamUtils.getIssueTypes(request));
            // The hotspot flag is read from the same request. In the rows above, "BUG" hides the
            // hotspot, while no types or types containing SECURITY_HOTSPOT show it.
            params.setAddHotspotsParam(ParamUtils.getAddHotspotsParamFromRequest(request));
            handler.generatePdf(new ReportEngine(params));
            document.save(out);
        }

        try (PDDocument read = PDDocument.load(out.toByteArray())) {
            String text = new PDFTextStripper().getText(read);
            // Every variant is expected to produce more than one page.
            assertThat(read.getNumberOfPages()).isGreaterThan(1);
            // Every page header names the branch; none given means the project's main branch.
            assertThat(text).contains(DemoProject.NAME).contains(shown).doesNotContain("master");
            for (String absent : notShown) {
                assertThat(text).doesNotContain(absent);
            }
        }
    }

    @Test
    void pdf_report_is_in_english_without_changing_the_server_default_locale() throws Exception {
        Locale serverDefault = Locale.getDefault();
        // A Spanish default shows whether the report follows the user locale or the JVM default.
        // The finally block restores the original default even if generation throws.
        Locale.setDefault(new Locale("es"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (PDDocument document = new PDDocument()) {
            ReportEngineParams params = new ReportEngineParams();
            params.setDocument(document);
            params.setProjectKey(DemoProject.KEY);
            params.setUserLocale(Locale.ENGLISH);
            params.setWsClient(DemoProject.client());
            params.setIssueTypes(ParamUtils.getIssueTypes(new SimpleGetRequest()));
            new ReportEngine(params).generateExecutiveReport();
            document.save(out);

            // This check runs inside the try, before the default is restored, so it catches any
            // change the engine makes to the default locale.
            assertThat(Locale.getDefault()).isEqualTo(new Locale("es"));
        } finally {
            Locale.setDefault(serverDefault);
        }

        try (PDDocument read = PDDocument.load(out.toByteArray())) {
            // An English label shows that the user locale was used despite the Spanish default.
            assertThat(new PDFTextStripper().getText(read)).contains("Lines of code");
        }
    }
}
