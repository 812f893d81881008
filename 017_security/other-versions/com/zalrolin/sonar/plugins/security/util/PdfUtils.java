/*
 * Draws the parts of security-report PDF pages with PDFBox: fonts loaded from bundled TrueType
 * resources, colored rating circles, centered and right-aligned text, severity icons, logos,
 * header and project-info blocks, and tables of rule rows. Callers pass an open PDDocument and the
 * page's PDPageContentStream, then call these static methods in page order; each one draws at
 * fixed page coordinates. Text helpers open a text object with beginText and close it with
 * endText, either directly or through closeContent, so that graphics can be drawn again
 * afterwards. Images are read into a BufferedImage, re-encoded as PNG bytes and turned into
 * PDImageXObjects, and are scaled down to a maximum height while keeping their aspect ratio.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.sonar.plugins.security.asvs.ASVSPdfActionHandler;
import com.zalrolin.sonar.plugins.security.cwe.CwePdfActionHandler;
import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.SecurityIssueType;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspBreakdownByRuleRow;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;

/**
 * Holds only static drawing helpers; every coordinate is in PDF points measured from the page's
 * lower-left corner.
 */
@SuppressWarnings({"squid:S1192", "squid:MaximumInheritanceDepth", "squid:S00101", "squid:S1186", "squid:UndocumentedApi",
    "java:S1135"})
public class PdfUtils {

  private static final Logger LOG = Loggers.get(PdfUtils.class);
  // Hex color parsed with Color.decode for the label text in headers and for the version label.
  public static final String LABELS_COLOR = "#807D78";
  // The name, branch and version widths are max widths in characters for StringUtils.abbreviate; a
  // longer value is cut so that the result, including its trailing "...", is exactly this long.
  // For example, a 70-character project name becomes its first 57 characters plus "...".
  public static final int MAX_PROJECT_NAME_WIDTH = 60;
  public static final int MAX_BRANCH_NAME_WIDTH = 15;
  public static final int MAX_VERSION_NAME_WIDTH = 15;
  // Maximum drawn height of the header logo in points; a taller image is scaled to this height and
  // its width shrinks by the same ratio.
  public static final Integer MAX_HEADER_LOGO_HEIGHT = 25;

  // Same cap for the footer image, applied in drawFooterImage.
  public static final Integer MAX_FOOTER_LOGO_HEIGHT = 35;
  public static final int MAX_CWE_RULE_NAME_LENGTH = 75;
  // Bundle key whose value is a String.format pattern; writeCWEHeader fills it with the year.
  public static final String SECURITY_TITLE_CWE_YEAR_L10N_KEY = "zalrolin.security.title.cwe.year";
  // Hex color that setPageBackground fills over the whole page.
  public static final String PAGE_BACKGROUND_COLOR = "#f7f7f7";

  // Character limit shared by rule-name truncation in the breakdown tables and by line wrapping in
  // writeOwaspTop10CategoryDescription.
  private static final int MAX_OWASP_DESCRIPTION_TEXT_LENGTH = 80;

  // Drawn where the seventeenth row would go when a breakdown table has more rows than fit on the
  // page.
  public static final String DOTS_LINE = "... ... ...";
  // The {} placeholder in these log patterns receives the text or the exception message.
  private static final String UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE = "Unable to draw text in pdf: {}";
  private static final String UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE = "Unable to draw text due to font support: {}";
  private static final String ERROR_CLOSING_CONTENT_STREAM_LOG_MESSAGE =
      "Unable to end text in content stream! PDF generation may be wrong!";
  private static final String UNABLE_TO_DRAW_ICON_IN_PDF_ERROR_LOG_MESSAGE = "Unable to draw icon in PDF";

  // Private so the class is used only through its static methods.
  private PdfUtils() {
    //util class
  }

  // Each font getter loads a new PDType0Font into the given document from a bundled TrueType
  // resource, through getFont.
  public static PDType0Font getRegularFont (PDDocument document) throws IOException {
    return getFont(document, "/static/fonts/Roboto-Regular.ttf");
  }

  public static PDType0Font getLightFont (PDDocument document) throws IOException {
    return getFont(document, "/static/fonts/Roboto-Light.ttf");
  }

  public static PDType0Font getBoldFont (PDDocument document) throws IOException {
    return getFont(document, "/static/fonts/Roboto-Bold.ttf");
  }

  // Loads the TrueType font at the classpath path into document; the returned font belongs to that
  // document.
  public static PDType0Font getFont (PDDocument document, String path) throws IOException {
    return PDType0Font.load(document, PdfUtils.class.getResourceAsStream(path));
  }

  // Fills a circle in the color of the rating letter, writes the letter in white at its center,
  // then restores black fill. The font size is five quarters of the radius in integer arithmetic,
  // so r = 10 gives 12. The label goes to drawCenterText with y + fontSize as its top, because
  // drawCenterText lowers the baseline by the font's bounding-box height. A null label draws
  // nothing, not even the circle.
  public static void drawRatingCircle (PDPageContentStream contentStream, int x, int y, int r, String labelText,
      PDFont font) throws IOException {
    if (labelText != null) {
      int fontSize = r * 5 / 4;
      drawEmptyRatingCircle(contentStream, x, y, r, labelText);
      contentStream.setFont(font, fontSize);
      contentStream.setNonStrokingColor(Color.WHITE);
      drawCenterText(contentStream, font, fontSize, labelText, x, y + fontSize);
      contentStream.setNonStrokingColor(Color.BLACK);
    }
  }

  // Float-coordinate form of the int overload, with the same sizing and colors.
  public static void drawRatingCircle (PDPageContentStream contentStream, float x, float y, int r, String labelText,
      PDFont font) throws IOException {
    if (labelText != null) {
      int fontSize = r * 5 / 4;
      drawEmptyRatingCircle(contentStream, x, y, r, labelText);
      contentStream.setFont(font, fontSize);
      contentStream.setNonStrokingColor(Color.WHITE);
      drawCenterText(contentStream, font, fontSize, labelText, x, y + fontSize);
      contentStream.setNonStrokingColor(Color.BLACK);
    }
  }

