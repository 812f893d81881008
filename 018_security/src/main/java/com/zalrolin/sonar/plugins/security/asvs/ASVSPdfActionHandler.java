/*
 * Builds the OWASP ASVS report as a PDF and writes it to a web-service response. generatePdf takes
 * every figure from the Velocity context that ASVSReport.generateReportParams returns. It loads
 * three fonts into instance fields and draws a first page with the header figures, a donut chart
 * of requirement ratings and a table of chapters. getAsvsPdfBreakdownPages then lays out every
 * section and requirement into page models with their coordinates already worked out. Each model
 * is drawn onto its own page by writePdfBreakdownSection. The write and draw helpers read the font
 * fields, so they only work after generatePdf has loaded the fonts for the current document.
 */
package com.zalrolin.sonar.plugins.security.asvs;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.handler.AbstractPdfHandler;
import com.zalrolin.sonar.plugins.security.model.ASVSBreakdown;
import com.zalrolin.sonar.plugins.security.model.ASVSChapter;
import com.zalrolin.sonar.plugins.security.model.ASVSRequirement;
import com.zalrolin.sonar.plugins.security.model.ASVSSection;
import com.zalrolin.sonar.plugins.security.model.ZalrolinChart;
import com.zalrolin.sonar.plugins.security.model.ReportParams;
import com.zalrolin.sonar.plugins.security.model.asvs.ASVSPdfBreakdownPage;
import com.zalrolin.sonar.plugins.security.model.asvs.ASVSPdfBreakdownRequirementRow;
import com.zalrolin.sonar.plugins.security.model.asvs.ASVSPdfBreakdownSectionRow;
import com.zalrolin.sonar.plugins.security.model.pdf.PdfDescriptionRow;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.PdfUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;
import com.google.gson.Gson;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.model.SonarQubeQualifier;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.velocity.VelocityContext;
import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.PieChart;
import org.knowm.xchart.PieChartBuilder;
import org.knowm.xchart.PieSeries;
import org.sonar.api.SonarEdition;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;

/**
 * All coordinates below are PDF points measured from the bottom-left corner of an A4 page (about
 * 595 by 842 points), so a larger Y is higher on the page and moving down a row means subtracting.
 */
public class ASVSPdfActionHandler extends AbstractPdfHandler {

    /**
     * Used only to log an IOException before generatePdf rethrows it.
     */
    private static final Logger LOG = Loggers.get(ASVSPdfActionHandler.class);

    /**
     * Read only to get the public root URL that is passed to ASVSReport.
     */
    private final Configuration configuration;
    /**
     * These three fonts are loaded from the PDDocument that generatePdf is building, so they are
     * replaced on every call, and the drawing helpers must not run before they are set.
     */
    private PDType0Font lightFont;
    private PDType0Font boldFont;
    private PDType0Font regularFont;

    public ASVSPdfActionHandler(Configuration configuration) {
        super();
        this.configuration = configuration;
    }

