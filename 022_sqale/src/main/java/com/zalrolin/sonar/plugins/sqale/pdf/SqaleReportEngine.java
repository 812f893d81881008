/*
 * Renders a one-page A4 PDF report of SQALE technical-debt figures for a SonarQube project into a
 * PDFBox document that the caller supplies. The constructor copies every value it needs out of a
 * SqaleReportData object and loads fonts, the footer image and three icons into that document, so
 * one engine works against one document. generateSqaleReport adds the page and calls the section
 * methods from top to bottom in a fixed order on a single content stream: header, summary figures,
 * characteristic pyramid, severity pyramid, a debt-history area chart and a bubble chart, then
 * footer and page number. The license watermark is applied after the stream has closed. All
 * coordinates are PDF points measured from the bottom-left corner, so a larger y value sits higher
 * on the page.
 */
package com.zalrolin.sonar.plugins.sqale.pdf;

import com.zalrolin.sonar.plugins.sqale.QualityModelMetrics;
import com.zalrolin.sonar.plugins.sqale.data.SqalePyramidData;
import com.zalrolin.sonar.plugins.sqale.utils.ChartSeries;
import com.zalrolin.sonar.plugins.sqale.utils.ChartUtils;
import com.zalrolin.sonar.plugins.sqale.utils.PdfUtils;
import com.zalrolin.sonar.plugins.sqale.utils.ReportConstants;
import com.zalrolin.sonar.plugins.sqale.utils.ReportUtils;

import es.lornelio.api.SonarQubeHistoryMeasure;
import es.lornelio.api.SonarQubeHistoryMetricValue;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.ParamsUtils;

import java.awt.Color;
import java.awt.FontFormatException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.utils.DateUtils;

/**
 * Every field is final and set once in the constructor. Each call to generateSqaleReport adds one
 * more page to the document.
 */
public class SqaleReportEngine {

	private static final Logger LOGGER = LoggerFactory.getLogger(SqaleReportEngine.class);

	/**
	 * PDF with the report
	 */
	private final PDDocument document;

	/**
	 * the sonar project
	 */
	private final SonarQubeProject sonarQubeProject;

	/**
	 * The project measures
	 */
	private final Map<String, String> projectMeasures;
	
	/**
	 * Selected font
	 */
	private final Fonts fonts;

	/**
	 * User locale
	 */
	private final Locale userLocale;

	/**
	 * Scaled width of the footer (px) to fit in the page
	 */
	private final int footerScaledWidth;

	/**
	 * Scaled height of the footer (px) to fit in the page
	 */
	private final int footerScaledHeight;

	/**
	 * Footer image
	 */
	private final PDImageXObject pdFooterImage;

	/**
	 * Name of the selected branch, passed unchanged to the helper that draws the header values.
	 */
	private final String branch;
	
	/**
	 * Sqale pyramid Data
	 */
	private final SqalePyramidData sqalePyramidData;
	
	/**
	 * SonarQube history measures to show in the graphs
	 */
	private final SonarQubeHistoryMeasure historyMeasures;
	
    /**
     * The branch icon
     */
    private final PDImageXObject iconBranch;
	
    /**
     * The arrow up icon
     */
    private final PDImageXObject arrowUpImage;

    /**
     * Arrow up for severity
     */
    private final PDImageXObject arrowUpSeveritiesImage;
    
    /**
     * Messages data
     */
    private final ResourceBundle messages;
    
    /**
     * Is Trial License
     */
    private final boolean trialLicense;
    
    /**
     * Data for reports
     */
    private final SqaleReportData sqaleReportData;
	/**
	 * Creates the report engine
	 * 
	 * @param document the PDF document
	 * @param sqaleReportData the data for the report
	 * @param trialLicense whether the license is a trial one
	 * @throws IOException if an image cannot be loaded
	 */
	public SqaleReportEngine(PDDocument document, SqaleReportData sqaleReportData, boolean trialLicense)  throws IOException {
		// The document is kept, not just the page stream, because images and charts are created
		// against the document itself.
		this.document = document;
		this.trialLicense = trialLicense;
		// Fonts are built first and bound to this document. A font format problem falls back to
		// default fonts instead of failing construction.
		this.fonts = getFonts(document);
		this.sqaleReportData = sqaleReportData;
		// These values are read out of the report data once, here, and later drawing uses these
		// fields. Only the bubble chart reads sqaleReportData directly.
		this.userLocale = sqaleReportData.getUserLocale();
		this.sonarQubeProject = sqaleReportData.getSonarProject();
		this.branch = sqaleReportData.getSelectedBranch();
		this.projectMeasures = sqaleReportData.getProjectMeasures();
		this.sqalePyramidData = sqaleReportData.getSqalePyramidData();
		this.historyMeasures = sqaleReportData.getHistoryMeasures();
		// The footer is drawn at exactly these scaled dimensions, and nothing in this class
		// rescales them, so they must already fit the page.
		this.footerScaledWidth = sqaleReportData.getFooterScaledWidth();
		this.footerScaledHeight = sqaleReportData.getFooterScaledHeight();
		// PDFBox decodes the footer bytes from their content, and bytes it cannot read make
		// construction fail before any page exists.
		this.pdFooterImage = PDImageXObject.createFromByteArray(document, sqaleReportData.getFooterImageBytes(), "footer");
		// Icons are read from classpath resources and embedded once. The header and both pyramids
		// then reuse the same image objects instead of embedding them again for each draw.
		this.iconBranch = ReportUtils.generatePDImage(document,
				ReportUtils.readResourceImage("/static/images/icon-branch.png"),
				"icon-branch");
		this.arrowUpImage = ReportUtils.generatePDImage(document,
				ReportUtils.readResourceImage("/static/images/arrow-up.png"),
				"arrow-up-image");
		this.arrowUpSeveritiesImage = ReportUtils.generatePDImage(document,
				ReportUtils.readResourceImage("/static/images/arrow-up-severities.png"),
				"arrow-up-severities-image");
		// When no bundle matches the user locale, the lookup takes the base (English) bundle, not
		// the server's own default locale, which is left unchanged.
		this.messages = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSqale", userLocale,
				ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
	}

	
	/**
	 * @param document the PDF document
	 * @return the fonts to use
	 * @throws IOException if an error occurs
	 */
	@NotNull
	private Fonts getFonts(final PDDocument document) throws IOException{
		// Only FontFormatException is absorbed here, with a warning that reports may render
		// wrongly. An IOException while loading fonts still propagates to the constructor.
		Fonts fonts;
		try {
			fonts = new Fonts(document);
		} catch (FontFormatException e) {
			LOGGER.warn("Unable to load fonts. Reports may be wrong: {}", e.getMessage());
			fonts = new Fonts();
		}
		return fonts;
	}

