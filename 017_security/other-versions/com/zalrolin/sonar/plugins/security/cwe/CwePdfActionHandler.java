/*
 * Answers a web request with a two-page A4 PDF report of CWE Top 25 findings for a project, branch
 * or portfolio. handle reads the request parameters, picks a supported locale, checks the license
 * and then calls generatePdf. generatePdf gathers measures, project info and the vulnerability and
 * hotspot breakdowns through a local web service client, then tallies issues per Top 25 category
 * and draws both pages. The three font fields are set at the start of each generatePdf run and
 * read by the private drawing helpers, so those helpers only work after that assignment;
 * generatePdf being synchronized keeps one request from replacing the fonts while another is
 * drawing.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.SecurityIssueType;
import com.zalrolin.sonar.plugins.security.util.CweUtils;
import com.zalrolin.sonar.plugins.security.util.FormatUtils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.PdfUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.model.SonarQubeQualifier;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Built with the Server only to read its version later; all other per-request state is held in the
 * font fields during a synchronized generatePdf call.
 */
public class CwePdfActionHandler implements RequestHandler {

  /**
   * The project or portfolio key sent by the caller; it is also used, with colons turned into
   * hyphens, as the name of the downloaded file.
   */
  public static final String RESOURCE_PARAM_KEY = "resource";
  private static final Logger LOG = Loggers.get(CwePdfActionHandler.class);
  private Server server;
  /**
   * These fonts are loaded into the PDDocument of the current run and are replaced on every
   * generatePdf call, so they belong to whichever document is currently being built.
   */
  private PDType0Font lightFont;
  private PDType0Font boldFont;
  private PDType0Font regularFont;

  public CwePdfActionHandler(Server server) {
    this.server = server;
  }