    /**
     * Synchronized because the font fields are shared instance state: a second request running at
     * the same time would replace them while the first is still drawing. The response comes in
     * four steps: fetch the data context, draw the summary page, draw one page per breakdown page
     * model, then save the whole document into the response stream.
     */
    @Override
    public synchronized void generatePdf(Response response, String projectKey, Locale rawLocale, WsClient wsClient, String branch,
            String pullRequest)
            throws SonarQubeException {

        // ResourceBundle falls back to the English bundle rather than the server's locale when
        // rawLocale has no bundle of its own.
        ResourceBundle messages = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity_pdf", rawLocale, TemplateUtils.ENGLISH_FALLBACK);

        String baseUrl = SecurityPluginUtils.getPublicRootUrl(configuration);

        // Every value the PDF shows (project, version, rating, totals, chart, breakdown) is read
        // back from this context by key. A key that ASVSReport no longer sets fails below, either
        // with a NullPointerException on toString or with a null cast.
        VelocityContext velocityContext = ASVSReport.generateReportParams(projectKey, branch, pullRequest, baseUrl, rawLocale, wsClient,
                true);

        // The version and the edition only appear in the footer, and the same footer is drawn on
        // every page.
        String sonarQubeTechnicalVersion = SecurityPluginUtils.getSonarQubeVersionFromWebApi(wsClient);
        SonarEdition sonarQubeEdition = SecurityPlugin.getSonarEdition();


        // This is the number printed in each footer. The summary page is 1, and each breakdown
        // page increments it before its footer is drawn.
        int pageCounter = 1;

        // try-with-resources closes the document only after document.save has written it out, so
        // the save must stay inside this block.
        try (PDDocument document = new PDDocument()) {
            // The fonts are loaded before any drawing, because the helpers called below read these
            // fields.
            regularFont = PdfUtils.getRegularFont(document);
            lightFont = PdfUtils.getLightFont(document);
            boldFont = PdfUtils.getBoldFont(document);

            // Add the first page to the PDF
            PDPage pdfPage = new PDPage(PDRectangle.A4);
            document.addPage(pdfPage);

            SonarQubeProject sonarQubeProject = (SonarQubeProject) velocityContext.get("sonarQubeProject");
            // Without branch or pull request the headers show the main branch, as the OWASP and CWE reports do.
            if (!ParamUtils.hasValue(branch) && !ParamUtils.hasValue(pullRequest) && sonarQubeProject.getMainBranch() != null) {
                // Because branch is replaced here, the ncloc lookup and the header values on every
                // page both use the main branch name.
                branch = sonarQubeProject.getMainBranch().getName();
            }
            String asvsVersion = velocityContext.get("asvsVersion").toString();
            ASVSBreakdown asvsBreakdown = (ASVSBreakdown) velocityContext.get("asvsBreakdown");

            // The summary page's stream is closed at the end of this block, before any breakdown
            // page is added.
            try (PDPageContentStream contentStream = new PDPageContentStream(document, pdfPage)) {
                // Set the background color for the page
                PdfUtils.setPageBackground(pdfPage, contentStream);
                PdfUtils.writeFirstPageHeader(document, contentStream);

                String asvsRating = velocityContext.get("asvsRating").toString();
                String totalRequirementPassed = velocityContext.get("totalRequirementPassed").toString();
                String totalRequirementFailed = velocityContext.get("totalRequirementFailed").toString();

                // These are the same coordinates as in writeBreakdownPageHeader, so the version
                // label sits in the same place on every page.
                PdfUtils.drawText(contentStream, regularFont, 12, "ASVS " + asvsVersion, 487, 791);
                PdfUtils.writeOWASPHeaderImage(document, contentStream, 415, 785);

                // The chart arrives encoded in the context and is decoded before Gson parses it
                // into ZalrolinChart.
                String requirementChartJson = ParamUtils.getDecodedValue(velocityContext.get("requirementChart").toString());
                // getPieChart reads only the first dataset of this chart.
                ZalrolinChart zalrolinChart = new Gson().fromJson(requirementChartJson, ZalrolinChart.class);
                // The chart is rendered to a BufferedImage, turned into bytes, and embedded as an
                // image that is drawn 80 by 80 with its corner at (465, 645).
                PdfUtils.drawIcon(contentStream, PDImageXObject.createFromByteArray(document,
                        PdfUtils.getByteArrayFromBufferedImage(BitmapEncoder.getBufferedImage(getPieChart(zalrolinChart, messages))),
                        "pie-chart"), 465, 645, 80, 80);

                // The centre (505, 685) is the chart corner plus half its size (465+40, 645+40),
                // so the rating circle sits in the hole of the donut.
                PdfUtils.drawRatingCircle(contentStream, 505, 685, 20, asvsRating, lightFont);
                contentStream.setNonStrokingColor(Color.decode("#807D78"));
                PdfUtils.drawRightAlignedText(contentStream, boldFont, 8,
                        messages.getString("zalrolin.security.asvs.rating.distribution.label"), 550, 735);


                // The labels are drawn here; writeCommonHeaderValues below fills in the matching
                // values once the branch is known.
                PdfUtils.writeCommonHeaderLabels(messages, sonarQubeProject, document, contentStream, ParamUtils.hasValue(pullRequest));

                String ncLOC = messages.getString("zalrolin.security.pdf.analyzed.lines");

                PdfUtils.drawText(contentStream, boldFont, 8, ncLOC, 345, 725);


                // Only ncloc is requested, and the call uses the possibly replaced branch, so the
                // lines-of-code figure matches the branch shown in the header.
                Map<String, String> measuresMap = SonarQubeManagerFactory.createSonarQubeMeasureManager(wsClient, rawLocale).getMeasuresMap(
                        projectKey, branch, pullRequest, Collections.singletonList("ncloc"));


                PdfUtils.writeCommonHeaderValues(branch, pullRequest, messages, sonarQubeProject, document, contentStream);
                // A project or branch with no ncloc measure shows "0" rather than failing.
                String linesOfCode = measuresMap.getOrDefault("ncloc", "0");


                PdfUtils.drawText(contentStream, PdfUtils.getBoldFont(document), 18, linesOfCode, 345, 700);

                // The failed and passed totals are passed in the same order as the method's
                // parameters; swapping them here would swap the figures drawn at Y 660 and 700.
                writeASVSHeaderDetails(contentStream, asvsBreakdown, totalRequirementFailed, totalRequirementPassed, messages);

                // White panel from Y 60 up to 625 (60+565) behind the chapter table; it must be
                // drawn before the table text or it would cover it.
                PdfUtils.drawRectangle(contentStream, 20, 60, 555, 565, Color.WHITE);
                writeASVSChaptersBreakdownTableHeader(document, contentStream, asvsVersion, messages);

                writeASVSChaptersBreakdown(contentStream, totalRequirementPassed, totalRequirementFailed, asvsBreakdown,
                        asvsRating,rawLocale);

                // White footer band from Y 10 to 45; the page number at (545, 25) and the other
                // footer items are drawn on top of it.
                PdfUtils.drawRectangle(contentStream, 20, 10, 555, 35, Color.WHITE);

                PdfUtils.drawFooterImage(projectKey, wsClient, document, contentStream, sonarQubeProject.getSonarQubeQualifier());
                contentStream.setNonStrokingColor(Color.BLACK);
                PdfUtils.drawText(contentStream, regularFont, 8, String.valueOf(pageCounter), 545, 25);
                PdfUtils.drawSonarQubeVersion(contentStream, document, sonarQubeTechnicalVersion, sonarQubeEdition);
                PdfUtils.addReportCreationDateToFooter(contentStream, document, messages);
            }

            // Write each breakdown page in a new PDF page
            List<ASVSPdfBreakdownPage> asvsPdfBreakdownPages = getAsvsPdfBreakdownPages(asvsBreakdown);
            for (ASVSPdfBreakdownPage asvsPdfBreakdownPage : asvsPdfBreakdownPages) {
                pageCounter++;


                // Each model gets its own new A4 page and its own content stream, which is closed
                // before the next page is added.
                PDPage pdfAdditionalBreakdownPage = new PDPage(PDRectangle.A4);
                document.addPage(pdfAdditionalBreakdownPage);
                try (
                        PDPageContentStream contentStream = new PDPageContentStream(document, pdfAdditionalBreakdownPage)) {

                    // Set the background color for the page
                    PdfUtils.setPageBackground(pdfAdditionalBreakdownPage, contentStream);
                    writeBreakdownPageHeader(branch, pullRequest, messages, document, sonarQubeProject, asvsVersion, contentStream);
                    // The panel's bottom edge is the lowest Y the layout reached on this page, so
                    // it is drawn first and sits behind every section on the page.
                    PdfUtils.drawRectangle(contentStream, asvsPdfBreakdownPage.getRectangleXPosition(),
                            asvsPdfBreakdownPage.getRectangleYPosition(),
                            asvsPdfBreakdownPage.getRectangleWidth(), asvsPdfBreakdownPage.getRectangleHeight(), Color.WHITE);

                    writePdfBreakdownSection(rawLocale, messages, asvsPdfBreakdownPage.getAsvsPdfBreakdownSectionRows(),
                            contentStream);
                    PdfUtils.drawRectangle(contentStream, 20, 10, 555, 35, Color.WHITE);

                    PdfUtils.drawFooterImage(projectKey, wsClient, document, contentStream, sonarQubeProject.getSonarQubeQualifier());
                    contentStream.setNonStrokingColor(Color.BLACK);
                    PdfUtils.drawText(contentStream, regularFont, 8, String.valueOf(pageCounter), 545, 25);

                    PdfUtils.drawSonarQubeVersion(contentStream, document, sonarQubeTechnicalVersion, sonarQubeEdition);
                    PdfUtils.addReportCreationDateToFooter(contentStream, document, messages);

                }
            }

            // The headers are set before any byte of the body is written.
            response.setHeader("Content-Type", "application/pdf");
            // A colon in the project key becomes a hyphen, so a key like group:app gives the
            // filename group-app.pdf.
            response.setHeader("Content-Disposition", "filename=" + projectKey.replace(':', '-') + ".pdf");

            // The finished document goes straight into the response stream; nothing is kept on
            // disk.
            document.save(response.stream().output());

        } catch (IOException e) {
            LOG.error("Unable to generate PDF", e);
            // Any font, image or stream failure while building the PDF reaches the caller as an
            // unchecked exception after it has been logged.
            throw new IllegalStateException("Unable to generate PDF", e);
        }

    }

