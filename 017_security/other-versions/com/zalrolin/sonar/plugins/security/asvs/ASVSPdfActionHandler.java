/*
 * Builds an OWASP ASVS compliance report as a PDF with PDFBox and writes it to the web-service
 * response. generatePdf takes the report values from ASVSReport.generateReportParams and draws a
 * summary first page with the header, a donut chart of requirement ratings, totals and a
 * per-chapter table. It then lays out the per-section requirement breakdown in two passes:
 * getAsvsPdfBreakdownPages computes every row position and page split up front, and
 * writePdfBreakdownSection only draws at those stored positions. The three font fields are loaded
 * per document at the start of generatePdf and are read by every drawing method that writes text,
 * so they must be set before any of those run.
 */
package com.zalrolin.sonar.plugins.security.asvs;

import com.zalrolin.sonar.plugins.security.handler.AbstractPdfHandler;
import com.zalrolin.sonar.plugins.security.model.ASVSBreakdown;
import com.zalrolin.sonar.plugins.security.model.ASVSChapter;
import com.zalrolin.sonar.plugins.security.model.ASVSRequirement;
import com.zalrolin.sonar.plugins.security.model.ASVSSection;
import com.zalrolin.sonar.plugins.security.model.ZalrolinChart;
import com.zalrolin.sonar.plugins.security.model.asvs.ASVSPdfBreakdownPage;
import com.zalrolin.sonar.plugins.security.model.asvs.ASVSPdfBreakdownRequirementRow;
import com.zalrolin.sonar.plugins.security.model.asvs.ASVSPdfBreakdownSectionRow;
import com.zalrolin.sonar.plugins.security.model.pdf.PdfDescriptionRow;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.google.gson.Gson;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeQualifier;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;

import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawBreakdownValue;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawCenterText;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawFooterImage;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawHeaderLogo;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawIcon;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawRatingCircle;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawRectangle;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawRightAlignedText;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawText;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.getBoldFont;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.getByteArrayFromBufferedImage;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.getLightFont;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.getRegularFont;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.setPageBackground;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.writeBreakdownLogoImage;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.writeCommonHeaderLabels;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.writeCommonHeaderValues;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.writeFirstPageHeader;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.writeOWASPHeaderImage;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.writeProjectInfoLabels;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.writeProjectInfoValues;
import static com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils.getPublicRootUrl;

/**
 * PDF handler for the ASVS report type; its only state besides the configuration is the set of
 * fonts loaded for the document currently being built.
 */
public class ASVSPdfActionHandler extends AbstractPdfHandler {

    /**
     * Receives the IOException raised while building or saving the document, since generatePdf
     * does not pass it on to the caller.
     */
    private static final Logger LOG = Loggers.get(ASVSPdfActionHandler.class);

    /**
     * Read only to obtain the public root URL passed into the report parameters.
     */
    private final Configuration configuration;
    /**
     * Set in generatePdf from the current PDDocument, because PDType0Font instances are bound to
     * the document that loaded them; it is used for the rating-circle labels and for zero values
     * in the chapter table.
     */
    private PDType0Font lightFont;
    /**
     * Set together with the other fonts at the start of generatePdf; used for titles, column
     * headers and non-zero counts, and its glyph widths position the section rating circle.
     */
    private PDType0Font boldFont;
    /**
     * Document-bound font for body text, requirement descriptions and page numbers, loaded
     * alongside the other two fonts.
     */
    private PDType0Font regularFont;