  // Builds the circle from four cubic Bezier curves, one per quarter, starting at the left point
  // and passing through top, right and bottom. The control points sit 0.5522848 r from each end
  // point along the tangent, so each curve follows a quarter of the circle of radius r.
  // setRatingFontColor picks the fill color, and black is restored after the fill.
  public static void drawEmptyRatingCircle (PDPageContentStream contentStream, int x, int y, int r, String labelText)
      throws IOException {
    setRatingFontColor(contentStream, labelText);
    contentStream.moveTo(x - r, y);
    contentStream.curveTo(x - r, y + 0.5522848f * r, x - 0.5522848f * r, y + r, x, y + r);
    contentStream.curveTo(x + 0.5522848f * r, y + r, x + r, y + 0.5522848f * r, x + r, y);
    contentStream.curveTo(x + r, y - 0.5522848f * r, x + 0.5522848f * r, y - r, x, y - r);
    contentStream.curveTo(x - 0.5522848f * r, y - r, x - r, y - 0.5522848f * r, x - r, y);
    contentStream.fill();
    contentStream.setNonStrokingColor(Color.BLACK);
  }

  // Float-coordinate form of the int overload above.
  public static void drawEmptyRatingCircle (PDPageContentStream contentStream, float x, float y, int r, String labelText)
      throws IOException {
    setRatingFontColor(contentStream, labelText);
    contentStream.moveTo(x - r, y);
    contentStream.curveTo(x - r, y + 0.5522848f * r, x - 0.5522848f * r, y + r, x, y + r);
    contentStream.curveTo(x + 0.5522848f * r, y + r, x + r, y + 0.5522848f * r, x + r, y);
    contentStream.curveTo(x + r, y - 0.5522848f * r, x + 0.5522848f * r, y - r, x, y - r);
    contentStream.curveTo(x - 0.5522848f * r, y - r, x - r, y - 0.5522848f * r, x - r, y);
    contentStream.fill();
    contentStream.setNonStrokingColor(Color.BLACK);
  }

  // Sets the fill color for the letters A to E, each an RGB triple in the 0 to 1 range; any other
  // label, including lower case, falls back to black. A null label throws NullPointerException
  // from the string switch, so callers must check for null first.
  private static void setRatingFontColor (PDPageContentStream contentStream, String labelText)
      throws IOException {
    switch (labelText) {
      case "A":
        contentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
        break;
      case "B":
        contentStream.setNonStrokingColor(0.71484375f, 0.8203125f, 0.2734375f);
        break;
      case "C":
        contentStream.setNonStrokingColor(0.890625f, 0.7421875f, 0.2578125f);
        break;
      case "D":
        contentStream.setNonStrokingColor(0.875f, 0.5078125f, 0.2265625f);
        break;
      case "E":
        contentStream.setNonStrokingColor(0.859375f, 0.1875f, 0.16796875f);
        break;
      default:
        contentStream.setNonStrokingColor(Color.BLACK);
        break;
    }
  }

  // Centers text horizontally on positionX and treats positionY as the top of the line. The width
  // is the font's glyph-space width divided by 1000 and scaled by the font size, and the baseline
  // sits one bounding-box height below positionY. For example, a text 2000 units wide at size 8 is
  // 16 points wide, so it starts 8 points left of positionX. Null text draws nothing.
  public static void drawCenterText (PDPageContentStream contentStream, PDFont font, int fontSize, String text, int positionX, int positionY) throws IOException {
    if (text != null) {
      float stringWidth = font.getStringWidth(text) / 1000 * fontSize;
      float fontHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;
      float startX = positionX - (stringWidth / 2);
      float startY = positionY - fontHeight;
      contentStream.beginText();
      contentStream.setFont(font, fontSize);
      contentStream.newLineAtOffset(startX, startY);
      contentStream.showText(text);
      contentStream.endText();
    }
  }

  // Centers text horizontally on finalX as drawCenterText does, but uses y directly as the
  // baseline and does not subtract the font height.
  public static void drawBreakdownValue (PDPageContentStream contentStream, PDFont font, int fontSize, String text,
      int finalX, int y) throws IOException {
    if (text != null) {
      float stringWidth = font.getStringWidth(text) / 1000 * fontSize;
      float startX = finalX - (stringWidth / 2);
      contentStream.beginText();
      contentStream.setFont(font, fontSize);
      contentStream.newLineAtOffset(startX, y);
      contentStream.showText(text);
      contentStream.endText();
    }
  }

  // Float overload of drawCenterText, with the same centering and top-edge rule.
  public static void drawCenterText (PDPageContentStream contentStream, PDFont font, int fontSize, String text,
      float positionX, float positionY) throws IOException {
    if (text != null) {
      float stringWidth = font.getStringWidth(text) / 1000 * fontSize;
      float fontHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;
      float startX = positionX - (stringWidth / 2);
      float startY = positionY - fontHeight;
      contentStream.beginText();
      contentStream.setFont(font, fontSize);
      contentStream.newLineAtOffset(startX, startY);
      contentStream.showText(text);
      contentStream.endText();
    }
  }

  // Writes text with its baseline starting at the given point; prepareContentStreamToWriteText
  // opens the text object and endText here closes it. Null text leaves the stream untouched.
  public static void drawText (PDPageContentStream contentStream, PDFont font, int fontSize, String text,
      int positionX, int positionY) throws IOException {
    if (text != null) {
      prepareContentStreamToWriteText(contentStream, font, fontSize, positionX, positionY);
      contentStream.showText(text);
      contentStream.endText();
    }
  }

  // Fills a rectangle from its lower-left corner and leaves the fill color set to color, so
  // callers set black again before drawing text.
  public static void drawRectangle (PDPageContentStream contentStream, int startX, int startY, int width, int height,
      Color color) throws IOException {
    contentStream.setNonStrokingColor(color);
    contentStream.addRect(startX, startY, width, height);
    contentStream.fill();
  }