    /**
     * Turns every ASVS section into section, requirement and description rows with fixed X and Y
     * values, and groups them into pages. Y starts at 700 on each page and only goes down: 35 for
     * a section header, 7 for each wrapped description line after the first, 15 for each
     * requirement, and 55 after the section. A section that pageHasNotSpaceToSection rejects
     * closes the current page, and the section starts again at 700 on a new one. Sections are
     * never split across pages.
     */
    private static List<ASVSPdfBreakdownPage> getAsvsPdfBreakdownPages(ASVSBreakdown asvsBreakdown) {
        List<ASVSPdfBreakdownPage> pages = new ArrayList<>();

        int pdfPageRectangleHeight = 0;
        List<ASVSPdfBreakdownSectionRow> asvsPdfBreakdownSectionRows = new ArrayList<>();
        // 700 is just below the white header band, which writeBreakdownPageHeader draws from Y 740
        // up.
        int rowPositionY = 700;
        int sectionCount = 0;
        int leftAxis = 55;
        int pdfBreakdownRequirementDescriptionLineHeight = 7;
        int pdfBreakdownRequirementRowHeight = 15;
        // The limit counts characters, not measured text width, so a line of wide glyphs can still
        // come out longer on the page.
        int pdfDescriptionTextLimit = 85;

        // Define the PDF pages
        for (ASVSSection section : asvsBreakdown.getAsvsSections()) {
            // Reset for each section, so the height that setRectangleHeight stores covers only
            // this section.
            pdfPageRectangleHeight = 0;
            sectionCount++;
            // The fit check runs before the section row is built, so the page being closed never
            // holds part of this section.
            if (pageHasNotSpaceToSection(rowPositionY, section)) {
                pages.add(getPdfBreakdownPage(asvsPdfBreakdownSectionRows, rowPositionY));
                rowPositionY = 700;
                asvsPdfBreakdownSectionRows = new ArrayList<>();
            }

            ASVSPdfBreakdownSectionRow asvsPdfBreakdownSectionRow = new ASVSPdfBreakdownSectionRow();
            // The section title sits at the current Y; its first requirement is placed 35 points
            // lower. For example, a section at 700 has its first requirement at 665.
            asvsPdfBreakdownSectionRow.setYPosition(rowPositionY);
            asvsPdfBreakdownSectionRow.setXPosition(leftAxis);
            asvsPdfBreakdownSectionRow.setTitle(section.getTitle());
            asvsPdfBreakdownSectionRow.setRating(section.getRating());
            asvsPdfBreakdownSectionRow.setRequirementsPassed(String.valueOf(section.getTotalOkRequirement()));
            asvsPdfBreakdownSectionRow.setRequirementsFailed(String.valueOf(section.getTotalFailRequirement()));
            rowPositionY = rowPositionY - 35;
            pdfPageRectangleHeight = pdfPageRectangleHeight + 35;
            List<ASVSPdfBreakdownRequirementRow> asvsPdfBreakdownRequirementRows = new ArrayList<>();
            for (ASVSRequirement requirement : section.getAsvsRequirementList()) {
                ASVSPdfBreakdownRequirementRow asvsPdfBreakdownRequirementRow = new ASVSPdfBreakdownRequirementRow();
                asvsPdfBreakdownRequirementRow.setRequirementId(requirement.getRequirementId());
                asvsPdfBreakdownRequirementRow.setLevel1(requirement.isLevel1());
                asvsPdfBreakdownRequirementRow.setLevel2(requirement.isLevel2());
                asvsPdfBreakdownRequirementRow.setLevel3(requirement.isLevel3());
                asvsPdfBreakdownRequirementRow.setCweCode(requirement.getCweCode());
                asvsPdfBreakdownRequirementRow.setRating(requirement.getRating());
                asvsPdfBreakdownRequirementRow.setIssuesCount(requirement.getIssuesCount());
                asvsPdfBreakdownRequirementRow.setHotspotsCount(requirement.getHotspotsCount());
                // The requirement's Y is fixed before its description wraps. Extra description
                // lines fall below it, and the next requirement moves down by them as well.
                asvsPdfBreakdownRequirementRow.setYPosition(rowPositionY);
                asvsPdfBreakdownRequirementRow.setXPosition(leftAxis);
                List<PdfDescriptionRow> asvsPdfBreakdownRequirementDescriptionRows = new ArrayList<>();

                // Greedy word wrap: a word goes on the current line unless the current length plus
                // the word length would pass 85. The trailing space after each word counts toward
                // the length and stays in the text.
                String[] words = requirement.getDescription().split(" ");
                StringBuilder currentLine = new StringBuilder();

                for (String word : words) {
                    // For example, a line already holding 80 characters (its trailing space
                    // included) plus a 6-letter word gives 86, which is over 85. The line is
                    // stored at the current Y, Y drops by 7, and the word starts the next line.
                    if (currentLine.length() + word.length() > pdfDescriptionTextLimit) {
                        PdfDescriptionRow pdfDescriptionRow = new PdfDescriptionRow();
                        pdfDescriptionRow.setYPosition(rowPositionY);
                        pdfDescriptionRow.setXPosition(leftAxis + 40);
                        pdfDescriptionRow.setText(currentLine.toString());
                        asvsPdfBreakdownRequirementDescriptionRows.add(pdfDescriptionRow);
                        currentLine = new StringBuilder();
                        rowPositionY = rowPositionY - pdfBreakdownRequirementDescriptionLineHeight;
                        pdfPageRectangleHeight = pdfPageRectangleHeight + pdfBreakdownRequirementDescriptionLineHeight;
                    }
                    currentLine.append(word).append(" ");
                }
                // The last line is always added, so each requirement has at least one description
                // row, placed at the Y reached after the breaks.
                PdfDescriptionRow pdfDescriptionRow = new PdfDescriptionRow();
                pdfDescriptionRow.setYPosition(rowPositionY);
                pdfDescriptionRow.setXPosition(leftAxis + 40);
                pdfDescriptionRow.setText(currentLine.toString());
                asvsPdfBreakdownRequirementDescriptionRows.add(pdfDescriptionRow);
                asvsPdfBreakdownRequirementRow.setAsvsPdfBreakdownRequirementDescriptionRows(asvsPdfBreakdownRequirementDescriptionRows);
                asvsPdfBreakdownRequirementRows.add(asvsPdfBreakdownRequirementRow);
                asvsPdfBreakdownSectionRow.setRequirementRowList(asvsPdfBreakdownRequirementRows);
                // Example: a requirement at 665 with a two-line description has its lines at 665
                // and 658, so the next requirement is at 643.
                rowPositionY = rowPositionY - pdfBreakdownRequirementRowHeight;

                pdfPageRectangleHeight = pdfPageRectangleHeight + pdfBreakdownRequirementRowHeight;
            }
            // The 55-point gap after a section leaves room for the separator band that
            // writePdfBreakdownSection draws between sections.
            rowPositionY = rowPositionY - 55;
            pdfPageRectangleHeight = pdfPageRectangleHeight + 35;
            // writePdfBreakdownSection subtracts this height from the section's Y to place the
            // separator band under it.
            asvsPdfBreakdownSectionRow.setRectangleHeight(pdfPageRectangleHeight);

            asvsPdfBreakdownSectionRows.add(asvsPdfBreakdownSectionRow);
            // The last section closes the final page. With no sections at all, the list stays
            // empty and only the summary page is produced.
            if (sectionCount == asvsBreakdown.getAsvsSections().size()) {
                pages.add(getPdfBreakdownPage(asvsPdfBreakdownSectionRows, rowPositionY));
            }

        }
        return pages;
    }

