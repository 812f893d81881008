/*
 * Draws the parts of a PDF security report with PDFBox. Low-level helpers place text
 * (left-aligned, centred or right-aligned), filled rectangles, Bézier rating circles and images
 * onto a caller's PDPageContentStream. Higher-level writers build headers, project-info blocks,
 * footers and breakdown tables from those helpers at fixed coordinates. The content stream is
 * shared state: its fill colour and font carry over between calls, so many writers reset the fill
 * to black after drawing grey or coloured content. Fonts and images are loaded from the classpath
 * on each call and embedded into the PDDocument passed in. The page background must be drawn
 * before the rest, and project labels before their values.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.sonar.plugins.security.model.ReportParams;
import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.SecurityIssueType;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.security.model.owasp.OwaspRule;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.sonar.api.SonarEdition;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;

/**
 * Holds only static members. Coordinates are PDF points with the origin at the bottom-left, so a
 * growing row index moves content down the page.
 */
public class PdfUtils {

    private static final Logger LOG = Loggers.get(PdfUtils.class);

    /**
     * Grey fill used for captions and footer lines; the writers that use it switch back to black
     * afterwards.
     */
    public static final String LABELS_COLOR = "#807D78";
    /**
     * Lengths passed to StringUtils.abbreviate for the project name, branch or pull request, and
     * version values; longer values are cut to that many characters, ending in "...".
     */
    public static final int MAX_PROJECT_NAME_WIDTH = 60;
    public static final int MAX_BRANCH_NAME_WIDTH = 15;
    public static final int MAX_VERSION_NAME_WIDTH = 15;

    /**
     * Tallest the header logo is drawn, in points; drawHeaderLogo scales taller images down and
     * keeps their aspect ratio.
     */
    public static final Integer MAX_HEADER_LOGO_HEIGHT = 25;

    /**
     * Tallest the footer image is drawn, in points; drawFooterImage scales taller images down and
     * keeps their aspect ratio.
     */
    public static final Integer MAX_FOOTER_LOGO_HEIGHT = 35;

    public static final int MAX_CWE_RULE_NAME_LENGTH = 75;
    /**
     * Bundle key of a format pattern that writeCWEHeader fills with String.format and the scope
     * title.
     */
    public static final String SECURITY_TITLE_CWE_YEAR_L10N_KEY = "zalrolin.security.title.cwe.year";
    /**
     * Fill colour that setPageBackground paints over the whole media box.
     */
    public static final String PAGE_BACKGROUND_COLOR = "#f7f7f7";
    /**
     * Used both as the cut-off for rule names in breakdown rows and as the line length when
     * wrapping OWASP descriptions.
     */
    private static final int MAX_OWASP_DESCRIPTION_TEXT_LENGTH = 80;
    /**
     * Drawn in place of row 16 of a breakdown table to show there are more entries than the table
     * lists.
     */
    public static final String DOTS_LINE = "... ... ...";
    /**
     * Log templates; the {} placeholder takes the text or exception message being reported.
     */
    private static final String UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE = "Unable to draw text in pdf: {}";
    private static final String UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE = "Unable to draw text due to font support: {}";
    private static final String ERROR_CLOSING_CONTENT_STREAM_LOG_MESSAGE = "Unable to end text in content stream! PDF generation may be wrong!";
    private static final String UNABLE_TO_DRAW_ICON_IN_PDF_ERROR_LOG_MESSAGE = "Unable to draw icon in PDF";

    /**
     * Private, so the class is used only through its static methods.
     */
    private PdfUtils() {
    }

    /**
     * Each call embeds a fresh copy of the bundled font into the given document, and the result
     * belongs to that document.
     */
    public static PDType0Font getRegularFont(PDDocument document) throws IOException {
        return getFont(document, "/static/fonts/Roboto-Regular.ttf");
    }

    public static PDType0Font getLightFont(PDDocument document) throws IOException {
        return getFont(document, "/static/fonts/Roboto-Light.ttf");
    }

    public static PDType0Font getBoldFont(PDDocument document) throws IOException {
        return getFont(document, "/static/fonts/Roboto-Bold.ttf");
    }

    /**
     * Loads a TrueType file from the classpath with PDType0Font.load, which embeds it into
     * document so that text drawn with it displays in any viewer.
     */
    public static PDType0Font getFont(PDDocument document, String path) throws IOException {
        return PDType0Font.load(document, PdfUtils.class.getResourceAsStream(path));
    }

    /**
     * Draws a filled circle in the rating's colour with the rating letter centred on it in white;
     * a null rating draws nothing. The font size is 5/4 of the radius with integer division, e.g.
     * radius 10 gives 12 and radius 6 gives 7.
     */
    public static void drawRatingCircle(PDPageContentStream pageContentStream, int centreX, int centreY, int radius, String rating,
            PDFont font) throws IOException {
        if (rating != null) {
            int fontSize = (radius * 5) / 4;
            drawEmptyRatingCircle(pageContentStream, centreX, centreY, radius, rating);
            pageContentStream.setFont(font, fontSize);
            pageContentStream.setNonStrokingColor(Color.WHITE);
            // drawCenterText lowers its y by the font box height, and adding fontSize here offsets
            // that drop so the letter sits around the circle centre rather than below it.
            drawCenterText(pageContentStream, font, fontSize, rating, centreX, centreY + fontSize);
            // Restores the black fill so later text on the shared stream is not drawn in white.
            pageContentStream.setNonStrokingColor(Color.BLACK);
        }
    }

    /**
     * Same drawing as the int overload, for float centre coordinates.
     */
    public static void drawRatingCircle(PDPageContentStream pageContentStream, float centreX, float centreY, int radius, String rating,
            PDFont font) throws IOException {
        if (rating != null) {
            int fontSize = (radius * 5) / 4;
            drawEmptyRatingCircle(pageContentStream, centreX, centreY, radius, rating);
            pageContentStream.setFont(font, fontSize);
            pageContentStream.setNonStrokingColor(Color.WHITE);
            drawCenterText(pageContentStream, font, fontSize, rating, centreX, centreY + fontSize);
            pageContentStream.setNonStrokingColor(Color.BLACK);
        }
    }

    /**
     * Builds a closed circle from four cubic Bézier curves, one per quadrant, going left, top,
     * right, bottom and back to left. It fills the circle with the rating colour and then resets
     * the fill to black.
     */
    public static void drawEmptyRatingCircle(PDPageContentStream pageContentStream, int centreX, int centreY, int radius,
            String rating) throws IOException {
        // Standard factor for placing Bézier control points so that one curve closely follows a
        // quarter circle. Each control point sits 0.5522848 × radius from its end point along the
        // tangent, e.g. 5.52 points for radius 10.
        final float constant = 0.5522848f;

        // The fill colour must be current when fill() runs; setting it before the path is built
        // keeps path construction and colour apart.
        setRatingFontColor(pageContentStream, rating);

        pageContentStream.moveTo(centreX - radius, centreY);
        pageContentStream.curveTo(centreX - radius, centreY + constant * radius, centreX - constant * radius, centreY + radius, centreX,
                centreY + radius);
        pageContentStream.curveTo(centreX + constant * radius, centreY + radius, centreX + radius, centreY + constant * radius,
                centreX + radius, centreY);
        pageContentStream.curveTo(centreX + radius, centreY - constant * radius, centreX + constant * radius, centreY - radius, centreX,
                centreY - radius);
        pageContentStream.curveTo(centreX - constant * radius, centreY - radius, centreX - radius, centreY - constant * radius,
                centreX - radius, centreY);

        // Fills the closed path without stroking an outline, so no border is drawn.
        pageContentStream.fill();

        pageContentStream.setNonStrokingColor(Color.BLACK);
    }