  // Draws the image scaled to width by height with its lower-left corner at (x, y). A null image
  // is skipped, which is how a missing severity icon ends up blank. Drawing errors are logged, not
  // thrown.
  public static void drawIcon (PDPageContentStream contentStream, PDImageXObject severityIcon, int x, int y,
      int width, int height) {
    try {
      if (severityIcon != null) {
        contentStream.drawImage(severityIcon, x, y, width, height);
      }
    } catch (IOException e) {
      LOG.error(UNABLE_TO_DRAW_ICON_IN_PDF_ERROR_LOG_MESSAGE, e);
    }
  }

  // Encodes the image as PNG bytes in memory and passes them, together with imgId, to
  // PDImageXObject.createFromByteArray, which builds the image object for the document.
  public static PDImageXObject generatePDImage (PDDocument document, BufferedImage bImg, String imgId)
      throws IOException {
    ByteArrayOutputStream baos;
    baos = new ByteArrayOutputStream();
    ImageIO.write(bImg, "PNG", baos);
    baos.flush();
    byte[] imageInByte = baos.toByteArray();
    baos.close();
    return PDImageXObject.createFromByteArray(document, imageInByte, imgId);
  }

  // Maps each lower-case severity name to its icon, so the keys match SecurityIssue severities
  // after toLowerCase. Icons load in the order shown. If one fails with IOException, a warning is
  // logged and the map keeps only the icons loaded before it; lookups for the rest return null,
  // and drawIcon skips those.
  public static Map<String, PDImageXObject> loadSeverityIcons (PDDocument document) {
    Map<String, PDImageXObject> imagesMap = new HashMap<>();
    try {
      imagesMap.put("blocker",
          generatePDImage(document,
              readImageResource("/static/images/severity-blocker.png"),
              "icon-blocker"));
      imagesMap.put("critical",
          generatePDImage(document,
              readImageResource("/static/images/severity-critical.png"),
              "icon-critical"));

      imagesMap.put("major",
          generatePDImage(document,
              readImageResource("/static/images/severity-major.png"),
              "icon-major"));
      imagesMap.put("minor",
          generatePDImage(document,
              readImageResource("/static/images/severity-minor.png"),
              "icon-minor"));
      imagesMap.put("info",
          generatePDImage(document,
              readImageResource("/static/images/severity-info.png"),
              "icon-info"));
      imagesMap.put("multiple",
          generatePDImage(document,
              readImageResource("/static/images/severity-multiple.png"),
              "icon-multiple"));
      imagesMap.put("none",
          generatePDImage(document,
              readImageResource("/static/images/severity-none.png"),
              "icon-none"));

    } catch (IOException e) {
      LOG.warn("Unable to load severity icons: {}", e.getMessage());
    }
    return imagesMap;
  }

  // Reads an image from a classpath resource, and try-with-resources closes the stream after
  // decoding. ImageIO.read returns null when no reader recognizes the data.
  private static BufferedImage readImageResource (String path) throws IOException {
    try (InputStream in = PdfUtils.class.getResourceAsStream(path)) {
      return ImageIO.read(in);
    }
  }

  // Draws the footer image centered on x = 297 at y = 10: the left edge is 297 minus half the
  // width, so a 150-point-wide image starts at x = 222. Errors are logged, not thrown.
  public static void generateFooter (PDPageContentStream contentStream, PDImageXObject pdImage, int width,
      int height) {
    try {
      contentStream.drawImage(pdImage, (297 - (width / 2.0f)) , 10, width, height);
    } catch (IOException e) {
      LOG.error("Unable to draw image in PDF", e);
    }
  }

  // Draws the version in the label color at size 9 at (350, 756), then restores black; a null
  // version draws nothing.
  public static void writeVersionLabel (PDPageContentStream contentStream, PDFont font,
      String version) throws IOException {
    contentStream.setNonStrokingColor(Color.decode(LABELS_COLOR));
    drawText(contentStream, font, 9, version, 350, 756);
    contentStream.setNonStrokingColor(Color.BLACK);

  }

  // Draws up to 16 hotspot rows downward from y = 295, one every lineHeight points. Each row has
  // its severity icon at x = 63, the rule name at x = 107, the categories centered on x = 445 and
  // the count centered on x = 510. The centered cells use a top of 306 minus the row offset, since
  // drawCenterText lowers the baseline by the font height. With lineHeight 12, row 0 sits at 295
  // and row 15 at 115, and a seventeenth issue is replaced by DOTS_LINE at 103.
  public static void writeHotspotsBreakdown (PDDocument document, PDPageContentStream contentStream,
      ResourceBundle bundle, List<SecurityIssue> issues, int lineHeight, SecurityIssueType type) throws IOException {

    int marginLeft = 63;

    contentStream.setNonStrokingColor(Color.BLACK);
    for (int i = 0; i < issues.size(); i++) {
      // Only the first 16 rows fit on the page
      if (i == 16) {
        drawText(contentStream, getRegularFont(document), 8, DOTS_LINE, 107, 295 - (i * lineHeight));
        break;
      }
      // The icon map is built into the document for each row drawn. Severities are looked up in
      // lower case, so an unknown severity gets no icon.
      Map<String, PDImageXObject> icons = loadSeverityIcons(document);
      SecurityIssue hotspot = issues.get(i);
      drawIcon(contentStream, icons.get(hotspot.getSeverity().toLowerCase()), marginLeft, 294 - (i * lineHeight), 8,
          8);

      String ruleName = hotspot.getRuleName();
      // Names longer than 80 characters keep their first 80 and gain "...", so at most 83
      // characters are drawn.
      if (ruleName.length() > MAX_OWASP_DESCRIPTION_TEXT_LENGTH) {
        ruleName = ruleName.substring(0, MAX_OWASP_DESCRIPTION_TEXT_LENGTH) + "...";
      }
      drawText(contentStream, getRegularFont(document), 8, ruleName, 107, 295 - (i * lineHeight));
      List<String> owaspCategories = hotspot.getCategories();
      // The category cell text depends on type and is built by getCategoriesForBreakdown.
      drawCenterText(contentStream, getRegularFont(document), 8, getCategoriesForBreakdown(type, owaspCategories), 445, 306 - (i * lineHeight));
      drawCenterText(contentStream, getRegularFont(document), 8, String.valueOf(hotspot.getCount()), 510, 306 - (i * lineHeight));
    }

    // Checked after the loop, which draws nothing for an empty list; the message is bold 14
    // centered on x = 297, and its fill color is still set when the method returns.
    if (issues.isEmpty()) {
      contentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      drawCenterText(contentStream, getBoldFont(document), 14,
          bundle.getString("zalrolin.security.pdf.hotspots.none"), 297, 214);
    }
  }