    /**
     * Draws every section model of one page. The header line holds the title, a rating circle
     * after the title, "failed of total" and a label on the right. Below it comes a column header
     * row with a rule, then one line per requirement, and a shaded band between sections. Each
     * element is drawn relative to the Y values that getAsvsPdfBreakdownPages stored.
     */
    private void writePdfBreakdownSection(Locale rawLocale, ResourceBundle messages,
            List<ASVSPdfBreakdownSectionRow> asvsPdfBreakdownSectionRows, PDPageContentStream contentStream) throws IOException {
        contentStream.setNonStrokingColor(Color.BLACK);
        String of = messages.getString("zalrolin.security.asvs.of.text");
        String requirementFinal = messages.getString("zalrolin.security.asvs.requirement.final.title");

        // The score block starts at X 442 and moves right to 460 only for English, so the block
        // sits further right for that language.
        int pattScore = 442;
        if (rawLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pattScore = 460;
        }
        int sectionCount = 0;
        for (ASVSPdfBreakdownSectionRow asvsPdfBreakdownSectionRow : asvsPdfBreakdownSectionRows) {
            sectionCount++;
            // getStringWidth is in thousandths of the font size, so dividing by 1000 and
            // multiplying by the title's 10-point size gives its width in points. For example, a
            // width of 5000 units gives 50 points, and with X 55 the circle goes at 55+50+10 =
            // 115.
            PdfUtils.drawRatingCircle(contentStream,
                    (boldFont.getStringWidth(asvsPdfBreakdownSectionRow.getTitle()) / 1000.0F * 10.0F) + asvsPdfBreakdownSectionRow.getXPosition()
                            + 10.0F,
                    asvsPdfBreakdownSectionRow.getYPosition() + 4.0F, 7, asvsPdfBreakdownSectionRow.getRating(), lightFont);
            // Both values were written with String.valueOf from section totals, so they parse back
            // to integers.
            int total = Integer.parseInt(asvsPdfBreakdownSectionRow.getRequirementsPassed()) + Integer.parseInt(
                    asvsPdfBreakdownSectionRow.getRequirementsFailed());

            PdfUtils.drawText(contentStream, boldFont, 10, asvsPdfBreakdownSectionRow.getTitle(), asvsPdfBreakdownSectionRow.getXPosition(),
                    asvsPdfBreakdownSectionRow.getYPosition());
            // With the English value 460, the failed count is drawn at X 437, the word "of" at 448
            // and the total at 460.
            PdfUtils.drawText(contentStream, regularFont, 14, asvsPdfBreakdownSectionRow.getRequirementsFailed(), pattScore - 23,
                    asvsPdfBreakdownSectionRow.getYPosition() - 1);
            PdfUtils.drawText(contentStream, regularFont, 8, of, pattScore - 12,
                    asvsPdfBreakdownSectionRow.getYPosition() - 1);
            PdfUtils.drawText(contentStream, regularFont, 14, String.valueOf(total), pattScore,
                    asvsPdfBreakdownSectionRow.getYPosition() - 1);

            PdfUtils.drawRightAlignedText(contentStream, regularFont, 8, requirementFinal, 540,
                    asvsPdfBreakdownSectionRow.getYPosition() + 10);

            // The column header X positions (60, 90, 390 to 515) match the X values used for the
            // cells of each requirement line below.
            PdfUtils.drawText(contentStream, boldFont, 6, "#", 60, asvsPdfBreakdownSectionRow.getYPosition() - 25);
            PdfUtils.drawText(contentStream, boldFont, 6, messages.getString("zalrolin.security.asvs.table.description.title"), 90,
                    asvsPdfBreakdownSectionRow.getYPosition() - 25);

            PdfUtils.drawText(contentStream, boldFont, 6, "L1", 390, asvsPdfBreakdownSectionRow.getYPosition() - 25);
            PdfUtils.drawText(contentStream, boldFont, 6, "L2", 405, asvsPdfBreakdownSectionRow.getYPosition() - 25);
            PdfUtils.drawText(contentStream, boldFont, 6, "L3", 420, asvsPdfBreakdownSectionRow.getYPosition() - 25);
            PdfUtils.drawText(contentStream, boldFont, 6, "CWE", 435, asvsPdfBreakdownSectionRow.getYPosition() - 25);
            PdfUtils.drawText(contentStream, boldFont, 6,  messages.getString("zalrolin.security.asvs.table.rating.title"), 455, asvsPdfBreakdownSectionRow.getYPosition() - 25);
            PdfUtils.drawText(contentStream, boldFont, 6, messages.getString("zalrolin.security.asvs.table.issues.title"), 480, asvsPdfBreakdownSectionRow.getYPosition() - 25);
            PdfUtils.drawText(contentStream, boldFont, 6, "Hotspots", 515, asvsPdfBreakdownSectionRow.getYPosition() - 25);
            // A thin rule 30 points under the section title separates the column headers from the
            // requirement lines.
            PdfUtils.drawRectangle(contentStream, 55, asvsPdfBreakdownSectionRow.getYPosition() - 30, 490, 1,
                    Color.decode("#838c4c"));
            contentStream.setNonStrokingColor(Color.BLACK);
            // Each requirement line is drawn 10 points below its stored Y, the same offset used
            // for its description lines.
            for (ASVSPdfBreakdownRequirementRow requirementRow : asvsPdfBreakdownSectionRow.getRequirementRowList()) {
                PdfUtils.drawText(contentStream, boldFont, 7, requirementRow.getRequirementId(), requirementRow.getXPosition(),
                        requirementRow.getYPosition() - 10);
                writePdfBreakdownRequirementDescription(contentStream, requirementRow);
                writeRequirementLevels(contentStream, requirementRow);
                PdfUtils.drawText(contentStream, regularFont, 7, requirementRow.getCweCode(), 435,
                        requirementRow.getYPosition() - 10);
                PdfUtils.drawRatingCircle(contentStream, 463, requirementRow.getYPosition() - 8, 7, requirementRow.getRating(),
                        lightFont);

                PdfUtils.drawBreakdownValue(contentStream, regularFont, 7, String.valueOf(requirementRow.getIssuesCount()), 495,
                        requirementRow.getYPosition() - 10);
                PdfUtils.drawBreakdownValue(contentStream, regularFont, 7, String.valueOf(requirementRow.getHotspotsCount()), 525,
                        requirementRow.getYPosition() - 10);
            }

            // The band is skipped after the page's last section, so it appears only between
            // sections. It is placed at the section's Y minus its stored height.
            if (sectionCount < asvsPdfBreakdownSectionRows.size()) {
                PdfUtils.drawRectangle(contentStream, 20, asvsPdfBreakdownSectionRow.getYPosition() - asvsPdfBreakdownSectionRow.getRectangleHeight(),
                        555, 15,
                        Color.decode("#f7f7f7"));

            }

        }
    }

