/*
 * Draws report pages into a PDFBox content stream using fixed coordinates in PDF points, with y
 * counted up from the bottom of the page. It draws colored shapes (rating, severity, duplication
 * and coverage circles), positioned text, icons and whole page templates with header, body cards,
 * legends, footer and page number, and it can overlay a trial watermark. Page builders take a
 * PdfGeneratorParams and call the header, footer and page number helpers in order, painting
 * background boxes first because later fills cover earlier ones. Each text helper opens and closes
 * its own text object. The fill color is shared state on the stream, and several helpers reset it
 * to black when they finish. Drawing failures are mostly logged and swallowed so that a page is
 * still produced, and text that a font cannot encode can fall back to an image through
 * drawProjectNameText.
 */
package com.zalrolin.sonar.plugins.report.util;

import com.zalrolin.sonar.plugins.report.model.PdfGeneratorParams;
import com.zalrolin.sonar.plugins.report.pdf.Fonts;
import com.zalrolin.sonar.plugins.report.pdf.ReportEngine;
import com.zalrolin.sonar.plugins.report.ws.PdfSummaryDownloadReportActionHandler;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.model.SonarQubeQualifier;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All drawing state lives in the PDPageContentStream passed to each method, so calls that target
 * one stream must run one after another.
 */
public final class PdfUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PdfUtils.class);

    /**
     * Hex strings are turned into colors with Color.decode at each use. LABELS_COLOR and
     * LABEL_GRAY_COLOR hold the same value; the first is used for header and column labels and the
     * second for footer text.
     */
    public static final String LABELS_COLOR = "#807D78";
    public static final String BACKGROUND_GRAY_COLOR = "#F6F6F6";
    public static final String LABEL_GRAY_COLOR = "#807D78";
    public static final String RECTANGLE_COLOR_YELLOW = "#FBF3D5";
    public static final String GREEN_SEPARATOR = "#8E9651";
    /**
     * Keys for the icon map in PdfGeneratorParams: the header logo at the left and the small icon
     * at the right end of the header.
     */
    public static final String SONAR_ICON = "SONAR_ICON";
    public static final String LENS_ICON = "LENS_ICON";
    /**
     * Resource bundle keys shared by several page builders; a key missing from the bundle makes
     * getString throw MissingResourceException.
     */
    public static final String RULE_LABEL_I18N_KEY = "reporting.pdf.breakdown.rule.label";
    public static final String SEVERITY_LABEL_I18N_KEY = "reporting.pdf.breakdown.severity.label";
    public static final String LANGUAGE_LABEL_I18N_KEY = "reporting.pdf.breakdown.language.label";
    public static final String ISSUE_LABEL_I18N_KEY = "reporting.pdf.breakdown.issues.label";
    /**
     * Holds 34 metric keys in an unmodifiable list, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> METRIC_KEYS = Collections.unmodifiableList(Arrays.asList(
            "reliability_rating",
            "new_reliability_rating",
            "bugs",
            "new_bugs",
            "security_rating",
            "new_security_rating",
            "vulnerabilities",
            "new_vulnerabilities",
            "security_hotspots",
            "new_security_hotspots",
            "sqale_rating",
            "new_maintainability_rating",
            "code_smells",
            "new_code_smells",
            "tests",
            "duplicated_blocks",
            "duplicated_lines_density",
            "new_duplicated_lines_density",
            "ncloc",
            "comment_lines_density",
            "violations",
            "coverage",
            "new_coverage",
            "blocker_violations",
            "new_blocker_violations",
            "critical_violations",
            "new_critical_violations",
            "function_complexity",
            "sqale_debt_ratio",
            "new_sqale_debt_ratio",
            "sqale_index",
            "duplicated_lines",
            "lines",
            "comment_lines"
    ));
    /**
     * SLF4J message templates; each {} placeholder receives the text or error message logged with
     * it.
     */
    public static final String UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE = "Unable to draw text in pdf: {}";
    public static final String UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE = "Unable to draw text due to font support: {}";
    public static final String ERROR_CLOSING_CONTENT_STREAM_LOG_MESSAGE = "Unable to end text in content stream! PDF generation may be wrong!";
    public static final String UNABLE_TO_DRAW_ICON_IN_PDF_ERROR_LOG_MESSAGE = "Unable to draw icon in PDF";
    public static final String LEGEND_LINE_SEPARATOR_COLOR = "#EBEBEB";

    /**
     * Only static members exist, so construction is blocked.
     */
    private PdfUtils() {
    }


    /**
     * Resolves the path through the class loader of the handler class, so a leading slash means
     * the classpath root. The loaded font is embedded in, and belongs to, the given document.
     */
    public static PDType0Font getFont(PDDocument document, String path) throws IOException {
        return PDType0Font.load(document, PdfSummaryDownloadReportActionHandler.class.getResourceAsStream(path));
    }

    /**
     * Fills the top header band. The project name and last analysis value go on the row at y 742
     * and their gray labels on the row at y 755. Version fields appear only for projects, followed
     * by either a pull request field or a branch field. Label keys end in the qualifier's toString
     * value, so each qualifier needs its own bundle entries.
     */
    public static void generateSimpleHeader(PDPageContentStream content, SonarQubeProject project, String branch, String pullRequestNumber, Fonts fonts, ResourceBundle messages, PDDocument document) throws IOException {
        LOGGER.trace("Generating simple header...");
        String name = project.getName();
        String versionYear = project.getLastAnalysis();
        // StringUtils.abbreviate cuts the name to ReportConstants.MAX_PROJECT_NAME_LENGTH with an
        // ellipsis. The name goes through drawProjectNameText so that characters the font cannot
        // show fall back to an image.
        drawProjectNameText(content, document, fonts.getRegularFont(), 8, StringUtils.abbreviate(name, ReportConstants.MAX_PROJECT_NAME_LENGTH), 53, 742);
        drawText(content, fonts.getRegularFont(), 8, versionYear, 490, 742);
        String projectLabel = messages.getString("reporting.pdf.executive.report.project.name.label." + project.getSonarQubeQualifier().toString());
        String versionLabel = messages.getString("reporting.pdf.report.project.version.label." + project.getSonarQubeQualifier().toString());

        // Any IOException in this block is logged and the header is still finished. If the label
        // step throws, a portfolio keeps the branch value it was given.
        try {
            writeProjectNameLabel(content, fonts, projectLabel);
            writeProjectVersionLabel(project, fonts, versionLabel, content, 314, 742);
            writeProjectVersionInfo(project, fonts, content, 6, 360, 742);
            // A portfolio shows the bundle's main branch text instead of a branch name, and a
            // white box paints over its analysis date value at y 742.
            if (SonarQubeQualifier.PORTFOLIO.equals(project.getSonarQubeQualifier())) {
                branch = messages.getString("reporting.main.branch.text");
                hideHeaderAnalysisDate(content);
            }
        } catch (IOException e) {
            LOGGER.error("Error when try to hide info for project ({}) with qualifier ({}), reason: {}", project.getKey(), project.getSonarQubeQualifier(), e.getMessage());
            LOGGER.debug("Error when try to hide info for project ({}) with qualifier ({})", project.getKey(), project.getSonarQubeQualifier(), e);
        }

        // A missing or empty branch is shown as the project's main branch.
        if (!ParamUtils.hasValue(branch)) {
            branch = project.getMainBranch().getName();
        }
        // A pull request number takes precedence: when it has a value, the branch is not drawn
        // even if one is set.
        if (ParamUtils.hasValue(pullRequestNumber)) {
            // The icon image is read from the classpath and embedded into the document again on
            // every header call.
            drawIcon(
                    content,
                    generatePDImage(
                            document,
                            ImageIO.read(ReportEngine.class.getResource("/static/images/icon-pull-request.png")),
                            "icon-pull-request"
                    ),
                    350,
                    754.5f,
                    9,
                    9);
            // The pull request label is the literal "PR", not a bundle entry.
            writeLabel(content, fonts, 7, "PR", 314, 755);
            drawText(content, fonts.getRegularFont(), 6, StringUtils.abbreviate(pullRequestNumber, ReportConstants.MAX_BRANCH_NAME_LENGTH), 360, 755);
        } else {
            writeLabel(content, fonts, 7, messages.getString("reporting.pdf.report.project.branch.label"), 314, 755);
            drawIcon(content, generatePDImage(document, ImageIO.read(ReportEngine.class.getResource("/static/images/icon-branch.png")), "icon-branch"), 350, 751, 10, 10);
            drawText(content, fonts.getRegularFont(), 6, StringUtils.abbreviate(branch, ReportConstants.MAX_BRANCH_NAME_LENGTH), 360, 755);
        }
        // The date label is drawn after any portfolio white box, which spans y 735 to 770, so that
        // box does not cover it.
        writeLabel(content, fonts, 7, messages.getString("reporting.pdf.report.project.date.label"), 490, 755);
        LOGGER.trace("Header Done!");
    }

    /**
     * Paints a white box over x 53 to 153, y 750 to 765 before drawing, so anything already at the
     * label spot is hidden. The fill color is black again afterwards.
     */
    public static void writeProjectNameLabel(PDPageContentStream content, Fonts fonts, String text) throws IOException {
        drawRectangle(content, 53, 750, 100, 15, Color.WHITE);
        content.setNonStrokingColor(Color.decode(LABELS_COLOR));
        drawText(content, fonts.getBoldFont(), 7, text, 53, 755);
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Draws bold gray text, then restores black so that later text is not drawn in gray.
     */
    public static void writeLabel(PDPageContentStream content, Fonts fonts, int fontSize, String text, int x, int y) throws IOException {
        content.setNonStrokingColor(Color.decode(LABELS_COLOR));
        drawText(content, fonts.getBoldFont(), fontSize, text, x, y);
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Works like writeLabel but with a fixed size of 7 and a font chosen by the caller.
     */
    public static void writeVersionLabel(PDPageContentStream content, PDFont font, String text, int x, int y) throws IOException {
        content.setNonStrokingColor(Color.decode(LABELS_COLOR));
        drawText(content, font, 7, text, x, y);
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Draws nothing unless the qualifier is PROJECT. The version comes from
     * ParamUtils.getProjectVersion and is cut to ReportConstants.MAX_VERSION_LENGTH.
     */
    public static void writeProjectVersionInfo(SonarQubeProject project, Fonts fonts, PDPageContentStream content, int size, int x, int y) {
        if (SonarQubeQualifier.PROJECT.equals(project.getSonarQubeQualifier())) {
            drawText(content, fonts.getRegularFont(), size, StringUtils.abbreviate(ParamUtils.getProjectVersion(project), ReportConstants.MAX_VERSION_LENGTH), x, y);
        }
    }

    /**
     * Draws only for the PROJECT qualifier, so portfolios and other qualifiers get no version
     * label.
     */
    public static void writeProjectVersionLabel(SonarQubeProject project, Fonts fonts, String text, PDPageContentStream content, int x, int y) throws IOException {
        if (SonarQubeQualifier.PROJECT.equals(project.getSonarQubeQualifier())) {
            writeVersionLabel(content, fonts.getBoldFont(), text, x, y);
        }
    }

    /**
     * Places a white box over x 430 to 550, y 700 to 735; it hides only what was drawn before it.
     */
    public static void hideHeaderQualityGate(PDPageContentStream content) throws IOException {
        drawRectangle(content, 430, 700, 120, 35, Color.WHITE);
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Places a white box over x 430 to 550, y 735 to 770, which covers the last analysis value
     * drawn at x 490, y 742.
     */
    public static void hideHeaderAnalysisDate(PDPageContentStream content) throws IOException {
        drawRectangle(content, 430, 735, 120, 35, Color.WHITE);
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * @param document     If the draw icon work, the same document must be used to write more icons.
     * @param imgUrlString URL icon
     */
    public static void drawIcon(PDDocument document, PDPageContentStream content, String imgUrlString, int x, int y, int sizeX, int sizeY) {
        try {
            BufferedImage image = ImageIO.read(new URL(imgUrlString));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encoding to PNG gives createFromByteArray a single byte format whatever format
            // the source image had.
            ImageIO.write(image, "PNG", baos);
            baos.flush();
            byte[] imageBytes = baos.toByteArray();
            baos.close();
            PDImageXObject imageXObject = PDImageXObject.createFromByteArray(document, imageBytes, "icon");
            content.drawImage(imageXObject, x, y, sizeX, sizeY);
        } catch (IOException e) {
            LOGGER.error(PdfUtils.UNABLE_TO_DRAW_ICON_IN_PDF_ERROR_LOG_MESSAGE, e);
        }
    }

    /**
     * Works like the URL overload but starts from an in-memory image; each call still adds a new
     * image object to the document.
     */
    public static void drawIcon(PDDocument document, PDPageContentStream content, BufferedImage bufferedImage, int x, int y, int sizeX, int sizeY) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "PNG", baos);
            baos.flush();
            byte[] imageBytes = baos.toByteArray();
            baos.close();
            PDImageXObject imageXObject = PDImageXObject.createFromByteArray(document, imageBytes, "icon");
            content.drawImage(imageXObject, x, y, sizeX, sizeY);
        } catch (IOException e) {
            LOGGER.error(PdfUtils.UNABLE_TO_DRAW_ICON_IN_PDF_ERROR_LOG_MESSAGE, e);
        }
    }

    /**
     * Forwards to the BufferedImage drawIcon overload with the same arguments.
     */
    public static void drawImage(PDDocument document, PDPageContentStream content, BufferedImage bufferedImage, int x, int y, int sizeX, int sizeY) {
        drawIcon(document, content, bufferedImage, x, y, sizeX, sizeY);
    }

    /**
     * Draws an image that is already embedded, so drawing one object many times avoids embedding
     * it again. A null image, such as a missing icon map entry, is skipped without output.
     */
    public static void drawIcon(PDPageContentStream content, PDImageXObject pdImage, float x, float y, int sizeX, int sizeY) {
        try {
            if (pdImage != null) {
                content.drawImage(pdImage, x, y, sizeX, sizeY);
            }
        } catch (IOException e) {
            LOGGER.error(PdfUtils.UNABLE_TO_DRAW_ICON_IN_PDF_ERROR_LOG_MESSAGE, e);
        }
    }

    /**
     * Fills a disc of radius size around (x, y) with one fixed color for each rating letter A to
     * E, and with white for any other string. A null rating draws nothing, and the fill color ends
     * as black in both cases.
     */
    public static void drawEmptyRatingCircle(PDPageContentStream content, int x, int y, int size, String rating) throws IOException {
        if (rating != null) {
            switch (rating) {
                case "A":
                    content.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
                    break;
                case "B":
                    content.setNonStrokingColor(0.71484375f, 0.8203125f, 0.2734375f);
                    break;
                case "C":
                    content.setNonStrokingColor(0.890625f, 0.7421875f, 0.2578125f);
                    break;
                case "D":
                    content.setNonStrokingColor(0.875f, 0.5078125f, 0.2265625f);
                    break;
                case "E":
                    content.setNonStrokingColor(0.859375f, 0.1875f, 0.16796875f);
                    break;
                default:
                    content.setNonStrokingColor(Color.WHITE);
                    break;
            }
            generateOval(content, x, y, size);
        }
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Fills a disc with one fixed color for each severity name, white for unknown names and
     * nothing for null. Unlike the rating variant it leaves the fill color set, so the caller must
     * reset it before drawing text.
     */
    public static void drawEmptySeverityCircle(PDPageContentStream content, int x, int y, int size, String severity) throws IOException {
        if (severity != null) {
            switch (severity) {
                case "BLOCKER":
                    content.setNonStrokingColor(Color.decode("#EEB3B7"));
                    break;
                case "CRITICAL":
                    content.setNonStrokingColor(Color.decode("#F6D6D8"));
                    break;
                case "MAJOR":
                    content.setNonStrokingColor(Color.decode("#FAEDED"));
                    break;
                case "MINOR":
                    content.setNonStrokingColor(Color.decode("#F8FAE9"));
                    break;
                case "INFO":
                    content.setNonStrokingColor(Color.decode("#EEF6F8"));
                    break;
                default:
                    content.setNonStrokingColor(Color.WHITE);
                    break;
            }
            generateOval(content, x, y, size);
        }
    }

    /**
     * Builds a full circle from four cubic Bezier quarter arcs, starting at the leftmost point and
     * passing through the top, right and bottom points. k is 4/3·(√2−1), the control point
     * distance per unit of radius that keeps each quarter close to a true arc. Example: r 8 at
     * (100, 50) puts the first two control points at (92, 54.42) and (95.58, 58). The shape is
     * filled with the current color, which is not changed.
     */
    private static void generateOval(PDPageContentStream content, float cx, float cy, float r) throws IOException {
        float k = 0.5522847498f;
        content.moveTo(cx - r, cy);
        content.curveTo(cx - r, cy + k * r, cx - k * r, cy + r, cx, cy + r);
        content.curveTo(cx + k * r, cy + r, cx + r, cy + k * r, cx + r, cy);
        content.curveTo(cx + r, cy - k * r, cx + k * r, cy - r, cx, cy - r);
        content.curveTo(cx - k * r, cy - r, cx - r, cy - k * r, cx - r, cy);
        content.fill();
    }

    /**
     * Fills a disc of radius size in one fixed color, then sets the fill color to black.
     */
    public static void drawSizeRatingCircle(PDPageContentStream content, int x, int y, int size) throws IOException {
        content.setNonStrokingColor(0.30859375f, 0.625f, 0.82421875f);
        generateOval(content, x, y, size);

        content.setNonStrokingColor(Color.BLACK);
    }


    /**
     * Sets the duplication band color and returns the radius of the inner dot: below 3 gives 0, 3
     * up to 5 gives 4, 5 up to 10 gives 8, 10 up to 20 gives 12, and 20 or more gives 16. A NaN
     * value fails every comparison, sets no color and returns 0. The argument is unboxed, so it
     * must not be null.
     */
    private static int setDuplicatedRatingColor(PDPageContentStream content, Double duplicatedRating) throws IOException {
        if (duplicatedRating < 3) {
            content.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
            return 0;
        } else if (duplicatedRating >= 3 && duplicatedRating < 5) {
            content.setNonStrokingColor(0.71484375f, 0.8203125f, 0.2734375f);
            return 4;
        } else if (duplicatedRating >= 5 && duplicatedRating < 10) {
            content.setNonStrokingColor(0.890625f, 0.7421875f, 0.2578125f);
            return 8;
        } else if (duplicatedRating >= 10 && duplicatedRating < 20) {
            content.setNonStrokingColor(0.875f, 0.5078125f, 0.2265625f);
            return 12;
        } else if (duplicatedRating >= 20) {
            content.setNonStrokingColor(0.859375f, 0.1875f, 0.16796875f);
            return 16;
        }
        return 0;
    }

    /**
     * Uses the same geometry as generateOval with int input, but resets the fill color to black
     * after filling.
     */
    private static void drawCircle(PDPageContentStream content, int x, int y, int radiusSize) throws IOException {
        float k = 0.5522847498f;
        // center x center y radius
        float cx = x;
        float cy = y;
        float r = radiusSize;
        content.moveTo(cx - r, cy);
        content.curveTo(cx - r, cy + k * r, cx - k * r, cy + r, cx, cy + r);
        content.curveTo(cx + k * r, cy + r, cx + r, cy + k * r, cx + r, cy);
        content.curveTo(cx + r, cy - k * r, cx + k * r, cy - r, cx, cy - r);
        content.curveTo(cx - k * r, cy - r, cx - r, cy - k * r, cx - r, cy);
        content.fill();
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Fills the rectangle whose lower-left corner is at (x, y) and leaves the fill color set to
     * color.
     */
    public static void drawRectangle(PDPageContentStream content, int x, int y, int length, int height, Color color) throws IOException {
        content.setNonStrokingColor(color);
        content.addRect(x, y, length, height);
        content.fill();
    }

    /**
     * Draws a ring with a center dot: an outer disc of radius size in the band color, then a white
     * disc of radius size - 4 that leaves a 4-point ring, then a dot whose radius depends on the
     * band. The color is set a second time because drawCircle resets it to black. Example: 7.5
     * with size 20 gives a ring between radius 16 and 20 and a dot of radius 8.
     */
    public static void drawDuplicatedRatingCircle(PDPageContentStream content, int x, int y, int size, Double duplicatedRating) throws IOException {
        int radiusSize = setDuplicatedRatingColor(content, duplicatedRating);
        drawCircle(content, x, y, size);
        content.setNonStrokingColor(Color.WHITE);
        drawCircle(content, x, y, size - 4);
        radiusSize = setDuplicatedRatingColor(content, duplicatedRating);
        drawCircle(content, x, y, radiusSize);
    }

    /**
     * A null rating draws nothing. Otherwise the colored disc is drawn first, then the letter in
     * white at font size size*5/4 using integer division, so size 8 gives font size 10. The text
     * is anchored at y plus that size because drawCenterText lowers the baseline by the font's
     * bounding box height.
     */
    public static void drawRatingCircle(PDPageContentStream content, int x, int y, int size, String rating, PDFont font) throws IOException {
        if (rating != null) {
            int horizontalOffset = size * 5 / 4;
            drawEmptyRatingCircle(content, x, y, size, rating);

            content.setFont(font, horizontalOffset);
            content.setNonStrokingColor(Color.WHITE);
            drawCenterText(content, font, horizontalOffset, rating, x, y + horizontalOffset);
            content.setNonStrokingColor(Color.BLACK);
        }
    }

    /**
     * Draws a donut chart. A full disc of radius is filled in one color. A white wedge and a wedge
     * in a second color are then swept clockwise from 12 o'clock, and finally a white disc of
     * radius2 hollows out the center. value is a percentage, so the white sweep is 360·value/100
     * degrees.
     */
    public static void drawCoverage(PDPageContentStream content, int x, int y, int radius, int radius2, Double value) throws IOException {

        // Fill background
        content.setNonStrokingColor(0.859375f, 0.187500f, 0.16796875f);
        drawCircle(content, x, y, radius);

        content.setNonStrokingColor(Color.WHITE);

        // Example: value 50 gives 180 degrees. That makes two full-quarter slices, (95, 0) and (5,
        // −90), followed by a 5-degree slice (−85, −90), because the remainder branch runs for any
        // positive angle.
        double angle = 360 * value / 100;

        // Slice points are computed around (0, 0), so the origin is moved to the center here.
        // After the fill, the opposite translation moves it back; without it, every later drawing
        // on the page would be shifted.
        content.transform(Matrix.getTranslateInstance(x, y));

        // Each full quarter is one slice that starts 5 degrees before its quarter, so neighboring
        // slices overlap and leave no seam. The slice after the loop covers the part past the last
        // full quarter.
        for (int i = 0; i < Math.floorDiv((int) angle, 90); i++) {
            drawSlice(content, radius, 95f - i * 90, -i * 90f);
        }
        if (angle > 0) {
            drawSlice(content, radius, 95f - Math.floorDiv((int) angle, 90) * 90, 90f - Math.floorDiv((int) angle, 90) * 90 - (angle - Math.floorDiv((int) angle, 90) * 90));
        }
        // One fill paints every slice subpath added above.
        content.fill();

        content.transform(Matrix.getTranslateInstance(0 - x, 0 - y));

        // Draws covered coverage percentage
        content.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
        // The second wedge sweeps 1% less than the white one: for value 50 it sweeps 176.4 degrees
        // with slices (90, 0) and (0, −86.4). This leaves a 3.6-degree white edge at its end and a
        // 5-degree white edge before 12 o'clock. For value 0 this angle is −3.6, so no slice is
        // added in this pass or in the white pass.
        angle = 360 * (value - 1) / 100;

        content.transform(Matrix.getTranslateInstance(x, y));

        for (int i = 0; i < Math.floorDiv((int) angle, 90); i++) {
            drawSlice(content, radius, 90 - i * 90, -i * 90);
        }
        if (angle > 0) {
            drawSlice(content, radius, 90 - Math.floorDiv((int) angle, 90) * 90, 90 - Math.floorDiv((int) angle, 90) * 90 - (angle - Math.floorDiv((int) angle, 90) * 90));
        }
        content.fill();

        content.transform(Matrix.getTranslateInstance(0 - x, 0 - y));

        //Draws white circle
        content.setNonStrokingColor(Color.WHITE);
        // The inner white disc turns the filled pie into a ring of width radius - radius2.
        drawCircle(content, x, y, radius2);
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Draws a slice. Start Angle and end angle in degrees
     *
     * @throws IOException
     */
    private static void drawSlice(PDPageContentStream content, double radius, double startAngle, double endAngle) throws IOException {
        // Move to the beginning of the slice
        content.moveTo(0, 0);

        //Compute the arc points
        List<Float> points = createSmallArc(radius, angleInRadians(startAngle), angleInRadians(endAngle));

        //Draw the lines
        content.lineTo(points.get(0), points.get(1));

        //Draw the curve
        content.curveTo(points.get(2), points.get(3), points.get(4), points.get(5), points.get(6), points.get(7));

        //Close the path
        content.closePath();
    }

    /**
     * Approximates a circular arc with one cubic Bezier curve.
     *
     * @return start point, both control points and end point, as x/y pairs
     */
    private static List<Float> createSmallArc(double radius, double startAngle, double endAngle) {
        // Builds the arc centered on the positive x axis, from −halfAngle to +halfAngle, then
        // rotates it into place by startAngle + halfAngle. Angles are in radians, and a negative
        // span, as the coverage slices use, gives a clockwise arc.
        double halfAngle = (endAngle - startAngle) / 2.0;
        double x4 = radius * Math.cos(halfAngle);
        double y4 = radius * Math.sin(halfAngle);
        double x1 = x4;
        double y1 = -y4;
        // q1 is the squared radius and q2 is q1 plus the dot product of the two end vectors. From
        // these, k2 sets how far the control points lie along the end tangents so that the curve
        // meets the arc at its midpoint.
        double q1 = x1 * x1 + y1 * y1;
        double q2 = q1 + x1 * x4 + y1 * y4;
        double k2 = (1.3333333333333333d) * (Math.sqrt(2.0 * q1 * q2) - q2);
        double cross = x1 * y4 - y1 * x4;
        // cross equals r²·sin(2·halfAngle), which is zero for a span of 0 or ±180 degrees. In that
        // case k2 is left undivided rather than divided by zero.
        if (cross != 0.0) {
            k2 /= cross;
        }
        // The control points lie on the tangent lines at the two ends, and the second mirrors the
        // first across the x axis.
        double x2 = x1 - k2 * y1;
        double y2 = y1 + k2 * x1;
        double x3 = x2;
        double y3 = -y2;

        double rotation = halfAngle + startAngle;
        double cosRotation = Math.cos(rotation);
        double sinRotation = Math.sin(rotation);

        List<Float> result = new ArrayList<>();

        // The end points are computed directly from startAngle and endAngle on the circle rather
        // than rotated. The list order is start, first control, second control, end, each as x
        // then y.
        result.add((float) (radius * Math.cos(startAngle)));
        result.add((float) (radius * Math.sin(startAngle)));
        result.add((float) (x2 * cosRotation - y2 * sinRotation));
        result.add((float) (x2 * sinRotation + y2 * cosRotation));
        result.add((float) (x3 * cosRotation - y3 * sinRotation));
        result.add((float) (x3 * sinRotation + y3 * cosRotation));
        result.add((float) (radius * Math.cos(endAngle)));
        result.add((float) (radius * Math.sin(endAngle)));

        return result;
    }

    /**
     * Convert an angle from degrees to radians
     */
    private static double angleInRadians(final double angle) {
        return Math.toRadians(angle);
    }

    /**
     * Draws only a white centered dash, at the same size and offset that drawRatingCircle uses for
     * its letter. No disc is filled here, so the dash shows on whatever background the caller drew
     * first.
     */
    public static void drawNullRatingCircle(PDPageContentStream content, int x, int y, int size, PDFont font) throws IOException {
        int horizontalOffset = size * 5 / 4;
        content.setFont(font, horizontalOffset);
        content.setNonStrokingColor(Color.WHITE);
        drawCenterText(content, font, horizontalOffset, "-", x, y + horizontalOffset);
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Opens a text object, draws one line and always closes it in the finally block, so a failure
     * cannot leave the stream inside a text object. Newlines become dots because showText draws a
     * single line. IOExceptions are logged at error level. Any other Throwable, such as a
     * character the font cannot encode, is logged as a warning and the text is skipped. Null text
     * draws nothing.
     */
    public static void drawText(PDPageContentStream content, PDFont font, float size, String text, int x, int y) {
        if (text != null) {
            try {
                text = text.replace('\n', '.');
                prepareContentStreamToWriteText(content, font, size, x, y);
                content.showText(text);
            } catch (IOException e) {
                LOGGER.error(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, text);
                LOGGER.debug(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, e.getMessage(), e);
            } catch (Throwable throwable) {
                LOGGER.warn(UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE, throwable.getMessage());
            } finally {
                closeContent(content);
            }
        }
    }

    /**
     * Errors while ending the text object are logged rather than thrown, so page drawing
     * continues.
     */
    public static void closeContent(PDPageContentStream content) {
        try {
            content.endText();
        } catch (IOException e) {
            LOGGER.error(ERROR_CLOSING_CONTENT_STREAM_LOG_MESSAGE, e);
        }
    }

    /**
     * Draw project name text  in PDF document
     *
     * @param content  Current page content stream
     * @param document Current PDF document instance
     * @param font     Font to apply
     * @param size     Size of font
     * @param text     Text to draw
     * @param x        X position
     * @param y        Y position
     */
    public static void drawProjectNameText(PDPageContentStream content, PDDocument document, PDFont font, float size, String text, int x, int y) {
        if (text != null) {
            boolean unsupportedChar = false;
            try {
                text = text.replace('\n', '.');
                prepareContentStreamToWriteText(content, font, size, x, y);
                content.showText(text);
            } catch (IOException e) {
                LOGGER.error(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, text);
                LOGGER.debug(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, e.getMessage(), e);
            } catch (Throwable throwable) {
                LOGGER.warn(UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE, throwable.getMessage());
                unsupportedChar = true;
            } finally {
                closeContent(content);
                if (unsupportedChar) {
                    writeTextImage(content, document, text, x, y, size);
                }
            }
        }
    }

    /**
     * Prepare content stream to write text
     */
    public static void prepareContentStreamToWriteText(PDPageContentStream content, PDFont font, float size, int x, int y) throws IOException {
        content.setFont(font, size);
        content.beginText();
        content.newLineAtOffset(x, y);
    }

    /**
     * This function allows text breaks.
     *
     * @param content      Current page content stream
     * @param font         Font to apply
     * @param size         Size of font
     * @param text         Text to draw
     * @param x            X position
     * @param y            Y position
     * @param maxLines     Number of maximum lines
     * @param maxCharCount Length of each line
     */
    public static void drawTextBlock(PDPageContentStream content, PDFont font, int size, String text, int x, int y, int maxLines, int maxCharCount) {
        int v = 2;
        int offset = size + v;
        String auxiliarText = text.replace('\n', '.');

        //Removes the explanation of the Noncompliant code
        int firstIndex = auxiliarText.indexOf(". ");
        // Keeps only the part before the first dot followed by a space. Only when no such dot
        // exists is everything from the first "Noncompliant" cut instead.
        if (firstIndex != -1) {
            auxiliarText = auxiliarText.substring(0, firstIndex);
        } else {
            firstIndex = auxiliarText.indexOf("Noncompliant");
            if (firstIndex != -1) {
                auxiliarText = auxiliarText.substring(0, firstIndex);
            }
        }

        if (auxiliarText != null) {
            for (int i = 0; i < maxLines; i++) {
                // The last line that fits gets a trailing dot; lines split off earlier get none.
                if (auxiliarText.length() <= maxCharCount) {
                    drawText(content, font, size, auxiliarText + ".", x, y - i * offset);
                    break;
                } else {
                    // Example: with maxCharCount 60 and 100 characters that have spaces at 38, 45
                    // and 70, the search starts at index 40. The first line is therefore
                    // characters 0 to 44, and the trimmed rest of 54 characters fits and is drawn
                    // with a dot. A negative start index makes indexOf search from 0.
                    int length = auxiliarText.indexOf((int) ' ', maxCharCount - 20); //- 20 so the line breaks at a space before the limit
                    // If no space follows the search point, the whole remainder is drawn on this
                    // line however long it is.
                    if (length == -1) {
                        drawText(content, font, size, auxiliarText, x, y - i * offset);
                        break;
                    }
                    String aux = auxiliarText.substring(0, length).trim();
                    auxiliarText = auxiliarText.substring(length).trim();
                    drawText(content, font, size, aux, x, y - i * offset);
                }
            }
        }
    }

    /**
     * Centers text on posx. The width in glyph units of 1/1000 em, multiplied by size, gives
     * points; for example, 2000 units at size 10 is 20 points, so the text starts at posx - 10.
     * The baseline sits at posy minus the font bounding box height, so posy acts as the top edge
     * of the text. Errors are handled as in drawText, and the text object is always closed.
     */
    public static void drawCenterText(PDPageContentStream content, PDFont font, int size, String text, int posx, int posy) {
        if (text != null) {
            try {
                float stringWidth = font.getStringWidth(text) / 1000 * size;
                float stringHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * size;

                //Calculate the x and y for the string
                float stringX = posx - stringWidth / 2;
                float stringY = posy - stringHeight;
                content.beginText();
                content.setFont(font, size);
                content.newLineAtOffset(stringX, stringY);
                content.showText(text);
            } catch (IOException e) {
                LOGGER.error(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, text);
                LOGGER.debug(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, e.getMessage(), e);
            } catch (Throwable throwable) {
                LOGGER.warn(UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE, throwable.getMessage());
            } finally {
                closeContent(content);
            }
        }
    }

    /**
     * Measures text the same way as drawCenterText, but the text ends at posx: a string 20 points
     * wide with posx 548 starts at 528.
     */
    public static void drawRightAlignedText(PDPageContentStream content, PDFont font, int size, String text, int posx, int posy) {
        if (text != null) {
            try {
                float stringWidth = font.getStringWidth(text) / 1000 * size;
                float stringHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * size;

                //Calculate x position
                float stringX = posx - stringWidth;
                //Calculate y position
                float stringY = posy - stringHeight;

                content.beginText();
                content.setFont(font, size);
                content.newLineAtOffset(stringX, stringY);
                content.showText(text);
            } catch (IOException e) {
                LOGGER.error(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, text);
                LOGGER.debug(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, e.getMessage(), e);
            } catch (Throwable throwable) {
                LOGGER.warn(UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE, throwable.getMessage());
            } finally {
                closeContent(content);
            }
        }
    }

    /**
     * Renders text with an AWT sans-serif font at size 500 onto a transparent canvas that is 500
     * pixels wide per character and 600 high, with the baseline at 500 and a left margin of 50.
     * The canvas is embedded as PNG with its bottom-left at (posx, posy) and scaled down to
     * height, keeping its aspect ratio. Example: 4 characters at height 8 give a 2000 by 600
     * canvas drawn 26 wide and 8 high.
     */
    public static void writeTextImage(PDPageContentStream content, PDDocument document, String text, int posx, int posy, float height) {
        try {
            int multiplier = 50;
            Font font = new Font(Font.SANS_SERIF, Font.PLAIN, multiplier * 10);
            BufferedImage bufferedImage;
            bufferedImage = new BufferedImage(multiplier * text.length() * 10, multiplier * 10 + multiplier * 2, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = bufferedImage.createGraphics();
            graphics.setFont(font);
            graphics.setColor(Color.BLACK);
            graphics.drawString(text, multiplier, multiplier * 10);
            graphics.dispose();

            PDImageXObject pdimage = PDImageXObject.createFromByteArray(document, getByteArrayFromBufferedImage(bufferedImage), "text-image");
            drawIcon(
                    content,
                    pdimage,
                    posx,
                    posy,
                    bufferedImage.getHeight() > height ? (int) (bufferedImage.getWidth() * height / bufferedImage.getHeight()) : bufferedImage.getWidth(),
                    (int) Math.min(bufferedImage.getHeight(), height));
        } catch (IOException e) {
            // Failures are only logged, so the text is then missing from the page.
            LOGGER.warn("Cannot create PDImageXObject from byte array to write text image, reason -> {}", e.getMessage());
            LOGGER.debug("Cannot create PDImageXObject from byte array to write text image", e);
        }

    }

    /**
     * Returns the PNG bytes of the image, or an empty array if encoding fails for any reason;
     * errors are logged, not thrown.
     */
    public static byte[] getByteArrayFromBufferedImage(BufferedImage bufferedImage) {
        byte[] imageBytes = new byte[0];
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "PNG", baos);
            baos.flush();
            imageBytes = baos.toByteArray();
            baos.close();
        } catch (Exception e) {
            LOGGER.error("Error getting byte array from buffered image, reason -> {}", e.getMessage());
            LOGGER.debug("Error getting byte array from buffered image", e);
        }
        return imageBytes;
    }

    /**
     * Works like the BufferedImage drawIcon, but returns the embedded object and lets IOExceptions
     * reach the caller, so the image can be built once and drawn many times.
     */
    public static PDImageXObject generatePDImage(PDDocument document, BufferedImage bufferedImage, String name) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "PNG", baos);
        baos.flush();
        byte[] imageBytes = baos.toByteArray();
        baos.close();
        return PDImageXObject.createFromByteArray(document, imageBytes, name);
    }

    /**
     * Draws a breakdown details page, without charts and aggregation. Just text and divisory lines.
     *
     * @param params Page generation parameters
     */
    public static void generateActivityPageTemplate(PdfGeneratorParams params) throws IOException {
        PDPageContentStream content = params.getContent();
        Map<String, PDImageXObject> iconMap = params.getIconMap();
        SonarQubeProject project = params.getSonarQubeProject();
        String branch = params.getBranch();
        String pullRequestId = params.getPullRequest();
        Fonts fonts = params.getFonts();
        ResourceBundle messages = params.getMessages();
        PDDocument document = params.getDocument();

        drawRectangle(content, 0, 0, 1000, 1000, Color.decode(BACKGROUND_GRAY_COLOR));
        drawRectangle(content, 19, 728, 554, 93, Color.WHITE);

        drawRectangle(content, 19, 45, 554, 673, Color.WHITE);
        drawRectangle(content, 19, 8, 554, 31, Color.WHITE);

        drawRectangle(content, 53, 773, 495, 1, Color.decode(GREEN_SEPARATOR));

        // Icons come from the map the caller built; a missing key draws nothing.
        drawIcon(content, iconMap.get(SONAR_ICON), 53, 778, 120, 29);
        drawIcon(content, iconMap.get(LENS_ICON), 520, 779, 24, 24);

        // The header text needs black, because drawIcon does not change the fill color and the
        // last rectangle left it at GREEN_SEPARATOR.
        content.setNonStrokingColor(Color.BLACK);
        generateSimpleHeader(content, project, branch, pullRequestId, fonts, messages, document);
        content.setNonStrokingColor(Color.BLACK);
        generateFooter(content, params.getFooterImage(), params.getScaledWidth(), params.getScaledHeight());
        generatePageNumber(content, fonts, params.getPageNumber());
    }

    /**
     * Draws a legend block at x 476 from y 100 downward. It has a right-aligned bold title ending
     * at x 459, a vertical rule, and four icon rows 11 points apart for bug, vulnerability,
     * security hotspot and code smell.
     */
    public static void generateIssueTypeLegend(PDPageContentStream content, Map<String, PDImageXObject> iconIssueTypeMap, Fonts fonts, ResourceBundle messages) throws IOException {
        int x = 476;
        int y = 94;
        content.setNonStrokingColor(Color.BLACK);
        drawRightAlignedText(content, fonts.getBoldFont(), 9, messages.getString("reporting.pdf.footer.issue.types"), x - 17, y + 6);

        content.setNonStrokingColor(Color.decode(LEGEND_LINE_SEPARATOR_COLOR));
        float xb = 100.0f;
        for (int i = 0; i < 85; i++) {
            generateOval(content, x - 10, xb, 0.8f);
            xb = xb - 0.5f;
        }

        content.setNonStrokingColor(Color.BLACK);
        // Icon keys must match the issue type names in the caller's map. Each label sits 10 points
        // right of its icon and 1 point above the icon's bottom edge.
        drawIcon(content, iconIssueTypeMap.get("BUG"), x, y - 2, 7, 7);
        drawText(content, fonts.getRegularFont(), 7, "Bug", x + 10, y - 1);

        drawIcon(content, iconIssueTypeMap.get("VULNERABILITY"), x, y - 13, 7, 7);
        drawText(content, fonts.getRegularFont(), 7, messages.getString("reporting.pdf.breakdown.rule.vulnerability.header"), x + 10, y - 12);

        drawIcon(content, iconIssueTypeMap.get("SECURITY_HOTSPOT"), x, y - 24, 7, 7);
        drawText(content, fonts.getRegularFont(), 7, ParamUtils.capitalizeString(messages.getString("reporting.pdf.breakdown.rule.security_hotspot.header")), x + 10, y - 23);

        drawIcon(content, iconIssueTypeMap.get("CODE_SMELL"), x, y - 35, 7, 7);
        drawText(content, fonts.getRegularFont(), 7, "Code Smell", x + 10, y - 34);

    }

    /**
     * Uses the same layout as the issue type legend but at x 120. It has five severity rows 10
     * points apart, plus an entry for the multiple icon in a second column beside the first row.
     */
    public static void generateSeverityLegend(PDPageContentStream content, Map<String, PDImageXObject> severityIconMap, Fonts fonts, ResourceBundle messages) throws IOException {
        int x = 120;
        int y = 94;
        content.setNonStrokingColor(Color.BLACK);
        drawRightAlignedText(content, fonts.getBoldFont(), 9, messages.getString("reporting.pdf.footer.severity.level"), x - 20, y + 6);

        content.setNonStrokingColor(Color.decode(LEGEND_LINE_SEPARATOR_COLOR));
        float xb = 100.0f;
        for (int i = 0; i < 93; i++) {
            generateOval(content, x - 10, xb, 0.8f);
            xb = xb - 0.5f;
        }

        content.setNonStrokingColor(Color.BLACK);
        drawIcon(content, severityIconMap.get("BLOCKER"), x, y, 7, 7);
        drawText(content, fonts.getRegularFont(), 7, messages.getString("reporting.pdf.breakdown.severity.blocker"), x + 10, y + 1);

        drawIcon(content, severityIconMap.get("CRITICAL"), x, y - 10, 7, 7);
        drawText(content, fonts.getRegularFont(), 7, ParamUtils.capitalizeString(messages.getString("reporting.pdf.breakdown.severity.critical")), x + 10, y - 9);

        drawIcon(content, severityIconMap.get("MAJOR"), x, y - 20, 7, 7);
        drawText(content, fonts.getRegularFont(), 7, ParamUtils.capitalizeString(messages.getString("reporting.pdf.breakdown.severity.major")), x + 10, y - 19);

        drawIcon(content, severityIconMap.get("MINOR"), x, y - 30, 7, 7);
        drawText(content, fonts.getRegularFont(), 7, ParamUtils.capitalizeString(messages.getString("reporting.pdf.breakdown.severity.minor")), x + 10, y - 29);

        drawIcon(content, severityIconMap.get("INFO"), x, y - 40, 7, 7);
        drawText(content, fonts.getRegularFont(), 7, ParamUtils.capitalizeString(messages.getString("reporting.pdf.breakdown.severity.info")), x + 10, y - 39);

        // For Spanish locales, the multiple entry moves 20 points further right, to x + 60 instead
        // of x + 40.
        int multipleMarginX = (messages.getLocale().getLanguage().equalsIgnoreCase("es"))
                ? x + 60
                : x + 40;
        drawIcon(content, severityIconMap.get("multiple"), multipleMarginX, y, 7, 7);
        drawText(content, fonts.getRegularFont(), 7, messages.getString("reporting.pdf.breakdown.severity.multiple"), multipleMarginX + 10, y + 1);
    }

    /**
     * Generates a page layout for the issues of each rule
     *
     * @param params Page generation parameters
     * @throws IOException
     */
    public static void generatePageByRules(PdfGeneratorParams params) throws IOException {

        // Builds a rule breakdown page on top of generatePageBackground. It adds a white lower box
        // at y 39 to 139 that overlaps the body box starting at 118, then the header, column
        // headings, a gray strip at y 580 to 594, another gray strip at y 39 to 47 above the
        // footer, the footer image and the page number.
        PDPageContentStream content = params.getContent();
        PDDocument document = params.getDocument();
        Fonts fonts = params.getFonts();
        ResourceBundle messages = params.getMessages();
        SonarQubeProject project = params.getSonarQubeProject();
        String branch = params.getBranch();
        String pullRequestId = params.getPullRequest();

        generatePageBackground(params);

        drawRectangle(content, 19, 39, 554, 100, Color.WHITE);
        // Sets a default text font on the stream; drawText and the related helpers also set their
        // own font.
        content.setFont(fonts.getRegularFont(), 10);

        content.setNonStrokingColor(Color.BLACK);
        generateSimpleHeader(content, project, branch, pullRequestId, fonts, messages, document);
        generateBreakdownHeader(content, fonts, messages);

        drawRectangle(content, 17, 580, 560, 14, Color.decode(BACKGROUND_GRAY_COLOR));

        drawRectangle(content, 18, 39, 560, 8, Color.decode(BACKGROUND_GRAY_COLOR));
        generateFooter(content, params.getFooterImage(), params.getScaledWidth(), params.getScaledHeight());
        generatePageNumber(content, fonts, params.getPageNumber());
    }

    /**
     * Paints the shared page frame: the gray fill, a white header band at y 728 to 821 with the
     * separator and both icons, a white body at y 118 to 715 and the footer band at y 8 to 39.
     * Callers add their own lower boxes over the gap between 39 and 118.
     */
    public static void generatePageBackground(PdfGeneratorParams params) throws IOException {
        PDPageContentStream content = params.getContent();
        Map<String, PDImageXObject> iconMap = params.getIconMap();

        drawRectangle(content, 0, 0, 1000, 1000, Color.decode(BACKGROUND_GRAY_COLOR));
        drawRectangle(content, 19, 728, 554, 93, Color.WHITE);

        drawRectangle(content, 53, 773, 495, 1, Color.decode(GREEN_SEPARATOR));

        drawIcon(content, iconMap.get(SONAR_ICON), 53, 778, 120, 29);
        drawIcon(content, iconMap.get(LENS_ICON), 520, 779, 24, 24);

        drawRectangle(content, 19, 118, 554, 597, Color.WHITE);
        drawRectangle(content, 19, 8, 554, 31, Color.WHITE);
    }

    /**
     * Generates a simple page with body layout and a header.
     *
     * @param params Page generation parameters
     * @throws IOException
     */
    public static void generateSimplePage(PdfGeneratorParams params) throws IOException {
        // Adds a white box at y 39 to 109 to the frame, leaving a gray gap below the body, which
        // starts at 118. After the column labels and header, a gray strip at 39 to 47 narrows the
        // box to 47 to 109, and then the footer and page number are drawn.
        PDPageContentStream content = params.getContent();
        PDDocument document = params.getDocument();
        Fonts fonts = params.getFonts();
        ResourceBundle messages = params.getMessages();
        SonarQubeProject project = params.getSonarQubeProject();
        String branch = params.getBranch();
        String pullRequestId = params.getPullRequest();

        generatePageBackground(params);
        drawRectangle(content, 19, 39, 554, 70, Color.WHITE);
        generateLabelsBreakdown(content, fonts, messages);
        content.setFont(fonts.getRegularFont(), 10);

        generateSimpleHeader(content, project, branch, pullRequestId, fonts, messages, document);
        drawRectangle(content, 18, 39, 560, 8, Color.decode(BACKGROUND_GRAY_COLOR));
        generateFooter(content, params.getFooterImage(), params.getScaledWidth(), params.getScaledHeight());
        generatePageNumber(content, fonts, params.getPageNumber());
    }

    public static void generateHotspotsReviewedPage(PdfGeneratorParams params) throws IOException {
        generateSimplePage(params);

        PDPageContentStream content = params.getContent();
        Fonts fonts = params.getFonts();
        ResourceBundle messages = params.getMessages();

        // The column headings at y 588 are centered at x 67, 97, 467 and 512, and the fill color
        // is still LABELS_COLOR when the method returns.
        content.setNonStrokingColor(Color.decode(LABELS_COLOR));
        int y = 588;

        //Labels
        int labelMargin = 67;
        drawCenterText(content, fonts.getBoldFont(), 6, messages.getString(SEVERITY_LABEL_I18N_KEY), labelMargin, y);

        drawCenterText(content, fonts.getBoldFont(), 6, messages.getString(RULE_LABEL_I18N_KEY), labelMargin + 30, y);

        drawCenterText(content, fonts.getBoldFont(), 6, messages.getString("reporting.pdf.status.label"), labelMargin + 400, y);

        drawCenterText(content, fonts.getBoldFont(), 6, "# " + messages.getString("reporting.pdf.reviewed.label"), labelMargin + 445, y);
    }

    /**
     * Generates a simple page with body layout, without header.
     *
     * @param params Page generation parameters
     * @throws IOException
     */
    public static void generateSimpleRulesPage(PdfGeneratorParams params) throws IOException {
        // Draws only the frame and a white box at y 49 to 159 that overlaps the body. No header,
        // footer or page number is drawn here.
        PDPageContentStream content = params.getContent();
        generatePageBackground(params);
        drawRectangle(content, 19, 49, 554, 110, Color.WHITE);
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Draw summary page, with general information of the project.
     *
     * @param params Page generation parameters
     * @throws IOException
     */
    public static void generateSummaryPage(PdfGeneratorParams params) throws IOException {

        // Lays out three columns of cards, each 168 wide, at x 19, 212 and 405. Their centers at x
        // 102, 295 and 488 are used for every centered heading. The upper cards run from y 348 to
        // 664 with yellow new-code boxes inside and the lower cards from y 57 to 328. The header
        // band at y 678 to 821 holds the logo and the right-aligned page title.
        PDPageContentStream content = params.getContent();
        PDDocument document = params.getDocument();
        Fonts fonts = params.getFonts();
        Map<String, PDImageXObject> severityIconMap = params.getSeverityIconMap();
        Map<String, PDImageXObject> iconIssueTypeMap = params.getIconIssueTypeMap();
        ResourceBundle messages = params.getMessages();
        int currentPageNumber = params.getPageNumber();

        //background build
        drawRectangle(content, 0, 0, 1000, 1000, Color.decode(BACKGROUND_GRAY_COLOR));
        drawRectangle(content, 19, 678, 554, 143, Color.WHITE);
        drawRectangle(content, 53, 773, 495, 1, Color.decode(GREEN_SEPARATOR));
        // The logo is read from the classpath and embedded on each call, not taken from the icon
        // map.
        drawIcon(
                content,
                generatePDImage(
                        document,
                        ImageIO.read(ReportEngine.class.getResource("/static/images/sonarqube-logo.png")),
                        "sonar-logo"
                ),
                53,
                778,
                120,
                29);

        content.setNonStrokingColor(Color.black);
        drawRightAlignedText(content, fonts.getBoldFont(), 18, messages.getString("report.label.summary.page.name"), 548, 804);

        drawRectangle(content, 19, 348, 168, 316, Color.WHITE);
        drawRectangle(content, 212, 348, 168, 316, Color.WHITE);
        drawRectangle(content, 405, 348, 168, 316, Color.WHITE);
        content.setNonStrokingColor(Color.decode(LABELS_COLOR));

        drawCenterText(content, fonts.getBoldFont(), 11, messages.getString("odt.metric.reliability.description"), 102, 660);
        drawCenterText(content, fonts.getBoldFont(), 11, messages.getString("reporting.pdf.security.label"), 295, 660);
        drawCenterText(content, fonts.getBoldFont(), 11, messages.getString("odt.metric.maintainability.description"), 488, 660);

        drawCenterText(content, fonts.getBoldFont(), 9, "Bugs", 102, 576);
        drawCenterText(content, fonts.getBoldFont(), 9, messages.getString("odt.metric.new_vulnerabilities.short_name"), 295, 576);
        drawCenterText(content, fonts.getBoldFont(), 9, "Code Smells", 488, 576);

        drawCenterText(content, fonts.getBoldFont(), 9, messages.getString("odt.metric.security_hotspots.name"), 295, 530);
        drawCenterText(content, fonts.getBoldFont(), 9, messages.getString("odt.metric.sqale_debt_ratio.name"), 488, 530);

        drawRectangle(content, 37, 363, 132, 118, Color.decode(RECTANGLE_COLOR_YELLOW));
        drawRectangle(content, 228, 363, 133, 118, Color.decode(RECTANGLE_COLOR_YELLOW));
        drawRectangle(content, 424, 363, 133, 118, Color.decode(RECTANGLE_COLOR_YELLOW));
        content.setNonStrokingColor(Color.decode(LABELS_COLOR));
        drawCenterText(content, fonts.getBoldFont(), 7, messages.getString("reporting.pdf.report.reliability.new.code"), 102, 473);
        drawCenterText(content, fonts.getBoldFont(), 7, messages.getString("reporting.pdf.report.security.new.code"), 295, 473);
        drawCenterText(content, fonts.getBoldFont(), 7, messages.getString("reporting.pdf.report.maintainability.new.code"), 488, 473);

        String newLabel = messages.getString("reporting.pdf.report.new");
        drawCenterText(content, fonts.getBoldFont(), 7, newLabel + " Bugs", 102, 434);
        drawCenterText(content, fonts.getBoldFont(), 7, messages.getString("reporting.pdf.report.new.vulnerability"), 295, 434);

        drawCenterText(content, fonts.getBoldFont(), 7, newLabel + " Code Smells", 488, 434);
        drawCenterText(content, fonts.getBoldFont(), 7, newLabel + " " + messages.getString("reporting.pdf.breakdown.rule.security_hotspot.header"), 295, 398);
        drawCenterText(content, fonts.getBoldFont(), 7, messages.getString("reporting.pdf.breakdown.ratio.label"), 488, 398);

        drawRectangle(content, 19, 57, 168, 271, Color.WHITE);
        drawRectangle(content, 212, 57, 168, 271, Color.WHITE);
        drawRectangle(content, 405, 57, 168, 271, Color.WHITE);
        content.setNonStrokingColor(Color.decode(LABELS_COLOR));
        drawCenterText(content, fonts.getBoldFont(), 12, messages.getString("reporting.pdf.summary.page.issues.by.severity.title"), 102, 325);
        drawCenterText(content, fonts.getBoldFont(), 12, messages.getString("reporting.pdf.breakdown.coverage.label"), 295, 325);
        drawCenterText(content, fonts.getBoldFont(), 12, messages.getString("reporting.pdf.breakdown.duplications.label"), 488, 325);
        drawCenterText(content, fonts.getBoldFont(), 9, messages.getString("odt.metric.tests.name"), 295, 200);
        drawCenterText(content, fonts.getBoldFont(), 9, messages.getString("odt.metric.duplicated_blocks.description"), 488, 200);
        drawRectangle(content, 230, 112, 132, 44, Color.decode(RECTANGLE_COLOR_YELLOW));
        drawRectangle(content, 424, 112, 132, 44, Color.decode(RECTANGLE_COLOR_YELLOW));
        content.setNonStrokingColor(Color.decode(LABELS_COLOR));
        drawCenterText(content, fonts.getBoldFont(), 7, messages.getString("property.zalrolinReport.pdf.new.coverage"), 295, 148);
        drawCenterText(content, fonts.getBoldFont(), 7, messages.getString("reporting.pdf.report.new.code.duplicated"), 488, 148);

//		Draw severity lines

        for (int i = 0; i < 135; i++) {
            // Each severity track is 135 discs of radius 8 placed 1 point apart, which gives a
            // rounded bar from x 27 to x 177. The rows are 30 points apart, from y 260 down to
            // 140.
            drawEmptySeverityCircle(content, 35 + i, 260, 8, "BLOCKER");
            drawEmptySeverityCircle(content, 35 + i, 230, 8, "CRITICAL");
            drawEmptySeverityCircle(content, 35 + i, 200, 8, "MAJOR");
            drawEmptySeverityCircle(content, 35 + i, 170, 8, "MINOR");
            drawEmptySeverityCircle(content, 35 + i, 140, 8, "INFO");
        }

        // The severity icons are drawn after the bars so that they sit on top of the bars' left
        // ends.
        drawIcon(content, severityIconMap.get("BLOCKER"), 30, 255, 10, 10);

        drawIcon(content, severityIconMap.get("CRITICAL"), 30, 225, 10, 10);

        drawIcon(content, severityIconMap.get("MAJOR"), 30, 195, 10, 10);

        drawIcon(content, severityIconMap.get("MINOR"), 30, 165, 10, 10);

        drawIcon(content, severityIconMap.get("INFO"), 30, 135, 10, 10);

//		Draw types lines
        drawIcon(content, iconIssueTypeMap.get("BUG"), 63, 280, 11, 11);
        drawIcon(content, iconIssueTypeMap.get("VULNERABILITY"), 107, 280, 11, 11);
        drawIcon(content, iconIssueTypeMap.get("CODE_SMELL"), 153, 280, 11, 11);

//		Legend
        content.setNonStrokingColor(Color.decode(LEGEND_LINE_SEPARATOR_COLOR));

        // 270 discs placed 0.5 apart draw a horizontal rule 135 points long at y 120, starting at
        // x 35. The next loop draws a vertical rule 40 points long at x 105, running down from y
        // 110.
        float x1 = 35;
        for (int i = 0; i < 270; i++) {
            generateOval(content, x1, 120, 0.8f);
            x1 = x1 + 0.5f;
        }

        float y = 110.0f;

        for (int i = 0; i < 80; i++) {
            generateOval(content, 105f, y, 0.8f);
            y = y - 0.5f;
        }

        // Legend icons and text need black, because the last color set was the separator gray.
        content.setNonStrokingColor(Color.BLACK);

        drawIcon(content, severityIconMap.get("BLOCKER"), 50, 103, 7, 7);
        drawIcon(content, severityIconMap.get("CRITICAL"), 50, 93, 7, 7);
        drawIcon(content, severityIconMap.get("MAJOR"), 50, 83, 7, 7);
        drawIcon(content, severityIconMap.get("MINOR"), 50, 73, 7, 7);
        drawIcon(content, severityIconMap.get("INFO"), 50, 63, 7, 7);

        drawText(content, fonts.getRegularFont(), 7, messages.getString("reporting.pdf.breakdown.severity.blocker"), 60, 104);
        drawText(content, fonts.getRegularFont(), 7, messages.getString("reporting.pdf.breakdown.severity.critical"), 60, 94);
        drawText(content, fonts.getRegularFont(), 7, messages.getString("reporting.pdf.breakdown.severity.major"), 60, 84);
        drawText(content, fonts.getRegularFont(), 7, messages.getString("reporting.pdf.breakdown.severity.minor"), 60, 74);
        drawText(content, fonts.getRegularFont(), 7, messages.getString("reporting.pdf.breakdown.severity.info"), 60, 64);


        drawIcon(content, iconIssueTypeMap.get("BUG"), 113, 102, 8, 7);
        drawIcon(content, iconIssueTypeMap.get("VULNERABILITY"), 113, 92, 7, 7);
        drawIcon(content, iconIssueTypeMap.get("CODE_SMELL"), 113, 82, 7, 7);

        drawText(content, fonts.getRegularFont(), 7, "Bug", 123, 103);
        drawText(content, fonts.getRegularFont(), 7, messages.getString("reporting.pdf.breakdown.rule.vulnerability.header"), 123, 93);
        drawText(content, fonts.getRegularFont(), 7, "Code Smell", 123, 83);

        // The white footer band goes down just before the footer image and page number, which are
        // drawn on top of it.
        drawRectangle(content, 19, 8, 554, 31, Color.WHITE);

        int scaledWidth = params.getScaledWidth();
        int scaledHeight = params.getScaledHeight();

        generateFooter(content, params.getFooterImage(), scaledWidth, scaledHeight);
        generatePageNumber(content, fonts, currentPageNumber);
    }

    /**
     * The page number is centered on x 555 with its top near y 33, inside the footer band at y 8
     * to 39.
     */
    private static void generatePageNumber(PDPageContentStream content, Fonts fonts, int currentPageNumber) throws IOException {
        content.setNonStrokingColor(Color.BLACK);
        drawCenterText(content, fonts.getRegularFont(), 10, Integer.toString(currentPageNumber), 555, 33);
    }

    /**
     * Draws footer image
     *
     * @param content      Current page content
     * @param image        Image to be rendered in page
     * @param scaledWidth  Image width scaled
     * @param scaledHeight Image height scaled
     */
    private static void generateFooter(PDPageContentStream content, PDImageXObject image, int scaledWidth, int scaledHeight) {
        // Centers the image on x 297, so a scaledWidth of 200 puts the left edge at 197; the
        // bottom sits at y 10. Draw errors are logged, not thrown.
        try {
            content.drawImage(image, 297 - (scaledWidth / 2f), 10, scaledWidth, scaledHeight);
        } catch (IOException e) {
            LOGGER.error("Unable to draw image in PDF", e);
        }
    }

    public static void generateLabelsBreakdown(PDPageContentStream content, Fonts fonts, ResourceBundle messages) throws IOException {
        // Column headings for the simple page: severity and issue count are centered at y 678, and
        // rule and type are left-aligned at y 670. Black is restored at the end.
        content.setNonStrokingColor(Color.decode(LABELS_COLOR));

        drawCenterText(content, fonts.getRegularFont(), 6, messages.getString(SEVERITY_LABEL_I18N_KEY), 67, 678);
        drawText(content, fonts.getRegularFont(), 6, messages.getString(RULE_LABEL_I18N_KEY), 85, 670);
        drawText(content, fonts.getRegularFont(), 6, messages.getString("reporting.pdf.breakdown.type.label"), 464, 670);
        drawCenterText(content, fonts.getRegularFont(), 6, "# " + messages.getString(ISSUE_LABEL_I18N_KEY), 530, 678);
        content.setNonStrokingColor(Color.BLACK);
    }

    public static void generateBreakdownHeader(PDPageContentStream content, Fonts fonts, ResourceBundle messages) throws IOException {
        // Bold headings at size 9: the rule heading is left-aligned at y 703, and the language and
        // issue count headings are centered at y 714.
        content.setNonStrokingColor(Color.decode(LABELS_COLOR));
        drawText(content, fonts.getBoldFont(), 9, messages.getString(RULE_LABEL_I18N_KEY), 53, 703);
        drawCenterText(content, fonts.getBoldFont(), 9, messages.getString(LANGUAGE_LABEL_I18N_KEY), 454, 714);
        drawCenterText(content, fonts.getBoldFont(), 9, messages.getString(ISSUE_LABEL_I18N_KEY), 529, 714);
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Puts the trial watermark page over every page of the document, for trial licences only.
     */
    public static void generateLicenseWaterMark(PDDocument doc, Locale locale, boolean trialLicense) {
        // Does nothing unless trialLicense is true. The Spanish template is chosen only when the
        // locale language is exactly "es"; any other language gets the English one.
        if (trialLicense) {
            String licenseTemplate = "es".equals(locale.getLanguage())
                    ? "/static/templates/trial-watermark_es.pdf"
                    : "/static/templates/trial-watermark_en.pdf";
            // Both resources close when the block ends, after overlayDocuments has finished with
            // the watermark. The template stream is read from the classpath relative to this
            // class.
            try (Overlay overlayPDF = new Overlay();
                 PDDocument watermarkDoc = PDDocument.load(PdfUtils.class.getResourceAsStream(licenseTemplate))) {
                // Overlay page numbers start at 1, so page index i gets key i + 1. Every page maps
                // to the same single watermark document, and a document with no pages gets an
                // empty map.
                Map<Integer, PDDocument> layers = new HashMap<>();
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    layers.put(i + 1, watermarkDoc);
                }
                overlayPDF.setInputPDF(doc);
                // FOREGROUND places the watermark above the page content rather than behind it.
                overlayPDF.setOverlayPosition(Overlay.Position.FOREGROUND);
                overlayPDF.overlayDocuments(layers);
            } catch (IOException e) {
                // On failure the document stays without a watermark, and the error is only logged.
                LOGGER.error("Unable to generate trial watermark in PDF", e);
            }
        }
    }

    /**
     * Draws the SonarQube version at the bottom left of the page footer.
     */
    public static void drawSonarQubeVersion(PDPageContentStream content, PDDocument document, String sonarQubeVersion) throws IOException {
        content.setNonStrokingColor(Color.decode(LABEL_GRAY_COLOR));
        // Uses the standard Helvetica font through drawProjectNameText, so a version string with
        // characters that Helvetica cannot encode is drawn as an image.
        drawProjectNameText(content, document, PDType1Font.HELVETICA, 6, "SonarQube " + sonarQubeVersion, 28, 26);
        content.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Draws the date the report was made, under the SonarQube version in the page footer.
     */
    public static void drawReportCreationDateToFooter(PDPageContentStream content, PDDocument document, ResourceBundle messages) throws IOException {
        // The date is the time of this call, formatted in MEDIUM style for the bundle's locale,
        // and is placed 9 points below the version line.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM, messages.getLocale()).format(new Date());
        content.setNonStrokingColor(Color.decode(LABEL_GRAY_COLOR));
        drawProjectNameText(content, document, PDType1Font.HELVETICA, 6, messages.getString("reporting.pdf.footer.creation.date") + " " + date, 28, 17);
        content.setNonStrokingColor(Color.BLACK);
    }
}