  // Same layout as writeHotspotsBreakdown, placed higher on the page. Rows start at y = 640, icons
  // at 639 and centered cells at a top of 651. The empty-list message at y = 561 uses the
  // no-vulnerabilities key.
  public static void writeVulnerabilitiesBreakdown (PDDocument document, PDPageContentStream contentStream,
      ResourceBundle bundle, List<SecurityIssue> issues, int lineHeight, SecurityIssueType type) throws IOException {

    int marginLeft = 63;

    contentStream.setNonStrokingColor(Color.BLACK);
    for (int i = 0; i < issues.size(); i++) {
      // Only the first 16 rows fit on the page
      if (i == 16) {
        drawText(contentStream, getRegularFont(document), 8, DOTS_LINE, 107, 640 - (i * lineHeight));
        break;
      }
      Map<String, PDImageXObject> icons = loadSeverityIcons(document);
      SecurityIssue hotspot = issues.get(i);
      drawIcon(contentStream, icons.get(hotspot.getSeverity().toLowerCase()), marginLeft, 639 - (i * lineHeight), 8,
          8);

      String ruleName = hotspot.getRuleName();
      if (ruleName.length() > MAX_OWASP_DESCRIPTION_TEXT_LENGTH) {
        ruleName = ruleName.substring(0, MAX_OWASP_DESCRIPTION_TEXT_LENGTH) + "...";
      }
      drawText(contentStream, getRegularFont(document), 8, ruleName, 107, 640 - (i * lineHeight));
      List<String> owaspCategories = hotspot.getCategories();
      drawCenterText(contentStream, getRegularFont(document), 8, getCategoriesForBreakdown(type, owaspCategories), 445, 651 - (i * lineHeight));
      drawCenterText(contentStream, getRegularFont(document), 8, String.valueOf(hotspot.getCount()), 510, 651 - (i * lineHeight));
    }

    if (issues.isEmpty()) {
      contentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      drawCenterText(contentStream, getBoldFont(document), 14,
          bundle.getString("zalrolin.security.pdf.vulnerabilities.none"), 297, 561);
    }
  }

  // Draws precomputed OWASP breakdown rows with the same positions as
  // writeVulnerabilitiesBreakdown. Each row already holds its category text, and the last column
  // shows its vulnerability count.
  public static void writeOwaspVulnerabilitiesBreakdown (PDDocument document, PDPageContentStream contentStream,
      ResourceBundle bundle, List<OwaspBreakdownByRuleRow> breakdownRows, int lineHeight) throws IOException {

    int marginLeft = 63;

    contentStream.setNonStrokingColor(Color.BLACK);
    for (int i = 0; i < breakdownRows.size(); i++) {
      // Only the first 16 rows fit on the page
      if (i == 16) {
        drawText(contentStream, getRegularFont(document), 8, DOTS_LINE, 107, 640 - (i * lineHeight));
        break;
      }
      Map<String, PDImageXObject> icons = loadSeverityIcons(document);
      OwaspBreakdownByRuleRow row = breakdownRows.get(i);
      drawIcon(contentStream, icons.get(row.getSeverity().toLowerCase()), marginLeft, 639 - (i * lineHeight), 8,
          8);

      String ruleName = row.getRuleName();
      if (ruleName.length() > MAX_OWASP_DESCRIPTION_TEXT_LENGTH) {
        ruleName = ruleName.substring(0, MAX_OWASP_DESCRIPTION_TEXT_LENGTH) + "...";
      }
      drawText(contentStream, getRegularFont(document), 8, ruleName, 107, 640 - (i * lineHeight));
      String owaspCategory = row.getCategories();
      drawCenterText(contentStream, getRegularFont(document), 8, owaspCategory, 445, 651 - (i * lineHeight));
      drawCenterText(contentStream, getRegularFont(document), 8, String.valueOf(row.getVulnerabilities()), 510, 651 - (i * lineHeight));
    }

    if (breakdownRows.isEmpty()) {
      contentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      drawCenterText(contentStream, getBoldFont(document), 14,
          bundle.getString("zalrolin.security.pdf.vulnerabilities.none"), 297, 561);
    }
  }

  // Wraps the description into 7-point lines at x, moving down 7 points per line from startY, and
  // keeps at most three lines. A word is added with a trailing space while the current line length
  // plus the word stays within 80; a word that would exceed that first flushes the line, then
  // starts the next one. When the third line is flushed, the loop stops and the remaining words
  // are dropped. If fewer than three lines were flushed, the unfinished line is drawn after the
  // loop.
  public static void writeOwaspTop10CategoryDescription (PDPageContentStream contentStream, ResourceBundle bundle,
      int category, String subCategory, PDFont regularFont, int x, int startY) throws IOException {
    // The key is built from its parts: category 1 with subCategory "2" reads
    // "zalrolin.security.owasp.top10.A1.2.description". A missing key throws
    // MissingResourceException.
    String description = bundle.getString("zalrolin.security.owasp.top10.A" + category + "." + subCategory + ".description");
    int maxChars = MAX_OWASP_DESCRIPTION_TEXT_LENGTH;
    int y = startY;
    int maxLines = 3;
    int lines = 0;

    // Splitting on single spaces turns two spaces in a row into an empty word, which adds only one
    // space.
    String[] words = description.split(" ");
    StringBuilder line = new StringBuilder();

    for (String word : words) {
      if (lines >= maxLines) {
        break;
      }
      // The stored line already ends in a space. So a 76-character line accepts a 4-letter word,
      // for a total of 80, but not a 5-letter word, which would make 81.
      if ((line.length() + word.length()) <= maxChars) {
        line.append(word).append(" ");
      } else {
        lines++;
        prepareContentStreamToWriteText(contentStream, regularFont, 7, x, y);
        // Reached only on the third flush; the three removed characters are the trailing space and
        // the last two characters of the line's final word.
        if (lines == maxLines) {
          line.setLength(line.length() - 3); // Remove the last 3 characters to make room for the ellipsis
          line.append("...");
          contentStream.showText(line.toString());
        } else {
          contentStream.showText(line.toString());
        }
        contentStream.endText();
        // The line step equals the 7-point font size.
        y -= 7;
        line = new StringBuilder(word).append(" ");
      }
    }
    // When the limit was hit, the word that triggered the third flush stays in line and is never
    // drawn.
    if (lines < maxLines) {
      prepareContentStreamToWriteText(contentStream, regularFont, 7, x, y);
      contentStream.showText(line.toString());
      contentStream.endText();
    }
  }

