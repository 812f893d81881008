/*
 * Static helpers that draw report pieces onto a PDFBox page content stream: header text and logos,
 * icons taken from URLs or images, filled rating and size circles, a coverage ring built from
 * Bezier pie slices, rectangles, and single-line, centred, right-aligned or wrapped text. Each
 * text helper opens and closes its own text object and logs failures instead of throwing. Most
 * shape helpers set a fill colour, fill the path and reset the fill to black, so callers can chain
 * calls on one stream without tracking colour state. Coordinates are PDF user-space units with the
 * origin at the bottom-left of the page. A project name that the font cannot render is drawn as an
 * image rasterised with AWT instead.
 */
package com.zalrolin.sonar.plugins.sqale.utils;

import com.zalrolin.sonar.plugins.sqale.pdf.Fonts;

import es.lornelio.api.SonarQubeProject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PdfUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PdfUtils.class);

    /**
     * Shared colours for other drawing code; LABELS_COLOR is the fill used here for header labels
     * and version labels.
     */
    public static final Color LABELS_COLOR = Color.decode("#807D78");
    public static final Color PYRAMID_BAR_COLOR = Color.decode("#cae3f2");
    public static final Color PYRAMID_BAR_FILL_COLOR = Color.decode("#4b9fd5");

    /**
     * SLF4J templates whose "{}" placeholder receives the failing text or the exception message.
     */
    private static final String UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE = "Unable to draw text in pdf: {}";
    private static final String UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE = "Unable to draw text due to font support: {}";
    private static final String ERROR_CLOSING_CONTENT_STREAM_LOG_MESSAGE = "Unable to end text in content stream! PDF generation may be wrong!";
    private static final String UNABLE_TO_DRAW_ICON_IN_PDF_ERROR_LOG_MESSAGE = "Unable to draw icon in PDF";

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private PdfUtils() {
    }

    /**
     * The font is embedded in the given document, so it can only be used on pages of that
     * document. A path without a leading slash is resolved relative to this class's package, as
     * Class.getResourceAsStream does.
     */
    public static PDType0Font getFont(PDDocument document, String fontPath) throws IOException {
        return PDType0Font.load(document, PdfUtils.class.getResourceAsStream(fontPath));
    }

    /**
     * Lays out one header row on baseline 742: project name at x=53, branch at 314, version at 370
     * (its label 14 units higher) and last analysis date at 458, all at 10 pt. Only
     * writeProjectVersionInfo can throw here; the drawText calls log their own failures.
     */
    public static void generateSimpleHeader(PDPageContentStream contentStream, SonarQubeProject sonarQubeProject, String branch, Fonts fonts, ResourceBundle bundle) throws IOException {
        LOGGER.trace("Generating simple header...");

        String currentProjectName = sonarQubeProject.getName();
        String lastAnalysisDate = sonarQubeProject.getLastAnalysis();
        String versionLabel = bundle.getString("reporting.pdf.report.project.version.label");

        drawText(contentStream, fonts.getRegularFont(), 10, currentProjectName, 53, 742);
        drawText(contentStream, fonts.getRegularFont(), 10, lastAnalysisDate, 458, 742);
        writeProjectVersionInfo(sonarQubeProject, fonts, versionLabel, contentStream, 370, 742, false);

        // With no explicit branch, the project's main branch name is shown; getMainBranch() is
        // dereferenced, so the project needs a main branch in that case.
        if (branch == null) {
            branch = sonarQubeProject.getMainBranch().getName();
        }

        drawText(contentStream, fonts.getRegularFont(), 10, branch, 314, 742);
        LOGGER.trace("Header Done!");
    }

    /**
     * Delegates to the BufferedImage overload, which re-encodes the image as PNG and embeds a new
     * image object for each call.
     */
    public static void drawImage(PDDocument document, PDPageContentStream contentStream, BufferedImage image, int x, int y, int width, int height) {
        drawIcon(document, contentStream, image, x, y, width, height);
    }

    /**
     * Loads the image from a URL string, for example a file: or http: URL. A malformed URL raises
     * MalformedURLException, which is an IOException, so like read and embed errors it is logged
     * and the icon is skipped rather than thrown.
     */
    public static void drawIcon(PDDocument document, PDPageContentStream contentStream, String image, int x, int y, int width, int height) {
        try {
            // ImageIO.read returns null when no installed reader understands the data, which is
            // handled just below.
            BufferedImage bufferedImage = ImageIO.read(new URL(image));
            if (bufferedImage == null) {
                LOGGER.error("Unable to draw icon using icon url {} in PDF: unsupported image format", image);
                return;
            }
            // Re-encoding as PNG gives createFromByteArray a format it detects from the bytes and
            // keeps any alpha channel; the encoding happens in memory, so closing the stream
            // releases nothing external.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "PNG", byteArrayOutputStream);
            byteArrayOutputStream.flush();
            byte[] imageInByte = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            contentStream.drawImage(PDImageXObject.createFromByteArray(document, imageInByte, "icon"), x, y, width, height);
        } catch (IOException e) {
            LOGGER.error("Unable to draw icon using icon url {} in PDF: {}", image, e);
        }
    }

    /**
     * Each call adds a separate image object to the document, so an icon drawn many times is
     * embedded many times; the PDImageXObject overload lets callers reuse one object.
     */
    public static void drawIcon(PDDocument document, PDPageContentStream contentStream, BufferedImage image, int x, int y, int width, int height) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ImageIO.write(image, "PNG", byteArrayOutputStream);
            byteArrayOutputStream.flush();
            byte[] imageInByte = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            contentStream.drawImage(PDImageXObject.createFromByteArray(document, imageInByte, "icon"), x, y, width, height);
        } catch (IOException e) {
            LOGGER.error(UNABLE_TO_DRAW_ICON_IN_PDF_ERROR_LOG_MESSAGE, e);
        }
    }

    /**
     * A null image is skipped silently, which lets callers pass an optional, preloaded image
     * without checking it first.
     */
    public static void drawIcon(PDPageContentStream contentStream, PDImageXObject image, int x, int y, int width, int height) {
        try {
            if (image != null) {
                contentStream.drawImage(image, x, y, width, height);
            }
        } catch (IOException e) {
            LOGGER.error(UNABLE_TO_DRAW_ICON_IN_PDF_ERROR_LOG_MESSAGE, e);
        }
    }

    /**
     * Fills a disc of radius r centred on (x, y) in a colour chosen by the rating letter. Only "B"
     * to "E" have their own colours; any other non-null string, including "A" or a lowercase
     * letter, takes the default colour. A null rating draws nothing and leaves the fill colour
     * unchanged.
     */
    public static void drawEmptyRatingCircle(PDPageContentStream contentStream, int x, int y, int r, String rating) throws IOException {
        if (rating != null) {
            switch (rating) {
                case "B":
                    contentStream.setNonStrokingColor(((float) 183) / 256, ((float) 210) / 256, ((float) 70) / 256);
                    break;
                case "C":
                    contentStream.setNonStrokingColor(((float) 228) / 256, ((float) 190) / 256, ((float) 66) / 256);
                    break;
                case "D":
                    contentStream.setNonStrokingColor(((float) 224) / 256, ((float) 130) / 256, ((float) 58) / 256);
                    break;
                case "E":
                    contentStream.setNonStrokingColor(((float) 220) / 256, ((float) 48) / 256, ((float) 43) / 256);
                    break;
                default:
                    // Each component is divided by 256, so it falls in the range [0, 1) that
                    // setNonStrokingColor expects for floats.
                    contentStream.setNonStrokingColor(((float) 74) / 256, ((float) 166) / 256, ((float) 48) / 256);
                    break;
            }

            // Four cubic curves, each a quarter circle, go left, top, right, bottom and back to
            // the start. The control points sit 0.5522847498·r from the end points, the usual
            // constant 4/3·(√2−1) for approximating a quarter circle; for r = 10 that offset is
            // about 5.52.
            contentStream.moveTo(x - r, y);
            contentStream.curveTo(x - r, y + 0.5522847498f * r, x - 0.5522847498f * r, y + r, x, y + r);
            contentStream.curveTo(x + 0.5522847498f * r, y + r, x + r, y + 0.5522847498f * r, x + r, y);
            contentStream.curveTo(x + r, y - 0.5522847498f * r, x + 0.5522847498f * r, y - r, x, y - r);
            contentStream.curveTo(x - 0.5522847498f * r, y - r, x - r, y - 0.5522847498f * r, x - r, y);

            contentStream.fill();

            // Resetting to black keeps text drawn afterwards from taking the rating colour.
            contentStream.setNonStrokingColor(Color.BLACK);
        }
    }

    /**
     * Same disc construction as drawEmptyRatingCircle, but with one fixed colour and no null
     * check.
     */
    public static void drawSizeRatingCircle(PDPageContentStream contentStream, int x, int y, int r) throws IOException {
        contentStream.setNonStrokingColor(((float) 79) / 256, ((float) 160) / 256, ((float) 211) / 256);

        contentStream.moveTo(x - r, y);
        contentStream.curveTo(x - r, y + 0.5522847498f * r, x - 0.5522847498f * r, y + r, x, y + r);
        contentStream.curveTo(x + 0.5522847498f * r, y + r, x + r, y + 0.5522847498f * r, x + r, y);
        contentStream.curveTo(x + r, y - 0.5522847498f * r, x + 0.5522847498f * r, y - r, x, y - r);
        contentStream.curveTo(x - 0.5522847498f * r, y - r, x - r, y - 0.5522847498f * r, x - r, y);

        contentStream.fill();

        contentStream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Sets the fill colour for a duplication value and returns the radius of the centre dot.
     * Ranges: below 3 → 0, [3, 5) → 4, [5, 10) → 8, [10, 20) → 12, 20 and above → 16. For example,
     * 7.5 selects the third colour and returns 8. A null value fails when it is unboxed.
     */
    private static int setDuplicatedRatingColor(PDPageContentStream contentStream, Double rating) throws IOException {
        if (rating < 3) {
            contentStream.setNonStrokingColor(((float) 74) / 256, ((float) 166) / 256, ((float) 48) / 256);
            return 0;
        } else if (rating >= 3 && rating < 5) {
            contentStream.setNonStrokingColor(((float) 183) / 256, ((float) 210) / 256, ((float) 70) / 256);
            return 4;
        } else if (rating >= 5 && rating < 10) {
            contentStream.setNonStrokingColor(((float) 228) / 256, ((float) 190) / 256, ((float) 66) / 256);
            return 8;
        } else if (rating >= 10 && rating < 20) {
            contentStream.setNonStrokingColor(((float) 224) / 256, ((float) 130) / 256, ((float) 58) / 256);
            return 12;
        } else if (rating >= 20) {
            contentStream.setNonStrokingColor(((float) 220) / 256, ((float) 48) / 256, ((float) 43) / 256);
            return 16;
        }

        // Reached only for NaN, since every comparison with NaN is false; then no colour is set
        // and the dot radius is 0.
        return 0;
    }

    /**
     * Fills with whatever colour is current and then resets to black, so callers must set the
     * colour again before each call.
     */
    private static void drawCircle(PDPageContentStream contentStream, int x, int y, int r) throws IOException {
        contentStream.moveTo(x - r, y);
        contentStream.curveTo(x - r, y + 0.5522847498f * r, x - 0.5522847498f * r, y + r, x, y + r);
        contentStream.curveTo(x + 0.5522847498f * r, y + r, x + r, y + 0.5522847498f * r, x + r, y);
        contentStream.curveTo(x + r, y - 0.5522847498f * r, x + 0.5522847498f * r, y - r, x, y - r);
        contentStream.curveTo(x - 0.5522847498f * r, y - r, x - r, y - 0.5522847498f * r, x - r, y);

        contentStream.fill();

        contentStream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * (x, y) is the bottom-left corner; the third argument is passed to addRect as the rectangle's
     * width.
     */
    public static void drawRectangle(PDPageContentStream contentStream, int x, int y, int weight, int height, Color color) throws IOException {
        contentStream.setNonStrokingColor(color);

        contentStream.addRect(x, y, weight, height);

        contentStream.fill();

        contentStream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Draws a coloured disc of radius r, a white disc of radius r−4 that leaves a 4-unit ring,
     * then a coloured centre dot whose radius, 0 to 16, comes from the value. The dot radius does
     * not depend on r, so with r = 20 a value of 20 or more fills the white disc completely.
     */
    public static void drawDuplicatedRatingCircle(PDPageContentStream contentStream, int x, int y, int r, Double rating) throws IOException {
        setDuplicatedRatingColor(contentStream, rating);
        drawCircle(contentStream, x, y, r);

        contentStream.setNonStrokingColor(Color.WHITE);
        drawCircle(contentStream, x, y, r - 4);

        // The colour is set again because drawCircle reset the fill to black; the returned radius
        // sizes this dot.
        drawCircle(contentStream, x, y, setDuplicatedRatingColor(contentStream, rating));
    }

    /**
     * Draws the rating disc with its letter centred in white; a null rating draws nothing.
     */
    public static void drawRatingCircle(PDPageContentStream contentStream, int x, int y, int r, String rating, PDFont font) throws IOException {
        if (rating != null) {
            // Integer arithmetic: r = 12 gives 15 pt and r = 5 gives 6 pt.
            int fontSize = r * 5 / 4;

            drawEmptyRatingCircle(contentStream, x, y, r, rating);

            contentStream.setFont(font, fontSize);
            contentStream.setNonStrokingColor(Color.WHITE);
            // drawCenterText places the baseline one font bounding-box height below the y it
            // receives, so passing y + fontSize lowers the baseline by only the gap between the
            // bounding-box height and the font size.
            drawCenterText(contentStream, font, fontSize, rating, x, y + fontSize);
            contentStream.setNonStrokingColor(Color.BLACK);
        }
    }

    /**
     * Builds a ring: a full disc in the E rating colour, white wedges over the covered share, then
     * wedges in the default rating colour for one point less, and finally a white disc of radius
     * smallerR that hollows out the centre. A null coverage fails when it is unboxed.
     */
    public static void drawCoverage(PDPageContentStream contentStream, int x, int y, int r, int smallerR, Double coverage) throws IOException {
        contentStream.setNonStrokingColor(((float) 220) / 256, ((float) 48) / 256, ((float) 43) / 256);

        drawCircle(contentStream, x, y, r);

        contentStream.setNonStrokingColor(Color.WHITE);
        // Percentage to degrees: 50 % gives 180°.
        double deg = 360 * coverage / 100;

        // Slices are built around the origin, so the centre is moved there first and moved back by
        // the opposite translation afterwards.
        contentStream.transform(Matrix.getTranslateInstance(x, y));
        // A single cubic Bezier approximates an arc closely only up to about 90°, so the sweep is
        // split into whole quarters plus a remainder. For 180°, two full slices: 95° to 0° and 5°
        // to −90°.
        int slices = Math.floorDiv((int) deg, 90);
        for (int i = 0; i < slices; i++) {
            drawSlice(contentStream, r, 95 - i * 90, -i * 90);
        }
        // The remainder slice always ends at 90 − deg; with 200° it runs from −85° to −110°.
        // Angles decrease, so the sweep runs clockwise from the top.
        if (deg > 0 && deg > slices * 90) {
            drawSlice(contentStream, r, 95 - slices * 90, 90 - slices * 90 - (deg - slices * 90));
        }
        contentStream.fill();

        contentStream.transform(Matrix.getTranslateInstance(-x, -y));
        contentStream.setNonStrokingColor(((float) 74) / 256, ((float) 166) / 256, ((float) 48) / 256);

        // The coloured sweep uses coverage − 1 and starts at 90°, not 95°, so the white wedges
        // stick out a few degrees at both ends. At 50 % the coloured part spans 176.4°, from 90°
        // to −86.4°. At 0 % deg is negative, floorDiv yields −1, and no coloured slice is drawn.
        deg = 360 * (coverage - 1) / 100;

        contentStream.transform(Matrix.getTranslateInstance(x, y));
        slices = Math.floorDiv((int) deg, 90);
        for (int i = 0; i < slices; i++) {
            drawSlice(contentStream, r, 90 - i * 90, -i * 90);
        }
        if (deg > 0 && deg > slices * 90) {
            drawSlice(contentStream, r, 90 - slices * 90, 90 - slices * 90 - (deg - slices * 90));
        }
        contentStream.fill();

        contentStream.transform(Matrix.getTranslateInstance(-x, -y));
        contentStream.setNonStrokingColor(Color.WHITE);
        // The inner white disc turns the pie into a ring; smallerR should be below r for any ring
        // to remain.
        drawCircle(contentStream, x, y, smallerR);
        contentStream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Adds one closed pie wedge from the current origin. Angles are degrees measured anticlockwise
     * from +x, and an end angle below the start angle sweeps clockwise.
     */
    private static void drawSlice(PDPageContentStream contentStream, double radius, double startAngleDeg, double endAngleDeg) throws IOException {
        contentStream.moveTo(0, 0);
        List<Float> pts = createSmallArc(radius, Math.toRadians(startAngleDeg), Math.toRadians(endAngleDeg));
        // The list holds the arc start, two control points and the arc end in that order, eight
        // floats read by index.
        contentStream.lineTo(pts.get(0), pts.get(1));
        contentStream.curveTo(pts.get(2), pts.get(3), pts.get(4), pts.get(5), pts.get(6), pts.get(7));
        contentStream.closePath();
    }

    // Approximates a circular arc with one cubic Bezier curve: the control points are computed
    // for an arc symmetric to the x-axis and then rotated to the arc's middle angle.
    private static List<Float> createSmallArc(double r, double a0, double a1) {
        // Worked case, a 90° sweep: halfSweep = 45°, q1 = r², q2 = r²·(1 + cos 90°) = r², and the
        // denominator is r²·sin 90° = r², so k2 = 4/3·(√2−1) ≈ 0.5523, the same constant used for
        // the full circles.
        double halfSweep = (a1 - a0) / 2;
        double x4 = r * Math.cos(halfSweep);
        double y4 = r * Math.sin(halfSweep);
        double x1 = x4;
        double y1 = -y4;

        double q1 = x1 * x1 + y1 * y1;
        double q2 = q1 + x1 * x4 + y1 * y4;
        // The denominator equals r²·sin(2·halfSweep), which is zero for a zero sweep; drawCoverage
        // never asks for one, because its remainder slice needs a positive remainder.
        double k2 = 4d / 3 * (Math.sqrt(2 * q1 * q2) - q2) / (x1 * y4 - y1 * x4);

        double x2 = x1 - k2 * y1;
        double y2 = y1 + k2 * x1;
        double x3 = x2;
        double y3 = -y2;

        // Rotating by the middle angle a0 + halfSweep moves the control points from the symmetric
        // arc onto the requested one.
        double angle = halfSweep + a0;
        double cosangle = Math.cos(angle);
        double sinangle = Math.sin(angle);

        List<Float> pts = new ArrayList<>();
        // The end points are computed straight from a0 and a1 rather than rotated, so neighbouring
        // slices meet exactly.
        pts.add((float) (r * Math.cos(a0)));
        pts.add((float) (r * Math.sin(a0)));
        pts.add((float) (x2 * cosangle - y2 * sinangle));
        pts.add((float) (x2 * sinangle + y2 * cosangle));
        pts.add((float) (x3 * cosangle - y3 * sinangle));
        pts.add((float) (x3 * sinangle + y3 * cosangle));
        pts.add((float) (r * Math.cos(a1)));
        pts.add((float) (r * Math.sin(a1)));

        return pts;
    }

    /**
     * Draws no disc, only a centred white dash, so it shows only over a darker area the caller has
     * already painted; sizing matches drawRatingCircle.
     */
    public static void drawNullRatingCircle(PDPageContentStream contentStream, int x, int y, int r, PDFont font) throws IOException {
        int fontSize = r * 5 / 4;

        contentStream.setFont(font, fontSize);
        contentStream.setNonStrokingColor(Color.WHITE);
        drawCenterText(contentStream, font, fontSize, "-", x, y + fontSize);
        contentStream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * Writes one line with its baseline starting at (x, y); null text draws nothing. Any Throwable
     * other than IOException, such as a runtime error while encoding a character the font lacks,
     * is logged as a warning and the text is skipped.
     */
    public static void drawText(PDPageContentStream contentStream, PDFont font, int fontSize, String text, int x, int y) {
        if (text != null) {
            try {
                // Newlines become dots because a single text line cannot break.
                text = text.replace('\n', '.');

                contentStream.setFont(font, fontSize);
                contentStream.beginText();
                contentStream.newLineAtOffset(x, y);
                contentStream.showText(text);
            } catch (IOException e) {
                LOGGER.error(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, text);
                LOGGER.error("{}", e.getMessage(), e);
            } catch (Throwable e) {
                LOGGER.warn(UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE, e.getMessage());
            } finally {
                // endText runs in finally so the text object is closed even when showing the text
                // fails, keeping later operators on the stream valid.
                try {
                    contentStream.endText();
                } catch (IOException e) {
                    LOGGER.error("Unable to end draw text in content stream! PDF generation may be wrong!", e);
                }
            }
        }
    }

    /**
     * Draws the label at 9 pt in LABELS_COLOR, then restores black for what follows.
     */
    public static void writeVersionLabel(PDPageContentStream contentStream, PDFont font, String text, int x, int y) throws IOException {
        contentStream.setNonStrokingColor(LABELS_COLOR);
        drawText(contentStream, font, 9, text, x, y);
        contentStream.setNonStrokingColor(Color.BLACK);
    }

    /**
     * The bold label goes 14 units above the 10 pt value; the value text comes from
     * ReportUtils.getProjectVersion, with the development flag passed through.
     */
    public static void writeProjectVersionInfo(SonarQubeProject project, Fonts fonts, String versionLabel, PDPageContentStream contentStream, int x, int y, boolean development) throws IOException {
        writeVersionLabel(contentStream, fonts.getBoldFont(), versionLabel, x, y + 14);
        drawText(contentStream, fonts.getRegularFont(), 10, ReportUtils.getProjectVersion(project, development), x, y);
    }

    /**
     * Treats (x, y) as the top centre of the text box. Only IOException is caught, so other
     * runtime errors propagate after the finally block closes the text object.
     */
    public static void drawCenterText(PDPageContentStream contentStream, PDFont font, int fontSize, String text, int x, int y) {
        if (text != null) {
            try {
                // Glyph widths are in 1/1000 em; 2500 units at 10 pt give 25 units, so the text
                // starts at x − 12.5.
                float width = font.getStringWidth(text) / 1000 * fontSize;
                // The font bounding-box height, not the cap height, sets how far the baseline
                // drops below y.
                float height = (font.getFontDescriptor().getFontBoundingBox().getHeight()) / 1000 * fontSize;

                float xStart = x - (width / 2);
                float yStart = y - height;

                contentStream.beginText();
                contentStream.setFont(font, fontSize);
                contentStream.newLineAtOffset(xStart, yStart);
                contentStream.showText(text);
            } catch (IOException e) {
                LOGGER.error("Unable to draw centered text in pdf: {}", text);
                LOGGER.error("{}", e.getMessage(), e);
            } finally {
                try {
                    contentStream.endText();
                } catch (IOException e) {
                    LOGGER.error("Unable to end draw centered text in content stream! PDF generation may be wrong!", e);
                }
            }
        }
    }

    /**
     * Same measurement as drawCenterText, but the text ends at x; for example, the header passes x
     * = 550 so dates line up on the right.
     */
    public static void drawRightAlignedText(PDPageContentStream contentStream, PDFont font, int fontSize, String text, int x, int y) {
        if (text != null) {
            try {
                float width = font.getStringWidth(text) / 1000 * fontSize;
                float height = (font.getFontDescriptor().getFontBoundingBox().getHeight()) / 1000 * fontSize;

                // The whole width is subtracted, so a 25-unit string at x = 550 starts at 525.
                float xStart = x - (width);
                float yStart = y - height;

                contentStream.beginText();
                contentStream.setFont(font, fontSize);
                contentStream.newLineAtOffset(xStart, yStart);
                contentStream.showText(text);
            } catch (IOException e) {
                LOGGER.error("Unable to draw right aligned text in pdf: {}", text);
                LOGGER.error("{}", e.getMessage(), e);
            } finally {
                try {
                    contentStream.endText();
                } catch (IOException e) {
                    LOGGER.error("Unable to end draw right aligned text in content stream! PDF generation may be wrong!", e);
                }
            }
        }
    }

    /**
     * Embeds a classpath logo after ReportUtils.generateFooterImageBytes converts it, and draws it
     * with its bottom-left corner at (50, 785). Pixel sizes are used directly as user-space units.
     */
    public static void drawHeaderLogo(PDDocument document, PDPageContentStream contentStream, String resourcePath, String resourceName) throws IOException {
        BufferedImage logoBuffer = ReportUtils.readResourceImage(resourcePath);

        PDImageXObject coreLogo = PDImageXObject.createFromByteArray(document, ReportUtils.generateFooterImageBytes(logoBuffer), resourceName);
        // Logos taller than MAX_HEADER_LOGO_HEIGHT are scaled down with the aspect ratio kept; for
        // example, 400×100 with a maximum of 40 is drawn at 160×40. Multiplying before dividing
        // keeps precision in integer arithmetic, and smaller logos are drawn at their natural
        // size.
        drawIcon(
                contentStream,
                coreLogo,
                50,
                785,
                logoBuffer.getHeight() > ReportConstants.MAX_HEADER_LOGO_HEIGHT ? logoBuffer.getWidth() * ReportConstants.MAX_HEADER_LOGO_HEIGHT / logoBuffer.getHeight() : logoBuffer.getWidth(),
                logoBuffer.getHeight() > ReportConstants.MAX_HEADER_LOGO_HEIGHT ? ReportConstants.MAX_HEADER_LOGO_HEIGHT : logoBuffer.getHeight()
        );
    }

    /**
     * Draws the 6 pt bold header captions on y = 765 (project at 50, branch at 235, version at
     * 372), a 12×12 icon just left of the branch caption, and the analysis-date caption
     * right-aligned at 550. The fill colour is left at LABELS_COLOR, and drawHeaderValues resets
     * it to black.
     */
    public static void drawHeaderLabels(PDPageContentStream contentStream, Fonts fonts, ResourceBundle labelBundle, PDImageXObject logoImage) throws IOException {
        contentStream.setNonStrokingColor(LABELS_COLOR);

        String projectNameLabel = labelBundle.getString("zalrolin.project.name.label.PROJECT");
        drawText(contentStream, fonts.getBoldFont(), 6, projectNameLabel, 50, 765);

        drawText(contentStream, fonts.getBoldFont(), 6, labelBundle.getString("zalrolin.branch.name.label"), 235, 765);
        drawIcon(contentStream, logoImage, 220, 753, 12, 12);

        String projectVersionLabel = labelBundle.getString("zalrolin.project.version.label.PROJECT");
        drawText(contentStream, fonts.getBoldFont(), 6, projectVersionLabel, 372, 765);

        contentStream.setNonStrokingColor(LABELS_COLOR);
        drawRightAlignedText(contentStream, fonts.getBoldFont(), 6, labelBundle.getString("zalrolin.last.analysis.date.label"), 550, 774);
    }

    /**
     * Writes 8 pt values on y = 755 under the captions from drawHeaderLabels.
     * StringUtils.abbreviate cuts longer strings and ends them with "...", and it returns null for
     * null, which the text helpers then skip.
     */
    public static void drawHeaderValues(PDDocument document, PDPageContentStream contentStream, Fonts fonts, SonarQubeProject project, String branchName) throws IOException {
        contentStream.setNonStrokingColor(Color.BLACK);

        int y = 755;

        // Unlike generateSimpleHeader, a missing branch shows a fixed literal instead of the
        // project's main branch.
        if(branchName == null){
            branchName = "main Branch";
        }

        // The project name goes through drawProjectNameText so characters the font cannot render
        // fall back to an image.
        drawProjectNameText(
                contentStream,
                document,
                fonts.getRegularFont(),
                8,
                StringUtils.abbreviate(project.getName(), ReportConstants.MAX_PROJECT_NAME_WIDTH),
                50,
                y
        );

        drawText(contentStream, fonts.getRegularFont(), 8, StringUtils.abbreviate(branchName, ReportConstants.MAX_BRANCH_NAME_WIDTH), 235, y);

        drawText(contentStream, fonts.getRegularFont(), 8, StringUtils.abbreviate(project.getVersion(), ReportConstants.MAX_VERSION_NAME_WIDTH), 372, y);

        // drawRightAlignedText drops the baseline by one bounding-box height, so y + 10 brings the
        // date roughly in line with the other values.
        drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, project.getLastAnalysis(), 550, y + 10);
    }

    /**
     * Like drawText, but when showing the text fails with anything other than IOException, the
     * text is rasterised and drawn as an image at the same spot. An IOException only logs, and
     * nothing is drawn.
     */
    public static void drawProjectNameText(PDPageContentStream contentStream, PDDocument document, PDFont font, int fontSize, String text, int x, int y) {
        if (text != null) {
            boolean tryImageDrawing = false;

            try {
                text = text.replace('\n', '.');

                prepareContentStreamToWriteText(contentStream, font, fontSize, x, y);
                contentStream.showText(text);
            } catch (IOException e) {
                LOGGER.error(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, text);
                LOGGER.debug(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, e.getMessage(), e);
            } catch (Throwable e) {
                // the font cannot render the text, so it is drawn as an image instead
                LOGGER.warn(UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE, e.getMessage());
                tryImageDrawing = true;
            } finally {
                // The text object has to be closed before the fallback, because images cannot be
                // painted inside a PDF text object.
                closeContent(contentStream);

                // The text used here already has newlines replaced by dots.
                if (tryImageDrawing) {
                    writeTextImage(contentStream, document, text, x, y, fontSize);
                }
            }
        }

    }

    /**
     * Leaves a text object open; the caller must show text and then call closeContent.
     */
    public static void prepareContentStreamToWriteText(PDPageContentStream contentStream, PDFont font, int fontSize, int x, int y) throws IOException {
        contentStream.setFont(font, fontSize);
        contentStream.beginText();
        contentStream.newLineAtOffset(x, y);
    }

    /**
     * Always returns a Fonts instance: a FontFormatException falls back to the no-argument
     * constructor, while an IOException still propagates.
     */
    @NotNull
    public static Fonts getFonts(PDDocument document) throws IOException {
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
     * Fills the whole media box and, unlike the shape helpers, leaves the fill colour set to the
     * given colour; it belongs before other drawing, since later fills paint over it.
     */
    public static void setPageBackgroundColor(PDPage page, PDPageContentStream contentStream, Color color) throws IOException {
        contentStream.addRect(0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
        contentStream.setNonStrokingColor(color);
        contentStream.fill();
    }

    /**
     * Formats the value with the locale's number formatter and centres it; positive values use the
     * bold font, while zero and negative values use the light font.
     */
    public static void drawPrettyValue(PDPageContentStream contentStream, Fonts fonts, int fontSize, long value, int x, int y, Locale locale) {
        if (value > 0) {
            drawCenterText(contentStream, fonts.getBoldFont(), fontSize, es.lornelio.utils.FormatUtils.getNumber(locale).format(value), x, y);
        } else {
            drawCenterText(contentStream, fonts.getLightFont(), fontSize, es.lornelio.utils.FormatUtils.getNumber(locale).format(value), x, y);
        }
    }

    /**
     * Wraps by character count, not measured width, into at most the given number of lines, with
     * baselines fontSize + 2 apart going down. Text left after the last allowed line is not drawn.
     */
    public static void drawTextBlock(PDPageContentStream contentStream, PDFont font, int fontSize, String textRaw, int x, int y, int lines, int width) {
        int step = fontSize + 2;

        if (textRaw != null) {
            textRaw = textRaw.replace('\n', '.');
            for (int i = 0; i < lines; i++) {
                if (textRaw.length() <= width) {
                    drawText(
                            contentStream,
                            font,
                            fontSize,
                            textRaw, x, y - i * step
                    );
                    break;
                }

                // Searches for a space from index width − 20 onward, so a line breaks at the first
                // space past that point and can run beyond width. With width 60 and a space at 47,
                // the first 47 characters form the line. A negative start index searches from 0.
                int wrapIndex = textRaw.indexOf(' ', width - 20);
                if (wrapIndex == -1) {
                    // no space left to wrap at: draw the rest as the last line
                    drawText(contentStream, font, fontSize, textRaw, x, y - i * step);
                    break;
                }
                // Both parts are trimmed, so the next line starts without the space it was split
                // at.
                String line = textRaw.substring(0, wrapIndex).trim();
                textRaw = textRaw.substring(wrapIndex).trim();

                drawText(
                        contentStream,
                        font,
                        fontSize,
                        line, x, y - i * step
                );
            }
        }
    }

    /**
     * Renders text with AWT's SansSerif at 500 px on a transparent canvas whose width allows one
     * em per character, then embeds it scaled to the font size. For "Ab" at 8 pt the 1000×600
     * canvas is drawn 13×8, its bottom 2 units below the baseline y.
     */
    public static void writeTextImage(PDPageContentStream contentStream, PDDocument document, String text, int x, int y, int fontSize) {
        try {
            int ratio = 50;
            Font font = new Font("SansSerif", Font.PLAIN, ratio * 10);
            // The height leaves one ratio step below the baseline, which sits at 10·ratio, for
            // descenders.
            BufferedImage img = new BufferedImage(ratio * text.length() * 10, ratio * 10 + ratio * 2, BufferedImage.TYPE_INT_ARGB);

            Graphics2D g2d = img.createGraphics();
            g2d.setFont(font);

            g2d.setColor(Color.BLACK);
            g2d.drawString(text, ratio, ratio * 10);

            g2d.dispose();

            // Scaling uses integer arithmetic to keep the aspect ratio while matching the height
            // to fontSize.
            drawIcon(
                    contentStream,
                    PDImageXObject.createFromByteArray(document, getByteArrayFromBufferedImage(img), "text-image"),
                    x,
                    y - 2,
                    img.getHeight() > fontSize ? img.getWidth() * fontSize / img.getHeight() : img.getWidth(),
                    Math.min(img.getHeight(), fontSize)
            );
        } catch (IOException e) {
            LOGGER.warn("Cannot create PDImageXObject from byte array to write text image, reason -> {}", e.getMessage());
            LOGGER.debug("Cannot create PDImageXObject from byte array to write text image", e);
        }
    }

    /**
     * Encodes the image as PNG in memory; any failure is logged and yields an empty array, never
     * null.
     */
    public static byte[] getByteArrayFromBufferedImage(BufferedImage image) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "PNG", bytes);
            bytes.flush();
            byte[] result = bytes.toByteArray();
            bytes.close();

            return result;
        } catch (Exception e) {
            LOGGER.error("Error getting byte array from buffered image, reason -> {}", e.getMessage());
            LOGGER.debug("Error getting byte array from buffered image", e);
            return new byte[0];
        }

    }

    /**
     * Ends the current text object, logging instead of throwing, and pairs with
     * prepareContentStreamToWriteText.
     */
    public static void closeContent(PDPageContentStream contentStream) {
        try {
            contentStream.endText();
        } catch (IOException e) {
            LOGGER.error(ERROR_CLOSING_CONTENT_STREAM_LOG_MESSAGE, e);
        }
    }
}
