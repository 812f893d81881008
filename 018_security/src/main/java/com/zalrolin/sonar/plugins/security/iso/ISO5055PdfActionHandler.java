/*
 * Builds the ISO/IEC 5055 security assessment PDF for a project and writes it to the HTTP
 * response. generatePdf fetches the project and its ISO 5055 report. It draws a summary first page
 * with the rating, issue and hotspot totals, technical debt, density and a per-category table. It
 * then asks getISO5055PdfBreakdownPages to lay out the per-category CWE tables, and draws each of
 * those sections on its own page. Layout helpers store coordinates in PDF points measured up from
 * the bottom edge, and the drawing code reuses those stored positions rather than recomputing
 * them. The locale, resource bundle, fonts and not-supported-CWE switch live in instance fields
 * that generatePdf sets before any helper reads them.
 */
package com.zalrolin.sonar.plugins.security.iso;

import com.zalrolin.sonar.plugins.security.handler.AbstractPdfHandler;
import com.zalrolin.sonar.plugins.security.model.ReportParams;
import com.zalrolin.sonar.plugins.security.model.iso.ISO5055CategoryBreakdownSection;
import com.zalrolin.sonar.plugins.security.model.iso.ISO5055PdfBreakdownPage;
import com.zalrolin.sonar.plugins.security.model.iso.ISO5055PdfCategoryBreakdownSectionRow;
import com.zalrolin.sonar.plugins.security.model.pdf.PdfDescriptionRow;
import com.zalrolin.sonar.plugins.security.util.FormatUtils;
import com.zalrolin.sonar.plugins.security.util.ISO5055Utils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.PdfUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;
import com.google.common.collect.Lists;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.security.manager.SecurityManagerFactory;
import es.lornelio.security.model.iso.ISO5055Breakdown;
import es.lornelio.security.model.iso.ISO5055Issue;
import es.lornelio.security.model.iso.ISO5055Report;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.issues.SearchRequest;

/**
 * Supplies the report type key and the whole PDF body to AbstractPdfHandler; because per-request
 * state lives in fields, an instance renders one report at a time.
 */
public class ISO5055PdfActionHandler extends AbstractPdfHandler {

    private static final Logger LOG = Loggers.get(ISO5055PdfActionHandler.class);

    /**
     * Printed in the header of every page and as the title above the standard description; the
     * first page's rating label repeats the same text as a literal.
     */
    public static final String STANDARD_NAME = "ISO/IEC 5055:2021";

    /**
     * Fonts are loaded into the PDDocument of the current call, so they are reassigned on every
     * generatePdf run and belong only to that document.
     */
    private PDType0Font lightFont;
    private PDType0Font boldFont;
    private PDType0Font regularFont;
    /**
     * Localised labels; generatePdf assigns this before layout, and every helper that draws text
     * reads it.
     */
    private ResourceBundle l10n;
    /**
     * Locale used to format CWE counts on breakdown pages and issue and hotspot totals in table
     * rows.
     */
    private Locale userLocale;

    /**
     * Read from project settings on each call; when true, the not-supported counter is hidden on
     * breakdown pages and no-computable CWEs are left out of the tables.
     */
    private boolean isNotSupportedCWEDisabled;

    /**
     * Key naming the ISO 5055 report kind for AbstractPdfHandler.
     */
    @Override
    protected String getReportType() {
        return "ISO_5055";
    }

    /**
     * synchronized because the call writes the shared fields (fonts, l10n, userLocale,
     * isNotSupportedCWEDisabled) that the helpers read; two concurrent requests on one instance
     * would otherwise overwrite each other's values mid-render. The order is: fetch data, set the
     * fields, draw page 1, lay out and draw the breakdown pages, then set headers and save. An
     * IOException is logged and rethrown as IllegalStateException.
     */
    @Override
    public synchronized void generatePdf(Response response, String id, Locale locale, WsClient wsClient, String branch, String pullRequest) throws SonarQubeException {

        LOG.debug("Requested security assessment ISO5055 PDF report for id: {} and branch: {}", id, branch);
        var iso5055Manager = SecurityManagerFactory.createISO5055Manager(wsClient, locale);

        // Stored before any formatting, because getISO5055PdfBreakdownPages and generateRow format
        // counts with it.
        this.userLocale = locale;
        var projectKeys = new ArrayList<String>();
        // The timing covers only the project lookup and the branch defaulting; it is logged and
        // not used for layout.
        final Instant projectStart = Instant.now();
        var sonarQubeProject = SecurityPluginUtils.getSonarQubeProject(id, branch, locale, wsClient);
        // Without branch or pull request the headers show the main branch, as the OWASP and CWE reports do.
        if (!ParamUtils.hasValue(branch) && !ParamUtils.hasValue(pullRequest) && sonarQubeProject.getMainBranch() != null) {
            branch = sonarQubeProject.getMainBranch().getName();
        }
        var elapsedProjectTime = Duration.between(projectStart, Instant.now()).toMillis() / 1000.0;

        LOG.debug("SonarQube Project obtained, time elapsed: ( {} s)", elapsedProjectTime);

        var settingsManager = SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient);
        // Decided from the requested id's settings and qualifier; it shapes both the breakdown
        // layout and the third status counter on each breakdown page.
        this.isNotSupportedCWEDisabled = SecurityPluginUtils.isNotSupportedCWEDisabled(id, settingsManager, sonarQubeProject.getSonarQubeQualifier());

        // The report and the technical-debt search cover every key returned by
        // getSonarQubeProjectList, not only id.
        SecurityPluginUtils.getSonarQubeProjectList(sonarQubeProject).forEach(project -> projectKeys.add(project.getKey()));
        // branch here may already be the main branch name set above, while pullRequest is passed
        // unchanged.
        ISO5055Report report = iso5055Manager.getISO5055Report(projectKeys, branch, pullRequest, "zalrolin-security-cache");

        // When no bundle exists for the requested locale, the English bundle is used rather than
        // the server's locale.
        // l10n and userLocale must be set before getISO5055PdfBreakdownPages runs.
        // generateDescriptionSection, generateBreakdownSection and generateRow all read these
        // fields rather than taking them as parameters.
        this.l10n = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity_pdf", locale, TemplateUtils.ENGLISH_FALLBACK);
        // Page numbers are printed at the bottom right; the first page is 1 and each breakdown
        // section page adds one.
        var pageIndex = 1;

