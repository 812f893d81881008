/*
 * Builds an ISO/IEC 5055 quality report for a SonarQube project as an A4 PDF with PDFBox and
 * writes it to the web-service response. generatePdf takes every figure from a VelocityContext
 * filled by ISO5055Report. It draws a summary first page with header totals, the overall rating,
 * the standard's description and a four-row category table, then appends CWE breakdown pages. The
 * breakdown works in two passes: getISO5055PdfBreakdownPages only computes coordinates and page
 * breaks into model objects, and writePdfBreakdownSection later draws them. The three font fields
 * are loaded at the start of generatePdf, before any drawing helper reads them.
 */
package com.zalrolin.sonar.plugins.security.iso;

import com.zalrolin.sonar.plugins.security.handler.AbstractPdfHandler;
import com.zalrolin.sonar.plugins.security.model.ISO5055Issue;
import com.zalrolin.sonar.plugins.security.model.iso.ISO5055CategoryBreakdownSection;
import com.zalrolin.sonar.plugins.security.model.iso.ISO5055PdfBreakdownPage;
import com.zalrolin.sonar.plugins.security.model.iso.ISO5055PdfCategoryBreakdownSectionRow;
import com.zalrolin.sonar.plugins.security.model.pdf.PdfDescriptionRow;
import com.zalrolin.sonar.plugins.security.util.PdfUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeQualifier;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.velocity.VelocityContext;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;

import static com.zalrolin.sonar.plugins.security.util.FormatUtils.getNumber;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawBreakdownValue;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawCenterText;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawIcon;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawRatingCircle;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawRectangle;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawRightAlignedText;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawText;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.generatePDImage;
import static java.util.Objects.requireNonNull;

/**
 * PDF handler for the ISO 5055 report; it relies on AbstractPdfHandler for the common flow and
 * supplies the drawing and the "ISO_5055" report type.
 */
public class ISO5055PdfActionHandler extends AbstractPdfHandler {
    private static final Logger LOG = Loggers.get(ISO5055PdfActionHandler.class);

    /**
     * Drawn at 12 pt in the top-right header of every page and at 20 pt as the title above the
     * standard's description.
     */
    public static final String STANDARD_NAME = "ISO/IEC 5055:2021";
    /**
     * Read only to resolve the public root URL passed into the report parameters.
     */
    private final Configuration configuration;
    /**
     * The three fonts are embedded into the PDDocument of the current call and reassigned on each
     * generatePdf call; every draw method below reads them.
     */
    private PDType0Font lightFont;
    private PDType0Font boldFont;
    private PDType0Font regularFont;

