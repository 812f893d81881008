/*
 * Loads a regular, light and bold font set twice: as PDFBox fonts embedded into a given
 * PDDocument, and as AWT fonts read from the same classpath resources. PDF text and AWT text drawn
 * with an instance therefore share typefaces. The no-argument constructor uses built-in Helvetica
 * and logical SansSerif fonts instead of reading files. The static helpers load single fonts,
 * including italic variants, into a document on demand. All instance fields are final and fixed at
 * construction.
 */
package com.zalrolin.sonar.plugins.report.pdf;

import com.zalrolin.sonar.plugins.report.util.PdfUtils;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class Fonts {

    /**
     * Loaded into the document passed to the constructor, so these fonts belong to that document.
     */
    private final PDFont regularFont;
    private final PDFont lightFont;
    private final PDFont boldFont;

    /**
     * AWT counterparts of the PDF fonts, created from the same resource paths.
     */
    private final Font awtRegularFont;
    private final Font awtLightFont;
    private final Font awtBoldFont;


    public Fonts(PDDocument document) throws IOException, FontFormatException {

        // Loads through PdfUtils.getFont rather than this class's own static getFont; both take
        // the document and a classpath path.
        this.regularFont = PdfUtils.getFont(document, "/static/fonts/Roboto-Regular.ttf");
        this.lightFont = PdfUtils.getFont(document, "/static/fonts/Roboto-Light.ttf");
        this.boldFont = PdfUtils.getFont(document, "/static/fonts/Roboto-Bold.ttf");

        // AWT versions of the same fonts
        this.awtRegularFont = createAwtFont("/static/fonts/Roboto-Regular.ttf");
        this.awtLightFont = createAwtFont("/static/fonts/Roboto-Light.ttf");
        this.awtBoldFont = createAwtFont("/static/fonts/Roboto-Bold.ttf");
    }

    /**
     * The parameter order is regular, bold, light, so callers must pass the bold path before the
     * light one even though the fields are assigned in a different order.
     */
    public Fonts(PDDocument document, String regularFontPath, String boldFontPath, String lightFontPath) throws IOException, FontFormatException {

        this.regularFont = PdfUtils.getFont(document, regularFontPath);
        this.lightFont = PdfUtils.getFont(document, lightFontPath);
        this.boldFont = PdfUtils.getFont(document, boldFontPath);

        // AWT versions of the same fonts
        this.awtRegularFont = createAwtFont(regularFontPath);
        this.awtLightFont = createAwtFont(lightFontPath);
        this.awtBoldFont = createAwtFont(boldFontPath);
    }

    /**
     * Reads the resource as TrueType data; try-with-resources closes the stream after createFont,
     * which throws FontFormatException for data that is not TrueType.
     */
    private static Font createAwtFont(String path) throws IOException, FontFormatException {
        try (InputStream is = Fonts.class.getResourceAsStream(path)) {
            return Font.createFont(Font.TRUETYPE_FONT, is);
        }
    }

    /**
     * Reads no resources and throws nothing. Light uses regular Helvetica, and all three AWT fonts
     * are the same plain 12-point SansSerif that Font.decode yields for a bare family name.
     */
    public Fonts() {
        this.regularFont = PDType1Font.HELVETICA;
        this.lightFont = PDType1Font.HELVETICA;
        this.boldFont = PDType1Font.HELVETICA_BOLD;

        // AWT versions of the same fonts
        this.awtRegularFont = Font.decode(Font.SANS_SERIF);
        this.awtLightFont = Font.decode(Font.SANS_SERIF);
        this.awtBoldFont = Font.decode(Font.SANS_SERIF);
    }

    /**
     * A missing resource is reported as an IOException naming the path, rather than passing a null
     * stream to PDFBox. PDType0Font.load embeds the font into the given document.
     */
    public static PDFont getFont(PDDocument document, String fontFile) throws IOException {
        try (InputStream is = Fonts.class.getResourceAsStream(fontFile)) {
            if (is == null) {
                String msg = String.format("Error loading fonts. Check file name: %s", fontFile);
                throw new IOException(msg);
            } else {
                return PDType0Font.load(document, is);
            }
        }

    }

    /**
     * Each call reads the file again and loads a new font into the document; nothing is cached.
     */
    public static PDFont getLightItalicFont(PDDocument document) throws IOException {
        return getFont(document, "/static/fonts/Roboto-LightItalic.ttf");
    }

    public static PDFont getBoldItalicFont(PDDocument document) throws IOException {
        return getFont(document, "/static/fonts/Roboto-BoldItalic.ttf");
    }

    // Getter methods

    public PDFont getRegularFont() {
        return regularFont;
    }

    public PDFont getBoldFont() {
        return boldFont;
    }

    public PDFont getLightFont() {
        return lightFont;
    }

    public java.awt.Font getAwtRegularFont() {
        return awtRegularFont;
    }

    public java.awt.Font getAwtLightFont() {
        return awtLightFont;
    }

    public java.awt.Font getAwtBoldFont() {
        return awtBoldFont;
    }
}
