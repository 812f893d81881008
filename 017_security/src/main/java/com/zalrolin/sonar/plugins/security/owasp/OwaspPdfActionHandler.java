/*
 * Builds a two-page A4 PDF of an OWASP Top 10 security report for a project, with an optional
 * branch or pull request, or for a portfolio, and streams it back as the web-service response.
 * handle reads the request parameters and picks a supported locale. Only when the plugin's licence
 * check passes does it call generatePdf; otherwise the response is sent with no content.
 * generatePdf resolves the project, fetches the OWASP report and a map of derived measures, then
 * draws both pages at fixed coordinates. Page one holds the header figures and the ten category
 * rows, each with a rating circle and per-severity counts; page two holds the vulnerability and
 * hotspot breakdown tables. The bold font sits in an instance field that generatePdf sets and both
 * private helpers read, so it must be loaded before either helper runs.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.ReportParams;
import com.zalrolin.sonar.plugins.security.util.OwaspUtils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.PdfUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.security.manager.SecurityManagerFactory;
import es.lornelio.security.model.owasp.OwaspCategory;
import es.lornelio.security.model.owasp.OwaspReport;
import es.lornelio.security.model.owasp.OwaspReportSummary;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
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

public class OwaspPdfActionHandler implements RequestHandler {
  private static final Logger LOG = Loggers.get(OwaspPdfActionHandler.class);

  public static final Integer MAX_FOOTER_LOGO_HEIGHT = 25;
  /**
   * Name of the request parameter that carries the project or portfolio key. That key is used for
   * the lookup, for the derived measures and for the downloaded file's name.
   */
  public static final String RESOURCE_PARAM_KEY = "resource";
  /**
   * Fixed, untranslated prefix drawn before each localized title, always at x 160, with the title
   * itself starting at x 230.
   */
  public static final String TOP_10_TEXT = "TOP 10";
  private final Server server;
  private final Configuration configuration;
  /**
   * Set on every generatePdf call from the document being built, and read by both private drawing
   * helpers. Because this is shared instance state, generatePdf is synchronized, so two concurrent
   * requests on the same handler cannot replace the font while the other is rendering.
   */
  private PDType0Font boldFont;

  /**
   * The configuration is read on each report for the OWASP severity weights.
   */
  public OwaspPdfActionHandler(Configuration configuration, Server server) {
    this.configuration = configuration;
    this.server = server;
  }

  /**
   * Web-service entry point: collects the key, branch, pull request and OWASP year, settles the
   * locale, then either renders the PDF or answers with no content.
   */
  @Override
  public void handle(Request request, Response response) throws Exception {
    // Key of the project or portfolio to report on. It is used for the lookup, the measures and
    // the file name.
    String resourceKey = request.param(RESOURCE_PARAM_KEY);
    // An absent branch stays null here. generatePdf later substitutes the main branch for projects
    // but leaves portfolios without one.
    String branchName =
        request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
    String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);
    // Edition of the OWASP Top 10 to report on; it defaults to "2021" when the parameter is
    // missing. It selects both the report query and the category texts drawn on page one.
    String owaspYear =
        request.getParam("owaspYear").isPresent()
            ? request.getParam("owaspYear").getValue()
            : "2021";

    LOG.info(
        "Requested security assessment owasp PDF report for id: {} and branch: {}",
        resourceKey,
        branchName);

    Locale userLocale = SecurityWebService.getUserLocaleFromRequest(request);
    // Calls made with this client go through the request's local connector inside the running
    // server instead of over the network.
    WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());

    // Any locale that ParamUtils does not accept as supported is replaced by English before the
    // bundle and the managers see it. For example, a request in an unsupported language renders in
    // English.
    Locale validLocale = !ParamUtils.isLocaleSupported(userLocale) ? Locale.ENGLISH : userLocale;

    // Without a valid licence no PDF is built: the response is sent with no content and the event
    // is logged, so the caller gets an empty body rather than an error.
    if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
      generatePdf(response, resourceKey, validLocale, wsClient, branchName, pullRequest, owaspYear);
      LOG.info("Pdf downloaded for " + resourceKey);
    } else {
      response.noContent();
      LOG.info("License is not valid: empty report downloaded for " + resourceKey);
    }
  }

  /**
   * Builds the whole report into one PDDocument and saves it to the response stream. All remote
   * data (project, report, measures) is fetched before the document is created, so a
   * SonarQubeException from those calls leaves the response untouched. Synchronized because it
   * writes the shared boldFont field.
   */
  private synchronized void generatePdf(
      Response response,
      String resourceKey,
      Locale locale,
      WsClient wsClient,
      String branchName,
      String pullRequest,
      String owaspYear)
      throws SonarQubeException {
    SonarQubeProject sonarQubeProject;
    // A request for a locale with no bundle gets the base (English) text rather than the server's
    // locale.
    ResourceBundle bundle =
        ResourceBundle.getBundle(
            "org.sonar.l10n.zalrolinSecurity_pdf",
            locale,
            TemplateUtils.ENGLISH_FALLBACK);
    SonarQubeProjectManager sonarQubeProjectManager =
        new SonarQubeProjectManager(wsClient, locale);
    // Supplies the qualifier, main branch and last analysis date that are read below.
    sonarQubeProject =
        sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(resourceKey, branchName);
    // Stores the branch as requested, possibly null, before the main-branch fallback below. The
    // resolved name reaches the header only through reportParams.
    sonarQubeProject.setBranchName(branchName);

    // Portfolios are recognised by their qualifier. They never get a default branch, and the same
    // qualifier is passed on to the footer drawing on both pages.
    boolean isPortfolio =
        SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());
    // Example: a project request without a branch resolves to the main branch's name, so the
    // report query and the header both use that branch, while a portfolio keeps null.
    if (branchName == null && !isPortfolio) {
      branchName = sonarQubeProject.getMainBranch().getName();
    }

    // Project keys that the OWASP query covers, derived from the resolved project.
    List<String> projectKeyList = SecurityPluginUtils.getSonarQubeProjectKeyList(sonarQubeProject);

    // Raw map of severity weights read from the zalrolinSecurity.owaspWeight setting. It feeds
    // only the derived measures, not the report's own counts.
    Map weightMap =
        SecurityPluginUtils.getSeverityWeights(configuration, "zalrolinSecurity.owaspWeight");
    // One report supplies the summary figures, the per-category rows and both detail breakdowns
    // used on the two pages.
    OwaspReport owaspReport =
        SecurityManagerFactory.createOwaspManager(wsClient, locale)
            .getOwaspTop10Report(projectKeyList, branchName, pullRequest, owaspYear);

    // Derived header measures. Only the owaspfactorrisk and owaspviolationsdensity keys are read,
    // in writeOWASPHeaderDetails.
    Map<String, String> measuresMap =
        OwaspUtils.getSecurityMeasuresMap(
            resourceKey, weightMap, locale, wsClient, owaspReport);
    // Values for the project info block on both pages: the project, the resolved branch and the
    // pull request, which may be null.
    ReportParams reportParams = new ReportParams();
    reportParams.setSonarQubeProject(sonarQubeProject);
    reportParams.setBranch(branchName);
    reportParams.setPullRequest(pullRequest);

    // The document is closed by try-with-resources. An IOException while building it is logged
    // and rethrown to the caller as an IllegalStateException.
    try (final PDDocument document = new PDDocument()) {
      // All three fonts are obtained for this document on each call. boldFont is the field the
      // helper methods read, so it has to be assigned here before either helper runs.
      PDType0Font font = PdfUtils.getRegularFont(document);
      PDType0Font lightFont = PdfUtils.getLightFont(document);
      boldFont = PdfUtils.getBoldFont(document);

      // Page one holds the header panel, the category breakdown table and the footer. PDF
      // coordinates start at the bottom-left corner, so larger y values sit higher on the 595 by
      // 842 point A4 page.
      PDPage page1 = new PDPage(PDRectangle.A4);
      document.addPage(page1);

      // The OWASP logo is scaled down to at most 32 points high, keeping its aspect ratio
      int logoWidth;
      int logoHeight;
      BufferedImage bufferedImage =
          PdfUtils.readResourceImage("/static/images/owasp.png");
      // Example: a 200 by 64 image becomes 100 by 32 (200 * 32 / 64), and a 100 by 48 image
      // becomes 66 by 32 because integer division truncates. An image 32 high or less keeps its
      // size, so the min leaves its height unchanged.
      if (bufferedImage.getHeight() > 32) {
        logoWidth = (bufferedImage.getWidth() * 32) / bufferedImage.getHeight();
        logoHeight = 32;
      } else {
        logoWidth = bufferedImage.getWidth();
        logoHeight = Math.min(bufferedImage.getHeight(), 32);
      }
      // The decoded image is written back out as PNG bytes so PDFBox can build an image object
      // from a byte array. That single object is drawn three times across the two pages.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(bufferedImage, "PNG", baos);
      baos.flush();
      byte[] imageInByteArray = baos.toByteArray();
      baos.close();
      PDImageXObject owaspLogo =
          PDImageXObject.createFromByteArray(document, imageInByteArray, "owasp");

      // Last analysis date, shown in both page headers.
      String analysisDate = sonarQubeProject.getLastAnalysis();

      // Each page's content stream must be closed before the document is saved; try-with-resources
      // closes this one when page one is finished.
      try (PDPageContentStream contentStream = new PDPageContentStream(document, page1)) {
        // Painting order matters: the background goes first, then the white panels, then text and
        // icons on top of them.
        PdfUtils.setPageBackground(page1, contentStream);
        // Header
        contentStream.setFont(font, 10f);
        PdfUtils.drawRectangle(contentStream, 20, 640, 555, 190, Color.WHITE);
        PdfUtils.drawHeaderLogo(
            document,
            contentStream,
            "/static/images/sonarqube.png",
            "sonarqube-logo");
        // Overall rating from the report summary, drawn as the large circle at the top right of
        // the header.
        String projectRating = owaspReport.getSummary().getRating();
        PdfUtils.writeOWASPHeader(document, contentStream, bundle, owaspYear);
        // The last argument tells the label writer whether a pull request value was supplied.
        PdfUtils.writeProjectInfoLabels(document, contentStream, sonarQubeProject, bundle, ParamUtils.hasValue(pullRequest));
        PdfUtils.writeProjectInfoValues(
            document,
            contentStream,
            reportParams,
            isPortfolio,
            analysisDate,
            bundle);
        // Risk factor and density are drawn from the measures map, the other figures from the
        // report summary.
        writeOWASPHeaderDetails(
            contentStream, bundle, owaspReport.getSummary(), measuresMap, document, projectRating);

        // Breakdown
        PdfUtils.drawRectangle(contentStream, 20, 60, 555, 565, Color.WHITE);
        // Breakdown title row: the logo 10 points below the text baseline of 585, then the fixed
        // TOP 10 text and the localized title.
        PdfUtils.drawIcon(contentStream, owaspLogo, 50, 575, logoWidth, logoHeight);

        contentStream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(contentStream, font, 18, TOP_10_TEXT, 160, 585);
        PdfUtils.drawText(
            contentStream,
            boldFont,
            18,
            bundle.getString("zalrolin.security.owasp.breakdown.title"),
            230,
            585);

        // The grey fill stays in effect for every following text until it is reset to black before
        // the category descriptions.
        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        // Centred at x 452, the midpoint of the five severity count columns (406 and 498 average
        // to 452).
        PdfUtils.drawCenterText(
            contentStream,
            boldFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.breakdown.table.vulnerabilities.header"),
            452,
            565);

        // The header position depends on the language of the bundle actually loaded, not on the
        // requested locale. English text starts at x 352 and 355; other languages start further
        // left, at 343 and 350, on the same two lines at y 547 and 540.
        if (Locale.ENGLISH.getLanguage().equals(bundle.getLocale().getLanguage())) {
          PdfUtils.drawText(
              contentStream,
              boldFont,
              6,
              bundle.getString(
                  "zalrolin.security.owasp.breakdown.table.category.rating.header.1"),
              352,
              547);

          PdfUtils.drawText(
              contentStream,
              boldFont,
              6,
              bundle.getString(
                  "zalrolin.security.owasp.breakdown.table.category.rating.header.2"),
              355,
              540);
        } else {
          PdfUtils.drawText(
              contentStream,
              boldFont,
              6,
              bundle.getString(
                  "zalrolin.security.owasp.breakdown.table.category.rating.header.1"),
              343,
              547);

          PdfUtils.drawText(
              contentStream,
              boldFont,
              6,
              bundle.getString(
                  "zalrolin.security.owasp.breakdown.table.category.rating.header.2"),
              350,
              540);
        }

        // Severity icons run left to right as blocker, critical, major, minor and info, each 8 by
        // 8 at y 540 and about 23 points apart. The count columns below are centred at 406, 429,
        // 452, 475 and 498 to sit under them.
        BufferedImage severityBlocker =
            PdfUtils.readResourceImage("/static/images/severity-blocker.png");
        PDImageXObject blockerImage =
            PdfUtils.generatePDImage(document, severityBlocker, "blocker-logo");
        PdfUtils.drawIcon(contentStream, blockerImage, 402, 540, 8, 8);

        BufferedImage severityCritical =
            PdfUtils.readResourceImage("/static/images/severity-critical.png");
        PDImageXObject criticalImage =
            PdfUtils.generatePDImage(document, severityCritical, "critical-logo");
        PdfUtils.drawIcon(contentStream, criticalImage, 425, 540, 8, 8);

        BufferedImage severityMajor =
            PdfUtils.readResourceImage("/static/images/severity-major.png");
        PDImageXObject majorImage =
            PdfUtils.generatePDImage(document, severityMajor, "major-logo");
        PdfUtils.drawIcon(contentStream, majorImage, 448, 540, 8, 8);

        BufferedImage severityMinor =
            PdfUtils.readResourceImage("/static/images/severity-minor.png");
        PDImageXObject minorImage =
            PdfUtils.generatePDImage(document, severityMinor, "minor-logo");
        PdfUtils.drawIcon(contentStream, minorImage, 471, 540, 8, 8);

        BufferedImage severityInfo =
            PdfUtils.readResourceImage("/static/images/severity-info.png");
        PDImageXObject infoImage =
            PdfUtils.generatePDImage(document, severityInfo, "info-logo");
        PdfUtils.drawIcon(contentStream, infoImage, 493, 540, 8, 8);

        // Two-line hotspot header at x 520, above the hotspot counts centred at x 535.
        PdfUtils.drawText(
            contentStream,
            boldFont,
            6,
            bundle.getString("zalrolin.security.owasp.breakdown.table.hotspots.header.1"),
            520,
            547);
        PdfUtils.drawText(
            contentStream,
            boldFont,
            6,
            bundle.getString("zalrolin.security.owasp.breakdown.table.hotspots.header.2"),
            520,
            540);

        // Descriptions are drawn in black, so the grey header colour has to be reset first.
        contentStream.setNonStrokingColor(Color.BLACK);
        writeOwaspTop10CategoryDescription(owaspYear, bundle, lightFont, contentStream);

        // Circles
        List<OwaspCategory> breakdownByCategoryRows = owaspReport.getOwaspCategories();
        // Rows are read by position, index 0 for A1 through index 9 for A10, so the list must hold
        // at least ten categories in that order; a shorter list throws IndexOutOfBoundsException
        // before anything is saved. Circles sit at x 365 and step down 45 points per row, from y
        // 515 to 110 (515 - 9 * 45).
        PdfUtils.drawRatingCircle(
            contentStream, 365, 515, 14, breakdownByCategoryRows.get(0).getRating(), lightFont);
        PdfUtils.drawRatingCircle(
            contentStream, 365, 470, 14, breakdownByCategoryRows.get(1).getRating(), lightFont);
        PdfUtils.drawRatingCircle(
            contentStream, 365, 425, 14, breakdownByCategoryRows.get(2).getRating(), lightFont);
        PdfUtils.drawRatingCircle(
            contentStream, 365, 380, 14, breakdownByCategoryRows.get(3).getRating(), lightFont);
        PdfUtils.drawRatingCircle(
            contentStream, 365, 335, 14, breakdownByCategoryRows.get(4).getRating(), lightFont);
        PdfUtils.drawRatingCircle(
            contentStream, 365, 290, 14, breakdownByCategoryRows.get(5).getRating(), lightFont);
        PdfUtils.drawRatingCircle(
            contentStream, 365, 245, 14, breakdownByCategoryRows.get(6).getRating(), lightFont);
        PdfUtils.drawRatingCircle(
            contentStream, 365, 200, 14, breakdownByCategoryRows.get(7).getRating(), lightFont);
        PdfUtils.drawRatingCircle(
            contentStream, 365, 155, 14, breakdownByCategoryRows.get(8).getRating(), lightFont);
        PdfUtils.drawRatingCircle(
            contentStream, 365, 110, 14, breakdownByCategoryRows.get(9).getRating(), lightFont);

        // Blocker values
        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(0).getBlockerVulnerabilities()),
            406, 527);

        // Each count is drawn 12 points above its row's circle centre, for example y 482 for A2,
        // whose circle is at 470. The same ten y values repeat in every severity column.
        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(1).getBlockerVulnerabilities()),
            406, 482);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(2).getBlockerVulnerabilities()),
            406, 437);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(3).getBlockerVulnerabilities()),
            406, 392);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(4).getBlockerVulnerabilities()),
            406, 347);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(5).getBlockerVulnerabilities()),
            406, 302);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(6).getBlockerVulnerabilities()),
            406, 257);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(7).getBlockerVulnerabilities()),
            406, 212);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(8).getBlockerVulnerabilities()),
            406, 167);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(9).getBlockerVulnerabilities()),
            406, 122);

        // Critical values
        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(0).getCriticalVulnerabilities()),
            429, 527);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(1).getCriticalVulnerabilities()),
            429, 482);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(2).getCriticalVulnerabilities()),
            429, 437);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(3).getCriticalVulnerabilities()),
            429, 392);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(4).getCriticalVulnerabilities()),
            429, 347);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(5).getCriticalVulnerabilities()),
            429, 302);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(6).getCriticalVulnerabilities()),
            429, 257);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(7).getCriticalVulnerabilities()),
            429, 212);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(8).getCriticalVulnerabilities()),
            429, 167);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(9).getCriticalVulnerabilities()),
            429, 122);

        // Major values
        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(0).getMajorVulnerabilities()),
            452, 527);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(1).getMajorVulnerabilities()),
            452, 482);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(2).getMajorVulnerabilities()),
            452, 437);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(3).getMajorVulnerabilities()),
            452, 392);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(4).getMajorVulnerabilities()),
            452, 347);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(5).getMajorVulnerabilities()),
            452, 302);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(6).getMajorVulnerabilities()),
            452, 257);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(7).getMajorVulnerabilities()),
            452, 212);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(8).getMajorVulnerabilities()),
            452, 167);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(9).getMajorVulnerabilities()),
            452, 122);

        // Minor values
        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(0).getMinorVulnerabilities()),
            475, 527);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(1).getMinorVulnerabilities()),
            475, 482);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(2).getMinorVulnerabilities()),
            475, 437);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(3).getMinorVulnerabilities()),
            475, 392);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(4).getMinorVulnerabilities()),
            475, 347);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(5).getMinorVulnerabilities()),
            475, 302);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(6).getMinorVulnerabilities()),
            475, 257);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(7).getMinorVulnerabilities()),
            475, 212);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(8).getMinorVulnerabilities()),
            475, 167);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(9).getMinorVulnerabilities()),
            475, 122);

        // Info values
        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(0).getInfoVulnerabilities()),
            498, 527);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(1).getInfoVulnerabilities()),
            498, 482);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(2).getInfoVulnerabilities()),
            498, 437);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(3).getInfoVulnerabilities()),
            498, 392);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(4).getInfoVulnerabilities()),
            498, 347);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(5).getInfoVulnerabilities()),
            498, 302);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(6).getInfoVulnerabilities()),
            498, 257);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(7).getInfoVulnerabilities()),
            498, 212);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(8).getInfoVulnerabilities()),
            498, 167);

        PdfUtils.drawCenterText(contentStream, boldFont, 12,
            String.valueOf(breakdownByCategoryRows.get(9).getInfoVulnerabilities()),
            498, 122);

        // Hotspots values
        PdfUtils.drawCenterText(
            contentStream, lightFont, 12, String.valueOf(breakdownByCategoryRows.get(0).getHotspots()), 535,
            527);
        // Hotspot counts use the light font, unlike the bold severity counts, and are centred at x
        // 535 under the hotspot header.
        PdfUtils.drawCenterText(
            contentStream, lightFont, 12, String.valueOf(breakdownByCategoryRows.get(1).getHotspots()), 535,
            482);
        PdfUtils.drawCenterText(
            contentStream, lightFont, 12, String.valueOf(breakdownByCategoryRows.get(2).getHotspots()), 535,
            437);
        PdfUtils.drawCenterText(
            contentStream, lightFont, 12, String.valueOf(breakdownByCategoryRows.get(3).getHotspots()), 535,
            392);
        PdfUtils.drawCenterText(
            contentStream, lightFont, 12, String.valueOf(breakdownByCategoryRows.get(4).getHotspots()), 535,
            347);
        PdfUtils.drawCenterText(
            contentStream, lightFont, 12, String.valueOf(breakdownByCategoryRows.get(5).getHotspots()), 535,
            302);
        PdfUtils.drawCenterText(
            contentStream, lightFont, 12, String.valueOf(breakdownByCategoryRows.get(6).getHotspots()), 535,
            257);
        PdfUtils.drawCenterText(
            contentStream, lightFont, 12, String.valueOf(breakdownByCategoryRows.get(7).getHotspots()), 535,
            212);
        PdfUtils.drawCenterText(
            contentStream, lightFont, 12, String.valueOf(breakdownByCategoryRows.get(8).getHotspots()), 535,
            167);
        PdfUtils.drawCenterText(
            contentStream, lightFont, 12, String.valueOf(breakdownByCategoryRows.get(9).getHotspots()), 535,
            122);

        // Footer
        PdfUtils.drawRectangle(contentStream, 20, 10, 555, 35, Color.WHITE);
        // The footer drawing receives the key, client and qualifier. The page number is fixed
        // text: "1" here and "2" on page two.
        PdfUtils.drawFooterImage(resourceKey, wsClient, document, contentStream, sonarQubeProject.getSonarQubeQualifier());
        contentStream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(contentStream, font, 8, "1", 545, 25);
      }

      // Page two stacks two white panels under the same header as page one: the vulnerabilities
      // breakdown on top, with its panel from y 400, and the hotspots breakdown below, with its
      // panel from y 60.
      PDPage page2 = new PDPage(PDRectangle.A4);
      document.addPage(page2);

      try (PDPageContentStream contentStream = new PDPageContentStream(document, page2)) {
        PdfUtils.setPageBackground(page2, contentStream);
        // Header
        PdfUtils.drawRectangle(contentStream, 20, 740, 555, 80, Color.WHITE);
        PdfUtils.drawHeaderLogo(
            document,
            contentStream,
            "/static/images/sonarqube.png",
            "sonarqube-logo");

        PdfUtils.drawRectangle(contentStream, 20, 60, 555, 320, Color.WHITE);
        PdfUtils.drawRectangle(contentStream, 20, 400, 555, 320, Color.WHITE);

        // Header and project info repeat on page two with the same arguments as on page one.
        PdfUtils.writeOWASPHeader(document, contentStream, bundle, owaspYear);
        PdfUtils.writeProjectInfoLabels(document, contentStream, sonarQubeProject, bundle, ParamUtils.hasValue(pullRequest));
        PdfUtils.writeProjectInfoValues(
            document,
            contentStream,
            reportParams,
            isPortfolio,
            analysisDate,
            bundle);

        // The same value, 14, is passed to both breakdown writers below.
        int ROW_LIMIT = 14;

        // Vulnerabilities
        contentStream.setNonStrokingColor(Color.BLACK);
        // Title block at y 690 with the logo 10 points lower, the same offset used on page one
        // (585 and 575).
        PdfUtils.drawIcon(contentStream, owaspLogo, 50, 680, logoWidth, logoHeight);
        PdfUtils.drawText(contentStream, font, 18, TOP_10_TEXT, 160, 690);
        PdfUtils.drawText(
            contentStream,
            boldFont,
            18,
            bundle.getString(
                "zalrolin.security.owasp.details.vulnerabilities.breakdown.title"),
            230,
            690);
        PdfUtils.drawText(
            contentStream,
            lightFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.details.vulnerabilities.breakdown.subtitle"),
            87,
            675);

        // Hotspots
        contentStream.setNonStrokingColor(Color.BLACK);
        // The hotspot title block repeats the layout 340 points lower: logo at 340, title at 350,
        // and two subtitle lines at 335 and 325.
        PdfUtils.drawIcon(contentStream, owaspLogo, 50, 340, logoWidth, logoHeight);
        PdfUtils.drawText(contentStream, font, 18, TOP_10_TEXT, 160, 350);
        PdfUtils.drawText(
            contentStream,
            boldFont,
            18,
            bundle.getString("zalrolin.security.owasp.details.hotspots.breakdown.title"),
            230,
            350);
        PdfUtils.drawText(
            contentStream,
            lightFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.details.hotspots.breakdown.subtitle.1"),
            87,
            335);
        PdfUtils.drawText(
            contentStream,
            lightFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.details.hotspots.breakdown.subtitle.2"),
            87,
            325);

        // Column headers are grey. The grey is set again before the hotspot headers, so those
        // headers do not depend on whatever colour the vulnerabilities writer leaves behind.
        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        PdfUtils.drawText(
            contentStream,
            boldFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.details.vulnerabilities.breakdown.table.severity.header"),
            58,
            655);

        PdfUtils.drawText(
            contentStream,
            boldFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.details.vulnerabilities.breakdown.table.rule.header"),
            107,
            655);

        PdfUtils.drawText(
            contentStream,
            boldFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.details.vulnerabilities.breakdown.table.category.header"),
            420,
            655);

        // This header is centred at x 510 and raised to y 663, above the other column headers at
        // 655.
        PdfUtils.drawCenterText(
            contentStream,
            boldFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.details.vulnerabilities.breakdown.table.vulnerabilities.header"),
            510,
            663);

        // Draws the vulnerability rows from the report's issues breakdown, taking their texts from
        // the bundle.
        PdfUtils.writeOwaspVulnerabilitiesBreakdown(
            document,
            contentStream,
            bundle,
            owaspReport.getOwaspIssuesBreakdown(),
            ROW_LIMIT);

        contentStream.setNonStrokingColor(Color.decode("#807D78"));
        PdfUtils.drawText(
            contentStream,
            boldFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.details.hotspots.breakdown.table.severity.header"),
            58,
            310);

        PdfUtils.drawText(
            contentStream,
            boldFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.details.hotspots.breakdown.table.rule.header"),
            107,
            310);

        PdfUtils.drawText(
            contentStream,
            boldFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.details.hotspots.breakdown.table.category.header"),
            420,
            310);

        PdfUtils.drawText(
            contentStream,
            boldFont,
            6,
            bundle.getString(
                "zalrolin.security.owasp.details.hotspots.breakdown.table.hotspots.header"),
            495,
            310);

        // Unlike the vulnerabilities writer, the hotspot rows also receive the locale.
        PdfUtils.writeOwaspHotspotsBreakdown(
            document,
            contentStream,
            bundle,
            owaspReport.getOwaspHotspotsBreakdown(),
            ROW_LIMIT,
            locale);

        // Footer
        PdfUtils.drawRectangle(contentStream, 20, 10, 555, 35, Color.WHITE);
        PdfUtils.drawFooterImage(resourceKey, wsClient, document, contentStream, sonarQubeProject.getSonarQubeQualifier());
        contentStream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(contentStream, font, 8, "2", 545, 25);
      }

      // Headers are set before the body is written. The file name is the resource key with colons
      // replaced, so the key org:app yields org-app.pdf.
      response.setHeader("Content-Type", "application/pdf");
      response.setHeader("Content-Disposition", "filename=" + resourceKey.replace(':', '-') + ".pdf");
      // Saved only after both content streams are closed. The document itself is closed when
      // control leaves the try block.
      document.save(response.stream().output());

    } catch (IOException e) {
      LOG.error("Unable to generate PDF", e);
      throw new IllegalStateException("Unable to generate PDF", e);
    }
  }

  /**
   * Writes the ten category rows of page one: the large A1 to A10 label, the localized category
   * name and its description. Each row steps 45 points below the previous one, starting with the
   * label at 505, the name at 520 and the description at 510, so A10's label lands at y 100. Uses
   * the boldFont field, which generatePdf must already have set for the current document.
   */
  private void writeOwaspTop10CategoryDescription(
      String owaspYear,
      ResourceBundle bundle,
      PDType0Font lightFont,
      PDPageContentStream contentStream) throws IOException {
    int rowIncrement = 45;
    int ruleRowY = 505;
    int categoryRowY = 520;
    int descriptionRowY = 510;
    for (int i = 1; i <= 10; i++) {
      // A10 has one more character, so it starts 15 points further left, at x 35 instead of 50.
      if (i == 10) {
        PdfUtils.drawText(contentStream, boldFont, 26,
            "A" + i, 35, ruleRowY);
      } else {
        PdfUtils.drawText(contentStream, boldFont, 26,
            "A" + i, 50, ruleRowY);
      }
      // Both the category name and the description come from the bundle for the loop index and the
      // OWASP year, starting at x 90.
      PdfUtils.drawText(contentStream, boldFont, 10,
          OwaspUtils.getOwaspTop10Category(bundle, i, owaspYear), 90, categoryRowY);
      PdfUtils.writeOwaspTop10CategoryDescription(
          contentStream, bundle, i, owaspYear, lightFont, 90, descriptionRowY);
      // All three y values move together, so label, name and description stay aligned within each
      // row.
      ruleRowY -= rowIncrement;
      categoryRowY -= rowIncrement;
      descriptionRowY -= rowIncrement;
    }
  }

  /**
   * Draws the four header figures with their grey labels, plus the overall rating circle. Each
   * value sits 20 points below its label: total issues at 50,705 under the label at 725, density
   * at 50,665 under 685, risk factor at 250,705, and technical debt at 250,665. Reads the boldFont
   * field set by generatePdf.
   */
  private void writeOWASPHeaderDetails(
      PDPageContentStream contentStream,
      ResourceBundle bundle,
      OwaspReportSummary summary,
      Map<String, String> measuresMap,
      PDDocument document,
      String projectRating)
      throws IOException {

    contentStream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(
        contentStream,
        boldFont,
        7,
        bundle.getString("zalrolin.security.owasp.top10.vulnerabilities.label"),
        50,
        725);

    contentStream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(
        contentStream,
        boldFont,
        7,
        bundle.getString("zalrolin.security.owasp.violations.density.label"),
        50,
        685);

    contentStream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(
        contentStream,
        boldFont,
        7,
        bundle.getString("zalrolin.security.owasp.factor.risk.label"),
        250,
        725);

    contentStream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(
        contentStream,
        boldFont,
        7,
        bundle.getString("zalrolin.security.owasp.debt.label"),
        250,
        685);

    contentStream.setNonStrokingColor(Color.decode("#807D78"));
    // The rating label is right-aligned to x 550, above the rating circle drawn at x 527, y 693.
    PdfUtils.drawRightAlignedText(
        contentStream,
        boldFont,
        7,
        bundle.getString("zalrolin.security.owasp.rating.label"),
        550,
        735);

    // Values switch to black. The two measures are looked up by fixed keys, which must match the
    // keys the measures map was built with.
    contentStream.setNonStrokingColor(Color.BLACK);
    PdfUtils.drawText(contentStream, boldFont, 18, summary.getTechDebt(), 250, 665);
    PdfUtils.drawText(contentStream, boldFont, 18, measuresMap.get("owaspfactorrisk"), 250, 705);
    // The circle obtains the light font from the document again instead of receiving it as a
    // parameter.
    PdfUtils.drawRatingCircle(contentStream, 527, 693, 24, projectRating, PdfUtils.getLightFont(document));
    PdfUtils.drawText(contentStream, boldFont, 18, summary.getTotalIssues(), 50, 705);
    PdfUtils.drawText(contentStream, boldFont, 18, measuresMap.get("owaspviolationsdensity"), 50, 665);

  }
}
