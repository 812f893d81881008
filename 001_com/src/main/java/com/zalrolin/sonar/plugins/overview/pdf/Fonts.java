package com.zalrolin.sonar.plugins.overview.pdf;

import com.zalrolin.sonar.plugins.overview.util.PdfUtils;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * This class keeps all the instance fonts to use in the PDF file
 * By default Roboto fonts are used
 */
public class Fonts {
    // Regular font for the PDF Document
    private final PDFont regularFont;
    // Light font for the PDF Document
    private final PDFont lightFont;
    // Bold font for the PDF Document
    private final PDFont boldFont;

    // Same variables for the chart images
    private final Font awtRegularFont;
    /**
     * The AWT fonts are used for chart images, and the PDFont fields for text drawn straight into
     * the PDF.
     */
    private final Font awtLightFont;
    private final Font awtBoldFont;

    /**
     * Constructor
     * 
     * @param doc {@link PDDocument} Current PDF Document
     * @throws IOException       If error loading fonts
     * @throws FontFormatException If error loading fonts
     */
    public Fonts(final PDDocument doc) throws IOException, FontFormatException {

        // The PDF fonts are bound to the document passed in, so a Fonts instance belongs to one
        // PDDocument.
        this.regularFont = PdfUtils.getFont(doc, "/static/fonts/Roboto-Regular.ttf");
        this.lightFont = PdfUtils.getFont(doc, "/static/fonts/Roboto-Light.ttf");
        this.boldFont = PdfUtils.getFont(doc, "/static/fonts/Roboto-Bold.ttf");
        // The same classpath resources are read again as AWT fonts so chart images match the PDF
        // text. Font.createFont yields a 1pt font, and callers derive the size they need.
        this.awtRegularFont = createAwtFont("/static/fonts/Roboto-Regular.ttf");
        this.awtLightFont = createAwtFont("/static/fonts/Roboto-Light.ttf");
        this.awtBoldFont = createAwtFont("/static/fonts/Roboto-Bold.ttf");
    }

    /**
     * Custom font constructor
     * 
     * @param doc            {@link PDDocument} Current PDF Document
     * @param pathRegularTtf String Path to the regular font file
     * @param pathBoldTtf    String Path to the bold font file
     * @param pathLightTtf   String Path to the light font file
     * @throws IOException       If error loading fonts
     * @throws  FontFormatException If error loading fonts
     */
    public Fonts(final PDDocument doc,
                 final String pathRegularTtf,
                 final String pathBoldTtf,
                 final String pathLightTtf) throws IOException, FontFormatException {
        // The argument order is regular, bold, light, but the fields are assigned regular, light,
        // bold.
        this.regularFont = PdfUtils.getFont(doc, pathRegularTtf);
        this.lightFont = PdfUtils.getFont(doc, pathLightTtf);
        this.boldFont = PdfUtils.getFont(doc, pathBoldTtf);
        // These paths are resolved on the classpath through Fonts.class.
        this.awtRegularFont = createAwtFont(pathRegularTtf);
        this.awtLightFont = createAwtFont(pathLightTtf);
        this.awtBoldFont = createAwtFont(pathBoldTtf);
    }

    /**
     * Reads a classpath font as AWT font and closes its stream, which Font.createFont leaves open.
     */
    private static Font createAwtFont(final String path) throws IOException, FontFormatException {
        try (InputStream in = Fonts.class.getResourceAsStream(path)) {
            return Font.createFont(Font.TRUETYPE_FONT, in);
        }
    }

    /**
     * Default constructor
     * by default in PDF will use Helvetica fonts, in images will get the default font
     */
    public Fonts() {
        // The standard Type 1 fonts need no document. Regular and light are both plain Helvetica.
        this.regularFont = PDType1Font.HELVETICA;
        this.lightFont = PDType1Font.HELVETICA;
        this.boldFont = PDType1Font.HELVETICA_BOLD;
        this.awtRegularFont = Font.decode("SansSerif");
        this.awtLightFont = Font.decode("SansSerif");
        this.awtBoldFont = Font.decode("SansSerif");
    }

    /**
     * @return the regularFont
     */
    public PDFont getRegularFont() {
        return regularFont;
    }

    /**
     * @return the boldFont
     */
    public PDFont getBoldFont() {
        return boldFont;
    }

    /**
     * @return the lightFont
     */
    public PDFont getLightFont() {
        return lightFont;
    }

    /**
     * @return the regular AWT font
     */
    public Font getAwtRegularFont() {
        return this.awtRegularFont;
    }

    /**
     * @return the light AWT font
     */
    public Font getAwtLightFont() {
        return this.awtLightFont;
    }

    /**
     * @return the bold AWT font
     */
    public Font getAwtBoldFont() {
        return this.awtBoldFont;
    }
}