  @Override
  public void handle(Request request, Response response) throws Exception {
    String resource = request.param(RESOURCE_PARAM_KEY);
    // A missing branch stays null here; generatePdf later replaces it with the main branch name
    // unless the resource is a portfolio.
    String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
    // Without a cweYear parameter the 2022 list is used; the year selects the Top 25 list, the
    // breakdown queries and the header text.
    String cweYear = request.getParam("cweYear").isPresent() ? request.getParam("cweYear").getValue(): "2022";
    LOG.info("Requested security assessment cwe PDF report for id: {} and branch: {}", resource, branch);
    Locale requestedLanguage = SecurityWebService.getUserLocaleFromRequest(request);
    // Unsupported locales fall back to English, so the resource bundle and number formatting
    // always use a language the report supports.
    if (! ParamUtils.isLocaleSupported(requestedLanguage)){
      requestedLanguage = Locale.ENGLISH; //fallback to English
    }
    // Calls made through this client go back to the same server through the request's local
    // connector instead of over the network.
    WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
    // With an invalid license the response is sent with no content and no PDF is built.
    if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
      generatePdf(response, resource, requestedLanguage, wsClient, branch, cweYear);
      LOG.info("Pdf downloaded for " + resource);
    } else {
      response.noContent();
      LOG.info("License is not valid: empty report downloaded for " + resource);
    }
  }

  private synchronized void generatePdf(Response response, String resource, Locale requestedLanguage, WsClient wsClient, String branch, String cweYear)
    throws SonarQubeException {
    // Changing the JVM default locale affects every thread. Because ResourceBundle.getBundle tries
    // the default locale before the base bundle, a requested language with no bundle of its own
    // resolves to the English one.
    Locale.setDefault(Locale.ENGLISH);
    ResourceBundle msg = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity_pdf", requestedLanguage);
    // Only the keys in CweSecurityMetrics.getMetricKeys() are requested; writeCWEHeaderDetails
    // later reads four of them by key.
    Map<String, String> metrics = SecurityPluginUtils.getSecurityMeasures(resource, requestedLanguage, wsClient, branch,
      CweSecurityMetrics.getMetricKeys());
    SonarQubeProjectManager sonarQubeProjectManager = new SonarQubeProjectManager(wsClient, requestedLanguage);
    SonarQubeProject rootProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(resource, branch);
    boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(rootProject.getSonarQubeQualifier());
    // Portfolios have no branch, so only projects get their main branch name filled in for the
    // header.
    if (branch == null && !isPortfolio) {
      branch = rootProject.getMainBranch().getName();
    }
    String analysisDate = rootProject.getLastAnalysis();
    List<SonarQubeProject> projectList = SecurityPluginUtils.getSonarQubeProjectList(rootProject);
    List<SecurityIssue> vulnerabilitiesBreakdown = CweUtils.getCweTop25VulnerabilitiesBreakdown(wsClient, projectList, cweYear);
    List<SecurityIssue> hotspotsBreakdown;
    // The server version decides which endpoint supplies the hotspots; both paths return the same
    // list type, so the drawing code does not depend on the choice.
    if (ParamUtils.useIssuesEndpointToObtainHotspots(server.getVersion())) {
      hotspotsBreakdown = CweUtils.getCweTop25Hotspots(projectList, wsClient, cweYear);
    } else {
      hotspotsBreakdown = SecurityPluginUtils.getHotspotsForLatestVersion(projectList, wsClient, SecurityIssueType.CWE, cweYear);
    }
    SecurityPluginUtils.printMeasuresMap(metrics);

    List<Map<String, Long>> issuesByCategory = new ArrayList<>();
    // There are 25 slots because the loop below indexes 0 to 24 in the year's Top 25 list, which
    // must therefore have at least 25 entries or get(i) throws.
    String[] ratingsByCategory = new String[25];
    for (int i = 0; i <= 24; i++) {
      // Each category's map is keyed by severity name plus HOTSPOTS, which is the key set that
      // writeCweBySeverity reads.
      Map<String, Long> issuesBySeverity = SecurityPluginUtils.getIssuesForCategory(ParamUtils.getCweTop25(cweYear).get(i),
        vulnerabilitiesBreakdown, hotspotsBreakdown);
      // Each category's rating is computed from the same map that is stored at the same index in
      // issuesByCategory, so the two lists stay aligned by position.
      ratingsByCategory[i] = SecurityPluginUtils.getRatingByIssuesSeverity(issuesBySeverity);
      issuesByCategory.add(issuesBySeverity);
    }
    // Every vulnerability entry's count is added to the total, whatever its category; for example,
    // counts 3, 0 and 12 give 15, which is then formatted for the requested locale.
    Long totalVulnerabilities = 0L;
    for (SecurityIssue vulnerability : vulnerabilitiesBreakdown) {
      totalVulnerabilities = totalVulnerabilities + vulnerability.getCount();
    }
    String formattedVulnerabilities = FormatUtils.getNumber(requestedLanguage).format(totalVulnerabilities);

    // Closing the document releases its fonts and images. An IOException is logged and rethrown
    // unchecked, and nothing is written if it happens before the save.
    try (PDDocument document = new PDDocument()) {

      // The fonts must be loaded into this document before any helper that reads the fields draws
      // text.
      regularFont = PdfUtils.getRegularFont(document);
      lightFont = PdfUtils.getLightFont(document);
      boldFont = PdfUtils.getBoldFont(document);

      // PDF coordinates start at the bottom-left corner and A4 is 595 points wide, so boxes at
      // x=20 with width 555 leave 20 points of margin on each side (20 + 555 = 575).
      PDPage page = new PDPage(PDRectangle.A4);
      document.addPage(page);
      try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
        PdfUtils.setPageBackground(page, stream);
        stream.setFont(regularFont, 10);
        // The header box spans y=640 to 830 and holds the logo, the project info and the summary
        // figures.
        PdfUtils.drawRectangle(stream, 20, 640, 555, 190, Color.WHITE); // Header region
        PdfUtils.drawHeaderLogo(document, stream, "/static/images/sonarqube.png", "sonarqube-logo"); // SonarQube logo
        // The top rating is computed over the whole project list and shown in the large circle in
        // the header.
        String rootProjectRating = SecurityPluginUtils.computeTopRating(wsClient, projectList, SecurityIssueType.CWE, cweYear);
        PdfUtils.writeCWEHeader(document, stream, cweYear, msg);
        PdfUtils.writeProjectInfoLabels(document, stream, rootProject, msg);
        PdfUtils.writeProjectInfoValues(document, stream, rootProject, isPortfolio, analysisDate, branch, msg);
        writeCWEHeaderDetails(stream, msg, metrics, formattedVulnerabilities, document, rootProjectRating);
        // The content box spans y=60 to 625, and the 25 breakdown rows are drawn inside it
        // starting just below the table header at y=540.
        PdfUtils.drawRectangle(stream, 20, 60, 555, 565, Color.WHITE); // Content region
        writeCWEBreakdownTableHeader(document, stream, msg);
        // The table header ends with a grey fill, so black is restored before the rows are drawn.
        stream.setNonStrokingColor(Color.BLACK);
        writeCWEBreakdown(issuesByCategory, ratingsByCategory, stream, cweYear, msg);
        PdfUtils.drawRectangle(stream, 20, 10, 555, 35, Color.WHITE); // Footer region
        PdfUtils.drawFooterImage(resource, wsClient, document, stream, rootProject.getSonarQubeQualifier());
        stream.setNonStrokingColor(Color.BLACK);
        // The page number is written by hand, because each page is built in its own content
        // stream.
        PdfUtils.drawText(stream, regularFont, 8, "1", 545, 25);
      }
      // The second page repeats the header and then lists individual vulnerability and hotspot
      // rules.
      PDPage page2 = new PDPage(PDRectangle.A4);
      document.addPage(page2);
      try (PDPageContentStream stream = new PDPageContentStream(document, page2)) {
        PdfUtils.setPageBackground(page2, stream);
        PdfUtils.drawRectangle(stream, 20, 740, 555, 80, Color.WHITE); // Header region
        PdfUtils.drawHeaderLogo(document, stream, "/static/images/sonarqube.png", "sonarqube-logo"); // SonarQube logo

        PdfUtils.writeCWEHeader(document, stream, cweYear, msg);
        PdfUtils.writeProjectInfoLabels(document, stream, rootProject, msg);
        PdfUtils.writeProjectInfoValues(document, stream, rootProject, isPortfolio, analysisDate, branch, msg);

        // The two white blocks span y=60 to 380 for hotspots and y=400 to 720 for vulnerabilities.
        // Each block's title and column headers are placed near its top.
        PdfUtils.drawRectangle(stream, 20, 60, 555, 320,Color.WHITE); // Hotspots breakdown block
        PdfUtils.drawRectangle(stream, 20, 400, 555, 320,Color.WHITE); // Vulnerabilities breakdown block

        //Title
        stream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(stream, regularFont, 12, String.format(msg.getString("zalrolin.security.title.cwe.year"), ""), 70, 700);
        PdfUtils.drawText(stream, lightFont, 6, msg.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.subtitle"), 74, 690);
        PdfUtils.drawText(stream, boldFont, 12, msg.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.title"), 145, 700);

        stream.setNonStrokingColor(Color.decode("#807D78"));
        PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.table.severity.header"), 58, 655);
        PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.table.rule.header"), 107, 655);
        PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.table.id.header"), 440, 655);
        PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.table.vulnerabilities.header"), 485, 655);
        int limit =14;
        // Both writers get the same limit and the CWE issue type, so the vulnerability and hotspot
        // tables are built under the same settings.
        PdfUtils.writeVulnerabilitiesBreakdown(document, stream, msg, vulnerabilitiesBreakdown, limit, SecurityIssueType.CWE);
        PdfUtils.writeHotspotsBreakdown(document, stream, msg, hotspotsBreakdown, limit, SecurityIssueType.CWE);

        //Title
        stream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(stream, regularFont, 12, String.format(msg.getString("zalrolin.security.title.cwe.year"), ""), 70, 360);
        PdfUtils.drawText(stream, lightFont, 6, msg.getString("zalrolin.security.cwe.details.hotspots.breakdown.subtitle.1"), 74, 350);
        PdfUtils.drawText(stream, lightFont, 6,msg.getString("zalrolin.security.cwe.details.hotspots.breakdown.subtitle.2"), 74, 343);
        PdfUtils.drawText(stream, boldFont, 12, msg.getString("zalrolin.security.cwe.details.hotspots.breakdown.title"), 145, 360);

        stream.setNonStrokingColor(Color.decode("#807D78"));
        PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.details.hotspots.breakdown.table.severity.header"), 58, 312);
        PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.details.hotspots.breakdown.table.rule.header"), 107, 312);
        PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.details.hotspots.breakdown.table.id.header"), 440, 312);
        PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.details.hotspots.breakdown.table.hotspots.header"), 495, 312);

        PdfUtils.drawRectangle(stream, 20, 10, 555, 35, Color.WHITE); // Footer region
        PdfUtils.drawFooterImage(resource, wsClient, document, stream, rootProject.getSonarQubeQualifier());
        stream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(stream, regularFont, 8, "2", 545, 25);
      }


      // The headers are set before save writes the document to the output stream; for example, the
      // resource org:app downloads as org-app.pdf.
      response.setHeader("Content-Type", "application/pdf");
      response.setHeader("Content-Disposition", "filename=" + resource.replace(':', '-') + ".pdf");
      document.save(response.stream().output());
    } catch (IOException e) {
      LOG.error("Unable to generate PDF", e);
      throw new UncheckedIOException("Unable to generate PDF", e);
    }
  }


  /**
   * Draws one row per CWE id, 18 points apart, starting at y=522 for the first row; the 25th row
   * sits at y=90, inside the content box. The ratings array holds 25 entries, so the list size
   * must match it.
   */
  private void writeCWEBreakdown(List<Map<String, Long>> issuesByCategory, String[] ratingsByCategory, PDPageContentStream stream,
                                 String cweYear, ResourceBundle msg) throws IOException {
    List<String> cweTop25 = ParamUtils.getCweTop25(cweYear);
    for (int i = 0; i < cweTop25.size(); i++) {
      PdfUtils.drawText(stream, boldFont, 7, "[" + (i + 1) + "]", 40, 540 - ((i + 1) * 18));
      PdfUtils.drawText(stream, regularFont, 7, "CWE-" + cweTop25.get(i), 60, 540 - ((i + 1) * 18));
      // Category names come from the bundle under security.title.cwe plus the id, and
      // StringUtils.abbreviate cuts names longer than 75 characters to that width, ending in an
      // ellipsis.
      PdfUtils.drawText(stream, boldFont, 7, StringUtils.abbreviate(msg.getString("security.title.cwe." + cweTop25.get(i)), 75), 100, 540 - ((i + 1) * 18));
      // The circle is centred two points above the text baseline so that it lines up with the
      // row's text.
      PdfUtils.drawRatingCircle(stream, 370, 542 - ((i + 1) * 18), 6, ratingsByCategory[i], lightFont);

      // The severity columns are 23 points apart (406, 429, 452, 475, 498), and the hotspots
      // column sits 27 points after INFO to line up with its wider header.
      writeCweBySeverity(issuesByCategory, i, "BLOCKER", stream, 406, 540 - ((i + 1) * 18));
      writeCweBySeverity(issuesByCategory, i, "CRITICAL", stream, 429, 540 - ((i + 1) * 18));
      writeCweBySeverity(issuesByCategory, i, "MAJOR", stream, 452, 540 - ((i + 1) * 18));
      writeCweBySeverity(issuesByCategory, i, "MINOR", stream, 475, 540 - ((i + 1) * 18));
      writeCweBySeverity(issuesByCategory, i, "INFO", stream, 498, 540 - ((i + 1) * 18));
      writeCweBySeverity(issuesByCategory, i, "HOTSPOTS", stream, 525, 540 - ((i + 1) * 18));
      stream.setNonStrokingColor(Color.BLACK);
    }
  }

  /**
   * A missing resource fails with a NullPointerException from requireNonNull instead of passing
   * null to ImageIO. The stream is closed once the image has been decoded.
   */
  private static BufferedImage readImage(String path) throws IOException {
    try (InputStream in = Objects.requireNonNull(CwePdfActionHandler.class.getResourceAsStream(path))) {
      return ImageIO.read(in);
    }
  }

  /**
   * Reads each icon from the classpath and embeds it on every call, then draws the logo, the title
   * and the column labels above the rows drawn by writeCWEBreakdown.
   */
  private void writeCWEBreakdownTableHeader(PDDocument document, PDPageContentStream stream, ResourceBundle msg) throws IOException {
    PdfUtils.drawIcon(stream, PdfUtils.generatePDImage(document,
      readImage("/static/images/cwe_top_25_logo.png"), "cwe-top-25-logo"), 50, 560, 50, 50);
    stream.setNonStrokingColor(Color.BLACK);
    PdfUtils.drawText(stream, boldFont, 14, msg.getString("zalrolin.security.cwe.breakdown.title"), 120, 585);

    stream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.breakdown.table.id.header"), 65, 540);
    PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.breakdown.table.name.header"), 100, 540);
    PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.breakdown.table.vulnerabilities.header"), 430, 555);

    // English labels use slightly shifted x offsets (358 and 361) for the two rating header lines;
    // every other language puts both lines at 355.
    if (Locale.ENGLISH.getLanguage().equals(msg.getLocale().getLanguage())) {//fix the header positioning when labels are too long.
      PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.breakdown.table.category.rating.header.1"), 358, 547);
      PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.breakdown.table.category.rating.header.2"), 361, 540);
    } else {
      PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.breakdown.table.category.rating.header.1"), 355, 547);
      PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.breakdown.table.category.rating.header.2"), 355, 540);
    }
    // The severity icons sit four points to the left of the matching value columns in
    // writeCWEBreakdown.
    PdfUtils.drawIcon(stream, PdfUtils.generatePDImage(document,
      readImage("/static/images/severity-blocker.png"), "blocker-logo"), 402, 540, 8, 8);
    PdfUtils.drawIcon(stream, PdfUtils.generatePDImage(document,
      readImage("/static/images/severity-critical.png"), "critical-logo"), 425, 540, 8, 8);
    PdfUtils.drawIcon(stream, PdfUtils.generatePDImage(document,
      readImage("/static/images/severity-major.png"), "major-logo"), 448, 540, 8, 8);
    PdfUtils.drawIcon(stream, PdfUtils.generatePDImage(document,
      readImage("/static/images/severity-minor.png"), "minor-logo"), 471, 540, 8, 8);
    PdfUtils.drawIcon(stream, PdfUtils.generatePDImage(document,
      readImage("/static/images/severity-info.png"), "info-logo"), 493, 540, 8, 8);
    PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.breakdown.table.hotspots.header.1"), 513, 547);
    PdfUtils.drawText(stream, boldFont, 6, msg.getString("zalrolin.security.cwe.breakdown.table.hotspots.header.2"), 513, 540);
    // The method leaves the fill grey, so callers set their own colour before drawing text after
    // it.
    stream.setNonStrokingColor(Color.decode("#807D78"));
  }

  /**
   * Labels are drawn in grey at y=725 and 685, and each value is drawn in black 18-point type 20
   * points below its label. Metric values are printed exactly as returned, and a missing key
   * becomes the text null.
   */
  private void writeCWEHeaderDetails(PDPageContentStream stream, ResourceBundle msg, Map<String, String> metrics,
                                     String totalVulnerabilities, PDDocument document, String topRating) throws IOException {
    stream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(stream, boldFont, 7, msg.getString("zalrolin.security.cwe.top25.vulnerabilities.label"), 50, 725);
    stream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(stream, boldFont, 7, msg.getString("zalrolin.security.cwe.debt.label"), 250, 725);
    stream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(stream, boldFont, 7, msg.getString("zalrolin.security.cwe.factor.risk.label"), 380, 725);
    stream.setNonStrokingColor(Color.decode("#807D78"));
    // The rating label is right-aligned at x=550 so that it ends above the large rating circle
    // centred at x=522.
    PdfUtils.drawRightAlignedText(stream, boldFont, 7, msg.getString("zalrolin.security.cwe.rating.label"), 550, 735);
    stream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(stream, boldFont, 7, msg.getString("zalrolin.security.cwe.issues.label"), 50, 685);
    stream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(stream, boldFont, 7, msg.getString("zalrolin.security.cwe.violations.density.label"), 250, 685);

    stream.setNonStrokingColor(Color.BLACK);
    PdfUtils.drawText(stream, boldFont, 18, totalVulnerabilities, 50, 705);
    PdfUtils.drawText(stream, boldFont, 18, metrics.get(CweSecurityMetrics.CWE_TECHNICAL_DEBT.key()), 250, 705);
    // The factor risk and the density are shown as percentages by adding a % sign to the raw
    // metric string.
    PdfUtils.drawText(stream, boldFont, 18, metrics.get(CweSecurityMetrics.CWE_FACTOR_RISK.key()) + "%", 380, 705);
    PdfUtils.drawRatingCircle(stream, 522, 693, 24, topRating, PdfUtils.getLightFont(document));
    PdfUtils.drawText(stream, boldFont, 18, metrics.get(CweSecurityMetrics.CWE_VIOLATIONS.key()), 50, 665);
    PdfUtils.drawText(stream, boldFont, 18, metrics.get(CweSecurityMetrics.CWE_VIOLATIONS_DENSITY.key()) + "%", 250, 665);
  }

  /**
   * Draws counts above zero in bold and zero in the light font so that non-empty cells stand out.
   * Every category map must contain the given severity key, because a missing key makes the
   * comparison unbox null and throw.
   */
  private void writeCweBySeverity(List<Map<String, Long>> issuesByCategory, int position, String severity, PDPageContentStream stream,
                                  int x, int y) throws IOException {
    if (issuesByCategory.get(position).get(severity) > 0) {
      PdfUtils.drawBreakdownValue(stream, boldFont, 7, String.valueOf(issuesByCategory.get(position).get(severity)), x, y);
    } else {
      PdfUtils.drawBreakdownValue(stream, lightFont, 7, String.valueOf(issuesByCategory.get(position).get(severity)), x, y);
    }
  }


}