	/**
	 * Generates the report in the PDF page
	 * @throws IOException If something goes wrong
	 */
	public void generateSqaleReport() throws IOException {

		// An A4 page is 595 by 842 points. Every section below uses absolute coordinates inside
		// that box, so a different page size means moving every section.
		final PDPage page = new PDPage(PDRectangle.A4);
		// The page is added to the document before its content stream is opened, and it is the
		// only page this method creates.
		document.addPage(page);

		// try-with-resources closes the stream before the watermark step, so all page content has
		// been written by the time the watermark is applied.
		try (PDPageContentStream stream = new PDPageContentStream(document, page)) {

			// Backgrounds go first because PDF content is painted in order and anything drawn
			// later covers it. The two white panels start at x 20 and are 555 wide, which leaves
			// 20-point margins on the 595-point page. The header panel spans y 660 to 820 and the
			// body spans y 60 to 645.
			PdfUtils.setPageBackgroundColor(page, stream, ReportConstants.PAGE_BACKGROUND_COLOR);
			stream.setFont(fonts.getRegularFont(), 10);

			// Background white header
			PdfUtils.drawRectangle(stream, 20, 660, 555, 160, Color.WHITE);
			
			// Background white for all page
			PdfUtils.drawRectangle(stream, 20, 60, 555, 585, Color.WHITE);

			// Header
			generateHeader(stream);

			// SQALE summary header
			generateSqaleSummaryHeader(stream);
			
			// SQALE pyramid
			generateSqalePyramid(stream);
			
			// Remediation Cost Pyramid
			generateRemediationCostPyramid(stream);
			
			// Evolucion
			generateSqaleDebtEvolutionChart(stream);
			
			// Costos de remediacion
			generateSqaleBusinessImpactChart(stream);
			
			// Footer
			ReportUtils.generateFooter(stream, pdFooterImage, footerScaledWidth, footerScaledHeight);

			// Pagination
			ReportUtils.generatePageNumber(stream, fonts.getRegularFont(), 1);
			
		}
		
		// This is the last step of the report. It works on the whole document and receives the
		// user locale and the trial flag.
		ReportUtils.generateLicenseWaterMark(document, userLocale, trialLicense);
	}