    public ISO5055PdfActionHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void generatePdf(Response response, String projectKey, Locale locale, WsClient wsClient, String branch) throws SonarQubeException {
        // ResourceBundle.getBundle falls back to the JVM default locale when no bundle matches the
        // requested one, so setting English here makes that fallback English. Note this changes
        // the default for the whole JVM.
        Locale.setDefault(Locale.ENGLISH);
        ResourceBundle bundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity_pdf", locale);
        VelocityContext context = ISO5055Report.generateReportParams(projectKey, branch, SecurityPluginUtils.getPublicRootUrl(configuration), locale, wsClient);
        // The summary page is page 1; the counter is incremented once per breakdown page and
        // printed bottom right at (545, 25).
        int pageCount = 1;
        // try-with-resources closes the document on every path; an IOException is only logged, so
        // the caller never sees it.
        try (PDDocument doc = new PDDocument()) {
            this.regularFont = PdfUtils.getRegularFont(doc);
            this.lightFont = PdfUtils.getLightFont(doc);
            this.boldFont = PdfUtils.getBoldFont(doc);
            // PDF coordinates start at the bottom-left corner, so on A4 (about 595 x 842 points)
            // large y values such as 791 are near the top of the page.
            PDPage pdPage = new PDPage(PDRectangle.A4);
            doc.addPage(pdPage);
            // The context must hold a SonarQubeProject under this key; it feeds the header labels,
            // the footer qualifier and the breakdown page headers.
            SonarQubeProject sonarQubeProject = (SonarQubeProject) context.get("sonarQubeProject");
            // Each page gets its own content stream, closed before the next page is built so its
            // drawing operators are written out.
            try (PDPageContentStream stream = new PDPageContentStream(doc, pdPage)) {
                PdfUtils.setPageBackground(pdPage, stream);
                PdfUtils.writeFirstPageHeader(doc, stream);
                drawText(stream, regularFont, 12, STANDARD_NAME, 446, 791);
                // Overall rating drawn as a circle of radius 30 centred at (505, 685), under the
                // grey "Rating" caption drawn next.
                drawRatingCircle(stream, 505, 685, 30, context.get("iso5055Rating").toString(), lightFont);
                stream.setNonStrokingColor(Color.decode("#807D78"));
                drawRightAlignedText(stream, boldFont, 8, "Rating ISO/IEC 5055:2021", 550, 735);
                PdfUtils.writeCommonHeaderLabels(bundle, sonarQubeProject, doc, stream);
                drawText(stream, boldFont, 8, bundle.getString("zalrolin.security.iso.5055.title.technical.debt.label"), 270, 725);
                drawText(stream, boldFont, 8, bundle.getString("zalrolin.security.iso.5055.title.issues.density.label"), 270, 685);
                // requireNonNull turns a missing icon resource into a NullPointerException, which
                // is not an IOException and so passes through the catch below.
                try (InputStream branchIcon = requireNonNull(ISO5055PdfActionHandler.class.getResourceAsStream("/static/images/branch.png"))) {
                    drawIcon(stream, generatePDImage(doc, ImageIO.read(branchIcon), "branch-icon"), 255, 750, 12, 12);
                }
                PdfUtils.writeCommonHeaderValues(branch, bundle, sonarQubeProject, doc, stream);
                // Issue and hotspot totals go in the left column, while the technical debt and
                // density values follow in the column at x = 270.
                writeISO5055HeaderDetails(stream, context.get("totalIssues").toString(), context.get("totalHotspot").toString(), bundle);
                drawText(stream, boldFont, 18, context.get("iso5055TechnicalDebt").toString(), 270, 700);
                drawText(stream, boldFont, 18, context.get("issues5055Density").toString(), 270, 660);
                // White panel from y = 60 to 625 behind the description and category table; it is
                // painted before that text because later drawing covers earlier drawing in PDF.
                drawRectangle(stream, 20, 60, 555, 565, Color.WHITE);
                writeISO5055CategoriesBreakdownTableHeader(doc, stream, bundle);
                writeISO5055CategoriesBreakdown(stream, context, locale);
                // White footer band painted first so the footer image and page number sit on it.
                drawRectangle(stream, 20, 10, 555, 35, Color.WHITE);
                PdfUtils.drawFooterImage(projectKey, wsClient, doc, stream, sonarQubeProject.getSonarQubeQualifier());
                stream.setNonStrokingColor(Color.BLACK);
                drawText(stream, regularFont, 8, String.valueOf(pageCount), 545, 25);
            }

            // Breakdown layout is computed only after the summary page is finished; each returned
            // page becomes one new A4 page.
            List<ISO5055PdfBreakdownPage> iso5055PdfBreakdownPages = getISO5055PdfBreakdownPages(context, locale, bundle);
            for (ISO5055PdfBreakdownPage iso5055PdfBreakdownPage : iso5055PdfBreakdownPages) {
                pageCount++;
                PDPage pdfBreakdownPage = new PDPage(PDRectangle.A4);
                doc.addPage(pdfBreakdownPage);
                try (PDPageContentStream stream = new PDPageContentStream(doc, pdfBreakdownPage)) {
                    PdfUtils.setPageBackground(pdfBreakdownPage, stream);
                    writeBreakdownPageHeader(branch, bundle, doc, sonarQubeProject, stream);
                    // White background sized by getPdfBreakdownPage, from the last section's
                    // bottom up to y = 720, just under the header band.
                    drawRectangle(stream, iso5055PdfBreakdownPage.getRectangleXPosition(), iso5055PdfBreakdownPage.getRectangleYPosition(), iso5055PdfBreakdownPage.getRectangleWidth(), iso5055PdfBreakdownPage.getRectangleHeight(), Color.WHITE);
                    writePdfBreakdownSection(locale, bundle, iso5055PdfBreakdownPage.getIso5055CategoryBreakdownSections(), stream);
                    drawRectangle(stream, 20, 10, 555, 35, Color.WHITE);
                    PdfUtils.drawFooterImage(projectKey, wsClient, doc, stream, sonarQubeProject.getSonarQubeQualifier());
                    stream.setNonStrokingColor(Color.BLACK);
                    drawText(stream, regularFont, 8, String.valueOf(pageCount), 545, 25);
                }
            }

            // Provide the PDF to the client
            response.setHeader("Content-Type", "application/pdf");
            // Colons are replaced so the key forms a plain file name, e.g. "org:app" becomes
            // "org-app.pdf".
            response.setHeader("Content-Disposition", "filename=" + projectKey.replace(':', '-') + ".pdf");
            // The whole document is written to the response stream in one call, only after every
            // page is drawn.
            doc.save(response.stream().output());
        } catch (IOException e) {
            LOG.error("Unable to generate PDF", e);
        }
    }

