package com.zalrolin.sonar.plugins.overview.util;

import com.zalrolin.sonar.plugins.overview.pdf.Fonts;

import java.awt.Color;
import java.awt.FontFormatException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PdfUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(PdfUtils.class);
  public static final Color LABELS_COLOR = Color.decode("#807D78");
  /** Size rating color. */
  public static final Color SIZE_RATING_COLOR = new Color(0.30859375f, 0.625f, 0.82421875f);
  /**
   * Unmodifiable: calling add or remove throws UnsupportedOperationException.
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
      "comment_lines"));

  // Utility class
  private PdfUtils() {}

  /**
   * Get font to use in PDF.
   *
   * @param document the PDF document
   * @param font the font resource path
   *
   * @return the font
   *
   * @throws IOException when there's a problem reading the fonts file
   */
  public static PDType0Font getFont(
      PDDocument document,
      String font
  ) throws IOException {
    // The resource path is resolved relative to this class's package unless it starts with '/'.
    return PDType0Font.load( document, PdfUtils.class.getResourceAsStream( font ) );
  }

  /**
   * Draw icon.
   *
   * @param document PDDocument
   * @param contentStream PDPageContentStream
   * @param path image path
   * @param x position
   * @param y position
   * @param width width
   * @param height height
   */
  public static void drawIcon(
      PDDocument document,
      PDPageContentStream contentStream,
      final String path,
      int x,
      int y,
      int width,
      int height
  ) {
    try {
      // `path` is parsed as a URL, so a malformed one raises MalformedURLException, an
      // IOException, and is logged. If ImageIO cannot decode the image it returns null, and
      // ImageIO.write then throws IllegalArgumentException, which is not caught here.
      BufferedImage image = ImageIO.read( new URL(path) );
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Whatever the source format, the image is re-encoded as PNG before being handed to PDFBox.
      ImageIO.write( image, "PNG", baos );
      baos.flush();
      byte[] bytes = baos.toByteArray();
      baos.close();
      contentStream.drawImage(
          PDImageXObject.createFromByteArray( document, bytes, "icon" ), x, y, width, height
      );
    } catch ( IOException ex ) {
      LOGGER.error( "Unable to draw icon in PDF", ex );
    }
  }

  /**
   * Draw image.
   *
   * @param document PDDocument
   * @param contentStream PDPageContentStream
   * @param logo BufferedImage
   * @param x position
   * @param y position
   * @param width width
   * @param height height
   */
  public static void drawImage(
      PDDocument document,
      PDPageContentStream contentStream,
      BufferedImage logo,
      int x,
      int y,
      int width,
      int height
  ) {
    drawIcon( document, contentStream, logo, x, y, width, height );
  }

  /**
   * Draw icon.
   *
   * @param document PDDocument
   * @param contentStream PDPageContentStream
   * @param image BufferedImage
   * @param x position
   * @param y position
   * @param width width
   * @param height height
   */
  public static void drawIcon(
      PDDocument document,
      PDPageContentStream contentStream,
      BufferedImage image,
      int x,
      int y,
      int width,
      int height
  ) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(image, "PNG", baos );
      baos.flush();
      byte[] bytes = baos.toByteArray();
      baos.close();
      contentStream.drawImage(
          PDImageXObject.createFromByteArray( document, bytes, "icon" ), x, y, width, height
      );
    } catch ( IOException e ) {
      LOGGER.error( "Unable to draw icon in PDF", e );
    }
  }

  /**
   * Draw icon.
   *
   * @param contentStream PDPageContentStream
   * @param icon PDImageXObject
   * @param x position
   * @param y position
   * @param width width
   * @param height height
   */
  public static void drawIcon(
      PDPageContentStream contentStream,
      PDImageXObject icon,
      int x,
      int y,
      int width,
      int height
  ) {
    try {
      // A null icon draws nothing and is not an error.
      if ( icon != null ) {
        contentStream.drawImage( icon, x, y, width, height );
      }
    } catch ( IOException e ) {
      LOGGER.error( "Unable to draw icon in PDF", e );
    }
  }

  /**
   * Draw empty rating circle.
   *
   * @param contentStream PDPageContentStream
   * @param x position
   * @param y position
   * @param radius radius
   * @param rating String
   *
   * @throws IOException IOException
   */
  public static void drawEmptyRatingCircle(
      PDPageContentStream contentStream,
      int x,
      int y,
      int radius,
      String rating
  ) throws IOException {
    // A null rating draws nothing. An unrecognised rating keeps whatever fill colour is already
    // set.
    if ( rating != null ) {
      switch ( rating ) {
        case "A" -> contentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
        case "B" -> contentStream.setNonStrokingColor(0.71484375f, 0.8203125f, 0.2734375f);
        case "C" -> contentStream.setNonStrokingColor(0.890625f, 0.7421875f, 0.2578125f);
        case "D" -> contentStream.setNonStrokingColor(0.875f, 0.5078125f, 0.2265625f);
        case "E" -> contentStream.setNonStrokingColor(0.859375f, 0.1875f, 0.16796875f);
        case "NONE" -> contentStream.setNonStrokingColor(0.17578125f, 0.26171875f, 0.31640625f);
        default -> {
          // PASS
        }
      }

      // 0.5522848 is the usual control-point factor for drawing a quarter circle as one cubic
      // Bezier curve; with radius 10 the control points sit about 5.52 units from each axis point.
      float magic = 0.5522848f;
      //  starting angle
      contentStream.moveTo( x-radius, y );

      // first quadrant
      // controlPt1, controlPt2, endPt
      contentStream.curveTo(
          x-radius, y+(float) (radius * magic),
          x-(float) (radius * magic), y+radius,
          x, y+radius
      );

      // second quadrant
      contentStream.curveTo(
          x+(float) (radius * magic), y+radius,
          x+radius, y+(float) (radius * magic),
          x+radius, y
      );

      // third quadrant
      contentStream.curveTo(
          x+radius, y-(float) (radius * magic),
          x+(float) (radius * magic), y-radius,
          x, y-radius
      );

      // fourth quadrant
      contentStream.curveTo(
          x-(float) (radius * magic), y-radius,
          x-radius, y-(float) (radius * magic),
          x-radius, y
      );

      contentStream.fill();
      contentStream.setNonStrokingColor(Color.BLACK);
    }
  }

  /**
   * Draw size rating circle.
   *
   * @param contentStream PDPageContentStream
   * @param x int
   * @param y int
   * @param radius int
   *
   * @throws IOException IOException
   */
  public static void drawSizeRatingCircle(
      PDPageContentStream contentStream,
      int x,
      int y,
      int radius
  ) throws IOException {
    drawCircle( contentStream, x, y, radius, SIZE_RATING_COLOR );
  }

  /**
   * Draw circle/ellipse.
   *
   * @param contentStream content
   * @param x X
   * @param y Y
   * @param radius radius
   * @param color what color
   *
   * @throws IOException IOException
   */
  public static void drawCircle(
      PDPageContentStream contentStream,
      int x,
      int y,
      int radius,
      Color color
  ) throws IOException {
    // Every drawing helper here resets the fill colour to black when done, so callers can rely on
    // black afterwards.
    contentStream.setNonStrokingColor( color );

    float magic = 0.5522848f;
    //  starting angle
    contentStream.moveTo( x - radius, y );

    // first quadrant
    // controlPt1, controlPt2, endPt
    contentStream.curveTo(
        x - radius, y + (float) (radius * magic),
        x - (float) (radius * magic), y + radius,
        x, y + radius
    );

    // second quadrant
    contentStream.curveTo(
        x + (float) (radius * magic), y + radius,
        x + radius, y + (float) (radius * magic),
        x + radius, y
    );

    // third quadrant
    contentStream.curveTo(
        x + radius, y - (float) (radius * magic),
        x + (float) (radius * magic), y - radius,
        x, y - radius
    );

    // fourth quadrant
    contentStream.curveTo(
        x - (float) (radius * magic), y - radius,
        x - radius, y - (float) (radius * magic),
        x - radius, y
    );

    contentStream.fill();
    contentStream.setNonStrokingColor( Color.BLACK );
  }

  /**
   * Set color for duplicated rating.
   *
   * @param contentStream PDPageContentStream
   * @param duplication Double
   *
   * @return radius of the inner mark for the rating
   *
   * @throws IOException IOException
   */
  private static int setDuplicatedRatingColor(
      PDPageContentStream contentStream,
      Double duplication
  ) throws IOException {
    // Thresholds are half-open: below 3, [3, 5), [5, 10), [10, 20) and 20 or more. A NaN matches
    // none of them, leaves the fill colour unchanged and returns 0; a null value throws
    // NullPointerException on unboxing.
    if (duplication < 3.0) {
      contentStream.setNonStrokingColor( 0.2890625f, 0.6484375f, 0.1875f);
      return 0;
    } else if (duplication >= 3.0 && duplication < 5.0) {
      contentStream.setNonStrokingColor( 0.71484375f, 0.8203125f, 0.2734375f);
      return 4;
    } else if (duplication >= 5.0 && duplication < 10.0) {
      contentStream.setNonStrokingColor( 0.890625f, 0.7421875f, 0.2578125f);
      return 8;
    } else if (duplication >= 10.0 && duplication < 20.0) {
      contentStream.setNonStrokingColor( 0.875f, 0.5078125f, 0.2265625f);
      return 12;
    } else if (duplication >= 20.0) {
      contentStream.setNonStrokingColor( 0.859375f, 0.1875f, 0.16796875f);
      return 16;
    }
    return 0;
  }

  /**
   * Draw circle.
   *
   * @param contentStream PDPageContentStream
   * @param x int
   * @param y int
   * @param radius int
   *
   * @throws IOException IOException
   */
  private static void drawCircle(
      PDPageContentStream contentStream,
      int x,
      int y,
      int radius
  ) throws IOException {

    float magic = 0.5522848f;
    //  starting angle
    contentStream.moveTo( x-radius, y );

    // first quadrant
    // controlPt1, controlPt2, endPt
    contentStream.curveTo(
        x-radius, y+(magic * radius),
        x-(magic * radius), y+radius,
        x, y+radius
    );

    // second quadrant
    contentStream.curveTo(
        x+(magic * radius), y+radius,
        x+radius, y+(magic * radius),
        x+radius, y
    );

    // third quadrant
    contentStream.curveTo(
        x+radius, y-(magic * radius),
        x+(magic * radius), y-radius,
        x, y-radius
    );

    // fourth quadrant
    contentStream.curveTo(
        x-(magic * radius), y-radius,
        x-radius, y-(magic * radius),
        x-radius, y
    );

    contentStream.fill();
    contentStream.setNonStrokingColor( Color.BLACK );
  }

  /**
   * Draw rectangle.
   *
   * @param contentStream PDPageContentStream
   * @param x int
   * @param y int
   * @param width int
   * @param height int
   * @param color Color
   *
   * @throws IOException IOException
   */
  public static void drawRectangle(
      PDPageContentStream contentStream,
      int x,
      int y,
      int width,
      int height,
      Color color
  ) throws IOException {
    contentStream.setNonStrokingColor( color );
    contentStream.addRect( x, y, width, height );
    contentStream.fill();
    contentStream.setNonStrokingColor( Color.BLACK );
  }

  /**
   * Draw distribution rating rectangle.
   *
   * @param contentStream PDPageContentStream
   * @param x int
   * @param y int
   * @param width int
   * @param height int
   * @param totalSize int
   * @param size int
   * @param rating String
   *
   * @throws IOException IOException
   */
  public static void drawDistributionRatingRectangle(
      PDPageContentStream contentStream,
      int x,
      int y,
      int width,
      int height,
      int totalSize,
      int size,
      String rating
  ) throws IOException {
    // Switching on a null rating throws NullPointerException. Other unknown ratings keep the
    // current fill colour.
    switch ( rating ) {
      case "A" -> contentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      case "B" -> contentStream.setNonStrokingColor(0.71484375f, 0.8203125f, 0.2734375f);
      case "C" -> contentStream.setNonStrokingColor(0.890625f, 0.7421875f, 0.2578125f);
      case "D" -> contentStream.setNonStrokingColor(0.875f, 0.5078125f, 0.2265625f);
      case "E" -> contentStream.setNonStrokingColor(0.859375f, 0.1875f, 0.16796875f);
      default -> {
        // PASS
      }
    }
    // The bar length is the share size / totalSize of `width`, in float arithmetic so it is not
    // truncated: size 25 of 100 with width 200 gives 50. A totalSize of 0 yields an infinite or
    // NaN width.
    contentStream.addRect( x, y, (float) size * width / totalSize, height );
    contentStream.fill();
    contentStream.setNonStrokingColor( Color.BLACK );
  }

  /**
   * Draw proportional bar rectangle.
   *
   * @param contentStream PDPageContentStream
   * @param x int
   * @param y int
   * @param width int
   * @param height int
   * @param totalSize int
   * @param size int
   * @param color Color
   *
   * @throws IOException IOException
   */
  public static void drawProportionalBarRectangle(
      PDPageContentStream contentStream,
      int x,
      int y,
      int width,
      int height,
      int totalSize,
      int size,
      Color color
  ) throws IOException {
    contentStream.setNonStrokingColor( color );
    contentStream.addRect( x, y, (float) size * width / totalSize, height );
    contentStream.fill();
    contentStream.setNonStrokingColor( Color.BLACK );
  }

  /**
   * Draw duplication rating.
   *
   * @param contentStream PDPageContentStream
   * @param x int
   * @param y int
   * @param radius int
   * @param duplication Double
   *
   * @throws IOException IOException
   */
  public static void drawDuplicatedRatingCircle(
      PDPageContentStream contentStream,
      int x,
      int y,
      int radius,
      Double duplication
  ) throws IOException {
    setDuplicatedRatingColor( contentStream, duplication );

    drawCircle( contentStream, x, y, radius );

    contentStream.setNonStrokingColor(Color.WHITE);
    // The white disk 4 units smaller leaves a coloured ring 4 units wide.
    drawCircle( contentStream, x, y, radius - 4 );
    // The colour is set again because drawCircle resets the fill to black; the returned radius (0,
    // 4, 8, 12 or 16) sizes the inner dot, and 0 draws nothing visible.
    drawCircle( contentStream, x, y, setDuplicatedRatingColor( contentStream, duplication ) );
  }

  /**
   * Draw rating circle.
   *
   * @param contentStream PDPageContentStream
   * @param x int
   * @param y int
   * @param radius int
   * @param rating String
   * @param font PDFont
   *
   * @throws IOException IOException
   */
  public static void drawRatingCircle(
      PDPageContentStream contentStream,
      int x,
      int y,
      int radius,
      String rating,
      PDFont font
  ) throws IOException {
    if ( rating != null ) {
      // Integer arithmetic: radius 8 gives font size 10, radius 5 gives 6.
      int fontSize = (radius * 5) / 4;
      drawEmptyRatingCircle( contentStream, x, y, radius, rating );

      contentStream.setFont( font, fontSize );
      contentStream.setNonStrokingColor(Color.WHITE);
      PdfUtils.drawCenterText( contentStream, font, fontSize, rating, x, y + fontSize );
      contentStream.setNonStrokingColor( Color.BLACK );
    }
  }

  /**
   * Draw coverage.
   *
   * @param contentStream PDPageContentStream
   * @param x int
   * @param y int
   * @param outsideRadius int
   * @param insideRadius int
   * @param coverage Double
   *
   * @throws IOException IOException
   */
  public static void drawCoverage(
      PDPageContentStream contentStream,
      int x,
      int y,
      int outsideRadius,
      int insideRadius,
      Double coverage
  ) throws IOException {
    drawCoverage( contentStream, x, y, outsideRadius, insideRadius, coverage, Color.WHITE );
  }

  /**
   * Draw coverage inner circle with color.
   *
   * @param contentStream PDPageContentStream
   * @param x int
   * @param y int
   * @param outsideRadius int
   * @param insideRadius int
   * @param coverage Double
   * @param color Color
   *
   * @throws IOException IOException
   */
  public static void drawCoverage(
      PDPageContentStream contentStream,
      int x,
      int y,
      int outsideRadius,
      int insideRadius,
      Double coverage,
      Color color
  ) throws IOException {
    // The full red disk goes first; the covered arcs and the inner disk are painted over it, and
    // the inner disk leaves only a ring.
    contentStream.setNonStrokingColor( 0.859375f, 0.1875f, 0.16796875f );
    drawCircle( contentStream, x, y, outsideRadius );

    // Draw covered arc
    contentStream.setNonStrokingColor(color);
    // Coverage is a percentage, so the arc spans 360 * coverage / 100 degrees; 62.5 gives 225,
    // drawn as two 90-degree slices plus a 45-degree remainder. A null coverage throws
    // NullPointerException on unboxing.
    double extent = 360.0 * coverage / 100.0;
    // Slices are built around the origin, so the page is translated to the centre here and
    // translated back after the fill so later drawing uses page coordinates again.
    contentStream.transform(Matrix.getTranslateInstance(x, y));
    int rightAngles = Math.floorDiv( (int) extent, 90 );
    for(int i = 0; i < rightAngles; i++) {
      // Slices run clockwise from the top, each starting 5 degrees before 90 minus i*90, so this
      // pass reaches 5 degrees past the top and leaves a thin gap of `color` between the green
      // start and the red.
      drawSlice(contentStream, outsideRadius, 95.0-(i*90.0), (0 - i*90.0));
    }
    if ( extent > 0 ) {
      drawSlice(contentStream, outsideRadius, 95.0-(rightAngles*90.0), (90-(rightAngles*90.0)-(extent - (rightAngles * 90))));
    }
    contentStream.fill();
    contentStream.transform(Matrix.getTranslateInstance(0f - x, 0f - y));

    // Green circle is 1% less than coverage
    contentStream.setNonStrokingColor( 0.2890625f, 0.6484375f, 0.1875f );
    // The green pass covers one percent less, 3.6 degrees, so a sliver of `color` separates the
    // green end from the red. At coverage 1 or less the extent is not positive and no green is
    // drawn.
    extent = 360.0 * (coverage - 1) / 100.0;
    contentStream.transform(Matrix.getTranslateInstance(x, y));
    rightAngles = Math.floorDiv( (int) extent, 90 );
    for(int i = 0; i < rightAngles; i++) {
      drawSlice(contentStream, outsideRadius, 90.0-(i*90.0), (0 - i*90.0));
    }
    if ( extent > 0 ) {
      drawSlice(contentStream, outsideRadius, 90.0-(rightAngles*90.0), (90-(rightAngles*90.0)-(extent - (rightAngles * 90))));
    }
    contentStream.fill();
    contentStream.transform(Matrix.getTranslateInstance(0f - x, 0f - y));

    contentStream.setNonStrokingColor( color );
    drawCircle( contentStream, x, y, insideRadius );
    contentStream.setNonStrokingColor( Color.BLACK );
  }

  private static void drawSlice(
      PDPageContentStream contentStream,
      double radius,
      double angleStart,
      double angleEnd
  ) throws IOException {
    try {
      // Each slice is a closed wedge from the centre, so neighbouring slices fill as one sector
      // when `fill` is called.
      contentStream.moveTo(0f, 0f);
      List<Float> coords = createSmallArc(radius, Math.toRadians(angleStart), Math.toRadians(angleEnd));
      contentStream.lineTo(coords.get(0), coords.get(1));
      contentStream.curveTo(coords.get(2), coords.get(3), coords.get(4), coords.get(5), coords.get(6), coords.get(7));
      contentStream.closePath();
    } catch (IllegalArgumentException e) {
      // A slice that cannot be drawn is logged and skipped so the rest of the chart still renders.
      LOGGER.warn("Unable to draw slice: rad {} startDeg {} endDeg {}", radius, angleStart, angleEnd);
    }
  }

  /**
   * Returns eight coordinates: the arc start, two Bezier control points and the arc end, for an
   * arc of radius `radius` centred on the origin, with angles in radians. One cubic curve
   * approximates a circular arc well only for small spans; callers keep slices at 95 degrees or
   * less.
   */
  private static List<Float> createSmallArc(double radius, double angleStart, double angleEnd) {
    // The arc is first built symmetric about the x axis with half-angle `size`, then rotated by
    // size + angleStart into place.
    double size = (angleEnd - angleStart) / 2;
    double x0 = radius * Math.cos(size);
    double y0 = radius * Math.sin(size);
    double x3 = x0;
    double y3 = -y0;
    // Bezier control point distance for a circular arc centered on the x axis
    double q1 = x3 * x3 + y3 * y3;
    double q2 = q1 + x3 * x0 + y3 * y0;
    // The denominator works out to 2 * x0 * y0, which is zero for an arc of zero size.
    double k2 = 4.0 / 3.0 * (Math.sqrt(2 * q1 * q2) - q2) / (x3 * y0 - y3 * x0);
    double x1 = x3 - k2 * y3;
    double y1 = y3 + k2 * x3;
    double x2 = x1;
    double y2 = -y1;
    double cosangle = Math.cos(size + angleStart);
    double sinangle = Math.sin(size + angleStart);
    float xp0 = (float) (radius * Math.cos(angleStart));
    float yp0 = (float) (radius * Math.sin(angleStart));
    float xp1 = (float) (x1 * cosangle - y1 * sinangle);
    float yp1 = (float) (x1 * sinangle + y1 * cosangle);
    float xp2 = (float) (x2 * cosangle - y2 * sinangle);
    float yp2 = (float) (x2 * sinangle + y2 * cosangle);
    float xp3 = (float) (radius * Math.cos(angleEnd));
    float yp3 = (float) (radius * Math.sin(angleEnd));
    List<Float> coordinateList = new ArrayList<>();
    coordinateList.add(xp0);
    coordinateList.add(yp0);
    coordinateList.add(xp1);
    coordinateList.add(yp1);
    coordinateList.add(xp2);
    coordinateList.add(yp2);
    coordinateList.add(xp3);
    coordinateList.add(yp3);
    return coordinateList;
  }

  /**
   * Draw null rating.
   *
   * @param contentStream PDPageContentStream
   * @param x int
   * @param y int
   * @param radius int
   * @param font PDFont
   *
   * @throws IOException IOException
   */
  public static void drawNullRatingCircle(
      PDPageContentStream contentStream,
      int x,
      int y,
      int radius,
      PDFont font
  ) throws IOException {
    int fontSize = (radius * 5) / 4;

    contentStream.setFont( font, fontSize );
    contentStream.setNonStrokingColor(Color.WHITE);
    PdfUtils.drawCenterText( contentStream, font, fontSize, "-", x, y+fontSize );
    contentStream.setNonStrokingColor( Color.BLACK );
  }

  /**
   * Draw text.
   *
   * @param contentStream PDPageContentStream
   * @param font PDFont
   * @param size int
   * @param text String
   * @param x int
   * @param y int
   */
  public static void drawText(
      PDPageContentStream contentStream,
      PDFont font,
      int size,
      String text,
      int x,
      int y
  ) {
    if ( text == null ) return;
    try {
      // A single showText call draws one line, so newlines are turned into periods.
      text = text.replace('\n', '.');
      contentStream.setFont( font, size );
      contentStream.beginText();
      contentStream.newLineAtOffset( x, y );
      contentStream.showText( text );
    } catch ( IOException e ) {
      LOGGER.error( "Unable to draw text in pdf: {}", text );
      LOGGER.error( "Exception: {}", e.getMessage(), e );
    } finally {
      // endText runs in finally so the text object is closed even after a failure while showing
      // text.
      try {
        contentStream.endText();
      } catch ( IOException e ) {
        LOGGER.error( "Unable to end text in content stream! PDF generation may be wrong!", e );
      }
    }
  }

  /**
   * Draw text with a clickable link.
   *
   * @param contentStream PDPageContentStream
   * @param font PDFont
   * @param size int
   * @param text String
   * @param x int
   * @param y int
   * @param link String
   * @param pdPage PDPage
   */
  public static void drawTextWithLink(
      PDPageContentStream contentStream,
      PDFont font,
      int size,
      String text,
      int x,
      int y,
      String link,
      PDPage pdPage
  ) {
    if ( text == null ) return;
    try {
      PDAnnotationLink pdAnnotationLink = new PDAnnotationLink();

      PDActionURI action = new PDActionURI();
      action.setURI( link );
      pdAnnotationLink.setAction(action);
      PDRectangle position = new PDRectangle();
      position.setLowerLeftX(x);
      position.setLowerLeftY(y);
      // The link area spans the rendered text width, computed the same way as in drawCenterText,
      // and one font size high.
      position.setUpperRightX( x + ((font.getStringWidth(text) / 1000) * size) );
      position.setUpperRightY(y + size);
      pdAnnotationLink.setRectangle( position );

      PDBorderStyleDictionary borderULine = new PDBorderStyleDictionary();
      // A zero border width keeps the link annotation from drawing a visible frame.
      borderULine.setWidth( 0 );
      pdAnnotationLink.setBorderStyle( borderULine );
      // The annotation is added before the text is drawn, so it remains on the page even if
      // drawing the text fails.
      pdPage.getAnnotations().add( pdAnnotationLink );


      text = text.replace('\n', '.');
      contentStream.setFont( font, size );
      contentStream.beginText();
      contentStream.newLineAtOffset( x, y );
      contentStream.showText( text );
    } catch ( IOException e ) {
      LOGGER.error( "Unable to draw text in pdf: {}", text );
      LOGGER.error( "Exception: {}", e.getMessage(), e );
    } finally {
      try {
        contentStream.endText();
      } catch ( IOException e ) {
        LOGGER.error( "Unable to end text in content stream! PDF generation may be wrong!", e );
      }
    }
  }

  /**
   * Draw Text Block.
   *
   * @param contentStream PDPageContentStream
   * @param font PDFont
   * @param size int
   * @param text String
   * @param x int
   * @param y int
   * @param lines int
   * @param length int
   */
  public static void drawTextBlock(
      PDPageContentStream contentStream,
      PDFont font,
      int size,
      String text,
      int x,
      int y,
      int lines,
      int length
  ) {
    int lineDistance = size + 2;

    // `text` must not be null; replace would throw NullPointerException.
    String line = text;
    // Truncate line at first '. ', or else before "Noncompliant"
    line = line.replace('\n', '.');
    int cutPoint = line.indexOf(". ");
    if ( cutPoint != -1 ) {
      line = line.substring( 0, cutPoint );
    } else {
      cutPoint = line.indexOf("Noncompliant");
      if (cutPoint != -1) {
        line = line.substring(0, cutPoint);
      }
    }

    if ( line != null ) {
      // At most `lines` lines are drawn and the rest of the text is dropped. Only a final line
      // that fits gets the closing period.
      for (int lineNumber = 0; lineNumber < lines; lineNumber++) {
        if ( line.length() <= length ) {
          drawText( contentStream, font, size, line + ".", x, y - (lineNumber * lineDistance) );
          break;
        } else {
          // Wraps at the first space at or after index length - 20; for length 80 the search
          // starts at 60. If no space follows, the line is cut at index length.
          int cutSpace = line.indexOf(' ', (length - 20));
          if ( cutSpace == -1 ) {
            cutSpace = length;
          }
          String partial = line.substring(0, cutSpace).trim();
          line = line.substring(cutSpace).trim();
          drawText( contentStream, font, size, partial, x, y - (lineNumber * lineDistance) );
        }
      }
    }
  }

  /**
   * Draw text centered.
   *
   * @param contentStream PDPageContentStream
   * @param font PDFont
   * @param size int
   * @param text String
   * @param x int
   * @param y int
   */
  public static void drawCenterText(
      PDPageContentStream contentStream,
      PDFont font,
      int size,
      String text,
      int x,
      int y
  ) {
    if ( text == null ) return;
    try {
      // Font widths are in thousandths of the text size; a width of 5000 units at size 10 gives 50
      // points.
      float textWidth = (font.getStringWidth( text ) / 1000.0f) * size;
      float textHeight = (font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000.0f) * size;

      float xPlace = x - textWidth/2;
      // `y` is treated as the top of the text box, so callers pass a y raised by the font size to
      // centre the text vertically.
      float yPlace = y - textHeight;

      contentStream.beginText();
      contentStream.setFont( font, size );
      contentStream.newLineAtOffset( xPlace, yPlace );
      contentStream.showText( text );
    } catch ( IOException e ) {
      LOGGER.error( "Unable to draw text in pdf: {}", text );
      LOGGER.error( "Exception: {}", e.getMessage(), e );
    } finally {
      try {
        contentStream.endText();
      } catch ( IOException e ) {
        LOGGER.error( "Unable to end text in content stream! PDF generation may be wrong!", e );
      }
    }
  }

  /**
   * Draw text right aligned.
   *
   * @param contentStream PDPageContentStream
   * @param font PDFont
   * @param size int
   * @param text String
   * @param x int
   * @param y int
   */
  public static void drawRightAlignedText(
      PDPageContentStream contentStream,
      PDFont font,
      int size,
      String text,
      int x,
      int y
  ) {
    if ( text == null ) return;
    try {
      float textWidth = (font.getStringWidth( text ) / 1000.0f) * size;
      float textHeight = (font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000.0f) * size;

      float xPlace = x - textWidth;
      float yPlace = y - textHeight;

      contentStream.beginText();
      contentStream.setFont( font, size );
      contentStream.newLineAtOffset( xPlace, yPlace );
      contentStream.showText( text );
    } catch ( IOException e ) {
      LOGGER.error( "Unable to draw text in pdf: {}", text );
      LOGGER.error( "Exception: {}", e.getMessage(), e );
    } finally {
      try {
        contentStream.endText();
      } catch ( IOException e ) {
        LOGGER.error( "Unable to end text in content stream! PDF generation may be wrong!", e );
      }
    }
  }

  /**
   * Draw severity rectangle.
   *
   * @param contentStream PDPageContentStream
   * @param x int
   * @param y int
   * @param size int
   * @param severity String
   *
   * @throws IOException IOException
   */
  public static void drawSeverityRectangle(
      PDPageContentStream contentStream,
      int x,
      int y,
      int size,
      String severity
  ) throws IOException {
    // A null severity throws NullPointerException; unknown values keep the current fill colour.
    switch( severity ) {
      case "INFO" -> contentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      case "MINOR" -> contentStream.setNonStrokingColor(0.71484375f, 0.8203125f, 0.2734375f);
      case "MAJOR" -> contentStream.setNonStrokingColor(0.890625f, 0.7421875f, 0.2578125f);
      case "CRITICAL" -> contentStream.setNonStrokingColor(0.875f, 0.5078125f, 0.2265625f);
      case "BLOCKER" -> contentStream.setNonStrokingColor(0.859375f, 0.1875f, 0.16796875f);
      default -> {
        // PASS
      }
    }
    contentStream.addRect( x, y, size, size );
    contentStream.fill();
    contentStream.setNonStrokingColor( Color.BLACK );
  }

  /**
   * Draw quality gate status chip.
   *
   * @param contentStream PDPageContentStream
   * @param font PDFont
   * @param fontSize int
   * @param x int
   * @param y int
   * @param text String
   * @param rating String
   *
   * @throws IOException IOException
   */
  public static void drawQualityGateStatus(
      PDPageContentStream contentStream,
      PDFont font,
      int fontSize,
      int x,
      int y,
      String text,
      String rating
  ) throws IOException {

    float textWidth = (font.getStringWidth( text ) / 1000.0f) * fontSize;
    // The chip is a row of radius-4 disks, one per point of text width, which together form a pill
    // about textWidth + 8 units long. Width is measured at fontSize while the label is drawn at 6,
    // so the two match only when fontSize is 6.
    for ( int i=0; i < textWidth; i++ ) {
      drawEmptyRatingCircle( contentStream, x+i, y, 4, rating );
    }

    contentStream.setNonStrokingColor(Color.WHITE);
    drawText( contentStream, font, 6, text, x, y - 2 );
    contentStream.setNonStrokingColor( Color.BLACK );
  }

  /**
   * Draw quality gate name.
   *
   * @param contentStream PDPageContentStream
   * @param fonts Fonts
   * @param x int
   * @param y int
   * @param text String
   * @param qualityGateName String
   *
   * @throws IOException IOException
   */
  public static void drawQualityGateName(
      PDPageContentStream contentStream,
      Fonts fonts,
      int x,
      int y,
      String text,
      String qualityGateName
  ) throws IOException {

    float textWidth = (fonts.getRegularFont().getStringWidth( text ) / 1000.0f) * 6;
    // Same pill technique in light grey, sized to the gate name at size 6 and starting 9 units
    // after the label; the text sits 1 unit further left than the first disk centre.
    for ( int i=0; i < (fonts.getRegularFont().getStringWidth( qualityGateName ) / 1000.0f) * 6; i++ ) {
      drawCircle( contentStream, x+(int)textWidth+9+4+i, y, 4, Color.LIGHT_GRAY );
    }

    drawText( contentStream, fonts.getRegularFont(), 6, qualityGateName, x+(int)textWidth+9+3, y - 2 );
  }

  /**
   * Create PDF fonts.
   *
   * @param document the PDF document
   *
   * @return the fonts
   *
   * @throws IOException IOException
   */
  public static Fonts createFonts(
      PDDocument document
  ) throws IOException {
    Fonts fonts;
    try {
      // Only FontFormatException falls back to the no-argument Fonts; IOException propagates to
      // the caller.
      fonts = new Fonts( document );
    } catch (FontFormatException e) {
      LOGGER.warn("Unable to load fonts. Reports may be wrong: {}", e.getMessage());
      fonts = new Fonts();
    }
    return fonts;
  }

  /**
   * Draw index of breakdown pages.
   *
   * @param contentStream PDPageContentStream
   * @param font PDFont
   * @param index int
   * @param total int
   * @param resources ResourceBundle
   */
  public static void drawBreakdownPagingInformation(
      PDPageContentStream contentStream,
      PDFont font,
      int index,
      int total,
      ResourceBundle resources
  ) {
    // Paging is shown only when there is more than one page. `index` is zero-based and shown
    // one-based: index 0 of 3 reads "(showing 1 of 3)" with the bundle's words, right-aligned at a
    // fixed spot near the top right of the page.
    if ( total > 1 ) {
      drawRightAlignedText( contentStream, font, 8, " " + "(" +
          resources.getString("reporting.pdf.projects.page.showing") + " " +
          (index + 1) + " " +
          resources.getString("reporting.pdf.projects.page.of") + " " +
          total + ")",
          566, 700
      );
    }
  }
}
