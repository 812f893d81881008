/*
 * Base of every PDF report. save picks the locale and message bundle from the configuration, sizes
 * A4 in the chosen orientation and opens a PDFBox document. It then embeds the fonts and the
 * header and footer images, calls the subclass's draw and writes the document. Subclasses add
 * pages only through newPage, which relies on the document, fonts, images and data set up by save,
 * so draw must run inside save. The shared parse and format convert counts with the report locale.
 */
package es.sonar.report.manager.pdf;

import com.zalrolin.sonar.plugins.overview.pdf.Fonts;
import com.zalrolin.sonar.plugins.overview.util.PdfUtils;
import com.zalrolin.sonar.plugins.overview.util.ReportConstants;
import com.zalrolin.sonar.plugins.overview.util.ReportUtils;

import es.lornelio.utils.FormatUtils;
import es.sonar.report.manager.configuration.ReportConfiguration;
import es.sonar.report.manager.configuration.ReportImage;
import es.sonar.report.manager.configuration.ReportLayout;
import es.sonar.report.manager.data.ReportData;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

/**
 * A PDF report: pages with the header (edition logo, title, SonarQube edition and version, branch,
 * date), the footer logo and the page number. Subclasses draw the page bodies from their data.
 */
public abstract class Report {

  private static final String BUNDLE = "org.sonar.l10n.zalrolinPortfolio";

  /**
   * Defaults apply until setConfiguration is called. setData must be called before save, since
   * newPage reads the branch, edition and version.
   */
  protected ReportConfiguration configuration = new ReportConfiguration();
  protected ReportData data;
  protected PDDocument document;
  protected Fonts fonts;
  protected ResourceBundle messages;
  protected Locale locale;
  protected float width;
  protected float height;
  /**
   * Header and footer images and the footer size are built once per save and reused on every page.
   */
  private PDImageXObject headerImage;
  private PDImageXObject footerImage;
  private int footerWidth;
  private int footerHeight;

  public void setConfiguration(ReportConfiguration configuration) {
    this.configuration = configuration;
  }

  public void setData(ReportData data) {
    this.data = data;
  }

  /**
   * Draws the report and writes it to the stream (which PDFBox closes).
   */
  public void save(OutputStream output) throws IOException {
    // Only English and Spanish texts exist: any other locale gets English
    Locale requested = configuration.getUserLocale();
    // A null locale, or any language but Spanish, falls back to English.
    locale = requested != null && "es".equals(requested.getLanguage()) ? new Locale("es") : Locale.ENGLISH;
    // With no-fallback control the JVM default locale is never consulted: Spanish loads the es
    // bundle and anything else loads the base bundle.
    messages = ResourceBundle.getBundle(BUNDLE, "es".equals(locale.getLanguage()) ? locale : Locale.ROOT,
        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
    // Landscape swaps the A4 width and height.
    PDRectangle size = configuration.getLayout() == ReportLayout.HORIZONTAL
        ? new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth()) : PDRectangle.A4;
    width = size.getWidth();
    height = size.getHeight();
    try (PDDocument doc = new PDDocument()) {
      // newPage adds pages through this field, so it is only usable while the try block keeps the
      // document open.
      document = doc;
      fonts = PdfUtils.createFonts(doc);
      headerImage = LosslessFactory.createFromImage(doc, ReportUtils.readClasspathImage(configuration.getHeaderImage().getPath()));
      BufferedImage footer = ReportUtils.generateFooterImage(configuration.getFooterImage() == ReportImage.CUSTOM
          && configuration.getCustomFooterImageUrl() != null ? configuration.getCustomFooterImageUrl() : "");
      int maxHeight = ReportConstants.MAX_FOOTER_LOGO_HEIGHT;
      // Taller footers are scaled down keeping their proportions, using integer division. For
      // example, 400×200 with a maximum of 50 becomes 100×50.
      footerWidth = footer.getHeight() > maxHeight ? footer.getWidth() * maxHeight / footer.getHeight() : footer.getWidth();
      footerHeight = Math.min(footer.getHeight(), maxHeight);
      footerImage = LosslessFactory.createFromImage(doc, footer);
      draw(size);
      doc.save(output);
    }
  }

  protected abstract void draw(PDRectangle size) throws IOException;

  /**
   * Adds a page with its header and footer and returns its open content stream.
   */
  protected PDPageContentStream newPage(PDRectangle size, String title) throws IOException {
    PDPage page = new PDPage(size);
    document.addPage(page);
    PDPageContentStream cs = new PDPageContentStream(document, page);
    int top = (int) height;
    int right = (int) width - 50;
    PdfUtils.drawIcon(cs, headerImage, 50, top - 60, 120, 30);
    PdfUtils.drawRightAlignedText(cs, fonts.getBoldFont(), 16, title, right, top - 40);
    // A null, blank or literal "main branch" value shows the localized main-branch label instead.
    String branch = data.getBranch() == null || data.getBranch().trim().isEmpty()
        || "main branch".equals(data.getBranch()) ? messages.getString("reporting.pdf.main.branch") : data.getBranch();
    PdfUtils.drawText(cs, fonts.getRegularFont(), 10, "SonarQube " + data.getEditionLabel() + " " + data.getVersion(), 53, top - 100);
    PdfUtils.drawText(cs, fonts.getRegularFont(), 10, branch, (int) width / 2, top - 100);
    PdfUtils.drawRightAlignedText(cs, fonts.getRegularFont(), 10, FormatUtils.getDate(locale).format(new Date()), right, top - 88);
    PdfUtils.drawIcon(cs, footerImage, (int) width / 2 - footerWidth / 2, 15, footerWidth, footerHeight);
    // Counted after addPage, so this is the new page's 1-based number.
    PdfUtils.drawRightAlignedText(cs, fonts.getRegularFont(), 8, String.valueOf(document.getNumberOfPages()), right, 20);
    if (configuration.isWatermark()) {
      drawWatermark(cs);
    }
    // The caller owns the returned stream and must close it, as the subclasses do with
    // try-with-resources.
    return cs;
  }

  private void drawWatermark(PDPageContentStream cs) throws IOException {
    PDExtendedGraphicsState state = new PDExtendedGraphicsState();
    state.setNonStrokingAlphaConstant(0.2f);
    // Saving and restoring the graphics state keeps the 20% opacity and red colour from leaking
    // into what is drawn afterwards.
    cs.saveGraphicsState();
    cs.setGraphicsStateParameters(state);
    cs.setNonStrokingColor(Color.RED);
    cs.beginText();
    cs.setFont(fonts.getBoldFont(), 60);
    // Rotates the text 45 degrees around a point a quarter of the way across and up the page.
    cs.setTextMatrix(Matrix.getRotateInstance(Math.PI / 4, width / 4, height / 4));
    cs.showText(messages.getString("reporting.pdf.watermark"));
    cs.endText();
    cs.restoreGraphicsState();
  }

  /**
   * A locale-formatted count as a number; null or unreadable values count as 0.
   */
  protected long parse(String value) {
    try {
      // Null and unreadable values become 0, so a missing count never stops a report.
      return value == null ? 0 : FormatUtils.getNumber(locale).parse(value).longValue();
    } catch (ParseException e) {
      return 0;
    }
  }

  protected String format(long value) {
    return FormatUtils.getNumber(locale).format(value);
  }
}