    /**
     * Layout pass that only computes positions. Starting at y = 700, a section moves y down 5,
     * then 9 per wrapped description line after the first, 40 before the table, 18 per CWE row and
     * 55 after; its rectangle height adds 5, 9, 40 and 18 the same way but only 35 at the end.
     * Example: one description line and 3 issues take y from 700 to 546 with height 134.
     */
    private static List<ISO5055PdfBreakdownPage> getISO5055PdfBreakdownPages(VelocityContext context, Locale locale, ResourceBundle bundle) {
        // Unchecked cast; sections come out in the map's own iteration order.
        Map<String, List<ISO5055Issue>> issues = (Map<String, List<ISO5055Issue>>) context.get("issuesListMap");
        List<ISO5055PdfBreakdownPage> pages = new ArrayList<>();
        List<ISO5055CategoryBreakdownSection> iso5055CategoryBreakdownSections = new ArrayList<>();
        int currentSectionYPosition = 700;
        int currentSectionXPosition = 55;
        int offsetBetweenTableRows = 18;
        for (Map.Entry<String, List<ISO5055Issue>> entry : issues.entrySet()) {
            int sectionHeight = 0;
            String key = entry.getKey();
            List<ISO5055Issue> iso5055Issues = entry.getValue();
            // Categories with no issues get no section, so every section built here has at least
            // one table row, which the drawing pass requires.
            if (iso5055Issues.isEmpty()) {
                continue;
            }

            // A page is closed only if it already holds a section, so a section is never split and
            // the first section on a page is placed whatever its length.
            if (!iso5055CategoryBreakdownSections.isEmpty() && pageHasNotSpaceToSection(currentSectionYPosition, iso5055Issues)) {
                // The page's white rectangle ends at the current y, the bottom of the last section
                // placed on it.
                pages.add(getPdfBreakdownPage(iso5055CategoryBreakdownSections, currentSectionYPosition));
                currentSectionYPosition = 700;
                iso5055CategoryBreakdownSections = new ArrayList<>();
            }
            ISO5055CategoryBreakdownSection iso5055CategoryBreakdownSection = new ISO5055CategoryBreakdownSection();
            iso5055CategoryBreakdownSection.setXPosition(currentSectionXPosition);
            iso5055CategoryBreakdownSection.setYPosition(currentSectionYPosition);
            // Bundle keys are built from the lower-cased category, e.g. "SECURITY" gives
            // "...rating.security.section.title"; a missing key throws MissingResourceException.
            iso5055CategoryBreakdownSection.setTitle(bundle.getString("zalrolin.security.iso.5055.rating." + key.toLowerCase() + ".section.title"));
            iso5055CategoryBreakdownSection.setRating(getSectionRatingByCategory(context, key));
            // The failed-CWE count is the number of issues listed for the category, formatted for
            // the locale.
            iso5055CategoryBreakdownSection.setTotalCWEFailed(getNumber(locale).format(iso5055Issues.size()));
            iso5055CategoryBreakdownSection.setTotalCWEProcessed(getTotalCWEProcessedByCategory(context, key));
            List<PdfDescriptionRow> pdfDescriptionRows = new ArrayList<>();
            // 5-point gap between the section title and its first description line.
            currentSectionYPosition = currentSectionYPosition - 5;
            sectionHeight = sectionHeight + 5;
            String description = bundle.getString("zalrolin.security.iso.5055." + key.toLowerCase() + ".description");
            String[] words = description.split(" ");
            StringBuilder descriptionRow = new StringBuilder();
            for (String word : words) {
                // The row length includes the trailing space of each appended word; e.g. at length
                // 145 a 6-letter word gives 151, which exceeds 150, so the row is stored and the
                // word starts a new one.
                if (descriptionRow.length() + word.length() <= 150) {
                    descriptionRow.append(word).append(" ");
                } else {
                    PdfDescriptionRow pdfDescriptionRow = new PdfDescriptionRow();
                    pdfDescriptionRow.setYPosition(currentSectionYPosition);
                    pdfDescriptionRow.setXPosition(currentSectionXPosition);
                    pdfDescriptionRow.setText(descriptionRow.toString());
                    pdfDescriptionRows.add(pdfDescriptionRow);
                    // Each stored line moves the next one 9 points down.
                    currentSectionYPosition = currentSectionYPosition - 9;
                    sectionHeight = sectionHeight + 9;
                    descriptionRow = new StringBuilder(word).append(" ");
                }
            }
            // The text still being built is always stored as the last line, so every section has
            // at least one description line.
            PdfDescriptionRow lastRow = new PdfDescriptionRow();
            lastRow.setYPosition(currentSectionYPosition);
            lastRow.setXPosition(currentSectionXPosition);
            lastRow.setText(descriptionRow.toString());
            pdfDescriptionRows.add(lastRow);
            iso5055CategoryBreakdownSection.setIso5055PdfBreakdownCategoryDescriptionRows(pdfDescriptionRows);
            // 40 points between the description and the first table row, leaving room for the
            // column headers drawn above that row.
            currentSectionYPosition = currentSectionYPosition - 40;
            sectionHeight = sectionHeight + 40;
            List<ISO5055PdfCategoryBreakdownSectionRow> iso5055PdfCategoryBreakdownSectionRows = new ArrayList<>();
            for (ISO5055Issue issue : iso5055Issues) {
                ISO5055PdfCategoryBreakdownSectionRow row = new ISO5055PdfCategoryBreakdownSectionRow();
                row.setId(issue.getCweCode());
                row.setName(bundle.getString("security.title.cwe." + issue.getCweCode()));
                row.setRating(issue.getRating());
                row.setTotalIssues(getNumber(locale).format(issue.getTotalIssues()));
                row.setTotalHotspots(getNumber(locale).format(issue.getTotalHotspots()));
                row.setYPosition(currentSectionYPosition);
                row.setXPosition(currentSectionXPosition);
                // Rows are 18 points apart; the row keeps the y it had before this step.
                currentSectionYPosition = currentSectionYPosition - offsetBetweenTableRows;
                sectionHeight = sectionHeight + offsetBetweenTableRows;
                iso5055PdfCategoryBreakdownSectionRows.add(row);
            }
            // y drops 55 but the height grows by only 35, leaving 20 points between this section's
            // rectangle and the next section.
            currentSectionYPosition = currentSectionYPosition - 55;
            sectionHeight = sectionHeight + 35;
            iso5055CategoryBreakdownSection.setIso5055PdfCategoryBreakdownSectionRows(iso5055PdfCategoryBreakdownSectionRows);
            iso5055CategoryBreakdownSection.setRectangleHeight(sectionHeight);
            iso5055CategoryBreakdownSections.add(iso5055CategoryBreakdownSection);
        }
        // Remaining sections form the last page; when every category is empty the list is empty
        // and only the summary page is produced.
        if (!iso5055CategoryBreakdownSections.isEmpty()) {
            pages.add(getPdfBreakdownPage(iso5055CategoryBreakdownSections, currentSectionYPosition));
        }
        return pages;
    }

