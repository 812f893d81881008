/*
 * Holds three font weights, regular, light and bold, in two forms: PDFBox fonts for writing into a
 * PDDocument and AWT fonts for Java2D use. Two constructors load TrueType files from classpath
 * paths, either the bundled Roboto files or paths the caller supplies, and load each file twice,
 * once per form. The no-argument constructor needs no document or files and uses built-in
 * Helvetica and the logical sans-serif font. Every field is final, so an instance cannot change
 * after construction.
 */
package com.zalrolin.sonar.plugins.sqale.pdf;

import com.zalrolin.sonar.plugins.sqale.utils.PdfUtils;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class Fonts {

  private final PDFont regularFont;
  private final PDFont lightFont;
  private final PDFont boldFont;
  private final Font awtRegularFont;
  private final Font awtLightFont;
  private final Font awtBoldFont;

  /**
   * The PDFont objects come from PdfUtils.getFont with this document, so use the instance only
   * with that same document.
   */
  public Fonts(PDDocument document) throws IOException, FontFormatException {
    regularFont = PdfUtils.getFont(document,"/static/fonts/Roboto-Regular.ttf");
    lightFont = PdfUtils.getFont(document,"/static/fonts/Roboto-Light.ttf");
    boldFont = PdfUtils.getFont(document,"/static/fonts/Roboto-Bold.ttf");

    awtRegularFont = createAwtFont("/static/fonts/Roboto-Regular.ttf");
    awtLightFont = createAwtFont("/static/fonts/Roboto-Light.ttf");
    awtBoldFont = createAwtFont("/static/fonts/Roboto-Bold.ttf");
  }

  /**
   * The parameter order is regular, bold, light, which differs from the field order. Each path is
   * a classpath resource used for both the PDF and the AWT font.
   */
  public Fonts(PDDocument document, String regularFontPath, String boldFontPath, String lightFontPath) throws IOException, FontFormatException {
    regularFont = PdfUtils.getFont(document, regularFontPath);
    lightFont = PdfUtils.getFont(document, lightFontPath);
    boldFont = PdfUtils.getFont(document, boldFontPath);
    awtRegularFont = createAwtFont(regularFontPath);
    awtLightFont = createAwtFont(lightFontPath);
    awtBoldFont = createAwtFont(boldFontPath);
  }

  private static Font createAwtFont(String path) throws IOException, FontFormatException {
    // Paths starting with "/" resolve from the classpath root, and try-with-resources closes the
    // stream once createFont has read it.
    try (InputStream in = Fonts.class.getResourceAsStream(path)) {
      return Font.createFont(Font.TRUETYPE_FONT, in);
    }
  }

  public Fonts() {
    regularFont = PDType1Font.HELVETICA;
    lightFont = PDType1Font.HELVETICA;
    boldFont = PDType1Font.HELVETICA_BOLD;
    // Font.decode with only a family name yields a plain font at size 12, so all three AWT fonts
    // here share that style and size.
    awtRegularFont = Font.decode(Font.SANS_SERIF);
    awtLightFont = Font.decode(Font.SANS_SERIF);
    awtBoldFont = Font.decode(Font.SANS_SERIF);
  }

  public PDFont getRegularFont() {
    return regularFont;
  }

  public PDFont getBoldFont() {
    return boldFont;
  }

  public PDFont getLightFont() {
    return lightFont;
  }

  public Font getAwtRegularFont() {
    return awtRegularFont;
  }

  public Font getAwtLightFont() {
    return awtLightFont;
  }

  public Font getAwtBoldFont() {
    return awtBoldFont;
  }

}