  // Chooses the footer image from the project setting: an empty value selects the bundled default,
  // and any other value is opened as a URL. A malformed URL or an image-read failure switches to
  // the bundled error image. So does content that no ImageIO reader can decode, because
  // ImageIO.read then returns null. Other IOExceptions from the URL propagate to the caller.
  public static BufferedImage getFooterBufferedImage (String projectKey, WsClient wsClient,
      SonarQubeQualifier sonarQubeQualifier) throws IOException {
    String footerImageUrl = new SonarQubeSettingsManager(wsClient).get(
        projectKey,
        "zalrolinSecurity.footer_logo_url",
        sonarQubeQualifier);
    BufferedImage bImg;
    if (footerImageUrl.isEmpty()) {
      LOG.debug("Loading default footer image from classpath");
      bImg = ImageIO.read(PdfUtils.class.getResourceAsStream("/static/images/zalrolin.png"));
    } else {
      LOG.debug("Loading footer image URL from settings: {}", footerImageUrl);
      try {
        bImg = ImageIO.read(new URL(footerImageUrl));
      } catch (IIOException | MalformedURLException e) {
        LOG.error("Error loading custom footer image: {}", footerImageUrl);
        LOG.error("Error: {}", e.getMessage());
        LOG.debug("Loading footer error image from classpath");
        bImg = ImageIO.read(PdfUtils.class.getResourceAsStream("/static/images/footer-error.png"));
      }
    }
    // Also catches a default image that ImageIO could not decode; in that case the logged URL is
    // the empty setting.
    if (bImg == null) {
      LOG.error("Error loading custom footer image: {}", footerImageUrl);
      LOG.debug("Loading footer error image from classpath");
      bImg = ImageIO.read(PdfUtils.class.getResourceAsStream("/static/images/footer-error.png"));
    }
    return bImg;
  }

  // Makes the text end at rightMargin by starting it the full string width to the left, so a
  // 40-point-wide label with rightMargin 550 starts at 510. y is the top of the line, as in
  // drawCenterText. closeContent in finally is the only endText on this path. An IOException is
  // logged as an error; any other Throwable, such as a character the font can't encode, is logged
  // as a warning, and nothing is thrown.
  public static void drawRightAlignedText (PDPageContentStream contentStream, PDFont font, int fontSize,
      String labelText, int rightMargin, int y) {
    if (labelText != null) {
      try {
        float stringWidth = font.getStringWidth(labelText) / 1000 * fontSize;
        float fontHeight = font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000 * fontSize;
        float startX = rightMargin - stringWidth;
        float startY = y - fontHeight;
        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        contentStream.newLineAtOffset(startX, startY);
        contentStream.showText(labelText);
      } catch (IOException e) {
        LOG.error(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, labelText);
        LOG.error("Exception: {}", e.getMessage(), e);
      } catch (Throwable e) {
        LOG.warn(UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE, e.getMessage());
      } finally {
        closeContent(contentStream);
      }
    }
  }

  // Returns the image as PNG bytes, or an empty array if encoding fails for any reason, with the
  // reason logged.
  public static byte[] getByteArrayFromBufferedImage (BufferedImage bImg) {
    try {
      ByteArrayOutputStream baos;
      baos = new ByteArrayOutputStream();
      ImageIO.write(bImg, "PNG", baos);
      baos.flush();
      byte[] imageInByte = baos.toByteArray();
      baos.close();
      return imageInByte;
    } catch (Exception e) {
      LOG.error("Error getting byte array from buffered image, returning empty byte array, reason -> {}",
          e.getMessage());
      LOG.debug("Error getting byte array from buffered image, returning empty byte array", e);
      return new byte[0];
    }
  }

  // Loads the logo at sonarQubeLogoPath from the classpath, failing with NullPointerException if
  // it is absent, and draws it with its lower-left corner at (50, 785). An image taller than 25
  // points is scaled to 25 high with its width scaled by integer division, so 200 by 50 becomes
  // 100 by 25; a smaller image keeps its size.
  public static void drawHeaderLogo (PDDocument document, PDPageContentStream contentStream, String sonarQubeLogoPath,
      String sonarqubeLogo) throws IOException {
    BufferedImage bImg = ImageIO.read(Objects.requireNonNull(CwePdfActionHandler.class.getResourceAsStream(sonarQubeLogoPath)));
    PdfUtils.drawIcon(contentStream, PDImageXObject.createFromByteArray(document, PdfUtils.getByteArrayFromBufferedImage(bImg), sonarqubeLogo),
        50, 785,
        bImg.getHeight() > MAX_HEADER_LOGO_HEIGHT ? bImg.getWidth() * MAX_HEADER_LOGO_HEIGHT / bImg.getHeight() : bImg.getWidth(),
        bImg.getHeight() > MAX_HEADER_LOGO_HEIGHT ? MAX_HEADER_LOGO_HEIGHT : bImg.getHeight());

  }