    public static void drawEmptyRatingCircle(PDPageContentStream pageContentStream, float centreX, float centreY, int radius,
            String rating) throws IOException {
        final float constant = 0.5522848f;

        setRatingFontColor(pageContentStream, rating);

        pageContentStream.moveTo(centreX - radius, centreY);
        pageContentStream.curveTo(centreX - radius, centreY + constant * radius, centreX - constant * radius, centreY + radius, centreX,
                centreY + radius);
        pageContentStream.curveTo(centreX + constant * radius, centreY + radius, centreX + radius, centreY + constant * radius,
                centreX + radius, centreY);
        pageContentStream.curveTo(centreX + radius, centreY - constant * radius, centreX + constant * radius, centreY - radius, centreX,
                centreY - radius);
        pageContentStream.curveTo(centreX - constant * radius, centreY - radius, centreX - radius, centreY - constant * radius,
                centreX - radius, centreY);

        pageContentStream.fill();

        pageContentStream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Maps the uppercase letters A to E to five fixed RGB fill colours; any other string,
     * including lowercase letters, gives black. A null rating would make the String switch throw
     * NullPointerException, which the drawRatingCircle overloads avoid by checking first.
     */
    private static void setRatingFontColor(PDPageContentStream pageContentStream, String rating) throws IOException {
        switch (rating) {
        case "A":
            pageContentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
            break;
        case "B":
            pageContentStream.setNonStrokingColor(0.71484375f, 0.8203125f, 0.2734375f);
            break;
        case "C":
            pageContentStream.setNonStrokingColor(0.890625f, 0.7421875f, 0.2578125f);
            break;
        case "D":
            pageContentStream.setNonStrokingColor(0.875f, 0.5078125f, 0.2265625f);
            break;
        case "E":
            pageContentStream.setNonStrokingColor(0.859375f, 0.1875f, 0.16796875f);
            break;
        default:
            pageContentStream.setNonStrokingColor(Color.BLACK);
            break;
        }
    }

    /**
     * Centres text on centreX. PDFBox gives widths in thousandths of the text size, so
     * width/1000*fontSize is in points: a string 1200 units wide at size 8 is 9.6 points wide and
     * starts 4.8 points left of centreX. The baseline goes one font-box height below centreY, so
     * centreY marks roughly the top of the text. Null text draws nothing.
     */
    public static void drawCenterText(PDPageContentStream pageContentStream, PDFont font, int fontSize, String text, int centreX, int centreY)
            throws IOException {
        if (text != null) {
            float textWidth = font.getStringWidth(text) / 1000 * fontSize;
            // Uses the font's whole bounding-box height, not the height of the actual glyphs, so
            // the drop is the same for every string in a given font and size.
            float textHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;

            float startX = centreX - (textWidth / 2);
            float startY = centreY - textHeight;

            pageContentStream.beginText();
            pageContentStream.setFont(font, fontSize);
            pageContentStream.newLineAtOffset(startX, startY);
            pageContentStream.showText(text);
            pageContentStream.endText();
        }
    }

    /**
     * Centres horizontally like drawCenterText but uses centreY directly as the baseline, with no
     * height adjustment.
     */
    public static void drawBreakdownValue(PDPageContentStream pageContentStream, PDFont font, int fontSize, String text, int centreX,
            int centreY) throws IOException {
        if (text != null) {
            float textWidth = font.getStringWidth(text) / 1000 * fontSize;
            float startX = centreX - (textWidth / 2);
            pageContentStream.beginText();
            pageContentStream.setFont(font, fontSize);
            pageContentStream.newLineAtOffset(startX, centreY);
            pageContentStream.showText(text);
            pageContentStream.endText();
        }
    }

    /**
     * Float-coordinate form of the int drawCenterText, with the same centring and font-box drop.
     */
    public static void drawCenterText(PDPageContentStream pageContentStream, PDFont font, int fontSize, String text, float centreX, float centreY)
            throws IOException {
        if (text != null) {
            float textWidth = font.getStringWidth(text) / 1000 * fontSize;
            float textHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;

            float startX = centreX - (textWidth / 2);
            float startY = centreY - textHeight;

            pageContentStream.beginText();
            pageContentStream.setFont(font, fontSize);
            pageContentStream.newLineAtOffset(startX, startY);
            pageContentStream.showText(text);
            pageContentStream.endText();
        }
    }

    /**
     * Left-aligned text with its baseline at (startX, startY); null text draws nothing, and the
     * text object is ended once the text is shown.
     */
    public static void drawText(PDPageContentStream pageContentStream, PDFont font, int fontSize, String text, int startX, int startY) throws IOException {
        if (text != null) {
            prepareContentStreamToWriteText(pageContentStream, font, fontSize, startX, startY);
            pageContentStream.showText(text);
            pageContentStream.endText();
        }
    }

    /**
     * Fills a rectangle whose lower-left corner is (startX, startY). The fill stays set to color
     * afterwards, so callers set the fill again before drawing text.
     */
    public static void drawRectangle(PDPageContentStream pageContentStream, int startX, int startY, int width, int height, Color color)
            throws IOException {
        pageContentStream.setNonStrokingColor(color);
        pageContentStream.addRect(startX, startY, width, height);
        pageContentStream.fill();
    }

    /**
     * Draws an image stretched to width × height points. A null image is skipped, and a drawing
     * failure is logged rather than thrown, so one missing icon does not stop the page.
     */
    public static void drawIcon(PDPageContentStream pageContentStream, PDImageXObject pdImageXObject, int startX, int startY, int width, int height) {
        try {
            if (pdImageXObject != null) {
                pageContentStream.drawImage(pdImageXObject, startX, startY, width, height);
            }
        } catch (IOException ioe) {
            LOG.error(UNABLE_TO_DRAW_ICON_IN_PDF_ERROR_LOG_MESSAGE, ioe);
        }
    }

    /**
     * Encodes the image as PNG in memory and hands the bytes to PDFBox, which creates an image
     * object in document under the given name.
     */
    public static PDImageXObject generatePDImage(PDDocument document, BufferedImage bufferedImage, String name) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "PNG", baos);
        baos.flush();
        byte[] imageInByte = baos.toByteArray();
        baos.close();
        return PDImageXObject.createFromByteArray(document, imageInByte, name);
    }

    /**
     * Reads a classpath image; try-with-resources closes the stream after decoding. ImageIO.read
     * returns null when no reader recognises the format.
     */
    public static BufferedImage readResourceImage(String path) throws IOException {
        try (InputStream inputStream = PdfUtils.class.getResourceAsStream(path)) {
            return ImageIO.read(inputStream);
        }
    }

    /**
     * Keys are lowercase severity names plus "multiple" and "none", matching the lowercased
     * severities the breakdown writers look up. If an image fails to load, the IOException is
     * logged and the map holds only the icons loaded before the failure; lookups for the rest
     * return null, and drawIcon skips them.
     */
    public static Map<String, PDImageXObject> loadSeverityIcons(PDDocument document) {
        Map<String, PDImageXObject> severityIconsImages = new HashMap<>();
        try {
            severityIconsImages.put("blocker",
                    PdfUtils.generatePDImage(document, readResourceImage("/static/images/severity-blocker.png"), "icon-blocker"));
            severityIconsImages.put("critical",
                    PdfUtils.generatePDImage(document, readResourceImage("/static/images/severity-critical.png"), "icon-critical"));
            severityIconsImages.put("major",
                    PdfUtils.generatePDImage(document, readResourceImage("/static/images/severity-major.png"), "icon-major"));
            severityIconsImages.put("minor",
                    PdfUtils.generatePDImage(document, readResourceImage("/static/images/severity-minor.png"), "icon-minor"));
            severityIconsImages.put("info", PdfUtils.generatePDImage(document, readResourceImage("/static/images/severity-info.png"), "icon-info"));
            severityIconsImages.put("multiple",
                    PdfUtils.generatePDImage(document, readResourceImage("/static/images/severity-multiple.png"), "icon-multiple"));
            severityIconsImages.put("none", PdfUtils.generatePDImage(document, readResourceImage("/static/images/severity-none.png"), "icon-none"));
        } catch (IOException e) {
            LOG.warn("Unable to load severity icons: {}", e.getMessage());
        }
        return severityIconsImages;
    }

    /**
     * Centres the footer image on x = 297, the same centre x used for the "none" messages of the
     * breakdown tables, with its bottom 10 points above the page bottom. For example, an image 150
     * wide starts at x 222. A failure is logged, not thrown.
     */
    public static void generateFooter(PDPageContentStream contentStream, PDImageXObject footerImage, int imageWidth, int imageHeight) {
        try {
            contentStream.drawImage(footerImage, 297 - (imageWidth / 2f), 10f, imageWidth, imageHeight);
        } catch (IOException ioe) {
            LOG.error("Unable to draw image in PDF", ioe);
        }
    }

    /**
     * Grey 9-point label at a fixed header position; the fill returns to black afterwards.
     */
    public static void writeVersionLabel(PDPageContentStream pageContentStream, PDFont pdType0Font, String text)
            throws IOException {
        pageContentStream.setNonStrokingColor(Color.decode(LABELS_COLOR));
        drawText(pageContentStream, pdType0Font, 9, text, 350, 756);
        pageContentStream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Draws up to 16 OWASP hotspot rows, each distanceBetweenRows lower than the last, starting at
     * y 295: severity icon at x 63, rule name at x 107, centred category and hotspot count at x
     * 445 and 510. The centred columns use y 306, 11 higher, because drawCenterText subtracts the
     * font box height. With distanceBetweenRows 12, row 2 draws its name at y 271. An empty list
     * shows the localized no-hotspots message in bold green instead.
     */
    public static void writeOwaspHotspotsBreakdown(PDDocument document, PDPageContentStream pageContentStream, ResourceBundle resourceBundle,
            List<OwaspRule> owaspRules, int distanceBetweenRows, Locale locale) throws IOException {
        pageContentStream.setNonStrokingColor(Color.BLACK);
        for (int i = 0; i < owaspRules.size(); i++) {
            // Index 16 is the seventeenth entry. The dots line takes that row and the loop stops,
            // so at most 16 rules are listed however long the list is.
            if (i == 16) {
                drawText(pageContentStream, getRegularFont(document), 8, DOTS_LINE, 107, 295 - i * distanceBetweenRows);
                break;
            } else {
                Map<String, PDImageXObject> severityIconsImages = loadSeverityIcons(document);
                OwaspRule owaspRule = owaspRules.get(i);
                // Severity is lowercased to match the icon map keys; a severity with no matching
                // key finds no icon, and that row is drawn without one.
                drawIcon(pageContentStream, severityIconsImages.get(owaspRule.getSeverity().toLowerCase()), 63, 294 - i * distanceBetweenRows, 8, 8);

                String ruleName = owaspRule.getRuleName();
                // Names longer than 80 characters keep their first 80 and gain "...", e.g. a
                // 95-character name is drawn as 83 characters.
                if (ruleName.length() > MAX_OWASP_DESCRIPTION_TEXT_LENGTH) {
                    ruleName = ruleName.substring(0, MAX_OWASP_DESCRIPTION_TEXT_LENGTH) + "...";
                }
                drawText(pageContentStream, getRegularFont(document), 8, ruleName, 107, 295 - i * distanceBetweenRows);
                String category = owaspRule.getCategories();
                drawCenterText(pageContentStream, getRegularFont(document), 8, category, 445, 306 - i * distanceBetweenRows);
                // Hotspot counts go through FormatUtils.getNumber(locale), unlike the issue counts
                // of the other tables, which use String.valueOf.
                drawCenterText(pageContentStream, getRegularFont(document), 8, FormatUtils.getNumber(locale).format(owaspRule.getHotspots()), 510,
                        306 - i * distanceBetweenRows);
            }
        }
        // Checked after the loop. The message sits at (297, 214), in the space the rows would
        // fill, and uses the same green as rating A's fill.
        if (owaspRules.isEmpty()) {
            pageContentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
            drawCenterText(pageContentStream, PdfUtils.getBoldFont(document), 14, resourceBundle.getString("zalrolin.security.pdf.hotspots.none"), 297,
                    214);
        }
    }

    /**
     * Same layout as writeOwaspHotspotsBreakdown for SecurityIssue rows. The category column is
     * built by getCategoriesForBreakdown from the issue type, and the count is printed with
     * String.valueOf.
     */
    public static void writeHotspotsBreakdown(PDDocument document, PDPageContentStream pageContentStream, ResourceBundle resourceBundle,
            List<SecurityIssue> securityIssues, int distanceBetweenRows, SecurityIssueType securityIssueType) throws IOException {
        pageContentStream.setNonStrokingColor(Color.BLACK);
        for (int i = 0; i < securityIssues.size(); i++) {
            if (i == 16) {
                drawText(pageContentStream, getRegularFont(document), 8, DOTS_LINE, 107, 295 - i * distanceBetweenRows);
                break;
            } else {
                Map<String, PDImageXObject> severityIconsImages = loadSeverityIcons(document);
                SecurityIssue securityIssue = securityIssues.get(i);
                drawIcon(pageContentStream, severityIconsImages.get(securityIssue.getSeverity().toLowerCase()), 63, 294 - i * distanceBetweenRows, 8, 8);

                String ruleName = securityIssue.getRuleName();
                if (ruleName.length() > MAX_OWASP_DESCRIPTION_TEXT_LENGTH) {
                    ruleName = ruleName.substring(0, MAX_OWASP_DESCRIPTION_TEXT_LENGTH) + "...";
                }

                drawText(pageContentStream, getRegularFont(document), 8, ruleName, 107, 295 - i * distanceBetweenRows);

                List<String> categories = securityIssue.getCategories();
                // For CWE issues the label looks like "CWE-20 CWE-22 "; the trailing space counts
                // in the width used for centring.
                String categoryLabel = getCategoriesForBreakdown(securityIssueType, categories);
                drawCenterText(pageContentStream, getRegularFont(document), 8, categoryLabel, 445, 306 - i * distanceBetweenRows);
                drawCenterText(pageContentStream, getRegularFont(document), 8, String.valueOf(securityIssue.getCount()), 510, 306 - i * distanceBetweenRows);
            }
        }

        if (securityIssues.isEmpty()) {
            pageContentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
            drawCenterText(pageContentStream, PdfUtils.getBoldFont(document), 14, resourceBundle.getString("zalrolin.security.pdf.hotspots.none"), 297,
                    214);
        }
    }

    /**
     * Vulnerability table: same row logic as the hotspot tables but higher on the page, with the
     * name baseline at 640, centred columns at 651 and the icon at 639. An empty list shows the
     * localized no-vulnerabilities message at (297, 561).
     */
    public static void writeVulnerabilitiesBreakdown(PDDocument document, PDPageContentStream pageContentStream, ResourceBundle resourceBundle,
            List<SecurityIssue> securityIssues, int distanceBetweenRows, SecurityIssueType securityIssueType) throws IOException {
        pageContentStream.setNonStrokingColor(Color.BLACK);
        for (int i = 0; i < securityIssues.size(); i++) {
            // The seventeenth entry becomes the dots line, capping the table at 16 listed rows.
            if (i == 16) {
                drawText(pageContentStream, getRegularFont(document), 8, DOTS_LINE, 107, 640 - i * distanceBetweenRows);
                break;
            } else {
                Map<String, PDImageXObject> severityIconsImages = loadSeverityIcons(document);
                SecurityIssue securityIssue = securityIssues.get(i);
                drawIcon(pageContentStream, severityIconsImages.get(securityIssue.getSeverity().toLowerCase()), 63, 639 - i * distanceBetweenRows, 8, 8);

                String ruleName = securityIssue.getRuleName();
                if (ruleName.length() > MAX_OWASP_DESCRIPTION_TEXT_LENGTH) {
                    ruleName = ruleName.substring(0, MAX_OWASP_DESCRIPTION_TEXT_LENGTH) + "...";
                }

                drawText(pageContentStream, getRegularFont(document), 8, ruleName, 107, 640 - i * distanceBetweenRows);

                List<String> categories = securityIssue.getCategories();
                String categoryLabel = getCategoriesForBreakdown(securityIssueType, categories);
                drawCenterText(pageContentStream, getRegularFont(document), 8, categoryLabel, 445, 651 - i * distanceBetweenRows);
                drawCenterText(pageContentStream, getRegularFont(document), 8, String.valueOf(securityIssue.getCount()), 510, 651 - i * distanceBetweenRows);
            }
        }

        if (securityIssues.isEmpty()) {
            pageContentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
            drawCenterText(pageContentStream, PdfUtils.getBoldFont(document), 14, resourceBundle.getString("zalrolin.security.pdf.vulnerabilities.none"),
                    297, 561);
        }
    }

    /**
     * OWASP-rule variant of the vulnerability table. The count column shows getIssues() rather
     * than hotspots, and the category column prints the rule's category string as it is.
     */
    public static void writeOwaspVulnerabilitiesBreakdown(PDDocument document, PDPageContentStream pageContentStream, ResourceBundle resourceBundle,
            List<OwaspRule> owaspRules, int distanceBetweenRows) throws IOException {
        pageContentStream.setNonStrokingColor(Color.BLACK);
        for (int i = 0; i < owaspRules.size(); i++) {
            if (i == 16) {
                drawText(pageContentStream, getRegularFont(document), 8, DOTS_LINE, 107, 640 - i * distanceBetweenRows);
                break;
            } else {
                Map<String, PDImageXObject> severityIconsImages = loadSeverityIcons(document);
                OwaspRule owaspRule = owaspRules.get(i);
                drawIcon(pageContentStream, severityIconsImages.get(owaspRule.getSeverity().toLowerCase()), 63, 639 - i * distanceBetweenRows, 8, 8);

                String ruleName = owaspRule.getRuleName();
                if (ruleName.length() > MAX_OWASP_DESCRIPTION_TEXT_LENGTH) {
                    ruleName = ruleName.substring(0, MAX_OWASP_DESCRIPTION_TEXT_LENGTH) + "...";
                }
                drawText(pageContentStream, getRegularFont(document), 8, ruleName, 107, 640 - i * distanceBetweenRows);
                String category = owaspRule.getCategories();
                drawCenterText(pageContentStream, getRegularFont(document), 8, category, 445, 651 - i * distanceBetweenRows);
                drawCenterText(pageContentStream, getRegularFont(document), 8, String.valueOf(owaspRule.getIssues()), 510, 651 - i * distanceBetweenRows);
            }
        }

        if (owaspRules.isEmpty()) {
            pageContentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
            drawCenterText(pageContentStream, PdfUtils.getBoldFont(document), 14, resourceBundle.getString("zalrolin.security.pdf.vulnerabilities.none"),
                    297, 561);
        }
    }

    /**
     * Wraps a localized OWASP Top 10 description into at most three 7-point lines, 7 points apart,
     * going down from mainY. The key is built from the category number and year, e.g. category 3
     * gives "zalrolin.security.owasp.top10.A3.<owaspYear>.description"; a missing key makes
     * getString throw MissingResourceException.
     */
    public static void writeOwaspTop10CategoryDescription(PDPageContentStream pageContentStream, ResourceBundle resourceBundle, int categoryNumber, String owaspYear,
            PDFont pdType0Font, int mainX, int mainY) throws IOException {
        String owaspDescription = resourceBundle.getString("zalrolin.security.owasp.top10.A" + categoryNumber + "." + owaspYear + ".description");
        int yPos = mainY;
        int maxLines = 3;
        int numLines = 0;
        String[] words = owaspDescription.split(" ");
        StringBuilder lineBuilder = new StringBuilder();

        // Greedy wrapping on single spaces: a word joins the current line while the line,
        // including its trailing spaces, plus the word stays within 80 characters; otherwise the
        // current line is printed and the word starts the next one.
        for (String word : words) {
            if (numLines >= maxLines) {
                break;
            }
            // For example, a line of 76 characters plus a 4-character word gives 80 and fits; a
            // 5-character word gives 81, and the line is printed first.
            if (lineBuilder.length() + word.length() <= MAX_OWASP_DESCRIPTION_TEXT_LENGTH) {
                lineBuilder.append(word).append(" ");
            } else {
                numLines++;
                prepareContentStreamToWriteText(pageContentStream, pdType0Font, 7, mainX, yPos);
                // On the third printed line the last three characters (the trailing space and the
                // two before it) are swapped for "..." to show the text continues; the loop then
                // stops at the next word.
                if (numLines == maxLines) {
                    lineBuilder.setLength(lineBuilder.length() - 3);
                    lineBuilder.append("...");
                    pageContentStream.showText(lineBuilder.toString());
                } else {
                    pageContentStream.showText(lineBuilder.toString());
                }
                pageContentStream.endText();
                yPos -= 7;
                // The word that did not fit starts the new line, so no word is lost between lines.
                lineBuilder = new StringBuilder(word).append(" ");
            }
        }

        // Prints the leftover line only when fewer than three lines were used; after three, the
        // remaining words are dropped.
        if (numLines < maxLines) {
            prepareContentStreamToWriteText(pageContentStream, pdType0Font, 7, mainX, yPos);
            pageContentStream.showText(lineBuilder.toString());
            pageContentStream.endText();
        }
    }

    /**
     * Picks the footer image: the bundled default when the setting is empty, otherwise the image
     * at the configured URL. A malformed URL, an IIOException, or content ImageIO cannot decode
     * falls back to the bundled error image. Other I/O failures propagate to the caller.
     */
    public static BufferedImage getFooterBufferedImage(String projectKey, WsClient wsClient, SonarQubeQualifier sonarQubeQualifier) throws IOException {
        SonarQubeSettingsManager sqSettingsManager = new SonarQubeSettingsManager(wsClient);
        // Reads the logo setting through SonarQubeSettingsManager for this project key and
        // qualifier.
        String footerLogo = sqSettingsManager.get(projectKey, "zalrolinSecurity.footer_logo_url", sonarQubeQualifier);
        BufferedImage bufferedImage;
        if (footerLogo.isEmpty()) {
            LOG.debug("Loading default footer image from classpath");
            bufferedImage = readResourceImage("/static/images/zalrolin.png");
        } else {
            LOG.debug("Loading footer image URL from settings: {}", footerLogo);
            try {
                bufferedImage = ImageIO.read(new URL(footerLogo));
            } catch (IIOException | MalformedURLException e) {
                LOG.error("Error loading custom footer image: {}", footerLogo);
                LOG.error("Error: {}", e.getMessage());
                LOG.debug("Loading footer error image from classpath");
                bufferedImage = readResourceImage("/static/images/footer-error.png");
            }
        }
        // ImageIO.read returns null rather than throwing when no reader handles the data, so this
        // second check covers the case where nothing was decoded.
        if (bufferedImage == null) {
            LOG.error("Error loading custom footer image: {}", footerLogo);
            LOG.debug("Loading footer error image from classpath");
            bufferedImage = readResourceImage("/static/images/footer-error.png");
        }
        return bufferedImage;
    }

    /**
     * Footer line with the server version and edition, at the left of the footer band.
     */
    public static void drawSonarQubeVersion(PDPageContentStream pageContentStream, PDDocument document, String version, SonarEdition edition)
            throws IOException {
        pageContentStream.setNonStrokingColor(Color.decode(LABELS_COLOR));
        // The edition label is appended only when an edition is given, giving "SonarQube <version>
        // <label>". Helvetica is one of the standard PDF fonts, so nothing is embedded for it.
        drawText(pageContentStream, PDType1Font.HELVETICA, 7, "SonarQube " + version + (edition == null ? "" : " " + edition.getLabel()), 50, 30);
        pageContentStream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Footer line with the date the report was made, in the bundle's language, under the version.
     */
    public static void addReportCreationDateToFooter(PDPageContentStream pageContentStream, PDDocument document, ResourceBundle resourceBundle)
            throws IOException {
        // Formats the date in MEDIUM style and the time in SHORT style in the bundle's locale. It
        // is drawn through drawProjectNameText so that characters Helvetica cannot encode fall
        // back to an image of the text.
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, resourceBundle.getLocale()).format(new Date());
        pageContentStream.setNonStrokingColor(Color.decode(LABELS_COLOR));
        drawProjectNameText(pageContentStream, document, PDType1Font.HELVETICA, 7, resourceBundle.getString("zalrolin.security.pdf.creation.date.label") + " " + date, 50, 20);
        pageContentStream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Right-aligns text so it ends at rightMarginX, with the same font-box drop as drawCenterText.
     * Failures are logged, not thrown: I/O errors as errors, and any other throwable, such as a
     * character the font cannot encode, as a warning. The finally block ends the text object in
     * every case.
     */
    public static void drawRightAlignedText(PDPageContentStream pageContentStream, PDFont font, int fontSize, String text, int rightMarginX, int centreY) {
        if (text != null) {
            try {
                // beginText runs before measuring, so the finally block's endText has an open text
                // object to close even if measuring throws.
                pageContentStream.beginText();
                float textWidth = font.getStringWidth(text) / 1000 * fontSize;
                float textHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;

                float startX = rightMarginX - textWidth;
                float startY = centreY - textHeight;

                pageContentStream.setFont(font, fontSize);
                pageContentStream.newLineAtOffset(startX, startY);
                pageContentStream.showText(text);
            } catch (IOException ioException) {
                LOG.error(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, text);
                LOG.error("Exception: {}", ioException.getMessage(), ioException);
            } catch (Throwable e) {
                LOG.warn(UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE, e.getMessage());
            } finally {
                closeContent(pageContentStream);
            }
        }
    }

    /**
     * PNG-encodes the image in memory; on any failure it logs the reason and returns an empty
     * array instead of throwing.
     */
    public static byte[] getByteArrayFromBufferedImage(BufferedImage bufferedImage) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "PNG", baos);
            baos.flush();
            byte[] imageInByteArray = baos.toByteArray();
            baos.close();
            return imageInByteArray;
        } catch (Exception e) {
            LOG.error("Error getting byte array from buffered image, returning empty byte array, reason -> {}", e.getMessage());
            LOG.debug("Error getting byte array from buffered image, returning empty byte array", e);
        }
        return new byte[0];
    }

    /**
     * Draws a classpath logo with its lower-left corner at (50, 785). Images taller than 25 are
     * scaled to 25 high with proportional width; others keep their pixel size. The variable named
     * headerImageHeight holds the drawn width and headerImageWidth the drawn height, matching
     * drawIcon's width-then-height order. A 200 × 50 image is drawn 100 wide and 25 high.
     */
    public static void drawHeaderLogo(PDDocument document, PDPageContentStream pageContentStream, String logoPath, String logoName) throws IOException {
        BufferedImage headerImageBufferedImage = readResourceImage(logoPath);
        PDImageXObject headerImage = PDImageXObject.createFromByteArray(document, getByteArrayFromBufferedImage(headerImageBufferedImage), logoName);
        // Integer arithmetic truncates: width × 25 / height for a 130 × 60 image is 3250 / 60 =
        // 54.
        int headerImageHeight = (headerImageBufferedImage.getHeight() > MAX_HEADER_LOGO_HEIGHT) ? ((headerImageBufferedImage.getWidth() * MAX_HEADER_LOGO_HEIGHT) / headerImageBufferedImage.getHeight())
                : headerImageBufferedImage.getWidth();
        int headerImageWidth = (headerImageBufferedImage.getHeight() > MAX_HEADER_LOGO_HEIGHT) ? MAX_HEADER_LOGO_HEIGHT : headerImageBufferedImage.getHeight();
        drawIcon(pageContentStream, headerImage, 50, 785, headerImageHeight, headerImageWidth);
    }

    /**
     * Scales the footer image to at most 35 points high, as drawHeaderLogo does for the header,
     * and passes the results to generateFooter as width then height. A 300 × 70 image becomes 150
     * wide and 35 high, centred on x 297.
     */
    public static void drawFooterImage(String projectKey, WsClient wsClient, PDDocument document, PDPageContentStream pageContentStream, SonarQubeQualifier sonarQubeQualifier) throws IOException {
        BufferedImage footerImage = getFooterBufferedImage(projectKey, wsClient, sonarQubeQualifier);
        int footerImageHeight = (footerImage.getHeight() > MAX_FOOTER_LOGO_HEIGHT) ? ((footerImage.getWidth() * MAX_FOOTER_LOGO_HEIGHT) / footerImage.getHeight()) : footerImage.getWidth();
        int footerImageWidth = (footerImage.getHeight() > MAX_FOOTER_LOGO_HEIGHT) ? MAX_FOOTER_LOGO_HEIGHT : footerImage.getHeight();

        PDImageXObject imageFooter = generatePDImage(document, footerImage, "footer");
        PdfUtils.generateFooter(pageContentStream, imageFooter, footerImageHeight, footerImageWidth);
    }

    /**
     * CWE page header: a 500 × 2 rule at y 780, the plugin name in 8 points, and the bold title
     * right-aligned to x 549, with scopeTitle put into the bundle pattern by String.format.
     */
    public static void writeCWEHeader(PDDocument document, PDPageContentStream pageContentStream, String scopeTitle, ResourceBundle resourceBundle)
            throws IOException {
        PdfUtils.drawRectangle(pageContentStream, 50, 780, 500, 2, Color.decode("#838c4c"));
        pageContentStream.setNonStrokingColor(Color.BLACK);

        PDType0Font regularFont = PdfUtils.getRegularFont(document);
        PDType0Font boldFont = PdfUtils.getBoldFont(document);

        PdfUtils.drawText(pageContentStream, regularFont, 8, resourceBundle.getString("zalrolin.security.plugin.name"), 474, 803);

        PdfUtils.drawRightAlignedText(pageContentStream, boldFont, 14, String.format(resourceBundle.getString(SECURITY_TITLE_CWE_YEAR_L10N_KEY), scopeTitle),
                549, 805);
    }

    /**
     * OWASP page header: the same rule, the OWASP logo at (452, 785), the plugin name, and the
     * version string in 12 points at (524, 791).
     */
    public static void writeOWASPHeader(PDDocument document, PDPageContentStream pageContentStream, ResourceBundle resourceBundle, String version)
            throws IOException {
        PdfUtils.drawRectangle(pageContentStream, 50, 780, 500, 2, Color.decode("#838c4c"));
        pageContentStream.setNonStrokingColor(Color.BLACK);

        PDType0Font regularFont = PdfUtils.getRegularFont(document);

        PdfUtils.writeOWASPHeaderImage(document, pageContentStream, 452, 785);

        PdfUtils.drawText(pageContentStream, regularFont, 8, resourceBundle.getString("zalrolin.security.plugin.name"), 474, 805);

        PdfUtils.drawText(pageContentStream, regularFont, 12, version, 524, 791);

    }

    /**
     * Scales the OWASP logo to at most 20 points high, keeping its aspect ratio; as elsewhere, the
     * variable named height holds the drawn width. A 100 × 40 logo is drawn 50 × 20.
     */
    public static void writeOWASPHeaderImage(PDDocument document, PDPageContentStream pageContentStream, int logoStartX, int logoStartY)
            throws IOException {
        BufferedImage logo = readResourceImage("/static/images/owasp.png");
        int height = (logo.getHeight() > 20) ? ((logo.getWidth() * 20) / logo.getHeight()) : logo.getWidth();
        int width = Math.min(logo.getHeight(), 20);

        PDImageXObject headerImage = generatePDImage(document, logo, "owasp");
        PdfUtils.drawIcon(pageContentStream, headerImage, logoStartX, logoStartY, height, width);
    }

    /**
     * Grey bold 7-point captions for the project block. Label keys end in the qualifier's
     * toString, so each qualifier needs its own bundle entries. The branch icon at (235, 753) is
     * drawn for pull requests too; writeProjectInfoValues paints over it in that case, so labels
     * must be drawn before values.
     */
    public static void writeProjectInfoLabels(PDDocument document, PDPageContentStream pageContentStream, SonarQubeProject sonarQubeProject,
            ResourceBundle resourceBundle, boolean isPR) throws IOException {
        pageContentStream.setNonStrokingColor(Color.decode(LABELS_COLOR));

        PDType0Font boldFont = PdfUtils.getBoldFont(document);

        // Project name
        PdfUtils.drawText(pageContentStream, boldFont, 7,
                resourceBundle.getString("zalrolin.security.project.name.label." + sonarQubeProject.getSonarQubeQualifier().toString()), 50, 765);
        // Branch
        if (isPR) {
            PdfUtils.drawText(pageContentStream, boldFont, 7, resourceBundle.getString("zalrolin.security.pullRequest.name.label"), 250, 765);
        } else {
            PdfUtils.drawText(pageContentStream, boldFont, 7, resourceBundle.getString("zalrolin.security.branch.name.label"), 250, 765);
        }
        PDImageXObject iconBranch = PdfUtils.generatePDImage(document,
                readResourceImage("/static/images/branch.png"), "branch-icon");
        PdfUtils.drawIcon(pageContentStream, iconBranch, 235, 753, 12, 12);
        // Version
        PdfUtils.drawText(pageContentStream, boldFont, 7,
                resourceBundle.getString("zalrolin.security.project.version.label." + sonarQubeProject.getSonarQubeQualifier().toString()), 380, 765);
        // Last analysis
        pageContentStream.setNonStrokingColor(Color.decode(LABELS_COLOR));

        // Right-aligned to x 550, ten points above the value that writeProjectInfoValues
        // right-aligns at y 765.
        PdfUtils.drawRightAlignedText(pageContentStream, boldFont, 7, resourceBundle.getString("zalrolin.security.last.analysis.date.label"), 550,
                775);
    }

    /**
     * Draws one line of text, turning newlines into dots because showText draws a single line. An
     * I/O failure is only logged. Any other throwable, such as a character the font cannot encode,
     * triggers a fallback that draws the text as an image at the same spot, capped at fontSize
     * high. The text object is ended first, because an image cannot be placed inside a text
     * object.
     */
    public static void drawProjectNameText(PDPageContentStream pageContentStream, PDDocument document, PDFont font, int fontSize, String text, int startX,
            int startY) {
        if (text != null) {
            boolean drawTextImage = false;
            try {
                text = text.replace('\n', '.');
                prepareContentStreamToWriteText(pageContentStream, font, fontSize, startX, startY);
                pageContentStream.showText(text);
            } catch (IOException ioException) {
                LOG.error(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, text);
                LOG.debug(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, ioException.getMessage(), ioException);
            } catch (Throwable e) {
                drawTextImage = true;
                LOG.warn(UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE, e.getMessage());
            } finally {
                closeContent(pageContentStream);
                if (drawTextImage) {
                    writeTextImage(pageContentStream, document, text, startX, startY, fontSize);
                }
            }
        }
    }

    /**
     * Sets the font, opens a text object and moves to (startX, startY); the caller must show text
     * and call endText to close it.
     */
    public static void prepareContentStreamToWriteText(PDPageContentStream pageContentStream, PDFont pdType0Font, int fontSizePixel, int startX, int startY)
            throws IOException {
        pageContentStream.setFont(pdType0Font, fontSizePixel);
        pageContentStream.beginText();

        pageContentStream.newLineAtOffset(startX, startY);
    }

    /**
     * Draws text with the AWT SansSerif font into a transparent image at a large size, then places
     * it scaled to at most maxSize points high. With base 50 and scale 10 the glyphs are 500
     * pixels high, with 50 pixels of padding. The canvas allows 500 pixels per character, so
     * unused space stays transparent. "Ab" gives a 1000 × 600 image; with maxSize 7 it is drawn 11
     * wide and 7 high, two points below startY.
     */
    public static void writeTextImage(PDPageContentStream pageContentStream, PDDocument document, String text, int startX, int startY, int maxSize) {
        try {
            int scale = 10;
            int baseSize = 50;
            int scaledSize = baseSize * scale;
            int padding = baseSize;

            Font font = new Font("SansSerif", Font.PLAIN, scaledSize);
            int imageWidth = scaledSize * text.length();
            int imageHeight = scaledSize + 2 * padding;

            // A new TYPE_INT_ARGB image starts with every pixel fully transparent, so only the
            // drawn glyphs show on the page.
            BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics2D = bufferedImage.createGraphics();

            graphics2D.setFont(font);
            graphics2D.setColor(Color.BLACK);
            graphics2D.drawString(text, padding, scaledSize);

            graphics2D.dispose();

            // newHeight is the drawn width and newWidth the drawn height, passed to drawIcon in
            // that order.
            int newHeight = (bufferedImage.getHeight() > maxSize)
                    ? ((bufferedImage.getWidth() * maxSize) / bufferedImage.getHeight())
                    : bufferedImage.getWidth();
            int newWidth = Math.min(bufferedImage.getHeight(), maxSize);

            byte[] imageInByteArray = getByteArrayFromBufferedImage(bufferedImage);
            PDImageXObject headerImage = PDImageXObject.createFromByteArray(document, imageInByteArray, "text-image");
            drawIcon(pageContentStream, headerImage, startX, startY - 2, newHeight, newWidth);
        } catch (IOException e) {
            LOG.warn("Cannot create PDImageXObject from byte array to write text image, reason -> {}", e.getMessage());
            LOG.debug("Cannot create PDImageXObject from byte array to write text image", e);
        }
    }

    /**
     * Draws the values under the writeProjectInfoLabels captions in 8-point regular black.
     * Portfolios show the localized main-branch text. A pull request gets a white square over the
     * branch icon, the pull request icon and its id; otherwise the branch name is shown.
     * StringUtils.abbreviate cuts a 24-character branch to its first 12 characters plus "..."; a
     * null branch stays null, and drawText skips it.
     */
    public static void writeProjectInfoValues(PDDocument document, PDPageContentStream pageContentStream, ReportParams reportParams, boolean isPortfolio,
            String lastAnalysisDate, ResourceBundle resourceBundle) throws IOException {
        String mainBranchText = resourceBundle.getString("zalrolin.security.main.branch.text");
        pageContentStream.setNonStrokingColor(Color.BLACK);

        PDType0Font regularFont = PdfUtils.getRegularFont(document);

        SonarQubeProject sonarQubeProject = reportParams.getSonarQubeProject();
        String branch = reportParams.getBranch();
        String pullRequest = reportParams.getPullRequest();

        // Project name
        PdfUtils.drawProjectNameText(pageContentStream, document, regularFont, 8, StringUtils.abbreviate(sonarQubeProject.getName(), MAX_PROJECT_NAME_WIDTH),
                50, 755);
        // Branch
        if (isPortfolio) {
            PdfUtils.drawText(pageContentStream, regularFont, 8, StringUtils.abbreviate(mainBranchText, MAX_BRANCH_NAME_WIDTH), 250, 755);
        } else if (ParamUtils.hasValue(pullRequest)) {
            // Covers the branch icon that writeProjectInfoLabels drew at the same spot, so only
            // the pull request icon remains visible.
            PdfUtils.drawRectangle(pageContentStream, 235, 753, 12, 12, Color.white);
            pageContentStream.setNonStrokingColor(Color.BLACK);
            PDImageXObject iconBranch = PdfUtils.generatePDImage(document,
                    readResourceImage("/static/images/icon-pull-request.png"), "pull-request-icon");
            PdfUtils.drawIcon(pageContentStream, iconBranch, 235, 753, 12, 12);
            PdfUtils.drawText(pageContentStream, regularFont, 8, StringUtils.abbreviate(pullRequest, MAX_BRANCH_NAME_WIDTH), 250, 755);
        } else {
            PdfUtils.drawText(pageContentStream, regularFont, 8, StringUtils.abbreviate(branch, MAX_BRANCH_NAME_WIDTH), 250, 755);
        }
        // Version
        if (SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
            PdfUtils.drawText(pageContentStream, regularFont, 8, StringUtils.abbreviate(sonarQubeProject.getVersion(), MAX_VERSION_NAME_WIDTH), 380, 755);
        }
        // Last analysis
        PdfUtils.drawRightAlignedText(pageContentStream, regularFont, 8, lastAnalysisDate, 550, 765);
    }

    /**
     * Paints a white 555 × 190 block over the top of the page, then the header logo, the rule and
     * a fixed caption. The white block covers anything already drawn in that area, so header
     * content has to follow it.
     */
    public static void writeFirstPageHeader(PDDocument document, PDPageContentStream pageContentStream) throws IOException {
        pageContentStream.setFont(PdfUtils.getRegularFont(document), 10);

        PdfUtils.drawRectangle(pageContentStream, 20, 640, 555, 190, Color.WHITE);
        PdfUtils.drawHeaderLogo(document, pageContentStream, "/static/images/sonarqube.png", "sonarqube-logo");
        PdfUtils.drawRectangle(pageContentStream, 50, 780, 500, 2, Color.decode("#838c4c"));
        pageContentStream.setNonStrokingColor(Color.BLACK);

        PdfUtils.drawText(pageContentStream, PdfUtils.getRegularFont(document), 8, "Security Assessment", 470, 805);
    }

    /**
     * Bold 8-point variant of writeProjectInfoLabels with the branch column at x 270; the branch
     * icon at (255, 750) is drawn only when the report is not for a pull request.
     */
    public static void writeCommonHeaderLabels(ResourceBundle resourceBundle, SonarQubeProject sonarQubeProject, PDDocument document,
            PDPageContentStream pageContentStream, boolean isPR) throws IOException {
        PDType0Font boldFont = PdfUtils.getBoldFont(document);

        // Project name
        PdfUtils.drawText(pageContentStream, boldFont, 8,
                resourceBundle.getString("zalrolin.security.project.name.label." + sonarQubeProject.getSonarQubeQualifier().toString()), 50, 765);
        // Branch
        if (isPR) {
            PdfUtils.drawText(pageContentStream, boldFont, 8, resourceBundle.getString("zalrolin.security.pullRequest.name.label"), 270, 765);
        } else {
            PdfUtils.drawText(pageContentStream, boldFont, 8, resourceBundle.getString("zalrolin.security.branch.name.label"), 270, 765);

            PDImageXObject iconBranch = PdfUtils.generatePDImage(document,
                    readResourceImage("/static/images/branch.png"), "branch-icon");
            PdfUtils.drawIcon(pageContentStream, iconBranch, 255, 750, 12, 12);
        }
        // Version
        PdfUtils.drawText(pageContentStream, boldFont, 8,
                resourceBundle.getString("zalrolin.security.project.version.label." + sonarQubeProject.getSonarQubeQualifier().toString()), 380, 765);
        // Last analysis
        PdfUtils.drawRightAlignedText(pageContentStream, boldFont, 8, resourceBundle.getString("zalrolin.security.last.analysis.date.label"), 550, 775);
    }

    /**
     * Values for writeCommonHeaderLabels at y 750 (date at 760). Only the PORTFOLIO qualifier
     * takes the portfolio path and gets the localized main-branch text. A pull request gets a
     * white 12 × 15 patch, the pull request icon at (254, 747) and its id; otherwise the branch
     * name is shown. The last analysis date comes from the project itself.
     */
    public static void writeCommonHeaderValues(String branch, String pullRequest, ResourceBundle resourceBundle, SonarQubeProject sonarQubeProject,
            PDDocument document, PDPageContentStream pageContentStream) throws IOException {
        boolean isPortfolioOrApplication = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());

        PDType0Font regularFont = PdfUtils.getRegularFont(document);
        pageContentStream.setNonStrokingColor(Color.BLACK);

        // Project name
        PdfUtils.drawProjectNameText(pageContentStream, document, regularFont, 8, StringUtils.abbreviate(sonarQubeProject.getName(), MAX_PROJECT_NAME_WIDTH),
                50, 750);
        // Branch
        if (isPortfolioOrApplication) {
            PdfUtils.drawText(pageContentStream, regularFont, 8, StringUtils.abbreviate(resourceBundle.getString("zalrolin.security.main.branch.text"),
                    MAX_BRANCH_NAME_WIDTH), 270, 750);
        } else if (ParamUtils.hasValue(pullRequest)) {
            // Blanks the icon slot before the pull request icon is drawn on top.
            PdfUtils.drawRectangle(pageContentStream, 254, 747, 12, 15, Color.white);
            pageContentStream.setNonStrokingColor(Color.BLACK);
            PDImageXObject iconBranch = PdfUtils.generatePDImage(document,
                    readResourceImage("/static/images/icon-pull-request.png"), "pull-request-icon");
            PdfUtils.drawIcon(pageContentStream, iconBranch, 254, 747, 12, 12);
            PdfUtils.drawText(pageContentStream, regularFont, 8, StringUtils.abbreviate(pullRequest, MAX_BRANCH_NAME_WIDTH), 270, 750);
        } else {
            PdfUtils.drawText(pageContentStream, regularFont, 8, StringUtils.abbreviate(branch, MAX_BRANCH_NAME_WIDTH), 270, 750);
        }
        // Version
        if (SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
            PdfUtils.drawText(pageContentStream, regularFont, 8, StringUtils.abbreviate(sonarQubeProject.getVersion(), MAX_VERSION_NAME_WIDTH), 380, 750);
        }
        // Last analysis
        PdfUtils.drawRightAlignedText(pageContentStream, regularFont, 8, sonarQubeProject.getLastAnalysis(), 550, 760);

    }

    /**
     * Loads /static/images/<logoName>.png, scales it to at most 40 points high keeping its aspect
     * ratio, and draws it under the name logoName; a 120 × 80 logo is drawn 60 × 40. Unlike
     * getByteArrayFromBufferedImage, PNG encoding errors here propagate to the caller.
     */
    public static void writeBreakdownLogoImage(PDDocument document, PDPageContentStream pageContentStream, String logoName, int logoStartX, int logoStartY)
            throws IOException {
        BufferedImage logo = readResourceImage(String.format("/static/images/%s.png", logoName));
        int height = (logo.getHeight() > 40) ? ((logo.getWidth() * 40) / logo.getHeight()) : logo.getWidth();
        int width = Math.min(logo.getHeight(), 40);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(logo, "PNG", baos);
        baos.flush();
        byte[] imageInByteArray = baos.toByteArray();
        baos.close();

        PDImageXObject headerImage = PDImageXObject.createFromByteArray(document, imageInByteArray, logoName);
        PdfUtils.drawIcon(pageContentStream, headerImage, logoStartX, logoStartY, height, width);
    }

    /**
     * Fills the whole media box with the background grey, covering anything already on the stream,
     * so it belongs before all other content. The fill stays grey afterwards.
     */
    public static void setPageBackground(PDPage page, PDPageContentStream pageContentStream) throws IOException {
        pageContentStream.addRect(0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
        pageContentStream.setNonStrokingColor(Color.decode(PAGE_BACKGROUND_COLOR));
        pageContentStream.fill();
    }

    /**
     * Adds a trailing space after each category: OWASP categories as they are, CWE ids prefixed
     * "CWE-", so ["20", "22"] gives "CWE-20 CWE-22 ". Any other type, or an empty list, gives an
     * empty string.
     */
    private static String getCategoriesForBreakdown(SecurityIssueType securityIssueType, List<String> categories) {
        StringBuilder sb = new StringBuilder();
        if (SecurityIssueType.OWASP.equals(securityIssueType)) {
            for (String category : categories) {
                sb.append(category).append(" ");
            }
        } else if (SecurityIssueType.CWE.equals(securityIssueType)) {
            for (String category : categories) {
                sb.append("CWE").append("-").append(category).append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Ends the current text object and logs instead of throwing, so it can run in finally blocks
     * after a failed draw.
     */
    public static void closeContent(PDPageContentStream pageContentStream) {
        try {
            pageContentStream.endText();
        } catch (IOException e) {
            LOG.error(ERROR_CLOSING_CONTENT_STREAM_LOG_MESSAGE, e);
        }
    }

}