    /**
     * Maps the upper-case category key to its rating in the context; any other key gives "A".
     * Matching is case-sensitive.
     */
    private static String getSectionRatingByCategory(VelocityContext context, String category) {
        switch (category) {
            case "RELIABILITY":
                return context.get("reliabilityRating").toString();
            case "PERFORMANCE":
                return context.get("performanceRating").toString();
            case "SECURITY":
                return context.get("securityRating").toString();
            case "MAINTAINABILITY":
                return context.get("maintainabilityRating").toString();
            default:
                return "A";
        }
    }

    /**
     * Same mapping for the processed-CWE count; any other key gives "0".
     */
    private static String getTotalCWEProcessedByCategory(VelocityContext context, String category) {
        switch (category) {
            case "RELIABILITY":
                return context.get("totalReliabilityCweProcessed").toString();
            case "PERFORMANCE":
                return context.get("totalPerformanceCweProcessed").toString();
            case "SECURITY":
                return context.get("totalSecurityCweProcessed").toString();
            case "MAINTAINABILITY":
                return context.get("totalMaintainabilityCweProcessed").toString();
            default:
                return "0";
        }
    }

    /**
     * Draws each section from the coordinates fixed in getISO5055PdfBreakdownPages: title with
     * rating circle, failed and processed counts, column headers, then one line per CWE.
     */
    private void writePdfBreakdownSection(Locale locale, ResourceBundle bundle, List<ISO5055CategoryBreakdownSection> iso5055CategoryBreakdownSections, PDPageContentStream stream) throws IOException {
        stream.setNonStrokingColor(Color.BLACK);
        String firstTitle = bundle.getString("zalrolin.security.iso.5055.section.cwe.first.title");
        String finalTitle = bundle.getString("zalrolin.security.iso.5055.section.cwe.final.title");
        // Anchor for the count block: 490 for English, 463 otherwise; the failed count, its label
        // and the processed count are placed relative to it.
        int type1X = (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())? 490 : 463);
        // Counts sections so the grey separator is drawn between sections but not after the last
        // one.
        int i = 0;
        for (ISO5055CategoryBreakdownSection iso5055CategoryBreakdownSection : iso5055CategoryBreakdownSections) {
            i++;
            // PDFBox string widths are in thousandths of the font size, so dividing by 1000 and
            // multiplying by 10 gives the title width in points at 10 pt; e.g. 12000 units is 120
            // points and the circle is centred 130 points right of the title start.
            drawRatingCircle(stream, boldFont.getStringWidth(iso5055CategoryBreakdownSection.getTitle()) / 1000 * 10 + iso5055CategoryBreakdownSection.getXPosition() + 10, iso5055CategoryBreakdownSection.getYPosition() + 4, 7, iso5055CategoryBreakdownSection.getRating(), lightFont);
            drawText(stream, boldFont, 10, iso5055CategoryBreakdownSection.getTitle(), iso5055CategoryBreakdownSection.getXPosition(), iso5055CategoryBreakdownSection.getYPosition());
            // Failed count centred 27 points left of the anchor and processed count centred on it,
            // both 18 points above the title baseline.
            drawCenterText(stream, regularFont, 14, iso5055CategoryBreakdownSection.getTotalCWEFailed(), type1X -27, iso5055CategoryBreakdownSection.getYPosition() + 18);
            drawText(stream, regularFont, 8, firstTitle, type1X -18, iso5055CategoryBreakdownSection.getYPosition() -1);
            drawCenterText(stream, regularFont, 14, iso5055CategoryBreakdownSection.getTotalCWEProcessed(), type1X, iso5055CategoryBreakdownSection.getYPosition() + 18);
            drawRightAlignedText(stream, regularFont, 8, finalTitle, 540, iso5055CategoryBreakdownSection.getYPosition() + 10);
            drawText(stream, regularFont, 8, iso5055CategoryBreakdownSection.getDescription(), iso5055CategoryBreakdownSection.getXPosition(), iso5055CategoryBreakdownSection.getYPosition() - 10);
            List<ISO5055PdfCategoryBreakdownSectionRow> iso5055PdfCategoryBreakdownSectionRows = iso5055CategoryBreakdownSection.getIso5055PdfCategoryBreakdownSectionRows();
            // Column headers are placed relative to the first row; get(0) holds because empty
            // categories never become sections.
            drawCenterText(stream, boldFont, 6, bundle.getString("zalrolin.security.cwe.breakdown.table.id.header"), iso5055PdfCategoryBreakdownSectionRows.get(0).getXPosition() + 16, iso5055PdfCategoryBreakdownSectionRows.get(0).getYPosition() + 18);
            drawText(stream, boldFont, 6, bundle.getString("zalrolin.security.cwe.breakdown.table.name.header"), iso5055PdfCategoryBreakdownSectionRows.get(0).getXPosition() + 40, iso5055PdfCategoryBreakdownSectionRows.get(0).getYPosition() + 10);
            drawText(stream, boldFont, 6, bundle.getString("zalrolin.security.iso.5055.table.rating.label"), 455, iso5055PdfCategoryBreakdownSectionRows.get(0).getYPosition() + 10);
            drawCenterText(stream, boldFont, 6, bundle.getString("zalrolin.security.iso.5055.table.issues.title"), 495, iso5055PdfCategoryBreakdownSectionRows.get(0).getYPosition() + 18);
            drawText(stream, boldFont, 6, bundle.getString("zalrolin.security.iso.5055.table.hotspots.title"), 515, iso5055PdfCategoryBreakdownSectionRows.get(0).getYPosition() + 10);
            // One-point rule 5 points above the first row, between the headers and the rows.
            drawRectangle(stream, 55, iso5055PdfCategoryBreakdownSectionRows.get(0).getYPosition() + 5, 490, 1, Color.decode("#838c4c"));
            // Switches back to black for the row text after the coloured rule.
            stream.setNonStrokingColor(Color.BLACK);
            for (ISO5055PdfCategoryBreakdownSectionRow iso5055PdfCategoryBreakdownSectionRow : iso5055PdfCategoryBreakdownSectionRows) {
                // Text baselines sit 10 points below the row's y and the rating circle 8 points
                // below, so they line up.
                drawText(stream, boldFont, 7, iso5055PdfCategoryBreakdownSectionRow.getId(), iso5055PdfCategoryBreakdownSectionRow.getXPosition(), iso5055PdfCategoryBreakdownSectionRow.getYPosition() - 10);
                drawText(stream, boldFont, 7, iso5055PdfCategoryBreakdownSectionRow.getName(), iso5055PdfCategoryBreakdownSectionRow.getXPosition() + 40, iso5055PdfCategoryBreakdownSectionRow.getYPosition() - 10);
                writePdfBreakdownRequirementDescription(stream, iso5055CategoryBreakdownSection.getIso5055PdfBreakdownCategoryDescriptionRows());
                drawRatingCircle(stream, 463, iso5055PdfCategoryBreakdownSectionRow.getYPosition() - 8, 7, iso5055PdfCategoryBreakdownSectionRow.getRating(), lightFont);
                drawBreakdownValue(stream, regularFont, 7, iso5055PdfCategoryBreakdownSectionRow.getTotalIssues(), 495, iso5055PdfCategoryBreakdownSectionRow.getYPosition() - 10);
                drawBreakdownValue(stream, regularFont, 7, iso5055PdfCategoryBreakdownSectionRow.getTotalHotspots(), 525, iso5055PdfCategoryBreakdownSectionRow.getYPosition() - 10);
            }
            if (i < iso5055CategoryBreakdownSections.size()) {
                // Grey strip 15 points high whose bottom lies at the section's y minus its
                // rectangle height, e.g. 700 - 134 puts it from 566 to 581.
                drawRectangle(stream, 20, iso5055CategoryBreakdownSection.getYPosition() - iso5055CategoryBreakdownSection.getRectangleHeight(), 555, 15, Color.decode("#f7f7f7"));
            }
        }
    }

    /**
     * Draws each stored description line at its own position, 10 points below its stored y, in 7
     * pt regular text.
     */
    private void writePdfBreakdownRequirementDescription(PDPageContentStream stream, List<PdfDescriptionRow> iso5055PdfBreakdownCategoryDescriptionRows) throws IOException {
        for (PdfDescriptionRow iso5055PdfBreakdownCategoryDescriptionRow : iso5055PdfBreakdownCategoryDescriptionRows) {
            drawText(stream, regularFont, 7, iso5055PdfBreakdownCategoryDescriptionRow.getText(), iso5055PdfBreakdownCategoryDescriptionRow.getXPosition(), iso5055PdfBreakdownCategoryDescriptionRow.getYPosition() - 10);
        }
    }

    /**
     * Page header for breakdown pages: a white band from y = 740 to 820, a coloured rule at 780,
     * logo, plugin and standard names, then the project labels and values.
     */
    private void writeBreakdownPageHeader(String branch, ResourceBundle bundle, PDDocument doc, SonarQubeProject sonarQubeProject, PDPageContentStream stream) throws IOException {
        // Tells the project-info helper whether the component is a portfolio.
        boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());
        drawRectangle(stream, 20, 740, 555, 80, Color.WHITE);
        drawRectangle(stream, 50, 780, 500, 2, Color.decode("#838c4c"));
        stream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawHeaderLogo(doc, stream, "/static/images/sonarqube.png", "sonarqube-logo");
        drawText(stream, regularFont, 8, bundle.getString("zalrolin.security.plugin.name"), 470, 805);
        drawText(stream, regularFont, 12, STANDARD_NAME, 446, 791);
        PdfUtils.writeProjectInfoLabels(doc, stream, sonarQubeProject, bundle);
        PdfUtils.writeProjectInfoValues(doc, stream, sonarQubeProject, isPortfolio, sonarQubeProject.getLastAnalysis(), branch, bundle);
    }

    /**
     * Estimates 30 points per issue, more than the 18 actually used per row. Example: at y = 400,
     * 9 issues give 130 ≤ 140 and force a new page, while 8 give 160 and stay. Any y ≤ 175 also
     * fails through the y - 35 test.
     */
    private static boolean pageHasNotSpaceToSection(int currentSectionYPosition, List<ISO5055Issue> iso5055Issues) {
        return currentSectionYPosition <= 100 || (currentSectionYPosition - 35) <= 140 || (currentSectionYPosition - (iso5055Issues.size() * 30)) <= 140;
    }

    /**
     * Four fixed rows 25 points apart: reliability at y = 280, performance 255, security 230,
     * maintainability 205, with column captions 30 points above the first row.
     */
    private void writeISO5055CategoriesBreakdown(PDPageContentStream stream, VelocityContext context, Locale locale) throws IOException {
        // Same default-locale fallback and bundle lookup as generatePdf, repeated here.
        Locale.setDefault(Locale.ENGLISH);
        ResourceBundle bundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity_pdf", locale);
        stream.setNonStrokingColor(Color.BLACK);
        int yPosition = 280;
        int reliabilityRatingPosition = yPosition + 30;
        int ratingCircleYPosition = yPosition + 2;
        stream.setNonStrokingColor(Color.decode("#807D78"));
        drawText(stream, boldFont, 8, bundle.getString("zalrolin.security.iso.5055.rating.weakness.category.title"), 65, reliabilityRatingPosition);
        drawText(stream, boldFont, 8, bundle.getString("zalrolin.security.iso.5055.table.rating.label"), 317, reliabilityRatingPosition);
        drawCenterText(stream, boldFont, 8, bundle.getString("zalrolin.security.iso.5055.table.issues.title"), 405, reliabilityRatingPosition + 10);
        drawCenterText(stream, boldFont, 8, bundle.getString("zalrolin.security.iso.5055.table.hotspots.title"), 500, reliabilityRatingPosition + 10);

        // Grey bands on the first and third rows only, giving alternating shading; black is
        // restored before the row text.
        drawRectangle(stream, 60, yPosition - 10, 290, 25, Color.decode("#f7f7f7"));
        drawRectangle(stream, 370, yPosition - 10, 160, 25, Color.decode("#f7f7f7"));
        stream.setNonStrokingColor(Color.BLACK);
        drawText(stream, regularFont, 10, bundle.getString("zalrolin.security.iso.5055.rating.weakness.reliability.name"), 65, yPosition);
        drawRatingCircle(stream, 330, ratingCircleYPosition, 10, context.get("reliabilityRating").toString(), lightFont);
        // Each row takes its rating and totals from fixed context keys; a missing key makes
        // toString throw NullPointerException.
        writeCategoryBreakdownTotalValues(stream, yPosition, context.get("totalReliabilityIssues").toString(), context.get("totalReliabilityHotspots").toString());

        yPosition = yPosition - 25;
        ratingCircleYPosition = ratingCircleYPosition - 25;
        drawText(stream, regularFont, 10, bundle.getString("zalrolin.security.iso.5055.rating.weakness.performance.name"), 65, yPosition);
        drawRatingCircle(stream, 330, ratingCircleYPosition, 10, context.get("performanceRating").toString(), lightFont);
        writeCategoryBreakdownTotalValues(stream, yPosition, context.get("totalPerformanceIssues").toString(), context.get("totalPerformanceHotspots").toString());

        yPosition = yPosition - 25;
        ratingCircleYPosition = ratingCircleYPosition - 25;
        drawRectangle(stream, 60, yPosition - 10, 290, 25, Color.decode("#f7f7f7"));
        drawRectangle(stream, 370, yPosition - 10, 160, 25, Color.decode("#f7f7f7"));
        stream.setNonStrokingColor(Color.BLACK);
        drawText(stream, regularFont, 10, bundle.getString("zalrolin.security.iso.5055.rating.weakness.security.name"), 65, yPosition);
        drawRatingCircle(stream, 330, ratingCircleYPosition, 10, context.get("securityRating").toString(), lightFont);
        writeCategoryBreakdownTotalValues(stream, yPosition, context.get("totalSecurityIssues").toString(), context.get("totalSecurityHotspots").toString());

        yPosition = yPosition - 25;
        ratingCircleYPosition = ratingCircleYPosition - 25;
        drawText(stream, regularFont, 10, bundle.getString("zalrolin.security.iso.5055.rating.weakness.maintainability.name"), 65, yPosition);
        drawRatingCircle(stream, 330, ratingCircleYPosition, 10, context.get("maintainabilityRating").toString(), lightFont);
        writeCategoryBreakdownTotalValues(stream, yPosition, context.get("totalMaintainabilityIssues").toString(), context.get("totalMaintainabilityHotspots").toString());
    }

    /**
     * Zero totals are drawn in the light font and any other value in bold. The test is on the
     * string, so only a value that is exactly "0" counts as zero.
     */
    private void writeCategoryBreakdownTotalValues(PDPageContentStream stream, int yPosition, String totalIssues, String totlHotspots) throws IOException {
        if ("0".equals(totalIssues)) {
            drawBreakdownValue(stream, lightFont, 10, totalIssues, 405, yPosition);
        } else {
            drawBreakdownValue(stream, boldFont, 10, totalIssues, 405, yPosition);
        }
        if ("0".equals(totlHotspots)) {
            drawBreakdownValue(stream, lightFont, 10, totlHotspots, 500, yPosition);
        } else {
            drawBreakdownValue(stream, boldFont, 10, totlHotspots, 500, yPosition);
        }
    }

    /**
     * Height is 720 minus the bottom y; e.g. a bottom at 546 gives a rectangle 174 high reaching
     * up to 720.
     */
    private static ISO5055PdfBreakdownPage getPdfBreakdownPage(List<ISO5055CategoryBreakdownSection> iso5055CategoryBreakdownSections, int currentSectionYPosition) {
        ISO5055PdfBreakdownPage iso5055PdfBreakdownPage = new ISO5055PdfBreakdownPage();
        iso5055PdfBreakdownPage.setRectangleHeight(720 - currentSectionYPosition);
        iso5055PdfBreakdownPage.setRectangleWidth(555);
        iso5055PdfBreakdownPage.setRectangleXPosition(20);
        iso5055PdfBreakdownPage.setRectangleYPosition(currentSectionYPosition);
        iso5055PdfBreakdownPage.setIso5055CategoryBreakdownSections(iso5055CategoryBreakdownSections);
        return iso5055PdfBreakdownPage;
    }

    /**
     * Summary-page block: ISO logo, 20 pt title at y = 572, three wrapped paragraphs from y = 540,
     * and the category-table title.
     */
    private void writeISO5055CategoriesBreakdownTableHeader(PDDocument doc, PDPageContentStream stream, ResourceBundle bundle) throws IOException {
        PdfUtils.writeBreakdownLogoImage(doc, stream, "iso-logo", 60, 560);
        stream.setNonStrokingColor(Color.BLACK);
        drawText(stream, boldFont, 20, STANDARD_NAME, 185, 572);
        String text = bundle.getString("zalrolin.security.iso.5055.description.first.paragraph");
        // The helper returns the baseline of the paragraph's last line, so the 20-point gap is
        // measured from that line.
        int cwePageYPosition = writeStandardDescriptionParagraph(text, 540, stream);
        cwePageYPosition -= 20;
        text = bundle.getString("zalrolin.security.iso.5055.description.second.paragraph");
        cwePageYPosition = writeStandardDescriptionParagraph(text, cwePageYPosition, stream);
        cwePageYPosition -= 20;
        text = bundle.getString("zalrolin.security.iso.5055.description.third.paragraph");
        cwePageYPosition = writeStandardDescriptionParagraph(text, cwePageYPosition, stream);
        // 50 points below the third paragraph, leaving space before the category table title.
        cwePageYPosition -= 50;
        drawText(stream, boldFont, 20, bundle.getString("zalrolin.security.iso.5055.rating.weakness.section.title"), 60, cwePageYPosition);
    }

    /**
     * The parameter named security receives the hotspot total; the labels go at y = 725 and 685
     * and the 18 pt values at 700 and 660.
     */
    private void writeISO5055HeaderDetails(PDPageContentStream stream, String total, String security, ResourceBundle bundle) throws IOException {
        stream.setNonStrokingColor(Color.decode("#807D78"));
        drawText(stream, boldFont, 8, bundle.getString("zalrolin.security.iso.5055.title.issues.label"), 50, 725);
        stream.setNonStrokingColor(Color.decode("#807D78"));
        drawText(stream, boldFont, 8, bundle.getString("zalrolin.security.iso.5055.title.hotspots.label"), 50, 685);
        stream.setNonStrokingColor(Color.BLACK);
        drawText(stream, boldFont, 18, total, 50, 700);
        drawText(stream, boldFont, 18, security, 50, 660);
    }

    /**
     * Wraps at 115 characters, counting trailing spaces, and draws 9 pt light lines at x = 60
     * moving down 10 points each. Example: three lines from 540 land at 540, 530 and 520, and 520
     * is returned.
     */
    private int writeStandardDescriptionParagraph(String text, int cwePageYPosition, PDPageContentStream stream) throws IOException {
        int yPosition = cwePageYPosition;
        String[] words = text.split(" ");
        StringBuilder descriptionRow = new StringBuilder();
        for (String word : words) {
            if (descriptionRow.length() + word.length() <= 115) {
                descriptionRow.append(word).append(" ");
            } else {
                drawText(stream, lightFont, 9, descriptionRow.toString(), 60, yPosition);
                yPosition = yPosition - 10;
                descriptionRow = new StringBuilder(word).append(" ");
            }
        }
        // The last, partly filled line is always drawn, so at least one line is drawn even for
        // empty text.
        drawText(stream, lightFont, 9, descriptionRow.toString(), 60, yPosition);
        return yPosition;
    }

    @Override
    protected String getReportType() {
        return "ISO_5055";
    }
}