  // Gets the image from getFooterBufferedImage and caps its height at 35 while keeping
  // proportions, so 300 by 70 becomes 150 by 35. It then re-encodes the image as PNG and hands it
  // to generateFooter for centering.
  public static void drawFooterImage (String projectKey, WsClient wsClient, PDDocument document,
      PDPageContentStream contentStream, SonarQubeQualifier sonarQubeQualifier) throws IOException {
    BufferedImage bImg = getFooterBufferedImage(projectKey, wsClient, sonarQubeQualifier);
    int height = bImg.getHeight() > MAX_FOOTER_LOGO_HEIGHT ? MAX_FOOTER_LOGO_HEIGHT : bImg.getHeight();
    int width = bImg.getHeight() > MAX_FOOTER_LOGO_HEIGHT ? bImg.getWidth() * MAX_FOOTER_LOGO_HEIGHT / bImg.getHeight() : bImg.getWidth();
    ByteArrayOutputStream baos;
    baos = new ByteArrayOutputStream();
    ImageIO.write(bImg, "PNG", baos);
    baos.flush();
    byte[] imageInByte = baos.toByteArray();
    baos.close();
    generateFooter(contentStream, PDImageXObject.createFromByteArray(document, imageInByte, "footer"), width,
        height);
  }

  // Draws the colored rule under the header, then the plugin name at (474, 803). The title is the
  // year inserted into the CWE pattern, right-aligned to 549 with its top at 805. Black is set
  // again after the rule because drawRectangle leaves its own color active.
  public static void writeCWEHeader (PDDocument document, PDPageContentStream contentStream, String year,
      ResourceBundle bundle) throws IOException {
    drawRectangle(contentStream, 50, 780, 500, 2, Color.decode("#838c4c"));
    contentStream.setNonStrokingColor(Color.BLACK);
    PDType0Font regularFont = getRegularFont(document);
    PDType0Font boldFont = getBoldFont(document);
    PdfUtils.drawText(contentStream, regularFont, 8, bundle.getString("zalrolin.security.plugin.name"), 474, 803);
    PdfUtils.drawRightAlignedText(contentStream, boldFont, 14,
        String.format(bundle.getString(SECURITY_TITLE_CWE_YEAR_L10N_KEY), year), 549, 805);

  }

  // Draws the same rule as writeCWEHeader, then the OWASP image at (452, 785), the plugin name at
  // (474, 805) and owaspType in 12-point text at (524, 791).
  public static void writeOWASPHeader (PDDocument document, PDPageContentStream contentStream, ResourceBundle bundle,
      String owaspType) throws IOException {
    drawRectangle(contentStream, 50, 780, 500, 2, Color.decode("#838c4c"));
    contentStream.setNonStrokingColor(Color.BLACK);
    PDType0Font regularFont = getRegularFont(document);
    writeOWASPHeaderImage(document, contentStream, 452, 785);
    PdfUtils.drawText(contentStream, regularFont, 8, bundle.getString("zalrolin.security.plugin.name"), 474, 805);
    PdfUtils.drawText(contentStream, regularFont, 12, owaspType, 524, 791);

  }

  // Loads the bundled OWASP image, failing with NullPointerException if it is absent, and draws it
  // at the given lower-left corner. Height is min(h, 20) and the width shrinks by the same ratio,
  // so 60 by 30 becomes 40 by 20.
  public static void writeOWASPHeaderImage (PDDocument document, PDPageContentStream contentStream, int startX,
      int startY) throws IOException {
    BufferedImage bImg = ImageIO.read(Objects.requireNonNull(PdfUtils.class.getResourceAsStream("/static/images/owasp.png")));
    int maxHeight = 20;
    int height = Math.min(bImg.getHeight(), maxHeight);
    int width = bImg.getHeight() > maxHeight ? bImg.getWidth() * maxHeight / bImg.getHeight() : bImg.getWidth();
    ByteArrayOutputStream baos;
    baos = new ByteArrayOutputStream();
    ImageIO.write(bImg, "PNG", baos);
    baos.flush();
    byte[] imageInByte = baos.toByteArray();
    baos.close();
    PdfUtils.drawIcon(contentStream, PDImageXObject.createFromByteArray(document, imageInByte, "owasp"), startX, startY, width,
        height);
  }

  // Draws the 7-point labels of the project-info row in the label color. The project-name and
  // version labels use keys suffixed with the qualifier's toString, so each qualifier needs its
  // own bundle entries, or getString throws MissingResourceException. The branch icon goes just
  // left of the branch label, and the last-analysis label is right-aligned to 550 with its top at
  // 775.
  @SuppressWarnings("squid:S1192")
  public static void writeProjectInfoLabels (PDDocument document, PDPageContentStream contentStream,
      SonarQubeProject sonarQubeProject, ResourceBundle bundle) throws IOException {
    contentStream.setNonStrokingColor(Color.decode(PdfUtils.LABELS_COLOR));
    PDType0Font boldFont = PdfUtils.getBoldFont(document);
    PdfUtils.drawText(contentStream, boldFont, 7,
        bundle.getString("zalrolin.security.project.name.label." + sonarQubeProject.getSonarQubeQualifier()
            .toString()), 50, 765);
    PdfUtils.drawText(contentStream, boldFont, 7, bundle.getString("zalrolin.security.branch.name.label"),
        250, 765);
    PdfUtils.drawIcon(contentStream,
        PdfUtils.generatePDImage(document, ImageIO.read(Objects.requireNonNull(PdfUtils.class.getResourceAsStream("/static/images/branch.png"))),
            "branch-icon"), 235, 753, 12, 12);
    PdfUtils.drawText(contentStream, boldFont, 7,
        bundle.getString("zalrolin.security.project.version.label." + sonarQubeProject.getSonarQubeQualifier()
            .toString()), 380, 765);
    contentStream.setNonStrokingColor(Color.decode(PdfUtils.LABELS_COLOR));
    PdfUtils.drawRightAlignedText(contentStream, boldFont, 7,
        bundle.getString("zalrolin.security.last.analysis.date.label"), 550, 775);
  }

