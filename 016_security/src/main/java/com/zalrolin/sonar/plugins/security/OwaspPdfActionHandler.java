/*
 * Handles a web service request by building a two-page OWASP PDF report for a project, with an
 * optional branch, and streaming it back as the response. handle reads the parameters and builds a
 * local web-service client. When the license check passes it hands off to generatePdf; otherwise
 * it answers with no content. generatePdf fetches measures, component data, vulnerabilities by
 * severity and hotspots through that client, and derives counters and a rating for each category
 * A1 to A10. It then loads a template chosen by locale and appends text, rating circles and a
 * footer logo onto its first two pages, decoding and scaling the footer once and reusing it
 * through generateFooter on both pages.
 */
package com.zalrolin.sonar.plugins.security;

import static com.zalrolin.sonar.plugins.security.SecurityWebService.getUserLocaleFromRequest;
import static com.zalrolin.sonar.plugins.security.util.OwaspUtils.getOwaspHotspots;
import static com.zalrolin.sonar.plugins.security.util.OwaspUtils.getOwaspHotspotsForLatestVersion;
import static com.zalrolin.sonar.plugins.security.util.OwaspUtils.getOwaspVulnerabilities;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawCenterText;
import static com.zalrolin.sonar.plugins.security.util.PdfUtils.drawText;
import static com.zalrolin.sonar.plugins.security.util.SecurityUtils.getComponentInfo;
import static com.zalrolin.sonar.plugins.security.util.SecurityUtils.getComponentVersion;
import static com.zalrolin.sonar.plugins.security.util.SecurityUtils.getIssuesForCategory;
import static com.zalrolin.sonar.plugins.security.util.SecurityUtils.getPublicRootUrl;
import static com.zalrolin.sonar.plugins.security.util.SecurityUtils.getRatingFromIssuesMap;
import static com.zalrolin.sonar.plugins.security.util.SecurityUtils.getSecurityMeasures;
import static com.zalrolin.sonar.plugins.security.util.SecurityUtils.isValidLicense;
import static com.zalrolin.sonar.plugins.security.util.SecurityUtils.printMeasuresMap;

import com.zalrolin.sonar.plugins.security.model.OwaspIssue;
import com.zalrolin.sonar.plugins.security.util.OwaspUtils;
import com.zalrolin.sonar.plugins.security.util.PdfUtils;

import es.lornelio.managers.SonarQubeSettingsManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.sonar.api.config.Configuration;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * The instance keeps only the configuration and server given at construction. Each request builds
 * its own client, fonts, images and document, so nothing from one report is kept for the next.
 */
public class OwaspPdfActionHandler implements RequestHandler {

  /**
   * Upper bound, in PDF units, for the footer logo height. Taller images are scaled down keeping
   * their aspect ratio; shorter ones keep their own size.
   */
  public static final Integer MAX_FOOTER_LOGO_HEIGHT = 25;
  private static final Logger LOG = Loggers.get(OwaspPdfActionHandler.class);
  public static final String UTF_8 = "UTF-8";
  /**
   * Name of the request parameter holding the project key. The same key is passed to every lookup
   * and, with ':' replaced by '-', becomes the downloaded file name.
   */
  public static final String RESOURCE_PARAM_KEY = "resource";

  /**
   * Read for the public root URL and for the license check that decides whether any PDF is
   * produced.
   */
  private Configuration settings;
  /**
   * Only its version string is read, to pick which hotspot lookup generatePdf uses.
   */
  private Server server;

  /**
   * Both collaborators are stored as given; the constructor does no work.
   */
  public OwaspPdfActionHandler(Configuration settings, Server server) {
    this.settings = settings;
    this.server = server;
  }