    /**
     * The configuration is kept rather than read here, so the public root URL is looked up again
     * on every generatePdf call.
     */
    public ASVSPdfActionHandler(final Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Builds the whole document in memory and saves it to the response only once every page is
     * finished; an IOException on the way is logged and nothing is saved, so the response gets no
     * PDF body.
     */
    @Override
    public void generatePdf(final Response response, final String projectKey, final Locale locale, final WsClient wsClient,
                            final String branch) throws SonarQubeException {
        // The bundle lookup falls back to the English bundle before the base bundle, so an
        // unsupported request locale resolves to the English texts rather than the server's own
        // locale.
        final ResourceBundle resourceBundle = getPdfResourceBundle(locale);

        // All report data comes from this context; the code below reads the keys sonarQubeProject,
        // asvsVersion, asvsBreakdown, asvsRating, totalRequirementPassed, totalRequirementFailed
        // and requirementChart, and calls toString or a cast on each, so a missing key fails with
        // a NullPointerException.
        final VelocityContext params =
                ASVSReport.generateReportParams(projectKey, branch, getPublicRootUrl(this.configuration), locale, wsClient, true);

        // The first page is number 1; the counter is raised once per breakdown page and printed at
        // the bottom right of each page.
        int pageNumber = 1;
        // try-with-resources closes the document whether saving succeeds or an IOException is
        // thrown.
        try (final PDDocument document = new PDDocument()) {

            // The fonts must be loaded into this document before the first drawText call below and
            // before any helper method that reads the font fields.
            this.regularFont = getRegularFont(document);
            this.lightFont = getLightFont(document);
            this.boldFont = getBoldFont(document);

            // A4 in PDFBox units measures about 595 by 842 points, with y counting up from the
            // bottom edge, so larger y values sit higher on the page.
            final PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);

            final SonarQubeProject sonarQubeProject = (SonarQubeProject) params.get("sonarQubeProject");
            final String asvsVersion = params.get("asvsVersion").toString();
            final ASVSBreakdown asvsBreakdown = (ASVSBreakdown) params.get("asvsBreakdown");

            // The first page's content stream is closed at the end of this block, before any
            // breakdown page gets its own stream.
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                setPageBackground(page, contentStream);

                writeFirstPageHeader(document, contentStream);
                final String asvsRating = params.get("asvsRating").toString();
                final String totalRequirementPassed = params.get("totalRequirementPassed").toString();
                final String totalRequirementFailed = params.get("totalRequirementFailed").toString();

                // Version label and OWASP image sit at the top right; the breakdown page header
                // repeats these coordinates so every page matches.
                drawText(contentStream, this.regularFont, 12, "ASVS " + asvsVersion, 487, 791);
                writeOWASPHeaderImage(document, contentStream, 415, 785);

                // The chart parameter is stored encoded. It is decoded first and only then parsed
                // as JSON into ZalrolinChart.
                final String requirementChartJson =
                        ParamUtils.getDecodedValue(params.get("requirementChart").toString());
                final ZalrolinChart zalrolinChart = new Gson().fromJson(requirementChartJson, ZalrolinChart.class);

                // Write rating chart
                final PieChart requirementPieChart = getPieChart(zalrolinChart, resourceBundle);
                // The chart is rendered to a 400 by 400 bitmap and then scaled into the 80 by 80
                // box drawn below.
                final byte[] bufferedImageToArray =
                        getByteArrayFromBufferedImage(BitmapEncoder.getBufferedImage(requirementPieChart));

                // The chart box spans x 465 to 545 and y 645 to 725, so its centre is (505, 685),
                // where the rating circle below is drawn over the donut's hole.
                drawIcon(contentStream,
                        PDImageXObject.createFromByteArray(document, bufferedImageToArray, "pie-chart"),
                        465, 645, 80, 80);

                // Write rating circle
                drawRatingCircle(contentStream, 505, 685, 20, asvsRating, this.lightFont);

                // The grey fill set here stays in effect for the right-aligned label that follows.
                contentStream.setNonStrokingColor(Color.decode("#807D78"));
                drawRightAlignedText(contentStream, this.boldFont, 8,
                        resourceBundle.getString("zalrolin.security.asvs.rating.distribution.label"), 550, 735);

                writeCommonHeaderLabels(resourceBundle, sonarQubeProject, document, contentStream);
                writeCommonHeaderValues(branch, resourceBundle, sonarQubeProject, document, contentStream);

                // Issue, hotspot and requirement totals are drawn in the band between the header
                // and the white table panel.
                writeASVSHeaderDetails(contentStream, asvsBreakdown, totalRequirementFailed, totalRequirementPassed, resourceBundle);

                // White panel from y 60 to 625; the chapter table header and rows drawn next are
                // all placed inside it.
                drawRectangle(contentStream, 20, 60, 555, 565, Color.WHITE);
                writeASVSChaptersBreakdownTableHeader(document, contentStream, asvsVersion, resourceBundle);
                // Draws the chapter rows from y 480 downward in steps of 25 and ends with a totals
                // row.
                writeASVSChaptersBreakdown(contentStream, totalRequirementPassed, totalRequirementFailed,
                        asvsBreakdown, asvsRating, locale);

                // White footer band from y 10 to 45; the page number at y 25 falls inside it.
                drawRectangle(contentStream, 20, 10, 555, 35, Color.WHITE);
                drawFooterImage(projectKey, wsClient, document, contentStream, sonarQubeProject.getSonarQubeQualifier());

                // Switches the fill back to black, since earlier drawing on this page set grey
                // fills.
                contentStream.setNonStrokingColor(Color.BLACK);
                drawText(contentStream, this.regularFont, 8, String.valueOf(pageNumber), 545, 25);
            }

            // Positions are all computed before any breakdown page is created, so the number of
            // pages is known from the size of this list; an empty section list gives no breakdown
            // pages.
            final List<ASVSPdfBreakdownPage> asvsPdfBreakdownPages =
                    getAsvsPdfBreakdownPages(asvsBreakdown);

            // Each entry becomes one new A4 page with the shared header, a white panel sized to
            // its content, its section rows and the footer.
            for (final ASVSPdfBreakdownPage pdfBreakdownPage : asvsPdfBreakdownPages) {
                pageNumber++;
                final PDPage pageBreakDown = new PDPage(PDRectangle.A4);
                document.addPage(pageBreakDown);
                try (PDPageContentStream contentStreamBreakDown = new PDPageContentStream(document, pageBreakDown)) {
                    setPageBackground(pageBreakDown, contentStreamBreakDown);

                    writeBreakdownPageHeader(branch, resourceBundle, document, sonarQubeProject, asvsVersion, contentStreamBreakDown);

                    // The panel runs from the page's lowest used y up to 720, which is where
                    // getPdfBreakdownPage puts its top edge.
                    drawRectangle(contentStreamBreakDown, pdfBreakdownPage.getRectangleXPosition(), pdfBreakdownPage.getRectangleYPosition(),
                            pdfBreakdownPage.getRectangleWidth(), pdfBreakdownPage.getRectangleHeight(), Color.WHITE);
                    writePdfBreakdownSection(locale, resourceBundle, pdfBreakdownPage.getAsvsPdfBreakdownSectionRows(), contentStreamBreakDown);

                    drawRectangle(contentStreamBreakDown, 20, 10, 555, 35, Color.WHITE);
                    drawFooterImage(projectKey, wsClient, document, contentStreamBreakDown,
                            sonarQubeProject.getSonarQubeQualifier());

                    contentStreamBreakDown.setNonStrokingColor(Color.BLACK);
                    drawText(contentStreamBreakDown, this.regularFont, 8, String.valueOf(pageNumber), 545, 25);
                }
            }

            // Headers are set only after every page has been drawn without error.
            response.setHeader("Content-Type", "application/pdf");
            // Colons in the project key become dashes for the file name, so a key such as org:app
            // gives org-app.pdf.
            response.setHeader("Content-Disposition", "filename=" + projectKey.replace(':', '-') + ".pdf");
            document.save(response.stream().output());

        } catch (IOException e) {
            // Logs the failure and returns normally, so the caller is not told that no PDF was
            // written.
            LOG.error("Unable to generate PDF", e);
        }
    }

    /**
     * Walks every section and requirement once, assigning a y position to each line and starting a
     * new page whenever pageHasNotSpaceToSection says the next section will not fit; sections are
     * never split across pages. Trace for one section with two requirements whose descriptions fit
     * on one line each: the section row is at y 700, y drops 35 to 665, the first requirement is
     * at 665 and y drops 15 to 650, the second is at 650 and y drops 15 to 635, then the section
     * trailer drops 55 to 580. As the last section, it closes a page with a panel height of 720 -
     * 580 = 140.
     */
    private static List<ASVSPdfBreakdownPage> getAsvsPdfBreakdownPages(final ASVSBreakdown asvsBreakdown) {
        final List<ASVSPdfBreakdownPage> zalrolinPdfBreakdownPages = new ArrayList<>();
        List<ASVSPdfBreakdownSectionRow> asvsPdfBreakdownSectionRows = new ArrayList<>();
        // Each page's content starts at y 700, just below the header band that
        // writeBreakdownPageHeader draws from 740 up.
        int y = 700;
        int sectionCount = 0;
        final int x = 55;
        final int sectionSpacing = 15;
        final int rowSpacing = 7;
        // Maximum length in characters of one description line, counting the trailing space added
        // after each word.
        final int maxesLength = 85;
        for (final ASVSSection asvsSection : asvsBreakdown.getAsvsSections()) {
            sectionCount++;
            int sectionHeight = 0;
            // The check is made only when the current page already has a section, so a section
            // always goes on the page it starts, even if it is taller than the space left.
            if (!asvsPdfBreakdownSectionRows.isEmpty() && pageHasNotSpaceToSection(y, asvsSection)) {
                // The page is closed at the y reached so far, and that y becomes the bottom edge
                // of its white panel.
                zalrolinPdfBreakdownPages.add(getPdfBreakdownPage(asvsPdfBreakdownSectionRows, y));
                y = 700;
                asvsPdfBreakdownSectionRows = new ArrayList<>();
            }

            final ASVSPdfBreakdownSectionRow asvsPdfBreakdownSectionRow =
                    new ASVSPdfBreakdownSectionRow();

            asvsPdfBreakdownSectionRow.setYPosition(y);
            asvsPdfBreakdownSectionRow.setXPosition(x);
            asvsPdfBreakdownSectionRow.setTitle(asvsSection.getTitle());
            asvsPdfBreakdownSectionRow.setRating(asvsSection.getRating());
            asvsPdfBreakdownSectionRow.setRequirementsPassed(String.valueOf(asvsSection.getTotalOkRequirement()));
            asvsPdfBreakdownSectionRow.setRequirementsFailed(String.valueOf(asvsSection.getTotalFailRequirement()));

            // 35 points cover the section title and the column header line, which
            // writePdfBreakdownSection draws at the section y and at y - 25.
            y -= 35;
            sectionHeight += 35;

            final List<ASVSPdfBreakdownRequirementRow> asvsPdfBreakdownRequirementRows =
                    new ArrayList<>();
            for (final ASVSRequirement asvsRequirement : asvsSection.getAsvsRequirementList()) {
                final ASVSPdfBreakdownRequirementRow asvsPdfBreakdownRequirementRow =
                        new ASVSPdfBreakdownRequirementRow();
                asvsPdfBreakdownRequirementRow.setRequirementId(asvsRequirement.getRequirementId());
                asvsPdfBreakdownRequirementRow.setLevel1(asvsRequirement.isLevel1());
                asvsPdfBreakdownRequirementRow.setLevel2(asvsRequirement.isLevel2());
                asvsPdfBreakdownRequirementRow.setLevel3(asvsRequirement.isLevel3());
                asvsPdfBreakdownRequirementRow.setCweCode(asvsRequirement.getCweCode());
                asvsPdfBreakdownRequirementRow.setRating(asvsRequirement.getRating());
                asvsPdfBreakdownRequirementRow.setIssuesCount(asvsRequirement.getIssuesCount());
                asvsPdfBreakdownRequirementRow.setHotspotsCount(asvsRequirement.getHotspotsCount());
                asvsPdfBreakdownRequirementRow.setYPosition(y);
                asvsPdfBreakdownRequirementRow.setXPosition(x);

                final List<PdfDescriptionRow> asvsPdfBreakdownRequirementDescriptionRows = new ArrayList<>();
                // Splits on single spaces only, so runs of spaces give empty words that still add
                // one space to the line.
                final String[] splittedDescription = asvsRequirement.getDescription().split(" ");
                StringBuilder descriptionPart = new StringBuilder();
                for (final String word : splittedDescription) {
                    if (descriptionPart.length() + word.length() <= maxesLength) {
                        descriptionPart.append(word).append(" ");
                    } else {
                        final PdfDescriptionRow asvsPdfBreakdownRequirementDescriptionRow =
                                new PdfDescriptionRow();
                        // The line just filled keeps the current y; the decrement after it moves
                        // only the lines that follow.
                        asvsPdfBreakdownRequirementDescriptionRow.setYPosition(y);
                        // Description text is indented 40 points from the requirement id column.
                        asvsPdfBreakdownRequirementDescriptionRow.setXPosition(x + 40);
                        asvsPdfBreakdownRequirementDescriptionRow.setText(descriptionPart.toString());

                        asvsPdfBreakdownRequirementDescriptionRows.add(asvsPdfBreakdownRequirementDescriptionRow);
                        descriptionPart = new StringBuilder(word).append(" ");
                        y -= rowSpacing;
                        sectionHeight += rowSpacing;
                    }
                }

                // The remaining buffered words always form one last line, so every requirement has
                // at least one description line.
                final PdfDescriptionRow asvsPdfBreakdownRequirementDescriptionRow =
                        new PdfDescriptionRow();
                asvsPdfBreakdownRequirementDescriptionRow.setYPosition(y);
                asvsPdfBreakdownRequirementDescriptionRow.setXPosition(x + 40);
                asvsPdfBreakdownRequirementDescriptionRow.setText(descriptionPart.toString());
                asvsPdfBreakdownRequirementDescriptionRows.add(asvsPdfBreakdownRequirementDescriptionRow);

                asvsPdfBreakdownRequirementRow.setAsvsPdfBreakdownRequirementDescriptionRows(asvsPdfBreakdownRequirementDescriptionRows);
                asvsPdfBreakdownRequirementRows.add(asvsPdfBreakdownRequirementRow);

                // The same list is set again after each requirement; the section row ends up
                // holding all of them, and a section with no requirements never gets a list set.
                asvsPdfBreakdownSectionRow.setRequirementRowList(asvsPdfBreakdownRequirementRows);

                // 15 points separate one requirement from the next.
                y -= sectionSpacing;
                sectionHeight += sectionSpacing;
            }

            // y drops by 55 but the section height grows only by 35, so 20 points of each trailer
            // lie below the section's recorded height.
            y -= 20 * 2 + 15;
            sectionHeight += 35;

            asvsPdfBreakdownSectionRow.setRectangleHeight(sectionHeight);
            asvsPdfBreakdownSectionRows.add(asvsPdfBreakdownSectionRow);

            // Counting sections is how the last one is found, so the final page is closed even
            // when it holds one section.
            if (sectionCount == asvsBreakdown.getAsvsSections().size()) {
                zalrolinPdfBreakdownPages.add(getPdfBreakdownPage(asvsPdfBreakdownSectionRows, y));
            }
        }
        return zalrolinPdfBreakdownPages;
    }

    /**
     * Draws a page's sections at the positions computed by getAsvsPdfBreakdownPages: title with
     * rating circle, the failed-of-total counts, the column headers and one row per requirement.
     */
    private void writePdfBreakdownSection(final Locale locale, final ResourceBundle resourceBundle, final List<ASVSPdfBreakdownSectionRow> asvsPdfBreakdownSectionRows,
                                          final PDPageContentStream contentStream) throws IOException {
        contentStream.setNonStrokingColor(Color.BLACK);

        // Localized word placed between the failed count and the total count, as in 3 of 10.
        final String suffixTitle = resourceBundle.getString("zalrolin.security.asvs.of.text");
        final String titleFinal = resourceBundle.getString("zalrolin.security.asvs.requirement.final.title");
        int sectionCount = 0;

        // English text starts the count group 18 points further right than other languages, which
        // suits the length of the localized word between the counts.
        final int xOfText = locale.getLanguage().equals(Locale.ENGLISH.getLanguage()) ? 460 : 442;

        for (final ASVSPdfBreakdownSectionRow pdfBreakdownSection : asvsPdfBreakdownSectionRows) {
            sectionCount++;
            // The circle sits 10 points right of the bold title: PDFBox reports glyph widths in
            // thousandths of the font size, so a title 5000 units wide at size 10 is 50 points,
            // and with x 55 the circle goes at 55 + 50 + 10 = 115.
            drawRatingCircle(contentStream,
                    pdfBreakdownSection.getXPosition() +
                            (this.boldFont.getStringWidth(pdfBreakdownSection.getTitle()) / 1000f * 10) + 10,
                    pdfBreakdownSection.getYPosition() + 4,
                    7,
                    pdfBreakdownSection.getRating(), this.lightFont);

            // The counts were stored as strings by getAsvsPdfBreakdownPages through
            // String.valueOf, so they parse back to integers to form the total.
            final int requirementsTotal =
                    Integer.parseInt(pdfBreakdownSection.getRequirementsPassed()) +
                            Integer.parseInt(pdfBreakdownSection.getRequirementsFailed());

            drawText(contentStream, this.boldFont, 10, pdfBreakdownSection.getTitle(), pdfBreakdownSection.getXPosition(),
                    pdfBreakdownSection.getYPosition());

            drawText(contentStream, this.regularFont, 14, pdfBreakdownSection.getRequirementsFailed(), xOfText - 23,
                    pdfBreakdownSection.getYPosition() - 1);
            drawText(contentStream, this.regularFont, 8, suffixTitle, xOfText - 12,
                    pdfBreakdownSection.getYPosition() - 1);
            drawText(contentStream, this.regularFont, 14, String.valueOf(requirementsTotal), xOfText,
                    pdfBreakdownSection.getYPosition() - 1);
            drawRightAlignedText(contentStream, this.regularFont, 8, titleFinal, 540,
                    pdfBreakdownSection.getYPosition() + 10);
            drawText(contentStream, this.boldFont, 6, "#", 60, pdfBreakdownSection.getYPosition() - 25);

            drawText(contentStream, this.boldFont, 6, resourceBundle.getString("zalrolin.security.asvs.table.description.title"),
                    90,
                    pdfBreakdownSection.getYPosition() - 25);
            drawText(contentStream, this.boldFont, 6, "L1", 390, pdfBreakdownSection.getYPosition() - 25);
            drawText(contentStream, this.boldFont, 6, "L2", 405, pdfBreakdownSection.getYPosition() - 25);
            drawText(contentStream, this.boldFont, 6, "L3", 420, pdfBreakdownSection.getYPosition() - 25);
            drawText(contentStream, this.boldFont, 6, "CWE", 435, pdfBreakdownSection.getYPosition() - 25);
            drawText(contentStream, this.boldFont, 6, resourceBundle.getString("zalrolin.security.asvs.table.rating.title"), 455,
                    pdfBreakdownSection.getYPosition() - 25);
            drawText(contentStream, this.boldFont, 6, resourceBundle.getString("zalrolin.security.asvs.table.issues.title"), 480,
                    pdfBreakdownSection.getYPosition() - 25);
            drawText(contentStream, this.boldFont, 6, "Hotspots", 515, pdfBreakdownSection.getYPosition() - 25);
            // Full-width separator from x 55 to 545 under the column headers.
            drawRectangle(contentStream, 55, pdfBreakdownSection.getYPosition() - 30, 490, 1, Color.decode("#838c4c"));

            // Resets the fill to black before the requirement rows are drawn.
            contentStream.setNonStrokingColor(Color.BLACK);
            for (final ASVSPdfBreakdownRequirementRow pdfBreakdownRequirementRow : pdfBreakdownSection.getRequirementRowList()) {
                // Each row's text baseline is 10 points below the y stored for it, and its rating
                // circle 8 points below.
                drawText(contentStream, this.boldFont, 7, pdfBreakdownRequirementRow.getRequirementId(),
                        pdfBreakdownRequirementRow.getXPosition(), pdfBreakdownRequirementRow.getYPosition() - 10);
                writePdfBreakdownRequirementDescription(contentStream, pdfBreakdownRequirementRow);
                writeRequirementLevels(contentStream, pdfBreakdownRequirementRow);
                drawText(contentStream,
                        this.regularFont, 7, pdfBreakdownRequirementRow.getCweCode(), 435,
                        pdfBreakdownRequirementRow.getYPosition() - 10);
                drawRatingCircle(contentStream, 463, pdfBreakdownRequirementRow.getYPosition() - 8, 7,
                        pdfBreakdownRequirementRow.getRating(), this.lightFont);
                drawBreakdownValue(contentStream, this.regularFont, 7, String.valueOf(pdfBreakdownRequirementRow.getIssuesCount()), 495,
                        pdfBreakdownRequirementRow.getYPosition() - 10);
                drawBreakdownValue(contentStream, this.regularFont, 7, String.valueOf(pdfBreakdownRequirementRow.getHotspotsCount()), 525,
                        pdfBreakdownRequirementRow.getYPosition() - 10);
            }

            // Every section except the last on the page gets a 15-point grey band at its recorded
            // bottom edge, separating it from the next section.
            if (sectionCount < asvsPdfBreakdownSectionRows.size()) {
                drawRectangle(contentStream, 20, pdfBreakdownSection.getYPosition() - pdfBreakdownSection.getRectangleHeight(),
                        555, 15, Color.decode("#f7f7f7"));
            }
        }
    }

    /**
     * Draws a ZapfDingbats check mark under each of the L1, L2 and L3 headers whose level flag is
     * set; unset levels leave the cell blank.
     */
    private static void writeRequirementLevels(final PDPageContentStream contentStream,
                                                                    final ASVSPdfBreakdownRequirementRow pdfBreakdownRequirementRow) throws IOException {
        if (pdfBreakdownRequirementRow.isLevel1()) {
            drawText(contentStream, PDType1Font.ZAPF_DINGBATS, 7, "✔", 390, pdfBreakdownRequirementRow.getYPosition() - 10);
        }
        if (pdfBreakdownRequirementRow.isLevel2()) {
            drawText(contentStream, PDType1Font.ZAPF_DINGBATS, 7, "✔", 405, pdfBreakdownRequirementRow.getYPosition() - 10);
        }
        if (pdfBreakdownRequirementRow.isLevel3()) {
            drawText(contentStream, PDType1Font.ZAPF_DINGBATS, 7, "✔", 420, pdfBreakdownRequirementRow.getYPosition() - 10);
        }
    }

    /**
     * Draws every wrapped description line at its own stored position, 10 points below it to match
     * the other row columns.
     */
    private void writePdfBreakdownRequirementDescription(final PDPageContentStream contentStream,
                                                                          final ASVSPdfBreakdownRequirementRow pdfBreakdownRequirementRow) throws IOException {
        for (final PdfDescriptionRow descriptionRow : pdfBreakdownRequirementRow.getAsvsPdfBreakdownRequirementDescriptionRows()) {
            drawText(contentStream, this.regularFont, 7, descriptionRow.getText(), descriptionRow.getXPosition(),
                    descriptionRow.getYPosition() - 10);
        }
    }

    /**
     * Repeats a compact header on each breakdown page: white band, separator line, logo, plugin
     * name, ASVS version and the project information.
     */
    private void writeBreakdownPageHeader(final String branch,
                                                               final ResourceBundle resourceBundle, final PDDocument document,
                                                               final SonarQubeProject sonarQubeProject, final String asvsVersion,
                                                               final PDPageContentStream contentStreamBreakDown) throws IOException {

        // A portfolio is passed on as a flag so the project information values are written for a
        // portfolio rather than a project.
        final boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());

        // White band from y 740 to 820; the breakdown rows start below it at y 700.
        drawRectangle(contentStreamBreakDown, 20, 740, 555, 80, Color.WHITE);

        drawRectangle(contentStreamBreakDown, 50, 780, 500, 2, Color.decode("#838c4c"));
        contentStreamBreakDown.setNonStrokingColor(Color.BLACK);

        drawHeaderLogo(document, contentStreamBreakDown, "/static/images/sonarqube.png", "sonarqube-logo");

        drawText(contentStreamBreakDown, this.regularFont, 8,
                resourceBundle.getString("zalrolin.security.plugin.name"), 470, 805);

        drawText(contentStreamBreakDown, this.regularFont, 12, "ASVS " + asvsVersion, 487, 791);
        writeOWASPHeaderImage(document, contentStreamBreakDown, 415, 785);

        writeProjectInfoLabels(document, contentStreamBreakDown, sonarQubeProject, resourceBundle);
        writeProjectInfoValues(document, contentStreamBreakDown, sonarQubeProject, isPortfolio,
                sonarQubeProject.getLastAnalysis(), branch, resourceBundle);
    }

    /**
     * A section starts a new page when y is 175 or lower, or when reserving 30 points per
     * requirement would reach 140 or below; with y at 400 and 9 requirements, 400 - 270 = 130
     * forces a new page. The 30-point estimate is separate from the heights actually assigned
     * later.
     */
    private static boolean pageHasNotSpaceToSection(final int y,
                                                     final ASVSSection asvsSection) {
        return y <= 100 || y - 35 <= 140 ||
                y - (30 * asvsSection.getAsvsRequirementList().size()) <= 140;
    }

    /**
     * Draws the description lines and the chapter table body on the first page, followed by a
     * totals row placed below the last chapter.
     */
    private void writeASVSChaptersBreakdown(final PDPageContentStream contentStream,
                                                             final String totalRequirementPassed,
                                                             final String totalRequirementFailed,
                                                             final ASVSBreakdown asvsBreakdown, final String asvsRating,
                                                             final Locale locale) throws IOException {
        // Same bundle lookup as in generatePdf, so the texts resolve identically here.
        final ResourceBundle resourceBundle = getPdfResourceBundle(locale);

        contentStream.setNonStrokingColor(Color.BLACK);
        drawText(contentStream, this.lightFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.description.first.line"), 65, 550);

        drawText(contentStream, this.lightFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.description.second.line"), 65, 540);

        drawText(contentStream, this.lightFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.description.third.line"), 65, 530);

        // Rows are 25 points apart from y 480, and each rating circle is 2 points above its row's
        // baseline.
        int asvsChapterTableRowY = 480;
        int ratingCircleY = 482;
        int countAsvsChapters = 0;
        for (final ASVSChapter asvsChapter : asvsBreakdown.getAsvsChapters()) {
            // The striping is checked before the counter is raised, so the first, third and later
            // odd-numbered rows get grey bands behind the chapter, requirement and issue/hotspot
            // column groups.
            if (countAsvsChapters % 2 == 0) {
                drawRectangle(contentStream, 60, asvsChapterTableRowY - 10, 290, 25, Color.decode("#f7f7f7"));
                drawRectangle(contentStream, 370, asvsChapterTableRowY - 10, 75, 25, Color.decode("#f7f7f7"));
                drawRectangle(contentStream, 460, asvsChapterTableRowY - 10, 85, 25, Color.decode("#f7f7f7"));

                // Text after the grey bands is set in black again.
                contentStream.setNonStrokingColor(Color.BLACK);
            }
            countAsvsChapters++;
            drawText(contentStream, this.regularFont, 10, asvsChapter.getChapterName(), 65,
                    asvsChapterTableRowY);
            drawRatingCircle(contentStream, 330, ratingCircleY, 10, asvsChapter.getRating(), this.lightFont);
            // Non-zero counts use the bold font and zero counts the light font; the same rule is
            // used for each of the four columns.
            if (asvsChapter.getTotalRequirementPassed() > 0) {
                drawBreakdownValue(contentStream, this.boldFont, 10, String.valueOf(asvsChapter.getTotalRequirementPassed()), 385,
                        asvsChapterTableRowY);
            } else {
                drawBreakdownValue(contentStream, this.lightFont, 10, String.valueOf(asvsChapter.getTotalRequirementPassed()), 385,
                        asvsChapterTableRowY);
            }
            if (asvsChapter.getTotalRequirementFailed() > 0) {
                drawBreakdownValue(contentStream, this.boldFont, 10, String.valueOf(asvsChapter.getTotalRequirementFailed()), 428,
                        asvsChapterTableRowY);
            } else {
                drawBreakdownValue(contentStream, this.lightFont, 10, String.valueOf(asvsChapter.getTotalRequirementFailed()), 428,
                        asvsChapterTableRowY);
            }
            if (asvsChapter.getTotalIssues() > 0) {
                drawBreakdownValue(contentStream, this.boldFont, 10, String.valueOf(asvsChapter.getTotalIssues()), 480,
                        asvsChapterTableRowY);
            } else {
                drawBreakdownValue(contentStream, this.lightFont, 10, String.valueOf(asvsChapter.getTotalIssues()), 480,
                        asvsChapterTableRowY);
            }
            if (asvsChapter.getTotalHotspots() > 0) {
                drawBreakdownValue(contentStream, this.boldFont, 10, String.valueOf(asvsChapter.getTotalHotspots()), 525,
                        asvsChapterTableRowY);
            } else {
                drawBreakdownValue(contentStream, this.lightFont, 10, String.valueOf(asvsChapter.getTotalHotspots()), 525,
                        asvsChapterTableRowY);
            }
            asvsChapterTableRowY -= 25;
            ratingCircleY -= 25;
        }
        // After the loop the row y is one step below the last chapter; with three chapters it is
        // 405, so the separator is at 415 and the totals sit at 405 - 14 = 391.
        drawRectangle(contentStream, 245, asvsChapterTableRowY + 10, 300, 1,
                Color.decode("#838c4c"));

        contentStream.setNonStrokingColor(Color.BLACK);
        drawRightAlignedText(contentStream, this.regularFont, 10, "Rating ASVS", 305,
                asvsChapterTableRowY);
        // The overall rating circle is 10 points below the next row's circle position, level with
        // the totals row.
        drawRatingCircle(contentStream, 330, ratingCircleY - 10, 10, asvsRating, this.lightFont);
        drawBreakdownValue(contentStream, this.boldFont, 12, totalRequirementPassed, 385, asvsChapterTableRowY - 14);
        drawBreakdownValue(contentStream, this.boldFont, 12, totalRequirementFailed, 428, asvsChapterTableRowY - 14);
        drawBreakdownValue(contentStream,  this.boldFont, 12, String.valueOf(asvsBreakdown.getTotalIssues()), 480,
                asvsChapterTableRowY - 14);
        drawBreakdownValue(contentStream, this.boldFont, 12, String.valueOf(asvsBreakdown.getTotalHotspots()), 525,
                asvsChapterTableRowY - 14);
    }

    /**
     * Builds the donut chart of requirement counts by rating. The first dataset must hold at least
     * five values, read as counts for A to E at indices 0 to 4; fewer values make List.get throw.
     */
    private static PieChart getPieChart(final ZalrolinChart zalrolinChart, final ResourceBundle resourceBundle) {
        // 400 by 400 pixels, later scaled into an 80-point square on the page.
        final PieChart ratingChart = new PieChartBuilder().width(400).height(400).build();
        ratingChart.getStyler().setDefaultSeriesRenderStyle(PieSeries.PieSeriesRenderStyle.Donut);
        ratingChart.getStyler().setLegendVisible(false);
        ratingChart.getStyler().setChartTitleBoxVisible(false);
        ratingChart.getStyler().setChartTitleVisible(false);
        ratingChart.getStyler().setPlotBorderVisible(false);
        ratingChart.getStyler().setLabelsVisible(false);
        ratingChart.getStyler().setChartBackgroundColor(Color.white);
        ratingChart.getStyler().setPlotBackgroundColor(Color.white);
        // A ring a quarter of the radius thick leaves the middle free for the rating circle drawn
        // over it.
        ratingChart.getStyler().setDonutThickness(0.25);
        ratingChart.getStyler().setSliceBorderWidth(5);

        // Only the first dataset is used; the chart has no series if this list is empty.
        final List<Integer> ratingChartData = zalrolinChart.getData().getDatasets().get(0).getData();

        // Series are added from E to A, so that order sets how the slices are placed around the
        // ring.
        final PieSeries pieSerieDistributionE =
                ratingChart.addSeries(resourceBundle.getString("zalrolin.security.asvs.rating.requirement.E"), ratingChartData.get(4));
        pieSerieDistributionE.setFillColor(Color.decode("#d4333f"));

        final PieSeries pieSerieDistributionD =
                ratingChart.addSeries(resourceBundle.getString("zalrolin.security.asvs.rating.requirement.D"), ratingChartData.get(3));
        pieSerieDistributionD.setFillColor(Color.decode("#ed7d20"));

        final PieSeries pieSerieDistributionC =
                ratingChart.addSeries(resourceBundle.getString("zalrolin.security.asvs.rating.requirement.C"), ratingChartData.get(2));
        pieSerieDistributionC.setFillColor(Color.decode("#eabe06"));

        final PieSeries pieSerieDistributionB =
                ratingChart.addSeries(resourceBundle.getString("zalrolin.security.asvs.rating.requirement.B"), ratingChartData.get(1));
        pieSerieDistributionB.setFillColor(Color.decode("#b0d513"));

        final PieSeries pieSerieDistributionA =
                ratingChart.addSeries(resourceBundle.getString("zalrolin.security.asvs.rating.requirement.A"), ratingChartData.get(0));
        pieSerieDistributionA.setFillColor(Color.decode("#00aa00"));

        return ratingChart;
    }

    /**
     * Wraps one page's section rows with a white panel running from the given y up to 720, 555
     * wide from x 20, leaving 20 points free on each side of an A4 page.
     */
    private static ASVSPdfBreakdownPage getPdfBreakdownPage(final List<ASVSPdfBreakdownSectionRow> asvsPdfBreakdownSectionRows,
                                                             int y) {
        final ASVSPdfBreakdownPage asvsPdfBreakdownPage = new ASVSPdfBreakdownPage();
        // The height is 720 minus y, so the top edge stays at 720 whatever y is passed.
        asvsPdfBreakdownPage.setRectangleHeight(720 - y);
        asvsPdfBreakdownPage.setRectangleWidth(555);
        asvsPdfBreakdownPage.setRectangleXPosition(20);
        asvsPdfBreakdownPage.setRectangleYPosition(y);
        asvsPdfBreakdownPage.setAsvsPdfBreakdownSectionRows(asvsPdfBreakdownSectionRows);
        return asvsPdfBreakdownPage;
    }

    /**
     * Writes the title and column headers of the first-page chapter table; the header x positions
     * line up with the value columns drawn by writeASVSChaptersBreakdown.
     */
    private void writeASVSChaptersBreakdownTableHeader(final PDDocument document,
                                                        final PDPageContentStream contentStream, final String asvsVersion, final ResourceBundle resourceBundle)
            throws IOException {
        // OWASP LOGO
        writeBreakdownLogoImage(document, contentStream, "owasp", 50, 560);

        contentStream.setNonStrokingColor(Color.BLACK);
        // The bold label and version start at x 190 and the regular title at x 300 on the same
        // baseline, so a long version string would run into the title.
        drawText(contentStream, this.boldFont, 20, resourceBundle.getString("zalrolin.security.asvs.main.label") + " " + asvsVersion, 190, 572);
        drawText(contentStream, this.regularFont, 20,
                        resourceBundle.getString("zalrolin.security.asvs.chapter.breakdown.title"), 300,572);
        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        drawText(contentStream, this.boldFont, 8, resourceBundle.getString("zalrolin.security.asvs.chapter.title"), 65, 500);
        drawText(contentStream, this.boldFont, 8, resourceBundle.getString("zalrolin.security.asvs.table.rating.title"), 317, 500);

        // The requirements group heading is centred at x 403 on the line above the passed and
        // failed headings at 370 and 415.
        drawCenterText(contentStream, this.boldFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.chapter.table.requirements.title"),
                403, 520);
        drawText(contentStream, this.boldFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.chapter.table.requirements.passed.title"),
                370, 500);
        drawText(contentStream, this.boldFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.chapter.table.requirements.failed.title"),
                415, 500);
        drawText(contentStream, this.boldFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.table.issues.title"), 460,
                500);
        drawText(contentStream, this.boldFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.chapter.table.hotspots.title"),
                510, 500);
    }

    /**
     * Writes issue, hotspot and requirement totals as grey labels with large black values 25
     * points below each label.
     */
    private void writeASVSHeaderDetails(final PDPageContentStream contentStream, final ASVSBreakdown asvsBreakdown,
                                         final String totalRequirementFailed, final String totalRequirementPassed,
                                         final ResourceBundle resourceBundle) throws IOException {

        // Write labels for issues
        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        drawText(contentStream, this.boldFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.title.issues.label"), 50, 725);

        // Write labels for hotspot
        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        drawText(contentStream, this.boldFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.title.hotspots.label"), 50, 685);

        // Write labels for requirements passed
        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        drawText(contentStream, this.boldFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.requirements.passed.label"), 270, 725);

        // Write labels for requirements failed
        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        drawText(contentStream, this.boldFont, 8,
                resourceBundle.getString("zalrolin.security.asvs.requirements.failed.label"), 270, 685);

        // Write values
        contentStream.setNonStrokingColor(Color.BLACK);
        // Values are drawn below their labels: issues at 700 under 725, hotspots at 660 under 685,
        // and the passed and failed totals in the same way at x 270.
        drawText(contentStream, this.boldFont, 18, String.valueOf(asvsBreakdown.getTotalIssues()), 50, 700);
        drawText(contentStream, this.boldFont, 18, String.valueOf(asvsBreakdown.getTotalHotspots()), 50, 660);
        drawText(contentStream, this.boldFont, 18, totalRequirementFailed, 270, 660);
        drawText(contentStream, this.boldFont, 18, totalRequirementPassed, 270, 700);
    }

    /**
     * Loads the PDF message bundle for the locale with a custom fallback; both generatePdf and
     * writeASVSChaptersBreakdown call it.
     */
    private static ResourceBundle getPdfResourceBundle(final Locale locale) {
        return ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity_pdf", locale, new ResourceBundle.Control() {
            @Override
            public Locale getFallbackLocale(final String baseName, final Locale requested) {
                // For an English request it returns null rather than English again, which ends the
                // fallback search at that point.
                return Locale.ENGLISH.equals(requested) ? null : Locale.ENGLISH;
            }
        });
    }

    /**
     * Report type name this handler declares to the AbstractPdfHandler base class.
     */
    @Override
    protected String getReportType() {
        return "ASVS";
    }
}