  // Tries to draw the name as text. If that fails with anything other than IOException, such as
  // glyphs the font lacks, the name is drawn as an image instead. Line breaks are first turned
  // into dots so the name stays on one line. The finally block closes the text object before the
  // fallback, because the image must be drawn outside a text object. An IOException is only
  // logged.
  public static void drawProjectNameText (PDPageContentStream contentStream, PDDocument document, PDFont font,
      int fontSize, String text, int positionX, int positionY) {
    if (text != null) {
      boolean draw = false;
      try {
        text = text.replace('\n', '.');
        prepareContentStreamToWriteText(contentStream, font, fontSize, positionX, positionY);
        contentStream.showText(text);
      } catch (IOException e) {
        LOG.error(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, text);
        LOG.debug(UNABLE_TO_DRAW_TEXT_IN_PDF_ERROR_LOG_MESSAGE, e.getMessage(), e);
      } catch (Throwable e) {
        draw = true;
        LOG.warn(UNABLE_TO_DRAW_TEXT_DUE_TO_FONT_SUPPORT_ERROR_LOG_MESSAGE, e.getMessage());
      } finally {
        closeContent(contentStream);
        if (draw) {
          writeTextImage(contentStream, document, text, positionX, positionY, fontSize);
        }
      }
    }
  }

  // Sets the font, opens the text object and moves to the baseline start. Callers must then show
  // text and call endText, either directly or through closeContent.
  public static void prepareContentStreamToWriteText (PDPageContentStream contentStream, PDFont font, int fontSize,
      int startX, int startY) throws IOException {
    contentStream.setFont(font, fontSize);
    contentStream.beginText();
    contentStream.newLineAtOffset(startX, startY);
  }

  // Renders projectName with the platform SansSerif font at 500 pixels, on a canvas 500 pixels
  // wide per character and 600 high, with the baseline at y = 500 and a 50-pixel left inset. The
  // image is scaled to at most maxHeight points high, with width in proportion, and drawn 2 points
  // below startY. For a 10-character name and maxHeight 8, the canvas is 5000 by 600 and is drawn
  // 66 by 8.
  public static void writeTextImage (PDPageContentStream contentStream, PDDocument document, String projectName,
      int startX, int startY, int maxHeight) {
    try {
      int finalFontSize = 50;
      Font javaFont = new Font("SansSerif", Font.PLAIN, finalFontSize * 10);
      BufferedImage bufferedImage = new BufferedImage(finalFontSize * projectName.length() * 10,
          finalFontSize * 10 + (finalFontSize * 2), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = bufferedImage.createGraphics();
      g2d.setFont(javaFont);
      g2d.setColor(java.awt.Color.BLACK);
      g2d.drawString(projectName, finalFontSize, finalFontSize * 10);
      g2d.dispose();
      PDImageXObject image = PDImageXObject.createFromByteArray(document,
          getByteArrayFromBufferedImage(bufferedImage), "text-image");
      PdfUtils.drawIcon(contentStream,
          image, startX, (startY - 2),
          bufferedImage.getHeight() > maxHeight ?
              bufferedImage.getWidth() * maxHeight / bufferedImage.getHeight() :
              bufferedImage.getWidth(),
          Math.min(bufferedImage.getHeight(), maxHeight));
    } catch (IOException e) {
      LOG.warn("Cannot create PDImageXObject from byte array to write text image, reason -> {}", e.getMessage());
      LOG.debug("Cannot create PDImageXObject from byte array to write text image", e);
    }
  }

  // Draws the 8-point values on y = 755: the abbreviated name through drawProjectNameText with its
  // image fallback, the main-branch text or branchName at x = 250, and the version at x = 380 for
  // the PROJECT qualifier only. The date is right-aligned to 550 with its top at 765.
  // StringUtils.abbreviate returns null for null input, and the draw helpers then skip it.
  public static void writeProjectInfoValues (PDDocument document, PDPageContentStream contentStream,
      SonarQubeProject sonarQubeProject, boolean isMainBranch, String date, String branchName, ResourceBundle bundle)
      throws IOException {
    String mainBranchLabel = bundle.getString("zalrolin.security.main.branch.text");
    contentStream.setNonStrokingColor(Color.BLACK);
    PDType0Font regularFont = PdfUtils.getRegularFont(document);
    int yPos = 755;
    PdfUtils.drawProjectNameText(contentStream, document, regularFont, 8,
        StringUtils.abbreviate(sonarQubeProject.getName(), MAX_PROJECT_NAME_WIDTH), 50, yPos);
    if (isMainBranch) {
      PdfUtils.drawText(contentStream, regularFont, 8, StringUtils.abbreviate(mainBranchLabel, MAX_BRANCH_NAME_WIDTH), 250,
          yPos);
    } else {
      PdfUtils.drawText(contentStream, regularFont, 8, StringUtils.abbreviate(branchName, MAX_BRANCH_NAME_WIDTH), 250,
          yPos);
    }
    if (SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
      PdfUtils.drawText(contentStream, regularFont, 8, StringUtils.abbreviate(sonarQubeProject.getVersion(), MAX_VERSION_NAME_WIDTH),
          380, yPos);
    }

    PdfUtils.drawRightAlignedText(contentStream, regularFont, 8, date, 550, yPos + 10);
  }

  // Fills the top band from (20, 640), 555 by 190, with white first, which paints over anything
  // drawn there earlier. It then draws the SonarQube logo, the rule and the fixed title at (470,
  // 805).
  public static void writeFirstPageHeader (PDDocument document, PDPageContentStream contentStream)
      throws IOException {
    contentStream.setFont(PdfUtils.getRegularFont(document), 10f);
    PdfUtils.drawRectangle(contentStream, 20, 640, 555, 190, Color.WHITE);
    drawHeaderLogo(document, contentStream, "/static/images/sonarqube.png", "sonarqube-logo");
    PdfUtils.drawRectangle(contentStream, 50, 780, 500, 2, Color.decode("#838c4c"));
    contentStream.setNonStrokingColor(Color.BLACK);
    PdfUtils.drawText(contentStream, PdfUtils.getRegularFont(document), 8, "Security Assessment", 470, 805);
  }

  // 8-point form of writeProjectInfoLabels, with the branch label at x = 270 and its icon at (255,
  // 750). It sets no color, so the labels use whatever fill color is already active on the stream.
  public static void writeCommonHeaderLabels (ResourceBundle bundle, SonarQubeProject sonarQubeProject,
      PDDocument document, PDPageContentStream contentStream) throws IOException {
    PDType0Font boldFont = PdfUtils.getBoldFont(document);
    PdfUtils.drawText(contentStream, boldFont, 8,
        bundle.getString("zalrolin.security.project.name.label." + sonarQubeProject.getSonarQubeQualifier()
            .toString()), 50, 765);
    PdfUtils.drawText(contentStream, boldFont, 8, bundle.getString("zalrolin.security.branch.name.label"),
        270, 765);
    PdfUtils.drawText(contentStream, boldFont, 8,
        bundle.getString("zalrolin.security.project.version.label." + sonarQubeProject.getSonarQubeQualifier()
            .toString()), 380, 765);
    PdfUtils.drawRightAlignedText(contentStream, boldFont, 8,
        bundle.getString("zalrolin.security.last.analysis.date.label"), 550, 775);
    PdfUtils.drawIcon(contentStream,
        PdfUtils.generatePDImage(document, ImageIO.read(Objects.requireNonNull(PdfUtils.class.getResourceAsStream("/static/images/branch.png"))),
            "branch-icon"), 255, 750, 12, 12);
  }

  // Draws the values that match writeCommonHeaderLabels, on y = 750. The main-branch text is shown
  // when the qualifier is PORTFOLIO, and branchName otherwise. The version appears only for
  // PROJECT, and the project's last-analysis value is right-aligned to 550 with its top at 760.
  public static void writeCommonHeaderValues (String branchName, ResourceBundle bundle,
      SonarQubeProject sonarQubeProject, PDDocument document, PDPageContentStream contentStream) throws IOException {
    boolean isMainBranch = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());
    PDType0Font regularFont = PdfUtils.getRegularFont(document);
    contentStream.setNonStrokingColor(Color.BLACK);
    PdfUtils.drawProjectNameText(contentStream, document, regularFont, 8,
        StringUtils.abbreviate(sonarQubeProject.getName(), MAX_PROJECT_NAME_WIDTH), 50, 750);
    if (isMainBranch) {
      PdfUtils.drawText(contentStream, regularFont, 8,
          StringUtils.abbreviate(bundle.getString("zalrolin.security.main.branch.text"),
              MAX_BRANCH_NAME_WIDTH), 270, 750);
    } else {
      PdfUtils.drawText(contentStream, regularFont, 8, StringUtils.abbreviate(branchName, MAX_BRANCH_NAME_WIDTH), 270,
          750);
    }
    if (SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
      PdfUtils.drawText(contentStream, regularFont, 8,
          StringUtils.abbreviate(sonarQubeProject.getVersion(),
              MAX_VERSION_NAME_WIDTH), 380, 750);
    }
    PdfUtils.drawRightAlignedText(contentStream, regularFont, 8, sonarQubeProject.getLastAnalysis(), 550, 760);
  }

