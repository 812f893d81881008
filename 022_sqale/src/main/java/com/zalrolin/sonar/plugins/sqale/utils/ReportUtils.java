package com.zalrolin.sonar.plugins.sqale.utils;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.utils.ParamsUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.ProjectBranches;

/**
 * The type Report utils.
 */
public final class ReportUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportUtils.class);

    /**
     * The constant INSTANCE.
     */
    public static final ReportUtils INSTANCE = new ReportUtils();

    /**
     * All methods are static. INSTANCE is the only object ever built, and getInstance returns it.
     */
    private ReportUtils() {
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public ReportUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Branch exists boolean.
     *
     * @param branchName the branch name
     * @param branches   the branches
     * @return the boolean
     */
    public static boolean branchExists(String branchName, List<ProjectBranches.Branch> branches) {
        // The match is exact and case-sensitive on the branch name. An empty list always gives
        // false and logs the warning below.
        for (ProjectBranches.Branch branch : branches) {
            if (branch.getName().equals(branchName)) {
                return true;
            }
        }
        LOGGER.warn("Provided branch ({}) not exists, we use main project branch...", branchName);
        return false;
    }

    /**
     * Print execution time.
     *
     * @param start   the start instant
     * @param message the message
     */
    public static void printExecutionTime(Instant start, String message) {
        // Keeps millisecond precision as fractional seconds, e.g. 1534 ms logs as 1.534.
        Double seconds = Duration.between(start, Instant.now()).toMillis() / (double) 1000;
        LOGGER.info("{} ( {} s )", message, seconds);
    }

    /**
     * Generate pd image pd image x object.
     *
     * @param doc    the doc
     * @param logo   the logo
     * @param prefix the prefix
     * @return the pd image x object
     * @throws IOException the io exception
     */
    public static PDImageXObject generatePDImage(PDDocument doc, BufferedImage logo, String prefix) throws IOException {
        return PDImageXObject.createFromByteArray(doc, generateFooterImageBytes(logo), prefix);
    }

    /**
     * Generate footer image bytes byte [ ].
     *
     * @param logo the logo
     * @return the byte [ ]
     * @throws IOException the io exception
     */
    public static byte[] generateFooterImageBytes(BufferedImage logo) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Always encodes as PNG whatever the source image format was, so the PDF image is built
        // from lossless bytes.
        ImageIO.write(logo, "PNG", baos);
        baos.flush();
        byte[] imageInByte = baos.toByteArray();
        baos.close();
        return imageInByte;
    }

    /**
     * Generate footer image buffered image.
     *
     * @param footerUrl the footer url
     * @return the buffered image
     * @throws IOException the io exception
     */
    public static BufferedImage generateFooterImage(String footerUrl) throws IOException {
        BufferedImage logo;
        // An empty URL selects the bundled default logo. A null URL throws here, before any
        // loading.
        if (footerUrl.isEmpty()) {
            LOGGER.debug("Loading default footer image from classpath");
            logo = readResourceImage("/static/images/zalrolin.png");
        } else {
            LOGGER.debug("Loading footer image URL from settings: {}", footerUrl);
            try {
                logo = ImageIO.read(new URL(footerUrl));
            } catch (IIOException | MalformedURLException e) {
                LOGGER.error("Error loading custom footer image: {}", footerUrl);
                LOGGER.error("Error: {}", e.getMessage());
                LOGGER.debug("Loading footer error image from classpath");
                logo = readResourceImage("/static/images/footer-error.png");
            }
        }
        // ImageIO.read returns null when no reader understands the data, so this covers URLs that
        // load but are not images.
        if (logo == null) {
            LOGGER.error("Error loading custom footer image: {}", footerUrl);
            LOGGER.debug("Loading footer error image from classpath");
            logo = readResourceImage("/static/images/footer-error.png");
        }
        return logo;
    }

    public static BufferedImage readResourceImage(String path) throws IOException {
        // ImageIO.read does not close a stream it is given.
        try (InputStream in = ReportUtils.class.getResourceAsStream(path)) {
            return ImageIO.read(in);
        }
    }

    /**
     * Generate license water mark.
     *
     * @param doc           the doc
     * @param locale        the locale
     * @param hasLicenseKey the has license key
     */
    public static void generateLicenseWaterMark(PDDocument doc, Locale locale, boolean hasLicenseKey) {
        if (hasLicenseKey) {
            LOGGER.debug("Generating watermark...");
            String licenseTemplate = "/static/templates/trial-watermark_en.pdf";
            // Only Spanish has its own template; every other language uses the English one.
            if (locale.getLanguage().equals("es")) {
                licenseTemplate = "/static/templates/trial-watermark_es.pdf";
            }
            try (Overlay overlayPDF = new Overlay()) {
                //Load the watermark page template
                PDDocument watermarkDoc = PDDocument.load(ReportUtils.class.getResourceAsStream(licenseTemplate));
                Map<Integer, PDDocument> layers = new HashMap<>();
                //Put the watermark on every page as an overlay
                for (int i = 0; i < doc.getNumberOfPages(); i++) {
                    // Overlay page keys are 1-based. The same watermark document is mapped to
                    // every page of the report.
                    layers.put(i + 1, watermarkDoc);
                }
                //We don't want to use an external PDF but we use the one we are currently creating
                overlayPDF.setInputPDF(doc);
                //Set the foreground position
                overlayPDF.setOverlayPosition(Overlay.Position.FOREGROUND);
                //Apply the overlay(s)
                overlayPDF.overlayDocuments(layers);
            } catch (IOException e) {
                // The exception is not rethrown, so callers continue with the document as it
                // stands.
                LOGGER.error("Unable to generate trial watermark in PDF", e);
            }
            LOGGER.debug("Watermark Done!");
        }
    }

    /**
     * Generate footer.
     *
     * @param contentStream the content stream
     * @param image         the image
     * @param width         the width
     * @param height        the height
     */
    public static void generateFooter(PDPageContentStream contentStream, PDImageXObject image, int width, int height) {
        try {
            PdfUtils.drawRectangle(contentStream, 20, 10, 555, 35, Color.WHITE);
            // x = 297 - width/2 centres the image on 297, e.g. width 100 starts at 247. The white
            // rectangle is drawn first so the image lands on top of it.
            contentStream.drawImage(image, 297.0F - ((float) width / 2), 15, width, height);
        } catch (IOException e) {
            LOGGER.error("Unable to draw image in PDF", e);
        }
    }

    /**
     * Generate page number.
     *
     * @param contentStream the content stream
     * @param font          the font
     * @param pageNumber    the page number
     */
    public static void generatePageNumber(PDPageContentStream contentStream, PDFont font, int pageNumber) {
        int width = 555;
        int fontSize = 10;
        int y = 37;

        // The number is centred across a 555-wide band at a fixed y of 37, font size 10.
        PdfUtils.drawCenterText(contentStream, font, fontSize, Integer.toString(pageNumber), width, y);
    }

    /**
     * Gets project version.
     *
     * @param project     the project
     * @param longVersion the long version
     * @return the project version
     */
    public static String getProjectVersion(SonarQubeProject project, boolean longVersion) {
        String version = "";
        if (ParamsUtils.hasValue(project.getVersion())) {
            version = project.getVersion();
            if (!longVersion) {
                // The short form keeps 9 characters plus "...", so it never exceeds 12, e.g.
                // "1.2.3-SNAPSHOT" becomes "1.2.3-SNA...". A project with no version gives an
                // empty string.
                if (version.length() > 12) {
                    version = String.format("%s...", version.substring(0, 9));
                }
            }
        }
        return version;
    }

}