    /**
     * Draws a check mark from the built-in ZapfDingbats font under each level column (X 390, 405
     * and 420 for L1, L2 and L3) that applies, and leaves the other columns blank.
     */
    private static void writeRequirementLevels(PDPageContentStream contentStream, ASVSPdfBreakdownRequirementRow requirementRow)
            throws IOException {
        if (requirementRow.isLevel1()) {
            PdfUtils.drawText(contentStream, PDType1Font.ZAPF_DINGBATS, 7, "\u2714", 390,
                    requirementRow.getYPosition() - 10);
        }
        if (requirementRow.isLevel2()) {
            PdfUtils.drawText(contentStream, PDType1Font.ZAPF_DINGBATS, 7, "\u2714", 405,
                    requirementRow.getYPosition() - 10);
        }
        if (requirementRow.isLevel3()) {
            PdfUtils.drawText(contentStream, PDType1Font.ZAPF_DINGBATS, 7, "\u2714", 420,
                    requirementRow.getYPosition() - 10);
        }
    }

    /**
     * Each description line is drawn at its own stored position, shifted 10 points down like the
     * other cells of the requirement.
     */
    private void writePdfBreakdownRequirementDescription(PDPageContentStream contentStream, ASVSPdfBreakdownRequirementRow requirementRow)
            throws IOException {
        for (PdfDescriptionRow descriptionRow : requirementRow.getAsvsPdfBreakdownRequirementDescriptionRows()) {
            PdfUtils.drawText(contentStream, regularFont, 7, descriptionRow.getText(), descriptionRow.getXPosition(),
                    descriptionRow.getYPosition() - 10);
        }
    }