        // try-with-resources closes the document after save, and also when drawing throws.
        try (PDDocument document = new PDDocument()) {
            // Fonts are loaded into this document before any text is drawn, since both drawing and
            // the title width measurement on breakdown pages rely on them.
            regularFont = PdfUtils.getRegularFont(document);
            lightFont = PdfUtils.getLightFont(document);
            boldFont = PdfUtils.getBoldFont(document);

            // A4 is about 595 by 842 points, and every fixed coordinate below assumes that size.
            var firstPage = new PDPage(PDRectangle.A4);
            document.addPage(firstPage);
            // Everything for page 1 goes through this stream, which is closed before any breakdown
            // page is created.
            try (PDPageContentStream contentStream = new PDPageContentStream(document, firstPage)) {
                // DRAW PAGE BACKGROUND
                PdfUtils.setPageBackground(firstPage, contentStream);
                LOG.debug("Generated first page background.");

                // FIRST PAGE HEADER
                PdfUtils.writeFirstPageHeader(document, contentStream);
                LOG.debug("Generated first page header");

                // INFO RATING
                PdfUtils.drawText(contentStream, regularFont, 12, STANDARD_NAME, 446, 791);
                PdfUtils.drawRatingCircle(contentStream, 505, 685, 30, report.getRating(), lightFont);
                LOG.debug("ISO5055 rating drawn.");

                // INFO RATING LABEL
                contentStream.setNonStrokingColor(Color.decode("#807D78"));
                // The grey fill set just above still applies to this label;
                // writeISO5055HeaderDetails sets black again before drawing values.
                PdfUtils.drawRightAlignedText(contentStream, boldFont, 8, "Rating ISO/IEC 5055:2021", 550, 735);

                // HEADER COMMON LABELS
                PdfUtils.writeCommonHeaderLabels(l10n, sonarQubeProject, document, contentStream, ParamUtils.hasValue(pullRequest));
                LOG.debug("Common headers labels drawn.");

                // TECHNICAL DEBT LABEL
                PdfUtils.drawText(contentStream, boldFont, 8, l10n.getString("zalrolin.security.iso.5055.title.technical.debt.label"), 270, 725);
                LOG.debug("ISO5055 pdf report technical debt label drawn.");

                // DENSITY LABEL
                PdfUtils.drawText(contentStream, boldFont, 8, l10n.getString("zalrolin.security.iso.5055.title.issues.density.label"), 270, 685);
                LOG.debug("ISO5055 pdf report density label drawn.");

                // BRANCH ICON
                var branchLogo = PdfUtils.readResourceImage("/static/images/branch.png");
                final PDImageXObject branchLogoImageXT = PdfUtils.generatePDImage(document, branchLogo, "branch-icon");
                PdfUtils.drawIcon(contentStream, branchLogoImageXT, 255, 750, 12, 12);
                LOG.debug("ISO5055 pdf report SonarQube Logo drawn.");

                // COMMON HEADER VALUES
                PdfUtils.writeCommonHeaderValues(branch, pullRequest, l10n, sonarQubeProject, document, contentStream);
                LOG.debug("ISO5055 pdf report Common header values drawn.");

                // ISO5055 HEADER DETAILS
                writeISO5055HeaderDetails(contentStream, report.getFormattedTotalIssues(), report.getFormattedTotalHotspots());
                LOG.debug("ISO5055 pdf report header details drawn.");

                // TECHNICAL DEBT VALUE
                SearchRequest request = new SearchRequest();
                // Limits the search to the CWE codes ParamUtils lists for ISO 5055 across all
                // report projects, so the debt matches the report's scope.
                request.setCwe(ParamUtils.getISO5055CweCodes());
                request.setComponentKeys(projectKeys);
                request.setBranch(branch);
                request.setPullRequest(pullRequest);
                // Only unresolved issues count toward the effort total.
                request.setResolved("false");

                final Instant techStart = Instant.now();
                LOG.debug("ISO5055 pdf report is trying to get technical debt.");
                // Fully qualified because java.time.Duration is imported for the timings; this
                // plugin Duration wraps the search's total effort, and its encode(8) result is the
                // text drawn below.
                var duration = com.zalrolin.sonar.plugins.security.util.Duration.create(wsClient.issues().search(request).getEffortTotal());
                final double elapsedTechTime = Duration.between(techStart, Instant.now()).toMillis() / 1000.0;
                LOG.debug("ISO5055 pdf report technical debt obtained, time elapsed: ( {} s)", elapsedTechTime);
                PdfUtils.drawText(contentStream, boldFont, 18, duration.encode(8), 270, 700);
                LOG.debug("ISO5055 pdf report technical debt drawn.");

                // ISSUES DENSITY
                var issuesDensityRequest = new org.sonarqube.ws.client.measures.ComponentRequest();
                // Density is queried for the single requested id, on the report's branch or pull
                // request, whereas the report itself covers every key in projectKeys.
                issuesDensityRequest.setComponent(id);
                issuesDensityRequest.setBranch(branch);
                issuesDensityRequest.setPullRequest(pullRequest);
                // Only the violations metric is requested; ISO5055Utils combines it with the
                // report and locale into the density string that is drawn.
                issuesDensityRequest.setMetricKeys(Collections.singletonList("violations"));

                LOG.debug("ISO5055 report pdf trying to get issues density.");
                final Instant iDensityStart = Instant.now();
                var issuesDensityFormattedValue = ISO5055Utils.getIssuesDensityFormattedValue(wsClient, issuesDensityRequest, report, locale);
                final double elapsedDensityTime = Duration.between(iDensityStart, Instant.now()).toMillis() / 1000.0;
                LOG.debug("ISO5055 pdf report issues density obtained, time elapsed: ( {} s)", elapsedDensityTime);
                PdfUtils.drawText(contentStream, boldFont, 18, issuesDensityFormattedValue, 270, 660);
                LOG.debug("ISO5055 pdf report issues density drawn.");

                // BREAKDOWN BACKGROUND
                PdfUtils.drawRectangle(contentStream, 20, 60, 555, 565, Color.WHITE);

                // BREAKDOWN
                writeISO5055CategoriesBreakdownTableHeader(document, contentStream);
                // The category table uses fixed y values from 310 down to about 195, independent
                // of how far the description paragraphs above it reach.
                writeISO5055CategoriesBreakdown(contentStream, report);
                LOG.debug("ISO5055 pdf report iso categories drawn.");

                // FOOTER BACKGROUND
                PdfUtils.drawRectangle(contentStream, 20, 10, 555, 35, Color.WHITE);

                // FOOTER IMAGE
                PdfUtils.drawFooterImage(id, wsClient, document, contentStream, sonarQubeProject.getSonarQubeQualifier());
                LOG.debug("ISO5055 pdf report footer image drawn.");

                // Reset to black because earlier drawing can leave another fill color; the page
                // number sits at x 545, y 25 inside the footer panel.
                contentStream.setNonStrokingColor(Color.BLACK);
                PdfUtils.drawText(contentStream, regularFont, 8, String.valueOf(pageIndex), 545, 25);
            }

            // Layout is computed after page 1 is closed; each returned page wraps one section, so
            // the inner loop runs once per page.
            var iso5055PdfBreakdownPageList = getISO5055PdfBreakdownPages(report);
            LOG.debug("ISO5055 pdf report starting to write breakdown pages.");
            // Pages follow the category order used during layout, and within a category the
            // sections keep their partition order.
            for (ISO5055PdfBreakdownPage pdfBreakdownPage : iso5055PdfBreakdownPageList) {
                for (ISO5055CategoryBreakdownSection category : pdfBreakdownPage.getIso5055CategoryBreakdownSections()) {
                    pageIndex++;
                    // One new A4 page per section; for example, a category with 60 CWEs gives
                    // three pages of 28, 28 and 4 rows.
                    var page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    try (PDPageContentStream contentStream = new PDPageContentStream(document, page)) {
                        contentStream.setNonStrokingColor(Color.BLACK);
                        PdfUtils.setPageBackground(page, contentStream);
                        LOG.debug("ISO5055 pdf report background drawn, page: {}.", pageIndex);

                        // generateBreakdownSection sets x 55 on every section; the title and
                        // status offsets below are relative to it.
                        var xPosition = category.getXPosition();

                        // The header band covers 740 to 820, and the white description panel drawn
                        // next stops at 730, so it does not cover the header.
                        writeBreakdownPageHeader(branch, pullRequest, document, sonarQubeProject, contentStream);

                        List<PdfDescriptionRow> descriptionRows = category.getIso5055PdfBreakdownCategoryDescriptionRows();
                        // generateDescriptionSection never returns an empty list, so the last row
                        // exists; its y drives the white panel and the status row positions.
                        var lastYWritten = descriptionRows.get(descriptionRows.size() - 1).getYPosition();
                        // The panel bottom is 45 points under the last description line and its
                        // top is always 730: (last - 45) + (775 - last). With a one-line
                        // description at 700 it spans 655 to 730.
                        PdfUtils.drawRectangle(contentStream, 20, lastYWritten - 45, 555, 775 - lastYWritten, Color.WHITE);

                        contentStream.setNonStrokingColor(Color.BLACK);
                        // getStringWidth returns thousandths of an em, so dividing by 1000 and
                        // multiplying by the 10-point size gives the title width in points; the
                        // circle sits 10 points past the title's end. The page holds one section,
                        // so get(0) returns this category's rating.
                        PdfUtils.drawRatingCircle(contentStream, (boldFont.getStringWidth(category.getTitle()) / 1000 * 10) + xPosition + 10,  704, 7,  pdfBreakdownPage.getIso5055CategoryBreakdownSections().get(0).getRating(), lightFont);

                        PdfUtils.drawText(contentStream, boldFont, 10, category.getTitle(), xPosition, 700);
                        // Description rows keep the y values chosen during layout and are drawn 10
                        // points below them.
                        writePdfBreakdownRequirementDescription(contentStream, descriptionRows);

                        // The legend row sits 25 points below the last description line; for
                        // example, a last line at 682 gives 657, with text baselines at 652.
                        var statusRow = lastYWritten - 25;
                        // The failed legend icon is 8 points; the passed and not-supported icons
                        // are 10 points and placed one point lower to line up.
                        PdfUtils.drawIcon(contentStream, getImageFromStatus("F", document), xPosition,  statusRow - 6, 8, 8);
                        PdfUtils.drawText(contentStream, regularFont, 10, l10n.getString("zalrolin.security.iso.5055.subcategory.failed"), xPosition + 13, statusRow - 5);
                        // The failed, passed and not-supported counts are strings already
                        // formatted during layout.
                        PdfUtils.drawText(contentStream, boldFont, 18, category.getTotalCWEFailed(), xPosition + 55, statusRow - 5);

                        PdfUtils.drawIcon(contentStream, getImageFromStatus("P", document), xPosition + 193,  statusRow - 7, 10, 10);
                        PdfUtils.drawText(contentStream, regularFont, 10, l10n.getString("zalrolin.security.iso.5055.subcategory.passed"), xPosition + 205, statusRow - 5);
                        PdfUtils.drawText(contentStream, boldFont, 18, category.getTotalCWEPassed(), xPosition + 248, statusRow - 5);

                        // The third counter appears only when not-supported CWEs are shown, which
                        // matches their presence in the table rows.
                        if (!isNotSupportedCWEDisabled) {
                            LOG.debug("ISO5055 Not supported CWE are enabled, and will be displayed in PDF.");
                            PdfUtils.drawIcon(contentStream, getImageFromStatus("N", document), xPosition + 388,  statusRow - 7, 10, 10);
                            PdfUtils.drawText(contentStream, regularFont, 10, l10n.getString("zalrolin.security.iso.5055.subcategory.not.supported"), xPosition + 400, statusRow - 5);
                            PdfUtils.drawText(contentStream, boldFont, 18, category.getTotalCWENotSupported(), xPosition + 470, statusRow - 5);
                        }
                        LOG.debug("ISO5055 pdf report breakdown header wrote.");

                        // White panel behind the table, with its bottom 10 points below the last
                        // row and its top at the section's starting y plus 30. With 28 rows
                        // starting at 620, the last row ends at 96, so the panel spans 86 to 650.
                        PdfUtils.drawRectangle(contentStream, pdfBreakdownPage.getRectangleXPosition(), category.getYPosition() - 10, pdfBreakdownPage.getRectangleWidth(), category.getRectangleHeight() + 35, Color.WHITE);
                        // Passed as a one-element list, so writePdfBreakdownSection treats it as
                        // the last section and draws no separator band after it.
                        writePdfBreakdownSection(Collections.singletonList(category), contentStream, document);
                        LOG.debug("ISO5055 pdf report breakdown section wrote.");
                        // The footer is repainted on each page because each page has its own
                        // content stream.
                        PdfUtils.drawRectangle(contentStream, 20, 10, 555, 35, Color.WHITE);
                        PdfUtils.drawFooterImage(id, wsClient, document, contentStream, sonarQubeProject.getSonarQubeQualifier());
                        contentStream.setNonStrokingColor(Color.BLACK);
                        PdfUtils.drawText(contentStream, regularFont, 8, String.valueOf(pageIndex), 545, 25);
                    }
                }
            }

            // Headers are set before the body stream is obtained and written.
            response.setHeader("Content-Type", "application/pdf");
            // Colons in the id become dashes; for example, id my:app yields my-app.pdf.
            response.setHeader("Content-Disposition", "filename=" + id.replace(':', '-') + ".pdf");
            final OutputStream outputStream = response.stream().output();
            // save writes the whole document in one pass, after every page is complete.
            document.save(outputStream);

            LOG.debug("ISO5055 pdf report generated successfully.");
        } catch (IOException e) {
            // Any IOException from fonts, images, drawing or saving ends up here; it is wrapped as
            // unchecked because the method declares only SonarQubeException.
            LOG.error("Unable to generate PDF", e);
            throw new IllegalStateException("Unable to generate PDF", e);
        }
    }

    /**
     * Greedy word wrap on single spaces at 150 characters; each line keeps its trailing space and
     * lies 9 points below the previous one. If the first word alone exceeds 150, an empty row is
     * emitted before it. The result always has at least one row. The key is built from the
     * lower-cased category, e.g. RELIABILITY reads
     * "zalrolin.security.iso.5055.reliability.description".
     */
    public List<PdfDescriptionRow> generateDescriptionSection(final String category, int xPosition, int yPosition) {
        List<PdfDescriptionRow> descriptionRows = new ArrayList<>();
        var descriptionSplit = l10n.getString("zalrolin.security.iso.5055." + category.toLowerCase() + ".description").split(" ");
        var builder = new StringBuilder();

        for (String s : descriptionSplit) {
            // The builder length includes the trailing spaces already appended. For example,
            // "alpha beta " (11) plus a 139-letter word is 150 and still fits, while a 140-letter
            // word starts a new row.
            if (builder.length() + s.length() <= 150) {
                builder.append(s).append(" ");
            } else {
                var row = new PdfDescriptionRow();
                row.setYPosition(yPosition);
                row.setXPosition(xPosition);
                row.setText(builder.toString());
                descriptionRows.add(row);

                // Rows step downward because PDF y grows upward; the row just added keeps the
                // earlier y.
                yPosition -= 9;
                builder = new StringBuilder(s).append(" ");
            }
        }
        // The remaining words always become the last row, so callers can read the last entry's y.
        var row = new PdfDescriptionRow();
        row.setYPosition(yPosition);
        row.setXPosition(xPosition);
        row.setText(builder.toString());

        descriptionRows.add(row);

        return descriptionRows;

    }

    /**
     * Builds one CWE list per category: failed CWEs, then passed, then not-supported ones when
     * shown. It wraps each category's description and splits each list into sections of up to 28
     * rows. It returns one page per section, in the order of ParamUtils.ISO5055_CATEGORY_LIST. The
     * counts shown on every page of a category are the sizes of the report's failed, passed and
     * no-computable lists. A category with no CWEs yields no pages.
     */
    private List<ISO5055PdfBreakdownPage> getISO5055PdfBreakdownPages(final ISO5055Report report) {
        List<ISO5055PdfBreakdownPage> pages = new ArrayList<>();

        final var reportBreakdown = report.getIso5055Breakdown();
        final var cweListByCategoryMap = new LinkedHashMap<String, List<ISO5055Issue>>();
        final var failedCweListByCategoryMap = new LinkedHashMap<String, List<?>>();
        final var passedCweListByCategoryMap = new LinkedHashMap<String, List<?>>();
        final var noComputableCweListByCategoryMap = new LinkedHashMap<String, List<?>>();

        // Fresh ArrayLists, so adding the passed and no-computable entries never alters the
        // report's own failed lists.
        final List<ISO5055Issue> reliabilityIssues = new ArrayList<>();
        reliabilityIssues.addAll(reportBreakdown.getReliabilityCategory().getFailedCweList());
        reliabilityIssues.addAll(reportBreakdown.getReliabilityCategory().getPassedCweList());

        final List<ISO5055Issue> securityIssues = new ArrayList<>();
        securityIssues.addAll(reportBreakdown.getSecurityCategory().getFailedCweList());
        securityIssues.addAll(reportBreakdown.getSecurityCategory().getPassedCweList());

        final List<ISO5055Issue> performanceIssues = new ArrayList<>();
        performanceIssues.addAll(reportBreakdown.getPerformanceCategory().getFailedCweList());
        performanceIssues.addAll(reportBreakdown.getPerformanceCategory().getPassedCweList());

        final List<ISO5055Issue> maintainabilityIssues = new ArrayList<>();
        maintainabilityIssues.addAll(reportBreakdown.getMaintainabilityCategory().getFailedCweList());
        maintainabilityIssues.addAll(reportBreakdown.getMaintainabilityCategory().getPassedCweList());

        cweListByCategoryMap.put("RELIABILITY", reliabilityIssues);
        cweListByCategoryMap.put("PERFORMANCE", performanceIssues);
        cweListByCategoryMap.put("SECURITY", securityIssues);
        cweListByCategoryMap.put("MAINTAINABILITY", maintainabilityIssues);

        // These maps hold the report's lists themselves; only their sizes are read.
        failedCweListByCategoryMap.put("RELIABILITY", reportBreakdown.getReliabilityCategory().getFailedCweList());
        failedCweListByCategoryMap.put("PERFORMANCE", reportBreakdown.getPerformanceCategory().getFailedCweList());
        failedCweListByCategoryMap.put("SECURITY", reportBreakdown.getSecurityCategory().getFailedCweList());
        failedCweListByCategoryMap.put("MAINTAINABILITY", reportBreakdown.getMaintainabilityCategory().getFailedCweList());

        passedCweListByCategoryMap.put("RELIABILITY", reportBreakdown.getReliabilityCategory().getPassedCweList());
        passedCweListByCategoryMap.put("PERFORMANCE", reportBreakdown.getPerformanceCategory().getPassedCweList());
        passedCweListByCategoryMap.put("SECURITY", reportBreakdown.getSecurityCategory().getPassedCweList());
        passedCweListByCategoryMap.put("MAINTAINABILITY", reportBreakdown.getMaintainabilityCategory().getPassedCweList());

        // Appending here also changes the lists already stored in cweListByCategoryMap, since the
        // map holds the same list objects, so not-supported CWEs end up after the failed and
        // passed ones in the tables.
        if (!this.isNotSupportedCWEDisabled) {
            reliabilityIssues.addAll(reportBreakdown.getReliabilityCategory().getNoComputableCweList());
            securityIssues.addAll(reportBreakdown.getSecurityCategory().getNoComputableCweList());
            performanceIssues.addAll(reportBreakdown.getPerformanceCategory().getNoComputableCweList());
            maintainabilityIssues.addAll(reportBreakdown.getMaintainabilityCategory().getNoComputableCweList());

            // When not-supported CWEs are hidden, this map stays empty and the getOrDefault
            // lookups below give a count of 0.
            noComputableCweListByCategoryMap.put("RELIABILITY", reportBreakdown.getReliabilityCategory().getNoComputableCweList());
            noComputableCweListByCategoryMap.put("PERFORMANCE", reportBreakdown.getPerformanceCategory().getNoComputableCweList());
            noComputableCweListByCategoryMap.put("SECURITY", reportBreakdown.getSecurityCategory().getNoComputableCweList());
            noComputableCweListByCategoryMap.put("MAINTAINABILITY", reportBreakdown.getMaintainabilityCategory().getNoComputableCweList());
        }

        // Every category starts at x 55 and y 700 on its own pages, so neither value carries over
        // from one category to the next.
        var xPosition = 55;
        for (String category : ParamUtils.ISO5055_CATEGORY_LIST) {
            var yPosition = 700;
            List<PdfDescriptionRow> pdfDescriptionRowList = generateDescriptionSection(category, xPosition, yPosition);
            // The table starts 80 points under the last description line, which leaves room for
            // the legend row; for example, a last line at 691 puts the section at 611 and its
            // first row at 591.
            var sectionYPosition = pdfDescriptionRowList.get(pdfDescriptionRowList.size() - 1).getYPosition() - 80;
            var ratingSection = getSectionRatingByCategory(reportBreakdown, category);
            // The category's overall rating is passed to every section and drawn next to the page
            // title.
            final List<ISO5055CategoryBreakdownSection> sectionList = generateBreakdownSection(cweListByCategoryMap.get(category), category, ratingSection, sectionYPosition);

            for (ISO5055CategoryBreakdownSection iso5055CategoryBreakdownSection : sectionList) {
                iso5055CategoryBreakdownSection.setIso5055PdfBreakdownCategoryDescriptionRows(pdfDescriptionRowList);
                // Formatted with the user's locale; for example, 1234 becomes "1,234" for English
                // and "1.234" for German.
                iso5055CategoryBreakdownSection.setTotalCWEPassed(NumberFormat.getNumberInstance(this.userLocale).format(passedCweListByCategoryMap.getOrDefault(category, Collections.emptyList()).size()));
                iso5055CategoryBreakdownSection.setTotalCWEFailed(NumberFormat.getNumberInstance(this.userLocale).format(failedCweListByCategoryMap.getOrDefault(category, Collections.emptyList()).size()));
                iso5055CategoryBreakdownSection.setTotalCWENotSupported(NumberFormat.getNumberInstance(this.userLocale).format(noComputableCweListByCategoryMap.getOrDefault(category, Collections.emptyList()).size()));

                final var pdfBreakdownPage = new ISO5055PdfBreakdownPage();
                pdfBreakdownPage.setIso5055CategoryBreakdownSections(Collections.singletonList(iso5055CategoryBreakdownSection));
                pdfBreakdownPage.setRectangleXPosition(23);
                pdfBreakdownPage.setRectangleWidth(555);
                pdfBreakdownPage.setRectangleYPosition(sectionList.get(sectionList.size() - 1).getYPosition() - 10);
                pdfBreakdownPage.setRectangleHeight(sectionList.get(sectionList.size() - 1).getRectangleHeight());

                // Each section becomes its own page object, built with the fixed y 700.
                pages.add(getPdfBreakdownPage(Collections.singletonList(iso5055CategoryBreakdownSection), yPosition));
            }
        }

        return pages;
    }

    /**
     * Splits a category's CWEs into sections of at most 28 rows, each laid out from the same
     * starting y because every section lands on its own page. Rows are 18 points apart and the
     * first sits 20 points under yPosition. A section's rectangle height is 25 plus 18 per row, so
     * 28 rows give 529. The stored y is the point below the last row, 20 + 18n under the start.
     * Sections are numbered 1 to total for the page counter.
     */
    public List<ISO5055CategoryBreakdownSection> generateBreakdownSection(List<ISO5055Issue> cwe, String category,
                                                                          String rating, int yPosition) {
        LOG.debug("Generating breakdown sections for {} category.", category);

        final List<ISO5055CategoryBreakdownSection> iso5055CategoryBreakdownSectionList = new ArrayList<>();
        final int height = 18;
        var initialY = yPosition;
        // Guava's partition keeps order and makes the last chunk shorter, so 30 CWEs give 28 and
        // 2; an empty list gives no sections at all.
        var groupList = Lists.partition(cwe, 28);
        int totalSections = groupList.size();
        int currentSection = 1;

        for (List<ISO5055Issue> cweClassificationList : groupList) {
            var rectangleHeight = 5;
            final ISO5055CategoryBreakdownSection iso5055PdfBreakdownCategory = new ISO5055CategoryBreakdownSection();
            iso5055PdfBreakdownCategory.setCategory(category);
            iso5055PdfBreakdownCategory.setTotalSections(String.valueOf(totalSections));
            iso5055PdfBreakdownCategory.setCurrentSection(String.valueOf(currentSection));

            // Reserves 20 points for the header labels drawn above the first row.
            rectangleHeight += 20;
            yPosition -= 20;
            iso5055PdfBreakdownCategory.setTitle(l10n.getString("zalrolin.security.iso.5055.rating." + category.toLowerCase() + ".section.title"));
            final List<ISO5055PdfCategoryBreakdownSectionRow> iso5055PdfCategoryBreakdownSectionRowList = new ArrayList<>();
            iso5055PdfBreakdownCategory.setIso5055PdfCategoryBreakdownSectionRows(iso5055PdfCategoryBreakdownSectionRowList);

            // Incremented after being stored, so the first section is numbered 1.
            currentSection++;
            for (ISO5055Issue iso5055Issue : cweClassificationList) {
                iso5055PdfCategoryBreakdownSectionRowList.add(generateRow(iso5055Issue, yPosition, 55));
                yPosition -= height;
                rectangleHeight += height;
            }

            iso5055PdfBreakdownCategory.setYPosition(yPosition);
            iso5055PdfBreakdownCategory.setXPosition(55);
            iso5055PdfBreakdownCategory.setRating(rating);
            iso5055PdfBreakdownCategory.setRectangleHeight(rectangleHeight);
            iso5055CategoryBreakdownSectionList.add(iso5055PdfBreakdownCategory);
            // Reset so the next section starts at the same top y on its own page.
            yPosition = initialY;
        }
        return iso5055CategoryBreakdownSectionList;
    }

    /**
     * Turns one CWE into a table row holding the layout position and the texts drawn for it;
     * counts are formatted with userLocale.
     */
    public ISO5055PdfCategoryBreakdownSectionRow generateRow(ISO5055Issue iso5055Issue, int yPosition, int xPosition) {
        var row = new ISO5055PdfCategoryBreakdownSectionRow();

        row.setId(iso5055Issue.getCweCode());
        // abbreviate keeps the ellipsis within the 90 characters, so a 120-character name keeps 87
        // characters plus "...".
        row.setName(StringUtils.abbreviate(iso5055Issue.getCweName(), 90));
        row.setRating(iso5055Issue.getRating());
        row.setTotalIssues(FormatUtils.getNumber(userLocale).format(iso5055Issue.getTotalIssues()));
        row.setTotalHotspots(FormatUtils.getNumber(userLocale).format(iso5055Issue.getTotalHotspots()));
        row.setYPosition(yPosition);
        row.setXPosition(xPosition);
        // The status letter selects the icon drawn in the row.
        row.setStatus(getStatusFormatted(iso5055Issue));

        return row;
    }

    /**
     * A "-" rating is checked first and gives N regardless of counts; otherwise P needs both
     * counts at most zero. A CWE rated B with 0 issues and 2 hotspots is therefore F.
     */
    private String getStatusFormatted(ISO5055Issue iso5055Issue) {
        if ("-".equals(iso5055Issue.getRating())) {
            return "N";
        } else if (iso5055Issue.getTotalHotspots() <= 0 && iso5055Issue.getTotalIssues() <= 0) {
            return "P";
        }
        return "F";
    }

    /**
     * Maps a category name to that category's rating in the breakdown; any other name yields "A".
     */
    private static String getSectionRatingByCategory(ISO5055Breakdown iso5055BreakDown, String category) {
        return switch (category) {
            case "RELIABILITY" ->
                    iso5055BreakDown.getReliabilityCategory().getRating();
            case "PERFORMANCE" ->
                    iso5055BreakDown.getPerformanceCategory().getRating();
            case "SECURITY" ->
                    iso5055BreakDown.getSecurityCategory().getRating();
            case "MAINTAINABILITY" ->
                    iso5055BreakDown.getMaintainabilityCategory().getRating();
            default -> "A";
        };
    }

    /**
     * Draws each non-empty section in turn. The header label, page counter, column titles and
     * green rule are positioned from the first row's y, then one line is drawn per row. The grey
     * band at the end is drawn only between sections, never after the last one.
     */
    private void writePdfBreakdownSection(List<ISO5055CategoryBreakdownSection> iso5055PdfBreakdownCategoryList,
                                          final PDPageContentStream contentStream,
                                          PDDocument document) throws IOException {

        contentStream.setNonStrokingColor(Color.BLACK);

        var idx = 0;
        for (ISO5055CategoryBreakdownSection iso5055PdfBreakdownCategory : iso5055PdfBreakdownCategoryList) {
            // An empty section has no first row to anchor the headers, so it is skipped and does
            // not count toward idx.
            if (iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().isEmpty()) {
                continue;
            }

            var headerLabel = l10n.getString("zalrolin.security.iso5055.breakdown.header." + iso5055PdfBreakdownCategory.getCategory().toLowerCase());
            PdfUtils.drawText(contentStream, boldFont, 12, headerLabel, 55, iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getYPosition() + 25);
            // The counter sits 16 points above the section label and is right-aligned at x 538.
            PdfUtils.drawRightAlignedText(contentStream, boldFont, 12, "( " + iso5055PdfBreakdownCategory.getCurrentSection() + " " + l10n.getString("zalrolin.security.iso.5055.section.cwe.first.title") + " " + iso5055PdfBreakdownCategory.getTotalSections() + " )", 538, iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getYPosition() + 41);


            idx++;

            // The ID and issues titles are centred and sit 8 points higher than the other column
            // titles, which are 10 points above the first row.
            PdfUtils.drawCenterText(contentStream, boldFont, 6, l10n.getString("zalrolin.security.cwe.breakdown.table.id.header"), iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getXPosition() + 16, iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getYPosition() + 18);
            PdfUtils.drawText(contentStream, boldFont, 6, l10n.getString("zalrolin.security.iso.5055.table.status.label"), iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getXPosition() + 40, iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getYPosition() + 10);

            PdfUtils.drawText(contentStream, boldFont, 6, l10n.getString("zalrolin.security.cwe.breakdown.table.name.header"), iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getXPosition() + 65, iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getYPosition() + 10);
            PdfUtils.drawText(contentStream, boldFont, 6, l10n.getString("zalrolin.security.iso.5055.table.rating.label"), 455, iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getYPosition() + 10);
            PdfUtils.drawCenterText(contentStream, boldFont, 6, l10n.getString("zalrolin.security.iso.5055.table.issues.title"), 495, iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getYPosition() + 18);
            PdfUtils.drawText(contentStream, boldFont, 6, l10n.getString("zalrolin.security.iso.5055.table.hotspots.title"), 515, iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getYPosition() + 10);

            // A one-point green rule, 5 points above the first row, separates the titles from the
            // rows.
            PdfUtils.drawRectangle(contentStream, 55, iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows().get(0).getYPosition() + 5, 490, 1, Color.decode("#838c4c"));

            contentStream.setNonStrokingColor(Color.BLACK);

            for (ISO5055PdfCategoryBreakdownSectionRow row : iso5055PdfBreakdownCategory.getIso5055PdfCategoryBreakdownSectionRows()) {
                // Row text sits 10 points below the stored row y, inside the 18-point row pitch
                // set by generateBreakdownSection.
                PdfUtils.drawText(contentStream, boldFont, 7, row.getId(), row.getXPosition(), row.getYPosition() - 10);

                var logoSize = 10;
                var xPositionStatusIcon = row.getXPosition() + 44;
                var yPositionStatusIcon = row.getYPosition() - 13;

                // The failed icon is drawn one point smaller and one point higher than the others.
                if ("F".equals(row.getStatus())) {
                    logoSize = 9;
                    yPositionStatusIcon += 1;
                }

                PdfUtils.drawIcon(contentStream, getImageFromStatus(row.getStatus(), document), xPositionStatusIcon, yPositionStatusIcon, logoSize, logoSize);
                PdfUtils.drawText(contentStream, boldFont, 7, row.getName(), row.getXPosition() + 65, row.getYPosition() - 10);

                // A "-" rating has no circle and is drawn as plain centred text.
                if ("-".equals(row.getRating())) {
                    PdfUtils.drawCenterText(contentStream, boldFont, 7, row.getRating(), 464, row.getYPosition() - 1);
                } else {
                    PdfUtils.drawRatingCircle(contentStream, 464, row.getYPosition() - 8, 7, row.getRating(), lightFont);
                }
                PdfUtils.drawBreakdownValue(contentStream, regularFont, 7, row.getTotalIssues(), 495, row.getYPosition() - 10);
                PdfUtils.drawBreakdownValue(contentStream, regularFont, 7, row.getTotalHotspots(), 525, row.getYPosition() - 10);
            }

            if (idx < iso5055PdfBreakdownCategoryList.size()) {
                PdfUtils.drawRectangle(contentStream, 20, iso5055PdfBreakdownCategory.getYPosition() - iso5055PdfBreakdownCategory.getRectangleHeight(), 555, 15, Color.decode("#f7f7f7"));
            }
        }
    }

    /**
     * Anything other than "P" or "N" gets the failed icon. The image is read and embedded again on
     * every call.
     */
    private PDImageXObject getImageFromStatus(final String status, final PDDocument document) throws IOException {
        switch (status) {
            case "P" -> {
                final BufferedImage passedLogo = PdfUtils.readResourceImage("/static/images/passed_logo.png");
                return PdfUtils.generatePDImage(document, passedLogo, "passed-logo");
            }
            case "N" -> {
                final BufferedImage notSupportedLogo = PdfUtils.readResourceImage("/static/images/not_supported_logo.png");
                return PdfUtils.generatePDImage(document, notSupportedLogo, "not-supported-logo");
            }
            default -> {
                final BufferedImage failedLogo = PdfUtils.readResourceImage("/static/images/failed_logo.png");
                return PdfUtils.generatePDImage(document, failedLogo, "failed-logo");
            }
        }
    }

    /**
     * Each description row is drawn in 7-point text, 10 points below its stored y.
     */
    private void writePdfBreakdownRequirementDescription(PDPageContentStream contentStream, List<PdfDescriptionRow> pdfBreakdownRequirementDescriptionList) throws IOException {
        for (PdfDescriptionRow pdfBreakdownRequirementDescription : pdfBreakdownRequirementDescriptionList) {
            PdfUtils.drawText(contentStream, regularFont, 7, pdfBreakdownRequirementDescription.getText(), pdfBreakdownRequirementDescription.getXPosition(), pdfBreakdownRequirementDescription.getYPosition() - 10);
        }
    }

    /**
     * Repaints the header band of a breakdown page. It draws a white panel from 740 to 820 and a
     * green rule at 780, then the logo, the plugin name, the standard name at the same spot as on
     * page 1, and the project labels and values. The portfolio flag comes from the qualifier and
     * is passed to writeProjectInfoValues.
     */
    private void writeBreakdownPageHeader(String branch, String pullRequest, PDDocument document, SonarQubeProject sonarQubeProject, PDPageContentStream contentStream) throws IOException {
        final boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());
        PdfUtils.drawRectangle(contentStream, 20, 740, 555, 80, Color.WHITE);
        PdfUtils.drawRectangle(contentStream, 50, 780, 500, 2, Color.decode("#838c4c"));

        contentStream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawHeaderLogo(document, contentStream, "/static/images/sonarqube.png", "sonarqube-logo");
        PdfUtils.drawText(contentStream, regularFont, 8, l10n.getString("zalrolin.security.plugin.name"), 470, 805);

        PdfUtils.drawText(contentStream, regularFont, 12, STANDARD_NAME, 446, 791);
        PdfUtils.writeProjectInfoLabels(document, contentStream, sonarQubeProject, l10n, ParamUtils.hasValue(pullRequest));

        // Branch and pull request go in through ReportParams, so the page shows the same branch as
        // page 1, including a defaulted main branch.
        var reportParams = new ReportParams();
        reportParams.setSonarQubeProject(sonarQubeProject);
        reportParams.setBranch(branch);
        reportParams.setPullRequest(pullRequest);

        PdfUtils.writeProjectInfoValues(document, contentStream, reportParams, isPortfolio, sonarQubeProject.getLastAnalysis(), l10n);
    }

    /**
     * Draws the four-category summary table on page 1 at fixed heights. Column titles sit at 310
     * and rows at 280, 255, 230 and 205, with grey shading behind the first and third rows. Each
     * rating circle sits 2 points above its row's text baseline.
     */
    private void writeISO5055CategoriesBreakdown(final PDPageContentStream contentStream, final ISO5055Report report) throws IOException {

        final var breakdown = report.getIso5055Breakdown();

        // WEAKNESS BREAKDOWN SECTION
        contentStream.setNonStrokingColor(Color.BLACK);
        var startHeight = 280;
        var columnRatingStartHeight = startHeight + 30;
        var ratingCircleStartHeight = startHeight + 2;
        // Grey for the column titles; black is set again before the row names.
        contentStream.setNonStrokingColor(Color.decode("#807D78"));

        PdfUtils.drawText(contentStream, boldFont, 8, l10n.getString("zalrolin.security.iso.5055.rating.weakness.category.title"), 65, columnRatingStartHeight);
        PdfUtils.drawText(contentStream, boldFont, 8, l10n.getString("zalrolin.security.iso.5055.table.rating.label"), 317, columnRatingStartHeight);

        PdfUtils.drawCenterText(contentStream, boldFont, 8, l10n.getString("zalrolin.security.iso.5055.table.issues.title"), 405, columnRatingStartHeight + 10);

        PdfUtils.drawCenterText(contentStream, boldFont, 8, l10n.getString("zalrolin.security.iso.5055.table.hotspots.title"), 500, columnRatingStartHeight + 10);

        PdfUtils.drawRectangle(contentStream, 60, startHeight - 10, 290, 25, Color.decode("#f7f7f7"));
        PdfUtils.drawRectangle(contentStream, 370, startHeight - 10, 160, 25, Color.decode("#f7f7f7"));

        contentStream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(contentStream, regularFont, 10, l10n.getString("zalrolin.security.iso.5055.rating.weakness.reliability.name"), 65, startHeight);
        PdfUtils.drawRatingCircle(contentStream, 330, ratingCircleStartHeight, 10, breakdown.getReliabilityCategory().getRating(), lightFont);
        writeCategoryBreakdownTotalValues(contentStream, startHeight, breakdown.getReliabilityCategory().getFormattedTotalIssues(), breakdown.getReliabilityCategory().getFormattedTotalHotspots());

        // Each row moves 25 points down, and the circle y moves with it.
        startHeight -= 25;
        ratingCircleStartHeight -= 25;
        PdfUtils.drawText(contentStream, regularFont, 10, l10n.getString("zalrolin.security.iso.5055.rating.weakness.performance.name"), 65, startHeight);
        PdfUtils.drawRatingCircle(contentStream, 330, ratingCircleStartHeight, 10, breakdown.getPerformanceCategory().getRating(), lightFont);
        writeCategoryBreakdownTotalValues(contentStream, startHeight, breakdown.getPerformanceCategory().getFormattedTotalIssues(), breakdown.getPerformanceCategory().getFormattedTotalHotspots());

        startHeight -= 25;
        ratingCircleStartHeight -= 25;

        PdfUtils.drawRectangle(contentStream, 60, startHeight - 10, 290, 25, Color.decode("#f7f7f7"));
        PdfUtils.drawRectangle(contentStream, 370, startHeight - 10, 160, 25, Color.decode("#f7f7f7"));

        contentStream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(contentStream, regularFont, 10, l10n.getString("zalrolin.security.iso.5055.rating.weakness.security.name"), 65, startHeight);
        PdfUtils.drawRatingCircle(contentStream, 330, ratingCircleStartHeight, 10, breakdown.getSecurityCategory().getRating(), lightFont);
        writeCategoryBreakdownTotalValues(contentStream, startHeight, breakdown.getSecurityCategory().getFormattedTotalIssues(), breakdown.getSecurityCategory().getFormattedTotalHotspots());

        startHeight -= 25;
        ratingCircleStartHeight -= 25;
        PdfUtils.drawText(contentStream, regularFont, 10, l10n.getString("zalrolin.security.iso.5055.rating.weakness.maintainability.name"), 65, startHeight);
        PdfUtils.drawRatingCircle(contentStream, 330, ratingCircleStartHeight, 10, breakdown.getMaintainabilityCategory().getRating(), lightFont);
        writeCategoryBreakdownTotalValues(contentStream, startHeight, breakdown.getMaintainabilityCategory().getFormattedTotalIssues(), breakdown.getMaintainabilityCategory().getFormattedTotalHotspots());
    }

    /**
     * Only the exact string "0" is drawn in the light font; any other formatted total is bold, so
     * a zero stands out less.
     */
    private void writeCategoryBreakdownTotalValues(PDPageContentStream contentStream, int height, String totalIssues, String totalHotspots) throws IOException {
        if ("0".equals(totalIssues)) {
            PdfUtils.drawBreakdownValue(contentStream, lightFont, 10, totalIssues, 405, height);
        } else {
            PdfUtils.drawBreakdownValue(contentStream, boldFont, 10, totalIssues, 405, height);
        }
        if ("0".equals(totalHotspots)) {
            PdfUtils.drawBreakdownValue(contentStream, lightFont, 10, totalHotspots, 500, height);
        } else {
            PdfUtils.drawBreakdownValue(contentStream, boldFont, 10, totalHotspots, 500, height);
        }
    }

    /**
     * The page rectangle spans from yPosition up to 720, at x 20 with width 555; for example,
     * yPosition 700 gives a height of 20.
     */
    private static ISO5055PdfBreakdownPage getPdfBreakdownPage(List<ISO5055CategoryBreakdownSection> sections, int yPosition) {
        final ISO5055PdfBreakdownPage pdfBreakdownPage = new ISO5055PdfBreakdownPage();
        pdfBreakdownPage.setRectangleHeight(720 - yPosition);
        pdfBreakdownPage.setRectangleWidth(555);
        pdfBreakdownPage.setRectangleXPosition(20);
        pdfBreakdownPage.setRectangleYPosition(yPosition);
        pdfBreakdownPage.setIso5055CategoryBreakdownSections(sections);
        return pdfBreakdownPage;
    }

    /**
     * Draws the logo and standard name, then three description paragraphs, each 20 points under
     * the previous paragraph's last line, then the weakness section title 50 points under the
     * third. For example, paragraphs of 3, 2 and 2 lines end at 520, 490 and 460, so the title
     * lands at 410.
     */
    private void writeISO5055CategoriesBreakdownTableHeader(final PDDocument document, final PDPageContentStream contentStream) throws IOException {
        PdfUtils.writeBreakdownLogoImage(document, contentStream, "iso-logo", 60, 560);

        contentStream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(contentStream, boldFont, 20, STANDARD_NAME, 185, 572);

        // Standard description
        var newHeight = writeStandardDescriptionParagraph(l10n.getString("zalrolin.security.iso.5055.description.first.paragraph"), 540, contentStream);
        newHeight -= 20;
        newHeight = writeStandardDescriptionParagraph(l10n.getString("zalrolin.security.iso.5055.description.second.paragraph"), newHeight, contentStream);
        newHeight -= 20;
        newHeight = writeStandardDescriptionParagraph(l10n.getString("zalrolin.security.iso.5055.description.third.paragraph"), newHeight, contentStream);
        newHeight -= 50;

        PdfUtils.drawText(contentStream, boldFont, 20, l10n.getString("zalrolin.security.iso.5055.rating.weakness.section.title"), 60, newHeight);
    }

    /**
     * Issue and hotspot labels are grey at 725 and 685, with their values in 18-point bold 25
     * points below each, matching the technical debt and density column at x 270.
     */
    private void writeISO5055HeaderDetails(final PDPageContentStream contentStream, final String totalIssues, final String totalHotspots) throws IOException {
        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        PdfUtils.drawText(contentStream, boldFont, 8, l10n.getString("zalrolin.security.iso.5055.title.issues.label"), 50, 725);

        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        PdfUtils.drawText(contentStream, boldFont, 8, l10n.getString("zalrolin.security.iso.5055.title.hotspots.label"), 50, 685);

        contentStream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(contentStream, boldFont, 18, totalIssues, 50, 700);
        PdfUtils.drawText(contentStream, boldFont, 18, totalHotspots, 50, 660);
    }

    private int writeStandardDescriptionParagraph(String description, int newHeight, final PDPageContentStream contentStream) throws IOException {
        var descriptionSplit = description.split(" ");
        var builder = new StringBuilder();

        for (String s : descriptionSplit) {
            if (builder.length() + s.length() <= 115) {
                builder.append(s).append(" ");
            } else {
                PdfUtils.drawText(contentStream, lightFont, 9, builder.toString(), 60, newHeight);
                newHeight -= 10;
                builder = new StringBuilder(s).append(" ");
            }
        }

        PdfUtils.drawText(contentStream, lightFont, 9, builder.toString(), 60, newHeight);
        return newHeight;
    }

}
