/*
 * Holds the three font weights a report uses, each in two forms: a PDF font for drawing text into
 * a PDF document and an AWT font for measuring text or rendering charts. Each constructor fills
 * all six fields once, and the getters only read them back. Two constructors read TrueType
 * resources from the classpath. The no-argument one uses built-in fonts and needs no document.
 */
package com.zalrolin.sonar.plugins.report.pdf;

import com.zalrolin.sonar.plugins.report.util.PdfUtils;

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
	 * Each bundled resource is read twice: once through PdfUtils for the given document and once
	 * more as an AWT font.
	 */
	public Fonts(final PDDocument document) throws IOException, FontFormatException {
		super();
		this.regularFont = PdfUtils.getFont(document, "/static/fonts/Roboto-Regular.ttf");
		this.lightFont = PdfUtils.getFont(document, "/static/fonts/Roboto-Light.ttf");
		this.boldFont = PdfUtils.getFont(document, "/static/fonts/Roboto-Bold.ttf");
		this.awtRegularFont = createAwtFont("/static/fonts/Roboto-Regular.ttf");
		this.awtLightFont = createAwtFont("/static/fonts/Roboto-Light.ttf");
		this.awtBoldFont = createAwtFont("/static/fonts/Roboto-Bold.ttf");
	}

	/**
	 * The arguments come in the order regular, bold, light, which differs from the field order, so
	 * callers must pass bold second.
	 */
	public Fonts(final PDDocument document, final String regularFontResource, final String boldFontResource, final String lightFontResource) throws IOException, FontFormatException {
		super();
		this.regularFont = PdfUtils.getFont(document, regularFontResource);
		this.lightFont = PdfUtils.getFont(document, lightFontResource);
		this.boldFont = PdfUtils.getFont(document, boldFontResource);
		this.awtRegularFont = createAwtFont(regularFontResource);
		this.awtLightFont = createAwtFont(lightFontResource);
		this.awtBoldFont = createAwtFont(boldFontResource);
	}

	/**
	 * Font.createFont does not close the stream, so try-with-resources closes it here. The
	 * returned font is plain at size 1, so callers must derive a real size.
	 */
	private static Font createAwtFont(final String resource) throws IOException, FontFormatException {
		try (InputStream in = Fonts.class.getResourceAsStream(resource)) {
			return Font.createFont(Font.TRUETYPE_FONT, in);
		}
	}

	/**
	 * Uses the standard Helvetica PDF fonts, so light and regular are the same face. All three AWT
	 * fonts are the same plain sans-serif font decoded from its logical name.
	 */
	public Fonts() {
		super();
		this.regularFont = PDType1Font.HELVETICA;
		this.lightFont = PDType1Font.HELVETICA;
		this.boldFont = PDType1Font.HELVETICA_BOLD;
		this.awtRegularFont = Font.decode(Font.SANS_SERIF);
		this.awtLightFont = Font.decode(Font.SANS_SERIF);
		this.awtBoldFont = Font.decode(Font.SANS_SERIF);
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