    /**
     * Redraws the header for a breakdown page: a white band, a rule, the logo, the plugin name,
     * the ASVS version, the OWASP image, and the project labels and values. The version label and
     * the OWASP image use the same coordinates as on the summary page.
     */
    private void writeBreakdownPageHeader(String branch, String pullRequest, ResourceBundle messages, PDDocument document,
            SonarQubeProject sonarQubeProject, String asvsVersion,
            PDPageContentStream contentStream) throws IOException {

        // A portfolio is detected from the project's qualifier and passed on so the header values
        // can show it differently.
        boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());
        PdfUtils.drawRectangle(contentStream, 20, 740, 555, 80, Color.WHITE);
        PdfUtils.drawRectangle(contentStream, 50, 780, 500, 2, Color.decode("#838c4c"));
        contentStream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawHeaderLogo(document, contentStream, "/static/images/sonarqube.png", "sonarqube-logo");
        PdfUtils.drawText(contentStream, regularFont, 8, messages.getString("zalrolin.security.plugin.name"), 470, 805);
        PdfUtils.drawText(contentStream, regularFont, 12, "ASVS " + asvsVersion, 487, 791);
        PdfUtils.writeOWASPHeaderImage(document, contentStream, 415, 785);

        PdfUtils.writeProjectInfoLabels(document, contentStream, sonarQubeProject, messages, ParamUtils.hasValue(pullRequest));
        // The project, branch and pull request are bundled into ReportParams because
        // writeProjectInfoValues takes them in that form.
        ReportParams reportParams = new ReportParams();
        reportParams.setSonarQubeProject(sonarQubeProject);
        reportParams.setBranch(branch);
        reportParams.setPullRequest(pullRequest);