  @Override
  public void handle(Request request, Response response) throws Exception {
    String resource = request.param(RESOURCE_PARAM_KEY);
    // The branch is optional. When absent it stays null: the lookups below receive null unchanged,
    // and only the page header shows it as master.
    String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;

    LOG.info("Requested security assessment owasp PDF report for id: {} and branch: {}", resource, branch);
    // The locale picks both the PDF template language and the resource bundle for the empty-table
    // messages on page two.
    Locale locale = getUserLocaleFromRequest(request);
    String baseUrl = getPublicRootUrl(settings);

    // The client is built from the request's local connector and passed to every data lookup, to
    // the rating computation and to the settings manager in generatePdf.
    WsClient client = WsClientFactories.getLocal().newClient(request.localConnector());

    // Without a valid license no PDF is built: the caller gets an empty response instead of an
    // error, and only the log tells the two cases apart.
    if (isValidLicense(settings)) {
      generatePdf(response, resource, locale, baseUrl, client, branch);
      LOG.info("Pdf downloaded for " + resource);
    } else {
      response.noContent();  //Empty the information for the response
      LOG.info("License is not valid: empty report downloaded for " + resource);
    }
  }

  /**
   * Builds the whole report and writes it to the response. The data is fetched first, while the
   * template and fonts are loaded only afterwards, so every lookup runs before any PDF work
   * starts. Checked I/O failures leave as UncheckedIOException.
   */
  private void generatePdf(Response response, String resource, Locale locale, String baseUrl, WsClient client, String branch) {
    Map<String, String> measures = getSecurityMeasures(resource, locale, client, branch, OwaspSecurityMetrics.getMetricKeys());
    Map<String, String> component = getComponentInfo(resource, client);

    // Component info is merged into the measures map so the log call below prints both together.
    // On a key present in both maps, the component value wins because putAll overwrites.
    measures.putAll(component);

    Map<String, String> componentVersion = getComponentVersion(resource, client);
    // One lookup per severity, concatenated below in the order BLOCKER, CRITICAL, MAJOR, MINOR,
    // INFO. The second page therefore lists the most severe entries first, and its 16-row cut
    // drops the least severe ones.
    List<OwaspIssue> blockerIssues = getOwaspVulnerabilities(resource, "BLOCKER", client, branch);
    List<OwaspIssue> criticalIssues = getOwaspVulnerabilities(resource, "CRITICAL", client, branch);
    List<OwaspIssue> majorIssues = getOwaspVulnerabilities(resource, "MAJOR", client, branch);
    List<OwaspIssue> minorIssues = getOwaspVulnerabilities(resource, "MINOR", client, branch);
    List<OwaspIssue> infoIssues = getOwaspVulnerabilities(resource, "INFO", client, branch);

    List<OwaspIssue> vulnerabilities = new ArrayList<>();
    vulnerabilities.addAll(blockerIssues);
    vulnerabilities.addAll(criticalIssues);
    vulnerabilities.addAll(majorIssues);
    vulnerabilities.addAll(minorIssues);
    vulnerabilities.addAll(infoIssues);

    //Older servers (7.x, 8.0, 8.1) use the old hotspots API
    List<OwaspIssue> hotspots;
    // This is a plain prefix match on the version string. Any version beginning with one of the
    // three prefixes takes the older lookup; every other version takes the newer one.
    if (server.getVersion().startsWith("7.") || server.getVersion().startsWith("8.0") || server.getVersion().startsWith("8.1")) {
      hotspots = getOwaspHotspots(resource, client, branch);
    } else {
      hotspots = getOwaspHotspotsForLatestVersion(resource, client, branch);
    }

    printMeasuresMap(measures);

    // counters.get(i - 1) belongs to category A i. Each map is read later with the keys BLOCKER,
    // CRITICAL, MAJOR, MINOR, INFO and HOTSPOTS.
    List<Map<String, Integer>> counters = new ArrayList<>();  //Counters for Blockers, Critical, Major, Minor, Info and Hotspots
    String[] ratings = new String[10]; //List of A1, A2 ... A10
    // Each category gets its own counters and rating from the same vulnerability and hotspot
    // lists. For example, with i = 3 the category "A3" is stored in ratings[2] and
    // counters.get(2). The fixed drawing code further down relies on this index-to-category
    // mapping.
    for (int i = 1; i <= 10; i++) {
      Map<String, Integer> issuesForCategory = getIssuesForCategory("A" + i, vulnerabilities, hotspots);
      String rating = getRatingFromIssuesMap(issuesForCategory);
      ratings[i - 1] = rating;
      counters.add(issuesForCategory);
    }

    // This changes the JVM-wide default locale, not just this request's. The user's locale is
    // still passed explicitly to the bundle on the next line.
    Locale.setDefault(Locale.ENGLISH); //Same behavior for numbers in all Locales (in particular Decimal separator)
    ResourceBundle bundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity", locale);

    //Select template depending on the locale
    String template = "/static/templates/pdf/owasp-report_en.pdf";
    // Only Spanish has its own template. Every other language falls back to the English one, while
    // the bundle still follows the full user locale.
    if (locale.getLanguage().equals("es")) {
      template = "/static/templates/pdf/owasp-report_es.pdf";
    }

    // Every coordinate below is an absolute position on this template's layout, so the template
    // and these numbers must change together. The template needs at least two pages for
    // getPage(1). try-with-resources closes the document after it has been saved to the response.
    try (PDDocument doc = PDDocument.load(OwaspPdfActionHandler.class.getResourceAsStream(template))) {
      // Fonts are loaded into this document and belong to it, so each new report loads them again.
      PDType0Font fontRobotoRegular = PdfUtils.getFont(doc, "/static/fonts/Roboto-Regular.ttf");
      PDType0Font fontRobotoLight = PdfUtils.getFont(doc, "/static/fonts/Roboto-Light.ttf");
      PDType0Font fontRobotoBold = PdfUtils.getFont(doc, "/static/fonts/Roboto-Bold.ttf");

      //We load the Footer Logo (or default Logo) as it is the same for all pages
      String footerImageUrl = new SonarQubeSettingsManager(client).get(resource, "zalrolinSecurity.footer_logo_url");
      BufferedImage footerImageBuffer;
      // An empty setting selects the bundled default logo; a non-empty value is treated as an
      // image URL.
      if (footerImageUrl.isEmpty()){
        LOG.debug("Loading default footer image from classpath");
        footerImageBuffer = readClasspathImage("/static/images/zalrolin.png");
      } else{
        LOG.debug("Loading footer image URL from settings: {}", footerImageUrl);
        try {
          // Only http and https are accepted. Any other scheme is turned into a
          // MalformedURLException, so it takes the same fallback path as a malformed URL.
          URL footerUrl = new URL(footerImageUrl);
          String protocol = footerUrl.getProtocol();
          if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
            throw new MalformedURLException("Unsupported protocol for footer image: " + protocol);
          }
          // ImageIO.read returns null when no reader can decode the data, which is handled after
          // this block. IIOException is caught here; other IOExceptions reach the outer catch and
          // abort the report.
          footerImageBuffer = ImageIO.read(footerUrl);
        } catch (IIOException | MalformedURLException e) {
          //Load the error logo
          LOG.error("Error loading custom footer image: {}", footerImageUrl);
          LOG.error("Error: {}", e.getMessage());
          LOG.debug("Loading footer error image from classpath");
          footerImageBuffer = readClasspathImage("/static/images/footer-error.png");
        }
      }
      // This catches a null image, which happens when ImageIO finds no reader for the data. It
      // covers both a custom URL and the bundled default logo, and falls back to the error image.
      if (footerImageBuffer == null) {
        LOG.error("Error loading custom footer image: {}", footerImageUrl);
        LOG.debug("Loading footer error image from classpath");
        footerImageBuffer = readClasspathImage("/static/images/footer-error.png");
      }

      // Example: a 200x50 logo becomes height 25 and width 200*25/50 = 100. An 80x20 logo keeps
      // its size. Width multiplies before dividing, so integer division loses less: 333x50 gives
      // 8325/50 = 166.
      int targetHeight = footerImageBuffer.getHeight() > MAX_FOOTER_LOGO_HEIGHT ? MAX_FOOTER_LOGO_HEIGHT : footerImageBuffer.getHeight();
      int targetWidth  = footerImageBuffer.getHeight() > MAX_FOOTER_LOGO_HEIGHT ? footerImageBuffer.getWidth() * MAX_FOOTER_LOGO_HEIGHT/footerImageBuffer.getHeight(): footerImageBuffer.getWidth();


      // The decoded image is re-encoded as PNG, so PDFBox builds the image object from PNG bytes
      // whatever format the source had.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(footerImageBuffer, "PNG", baos);
      baos.flush();
      byte[] imageInByte = baos.toByteArray();
      baos.close();

      // A single image object is shared by the footers of both pages.
      PDImageXObject pdFooterImage = PDImageXObject.createFromByteArray(doc, imageInByte, "footer");

      //Start to fill the first page
      PDPage page = doc.getPage(0);
      // APPEND keeps the template's existing content and draws on top of it. The final false turns
      // off compression of the added content stream.
      try (PDPageContentStream contents = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, false)) {

        //Draw footer
        generateFooter(contents, pdFooterImage, targetWidth, targetHeight);
        contents.setFont(fontRobotoRegular, 10);

        //Draw Project info
        String projectLongName = component.get("project_long_name");
        String projectDate = componentVersion.get("project_date");
        // Project name and date go on one header line at y 742. The branch goes between them at x
        // 248.
        drawText(contents, fontRobotoRegular, 9, projectLongName, 53, 742);
        drawText(contents, fontRobotoRegular, 9, projectDate, 457, 742);
        String branchName = branch;
        if (branchName == null){
          // A null branch is shown as "master". The rating call below still receives the
          // original value.
          branchName = "master";
        }
        drawText(contents, fontRobotoRegular, 9, branchName, 248, 742);

        //Draw Main rating circle
        String rating = OwaspUtils.computeOwaspRating(client, resource, branch);
        // This main circle uses a rating that OwaspUtils computes through the client, separately
        // from the ten per-category ratings above. It receives the branch as passed in, possibly
        // null.
        PdfUtils.drawRatingCircle(contents, page, 492, 678, 25, rating, fontRobotoLight);

        //Draw Main Data
        drawText(contents, fontRobotoBold, 24, measures.get(OwaspSecurityMetrics.OWASP_VIOLATIONS.key()), 53, 690);
        // The four headline values are read from the measures map by metric key; a key missing
        // from the map yields null here.
        drawText(contents, fontRobotoBold, 24, measures.get(OwaspSecurityMetrics.OWASP_FACTOR_RISK.key()), 248, 690);  //248
        drawText(contents, fontRobotoBold, 24, measures.get(OwaspSecurityMetrics.OWASP_VIOLATIONS_DENSITY.key()), 53, 640); //53, 640
        drawText(contents, fontRobotoBold, 24, measures.get(OwaspSecurityMetrics.OWASP_TECHNICAL_DEBT.key()), 248, 640); //248, 640

        //Draw rating circles from A1 down to A10
        PdfUtils.drawRatingCircle(contents, page, 365, 500, 14, ratings[0], fontRobotoLight);  //A1
        // All category circles share one x position and step down the page from A1 at 500 to A10
        // at 87. Each row's y must match the template row and the counter text drawn below.
        PdfUtils.drawRatingCircle(contents, page, 365, 455, 14, ratings[1], fontRobotoLight);  //A2
        PdfUtils.drawRatingCircle(contents, page, 365, 405, 14, ratings[2], fontRobotoLight);  //A3
        PdfUtils.drawRatingCircle(contents, page, 365, 355, 14, ratings[3], fontRobotoLight);  //A4
        PdfUtils.drawRatingCircle(contents, page, 365, 305, 14, ratings[4], fontRobotoLight);  //A5
        PdfUtils.drawRatingCircle(contents, page, 365, 260, 14, ratings[5], fontRobotoLight);  //A6
        PdfUtils.drawRatingCircle(contents, page, 365, 218, 14, ratings[6], fontRobotoLight);  //A7
        PdfUtils.drawRatingCircle(contents, page, 365, 175, 14, ratings[7], fontRobotoLight);  //A8
        PdfUtils.drawRatingCircle(contents, page, 365, 128, 14, ratings[8], fontRobotoLight);  //A9
        PdfUtils.drawRatingCircle(contents, page, 365, 87, 14, ratings[9], fontRobotoLight);  //A10


        //Draw numbers  per Criticity: 406: Blocker, 429: Critical, 452: Major, 475: minor, 498 Info
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(0).get("BLOCKER")), 406, 512);  //A1
        // Each counter sits 12 units above its circle's y; for A2 the circle is at 455 and the
        // text at 467. String.valueOf prints "null" if a category map lacks the key.
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(1).get("BLOCKER")), 406, 467);  //A2
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(2).get("BLOCKER")), 406, 417);  //A3
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(3).get("BLOCKER")), 406, 367);  //A4
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(4).get("BLOCKER")), 406, 317);  //A5
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(5).get("BLOCKER")), 406, 272);  //A6
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(6).get("BLOCKER")), 406, 230);  //A7
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(7).get("BLOCKER")), 406, 187);  //A8
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(8).get("BLOCKER")), 406, 140);  //A9
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(9).get("BLOCKER")), 406, 99);  //A10

        // CRITICAL column at x 429, on the same row heights as the BLOCKER column.
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(0).get("CRITICAL")), 429, 512);  //A1
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(1).get("CRITICAL")), 429, 467);  //A2
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(2).get("CRITICAL")), 429, 417);  //A3
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(3).get("CRITICAL")), 429, 367);  //A4
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(4).get("CRITICAL")), 429, 317);  //A5
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(5).get("CRITICAL")), 429, 272);  //A6
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(6).get("CRITICAL")), 429, 230);  //A7
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(7).get("CRITICAL")), 429, 187);  //A8
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(8).get("CRITICAL")), 429, 140);  //A9
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(9).get("CRITICAL")), 429, 99);  //A10

        // MAJOR column at x 452; rows follow the same 12-unit offset from each circle.
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(0).get("MAJOR")), 452, 512);  //A1
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(1).get("MAJOR")), 452, 467);  //A2
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(2).get("MAJOR")), 452, 417);  //A3
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(3).get("MAJOR")), 452, 367);  //A4
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(4).get("MAJOR")), 452, 317);  //A5
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(5).get("MAJOR")), 452, 272);  //A6
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(6).get("MAJOR")), 452, 230);  //A7
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(7).get("MAJOR")), 452, 187);  //A8
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(8).get("MAJOR")), 452, 140);  //A9
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(9).get("MAJOR")), 452, 99);  //A10

        // MINOR column at x 475, on the same rows.
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(0).get("MINOR")), 475, 512);  //A1
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(1).get("MINOR")), 475, 467);  //A2
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(2).get("MINOR")), 475, 417);  //A3
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(3).get("MINOR")), 475, 367);  //A4
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(4).get("MINOR")), 475, 317);  //A5
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(5).get("MINOR")), 475, 272);  //A6
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(6).get("MINOR")), 475, 230);  //A7
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(7).get("MINOR")), 475, 187);  //A8
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(8).get("MINOR")), 475, 140);  //A9
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(9).get("MINOR")), 475, 99);  //A10

        // INFO column at x 498, on the same rows.
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(0).get("INFO")), 498, 512);  //A1
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(1).get("INFO")), 498, 467);  //A2
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(2).get("INFO")), 498, 417);  //A3
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(3).get("INFO")), 498, 367);  //A4
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(4).get("INFO")), 498, 317);  //A5
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(5).get("INFO")), 498, 272);  //A6
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(6).get("INFO")), 498, 230);  //A7
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(7).get("INFO")), 498, 187);  //A8
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(8).get("INFO")), 498, 140);  //A9
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(9).get("INFO")), 498, 99);  //A10

        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(0).get("INFO")), 498, 512);  //A1
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(1).get("INFO")), 498, 467);  //A2
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(2).get("INFO")), 498, 417);  //A3
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(3).get("INFO")), 498, 367);  //A4
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(4).get("INFO")), 498, 317);  //A5
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(5).get("INFO")), 498, 272);  //A6
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(6).get("INFO")), 498, 230);  //A7
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(7).get("INFO")), 498, 187);  //A8
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(8).get("INFO")), 498, 140);  //A9
        drawCenterText(contents, fontRobotoBold, 12, String.valueOf(counters.get(9).get("INFO")), 498, 99);  //A10


        //Draw hotspots
        drawCenterText(contents, fontRobotoLight, 12, String.valueOf(counters.get(0).get("HOTSPOTS")), 535, 512);  //A1 Hotspots
        // Hotspot counts go in a sixth column at x 535 in the light font, on the same row heights
        // as the severity columns.
        drawCenterText(contents, fontRobotoLight, 12, String.valueOf(counters.get(1).get("HOTSPOTS")), 535, 467);  //A2
        drawCenterText(contents, fontRobotoLight, 12, String.valueOf(counters.get(2).get("HOTSPOTS")), 535, 417);  //A3
        drawCenterText(contents, fontRobotoLight, 12, String.valueOf(counters.get(3).get("HOTSPOTS")), 535, 367);  //A4
        drawCenterText(contents, fontRobotoLight, 12, String.valueOf(counters.get(4).get("HOTSPOTS")), 535, 317);  //A5
        drawCenterText(contents, fontRobotoLight, 12, String.valueOf(counters.get(5).get("HOTSPOTS")), 535, 272);  //A6
        drawCenterText(contents, fontRobotoLight, 12, String.valueOf(counters.get(6).get("HOTSPOTS")), 535, 230);  //A7
        drawCenterText(contents, fontRobotoLight, 12, String.valueOf(counters.get(7).get("HOTSPOTS")), 535, 187);  //A8
        drawCenterText(contents, fontRobotoLight, 12, String.valueOf(counters.get(8).get("HOTSPOTS")), 535, 140);  //A9
        drawCenterText(contents, fontRobotoLight, 12, String.valueOf(counters.get(9).get("HOTSPOTS")), 535, 99);  //A10
      }

      //Start filling the second page
      PDPage page2 = doc.getPage(1);
      // The second page repeats the footer and project header, then lists up to 16 vulnerabilities
      // and 16 hotspots in two tables placed at fixed heights.
      try (PDPageContentStream contents = new PDPageContentStream(doc, page2, PDPageContentStream.AppendMode.APPEND, false)) {

        //Draw footer
        generateFooter(contents, pdFooterImage, targetWidth, targetHeight);
        String projectLongName = component.get("project_long_name");
        String projectDate = componentVersion.get("project_date");
        // Same header positions as page one, drawn at size 10 instead of 9.
        drawText(contents, fontRobotoRegular, 10, projectLongName, 53, 742);
        drawText(contents, fontRobotoRegular, 10, projectDate, 457, 742);

        //Iterate over Vulnerabilities
        int yPosition = 640;
        int lineHeight = 14;
        // Row i is drawn at 640 - 14*i, so row 0 is at 640 and row 15 at 430. If a 17th entry
        // exists, row 16 at 416 shows an ellipsis instead.
        for(int icount = 0; icount < vulnerabilities.size(); icount++){
          // The check runs before drawing, so at most 16 rows are drawn. The ellipsis appears only
          // when there are more entries; with 16 or fewer nothing extra is added.
          if (icount == 16) { //When we have 16 rows we end
            drawText(contents, fontRobotoRegular, 8, "... ... ...", 107, yPosition-icount*lineHeight);
            break;
          }
          // Write all text for this vulnerability
          OwaspIssue vulnerability = vulnerabilities.get(icount);
          // The severity marker sits 3 units below the row baseline at x 63.
          PdfUtils.drawSeverityRectangle(contents, 63, yPosition-icount*lineHeight-3, 10, vulnerability.getSeverity());
          String ruleName = vulnerability.getRuleName();
          // Names over 80 characters are cut to the first 80 plus "...", so a 100-character name
          // is drawn as 83 characters.
          if (ruleName.length() > 80){
            ruleName = ruleName.substring(0, 80) + "...";
          }
          drawText(contents, fontRobotoRegular, 8, ruleName, 107, yPosition-icount*lineHeight);
          List<String> categories = vulnerability.getCategories();
          // Every category is followed by a space, so two categories X and Y are drawn as "X Y "
          // with a trailing space inside the centred text.
          StringBuffer categoryNames = new StringBuffer();
          for (String s: categories){
            categoryNames.append(s).append(" ");
          }
          // The category and count columns are centred 11 units above the baseline used for the
          // rule name in the same row.
          drawCenterText(contents, fontRobotoRegular, 8, categoryNames.toString(), 445, yPosition-icount*lineHeight+11);
          drawCenterText(contents, fontRobotoRegular,8, String.valueOf(vulnerability.getCount()), 510, yPosition-icount*lineHeight+11);
        }//Iterate over Vulnerabilities

        //Print message if no vulnerabilities
        if (vulnerabilities.size() == 0) {
          // The fill colour set here stays on this stream for later drawing, including the hotspot
          // table below, unless a drawing helper sets another one.
          contents.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f); //Green
          // The empty-table message comes from the bundle in the user's locale and is centred at x
          // 297 inside the vulnerability area.
          drawCenterText(contents, fontRobotoBold, 14, bundle.getString("zalrolin.security.owasp.pdf.vulnerabilities.none"), 297, 561);
        }

        //Iterate over Hotspots
        yPosition = 295;
        lineHeight = 14;
        // The hotspot table starts at 295 with the same 14-unit step, so its 16 rows end at 85 and
        // the ellipsis lands at 71.
        for(int icount = 0; icount < hotspots.size(); icount++){
          if (icount == 16) { //When we have 16 rows we end
            drawText(contents, fontRobotoRegular, 8, "... ... ...", 107, yPosition-icount*lineHeight);
            break;
          }
          // Write all text for this hotspot
          OwaspIssue hotspot = hotspots.get(icount);
          PdfUtils.drawSeverityRectangle(contents, 63, yPosition-icount*lineHeight-3, 10, hotspot.getSeverity());
          String ruleName = hotspot.getRuleName();
          // Hotspot rule names are cut at 80 characters the same way as vulnerability names.
          if (ruleName.length() > 80){
            ruleName = ruleName.substring(0, 80) + "...";
          }
          drawText(contents, fontRobotoRegular, 8, ruleName, 107, yPosition-icount*lineHeight);
          List<String> categories = hotspot.getCategories();
          StringBuffer categoryNames = new StringBuffer();
          for (String s: categories){
            categoryNames.append(s).append(" ");
          }
          // Same column positions and 11-unit offset as the vulnerability table.
          drawCenterText(contents, fontRobotoRegular, 8, categoryNames.toString(), 445, yPosition-icount*lineHeight+11);
          drawCenterText(contents, fontRobotoRegular,8, String.valueOf(hotspot.getCount()), 510, yPosition-icount*lineHeight+11);
        }//Iterate over Hotspots

        //Print message if no hotspots
        if (hotspots.size() == 0) {
          contents.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f); //Green
          // Centred at y 214 inside the hotspot area.
          drawCenterText(contents, fontRobotoBold, 14, bundle.getString("zalrolin.security.owasp.pdf.hotspots.none"), 297, 214);
        }
      }

      // Headers are set before any body bytes are written. The file name is the resource key with
      // every ':' replaced by '-', so group:app becomes group-app.pdf.
      response.setHeader("Content-Type", "application/pdf");
      response.setHeader("Content-Disposition", "filename=" + resource.replace(':', '-') + ".pdf");
      // The document is saved straight into the response stream, before try-with-resources closes
      // it.
      doc.save(response.stream().output());

    } catch (IOException ioe) {
      // Any I/O failure while loading the template, fonts or images, or writing the response, is
      // logged and rethrown unchecked, because generatePdf declares no checked exceptions.
      LOG.error("Unable to generate PDF", ioe);
      throw new UncheckedIOException(ioe);
    }
  }

  /**
   * Decodes an image bundled on the classpath and closes the stream after decoding. The result is
   * null when ImageIO has no reader for the data. A missing resource gives a null stream, which
   * ImageIO.read rejects with IllegalArgumentException.
   */
  private static BufferedImage readClasspathImage(String path) throws IOException {
    try (InputStream in = OwaspPdfActionHandler.class.getResourceAsStream(path)) {
      return ImageIO.read(in);
    }
  }

  /**
   * Centres the logo horizontally on x 297, 10 units above the bottom edge; for a 100-wide logo
   * the left edge is at 247. A drawing error is logged and swallowed, so the rest of the page
   * still gets drawn.
   */
  private void generateFooter(PDPageContentStream contentStream, PDImageXObject pdFooterImage, int targetWidth, int targetHeight) {
    try {
      contentStream.drawImage(pdFooterImage, 297-targetWidth/2.0f, 10f, targetWidth, targetHeight);
    } catch (IOException ioe) {
      LOG.error("Unable to draw image in PDF", ioe);
    }
  }
}