	/**
	 * Draws the logo, then a 1-point rule at y 780 from x 50 to 550, which matches the content
	 * columns below. After that come the plugin description and name, right-aligned at x 549, and
	 * finally the project labels and values.
	 */
	private void generateHeader(PDPageContentStream stream) throws IOException {

		LOGGER.trace("Generating header...");

		PdfUtils.drawHeaderLogo(document, stream, "/static/images/sonarqube.png", "sonarqube-logo");
		
		// Separator
		PdfUtils.drawRectangle(stream, 50, 780, 500, 1, Color.decode("#838c4c"));

		// Header Right
		stream.setNonStrokingColor(Color.BLACK);
		// A key missing from the bundle makes getString throw MissingResourceException. No method
		// here catches it, so a missing key aborts the whole report. The small description sits at
		// y 812 and the 14-point name below it at y 805.
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), 8, messages.getString("zalrolin.plugin.desc"), 549, 812);
		PdfUtils.drawRightAlignedText(stream, fonts.getBoldFont(), 14, messages.getString("zalrolin.plugin.name"), 549, 805);

		
		
		// Labels and values are drawn by separate helpers. The labels helper gets the branch icon
		// loaded in the constructor, and the values helper gets the project and the selected
		// branch.
		PdfUtils.drawHeaderLabels(stream, fonts, messages, iconBranch);
		PdfUtils.drawHeaderValues(document, stream, fonts, sonarQubeProject, branch);

		LOGGER.trace("Header Done!");

	}

	/**
	 * Draws the summary with size, costs, debt and rating
	 * @param stream the page content stream
	 * @throws IOException if drawing fails
	 */
	private void generateSqaleSummaryHeader(PDPageContentStream stream) throws IOException {
		
		// Lays out a grid of three columns and two rows, with columns at x 50, 235 and 372. Each
		// label sits 20 points above its value: labels at y 735 and 695, values at 715 and 675.
		// The rating circle sits to the right at x 527, y 703.
		LOGGER.trace("Generating sqale summary header...");
		
		// Labels
		stream.setNonStrokingColor(PdfUtils.LABELS_COLOR);
		PdfUtils.drawText(stream, fonts.getBoldFont(), 6, messages.getString("zalrolin.sqale.pdf.size.label"), 50, 735); 
		PdfUtils.drawText(stream, fonts.getBoldFont(), 6, messages.getString("zalrolin.sqale.pdf.developmentcost.label"), 50, 695);
		PdfUtils.drawText(stream, fonts.getBoldFont(), 6, messages.getString("zalrolin.sqale.pdf.debt.label"), 372, 735);
		PdfUtils.drawText(stream, fonts.getBoldFont(), 6, messages.getString("zalrolin.sqale.pdf.debt.ratio.label"), 372, 695);
		PdfUtils.drawText(stream, fonts.getBoldFont(), 6, messages.getString("zalrolin.sqale.pdf.debt.issues.label"), 235, 735);
		PdfUtils.drawText(stream, fonts.getBoldFont(), 6, messages.getString("zalrolin.sqale.pdf.debt.hotspots.label"), 235, 695);
		PdfUtils.drawRightAlignedText(stream, fonts.getBoldFont(), 6, messages.getString("zalrolin.sqale.pdf.rating.label"), 550, 743);
		
		// Values
		stream.setNonStrokingColor(Color.BLACK);
		// Values come straight from the measures map as ready-made display strings. Nothing is
		// parsed or formatted here, so the map must already hold the text to print.
		PdfUtils.drawText(stream, fonts.getBoldFont(), 16, projectMeasures.get(CoreMetrics.NCLOC.getKey()), 50, 715); 
		PdfUtils.drawText(stream, fonts.getBoldFont(), 16, projectMeasures.get(QualityModelMetrics.SQALE_INDEX_DEVELOPMENT_COST.getKey()), 50, 675);
		PdfUtils.drawText(stream, fonts.getBoldFont(), 16, projectMeasures.get(QualityModelMetrics.SQALE_INDEX_DEBT.getKey()), 372, 715);
		// The ratio is the only figure given a unit here: a space and a percent sign are appended,
		// so 4.2 prints as "4.2 %".
		PdfUtils.drawText(stream, fonts.getBoldFont(), 16, projectMeasures.get(QualityModelMetrics.SQALE_INDEX_RATIO.getKey()) + " %", 372, 675);
		PdfUtils.drawText(stream, fonts.getBoldFont(), 16, projectMeasures.get(QualityModelMetrics.SQALE_ISSUES_INDEX_DEBT.getKey()), 235, 715);
		PdfUtils.drawText(stream, fonts.getBoldFont(), 16, projectMeasures.get(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_DEBT.getKey()), 235, 675);
		
		// Rating Letter with circle
		PdfUtils.drawRatingCircle(stream, 527, 703, 24, 
				projectMeasures.get(QualityModelMetrics.SQALE_INDEX_RATING.getKey()), 
				fonts.getLightFont());

		LOGGER.trace("SQALE summary header done!");
		
	}
	
	/**
	 * Draws the SQALE pyramid by characteristic
	 * @param stream the page content stream
	 * @throws IOException if drawing fails
	 */
	private void generateSqalePyramid(PDPageContentStream stream) throws IOException {
		
		// Eight characteristic rows are drawn from y 526 downward in steps of 12, so the last row,
		// testability, sits at 526 − 7 × 12 = 442. Labels, numbers and bars all use this same row
		// order, so a row added or moved must change in all three places.
		LOGGER.trace("Generating sqale pyramid...");

		// Pyramid Main Labels
		stream.setNonStrokingColor(Color.BLACK);
		// The title at y 615 and the wrapped description at y 595 sit above the column headers,
		// which are drawn at y 550.
		PdfUtils.drawText(stream, fonts.getBoldFont(), 14, messages.getString("zalrolin.sqale.pdf.pyramid.label"), 50, 615);	
		stream.setNonStrokingColor(Color.BLACK);
		PdfUtils.drawTextBlock(stream, fonts.getRegularFont(), 8,  messages.getString("zalrolin.sqale.pdf.pyramid.description"), 50, 595, 5, 150);

		
		// Labels
		int fontSize = 7;
		// Row pitch in points, shared by the labels, the number columns and the bars.
		int rowSpacing = 12;
		int y = 526;
		// Rows run from reusability at the top down to testability at the bottom.
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.reusability.label"), 50, y);	
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.portability.label"), 50, y - rowSpacing);
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.maintainability.label"), 50, y - rowSpacing * 2);
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.security.label"), 50, y - rowSpacing * 3);
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.efficiency.label"), 50, y - rowSpacing * 4);
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.changeability.label"), 50, y - rowSpacing * 5);
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.reliability.label"), 50, y - rowSpacing * 6);
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.testability.label"), 50, y - rowSpacing * 7);
		
		// Numbers
		stream.setNonStrokingColor(PdfUtils.LABELS_COLOR);
		// Right edges of the four number columns. Values are right-aligned to these edges so
		// figures line up whatever their length, and the column headers use the same edges.
		int xRightIssues = 370;
		int xRightHotspots = 425;
		int xRightRemediation = 485;
		int xRightTotalDebt = 550;
		int fontSizeNumbers = 7;
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSizeNumbers, messages.getString("sqale.title.piramid.issues.label") , xRightIssues, 550);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSizeNumbers, messages.getString("sqale.title.piramid.hotspots.label") , xRightHotspots, 550);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSizeNumbers, messages.getString("sqale.title.piramid.cost.label"), xRightRemediation, 550);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSizeNumbers, messages.getString("sqale.title.piramid.total.label"), xRightTotalDebt, 550);

		stream.setNonStrokingColor(Color.BLACK);
		fontSize = 7;
		// Numbers are raised above the label row by the font's bounding-box height, converted from
		// 1000-unit glyph space to points at 7 pt. A box 1200 units tall gives 1.2 × 7 = 8.4, so
		// firstY = (int)(526 + 8.4) = 534, and later rows subtract multiples of 12 from that.
		int firstY = (int)(y + (fonts.getRegularFont().getFontDescriptor().getFontBoundingBox().getHeight() / 1000) * fontSize);
		// Each row shows three measures from the map, in column order: issue debt, hotspot debt
		// and remediation cost. A fourth, total column comes from the pyramid data rather than the
		// map.
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.REUSABILITY_ISSUES_INDEX.getKey()), xRightIssues, firstY);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.REUSABILITY_HOTSPOTS_INDEX.getKey()), xRightHotspots, firstY);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.REUSABILITY_INDEX.getKey()), xRightRemediation, firstY);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getReusabilityTotal(), xRightTotalDebt, firstY);
		
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.PORTABILITY_ISSUES_INDEX.getKey()), xRightIssues, firstY - rowSpacing);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.PORTABILITY_HOTSPOTS_INDEX.getKey()), xRightHotspots, firstY - rowSpacing);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.PORTABILITY_INDEX.getKey()), xRightRemediation, firstY - rowSpacing);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getPortabilityTotal(), xRightTotalDebt, firstY - rowSpacing);
		
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.MAINTAINABILITY_ISSUES_INDEX.getKey()), xRightIssues, firstY - rowSpacing * 2);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.MAINTAINABILITY_HOTSPOTS_INDEX.getKey()), xRightHotspots, firstY - rowSpacing * 2);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.MAINTAINABILITY_INDEX.getKey()), xRightRemediation, firstY - rowSpacing * 2);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getMaintainabilityTotal(), xRightTotalDebt, firstY - rowSpacing * 2);
		
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SECURITY_ISSUES_INDEX.getKey()), xRightIssues, firstY - rowSpacing * 3);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SECURITY_HOTSPOTS_INDEX.getKey()), xRightHotspots, firstY - rowSpacing * 3);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SECURITY_INDEX.getKey()), xRightRemediation, firstY - rowSpacing * 3);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getSecurityTotal(), xRightTotalDebt, firstY - rowSpacing * 3);
		
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.EFFICIENCY_ISSUES_INDEX.getKey()), xRightIssues, firstY - rowSpacing * 4);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.EFFICIENCY_HOTSPOTS_INDEX.getKey()), xRightHotspots, firstY - rowSpacing * 4);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.EFFICIENCY_INDEX.getKey()), xRightRemediation, firstY - rowSpacing * 4);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getEfficiencyTotal(), xRightTotalDebt, firstY - rowSpacing * 4);
		
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.CHANGEABILITY_ISSUES_INDEX.getKey()), xRightIssues, firstY - rowSpacing * 5);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.CHANGEABILITY_HOTSPOTS_INDEX.getKey()), xRightHotspots, firstY - rowSpacing * 5);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.CHANGEABILITY_INDEX.getKey()), xRightRemediation, firstY - rowSpacing * 5);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getChangeabilityTotal(), xRightTotalDebt, firstY - rowSpacing * 5);
		
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.RELIABILITY_ISSUES_INDEX.getKey()), xRightIssues, firstY - rowSpacing * 6);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.RELIABILITY_HOTSPOTS_INDEX.getKey()), xRightHotspots, firstY - rowSpacing * 6);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.RELIABILITY_INDEX.getKey()), xRightRemediation, firstY - rowSpacing * 6);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getReliabilityTotal(), xRightTotalDebt, firstY - rowSpacing * 6);

		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.TESTABILITY_ISSUES_INDEX.getKey()), xRightIssues, firstY - rowSpacing * 7);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.TESTABILITY_HOTSPOTS_INDEX.getKey()), xRightHotspots, firstY - rowSpacing * 7);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.TESTABILITY_INDEX.getKey()), xRightRemediation, firstY - rowSpacing * 7);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getTestabilityTotal(), xRightTotalDebt, firstY - rowSpacing * 7);
		
		
		// Bars
		int x = 110;
		int height = 7;
		int maxBarSize = 200;
		// Bar length scales the accumulated percentage to a 200-point maximum and truncates the
		// result. 37.5 % gives 37.5 × 200 / 100 = 75, and 37.9 % gives 75.8, which truncates to
		// 75. Bars start at x 110, so a full 100 % bar ends at x 310.
		int barSizeReusability = Double.valueOf(sqalePyramidData.getReusabilityPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		int barSizePortability = Double.valueOf(sqalePyramidData.getPortabilityPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		int barSizeMaintainability = Double.valueOf(sqalePyramidData.getMaintainabilityPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		int barSizeSecurity = Double.valueOf(sqalePyramidData.getSecurityPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		int barSizeEfficiency = Double.valueOf(sqalePyramidData.getEfficiencyPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		int barSizeChangeability = Double.valueOf(sqalePyramidData.getChangeabilityPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		int barSizeReliability = Double.valueOf(sqalePyramidData.getReliabilityPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		int barSizeTestability = Double.valueOf(sqalePyramidData.getTestabilityPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		
		// A relative width is a row's bar minus the bar of the row below it. Testability is the
		// bottom row with nothing below, so its relative width is its whole bar. With reusability
		// at 200 and portability at 180, reusability's relative width is 20. A width is
		// non-negative only while each row's accumulated percentage is at least that of the row
		// below.
		int relativeBarSizeReusability = barSizeReusability - barSizePortability;
		int relativeBarSizePortability = barSizePortability - barSizeMaintainability;
		int relativeBarSizeMaintainability = barSizeMaintainability - barSizeSecurity;
		int relativeBarSizeSecurity = barSizeSecurity - barSizeEfficiency;
		int relativeBarSizeEfficiency = barSizeEfficiency - barSizeChangeability;
		int relativeBarSizeChangeability = barSizeChangeability - barSizeReliability;
		int relativeBarSizeReliability = barSizeReliability - barSizeTestability;
		int relativeBarSizeTestability = barSizeTestability;
		
		
		// Full bars are drawn first in the base colour, and the fill rectangles that follow paint
		// over the right-hand end of each bar. Bars sit one point below their label row (y − 1).
		PdfUtils.drawRectangle(stream, x, y - 1, barSizeReusability, height, PdfUtils.PYRAMID_BAR_COLOR);
		PdfUtils.drawRectangle(stream, x, y - 1 - rowSpacing, barSizePortability, height, PdfUtils.PYRAMID_BAR_COLOR);
		PdfUtils.drawRectangle(stream, x, y - 1 - rowSpacing * 2, barSizeMaintainability, height, PdfUtils.PYRAMID_BAR_COLOR);
		PdfUtils.drawRectangle(stream, x, y - 1 - rowSpacing * 3, barSizeSecurity, height, PdfUtils.PYRAMID_BAR_COLOR);
		PdfUtils.drawRectangle(stream, x, y - 1 - rowSpacing * 4, barSizeEfficiency, height, PdfUtils.PYRAMID_BAR_COLOR);
		PdfUtils.drawRectangle(stream, x, y - 1 - rowSpacing * 5, barSizeChangeability, height, PdfUtils.PYRAMID_BAR_COLOR);
		PdfUtils.drawRectangle(stream, x, y - 1 - rowSpacing * 6, barSizeReliability, height, PdfUtils.PYRAMID_BAR_COLOR);
		PdfUtils.drawRectangle(stream, x, y - 1 - rowSpacing * 7, barSizeTestability, height, PdfUtils.PYRAMID_BAR_COLOR);
		

		// Each fill starts at x + bar − relative, so it covers exactly the last relative points of
		// the bar. For a bar of 200 with relative 20 it spans x 290 to 310. For testability the
		// relative width equals the bar, so the fill covers the whole bar.
		PdfUtils.drawRectangle(stream, x + barSizeReusability - relativeBarSizeReusability, y - 1, relativeBarSizeReusability, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		PdfUtils.drawRectangle(stream, x + barSizePortability - relativeBarSizePortability, y - 1 - rowSpacing, relativeBarSizePortability, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		PdfUtils.drawRectangle(stream, x + barSizeMaintainability - relativeBarSizeMaintainability, y - 1 - rowSpacing * 2, relativeBarSizeMaintainability, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		PdfUtils.drawRectangle(stream, x + barSizeSecurity - relativeBarSizeSecurity, y - 1 - rowSpacing * 3, relativeBarSizeSecurity, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		PdfUtils.drawRectangle(stream, x + barSizeEfficiency - relativeBarSizeEfficiency, y - 1 - rowSpacing * 4, relativeBarSizeEfficiency, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		PdfUtils.drawRectangle(stream, x + barSizeChangeability - relativeBarSizeChangeability, y - 1 - rowSpacing * 5, relativeBarSizeChangeability, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		PdfUtils.drawRectangle(stream, x + barSizeReliability - relativeBarSizeReliability, y - 1 - rowSpacing * 6, relativeBarSizeReliability, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		PdfUtils.drawRectangle(stream, x + barSizeTestability - relativeBarSizeTestability, y - 1 - rowSpacing * 7, relativeBarSizeTestability, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		
		// Logs each row's full and relative widths at debug level, which lets the bar arithmetic
		// above be checked against the percentages.
		LOGGER.debug("Reusability:     {} {}", barSizeReusability,  relativeBarSizeReusability);
		LOGGER.debug("Portability:     {} {}", barSizePortability, relativeBarSizePortability);
		LOGGER.debug("Maintainability: {} {}", barSizeMaintainability, relativeBarSizeMaintainability);
		LOGGER.debug("Security:        {} {}", barSizeSecurity, relativeBarSizeSecurity);
		LOGGER.debug("Efficiency:      {} {}", barSizeEfficiency, relativeBarSizeEfficiency);
		LOGGER.debug("Reliability:     {} {}", barSizeReliability, relativeBarSizeReliability);
		LOGGER.debug("Testability:     {} {}", barSizeTestability, relativeBarSizeTestability);
		LOGGER.debug("Changeability:   {} {}", barSizeChangeability, relativeBarSizeChangeability);		

		

		// Technical Debt Arrow up
		PdfUtils.drawIcon(stream, arrowUpImage, xRightTotalDebt + 6, firstY - rowSpacing * 8 + 3, 15, 90);
		
		// The arrow icon drawn just before this line sits 6 points right of the total column, at x
		// 556. Its y is firstY − 8 × 12 + 3, one row below testability and raised 3 points.
		LOGGER.trace("SQALE Pyramid Done!");
		
	}
	
	
	/**
	 * Draws the remediation cost pyramid by severity
	 * @param stream the page content stream
	 * @throws IOException if drawing fails
	 */
	private void generateRemediationCostPyramid(PDPageContentStream stream) throws IOException {
		
		// Uses the same layout as the characteristic pyramid, but with five severity rows and
		// shifted 200 points down. The title is at y 395, the column headers at 350, and the rows
		// run from y 326 to 278.
		LOGGER.trace("Generating sqale pyramid...");

		// Pyramid Main Labels
		stream.setNonStrokingColor(Color.BLACK);
		PdfUtils.drawText(stream, fonts.getBoldFont(), 14, messages.getString("sqale.title.risk.label"), 50, 395);	
		stream.setNonStrokingColor(Color.BLACK);
		PdfUtils.drawTextBlock(stream, fonts.getRegularFont(), 8, messages.getString("sqale.title.risk.description"), 50, 375, 5, 150);

		// Labels
		int fontSize = 7;
		int rowSpacing = 12;
		int y = 326;
		// Rows run from info at the top down to blocker at the bottom, and the numbers and bars
		// below keep this order.
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.info.label"), 50, y);	
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.minor.label"), 50, y - rowSpacing);
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.major.label"), 50, y - rowSpacing * 2);
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.critical.label"), 50, y - rowSpacing * 3);
		PdfUtils.drawText(stream, fonts.getRegularFont(), fontSize, messages.getString("sqale.title.blocker.label"), 50, y - rowSpacing * 4);
		
		// Numbers
		stream.setNonStrokingColor(PdfUtils.LABELS_COLOR);
		int xRightIssues = 370;
		int xRightHotspots = 425;
		int xRightRemediation = 485;
		int xRightTotalDebt = 550;
		int fontSizeNumbers = 7;
		// Same four right edges as the characteristic pyramid, so the columns of both tables line
		// up vertically.
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSizeNumbers, messages.getString("sqale.title.piramid.issues.label") , xRightIssues, 350);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSizeNumbers, messages.getString("sqale.title.piramid.hotspots.label") , xRightHotspots, 350);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSizeNumbers, messages.getString("sqale.title.piramid.cost.label"), xRightRemediation, 350);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSizeNumbers, messages.getString("sqale.title.piramid.total.label"), xRightTotalDebt, 350);

		stream.setNonStrokingColor(Color.BLACK);
		fontSize = 7;
		// Same lift as in the characteristic pyramid: with a 1200-unit box, (int)(326 + 8.4) = 334
		// for the info row.
		int firstY = (int)(y + (fonts.getRegularFont().getFontDescriptor().getFontBoundingBox().getHeight() / 1000) * fontSize);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_ISSUES_INDEX_INFO.getKey()), xRightIssues, firstY);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_INFO.getKey()), xRightHotspots, firstY);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_INDEX_INFO.getKey()), xRightRemediation, firstY);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getInfoTotal(), xRightTotalDebt, firstY);
		
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_ISSUES_INDEX_MINOR.getKey()), xRightIssues, firstY - rowSpacing);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_MINOR.getKey()), xRightHotspots, firstY - rowSpacing);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_INDEX_MINOR.getKey()), xRightRemediation, firstY - rowSpacing);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getMinorTotal(), xRightTotalDebt, firstY - rowSpacing);
		
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_ISSUES_INDEX_MAJOR.getKey()), xRightIssues, firstY - rowSpacing * 2);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_MAJOR.getKey()), xRightHotspots, firstY - rowSpacing * 2);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_INDEX_MAJOR.getKey()), xRightRemediation, firstY - rowSpacing * 2);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getMajorTotal(), xRightTotalDebt, firstY - rowSpacing * 2);
		
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_ISSUES_INDEX_CRITICAL.getKey()), xRightIssues, firstY - rowSpacing * 3);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_CRITICAL.getKey()), xRightHotspots, firstY - rowSpacing * 3);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_INDEX_CRITICAL.getKey()), xRightRemediation, firstY - rowSpacing * 3);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getCriticalTotal(), xRightTotalDebt, firstY - rowSpacing * 3);
		
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_ISSUES_INDEX_BLOCKER.getKey()), xRightIssues, firstY - rowSpacing * 4);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_HOTSPOTS_INDEX_BLOCKER.getKey()), xRightHotspots, firstY - rowSpacing * 4);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, projectMeasures.get(QualityModelMetrics.SQALE_INDEX_BLOCKER.getKey()), xRightRemediation, firstY - rowSpacing * 4);
		PdfUtils.drawRightAlignedText(stream, fonts.getRegularFont(), fontSize, sqalePyramidData.getBlockerTotal(), xRightTotalDebt, firstY - rowSpacing * 4);

		// Bars
		int x = 110;
		// y2 equals y − 1, the same one-point drop below the label row that the characteristic
		// pyramid uses.
		int y2 = 325;
		int height = 7;
		int maxBarSize = 200;
		// Same scaling and truncation to a 200-point maximum. For example, 62.5 % gives a bar of
		// 125 points.
		int barSizeInfo = Double.valueOf(sqalePyramidData.getInfoPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		int barSizeMinor = Double.valueOf(sqalePyramidData.getMinorPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		int barSizeMajor = Double.valueOf(sqalePyramidData.getMajorPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		int barSizeCritical = Double.valueOf(sqalePyramidData.getCriticalPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
		int barSizeBlocker = Double.valueOf(sqalePyramidData.getBlockerPercentageAccumulated().doubleValue() * maxBarSize / 100).intValue();
	
		// Blocker is the bottom row, so it keeps its whole bar as its relative width. With info at
		// 200 and minor at 150, the info fill is 50 wide and spans x 260 to 310.
		int relativeBarSizeInfo = barSizeInfo - barSizeMinor;
		int relativeBarSizeMinor = barSizeMinor - barSizeMajor;
		int relativeBarSizeMajor = barSizeMajor - barSizeCritical;
		int relativeBarSizeCritical = barSizeCritical - barSizeBlocker;
		int relativeBarSizeBlocker = barSizeBlocker;
		
		// Base bars come first and the fills are drawn over them, as in the characteristic
		// pyramid.
		PdfUtils.drawRectangle(stream, x, y2, barSizeInfo, height, PdfUtils.PYRAMID_BAR_COLOR);
		PdfUtils.drawRectangle(stream, x, y2 - rowSpacing, barSizeMinor, height, PdfUtils.PYRAMID_BAR_COLOR);
		PdfUtils.drawRectangle(stream, x, y2 - rowSpacing * 2, barSizeMajor, height, PdfUtils.PYRAMID_BAR_COLOR);
		PdfUtils.drawRectangle(stream, x, y2 - rowSpacing * 3, barSizeCritical, height, PdfUtils.PYRAMID_BAR_COLOR);
		PdfUtils.drawRectangle(stream, x, y2 - rowSpacing * 4, barSizeBlocker, height, PdfUtils.PYRAMID_BAR_COLOR);

		PdfUtils.drawRectangle(stream, x + barSizeInfo - relativeBarSizeInfo, y2, relativeBarSizeInfo, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		PdfUtils.drawRectangle(stream, x + barSizeMinor - relativeBarSizeMinor, y2 - rowSpacing, relativeBarSizeMinor, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		PdfUtils.drawRectangle(stream, x + barSizeMajor - relativeBarSizeMajor, y2 - rowSpacing * 2, relativeBarSizeMajor, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		PdfUtils.drawRectangle(stream, x + barSizeCritical - relativeBarSizeCritical, y2 - rowSpacing * 3, relativeBarSizeCritical, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);
		PdfUtils.drawRectangle(stream, x + barSizeBlocker - relativeBarSizeBlocker, y2 - rowSpacing * 4, relativeBarSizeBlocker, height, PdfUtils.PYRAMID_BAR_FILL_COLOR);

		// Technical Debt Arrow up
		PdfUtils.drawIcon(stream, arrowUpSeveritiesImage, xRightTotalDebt + 6, firstY - rowSpacing * 5 + 3, 15, 55);
		
		// The severity arrow drawn just before this uses the same x of 556. It sits one row below
		// blocker at firstY − 5 × 12 + 3. Its last argument is 55 here, against 90 in the
		// eight-row pyramid.
		LOGGER.debug("Info:     {} {}", barSizeInfo, relativeBarSizeInfo);
		LOGGER.debug("Minor:    {} {}", barSizeMinor, relativeBarSizeMinor);
		LOGGER.debug("Major:    {} {}", barSizeMajor, relativeBarSizeMajor);
		LOGGER.debug("Critical: {} {}", barSizeCritical, relativeBarSizeCritical);
		LOGGER.debug("Blocker:  {} {}", barSizeBlocker, relativeBarSizeBlocker);
		LOGGER.debug("Blocker:  {} {}", barSizeBlocker, relativeBarSizeBlocker);
		
		LOGGER.trace("SQALE Pyramid Done!");
		
	}
	
	
	/**
	 * Generates the graphic SQALE evolution
	 * @param stream the page content stream
	 */
	private void generateSqaleDebtEvolutionChart(PDPageContentStream stream) {
		// The chart is first rendered to an in-memory image. The heading, help text and image are
		// then placed in the left column. The 1250 × 625 image is drawn into a 250 × 125 box, a
		// fifth of its size with the same 2:1 shape.
		BufferedImage biTdDebtHistory = generateSqaleHistoryChart();
		PdfUtils.drawText(stream, fonts.getBoldFont(), 14, messages.getString("sqale.title.technical.debt.evolution"), 50, 245);
		PdfUtils.drawTextBlock(stream, fonts.getRegularFont(), 6, messages.getString("sqale.title.technical.debt.evolution.help"), 50, 230, 5, 95);
		PdfUtils.drawImage(document, stream, biTdDebtHistory, 40, 70, 250, 125);
	}
	
	/**
	 * Generates the graphic severities and remediation cost impact
	 * @param stream the page content stream
	 */
	private void generateSqaleBusinessImpactChart(PDPageContentStream stream) {
		// Uses the same scheme in the right column: text at x 330 and image at x 310. The two
		// charts sit side by side, both between y 70 and 195.
		BufferedImage biBbHistory = generateSqaleBubbleChart();
		PdfUtils.drawText(stream, fonts.getBoldFont(), 14, messages.getString("sqale.title.remediation.costs.severity.chart"), 330, 245);
		PdfUtils.drawTextBlock(stream, fonts.getRegularFont(), 6, messages.getString("sqale.title.remediation.costs.severity.chart.help"), 330, 230, 5, 95);
		PdfUtils.drawImage(document, stream, biBbHistory, 310, 70, 250, 125);
	}
	
	/**
	 * Builds an area chart with a single series, the debt-index history. The pixel size of 1250 ×
	 * 625 matches the 2:1 box it is later drawn into.
	 */
	private BufferedImage generateSqaleHistoryChart() {
		LOGGER.debug("Generating evolution section for sqale debt");
		String xAxisName = messages.getString("sqale.title.technical.debt.history.x.label");
		String yAxisName = messages.getString("sqale.title.technical.debt.history.y.label");
		// The axis names come from the message bundle and the locale is the user's. The empty
		// string is passed unchanged in the argument that follows the two fonts.
		BufferedImage biTdDebtHistory =  ChartUtils.createAreaChart(1250, 625, 
				Collections.singletonList(generateChartSeriesForMetric(QualityModelMetrics.SQALE_INDEX_DEBT.getKey())),
				fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), "", 
				xAxisName, yAxisName, userLocale);
		return biTdDebtHistory;
	}

	/**
	 * Unlike the history chart, the bubble chart receives the whole report data and the message
	 * bundle and reads what it needs itself.
	 */
	private BufferedImage generateSqaleBubbleChart() {
		LOGGER.debug("Generating business impact chart");
		BufferedImage biBbHistory = ChartUtils.createBubbleChart(1250, 625, 
				this.sqaleReportData,
				fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), messages, userLocale);
		return biBbHistory;
	}
	
	
	/**
	 * Generate the chart series for a metric
	 * 
	 * @param metricKey the metric key
	 * @return the series with the dates and parsed values of the metric history
	 */
	private ChartSeries generateChartSeriesForMetric(String metricKey) {

		// The history map must hold an entry for this key. The loop runs outside the try below, so
		// only failures on a single point are caught.
		List<SonarQubeHistoryMetricValue> values = historyMeasures.getHistoryMetricMapValues().get(metricKey);
		// Dates and numbers are parallel lists: each point is appended to both or to neither, so
		// index i in one matches index i in the other.
		List<Date> dates = new ArrayList<>();
		List<Number> numbers = new ArrayList<>();

		for (SonarQubeHistoryMetricValue value : values) {

			try {
				LOGGER.debug("ORIGINAL (Date, Value) : ({},{})", value.getDate(), value.getValue());
				
				// Dates arrive as offset date-time strings and are converted to java.util.Date
				// through their instant. A date that cannot be parsed sends control to the catch
				// and drops the whole point.
				Date date = Date.from(DateUtils.parseOffsetDateTime(value.getDate()).toInstant());

				// When ParamsUtils.hasValue rejects the raw value, the point is still added,
				// plotted at 0 rather than skipped.
				Number number = 0;
				if (ParamsUtils.hasValue(value.getValue())) {
					// Both branches parse with English conventions, so "1,234.5" reads as 1234.5.
					// NumberFormat.parse reads the longest valid leading part of the text, so
					// trailing characters such as a unit do not cause a failure.
					if ("coverage".equals(metricKey)	|| "duplicated_lines_density".equals(metricKey) || "sqale_debt_ratio".equals(metricKey)) {
						// Percentage metrics are parsed with the plain English number format
						number = NumberFormat.getInstance(Locale.ENGLISH).parse(value.getValue());
					} else {
						number = FormatUtils.getNumber(Locale.ENGLISH).parse(value.getValue());
					}
				}
				// The lists grow only here, after both the date and the number have parsed, which
				// keeps them the same length.
				dates.add(date);
				numbers.add(number);
				LOGGER.debug("PARSED   (Date, Value) : ({},{})", date, number);
			} catch (Exception ex) {
				// Any exception, including a ParseException from a number, is logged as a warning
				// and the point is left out. The series can therefore have fewer points than the
				// history.
				LOGGER.warn("Error parsing value to generate activity graph point ({},{}) : {}", value.getDate(), value.getValue(), ex.getMessage());
			}
		}

		// The series uses the metric key as its name, with fixed blue line and fill colours. It is
		// empty when the history has no points or every point failed to parse.
		return new ChartSeries(metricKey, dates, numbers, ChartUtils.LINE_COLOR_BLUE, ChartUtils.FILL_COLOR_BLUE);
	}

}
