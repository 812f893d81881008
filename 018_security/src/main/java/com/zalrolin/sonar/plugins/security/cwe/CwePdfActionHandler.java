/*
 * Serves a web request that answers with a two-page A4 PDF of CWE Top 25 findings for a project,
 * application or portfolio, or with a JSON error body. handle reads and checks the parameters,
 * settles the locale, opens an in-process web-service client and, if the license checker accepts,
 * calls generatePdf. generatePdf gathers measures and the vulnerability and hotspot breakdowns,
 * and reduces them to per-category severity counts and ratings. It then draws page one (summary
 * header and a 25-row category table) and page two (vulnerability and hotspot tables), and saves
 * the document to the response. The three font fields are loaded per document at the start of
 * generatePdf and read by the private drawing helpers, so those helpers only work after that load;
 * generatePdf being synchronized keeps one request's fonts from being replaced by another's
 * mid-render.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.ReportParams;
import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.SecurityIssueType;
import com.zalrolin.sonar.plugins.security.model.error.ErrorResponse;
import com.zalrolin.sonar.plugins.security.model.error.ErrorResponseMessage;
import com.zalrolin.sonar.plugins.security.util.CweUtils;
import com.zalrolin.sonar.plugins.security.util.FormatUtils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.PdfUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;
import com.google.gson.Gson;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.model.SonarQubeQualifier;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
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

public class CwePdfActionHandler implements RequestHandler {

	private static final String RESOURCE_NOT_PROVIDED = "The resource parameter is missing.";
	/**
	 * Message placed in the JSON error body when the license checker rejects the request.
	 */
	private static final String LICENSE_NOT_VALID = "License is not valid";

	private static final Logger LOG = Loggers.get(CwePdfActionHandler.class);

	/**
	 * Its version decides which hotspot source generatePdf uses.
	 */
	private Server server;
	/**
	 * Supplies the severity weights read under the key "zalrolinSecurity.cweWeight" for the CWE
	 * measures.
	 */
	private Configuration configuration;

	/**
	 * Shared by all drawing helpers; each belongs to the PDDocument it was loaded into, so they
	 * are reloaded for every report.
	 */
	private PDType0Font lightFont;
	private PDType0Font boldFont;
	private PDType0Font regularFont;

	public CwePdfActionHandler(Server server, Configuration configuration) {
		this.server = server;
		this.configuration = configuration;
	}

    /**
     * Validates parameters, then either streams the PDF or writes a JSON error to the same output
     * stream.
     */
    public void handle(Request request, Response response) throws Exception {
        // resource has no default and is passed on unchanged to every lookup and used for the
        // download filename.
        String resource = request.param("resource");
        // branch and pullRequest are null when absent, which generatePdf treats as "use the main
        // branch" and "not a pull request".
        String branch = ParamUtils.getRequestParam(request, "branch", null);
        String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);

        // The stream is not closed here, so that a failure is rethrown before the response is
        // committed and the client gets an error status. generatePdf saves the document to it.
        OutputStream stream = response.stream().output();
        try {

            // Check if both branch parameter and pull request parameter exist. If true write an error response
            if (ParamUtils.hasValue(branch) && ParamUtils.hasValue(pullRequest)) {
                String msg = "Either branch or pull request can be provided, not both";
                LOG.warn(msg);

                ErrorResponse errorResponse = new ErrorResponse();
                ErrorResponseMessage errorMessage = new ErrorResponseMessage();
                errorMessage.setMsg(msg);
                errorResponse.setErrors(Collections.singletonList(errorMessage));
                // Writes the error JSON and returns before any locale, client or license work;
                // getBytes uses the platform default charset.
                stream.write(new Gson().toJson(errorResponse).getBytes());
                return;
            }

            // cweYear selects which Top 25 list ParamUtils returns and is passed to every CWE
            // lookup, so all tables use the same list.
            String cweYear = ParamUtils.getRequestParam(request, "cweYear", "2023");

            LOG.info("Requested security assessment cwe PDF report for id: {} and branch: {}", resource, branch);

            Locale locale = SecurityWebService.getUserLocaleFromRequest(request);
            // Unsupported locales fall back to English; the chosen locale drives both the message
            // bundle and number formatting.
            if (!ParamUtils.isLocaleSupported(locale)) {
                locale = Locale.ENGLISH;
            }

            // The client calls the server's web services in-process through the request's local
            // connector, so every lookup runs inside the current request.
            WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());

            // Only a valid license produces a PDF; otherwise a JSON error is written instead.
            if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
                generatePdf(response, resource, locale, wsClient, branch, pullRequest, cweYear);
                LOG.info("Pdf downloaded for " + resource);
            } else {

                LOG.info("License is not valid: empty report downloaded for " + resource);

                ErrorResponse errorResponse = new ErrorResponse();
                ErrorResponseMessage errorMessage = new ErrorResponseMessage();
                errorMessage.setMsg(LICENSE_NOT_VALID);
                errorResponse.setErrors(Collections.singletonList(errorMessage));
                stream.write(new Gson().toJson(errorResponse).getBytes());
            }

        } catch (Exception e) {
            // Every failure ends here, is logged and rethrown, so the client gets an error status.
            LOG.error("Error getting cwe pdf, reason: {}", e.getMessage());
            // Exceptions from generatePdf, including IllegalStateException wrapping IOException,
            // are logged and rethrown here.
            throw e;
        }
    }

	/**
	 * Fetches all data first, then renders both pages into one PDDocument and saves it to the
	 * response stream; synchronized on the handler because it assigns the shared font fields.
	 */
	private synchronized void generatePdf(Response response, String resource, Locale locale, WsClient wsClient, String branch,
			String pullRequest, String cweYear) throws SonarQubeException {

        // Load localised messages into messages bundle, falling back to English
        ResourceBundle bundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity_pdf", locale, TemplateUtils.ENGLISH_FALLBACK);

        // Get cwe security measures for project
        Map<String, String> measuresMap = CweUtils.getSecurityMeasuresMap(resource,
                SecurityPluginUtils.getSeverityWeights(configuration,
                        "zalrolinSecurity.cweWeight"), locale, wsClient, branch, pullRequest, cweYear);

        // Let's calculate main rating and Issues/Hotspots violations count for the project or application

		SonarQubeProjectManager sonarQubeProjectManager = new SonarQubeProjectManager(wsClient, locale);
		SonarQubeProject sonarQubeProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(resource, branch, pullRequest);

		boolean isPortfolio = SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier());
		// With no branch given, a non-portfolio report shows the main branch name; portfolios keep
		// branch null.
		if (branch == null && !isPortfolio) {
			branch = sonarQubeProject.getMainBranch().getName();
		}

        // Get list of projects or a project if it is an application
		List<SonarQubeProject> sonarQubeProjects = SecurityPluginUtils.getSonarQubeProjectList(sonarQubeProject);

		// Gets vulnerabilities CWE Top 25 breakdown
        List<SecurityIssue> cweIssues = CweUtils.getCweTop25VulnerabilitiesBreakdown(wsClient, sonarQubeProjects, cweYear);
        // Gets hotspots CWE Top 25 breakdown
        List<SecurityIssue> cweHotspots;
        // The server version picks between the issues-based hotspot query and the hotspots query
        // of newer versions; both yield a list of SecurityIssue.
        if (ParamUtils.useIssuesEndpointToObtainHotspots(server.getVersion())) {
            cweHotspots = CweUtils.getCweTop25Hotspots(sonarQubeProjects, wsClient, cweYear);
        } else {
            cweHotspots = SecurityPluginUtils.getHotspotsForLatestVersion(
                    sonarQubeProjects, wsClient, SecurityIssueType.CWE, cweYear);
        }

        SecurityPluginUtils.printMeasuresMap(measuresMap);

		List<Map<String, Long>> cweIssuesList = new ArrayList<>();
		// ratings[i] and cweIssuesList.get(i) both line up with the i-th entry of the year's Top
		// 25 list, which writeCWEBreakdown relies on to place each row.
		String[] ratings = new String[25];

		// Fixed at 25 iterations, so the year's list must hold at least 25 entries or get(i)
		// throws IndexOutOfBoundsException.
		for (int i = 0; i <= 24; i++) {
			String cwe = ParamUtils.getCweTop25(cweYear).get(i);
			// Each map holds counts keyed by severity (BLOCKER, CRITICAL, MAJOR, MINOR, INFO) plus
			// HOTSPOTS, as writeCweBySeverity reads them.
			Map<String, Long> issuesMap = SecurityPluginUtils.getIssuesForCategory(cwe, cweIssues, cweHotspots);
			ratings[i] = SecurityPluginUtils.getRatingByIssuesSeverity(issuesMap);
			cweIssuesList.add(issuesMap);
		}

        // Calculate total amount of issues for all categories
        Long cweIssuesCount = 0L;
        // Sums vulnerability counts only; hotspots are not included. For counts 2, 5 and 0 the
        // total is 7, then formatted for the locale.
        for (SecurityIssue securityIssue : cweIssues) {
            cweIssuesCount += securityIssue.getCount();
        }

		NumberFormat numberFormat = FormatUtils.getNumber(locale);
		String cweTotal = numberFormat.format(cweIssuesCount);

		// try-with-resources closes the document after saving; any IOException in this block
		// becomes an IllegalStateException below.
		try (PDDocument document = new PDDocument()) {

            // Fonts must be embedded in this document before any text is drawn.
            regularFont = PdfUtils.getRegularFont(document);
            lightFont = PdfUtils.getLightFont(document);
            boldFont = PdfUtils.getBoldFont(document);
		    
            // Page two is created now but added only after page one's content stream is closed.
            PDPage pageOne = new PDPage(PDRectangle.A4);
			PDPage pageTwo = new PDPage(PDRectangle.A4);
			document.addPage(pageOne);

			String lastAnalysisDate = sonarQubeProject.getLastAnalysis();

			// Coordinates below are PDF points measured from the page's lower-left corner; A4 is
			// about 595 by 842 points.
			try (PDPageContentStream pageOneContentStream = new PDPageContentStream(document, pageOne)) {
                PdfUtils.setPageBackground(pageOne, pageOneContentStream);

                pageOneContentStream.setFont(regularFont, 10);

                PdfUtils.drawRectangle(pageOneContentStream, 20, 640, 555, 190, Color.WHITE);
                PdfUtils.drawHeaderLogo(document, pageOneContentStream, "/static/images/sonarqube.png", "sonarqube-logo");

                // The overall rating drawn in the header circle is computed across all projects,
                // separate from the per-category ratings.
                String rating = SecurityPluginUtils.computeTopRating(wsClient, sonarQubeProjects, SecurityIssueType.CWE, cweYear);
                PdfUtils.writeCWEHeader(document, pageOneContentStream, cweYear, bundle);

                // Whether a pull request was requested changes which project info labels are
                // written.
                PdfUtils.writeProjectInfoLabels(document, pageOneContentStream, sonarQubeProject, bundle, ParamUtils.hasValue(pullRequest));

                ReportParams reportParams = new ReportParams();
                reportParams.setSonarQubeProject(sonarQubeProject);
                reportParams.setBranch(branch);
                reportParams.setPullRequest(pullRequest);
                PdfUtils.writeProjectInfoValues(document, pageOneContentStream, reportParams, isPortfolio, lastAnalysisDate, bundle);

                // Draws the summary labels and values inside the white header box drawn above.
                writeCWEHeaderDetails(pageOneContentStream, bundle, measuresMap, cweTotal, document, rating);

                // CWE Breakdown
                PdfUtils.drawRectangle(pageOneContentStream, 20, 60, 555, 565, Color.WHITE);
                writeCWEBreakdownTableHeader(document, pageOneContentStream, bundle);
                // The table header leaves a grey fill, so black is restored before the rows are
                // drawn.
                pageOneContentStream.setNonStrokingColor(Color.BLACK);
                writeCWEBreakdown(cweIssuesList, ratings, pageOneContentStream, cweYear, bundle);

                // Footer box with the footer image and the page number "1".
                PdfUtils.drawRectangle(pageOneContentStream, 20, 10, 555, 35, Color.WHITE);

                PdfUtils.drawFooterImage(resource, wsClient, document, pageOneContentStream, sonarQubeProject.getSonarQubeQualifier());
                pageOneContentStream.setNonStrokingColor(Color.BLACK);
                PdfUtils.drawText(pageOneContentStream, regularFont, 8, "1", 545, 25);
            }

			document.addPage(pageTwo);

            try (PDPageContentStream pageTwoContentStream = new PDPageContentStream(document, pageTwo)) {

                // Write header and background logo
                PdfUtils.setPageBackground(pageTwo, pageTwoContentStream);
                PdfUtils.drawRectangle(pageTwoContentStream, 20, 740, 555, 80, Color.WHITE);

                PdfUtils.drawHeaderLogo(document, pageTwoContentStream, "/static/images/sonarqube.png", "sonarqube-logo");
                PdfUtils.writeCWEHeader(document, pageTwoContentStream, cweYear, bundle);
                PdfUtils.writeProjectInfoLabels(document, pageTwoContentStream, sonarQubeProject, bundle, ParamUtils.hasValue(pullRequest));

                ReportParams reportParams = new ReportParams();
                reportParams.setSonarQubeProject(sonarQubeProject);
                reportParams.setBranch(branch);
                reportParams.setPullRequest(pullRequest);
                PdfUtils.writeProjectInfoValues(document, pageTwoContentStream, reportParams, isPortfolio, lastAnalysisDate, bundle);

                // Hotspots Box
                PdfUtils.drawRectangle(pageTwoContentStream, 20, 60, 555, 320, Color.WHITE);

                // Vulnerabilities Box
                PdfUtils.drawRectangle(pageTwoContentStream, 20, 400, 555, 320, Color.WHITE);

                // Vulnerabilities Breakdown Table Title and Header
                pageTwoContentStream.setNonStrokingColor(Color.BLACK);
                // The year format is filled with an empty string, so no year appears in this
                // title.
                PdfUtils.drawText(pageTwoContentStream, regularFont, 12, String.format(bundle.getString("zalrolin.security.title.cwe.year"), ""), 70, 700);
                PdfUtils.drawText(pageTwoContentStream, lightFont, 6, bundle.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.subtitle"), 74, 690);
                PdfUtils.drawText(pageTwoContentStream, boldFont, 12, bundle.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.title"), 145, 700);

                // Grey is used for the column headers of both breakdown tables.
                pageTwoContentStream.setNonStrokingColor(Color.decode("#807D78"));

                PdfUtils.drawText(pageTwoContentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.table.severity.header"), 58, 655);
                PdfUtils.drawText(pageTwoContentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.table.rule.header"), 107, 655);
                PdfUtils.drawText(pageTwoContentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.table.id.header"), 440, 655);
                PdfUtils.drawText(pageTwoContentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.details.vulnerabilities.breakdown.table.vulnerabilities.header"), 485, 655);


                // Vulnerabilities breakdown with maximum display of 14 rows
                int maxSecurityIssuesToDisplay = 14;
                // Vulnerability rows are passed to PdfUtils with a cap of 14.
                PdfUtils.writeVulnerabilitiesBreakdown(document, pageTwoContentStream, bundle, cweIssues, maxSecurityIssuesToDisplay, SecurityIssueType.CWE);

                // Hotspots breakdown with maximum display of 14 rows
                int maxSecurityHotspotsToDisplay = 14;
                // The hotspot table is written before its title and headers, which then reset the
                // fill to black and grey.
                PdfUtils.writeHotspotsBreakdown(document, pageTwoContentStream, bundle, cweHotspots, maxSecurityHotspotsToDisplay, SecurityIssueType.CWE);

                // Hotspots Breakdown Table Title and Header
                pageTwoContentStream.setNonStrokingColor(Color.BLACK);
                PdfUtils.drawText(pageTwoContentStream, regularFont, 12, String.format(bundle.getString("zalrolin.security.title.cwe.year"), ""), 70, 360);
                PdfUtils.drawText(pageTwoContentStream, lightFont, 6, bundle.getString("zalrolin.security.cwe.details.hotspots.breakdown.subtitle.1"), 74, 350);
                PdfUtils.drawText(pageTwoContentStream, lightFont, 6, bundle.getString("zalrolin.security.cwe.details.hotspots.breakdown.subtitle.2"), 74, 343);
                PdfUtils.drawText(pageTwoContentStream, boldFont, 12, bundle.getString("zalrolin.security.cwe.details.hotspots.breakdown.title"), 145, 360);

                pageTwoContentStream.setNonStrokingColor(Color.decode("#807D78"));

                PdfUtils.drawText(pageTwoContentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.details.hotspots.breakdown.table.severity.header"), 58, 312);
                PdfUtils.drawText(pageTwoContentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.details.hotspots.breakdown.table.rule.header"), 107, 312);
                PdfUtils.drawText(pageTwoContentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.details.hotspots.breakdown.table.id.header"), 440, 312);
                PdfUtils.drawText(pageTwoContentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.details.hotspots.breakdown.table.hotspots.header"), 495, 312);



                // Page two gets the same footer as page one, numbered "2".
                PdfUtils.drawRectangle(pageTwoContentStream, 20, 10, 555, 35, Color.WHITE);

                PdfUtils.drawFooterImage(resource, wsClient, document, pageTwoContentStream, sonarQubeProject.getSonarQubeQualifier());
                pageTwoContentStream.setNonStrokingColor(Color.BLACK);
                PdfUtils.drawText(pageTwoContentStream, regularFont, 8, "2", 545, 25);

            }

			// Headers are set before the body is written, so they go out with the PDF.
			response.setHeader("Content-Type", "application/pdf");
			// Colons in the resource key become dashes, e.g. "org.example:app" gives
			// "org.example-app.pdf".
			response.setHeader("Content-Disposition", "filename=" + resource.replace(':', '-') + ".pdf");
			// Saves to the same response output stream that handle obtained.
			document.save(response.stream().output());
		} catch (IOException e) {
			LOG.error("Unable to generate PDF", e);
			// Wrapping lets an IOException pass through the narrower throws clause; handle logs
			// and rethrows it.
			throw new IllegalStateException("Unable to generate PDF", e);
		}
	}

	/**
	 * Draws one row per Top 25 entry, each 18 points below the last: row i sits at y = 540 - (i +
	 * 1) * 18, so the first row is at 522 and the 25th at 90.
	 */
	private void writeCWEBreakdown(List<Map<String, Long>> cweIssuesList, String[] ratings, PDPageContentStream contentStream, 
			String cweYear, ResourceBundle bundle) throws IOException {

		List<String> cweTop25 = ParamUtils.getCweTop25(cweYear);
		for (int i = 0; i < cweTop25.size(); i++) {
			// Row number, CWE id and name are placed at x 40, 60 and 100, under the header texts
			// drawn at 65 and 100.
			PdfUtils.drawText(contentStream, boldFont, 7, "[" + (i + 1) + "]", 40, 540 - (i + 1) * 18);
			PdfUtils.drawText(contentStream, regularFont, 7, "CWE-" + cweTop25.get(i), 60, 540 - (i + 1) * 18);
			// The name comes from bundle key "security.title.cwe." plus the id; a missing key
			// throws MissingResourceException, and long names are shortened with "...".
			PdfUtils.drawText(contentStream, boldFont, 7, StringUtils.abbreviate(
					bundle.getString("security.title.cwe." + cweTop25.get(i)), PdfUtils.MAX_CWE_RULE_NAME_LENGTH), 100, 540 - (i + 1) * 18);
			// The rating circle is drawn 2 points higher than the row text.
			PdfUtils.drawRatingCircle(contentStream, 370, 542 - (i + 1) * 18, 6, ratings[i], lightFont);

			// Severity columns at x 406, 429, 452, 475 and 498 fall just right of the header icons
			// at 402, 425, 448, 471 and 493; hotspots go at 525, under the header at 513.
			writeCweBySeverity(cweIssuesList, i, "BLOCKER", contentStream, 406, 540 - (i + 1) * 18);
			writeCweBySeverity(cweIssuesList, i, "CRITICAL", contentStream, 429, 540 - (i + 1) * 18);
			writeCweBySeverity(cweIssuesList, i, "MAJOR", contentStream, 452, 540 - (i + 1) * 18);
			writeCweBySeverity(cweIssuesList, i, "MINOR", contentStream, 475, 540 - (i + 1) * 18);
			writeCweBySeverity(cweIssuesList, i, "INFO", contentStream, 498, 540 - (i + 1) * 18);
			writeCweBySeverity(cweIssuesList, i, "HOTSPOTS", contentStream, 525, 540 - (i + 1) * 18);
			// Black is restored before the next row's text.
			contentStream.setNonStrokingColor(Color.BLACK);

		}
	}

	/**
	 * Draws the logo, title and column headers for the breakdown table. Images come from the
	 * classpath: a missing one throws IllegalArgumentException, and an unreadable one leads to
	 * IOException or a null image.
	 */
	private void writeCWEBreakdownTableHeader(PDDocument document, PDPageContentStream contentStream, ResourceBundle bundle)
			throws IOException {
        
        // Load the image for CWE Top 25 charts
        PDImageXObject cweTop25Logo = PdfUtils.generatePDImage(document, PdfUtils.readResourceImage("/static/images/cwe_top_25_logo.png"), "cwe-top-25-logo");
        
        // First chart section
		PdfUtils.drawIcon(contentStream, cweTop25Logo, 50, 560, 50, 50);
		// Title is black; column headers below switch to grey.
		contentStream.setNonStrokingColor(Color.BLACK);
		PdfUtils.drawText(contentStream, boldFont, 14, bundle.getString("zalrolin.security.cwe.breakdown.title"), 120, 585);
		contentStream.setNonStrokingColor(Color.decode("#807D78"));
		PdfUtils.drawText(contentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.breakdown.table.id.header"), 65, 540);
		PdfUtils.drawText(contentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.breakdown.table.name.header"), 100, 540);
		PdfUtils.drawText(contentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.breakdown.table.vulnerabilities.header"), 430, 555);
		// English gets slightly shifted x positions for the two-line rating header (358 and 361)
		// compared with other languages (355 for both).
		if (Locale.ENGLISH.getLanguage().equals(bundle.getLocale().getLanguage())) {
			PdfUtils.drawText(contentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.breakdown.table.category.rating.header.1"), 358, 547);
			PdfUtils.drawText(contentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.breakdown.table.category.rating.header.2"), 361, 540);
		} else {
			PdfUtils.drawText(contentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.breakdown.table.category.rating.header.1"), 355, 547);
			PdfUtils.drawText(contentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.breakdown.table.category.rating.header.2"), 355, 540);
		}

        // Load the image for blocker severity
        PDImageXObject iconBlocker = PdfUtils.generatePDImage(document, PdfUtils.readResourceImage("/static/images/severity-blocker.png"), "blocker-logo");
        PdfUtils.drawIcon(contentStream, iconBlocker, 402, 540, 8, 8);

        // Load the image for critical severity
        PDImageXObject iconCritical = PdfUtils.generatePDImage(document, PdfUtils.readResourceImage("/static/images/severity-critical.png"), "critical-logo");
        PdfUtils.drawIcon(contentStream, iconCritical, 425, 540, 8, 8);

        // Load the image for major severity
        PDImageXObject iconMajor = PdfUtils.generatePDImage(document, PdfUtils.readResourceImage("/static/images/severity-major.png"), "major-logo");
        PdfUtils.drawIcon(contentStream, iconMajor, 448, 540, 8, 8);

        // Load image for minor severity
        PDImageXObject iconMinor = PdfUtils.generatePDImage(document, PdfUtils.readResourceImage("/static/images/severity-minor.png"), "minor-logo");
        PdfUtils.drawIcon(contentStream, iconMinor, 471, 540, 8, 8);

        // Load image for info severity
        PDImageXObject iconInfo = PdfUtils.generatePDImage(document, PdfUtils.readResourceImage("/static/images/severity-info.png"), "info-logo");
        PdfUtils.drawIcon(contentStream, iconInfo, 493, 540, 8, 8);
        PdfUtils.drawText(contentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.breakdown.table.hotspots.header.1"), 513, 547);
		PdfUtils.drawText(contentStream, boldFont, 6, bundle.getString("zalrolin.security.cwe.breakdown.table.hotspots.header.2"), 513, 540);
		// Leaves grey as the fill colour; the caller sets black again before drawing rows.
		contentStream.setNonStrokingColor(Color.decode("#807D78"));
	}
	
	/**
	 * Fills the page-one header: grey 7-point labels on lines at y 725 and 685, with black
	 * 18-point values 20 points below each label.
	 */
	private void writeCWEHeaderDetails(PDPageContentStream pageOne, ResourceBundle bundle,  
			Map<String, String> measuresMap, String cweTotal, PDDocument document, String securityRating)
			throws IOException {

		pageOne.setNonStrokingColor(Color.decode("#807D78"));
		PdfUtils.drawText(pageOne, boldFont, 7, bundle.getString("zalrolin.security.cwe.top25.vulnerabilities.label"), 50, 725);
		pageOne.setNonStrokingColor(Color.decode("#807D78"));
		PdfUtils.drawText(pageOne, boldFont, 7, bundle.getString("zalrolin.security.cwe.debt.label"), 250, 725);
		pageOne.setNonStrokingColor(Color.decode("#807D78"));
		PdfUtils.drawText(pageOne, boldFont, 7, bundle.getString("zalrolin.security.cwe.factor.risk.label"), 380, 725);

		pageOne.setNonStrokingColor(Color.decode("#807D78"));
		// The rating label is right-aligned at x 550, above the rating circle.
		PdfUtils.drawRightAlignedText(pageOne, boldFont, 7, bundle.getString("zalrolin.security.cwe.rating.label"), 550, 735);

		pageOne.setNonStrokingColor(Color.decode("#807D78"));
		PdfUtils.drawText(pageOne, boldFont, 7, bundle.getString("zalrolin.security.cwe.issues.label"), 50, 685);
		pageOne.setNonStrokingColor(Color.decode("#807D78"));
		PdfUtils.drawText(pageOne, boldFont, 7, bundle.getString("zalrolin.security.cwe.violations.density.label"), 250, 685);

		pageOne.setNonStrokingColor(Color.BLACK);

		// cweTotal is the locale-formatted vulnerability total built in generatePdf.
		PdfUtils.drawText(pageOne, boldFont, 18, cweTotal, 50, 705);
		PdfUtils.drawText(pageOne, boldFont, 18, measuresMap.getOrDefault("cwetechnicaldebt", "0"), 250, 705);
		// Factor risk and violation density get a "%" suffix; absent values show as "0%".
		PdfUtils.drawText(pageOne, boldFont, 18, measuresMap.getOrDefault("cwefactorrisk", "0") + "%", 380, 705);
        // The circle uses the overall rating from computeTopRating.
        PdfUtils.drawRatingCircle(pageOne, 522, 693, 24, securityRating, PdfUtils.getLightFont(document));
        PdfUtils.drawText(pageOne, boldFont, 18, measuresMap.getOrDefault("cweviolations", "0"), 50, 665);
		PdfUtils.drawText(pageOne, boldFont, 18, measuresMap.getOrDefault("cweviolationsdensity", "0") + "%", 250, 665);
		
	}

	/**
	 * Draws one severity count for category index; nonzero counts are bold and zero is light, e.g.
	 * BLOCKER 3 shows a bold "3" and MINOR 0 a light "0".
	 */
	private void writeCweBySeverity(List<Map<String, Long>> cweIssuesList, int index, String severity,
			PDPageContentStream contentStream, int xPos, int yPos) throws IOException {

		// The map must hold the severity key: a missing key yields null, and unboxing it for the
		// comparison throws NullPointerException.
		if (cweIssuesList.get(index).get(severity) > 0) {
			PdfUtils.drawBreakdownValue(contentStream, boldFont, 7, String.valueOf(cweIssuesList.get(index).get(severity)), xPos, yPos);
        } else {
            PdfUtils.drawBreakdownValue(contentStream, lightFont, 7, String.valueOf(cweIssuesList.get(index).get(severity)), xPos, yPos);
        }
    }

}