        PdfUtils.writeProjectInfoValues(document, contentStream, reportParams, isPortfolio,
                sonarQubeProject.getLastAnalysis(), messages);

    }

    /**
     * Estimates whether a section fits on the current page. It does not fit once Y is at or below
     * 100, once the 35-point header would reach 140, or once 30 points per requirement would reach
     * 140. For example, at Y 400, nine requirements give 400-270 = 130, so a new page starts;
     * eight give 160, so the section stays. The estimate takes 30 points per requirement, while
     * the layout uses 15 plus 7 for each wrapped line.
     */
    private static boolean pageHasNotSpaceToSection(int rowPositionY, ASVSSection section) {
        // Subtract the section wrapper heights
        int sectionWrapperHeight = 35;
        int requirementRowheight = 30;
        return (rowPositionY <= 100) || (rowPositionY - sectionWrapperHeight <= 140) || (rowPositionY
                - (section.getAsvsRequirementList().size() * requirementRowheight) <= 140);
    }

    /**
     * Draws the chapter table on the summary page: three intro lines, one 25-point row per chapter
     * starting at Y 480, then a totals row under a rule. For example, with three chapters the rows
     * are at 480, 455 and 430, the rule is at 415, and the totals are at 391.
     */
    private void writeASVSChaptersBreakdown(PDPageContentStream contentStream, String totalRequirementPassed, String totalRequirementFailed,
            ASVSBreakdown asvsBreakdown, String asvsRating, Locale rawLocale) throws IOException {
        // The bundle is fetched again because only the locale is passed in. It uses the same
        // English fallback as in generatePdf.
        ResourceBundle messages = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity_pdf", rawLocale, TemplateUtils.ENGLISH_FALLBACK);
        contentStream.setNonStrokingColor(Color.BLACK);

        PdfUtils.drawText(contentStream, lightFont, 8,  messages.getString("zalrolin.security.asvs.description.first.line"), 65, 550);
        PdfUtils.drawText(contentStream, lightFont, 8,  messages.getString("zalrolin.security.asvs.description.second.line"), 65, 540);
        PdfUtils.drawText(contentStream, lightFont, 8, messages.getString("zalrolin.security.asvs.description.third.line"), 65, 530);

        int rowPositionY = 480;
        int ratingPositionY = 482;
        int chapterCount = 0;
        for (ASVSChapter chapter : asvsBreakdown.getAsvsChapters()) {
            // The test runs before chapterCount is incremented, so the first, third and fifth
            // chapters get the shaded background and the others stay white.
            if (chapterCount % 2 == 0) {
                PdfUtils.drawRectangle(contentStream, 60, rowPositionY - 10, 290, 25, Color.decode("#f7f7f7"));
                PdfUtils.drawRectangle(contentStream, 370, rowPositionY - 10, 75, 25, Color.decode("#f7f7f7"));
                PdfUtils.drawRectangle(contentStream, 460, rowPositionY - 10, 85, 25, Color.decode("#f7f7f7"));
                // Black is set again so the chapter text after the shaded rectangles is drawn in
                // black.
                contentStream.setNonStrokingColor(Color.BLACK);
            }
            chapterCount++;
            PdfUtils.drawText(contentStream, regularFont, 10, chapter.getChapterName(), 65, rowPositionY);
            PdfUtils.drawRatingCircle(contentStream, 330, ratingPositionY, 10, chapter.getRating(), lightFont);

            // A count above zero is drawn in bold; a zero is drawn in the light font, so non-zero
            // cells stand out. The same rule applies to the next three columns.
            if (chapter.getTotalRequirementPassed() > 0) {
                PdfUtils.drawBreakdownValue(contentStream, boldFont, 10, String.valueOf(chapter.getTotalRequirementPassed()), 385,
                        rowPositionY);
            } else {
                PdfUtils.drawBreakdownValue(contentStream, lightFont, 10, String.valueOf(chapter.getTotalRequirementPassed()), 385,
                        rowPositionY);
            }

            if (chapter.getTotalRequirementFailed() > 0) {
                PdfUtils.drawBreakdownValue(contentStream, boldFont, 10, String.valueOf(chapter.getTotalRequirementFailed()), 428,
                        rowPositionY);
            } else {
                PdfUtils.drawBreakdownValue(contentStream, lightFont, 10, String.valueOf(chapter.getTotalRequirementFailed()), 428,
                        rowPositionY);
            }

            if (chapter.getTotalIssues() > 0) {
                PdfUtils.drawBreakdownValue(contentStream, boldFont, 10, String.valueOf(chapter.getTotalIssues()), 480,
                        rowPositionY);
            } else {
                PdfUtils.drawBreakdownValue(contentStream, lightFont, 10, String.valueOf(chapter.getTotalIssues()), 480,
                        rowPositionY);

            }
            if (chapter.getTotalHotspots() > 0) {
                PdfUtils.drawBreakdownValue(contentStream, boldFont, 10, String.valueOf(chapter.getTotalHotspots()), 525,
                        rowPositionY);
            } else {
                PdfUtils.drawBreakdownValue(contentStream, lightFont, 10, String.valueOf(chapter.getTotalHotspots()), 525,
                        rowPositionY);

            }
            rowPositionY = rowPositionY - 25;
            // The rating circle's Y moves with the row and stays 2 points above the text baseline.
            ratingPositionY = ratingPositionY - 25;

        }
        // After the loop rowPositionY is 25 below the last row, so the rule at rowPositionY + 10
        // sits 15 points under the last chapter.
        PdfUtils.drawRectangle(contentStream, 245, rowPositionY + 10, 300, 1, Color.decode("#838c4c"));
        contentStream.setNonStrokingColor(Color.BLACK);

        PdfUtils.drawRightAlignedText(contentStream, regularFont, 10, "Rating ASVS", 305, rowPositionY);

        // ratingPositionY minus 10 equals rowPositionY minus 8, which lines the overall rating
        // circle up with the totals drawn at rowPositionY minus 14.
        PdfUtils.drawRatingCircle(contentStream, 330, ratingPositionY - 10, 10, asvsRating, lightFont);

        PdfUtils.drawBreakdownValue(contentStream, boldFont, 12, totalRequirementPassed, 385, rowPositionY - 14);
        PdfUtils.drawBreakdownValue(contentStream, boldFont, 12, totalRequirementFailed, 428, rowPositionY - 14);
        PdfUtils.drawBreakdownValue(contentStream, boldFont, 12, String.valueOf(asvsBreakdown.getTotalIssues()), 480, rowPositionY - 14);
        PdfUtils.drawBreakdownValue(contentStream, boldFont, 12, String.valueOf(asvsBreakdown.getTotalHotspots()), 525, rowPositionY - 14);


    }

    /**
     * Builds a 400 by 400 donut chart with no title, legend, labels or border, one slice per
     * rating. It is only rendered to an image for the summary page.
     */
    private static PieChart getPieChart(ZalrolinChart zalrolinChart, ResourceBundle messages) {
        PieChart pieChart = new PieChartBuilder()
                .width(400)
                .height(400)
                .build();

        pieChart.getStyler().setDefaultSeriesRenderStyle(PieSeries.PieSeriesRenderStyle.Donut);
        pieChart.getStyler().setLegendVisible(false);
        pieChart.getStyler().setChartTitleBoxVisible(false);
        pieChart.getStyler().setChartTitleVisible(false);
        pieChart.getStyler().setPlotBorderVisible(false);
        pieChart.getStyler().setLabelsVisible(false);
        pieChart.getStyler().setChartBackgroundColor(Color.white);
        pieChart.getStyler().setPlotBackgroundColor(Color.white);
        pieChart.getStyler().setDonutThickness(0.25);
        pieChart.getStyler().setSliceBorderWidth(5.0);

        // Only the first dataset is used. Its values are read by position (0 is A up to 4 is E),
        // so the dataset needs at least five entries that are Numbers, or this method throws.
        List<?> data = zalrolinChart.getData().getDatasets().get(0).getData();

        // Slices are added from E down to A, and each rating has its own fill color.
        pieChart.addSeries(messages.getString("zalrolin.security.asvs.rating.requirement.E"),
                        (Number) data.get(4))
                .setFillColor(Color.decode("#FD7122"));

        pieChart.addSeries(messages.getString("zalrolin.security.asvs.rating.requirement.D"),
                        (Number) data.get(3))
                .setFillColor(Color.decode("#F8CD5B"));

        pieChart.addSeries(messages.getString("zalrolin.security.asvs.rating.requirement.C"),
                        (Number) data.get(2))
                .setFillColor(Color.decode("#F8CD5C"));

        pieChart.addSeries(messages.getString("zalrolin.security.asvs.rating.requirement.B"),
                        (Number) data.get(1))
                .setFillColor(Color.decode("#10D05B"));

        pieChart.addSeries(messages.getString("zalrolin.security.asvs.rating.requirement.A"),
                        (Number) data.get(0))
                .setFillColor(Color.decode("#32D583"));

        return pieChart;
    }

    /**
     * Wraps a page's section rows in a page model with its white panel. The panel starts at the
     * lowest Y reached and reaches up to 720. For example, when the layout ends at 300, the panel
     * runs from 300 to 720 with a height of 420.
     */
    private static ASVSPdfBreakdownPage getPdfBreakdownPage(List<ASVSPdfBreakdownSectionRow> asvsPdfBreakdownSectionRows, int rowPositionY) {
        ASVSPdfBreakdownPage asvsPdfBreakdownPage = new ASVSPdfBreakdownPage();

        int pdfPageHeightLimit = 720;
        asvsPdfBreakdownPage.setRectangleHeight(pdfPageHeightLimit - rowPositionY);
        asvsPdfBreakdownPage.setRectangleWidth(555);
        asvsPdfBreakdownPage.setRectangleXPosition(20);
        asvsPdfBreakdownPage.setRectangleYPosition(rowPositionY);
        asvsPdfBreakdownPage.setAsvsPdfBreakdownSectionRows(asvsPdfBreakdownSectionRows);
        return asvsPdfBreakdownPage;
    }

    /**
     * Draws the title and column headings of the summary page's chapter table at Y 500. These X
     * positions line up with the values that writeASVSChaptersBreakdown draws underneath.
     */
    private void writeASVSChaptersBreakdownTableHeader(PDDocument document, PDPageContentStream contentStream, String asvsVersion,
            ResourceBundle messages) throws IOException {

        PdfUtils.writeBreakdownLogoImage(document, contentStream, "owasp", 50, 560);

        contentStream.setNonStrokingColor(Color.BLACK);

        PdfUtils.drawText(contentStream, boldFont, 20, messages.getString("zalrolin.security.asvs.main.label") + " " + asvsVersion, 190, 572);
        PdfUtils.drawText(contentStream, regularFont, 20, messages.getString("zalrolin.security.asvs.chapter.breakdown.title"), 300, 572);

        contentStream.setNonStrokingColor(Color.decode("#807D78"));

        PdfUtils.drawText(contentStream, boldFont, 8, messages.getString("zalrolin.security.asvs.chapter.title"), 65, 500);
        PdfUtils.drawText(contentStream, boldFont, 8, messages.getString("zalrolin.security.asvs.table.rating.title"), 317, 500);
        // The shared "requirements" heading is centred at X 403, over the passed column at 370 and
        // the failed column at 415.
        PdfUtils.drawCenterText(contentStream, boldFont, 8,
                messages.getString("zalrolin.security.asvs.chapter.table.requirements.title"), 403, 520);

        PdfUtils.drawText(contentStream, boldFont, 8,
                messages.getString("zalrolin.security.asvs.chapter.table.requirements.passed.title"), 370, 500);
        PdfUtils.drawText(contentStream, boldFont, 8,
                messages.getString("zalrolin.security.asvs.chapter.table.requirements.failed.title"), 415, 500);

        PdfUtils.drawText(contentStream, boldFont, 8,  messages.getString("zalrolin.security.asvs.table.issues.title"), 460, 500);
        PdfUtils.drawText(contentStream, boldFont, 8,
                messages.getString("zalrolin.security.asvs.chapter.table.hotspots.title"), 510, 500);
    }

    /**
     * Draws the four headline figures on the summary page. Each label is drawn at Y 725 or 685,
     * and its value is drawn 25 points lower at 700 or 660. Issues and hotspots are in the left
     * column at X 50; passed and failed requirements are at X 225.
     */
    private void writeASVSHeaderDetails(PDPageContentStream contentStream, ASVSBreakdown asvsBreakdown,
            String totalRequirementFailed, String totalRequirementPassed, ResourceBundle messages) throws IOException {
        contentStream.setNonStrokingColor(Color.decode("#807D78"));

        PdfUtils.drawText(contentStream, boldFont, 8, messages.getString("zalrolin.security.asvs.title.issues.label"), 50, 725);


        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        PdfUtils.drawText(contentStream, boldFont, 8, messages.getString("zalrolin.security.asvs.title.hotspots.label"), 50, 685);

        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        PdfUtils.drawText(contentStream, boldFont, 8, messages.getString("zalrolin.security.asvs.requirements.passed.label"), 225, 725);

        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        PdfUtils.drawText(contentStream, boldFont, 8, messages.getString("zalrolin.security.asvs.requirements.failed.label"), 225, 685);

        contentStream.setNonStrokingColor(Color.BLACK);

        PdfUtils.drawText(contentStream, boldFont, 18, String.valueOf(asvsBreakdown.getTotalIssues()), 50, 700);

        PdfUtils.drawText(contentStream, boldFont, 18, String.valueOf(asvsBreakdown.getTotalHotspots()), 50, 660);

        // Failed is drawn at 660 under its label at 685, and passed at 700 under its label at 725.
        // The labels and values must keep these matching Y values.
        PdfUtils.drawText(contentStream, boldFont, 18, totalRequirementFailed, 225, 660);
        PdfUtils.drawText(contentStream, boldFont, 18, totalRequirementPassed, 225, 700);
    }

    /**
     * Returns the fixed report type name "ASVS".
     */
    @Override
    protected String getReportType() {
        return "ASVS";
    }

}