  // Loads /static/images/<sonarqubeOwaspTitle>.png, so a title "owasp" reads
  // /static/images/owasp.png, and throws NullPointerException if that resource is absent. It caps
  // the image height at 40 with width in proportion, draws it at the given corner and names the
  // image after the title.
  public static void writeBreakdownLogoImage (PDDocument document, PDPageContentStream contentStream,
      String sonarqubeOwaspTitle, int startX, int startY) throws IOException {
    BufferedImage bImg = ImageIO.read(Objects.requireNonNull(ASVSPdfActionHandler.class.getResourceAsStream(String.format("/static/images/%s.png",
        sonarqubeOwaspTitle))));
    int maxHeight = 40;
    int height = Math.min(bImg.getHeight(), maxHeight);
    int width = bImg.getHeight() > maxHeight ? bImg.getWidth() * maxHeight / bImg.getHeight() : bImg.getWidth();
    ByteArrayOutputStream baos;
    baos = new ByteArrayOutputStream();
    ImageIO.write(bImg, "PNG", baos);
    baos.flush();
    byte[] imageInByte = baos.toByteArray();
    baos.close();
    PdfUtils.drawIcon(contentStream, PDImageXObject.createFromByteArray(document, imageInByte, sonarqubeOwaspTitle), startX, startY,
        width, height);
  }

  // Fills the whole media box with the background color, so it must come before any other drawing
  // on the page or it covers that drawing. The fill color stays set to the background color
  // afterwards.
  public static void setPageBackground (PDPage page, PDPageContentStream pageContentStream) throws IOException {
    pageContentStream.addRect(0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
    pageContentStream.setNonStrokingColor(Color.decode(PAGE_BACKGROUND_COLOR));
    pageContentStream.fill();
  }

  // Adds a trailing space after each category. OWASP keeps the categories as given, and CWE
  // prefixes each with "CWE-", so ["79", "89"] becomes "CWE-79 CWE-89 ". Any other type, or an
  // empty list, gives an empty string. The trailing space counts in the width that drawCenterText
  // centers.
  private static String getCategoriesForBreakdown (SecurityIssueType type, List<String> owaspCategories) {
    StringBuilder categoriesText = new StringBuilder();
    if (SecurityIssueType.OWASP.equals(type)) {
      for (String owaspCategory : owaspCategories) {
        categoriesText.append(owaspCategory).append(" ");
      }
    } else if (SecurityIssueType.CWE.equals(type)) {
      for (String owaspCategory : owaspCategories) {
        categoriesText.append("CWE-").append(owaspCategory).append(" ");
      }
    }
    return categoriesText.toString();
  }

  // Ends the current text object and logs an IOException instead of throwing, so it can run from
  // finally blocks.
  public static void closeContent (PDPageContentStream contentStream) {
    try {
      contentStream.endText();
    } catch (IOException e) {
      LOG.error(ERROR_CLOSING_CONTENT_STREAM_LOG_MESSAGE, e);
    }
  }

}
