/*
 * Builds a multi-page SonarQube quality report as A4 pages appended to a PDFBox PDDocument. The
 * constructor does the up-front server work: project info, measures, issue and hotspot counts per
 * rule and severity, section settings, icons, footer logo and message bundle, all kept in fields.
 * The public generate methods then add pages in a fixed order. Each page method opens a content
 * stream, has PdfUtils draw a template from getPdfParams, draws its own section and closes the
 * stream. Page numbers pass through as ints, with the next free number returned. Summary figures
 * are fetched once, while charts and per-rule lists are fetched as their pages are drawn.
 */
package com.zalrolin.sonar.plugins.report.pdf;

import com.zalrolin.sonar.plugins.report.model.PdfGeneratorParams;
import com.zalrolin.sonar.plugins.report.model.ReportEngineParams;
import com.zalrolin.sonar.plugins.report.model.ReportType;
import com.zalrolin.sonar.plugins.report.util.ChartSeries;
import com.zalrolin.sonar.plugins.report.util.ChartUtils;
import com.zalrolin.sonar.plugins.report.util.ParamUtils;
import com.zalrolin.sonar.plugins.report.util.PdfUtils;
import com.zalrolin.sonar.plugins.report.util.ReportConstants;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.api.SonarQubeApplication;
import es.lornelio.api.SonarQubeHistoryMetricValue;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubePortfolio;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeHotspotManager;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.managers.SonarQubeServerManager;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeHotspotStatus;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.MapUtil;
import es.lornelio.utils.ParamsUtils;

import java.awt.Color;
import java.awt.FontFormatException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.utils.DateUtils;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;

/**
 * One instance serves one report, because the constructor fetches all summary data and loads every
 * image into the document. Each public entry point starts numbering at page 1. Calling two of them
 * on the same instance appends a second set of pages with restarted numbers, and reruns steps that
 * change shared maps.
 */
public class ReportEngine {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReportEngine.class);

	/**
	 * Matched case-insensitively against rule and issue type names, together with
	 * "SECURITY_HOTSPOT", to tell hotspot-typed rules and issues from ordinary ones. It is also a
	 * key in iconIssueTypeMap.
	 */
	private static final String HOTSPOT = "HOTSPOT";

	/**
	 * Drawn as the last row of a list when there are more entries than the page area has rows for.
	 * The remaining entries are not drawn on that page.
	 */
	public static final String ELLIPSIS_TEXT = "... ... ...";
	/**
	 * Appended to new_* metric keys to read their period values from projectMeasures, e.g.
	 * "new_bugs" is looked up as "new_bugs-period1". A missing key draws an empty string or a
	 * default inserted with putIfAbsent.
	 */
	public static final String PERIOD_SUFFIX = "-period1";
	public static final String QUALITY_GATE_LABEL_I18N_KEY = "reporting.pdf.report.project.quality-gate.label";
	/**
	 * Message key for the small heading drawn above the list of issues on a rule page, on both
	 * first and continuation pages.
	 */
	public static final String ISSUE_HEADER_LABEL_I18N_KEY = "reporting.pdf.breakdown.issues.header";
	/**
	 * Every page of the report is added to this document. The engine adds pages and embeds images
	 * into it, but the shown code neither saves nor closes it.
	 */
	private final PDDocument document;

	protected final SonarQubeProject sonarQubeProject;

	/**
	 * Source of the per-severity rule maps and per-severity issue lists. getTypeIconByRuleKey also
	 * uses it, through ReportUtils, to classify a rule key as bug, vulnerability or code smell.
	 */
	protected final SonarQubeIssuesBreakdown sonarQubeIssuesBreakdown;
	/**
	 * Metric key to display string, limited to PdfUtils.METRIC_KEYS. generateOverallSection adds
	 * defaults with putIfAbsent, so after the first summary page the map holds extra entries such
	 * as "coverage" set to "0".
	 */
	protected final Map<String, String> projectMeasures;
	private final Fonts fonts;
	private final Locale userLocale;
	/**
	 * Footer logo width after scaling. The logo is scaled down only when it is taller than
	 * ReportConstants.MAX_FOOTER_LOGO_HEIGHT, and the aspect ratio is kept.
	 */
	private final int footerScaledWidth;
	private final int footerScaledHeight;
	private final PDImageXObject pdFooterImage;
	/**
	 * May be null. In that case generateHeader shows the project's main branch name, and the value
	 * is passed on unchanged to the managers and PdfUtils.
	 */
	private final String branch;
	/**
	 * When ParamUtils.hasValue accepts it, the activity page is left out of every report. The
	 * header also shows the pull request with its own icon instead of the branch.
	 */
	protected final String pullRequest;

	protected final SonarQubeIssueManager sonarQubeIssueManager;
	protected final SonarQubeMeasureManager sonarQubeMeasureManager;
	protected final SonarQubeRuleManager sonarQubeRuleManager;
	protected final SonarQubeHotspotManager sonarQubeHotspotManager;
	protected final SonarQubeServerManager sonarQubeServerManager;
	protected final SonarQubeSettingsManager sonarQubeSettingsManager;

	// Total issues and hotspots data for summary
	protected final Map<String, Long> totalIssues;
	/**
	 * Count of to-review hotspots per rule key. The five severity hotspot maps are split from it
	 * in the constructor, and getCountOfHotspots adds it to the reviewed total.
	 */
	protected final Map<String, Long> totalHotpots;
	/**
	 * Count of reviewed hotspots per rule key. getCountOfHotspots sums it, and
	 * getReviwedHotspotsType fetches each of its rules again to split the count by resolution.
	 */
	protected final Map<String, Long> reviewedHotspots;
	/**
	 * Severity name to total issue count for bugs. Its two siblings hold the same for
	 * vulnerabilities and code smells. All three are read only by the summary page's severity
	 * grid.
	 */
	protected final Map<String, Long> totalBugsBySeverity;
	protected final Map<String, Long> totalVulnerabilitiesBySeverity;
	protected final Map<String, Long> totalCodeSmellsBySeverity;

	// # Issues Breakdown by Rule
	protected final Map<String, Long> blockerIssues;
	/**
	 * Rule key to issue count for one severity, taken from the breakdown. hasMultipleSeverities
	 * treats a key found in two or more of these five maps as "multiple".
	 * getActiveSeverityForIssue returns the first map holding it, in order from BLOCKER to INFO.
	 */
	protected final Map<String, Long> criticalIssues;
	protected final Map<String, Long> majorIssues;
	protected final Map<String, Long> minorIssues;
	protected final Map<String, Long> infoIssues;

	// # Hotspots Breakdown by Rule
	protected final Map<String, Long> blockerHotspots;
	/**
	 * The five hotspot maps are filled in the constructor from each to-review rule's severity.
	 * Every breakdown routine walks them from BLOCKER to INFO, after or instead of the issue map
	 * of the same severity.
	 */
	protected final Map<String, Long> criticalHotspots;
	protected final Map<String, Long> majorHotspots;
	protected final Map<String, Long> minorHotspots;
	protected final Map<String, Long> infoHotspots;

	// Reviewed Hotpots Data
	protected final Map<String, Long> reviewedHotspotsByStatusAndKey;

	/**
	 * Keyed by issue type name. "HOTSPOT" and "SECURITY_HOTSPOT" hold the same image, so either
	 * type name found on a rule gets an icon.
	 */
	private final Map<String, PDImageXObject> iconIssueTypeMap;
	/**
	 * Keyed by the five severity names plus "multiple" and "none". These are the only values the
	 * severity helpers and the multiple-severity check produce.
	 */
	private final Map<String, PDImageXObject> iconSeverityMap;
	/**
	 * Keyed by hotspot resolution ("SAFE", "ACKNOWLEDGED", "FIXED"), the same keys
	 * getReviwedHotspotsType counts.
	 */
	private final Map<String, PDImageXObject> iconHotspotStatusMap;
	/**
	 * Logos handed to the PdfUtils page templates through getPdfParams, under the keys
	 * "SONAR_ICON" and "LENS_ICON".
	 */
	private final Map<String, PDImageXObject> iconMap;

	private final PDImageXObject iconResource;
	private final PDImageXObject iconTags;
	private final PDImageXObject iconBranch;

	/**
	 * Localized labels for every drawn string. A key absent from the bundle chain makes getString
	 * throw MissingResourceException, which stops the page being drawn.
	 */
	private final ResourceBundle messages;

	/**
	 * Issue rows that fit below a rule header on a rule's first page, 30 points apart. Any further
	 * rows go to continuation pages (full report) or are cut off with the ellipsis (summary
	 * report).
	 */
	private static final int MAX_ISSUES_IN_RULE_BODY = 16;
	/**
	 * Issue rows on a continuation page. These pages have no rule name, description or tags block,
	 * so the list starts higher and holds more rows.
	 */
	private static final int MAX_ISSUES_IN_FULL_PAGE = 21;
	/**
	 * The three "disabled" flags are read once from settings. disableSections covers the matching
	 * summary areas with white rectangles after they are drawn, and the coverage flag also hides
	 * the two coverage charts.
	 */
	private final boolean qualityGateSectionDisabled;
	private final boolean coverageSectionDisabled;
	/**
	 * Unlike its neighbours, this flag enables a section. Even when set, the activity page is
	 * skipped for pull requests.
	 */
	private final boolean isEnabledActivitySection;
	private final boolean issuesBreakdownSectionDisabled;

	/**
	 * Makes every summary-level server call here, so construction is slow and throws
	 * SonarQubeException if any manager call fails. IOException comes from reading the bundled
	 * images or the footer logo.
	 */
	public ReportEngine(ReportEngineParams reportParams) throws IOException, SonarQubeException {
		this.document = reportParams.getDocument();
		this.branch = reportParams.getBranch();
		this.pullRequest = reportParams.getPullRequest();
		String projectKey = reportParams.getProjectKey();
		WsClient wsClient = reportParams.getWsClient();

		Fonts customFonts;
		try {
			// Custom fonts are embedded into this document. If they can't be parsed, the default
			// Fonts() is used and a warning is logged, so text may be laid out differently.
			customFonts = new Fonts(document);
		} catch (FontFormatException e) {
			LOGGER.warn("Unable to load fonts. Reports may be wrong: {}", e.getMessage());
			customFonts = new Fonts();
		}
		this.fonts = customFonts;
		this.userLocale = reportParams.getUserLocale();

		LOGGER.debug("Creating managers to retrieve information...");
		this.sonarQubeIssueManager = SonarQubeManagerFactory.createSonarQubeIssueManager(wsClient, userLocale);
		this.sonarQubeHotspotManager = SonarQubeManagerFactory.createSonarQubeHotspotManager(wsClient);

		this.sonarQubeRuleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(wsClient);
		this.sonarQubeServerManager = SonarQubeManagerFactory.createSonarQubeServerManager(wsClient);
		this.sonarQubeSettingsManager = SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient);
		this.sonarQubeMeasureManager = SonarQubeManagerFactory.createSonarQubeMeasureManager(wsClient, userLocale);

		SonarQubeProjectManager sonarQubeProjectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, userLocale);
		LOGGER.debug("Managers created!");
		// Fetches basic info first, because its qualifier decides the next step. Only a PROJECT
		// gets its last analysis date and quality gate status here. Applications and portfolios
		// keep whatever the basic info holds.
		sonarQubeProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(projectKey, branch);
		if(SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
			// Activity data
			sonarQubeProject.setLastAnalysis(sonarQubeProjectManager.getProjectAnalysisDate(projectKey, branch));
			sonarQubeProject.setQualityGate(sonarQubeProjectManager.getProjectStatusResponse(projectKey, branch).getProjectStatus());
		}
		// The breakdown supplies the five issue severity maps, the per-severity issue lists used
		// by summary rule pages, and the rule-type classification. The trailing true is passed
		// through unchanged to the issue manager.
		this.sonarQubeIssuesBreakdown = sonarQubeIssueManager.getIssueBreakdown(projectKey, branch, pullRequest, true);

		// Requests only PdfUtils.METRIC_KEYS. Missing metrics are handled when drawn, with
		// defaults such as "0" or "A".
		this.projectMeasures = sonarQubeMeasureManager.getMeasuresMap(projectKey, branch, pullRequest, PdfUtils.METRIC_KEYS);

		// Total issues and hotspots by rule for summary
		this.totalIssues = sonarQubeIssueManager.getIssuesByRule(projectKey, branch, pullRequest);
		// Starts empty. Only getReviwedHotspotsType fills it, and generateTopReviewedHotspots
		// reads it after that.
		this.reviewedHotspotsByStatusAndKey = new HashMap<>();

		// Issues by rule and severity
		// # Blocker
		this.blockerIssues = sonarQubeIssuesBreakdown.getBlockerRules();
		// # Critical
		this.criticalIssues = sonarQubeIssuesBreakdown.getCriticalRules();
		// # Major issues
		this.majorIssues = sonarQubeIssuesBreakdown.getMajorRules();
		// # Minor issues
		this.minorIssues = sonarQubeIssuesBreakdown.getMinorRules();
		// # Info issues
		this.infoIssues = sonarQubeIssuesBreakdown.getInfoRules();
		// # Total hotspots
		this.totalHotpots = sonarQubeHotspotManager.getSecurityHotspotsByRule(sonarQubeProject, branch, pullRequest, SonarQubeHotspotStatus.TO_REVIEW);
		// # Reviewed Hotspots
		this.reviewedHotspots = sonarQubeHotspotManager.getSecurityHotspotsByRule(sonarQubeProject, branch, pullRequest, SonarQubeHotspotStatus.REVIEWED);

		// Issues rule key by severity for executive summary
		// # of Bug by severity
		this.totalBugsBySeverity = sonarQubeIssueManager.getIssuesTotalBySeverity("BUG", projectKey, branch, pullRequest);
		// # of Vulnerability by severity
		this.totalVulnerabilitiesBySeverity = sonarQubeIssueManager.getIssuesTotalBySeverity("VULNERABILITY", projectKey, branch, pullRequest);
		// # of CodeSmell by severity
		this.totalCodeSmellsBySeverity = sonarQubeIssueManager.getIssuesTotalBySeverity("CODE_SMELL", projectKey, branch, pullRequest);

		// Logs the three per-type severity maps that feed the summary grid.
		LOGGER.debug("Bugs by severity:          {}", totalBugsBySeverity);
		LOGGER.debug("Vulnerability by severity: {}", totalVulnerabilitiesBySeverity);
		LOGGER.debug("Code Smells by severity:   {}", totalCodeSmellsBySeverity);

		// Icons
		this.iconMap = new HashMap<>();
		// getResource gives null for a missing classpath entry, and ImageIO.read then throws
		// IllegalArgumentException, so a missing bundled image fails construction.
		iconMap.put("SONAR_ICON", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResource("/static/images/sonarqube-logo.png")), "sonar-logo"));
		iconMap.put("LENS_ICON", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResource("/static/images/icon-lens.png")), "lupa-logo"));

		// Creates an empty map for each of the five severities first, so every bucket exists even
		// when no hotspot rule has that severity.
		Map<String, Map<String, Long>> severityHotspotMap = new HashMap<>();
		severityHotspotMap.put("BLOCKER", new HashMap<>());
		severityHotspotMap.put("CRITICAL", new HashMap<>());
		severityHotspotMap.put("MAJOR", new HashMap<>());
		severityHotspotMap.put("MINOR", new HashMap<>());
		severityHotspotMap.put("INFO", new HashMap<>());
		// One rule lookup per to-review hotspot rule. The rule's severity picks the bucket, e.g. a
		// rule reported as MAJOR with 4 open hotspots becomes majorHotspots[key] = 4.
		for (Map.Entry<String, Long> entry : totalHotpots.entrySet()) {
			severityHotspotMap.get(sonarQubeRuleManager.getRule(entry.getKey()).getSeverity()).put(entry.getKey(), entry.getValue());
		}
		this.blockerHotspots = severityHotspotMap.get("BLOCKER");
		this.criticalHotspots = severityHotspotMap.get("CRITICAL");
		this.majorHotspots = severityHotspotMap.get("MAJOR");
		this.minorHotspots = severityHotspotMap.get("MINOR");
		this.infoHotspots = severityHotspotMap.get("INFO");
		// Compares the first character of the server version string with '7'. The same test is
		// repeated wherever hotspot lists are fetched, choosing between the issues API and the
		// hotspots API.
		if(sonarQubeServerManager.getSonarQubeVersion().charAt(0) == '7') {
			// Reassign hotspot severities for SonarQube 7.x
			processHotspotsSeverityMapForSonarQube7X();
		}

		// Each flag is resolved by ReportUtils from the project's settings for its key and
		// qualifier, then logged.
		qualityGateSectionDisabled = ReportUtils.isQualityGateSectionDisabled(projectKey, sonarQubeSettingsManager, sonarQubeProject.getSonarQubeQualifier());
		LOGGER.debug("Disable quality gate section:        {}", qualityGateSectionDisabled);
		coverageSectionDisabled = ReportUtils.isCoverageSectionDisabled(projectKey, sonarQubeSettingsManager, sonarQubeProject.getSonarQubeQualifier());
		LOGGER.debug("Disable coverage section:            {}", coverageSectionDisabled);
		issuesBreakdownSectionDisabled = ReportUtils.isIssuesBreakdownSectionDisabled(projectKey, sonarQubeSettingsManager, sonarQubeProject.getSonarQubeQualifier());
		LOGGER.debug("Disable issue breakdown section:     {}", issuesBreakdownSectionDisabled);

		this.isEnabledActivitySection = ReportUtils.isEnabledActivitySection(projectKey, sonarQubeSettingsManager, sonarQubeProject.getSonarQubeQualifier());
		LOGGER.debug("Enabled activity section:            {}", isEnabledActivitySection);

		// The logo location comes from a report setting read for this project and qualifier. An
		// empty value selects the bundled default logo.
		BufferedImage footerImage = getFooterBufferedImage(sonarQubeSettingsManager.get(projectKey, "zalrolinReport.footer_logo_url", sonarQubeProject.getSonarQubeQualifier()));

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Re-encodes the loaded image as PNG bytes. This lets createFromByteArray embed it
		// whatever format the source used.
		ImageIO.write(footerImage, "PNG", baos);

		baos.flush();
		byte[] imageInByteArray = baos.toByteArray();
		baos.close();

		// Calculate the new width & height
		this.footerScaledWidth =  footerImage.getHeight() > ReportConstants.MAX_FOOTER_LOGO_HEIGHT ? (footerImage.getWidth() * ReportConstants.MAX_FOOTER_LOGO_HEIGHT)/footerImage.getHeight() : footerImage.getWidth();
		// Logos at or below the limit keep their pixel height as their size in points.
		this.footerScaledHeight = footerImage.getHeight() > ReportConstants.MAX_FOOTER_LOGO_HEIGHT ? ReportConstants.MAX_FOOTER_LOGO_HEIGHT : footerImage.getHeight();

		// Embedded once and reused for every page footer drawn by generateFooter and the PdfUtils
		// templates.
		this.pdFooterImage = PDImageXObject.createFromByteArray(document, imageInByteArray, "footer");


		// Map icons
		this.iconIssueTypeMap = new HashMap<>();
		// Loaded through getResourceAsStream. A missing resource gives a null stream, and
		// ImageIO.read then throws, so all these icons are required.
		iconIssueTypeMap.put("BUG", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/icon-bug.png")), "icon-bug"));
		iconIssueTypeMap.put("CODE_SMELL", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/icon-code_smell.png")), "icon-code_smell"));
		// The HOTSPOT and SECURITY_HOTSPOT entries use the same image file under two object names,
		// so lookups by either type name succeed.
		iconIssueTypeMap.put(HOTSPOT.toUpperCase(), PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/icon-hotspot.png")), "icon-hotspot"));
		iconIssueTypeMap.put("SECURITY_HOTSPOT".toUpperCase(), PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/icon-hotspot.png")), "icon-security_hotspot"));
		iconIssueTypeMap.put("VULNERABILITY", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/icon-vulnerability.png")), "icon-vulnerability"));

		this.iconSeverityMap = new HashMap<>();
		iconSeverityMap.put("BLOCKER", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/severity-blocker.png")), "icon-blocker"));
		iconSeverityMap.put("CRITICAL", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/severity-critical.png")), "icon-critical"));
		iconSeverityMap.put("MAJOR", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/severity-major.png")), "icon-major"));
		iconSeverityMap.put("MINOR", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/severity-minor.png")), "icon-minor"));
		iconSeverityMap.put("INFO", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/severity-info.png")), "icon-info"));
		// "multiple" is the value substituted when hasMultipleSeverities is true. "none" is what
		// getActiveSeverityForIssue returns for an unknown key.
		iconSeverityMap.put("multiple", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/severity-multiple.png")), "icon-multiple"));
		iconSeverityMap.put("none", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/severity-none.png")), "icon-none"));

		// Drawn before each listed issue's file path on rule pages.
		this.iconResource = PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/resource.png")), "icon-resource");
		this.iconTags = PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/icon-tag.png")), "icon-tags");
		this.iconBranch = PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/icon-branch.png")), "icon-branch");

		this.iconHotspotStatusMap = new HashMap<>();
		// Resolution icons for the reviewed-hotspots page and its legend.
		iconHotspotStatusMap.put("SAFE", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/safe-icon-check-mark-gray.png")), "icon-safe"));
		iconHotspotStatusMap.put("ACKNOWLEDGED", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/acknowledged-icon-circle-gray.png")), "icon-acknowledged"));
		iconHotspotStatusMap.put("FIXED", PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/fixed-icon-check-mark-green.png")), "icon-fixed"));

		// The bundle lookup uses English as its fallback locale and consults that bundle before
		// the base bundle, so a user locale without its own bundle falls back to English.
		this.messages = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", userLocale, new ResourceBundle.Control() {
			@Override
			public Locale getFallbackLocale(String baseName, Locale locale) {
				return Locale.ENGLISH.equals(locale) ? null : Locale.ENGLISH;
			}
		});
	}


	/**
	 * Re-sorts every to-review hotspot rule using getActiveSeverityForHotSpot. That method returns
	 * the first bucket already holding the key, or else the rule's own severity. Any value other
	 * than the four named severities, including "none", goes to infoHotspots. Runs only for 7.x
	 * servers, after the constructor's first bucketing.
	 */
	private void processHotspotsSeverityMapForSonarQube7X() {
		// Handle # Hotspots by severity
		for (Map.Entry<String, Long> entry : totalHotpots.entrySet()) {
			String key = entry.getKey();
			Long value = entry.getValue();
			switch (getActiveSeverityForHotSpot(key)) {
				case "BLOCKER":
					blockerHotspots.put(key, value);
					break;
				case "CRITICAL":
					criticalHotspots.put(key, value);
					break;
				case "MAJOR":
					majorHotspots.put(key, value);
					break;
				case "MINOR":
					minorHotspots.put(key, value);
					break;
				case "INFO":
				default:
					infoHotspots.put(key, value);
					break;
			}
		}
	}


	/**
	 * Static so it can load a logo without an engine. A MalformedURLException, an IIOException
	 * from ImageIO, or a null read result each switch to the bundled error image. Other
	 * IOExceptions from the read propagate to the caller.
	 */
	public static BufferedImage getFooterBufferedImage(String footerLogoUrl) throws IOException {
		BufferedImage footerImage;

		try {
			// An empty setting means no custom logo was configured.
			if(footerLogoUrl.isEmpty()){
				LOGGER.debug("Loading default footer image from classpath");
				footerImage = ImageIO.read(ReportEngine.class.getResourceAsStream("/static/zalrolin.png"));
			}else{
				LOGGER.debug("Loading footer image URL from settings: {}", footerLogoUrl);
				footerImage = ImageIO.read(new URL(footerLogoUrl));
			}
		} catch (IIOException | MalformedURLException exception) {
			LOGGER.error("Error loading custom footer image: {}", footerLogoUrl);
			LOGGER.error("Error: {}", exception.getMessage());
			LOGGER.debug("Loading footer error image from classpath");
			footerImage = ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/footer-error.png"));
		}

		// ImageIO.read returns null when no installed reader recognises the data, e.g. a URL that
		// serves a web page. That case also gets the error image.
		if(footerImage == null){
			// Handle error image loading
			LOGGER.error("Error loading custom footer image: {}", footerLogoUrl);
			LOGGER.debug("Loading footer error image from classpath");
			footerImage = ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/footer-error.png"));
		}

		return footerImage;
	}

	/**
	 * Generates the summary page and, when enabled, the activity page.
	 *
	 * @return the next page number
	 * @throws IOException
	 * @throws SonarQubeException
	 */
	public int generateExecutiveReport() throws IOException, SonarQubeException {
		// Numbering starts at 1. The result is 2 without the activity page or 3 with it, which is
		// the number the next page should use.
		int result = 1;
		Instant start = Instant.now();
		// Summary page
		generateSummaryPage(result);
		result+=1;
		Instant end = Instant.now();
		// Integer division truncates to whole seconds, so a page drawn in 900 ms logs 0 s.
		long elapsedTime = Duration.between(start, end).toMillis()/1000;
		LOGGER.info("Summary Page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), elapsedTime);

		// Same condition as in generateFirstSection and generateOnlyIssuesBreakdownReport, so
		// every report type numbers the pages after it the same way.
		if(isEnabledActivitySection && !ParamUtils.hasValue(pullRequest)){
			// Activity page
			start = Instant.now();
			generateActivityPage(result);
			result+=1;
			end = Instant.now();
			elapsedTime = Duration.between(start, end).toMillis()/1000;
			LOGGER.info("Activity Page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), elapsedTime);
		}

		return result;
	}

	/**
	 * ##########################
	 * # PDF Methods for Summary #
	 * ##########################
	 **/

	/*
	 * Creates report with issues/hotspot breakdown information (#Issues by severity and # of Hotspots by severity)
	 */
	public void generateIssuesBreakdownReport(boolean isIssuesOnly) throws SonarQubeException {
		// A SonarQubeException from either stage is logged and not propagated. The caller returns
		// normally, and whatever pages were already added stay in the document.
		try {
			Instant start = Instant.now();
			int currentPage = generateFirstSection(isIssuesOnly);
			Instant end = Instant.now();
			long elapsedTime = Duration.between(start, end).toMillis()/1000;
			LOGGER.info("Issues Breakdown Report first section generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), elapsedTime);

			// Continues from the first free page number returned by the first section, with one
			// summary page per rule.
			generateSummaryBreakdown(currentPage, isIssuesOnly);
		} catch (SonarQubeException e) {
			LOGGER.error("An error has occurred trying to generateIssuesBreakdownReport {}", e.getMessage());
			LOGGER.debug("An error has occurred trying to generateIssuesBreakdownReport", e);
		}
	}

	/*
	 * Creates complete issues/hotspot breakdown report information (#Issues by severity and list of issues with Hotspots by severity and list)
	 */
	public void generateFullIssuesBreakdownReport(boolean isIssuesOnly) throws SonarQubeException, IOException {
		// Unlike the summary variant, this one lets SonarQubeException and IOException reach the
		// caller.
		Instant start = Instant.now();
		int currentPage = generateFirstSection(isIssuesOnly);
		Instant end = Instant.now();
		long elapsedTime = Duration.between(start, end).toMillis()/1000;
		LOGGER.info("Full Issues Breakdown Report first section generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), elapsedTime);

		// Adds, for every rule, a first page plus continuation pages holding all its issues or
		// hotspots.
		generateFullSummaryBreakdown(currentPage, isIssuesOnly);
	}

	/**
	 * Page order: summary, activity when enabled, issues by rule, issues by severity. Unless
	 * isIssuesOnly, hotspots by rule and reviewed hotspots follow. It returns the next free
	 * number, e.g. 5 for issues only with activity (1, 2, 3, 4 used), or 7 with hotspots added.
	 */
	protected int generateFirstSection(boolean isIssuesOnly) throws SonarQubeException {
		int currentPage = 1;
		try {
			generateSummaryPage(currentPage);
			currentPage+=1;
			if(isEnabledActivitySection && !ParamUtils.hasValue(pullRequest)) {
				generateActivityPage(currentPage);
				currentPage+=1;
			}
			// Breakdown by rule page
			generateIssuesBreakdownByRulePage(currentPage);
			currentPage+=1;
			generateIssuesBreakdownBySeverityPage(currentPage);
			currentPage+=1;
			if(isIssuesOnly){
				return currentPage;
			}
			generateHotspotBreakdownBySeverityPage(currentPage);
			currentPage+=1;
			generateReviewedHotspotsPage(currentPage);
			currentPage+=1;

			return currentPage;
		} catch (IOException e) {
			LOGGER.error("An error occurred generating first section of report at page ({}).", currentPage);
			throw new SonarQubeException(e);
		}
	}

	/**
	 * Gathers the shared fonts, icon maps, messages, project, branch, pull request and scaled
	 * footer logo with this page's stream and number. The PdfUtils templates use it to draw
	 * headers, footers and page numbers.
	 */
	private PdfGeneratorParams getPdfParams(final PDPageContentStream pageContentStream, final PDDocument document, final int currentPageNumber) {
		final PdfGeneratorParams pdfParams = new PdfGeneratorParams(pageContentStream, document);
		pdfParams.setPageNumber(currentPageNumber);
		pdfParams.setIconMap(iconMap);
		pdfParams.setSeverityIconMap(iconSeverityMap);
		pdfParams.setIconIssueTypeMap(iconIssueTypeMap);
		pdfParams.setMessages(messages);
		pdfParams.setFonts(this.fonts);
		pdfParams.setPullRequest(pullRequest);
		pdfParams.setBranch(branch);
		pdfParams.setSonarQubeProject(sonarQubeProject);
		pdfParams.setFooterImage(pdFooterImage);
		pdfParams.setScaledHeight(footerScaledHeight);
		pdfParams.setScaledWidth(footerScaledWidth);
		return pdfParams;
	}

	/**
	 * First page of one rule in the full report: rule template, rule header with name, description
	 * and tags, then up to MAX_ISSUES_IN_RULE_BODY issues. It returns currentPageNumber + 1. If a
	 * rule lookup throws SonarQubeException, the page stays in the document and the number is
	 * returned unchanged.
	 */
	private int generateFullIssuesBreakdownFirstPage(int currentPageNumber, String ruleKey, Long rulCount, List<Issues.Issue> issueList, String severity,
                                                     boolean isHotspotRule) throws IOException {
		PDPage page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		// try-with-resources closes the content stream on every path, including the caught
		// SonarQubeException.
		try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
			final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
			PdfUtils.generatePageByRules(pdfParams);
			generateRuleHeader(pageContentStream, ruleKey, rulCount, severity, isHotspotRule);
			generateRuleFullIssuesBody(pageContentStream, issueList);

			// Non-stroking colour persists on the stream, so anything drawn after this heading
			// without resetting the colour uses the same grey.
			pageContentStream.setNonStrokingColor(Color.decode("#807D78"));
			PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 9,
					messages.getString(ISSUE_HEADER_LABEL_I18N_KEY), 53, 565);
			// Light band near the page bottom, drawn after the body so it sits on top of whatever
			// the template put there.
			PdfUtils.drawRectangle(pageContentStream, 18, 39, 560, 8, Color.decode("#F6F6F6"));
			currentPageNumber += 1;
		} catch (SonarQubeException e) {
			LOGGER.warn("Unable to generate full issues breakdown first page for rule {}: {}", ruleKey, e.getMessage());
		}
		return currentPageNumber;
	}

	/**
	 * Same layout as the issue first page, but it lists Hotspots.ShowWsResponse entries and draws
	 * the footer logo and page number itself. On a caught SonarQubeException the page stays and
	 * the number is not advanced.
	 */
	private int generateFullHotspotsBreakdownFirstPage(int currentPageNumber, String ruleKey, Long rulCount, List<Hotspots.ShowWsResponse> hotspoList, String severity) throws IOException {
		PDPage page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
			final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
			PdfUtils.generatePageByRules(pdfParams);
			pageContentStream.setFont(fonts.getRegularFont(), 10);
			generateRuleHeader(pageContentStream, ruleKey, rulCount, severity, true);

			generateRuleFullHotspotsBody(pageContentStream, hotspoList);
			pageContentStream.setNonStrokingColor(Color.decode("#807D78"));
			PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 9,
					messages.getString(ISSUE_HEADER_LABEL_I18N_KEY), 53, 565);
			PdfUtils.drawRectangle(pageContentStream, 18, 39, 560, 8, Color.decode("#F6F6F6"));
			generateFooter(pageContentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
			generatePageNumber(pageContentStream, fonts.getRegularFont(), currentPageNumber);
			currentPageNumber += 1;
		} catch (SonarQubeException e) {
			LOGGER.warn("Unable to generate full issues breakdown first page for hotspot {}: {}", ruleKey, e.getMessage());
		}
		return currentPageNumber;
	}


	/**
	 * Sends one severity map to the page builder for the report type and returns the next free
	 * page number. An unsupported type raises IOException internally. That, like any IOException
	 * from drawing, becomes a SonarQubeException naming the page reached.
	 */
	private int generateBreakdownPages(Map<String, Long> map, String severity, int currentPageNumber, ReportType type) throws SonarQubeException {
		try {
			Instant start = Instant.now();
			switch (type) {
				case SUMMARY_ISSUES:
					currentPageNumber = generateIssuesByRuleSummaryPage(map, severity, currentPageNumber);
					break;
				case SUMMARY_HOTSPOTS:
					currentPageNumber = generateHotspotsByRuleSummaryPage(map, severity, currentPageNumber);
					break;
				case FULL_ISSUES:
					currentPageNumber = generateAllIssuesByRulePages(map, severity, currentPageNumber);
					break;
				case FULL_HOTSPOTS:
					currentPageNumber = generateAllHotspotsByRulePages(map, severity, currentPageNumber);
					break;
				default:
					LOGGER.debug("Error generating breakdown pages in page number {}", currentPageNumber);
					throw new IOException();
			}
			Instant end = Instant.now();
			// The cast to double keeps milliseconds, so 1250 ms logs as 1.25 s.
			double elapsedTime = (double) Duration.between(start, end).toMillis()/1000;
			LOGGER.info("{} section generated for {}. ( Elapsed time: {} s )", severity, type, elapsedTime);
			return currentPageNumber;
		} catch (IOException e) {
			throw new SonarQubeException("Error in number page " + currentPageNumber, e);
		}
	}

	/**
	 * Adds continuation pages only when a rule has more items than its first page shows. Returns
	 * the next free page number, e.g. 50 issues starting at page 9 add pages 9 and 10 and return
	 * 11.
	 */
	private int generateFullIssuesBreakdownPages(int currentPageNumber, String ruleKey, List<Issues.Issue> issueList, boolean isHotspotRule) throws IOException {
		if(issueList.size() > MAX_ISSUES_IN_RULE_BODY){
			// Calculate pages left
			int pageLeft = (int) Math.ceil((issueList.size() - MAX_ISSUES_IN_RULE_BODY) / (double) MAX_ISSUES_IN_FULL_PAGE);
			for(int pages = 0; pages < pageLeft; pages++){
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
					final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
					PdfUtils.generateSimpleRulesPage(pdfParams);
					PdfUtils.generateSimpleHeader(pageContentStream, sonarQubeProject, branch, pullRequest, fonts, messages, document);
					// Shows the rule key without its repository prefix, capped at 40 characters:
					// "java:S1481" becomes "S1481". A key with no colon is shown whole.
					PdfUtils.drawRightAlignedText(pageContentStream, fonts.getBoldFont(), 16, StringUtils.abbreviate(ruleKey.substring(ruleKey.indexOf(':') + 1), 40),515, 802);
					String ruleType = getRuleType(ruleKey);
					pageContentStream.setNonStrokingColor(Color.decode("#807D78"));

					PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 9,
							messages.getString(ISSUE_HEADER_LABEL_I18N_KEY), 53, 701);
					pageContentStream.setNonStrokingColor(Color.BLACK);

					// In issue listings a hotspot-typed rule is labelled as a vulnerability. Only
					// hotspot pages, with isHotspotRule true, keep the hotspot label.
					if (!isHotspotRule && (HOTSPOT.equalsIgnoreCase(ruleType) || "SECURITY_HOTSPOT".equalsIgnoreCase(ruleType))) {
						ruleType = "VULNERABILITY";
					}

					drawRuleHeaderText(pageContentStream, ruleType);
					// Page p starts at index p*21 + 16, so page 0 lists indexes 16..36 and page 1
					// starts at 37.
					generateRuleFullIssuesPage(pageContentStream, issueList, (pages * MAX_ISSUES_IN_FULL_PAGE) + MAX_ISSUES_IN_RULE_BODY);

					generateFooter(pageContentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
					generatePageNumber(pageContentStream, fonts.getRegularFont(), currentPageNumber);
					currentPageNumber += 1;

				} catch (SonarQubeException e) {
					LOGGER.warn("Unable to generate full issues breakdown page for rule {}: {}", ruleKey, e.getMessage());
				}
			}
		}
		return currentPageNumber;
	}

	/**
	 * Builds the message key from the lower-cased type, e.g. "CODE_SMELL" gives
	 * "reporting.pdf.breakdown.rule.code_smell.header". Values from getRuleType are already lower
	 * case.
	 */
	private void drawRuleHeaderText(PDPageContentStream pageContentStream, String ruleType) {
		PdfUtils.drawRightAlignedText(pageContentStream, fonts.getRegularFont(), 8,
				messages.getString("reporting.pdf.breakdown.rule." + ruleType.toLowerCase() + ".header"), 515, 807);
	}


	/**
	 * Same split as the issue variant: (size - 16) / 21 rounded up pages, each starting at p*21 +
	 * 16. Here the rule key is not abbreviated and the type label comes straight from getRuleType.
	 */
	private int generateFullHotspotsBreakdownPages(int currentPageNumber, String ruleKey, List<Hotspots.ShowWsResponse> hotspoList) throws IOException {
		if(hotspoList.size() > MAX_ISSUES_IN_RULE_BODY){
			// Calculate pages left
			int pageLeft = (int) Math.ceil((hotspoList.size() - MAX_ISSUES_IN_RULE_BODY) / (double) MAX_ISSUES_IN_FULL_PAGE);
			for(int pages = 0; pages < pageLeft; pages++){
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
					final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
					PdfUtils.generateSimpleRulesPage(pdfParams);
					PdfUtils.generateSimpleHeader(pageContentStream, sonarQubeProject, branch, pullRequest, fonts, messages, document);

					drawRuleHeaderText(pageContentStream, getRuleType(ruleKey));

					PdfUtils.drawRightAlignedText(pageContentStream, fonts.getBoldFont(), 16, ruleKey.substring(ruleKey.indexOf(':') + 1), 515, 802);

					pageContentStream.setNonStrokingColor(Color.decode("#807D78"));
					PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 9,
							messages.getString(ISSUE_HEADER_LABEL_I18N_KEY), 53, 704);

					pageContentStream.setNonStrokingColor(Color.BLACK);
					generateRuleFullHotspotsPage(pageContentStream, hotspoList, (pages * MAX_ISSUES_IN_FULL_PAGE) + MAX_ISSUES_IN_RULE_BODY);

					PdfUtils.drawRectangle(pageContentStream, 18, 39, 560, 8, Color.decode("#F6F6F6"));

					currentPageNumber += 1;
				} catch (SonarQubeException e) {
					LOGGER.warn("Unable to generate full issues breakdown page for rule {}: {}", ruleKey, e.getMessage());
				}
			}
		}
		return currentPageNumber;
	}


	/**
	 * ###########################
	 * # Generate Rule's Body Top Issues #
	 * ###########################
	 **/
	protected void generateRuleSummaryHotspotsBody(PDPageContentStream pageContentStream, String ruleKey) throws SonarQubeException, IOException {
		if(sonarQubeServerManager.getSonarQubeVersion().substring(0,1).equals("7")) {
			// Add merged issues and hotspots for lower version
			List<Issues.Issue> mergedIssuesByRuleKey = sonarQubeIssueManager.getIssuesForRule(sonarQubeProject.getKey(), ruleKey, branch);
			// Remove issues that are no hotspots
			for(Issues.Issue issues: mergedIssuesByRuleKey.toArray(new Issues.Issue[0])){
				String issueType = issues.getType().name().toLowerCase();
				if(!HOTSPOT.equalsIgnoreCase(issueType) && !"SECURITY_HOTSPOT".equalsIgnoreCase(issueType)) {
					mergedIssuesByRuleKey.remove(issues);
				}
			}
			drawSummaryIssuesInRuleBody(pageContentStream, 30, MAX_ISSUES_IN_RULE_BODY, mergedIssuesByRuleKey);
		}else {
			List<Hotspots.ShowWsResponse> hotspotInfoByRuleKeyAndPrj = sonarQubeHotspotManager.getSecurityHotspotsForRule(sonarQubeProject, ruleKey, branch, pullRequest, SonarQubeHotspotStatus.TO_REVIEW);
			drawSummaryHostpostsInRuleBody(pageContentStream, 30, MAX_ISSUES_IN_RULE_BODY, hotspotInfoByRuleKeyAndPrj);
		}
	}

	/**
	 * 30 is the row pitch in points. Items past MAX_ISSUES_IN_RULE_BODY are left for
	 * generateFullIssuesBreakdownPages.
	 */
	private void generateRuleFullIssuesBody(PDPageContentStream pageContentStream, List<Issues.Issue> issueList) {
		drawIssuesInRuleBody(pageContentStream,30, issueList);
	}

	private void generateRuleFullHotspotsBody(PDPageContentStream pageContentStream, List<Hotspots.ShowWsResponse> hotspoList) {
		drawHotspotsInRuleBody(pageContentStream,30, hotspoList);
	}

	/**
	 * start is the index of the first item on this continuation page, as computed by the page
	 * loop.
	 */
	private void generateRuleFullIssuesPage(PDPageContentStream pageContentStream, List<Issues.Issue> issueList, int start) {
		drawIssuesInFullPage(pageContentStream, 30, issueList, start);
	}

	private void generateRuleFullHotspotsPage(PDPageContentStream pageContentStream, List<Hotspots.ShowWsResponse> hotspoList, int start) {
		drawHotspotsInFullPage(pageContentStream, 30, hotspoList, start);
	}

	/**
	 * ###################################
	 * # Generate Rule's header for report #
	 * ###################################
	 **/
	private void generateRuleHeader(PDPageContentStream pageContentStream, String ruleKey, Long ruleCount, String severity, boolean isHotspotRule) throws SonarQubeException {
		Rules.Rule rule = sonarQubeRuleManager.getRule(ruleKey);

		// Get rule type
		String ruleType = isHotspotRule? "SECURITY_HOTSPOT": getTypeIconByRuleKey(ruleKey);

		// Overrides the breakdown type when the rule itself is hotspot-typed, matching how issue
		// lists label such rules.
		if(!isHotspotRule && (HOTSPOT.equalsIgnoreCase(rule.getType().name()) || "SECURITY_HOTSPOT".equalsIgnoreCase(rule.getType().name())))
			ruleType = "VULNERABILITY";

		LOGGER.debug("Generating rule header for: {}", ruleKey);
		// draw rule key
		PdfUtils.drawRightAlignedText(pageContentStream, fonts.getBoldFont(), 16, StringUtils.abbreviate(ruleKey.substring(ruleKey.indexOf(':') + 1), 40), 515, 802);
		// draw rule type
		drawRuleHeaderText(pageContentStream, ruleType);
		// draw rule severity
		PdfUtils.drawIcon(pageContentStream, iconSeverityMap.get(severity), 26f, 685f, 20, 20);

		// draw rule name
		String ruleName = rule.getName();
		try {
			// Names over 70 characters split at the first space at index 50 or later. An
			// 80-character name with a space at 55 prints characters 0..54, then the trimmed
			// remainder capped at 60. With no such space, the name is cut to 60 on one line.
			if(ruleName.length() > 70) {
				int spaceIndex = ruleName.indexOf(' ', 50);
				if(spaceIndex != -1){
					String firstLine = ruleName.substring(0, spaceIndex).trim();
					String secondLine = ruleName.substring(spaceIndex).trim();
					PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 12, firstLine, 53, 687);
					PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 12, StringUtils.abbreviate(secondLine, 60), 53, 671);
				}else {
					PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 12, StringUtils.abbreviate(ruleName, 60), 53, 687);
				}
			}else {
				PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 12, ruleName, 53, 687);
			}
		}catch (StringIndexOutOfBoundsException exception) {
			LOGGER.warn("Error processing rule {} name in header: {}", rule.getKey(), ruleName);
			LOGGER.warn("Error message: {}", exception.getMessage());
		}

		// draw rule language
		PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 10, getRuleLanguage(ruleKey, rule), 454, 702);
		// draw rule's value count
		PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 12, FormatUtils.getNumber(userLocale).format(ruleCount), 529, 702);
		// draw rule type icon
		PdfUtils.drawIcon(pageContentStream, iconIssueTypeMap.get(getTypeIconByRuleKey(ruleKey)), 485F, 685F, 20, 20);

		// draw rule description
		String ruleDescription = Jsoup.parse(rule.getHtmlDesc()).text();
		try {
			PdfUtils.drawTextBlock(pageContentStream, fonts.getRegularFont(), 9, ruleDescription, 53, 655, 4, 120);
		}catch (StringIndexOutOfBoundsException exception) {
			LOGGER.warn("Error processing rule {} description in header: {}", rule.getKey(), ruleDescription);
			LOGGER.warn("Error message: {}", exception.getMessage());
		}

		// draw rule tags
		StringBuilder ruleTags = new StringBuilder();
		// add system tags
		for(String sysTag : rule.getSysTags().getSysTagsList())
			ruleTags.append(sysTag).append("    ");

		// add tags
		for(String tag : rule.getTags().getTagsList()){
			ruleTags.append(tag).append("    ");
		}
		// System tags come first, then rule tags, each followed by four spaces. The tag icon is
		// drawn only when at least one tag exists.
		if(ruleTags.length() > 0){
			PdfUtils.drawIcon(pageContentStream, iconTags, 31f, 602f, 12, 12);
			PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 9, ruleTags.toString(), 53, 605);
		}
	}

	/**
	 * Lists issue rules with severity icon, name, language, type icon and count. It first drops
	 * from totalIssues any key missing from all five severity maps. At most 36 rows are drawn; an
	 * ellipsis replaces a 37th, and an empty list gets a message instead.
	 */
	private void generateIssuesByRuleSection(PDPageContentStream pageContentStream) throws IOException, SonarQubeException {
		PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 16,
				messages.getString("reporting.pdf.breakdown.topissues.title"), 53, 690);

		pageContentStream.setNonStrokingColor(Color.decode("#807D78"));
		PdfUtils.generateLabelsBreakdown(pageContentStream, fonts, messages);
		// Remove rule keys that are not an issue
		for(String key : totalIssues.keySet().toArray(new String[0])) {
			if("none".equals(getActiveSeverityForIssue(key))) {
				LOGGER.debug("Removing security hotspot {} because it is not an issue yet!", key);
				totalIssues.remove(key);
			}
		}
		// Index i of keys is taken to pair with index i of values.
		String[] keys = totalIssues.keySet().toArray(new String[0]);
		Long[] values = totalIssues.values().toArray(new Long[0]);
		// Rows are 14 points apart from y 650, so row 35 sits at 160. At i = 36 the ellipsis is
		// drawn at 141 and the loop stops.
		int yCoord = 14;
		for (int i = 0; i < totalIssues.size(); i++) {
			if(i == 36){
				PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, ELLIPSIS_TEXT, 85, 645-i*yCoord);
				break;
			}
			String key = keys[i];
			Long currentValue = values[i];
			Rules.Rule rule = sonarQubeRuleManager.getRule(key);
			// Draw current severity
			String ruleSeverity = getActiveSeverityForIssue(key);
			// A rule found in two or more severity maps shows the "multiple" icon instead of its
			// first severity.
			if(hasMultipleSeverities(key)){
				ruleSeverity = "multiple";
			}
			PdfUtils.drawIcon(pageContentStream, iconSeverityMap.get(ruleSeverity), 64, 649-i*yCoord, 8, 8);
			// Draw rule tittle and language
			String language = getRuleLanguage(key, rule);
			String ruleTitle = StringUtils.abbreviate(rule.getName(), 95) + " (" + language + ") ";
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, ruleTitle, 85, 650-i*yCoord);
			// Draw rule type
			String ruleType = getTypeIconByRuleKey(key);
			// Hotspot-typed rules get the vulnerability icon in this list, as in drawRules.
			if(HOTSPOT.equalsIgnoreCase(rule.getType().name()) || "SECURITY_HOTSPOT".equalsIgnoreCase(rule.getType().name()))
				ruleType = "VULNERABILITY";
			PdfUtils.drawIcon(pageContentStream, iconIssueTypeMap.get(ruleType), 466, 648-i*yCoord, 10, 10);
			// Draw rule's value count
			PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 8, FormatUtils.getNumber(userLocale).format(currentValue), 530, 661-i*yCoord);
		}
		// With no rules left after filtering, a centred message replaces the empty list.
		if(totalIssues.size() == 0){
			pageContentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
			PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 14, messages.getString("reporting.pdf.breakdown.noissues"), 297, 571);
		}
	}

	/**
	 * Fetches history and renders eight charts, then places them in a two-column grid of 250x125
	 * boxes. Bugs and vulnerabilities are on top, then code smells and hotspots, then
	 * duplications, with coverage at the bottom.
	 */
	private void generateActivitySection(PDPageContentStream pageContentStream) throws IOException, SonarQubeException {
		// Generate graphs
		BufferedImage chartDuplications = generateActivityChartForDuplications();
		BufferedImage chartDuplicatedBlockDensity = generateActivityChartForMetric("duplicated_lines_density");
		BufferedImage chartCoverage = generateActivityChartForCoverage();
		BufferedImage chartCoveragePercentage = generateActivityChartForMetric("coverage");
		BufferedImage chartBugs = generateActivityChartForMetric("bugs");
		BufferedImage chartVulnerabilities = generateActivityChartForMetric("vulnerabilities");
		BufferedImage chartHotspots = generateActivityChartForMetric("security_hotspots");
		BufferedImage chartCodeSmells = generateActivityChartForMetric("code_smells");


		PdfUtils.drawImage(document, pageContentStream, chartBugs, 40, 580, 250, 125);
		PdfUtils.drawImage(document, pageContentStream, chartVulnerabilities, 310, 580, 250, 125);
		PdfUtils.drawImage(document, pageContentStream, chartCodeSmells, 40, 430, 250, 125);
		PdfUtils.drawImage(document, pageContentStream, chartHotspots, 310, 430, 250, 125);


		// The coverage charts are still generated and their history fetched when the section is
		// disabled. Only drawing them is skipped.
		if (coverageSectionDisabled==false)
		{ PdfUtils.drawImage(document, pageContentStream, chartCoverage, 40, 130, 250, 125);
		  PdfUtils.drawImage(document, pageContentStream, chartCoveragePercentage, 310, 130, 250, 125);
		}
		PdfUtils.drawImage(document, pageContentStream, chartDuplications, 40, 280, 250, 125);
		PdfUtils.drawImage(document, pageContentStream, chartDuplicatedBlockDensity, 310, 280, 250, 125);

		// A white 540x60 box near the page bottom blanks that part of the activity template.
		PdfUtils.drawRectangle(pageContentStream, 25, 45, 540, 60, Color.WHITE);
	}

	/**
	 * Title comes from "odt.metric.<metric>.name". The chart is rendered at 1250x625 pixels and
	 * later drawn into a 250x125 box, a fivefold reduction each way.
	 */
	private BufferedImage generateActivityChartForMetric(String metric) throws SonarQubeException {
		LOGGER.debug("Generating evolution section for {}...", metric);
		ChartSeries chartSeries = generateChartSeriesForMetric(metric);
		String title = messages.getString("odt.metric." + metric + ".name");

		LOGGER.debug("... chart series dates size:  {}", chartSeries.getDates().size());
		LOGGER.debug("... chart series values size: {}", chartSeries.getValues().size());

		return ChartUtils.createAreaChart(1250, 625, Arrays.asList(chartSeries), fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), title, userLocale);
	}

	/**
	 * Plots lines to cover against covered lines, where covered = to cover - uncovered at each
	 * point, e.g. 1000 and 250 give 750.
	 */
	private BufferedImage generateActivityChartForCoverage() throws SonarQubeException {
		LOGGER.debug("Generating evolution section for coverage (lines to cover vs covered lines)");

		ChartSeries linesToCover = generateChartSeriesForMetric("lines_to_cover");
		ChartSeries uncoveredLines = generateChartSeriesForMetric("uncovered_lines");
		List<Number> coveredLinesValues = new ArrayList<>();

		// Walks by the index of lines_to_cover, so uncovered_lines must have a value at every such
		// index. Its dates are taken from lines_to_cover.
		for(int i = 0; i < linesToCover.getValues().size(); i++) {
			Number toCover = (Number) linesToCover.getValues().get(i);
			Number uncovered = (Number) uncoveredLines.getValues().get(i);

			coveredLinesValues.add(toCover.longValue() - uncovered.longValue());
		}

		ChartSeries coveredLines = new ChartSeries("covered_lines", linesToCover.getDates(), coveredLinesValues, ChartUtils.LINE_COLOR_GREEN, ChartUtils.FILL_COLOR_GREEN);

		String title = messages.getString("reporting.chart.coverage");

		return ChartUtils.createAreaChart(1250, 625, Arrays.asList(linesToCover, coveredLines), fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), title, userLocale);
	}

	/**
	 * Plots lines of code against duplicated lines. The duplicated series is recoloured red so the
	 * two areas can be told apart.
	 */
	private BufferedImage generateActivityChartForDuplications() throws SonarQubeException {
		LOGGER.debug("Generating evolution section for duplications (lines of code vs duplicated lines)");

		ChartSeries linesOfCode = generateChartSeriesForMetric("ncloc");
		ChartSeries duplicatedLines = generateChartSeriesForMetric("duplicated_lines");

		duplicatedLines.setLineColor(ChartUtils.LINE_COLOR_RED);
		duplicatedLines.setFillColor(ChartUtils.FILL_COLOR_RED);

		String title = messages.getString("reporting.chart.duplications");

		return ChartUtils.createAreaChart(1250, 625, Arrays.asList(linesOfCode, duplicatedLines), fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), title, userLocale);
	}

	/**
	 * Turns one metric's history into parallel lists of dates and numbers with the default blue
	 * colours. Callers may recolour the series or build new ones from its lists.
	 */
	private ChartSeries generateChartSeriesForMetric(String metric) throws SonarQubeException {
		// Generate chart series for activity chart
		List<SonarQubeHistoryMetricValue> historyMetricValueList = (List<SonarQubeHistoryMetricValue>) sonarQubeMeasureManager.getHistoryMeasures(sonarQubeProject.getKey(), branch, Arrays.asList(metric), "").getHistoryMetricMapValues().get(metric);

		List<Date> dates = new ArrayList<>();
		List<Number> values = new ArrayList<>();

		for (SonarQubeHistoryMetricValue historyMetricValue : historyMetricValueList) {
			try {
				LOGGER.debug("ORIGINAL (Date, Value) : ({},{})", historyMetricValue.getDate(), historyMetricValue.getValue());
				Date date = Date.from(DateUtils.parseOffsetDateTime(historyMetricValue.getDate()).toInstant());
				// An empty value gives a 0 point, not a gap.
				Number value = 0;

				// Handle special decimal case
				if(ParamsUtils.hasValue(historyMetricValue.getValue())){
					// The three percentage metrics are parsed with NumberFormat for English, e.g.
					// "12.5" gives 12.5. Other metrics use FormatUtils' English number format.
					if ("coverage".equals(metric) || "duplicated_lines_density".equals(metric) || "sqale_debt_ratio".equals(metric)) {
						value = NumberFormat.getInstance(Locale.ENGLISH).parse(historyMetricValue.getValue());
					} else {
						value = FormatUtils.getNumber(Locale.ENGLISH).parse(historyMetricValue.getValue());
					}
				}
				values.add(value);
				dates.add(date);
				LOGGER.debug("PARSED   (Date, Value) : ({},{})", date, value);
			} catch (Exception e) {
				LOGGER.warn("Error parsing value to generate activity graph point ({},{}) : {}", historyMetricValue.getDate(), historyMetricValue.getValue(), e.getMessage());
			}
		}
		return new ChartSeries(metric, dates, values, ChartUtils.LINE_COLOR_BLUE, ChartUtils.FILL_COLOR_BLUE);
	}
	/**
	 * ###########################
	 * # Do not override methods #
	 * ###########################
	 **/
	private String getRuleLanguage(String key, Rules.Rule rule) {
		String language = rule.getLang();
		if(language.equals("-") || language.startsWith("external_")) {
			// key formats: external_eslint:S... / python:S333434
			language = key.substring(key.indexOf("_")+1, key.indexOf(":"));
		}
		return language;
	}

	/**
	 * Checks bug, then vulnerability, then code smell, and the first match wins. "" means the key
	 * is in none of the breakdown's categories, which has no icon in iconIssueTypeMap.
	 */
	private String getTypeIconByRuleKey(String key) {
		if(ReportUtils.isBugRule(this.sonarQubeIssuesBreakdown, key)){
			return "BUG";
		}else if(ReportUtils.isVulnerabilityRule(this.sonarQubeIssuesBreakdown,key)){
			return "VULNERABILITY";
		}else if(ReportUtils.isCodeSmellRule(this.sonarQubeIssuesBreakdown,key)){
			return "CODE_SMELL";
		}
		return "";
	}


	/**
	 * Lists to-review hotspot rules in the same 36-row layout as the issue list. The severity
	 * comes from the hotspot maps, the type icon from the rule's own type name, and an empty map
	 * gets the no-hotspots message.
	 */
	private void generateHotspotByRuleSection(PDPageContentStream pageContentStream) throws IOException, SonarQubeException {
		PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 16,
				messages.getString("reporting.pdf.breakdown.tophotspots.title"), 53, 690);

		// Generate top hotspots by rule
		String[] keys = totalHotpots.keySet().toArray(new String[0]);
		Long[] values = totalHotpots.values().toArray(new Long[0]);
		int yCoord = 14;
		Rules.Rule rule;
		for (int i = 0; i < totalHotpots.size(); i++) {
			if(i == 36){
				PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, ELLIPSIS_TEXT, 85, 645-i*yCoord);
				break;
			}
			String key = keys[i];
			Long currentValue = values[i];
			rule = sonarQubeRuleManager.getRule(key);
			// Draw current severity
			String ruleSeverity = getActiveSeverityForHotSpot(key);

			// The multiple-severity check looks at the issue maps, so a hotspot rule shows
			// "multiple" only when its key appears in two or more of them.
			if(hasMultipleSeverities(key)){
				ruleSeverity = "multiple";
			}

			PdfUtils.drawIcon(pageContentStream, iconSeverityMap.get(ruleSeverity), 64, 649-i*yCoord, 8, 8);
			// Draw rule tittle and language
			String language = getRuleLanguage(key, rule);
			String ruleTitle = StringUtils.abbreviate(rule.getName(), 95) + " (" + language + ") ";
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, ruleTitle, 85, 650-i*yCoord);
			// Draw rule type
			String ruleType = rule.getType().name();
			// Uses the rule's type name directly as the icon key, which the duplicated HOTSPOT and
			// SECURITY_HOTSPOT entries allow for.
			PdfUtils.drawIcon(pageContentStream, iconIssueTypeMap.get(ruleType), 466, 648-i*yCoord, 10, 10);
			// Draw rule's value count
			PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 8, FormatUtils.getNumber(userLocale).format(currentValue), 530, 661-i*yCoord);
		}
		if(totalHotpots.isEmpty()){
			pageContentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
			PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 14, messages.getString("reporting.pdf.breakdown.nohotspots"), 297, 571);
		}
	}

	/**
	 * Lists issue rules grouped by severity in one continuous column. severityIteration counts the
	 * rows used so far and offset minus it gives the rows left. With 10 blocker and 5 critical
	 * rules, critical starts at row 10 with 26 rows left, and major at row 15 with 21.
	 */
	private void generateIssuesBySeveritySection(PDPageContentStream pageContentStream) throws IOException, SonarQubeException {
		PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 16,
				messages.getString("reporting.pdf.breakdown.issuesbyseverity.title"), 53, 690);
		PdfUtils.generateLabelsBreakdown(pageContentStream, fonts, messages);
		int yCoord = 14;
		int offset = 36;
		int severityIteration = 0;
		// Blocker
		drawRules(pageContentStream, yCoord, offset, severityIteration, blockerIssues, "BLOCKER");
		// Critical
		severityIteration = severityIteration + blockerIssues.size();
		drawRules(pageContentStream, yCoord, offset-severityIteration, severityIteration, criticalIssues, "CRITICAL");
		// Major
		severityIteration = severityIteration + criticalIssues.size();
		drawRules(pageContentStream, yCoord, offset-severityIteration, severityIteration, majorIssues, "MAJOR");
		// Minor
		severityIteration = severityIteration + majorIssues.size();
		drawRules(pageContentStream, yCoord, offset-severityIteration, severityIteration, minorIssues, "MINOR");
		// Info
		severityIteration = severityIteration + minorIssues.size();
		drawRules(pageContentStream, yCoord, offset-severityIteration, severityIteration, infoIssues, "INFO");
		severityIteration = severityIteration + infoIssues.size();
		// The rule count across all five maps is 0, so the no-issues message is drawn instead of
		// rows.
		if(severityIteration == 0){
			pageContentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
			PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 14, messages.getString("reporting.pdf.breakdown.noissues"), 297, 571);
		}
	}

	/**
	 * Draws the heading and up to limit issues, 30 points apart from y 540, with an ellipsis in
	 * place of the next row when there are more. Each row shows the file path, message abbreviated
	 * to 110 characters, and line number.
	 */
	private void drawSummaryIssuesInRuleBody(PDPageContentStream pageContentStream, int descrIteration, int limit, List<Issues.Issue> mergedIssuesByRuleKey) throws IOException {
		pageContentStream.setNonStrokingColor(Color.decode("#807D78"));
		PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 9,
				messages.getString("reporting.pdf.breakdown.issues.header"), 53, 561);
		pageContentStream.setNonStrokingColor(Color.BLACK);
		for (int i = 0; i < mergedIssuesByRuleKey.size(); i++) {
			if(i == limit){
				PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, ELLIPSIS_TEXT, 53, 550-i*descrIteration);
				break;
			}
			Issues.Issue authIssues = mergedIssuesByRuleKey.get(i);
			String message = StringUtils.abbreviate(authIssues.getMessage(), 110);
			// Keeps the text after the last ':' of the component key: "proj:src/Main.java" gives
			// "src/Main.java". Longer than 110 characters becomes "..." plus the last 110
			// characters.
			String resource = authIssues.getComponent();
			int index = resource.lastIndexOf(':');
			resource = resource.substring(index + 1);
			if(resource.length() > 110){
				resource = "..." + resource.substring(resource.length() - 110);
			}
			// Draw icon
			PdfUtils.drawIcon(pageContentStream, iconResource, 40, 538-i*descrIteration, 8, 8);
			// Draw issue attached resource for light font
			PdfUtils.drawText(pageContentStream, fonts.getLightFont(), 8, resource, 53, 540-i * descrIteration);

			// Draw issue message
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, message, 53, 530-i * descrIteration);

			// A line of 0 is not printed, so issues without a line number get no "L" label.
			if(authIssues.getLine() != 0) {
				// Draw issue line
				PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 8, "L" + authIssues.getLine(), 530, 551-i * descrIteration);
			}
		}
	}

	/**
	 * Hotspot version of the summary list. The path comes from the hotspot's component when
	 * present, otherwise from its project, then it is trimmed the same way.
	 */
	private void drawSummaryHostpostsInRuleBody(PDPageContentStream pageContentStream, int descrIteration, int limit, List<Hotspots.ShowWsResponse> authHotspots) throws IOException {
		pageContentStream.setNonStrokingColor(Color.decode("#807D78"));
		PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 9,
				messages.getString("reporting.pdf.breakdown.issues.header"), 53, 561);
		pageContentStream.setNonStrokingColor(Color.BLACK);

		for (int i = 0; i < authHotspots.size(); i++) {
			if(i == limit){
				PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, ELLIPSIS_TEXT, 53, 550-i*descrIteration);
				break;
			}
			Hotspots.ShowWsResponse authHotspot = authHotspots.get(i);
			String message = StringUtils.abbreviate(authHotspot.getMessage(), 110);
			String resource = authHotspot.hasComponent() ? authHotspot.getComponent().getPath() : authHotspot.getProject().getPath();
			int index = resource.lastIndexOf(':');

			resource = resource.substring(index + 1);
			if(resource.length() > 110){
				resource = "..." + resource.substring(resource.length() - 110);
			}

			// Draw icon
			PdfUtils.drawIcon(pageContentStream, iconResource, 40, 538-i*descrIteration, 8, 8);
			// Draw issue attached resource for light font
			PdfUtils.drawText(pageContentStream, fonts.getLightFont(), 8, resource, 53, 540-i * descrIteration);

			// Draw issue message
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, message, 53, 530-i * descrIteration);

			if(authHotspot.getLine() != 0) {
				// Draw issue line
				PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 8, "L" + authHotspot.getLine(), 530, 551-i * descrIteration);
			}
		}
	}

	/**
	 * First-page list for the full report: up to MAX_ISSUES_IN_RULE_BODY rows with no heading and
	 * no ellipsis. The remaining items are drawn by the continuation pages.
	 */
	private void drawIssuesInRuleBody(PDPageContentStream pageContentStream, int descrIteration, List<Issues.Issue> issueList) {
		for (int i = 0; i < issueList.size(); i++) {
			if(i == MAX_ISSUES_IN_RULE_BODY){
				break;
			}
			Issues.Issue authIssues =issueList.get(i);
			String message = StringUtils.abbreviate(authIssues.getMessage(), 110);
			String resource = authIssues.getComponent();
			int index = resource.lastIndexOf(':');
			resource = resource.substring(index + 1);
			if(resource.length() > 110){
				resource = "..." + resource.substring(resource.length() - 110);
			}
			// Draw icon
			PdfUtils.drawIcon(pageContentStream, iconResource, 40, 538-i*descrIteration, 8, 8);
			// Draw issue attached resource for light font
			PdfUtils.drawText(pageContentStream, fonts.getLightFont(), 8, resource, 53, 540-i * descrIteration);

			// Draw issue message
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, message, 53, 530-i * descrIteration);

			if(authIssues.getLine() != 0) {
				// Draw issue line
				PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 8, "L" + authIssues.getLine(), 530, 551-i * descrIteration);
			}
		}
	}

	/**
	 * Hotspot version of the first-page list. It uses the component path when present, otherwise
	 * the project's path.
	 */
	private void drawHotspotsInRuleBody(PDPageContentStream pageContentStream, int descrIteration, List<Hotspots.ShowWsResponse> authHotspots) {
		for (int i = 0; i < authHotspots.size(); i++) {
			if(i == MAX_ISSUES_IN_RULE_BODY){
				break;
			}
			Hotspots.ShowWsResponse authHotspot = authHotspots.get(i);
			String message = StringUtils.abbreviate(authHotspot.getMessage(), 110);
			String resource = authHotspot.hasComponent() ? authHotspot.getComponent().getPath() : authHotspot.getProject().getPath();
			int index = resource.lastIndexOf(':');

			resource = resource.substring(index + 1);
			if(resource.length() > 110){
				resource = "..." + resource.substring(resource.length() - 110);
			}

			// Draw icon
			PdfUtils.drawIcon(pageContentStream, iconResource, 40, 538-i*descrIteration, 8, 8);
			// Draw issue attached resource for light font
			PdfUtils.drawText(pageContentStream, fonts.getLightFont(), 8, resource, 53, 540-i * descrIteration);

			// Draw issue message
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, message, 53, 530-i * descrIteration);

			if(authHotspot.getLine() != 0) {
				// Draw issue line
				PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 8, "L" + authHotspot.getLine(), 530, 551-i * descrIteration);
			}
		}
	}

	/**
	 * Draws items from start up to start + 20, beginning at y 687 rather than 540 because
	 * continuation pages have no rule header block. With start 16, indexes 16..36 are drawn, and
	 * row positions use i - start so each page starts at the top.
	 */
	private void drawIssuesInFullPage(PDPageContentStream pageContentStream, int descrIteration, List<Issues.Issue> issueList, int start) {
		for (int i = start; i < issueList.size(); i++) {
			// Stops after MAX_ISSUES_IN_FULL_PAGE items; the next page's start picks up from
			// there.
			if(i == MAX_ISSUES_IN_FULL_PAGE + start){
				break;
			}
			Issues.Issue authIssues = issueList.get(i);
			String message = StringUtils.abbreviate(authIssues.getMessage(), 110);
			String resource = authIssues.getComponent();
			int index = resource.lastIndexOf(':');
			resource = resource.substring(index + 1);
			if(resource.length() > 110){
				resource = "..." + resource.substring(resource.length() - 110);
			}
			// Draw icon
			PdfUtils.drawIcon(pageContentStream, iconResource, 40, 685-(i-start)*descrIteration, 8, 8);
			// Draw issue attached resource for light font
			PdfUtils.drawText(pageContentStream, fonts.getLightFont(), 8, resource, 53, 687-(i - start) * descrIteration);

			// Draw issue message
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, message, 53, 677-(i - start) * descrIteration);

			if(authIssues.getLine() != 0) {
				// Draw issue line
				PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 8, "L" + authIssues.getLine(), 530, 698-(i - start) * descrIteration);
			}
		}
	}

	/**
	 * Hotspot version of the continuation list, with the same start-relative positions and 21-item
	 * cap.
	 */
	private void drawHotspotsInFullPage(PDPageContentStream pageContentStream, int descrIteration, List<Hotspots.ShowWsResponse> authHotspots, int start) {
		for (int i = start; i < authHotspots.size(); i++) {
			if(i == MAX_ISSUES_IN_FULL_PAGE + start){
				break;
			}
			Hotspots.ShowWsResponse authHotspot = authHotspots.get(i);
			String message = StringUtils.abbreviate(authHotspot.getMessage(), 110);
			String resource = authHotspot.hasComponent() ? authHotspot.getComponent().getPath() : authHotspot.getProject().getPath();
			int index = resource.lastIndexOf(':');

			resource = resource.substring(index + 1);
			if(resource.length() > 110){
				resource = "..." + resource.substring(resource.length() - 110);
			}

			// Draw icon
			PdfUtils.drawIcon(pageContentStream, iconResource, 40, 685-(i-start)*descrIteration, 8, 8);
			// Draw issue attached resource for light font
			PdfUtils.drawText(pageContentStream, fonts.getLightFont(), 8, resource, 53, 687-(i - start) * descrIteration);

			// Draw issue message
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, message, 53, 677-(i - start) * descrIteration);

			if(authHotspot.getLine() != 0) {
				// Draw issue line
				PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 8, "L" + authHotspot.getLine(), 530, 698-(i - start) * descrIteration);
			}
		}
	}

	/**
	 * Draws one severity's rules into the shared column. severityIteration shifts the rows below
	 * earlier severities, offset is the rows still free, and the icon shows the severity passed
	 * in.
	 */
	private void drawRules(PDPageContentStream verticalphaelayer, int yCoord, int offset, int severityIteration, Map<String, Long> map, String severity) throws SonarQubeException {
		String[] keys = map.keySet().toArray(new String[0]);
		Long[] values = map.values().toArray(new Long[0]);
		Rules.Rule rule;
		for (int i = 0; i < map.size(); i++) {
			// Reaching offset draws a single ellipsis. A negative offset, meaning earlier
			// severities already filled the column, stops at once without another ellipsis.
			if(i == offset || i > offset){
				if(i == offset) {
					PdfUtils.drawText(verticalphaelayer, fonts.getRegularFont(), 8, ELLIPSIS_TEXT, 85, 650-(i+severityIteration)*yCoord);
				}
				break;
			}
			String key = keys[i];
			Long currentValue = values[i];
			rule = sonarQubeRuleManager.getRule(key);
			// Draw severity
			PdfUtils.drawIcon(verticalphaelayer, iconSeverityMap.get(severity), 64, 649-(i+severityIteration)*yCoord, 8, 8);
			// Draw rule tittle and language
			String language = getRuleLanguage(key, rule);
			String ruleTitle = StringUtils.abbreviate(rule.getName(), 95) + " (" + language + ") ";
			PdfUtils.drawText(verticalphaelayer, fonts.getRegularFont(), 8, ruleTitle, 85, 650-(i+severityIteration)*yCoord);
			// Draw rule type
			String ruleType = getTypeIconByRuleKey(key);
			if(HOTSPOT.equalsIgnoreCase(rule.getType().name()) || "SECURITY_HOTSPOT".equalsIgnoreCase(rule.getType().name()))
				ruleType = "VULNERABILITY";
			PdfUtils.drawIcon(verticalphaelayer, iconIssueTypeMap.get(ruleType), 466, 648-(i+severityIteration)*yCoord, 10, 10);
			// Draw rule's value count
			PdfUtils.drawCenterText(verticalphaelayer, fonts.getRegularFont(), 8, FormatUtils.getNumber(userLocale).format(currentValue), 530, 661-(i+severityIteration)*yCoord);
		}
	}

	/**
	 * Draws the summary header. Name, version, size rating and lines of code are drawn for all
	 * qualifiers. Applications add a project count and quality gate. Portfolios add a project
	 * count and releasability rating, with no analysis date. Projects get the quality gate and
	 * date, and then branch or pull request information follows.
	 */
	private void generateHeader(PDPageContentStream pageContentStream, SonarQubeProject sonarQubeProject, Map<String, String> measures, String branch, Fonts fonts) throws IOException {
		LOGGER.trace("Generating header...");
		String projectName = sonarQubeProject.getName();
		String lastAnalysis = sonarQubeProject.getLastAnalysis();
		String size = measures.get("size_rating");
		String ncloc = measures.get("ncloc");

		String branchName = branch;
		// The three label keys end in the qualifier name, so each qualifier needs its own entries
		// in the bundle.
		String projectLabel = messages.getString("reporting.pdf.executive.report.project.name.label."+sonarQubeProject.getSonarQubeQualifier().toString());
		String numberOfProjectsLabel = messages.getString("reporting.pdf.executive.report.number.projects.label."+sonarQubeProject.getSonarQubeQualifier().toString());
		String versionLabel = messages.getString("reporting.pdf.report.project.version.label."+sonarQubeProject.getSonarQubeQualifier().toString());
		// The qualifier chooses the layout of the right-hand block. The casts below rely on the
		// project object's subtype matching its qualifier.
		if(SonarQubeQualifier.APPLICATION.equals(sonarQubeProject.getSonarQubeQualifier())) {
			// If it is an application it should print the project's numbers
			pageContentStream.setNonStrokingColor(Color.decode("#807D78"));
			PdfUtils.drawText(pageContentStream, fonts.getBoldFont(),7,numberOfProjectsLabel,314, 722);
			pageContentStream.setNonStrokingColor(Color.BLACK);
			PdfUtils.drawText(pageContentStream, fonts.getBoldFont(),24,Integer.toString(((SonarQubeApplication) sonarQubeProject).getProjects().size()),314, 698);
			printQualityGate(pageContentStream, sonarQubeProject, fonts);
			PdfUtils.writeLabel(pageContentStream, fonts,7,messages.getString("reporting.pdf.report.project.quality-gate.label"), 490, 721);
			PdfUtils.writeLabel(pageContentStream, fonts,7,messages.getString("reporting.pdf.report.project.date.label"), 490, 755);
		}else if (SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier())){
			// If it is a portfolio should print projects and rating circle
			pageContentStream.setNonStrokingColor(Color.decode("#807D78"));
			PdfUtils.drawText(pageContentStream, fonts.getBoldFont(),7,numberOfProjectsLabel,314, 722);
			pageContentStream.setNonStrokingColor(Color.BLACK);
			PdfUtils.drawText(pageContentStream, fonts.getBoldFont(),24,Integer.toString(((SonarQubePortfolio) sonarQubeProject).getSonarQubeProjectList().size()),314, 698);
			// Portfolios show a fixed label from the bundle instead of a branch name.
			branchName=messages.getString("reporting.main.branch.text");
			int pos = 500;

			// Spanish moves the rating circle 10 points to the right.
			if (userLocale.getLanguage().equals("es")){
				pos=510;
			}
			PdfUtils.drawRatingCircle(pageContentStream, pos, 725, 25,((SonarQubePortfolio)sonarQubeProject).getReleasabilityRating(), fonts.getLightFont());
			PdfUtils.writeLabel(pageContentStream, fonts,7,messages.getString("reporting.pdf.report.project.quality-gate.label"), 480, 755);
			// Blanked so no analysis date is printed for portfolios.
			lastAnalysis="";
		}else {
			printQualityGate(pageContentStream, sonarQubeProject, fonts);
			PdfUtils.writeLabel(pageContentStream, fonts,7,messages.getString("reporting.pdf.report.project.quality-gate.label"), 490, 721);
			PdfUtils.writeLabel(pageContentStream, fonts,7,messages.getString("reporting.pdf.report.project.date.label"), 490, 755);
		}
		PdfUtils.writeProjectNameLabel(pageContentStream, fonts,projectLabel);


		PdfUtils.writeProjectVersionLabel(sonarQubeProject, fonts, versionLabel,pageContentStream, 314, 721);
		PdfUtils.writeProjectVersionInfo(sonarQubeProject, fonts, pageContentStream, 8, 314, 709);
		PdfUtils.writeLabel(pageContentStream, fonts, 7,messages.getString("reporting.pdf.report.project.size-rating.label"), 53, 721);
		PdfUtils.writeLabel(pageContentStream, fonts, 7,messages.getString("reporting.pdf.report.project.ncloc.label"), 135, 721);

		PdfUtils.drawProjectNameText(pageContentStream, document, fonts.getRegularFont(), 8, StringUtils.abbreviate(projectName, ReportConstants.MAX_PROJECT_NAME_LENGTH), 53, 742);
		// If is a portfolio it wont show the last analysis
		PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, lastAnalysis, 490, 742);
		// With no branch given, the project's main branch name is shown.
		if(branchName == null) {
			// It should be the default branch name of that project
			branchName = sonarQubeProject.getMainBranch().getName();
		}
		if(ParamUtils.hasValue(pullRequest)) {
			// This icon is read and embedded again on each call, unlike the branch icon loaded in
			// the constructor.
			PdfUtils.drawIcon(pageContentStream, PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResourceAsStream("/static/images/icon-pull-request.png")), "icon-pull-request"), 300f, 738f, 12, 12);
			PdfUtils.writeLabel(pageContentStream, fonts, 7,"PR",314,755);
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, StringUtils.abbreviate(pullRequest, ReportConstants.MAX_BRANCH_NAME_LENGTH), 314, 742);
		} else {
			PdfUtils.writeLabel(pageContentStream, fonts, 7,messages.getString("reporting.pdf.report.project.branch.label"),314,755);
			PdfUtils.drawIcon(pageContentStream, iconBranch, 302f, 738f, 12, 12);
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, StringUtils.abbreviate(branchName, ReportConstants.MAX_BRANCH_NAME_LENGTH), 314, 742);
		}

		// The size rating letter is drawn in white over the circle, then the colour goes back to
		// black for the line count.
		PdfUtils.drawSizeRatingCircle(pageContentStream, 69, 705, 12);
		pageContentStream.setNonStrokingColor(Color.WHITE);
		PdfUtils.drawCenterText(pageContentStream, fonts.getLightFont(), 12, size, 69, 717);
		pageContentStream.setNonStrokingColor(Color.BLACK);
		PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 24, ncloc, 135, 698);

		LOGGER.trace("Header Done!");
	}

	/**
	 * Maps the gate status to a label and a rating code: "OK" gives "PASSED" with "A", "NONE"
	 * gives no text or code, and anything else gives " FAILED" with "E".
	 */
	private static void printQualityGate(PDPageContentStream pageContentStream, SonarQubeProject sonarQubeProject, Fonts fonts)
			throws IOException {
		String text = sonarQubeProject.getQualityGate().getStatus().name();
		String status = "";
		String statusCode = "E";

		if ("OK".equals(text)) {
			status = "PASSED";
			statusCode = "A";
		} else if ("NONE".equals(text)) {
			status = "";
			statusCode="";
		}else{
			status = " FAILED";
		}
		// Draws 36 circles of radius 9 one point apart, from x 499 to 534. Together they form a
		// horizontal band behind the white status text.
		for(int i = 0; i < 36; i ++) {
			PdfUtils.drawEmptyRatingCircle(pageContentStream, 499+i, 705, 9, statusCode);
		}
		pageContentStream.setNonStrokingColor(Color.WHITE);
		PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 10, status, 498, 702);
	}

	/**
	 * Draws the three main ratings. A rating missing from the measures is shown as "A".
	 */
	private void generateMainRatings(PDPageContentStream pageContentStream, Map<String, String> measures, Fonts fonts) throws IOException {
		LOGGER.debug("Generating main quality model section...");
		// Missing ratings default to A
		String reliability = measures.getOrDefault("reliability_rating", "A");
		String security = measures.getOrDefault("security_rating", "A");
		String sqale = measures.getOrDefault("sqale_rating", "A");

		PdfUtils.drawRatingCircle(pageContentStream, 101, 612, 25, reliability, fonts.getLightFont());
		PdfUtils.drawRatingCircle(pageContentStream, 295, 612, 25, security,fonts.getLightFont());
		PdfUtils.drawRatingCircle(pageContentStream, 486, 612, 25, sqale, fonts.getLightFont());
		LOGGER.debug("Done!");
	}

	/**
	 * Draws counts, debt ratio, coverage and duplications with their circles, then the period
	 * values. For non-project qualifiers, white rectangles hide the period areas afterwards. The
	 * putIfAbsent calls add defaults to the shared measures map.
	 */
	private void generateOverallSection(PDPageContentStream pageContentStream, Map<String, String> measures, Fonts fonts, Locale locale) throws IOException {
		PDFont boldFont = fonts.getBoldFont();
		PDFont lightFont = fonts.getLightFont();
		LOGGER.debug("Generating overall section...");
		// # of bugs
		LOGGER.debug("           ... drawing bugs ... {}", measures.get("bugs"));
		PdfUtils.drawCenterText(pageContentStream, boldFont, 24, measures.getOrDefault("bugs","0"), 101, 570);
		// # of vulnerabilities
		LOGGER.debug("           ... drawing vulnerabilities ... {}", measures.get("vulnerabilities"));
		PdfUtils.drawCenterText(pageContentStream, boldFont, 24, measures.getOrDefault("vulnerabilities","0"), 295, 570);
		// # of code smells
		LOGGER.debug("           ... drawing code smells ... {}", measures.get("code_smells"));
		PdfUtils.drawCenterText(pageContentStream, boldFont, 24, measures.getOrDefault("code_smells","0"), 486, 570);
		// # of hotspots
		LOGGER.debug("           ... drawing security hotspots ... {}", measures.get("security_hotspots"));
		PdfUtils.drawCenterText(pageContentStream, boldFont, 24, measures.getOrDefault("security_hotspots","0"), 295, 525);
		// % Technical debt ratio
		LOGGER.debug("           ... drawing debt ratio ... {}", measures.get("sqale_debt_ratio"));
		PdfUtils.drawCenterText(pageContentStream, boldFont, 24, measures.getOrDefault("sqale_debt_ratio","0") + "%", 486, 525);

		// % Coverage
		measures.putIfAbsent("coverage", "0");
		try {
			// Parsed with the user's locale, so a Spanish "85,3" gives 85.3. A parse failure is
			// logged and only the circle is skipped; the text below is still drawn.
			Double coverage = NumberFormat.getInstance(locale).parse(measures.get("coverage")).doubleValue();
			LOGGER.debug("           ... drawing coverage circle ... {}", coverage);

			// A NaN value skips the circle but still prints the text value.
			if (!coverage.isNaN()) {
				PdfUtils.drawCoverage(pageContentStream, 295, 275, 25, 20, coverage);
			}
		} catch (ParseException e) {
			LOGGER.error("Error parsing coverage: {}", measures.get("coverage"), e);
		} catch (Exception e) {
			LOGGER.error("Error drawing coverage circle: {}", e.getMessage());
		}

		LOGGER.debug("           ... drawing coverage ... {}", measures.get("coverage"));
		PdfUtils.drawCenterText(pageContentStream, boldFont, 24, measures.getOrDefault("coverage","0") + "%", 295, 255);
		// # of tests
		measures.putIfAbsent("tests", "0");
		PdfUtils.drawCenterText(pageContentStream, boldFont, 18, measures.get("tests"), 295, 190);

		// # Duplications
		try{
			measures.putIfAbsent("duplicated_lines_density", "0");

			Double duplications = NumberFormat.getInstance(locale).parse(measures.get("duplicated_lines_density")).doubleValue();
			LOGGER.debug("           ... drawing duplicated rating circle ... {}", duplications);
			if (!duplications.isNaN()) {
				PdfUtils.drawDuplicatedRatingCircle(pageContentStream, 486, 275, 25, duplications);
			}
		} catch (ParseException e) {
			LOGGER.error("Error parsing duplicated lines density: {}", measures.get("duplicated_lines_density"), e);
		} catch (Exception e) {
			LOGGER.error("Error drawing duplicated rating circle: {}", e.getMessage());
		}

		LOGGER.debug("           ... drawing duplicated density ... {}", measures.get("duplicated_lines_density"));
		PdfUtils.drawCenterText(pageContentStream, boldFont, 24, measures.getOrDefault("duplicated_lines_density", "0") + "%", 486, 255);
		// # of duplication blocks
		LOGGER.debug("           ... drawing duplicated blocks ... {}", measures.get("duplicated_blocks"));
		PdfUtils.drawCenterText(pageContentStream, boldFont, 18, measures.getOrDefault("duplicated_blocks","0"), 486, 190);

		LOGGER.debug("           ... drawing new bugs ... {}", measures.get("new_bugs" + PERIOD_SUFFIX));
		PdfUtils.drawCenterText(pageContentStream, boldFont, 18, measures.getOrDefault("new_bugs" + PERIOD_SUFFIX,""), 101, 430);
		LOGGER.debug("           ... drawing new vulnerabilities ... {}", measures.get("new_vulnerabilities" + PERIOD_SUFFIX));
		PdfUtils.drawCenterText(pageContentStream, boldFont, 18, measures.getOrDefault("new_vulnerabilities" + PERIOD_SUFFIX,""), 295, 430);
		// # of code smells in rating period
		LOGGER.debug("           ... drawing new code smells ... ");
		PdfUtils.drawCenterText(pageContentStream, boldFont, 18, measures.getOrDefault("new_code_smells" + PERIOD_SUFFIX,""), 486, 430);
		LOGGER.debug("           ... drawing new hotspots ... ");
		PdfUtils.drawCenterText(pageContentStream, boldFont, 18, measures.getOrDefault("new_security_hotspots" + PERIOD_SUFFIX,""), 295, 395);
		// New % Technical debt ratio
		LOGGER.debug("           ... drawing new debt ratio ... ");
		// A missing value is stored as "" so the draw call gets a string, and nothing visible is
		// printed.
		measures.putIfAbsent("new_sqale_debt_ratio" + PERIOD_SUFFIX, "");
		PdfUtils.drawCenterText(pageContentStream, boldFont, 18, measures.get("new_sqale_debt_ratio" + PERIOD_SUFFIX), 486, 395);
		// Rating in rating period
		LOGGER.debug("           ... drawing new maintainability rating ... ");
		PdfUtils.drawRatingCircle(pageContentStream, 486, 447, 12, measures.get("new_maintainability_rating" + PERIOD_SUFFIX), lightFont);
		LOGGER.debug("           ... drawing new reliability rating ... ");
		PdfUtils.drawRatingCircle(pageContentStream, 101, 447, 12, measures.get("new_reliability_rating" + PERIOD_SUFFIX), lightFont);
		LOGGER.debug("           ... drawing new security rating ... ");
		PdfUtils.drawRatingCircle(pageContentStream, 295, 447, 12, measures.get("new_security_rating" + PERIOD_SUFFIX), lightFont);
		LOGGER.debug("           ... drawing new coverage ... ");
		measures.putIfAbsent("new_coverage" + PERIOD_SUFFIX, "0");
		LOGGER.debug("           ... drawing new duplication density ... ");
		measures.putIfAbsent("new_duplicated_lines_density" + PERIOD_SUFFIX, "0");
		PdfUtils.drawCenterText(pageContentStream, boldFont, 18, measures.get("new_coverage" + PERIOD_SUFFIX), 295, 146);
		PdfUtils.drawCenterText(pageContentStream, boldFont, 18, measures.get("new_duplicated_lines_density" + PERIOD_SUFFIX), 486, 146);
		// Only PROJECT qualifiers keep the period and new-code areas; the others get white
		// rectangles over them.
		if(!SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
			PdfUtils.drawRectangle(pageContentStream, 430, 490, 120, 40, Color.WHITE);
			PdfUtils.drawRectangle(pageContentStream, 30, 350, 150, 140, Color.WHITE);
			PdfUtils.drawRectangle(pageContentStream, 215, 350, 150, 140, Color.WHITE);
			PdfUtils.drawRectangle(pageContentStream, 415, 350, 150, 140, Color.WHITE);
			PdfUtils.drawRectangle(pageContentStream, 220, 100, 150, 60, Color.WHITE);
			PdfUtils.drawRectangle(pageContentStream, 415, 100, 150, 60, Color.WHITE);
			pageContentStream.setNonStrokingColor(Color.BLACK);
		}
		LOGGER.debug("Overall Section generated!");
	}

	/**
	 * Fills the summary page's severity grid: one row per severity, with columns for bugs,
	 * vulnerabilities and code smells. Blocker and critical rows use bold, the others regular.
	 */
	private void generateIssuesBySeveritySection(PDPageContentStream pageContentStream, Locale locale, Fonts fonts) {
		LOGGER.debug("Generating issues by severity section...");
		// # of bugs
		// Blocker
		Long bugsBlocker = totalBugsBySeverity.get("BLOCKER");
		Long vulBlocker = totalVulnerabilitiesBySeverity.get("BLOCKER");
		Long codeSmellsBlocker = totalCodeSmellsBySeverity.get("BLOCKER");
		PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(bugsBlocker), 68, 270);
		PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(vulBlocker), 112, 270);
		PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(codeSmellsBlocker), 158, 270);
		// Critical
		Long bugsCritical = totalBugsBySeverity.get("CRITICAL");
		Long vulCritical = totalVulnerabilitiesBySeverity.get("CRITICAL");
		Long codeSmellsCritical = totalCodeSmellsBySeverity.get("CRITICAL");
		PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(bugsCritical), 68, 240);
		PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(vulCritical), 112, 240);
		PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(codeSmellsCritical), 157, 240);
		// Major
		Long bugsMajor = totalBugsBySeverity.get("MAJOR");
		Long vulMajor = totalVulnerabilitiesBySeverity.get("MAJOR");
		Long codeSmellsMajor = totalCodeSmellsBySeverity.get("MAJOR");
		PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(bugsMajor), 68, 210);
		PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(vulMajor), 112, 210);
		PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(codeSmellsMajor), 157, 210);
		// Minor
		Long bugsMinor = totalBugsBySeverity.get("MINOR");
		Long vulMinor = totalVulnerabilitiesBySeverity.get("MINOR");
		Long codeSmellsMinor = totalCodeSmellsBySeverity.get("MINOR");
		PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(bugsMinor), 68, 180);
		PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(vulMinor), 112, 180);
		PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(codeSmellsMinor), 157, 180);
		// Info
		Long bugsInfo = totalBugsBySeverity.get("INFO");
		Long vulInfo = totalVulnerabilitiesBySeverity.get("INFO");
		Long codeSmellsInfo = totalCodeSmellsBySeverity.get("INFO");
		PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(bugsInfo), 68, 150);
		PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(vulInfo), 112, 150);
		PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(codeSmellsInfo), 157, 150);
		LOGGER.debug("Issues by severity section generated.");
	}

	/**
	 * Centres the logo on x 297 at y 10. A 120-point-wide logo starts at x 237. A drawing failure
	 * is logged, not thrown.
	 */
	private void generateFooter(PDPageContentStream pageContentStream, PDImageXObject image, int scaledWidth, int scaledHeight) {
		try {
			pageContentStream.drawImage(image, 297 - scaledWidth / 2f, 10, scaledWidth, scaledHeight);
		} catch (IOException exception) {
			LOGGER.error("Unable to draw image in PDF", exception);
		}
	}

	/**
	 * Resets the colour to black first, so a grey or white left from earlier drawing doesn't carry
	 * into the number.
	 */
	private void generatePageNumber(PDPageContentStream pageContentStream, PDFont regularFont, int pageNumber) throws IOException {
		pageContentStream.setNonStrokingColor(Color.BLACK);
		PdfUtils.drawCenterText(pageContentStream, regularFont, 10, Integer.toString(pageNumber), 555, 33);
	}

	/**
	 * Hides the sections disabled in the settings
	 *
	 * @param pageContentStream used to make the operations to the PDF
	 */
	private void disableSections(PDPageContentStream pageContentStream) {
		try {
			if (coverageSectionDisabled)
				PdfUtils.drawRectangle(pageContentStream, 216, 62, 159, 264, Color.WHITE);
			// For portfolios the white box over the quality gate is 80 points tall instead of 48,
			// so it also covers their taller rating block.
			if (qualityGateSectionDisabled && SonarQubeQualifier.PORTFOLIO.name().equals(sonarQubeProject.getSonarQubeQualifier().name())) {
				PdfUtils.drawRectangle(pageContentStream, 453, 684, 114, 80, Color.WHITE);
			}else if (qualityGateSectionDisabled) {
				PdfUtils.drawRectangle(pageContentStream, 453, 684, 114, 48, Color.WHITE);
			}
			if (issuesBreakdownSectionDisabled) {
				PdfUtils.drawRectangle(pageContentStream, 25, 62, 159, 264, Color.WHITE);
			}
		} catch (IOException e) {
			LOGGER.warn("Unable to disable sections: {}", e.getMessage());
		}
	}

	/**
	 * Counts the issue severity maps holding the key; a count of 2 or more means "multiple".
	 * Hotspot maps are not consulted.
	 */
	private boolean hasMultipleSeverities(String key) {
		int cont = 0;
		if(blockerIssues.containsKey(key))
			cont++;
		if(criticalIssues.containsKey(key))
			cont++;
		if(majorIssues.containsKey(key))
			cont++;
		if(minorIssues.containsKey(key))
			cont++;
		if(infoIssues.containsKey(key))
			cont++;
		return cont > 1;
	}

	/**
	 * Returns the first issue severity map holding the key, from BLOCKER to INFO, or "none".
	 * generateIssuesByRuleSection uses "none" to drop keys.
	 */
	private String getActiveSeverityForIssue(String key) {
		if(blockerIssues.containsKey(key))
			return "BLOCKER";
		else if(criticalIssues.containsKey(key))
			return "CRITICAL";
		else if(majorIssues.containsKey(key))
			return "MAJOR";
		else if(minorIssues.containsKey(key))
			return "MINOR";
		else if(infoIssues.containsKey(key))
			return "INFO";
		return "none";
	}

	/**
	 * Returns the first hotspot map holding the key, from BLOCKER to INFO. Otherwise it asks the
	 * rule manager for the rule's severity and logs a warning. If that lookup fails, the result
	 * stays "none".
	 */
	private String getActiveSeverityForHotSpot(String key) {
		String result = "none";
		if(blockerHotspots.containsKey(key))
			result = "BLOCKER";
		else if(criticalHotspots.containsKey(key))
			result = "CRITICAL";
		else if(majorHotspots.containsKey(key))
			result = "MAJOR";
		else if(minorHotspots.containsKey(key))
			result = "MINOR";
		else if(infoHotspots.containsKey(key))
			result = "INFO";
		else {
			try {
				result = sonarQubeRuleManager.getRule(key).getSeverity();
			} catch (SonarQubeException e) {
				LOGGER.error("Error getting hotspot rule severity for {}", key, e);
			}
			LOGGER.warn("No severity found for hostpot rule {} ... setting default rule severity: {}", key, result);
		}
		LOGGER.debug("Severity for hotspot rule {} is {}", key, result);
		return result;
	}

	/**
	 * Returns the rule's type in lower case, or "none" when the lookup fails, so a header can
	 * still be drawn.
	 */
	private String getRuleType(String key) throws SonarQubeException {
		String result = "none";
		try {
			result = sonarQubeRuleManager.getRule(key).getType().name().toLowerCase();
		} catch (SonarQubeException e) {
			LOGGER.warn("Unable to get rule type from rule {}", key, e);
		}
		return result;
	}

	/**
	 * Activity page: template, title, all charts, then footer and page number. The charts' history
	 * is fetched while this page is drawn.
	 */
	protected void generateActivityPage(int currentPageNumber) throws IOException, SonarQubeException {
		PDPage page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
			final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
			PdfUtils.generateActivityPageTemplate(pdfParams);
			PdfUtils.drawRightAlignedText(pageContentStream, fonts.getBoldFont(), 16,	messages.getString("reporting.pdf.evolution.header"), 515,802);
			pageContentStream.setFont(fonts.getRegularFont(), 10);
			generateActivitySection(pageContentStream);
			generateFooter(pageContentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
			generatePageNumber(pageContentStream, fonts.getRegularFont(), currentPageNumber);
		}
	}

	/**
	 * Summary page: template, header, main ratings, overall figures and severity grid.
	 * disableSections runs last so its white boxes cover what was already drawn.
	 */
	protected void generateSummaryPage(int currentPageNumber) throws IOException {
		final PDPage page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
			final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
			PdfUtils.generateSummaryPage(pdfParams);
			pageContentStream.setNonStrokingColor(Color.BLACK);
			pageContentStream.setFont(fonts.getRegularFont(), 10);
			generateHeader(pageContentStream, sonarQubeProject, projectMeasures, branch, fonts);
			generateMainRatings(pageContentStream, projectMeasures, fonts);
			generateOverallSection(pageContentStream, projectMeasures, fonts, userLocale);
			generateIssuesBySeveritySection(pageContentStream,userLocale,fonts);
			disableSections(pageContentStream);
		}
	}

	/**
	 * Issues-by-rule page. The two legends are drawn after the list so they sit over the page's
	 * lower area.
	 */
	protected void generateIssuesBreakdownByRulePage(int currentPageNumber) throws IOException, SonarQubeException {
		PDPage page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
			final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
			PdfUtils.generateSimplePage(pdfParams);
			pageContentStream.setNonStrokingColor(Color.BLACK);
			PdfUtils.drawRightAlignedText(pageContentStream, fonts.getBoldFont(), 16,
					messages.getString("reporting.pdf.breakdown.issues.header"), 515, 802);
			pageContentStream.setFont(fonts.getRegularFont(), 10);
			pageContentStream.setNonStrokingColor(Color.BLACK);
			generateIssuesByRuleSection(pageContentStream);
			PdfUtils.generateSeverityLegend(pageContentStream, iconSeverityMap, fonts, messages);
			PdfUtils.generateIssueTypeLegend(pageContentStream, iconIssueTypeMap, fonts, messages);
		}
	}

	/**
	 * Issues-by-severity page, with the same frame and legends as the by-rule page.
	 */
	private void generateIssuesBreakdownBySeverityPage(int currentPageNumber) throws IOException, SonarQubeException {
		PDPage page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
			final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
			PdfUtils.generateSimplePage(pdfParams);
			pageContentStream.setNonStrokingColor(Color.BLACK);
			PdfUtils.drawRightAlignedText(pageContentStream, fonts.getBoldFont(), 16,
					messages.getString("reporting.pdf.breakdown.issues.header"), 515,802);
			pageContentStream.setFont(fonts.getRegularFont(), 10);
			generateIssuesBySeveritySection(pageContentStream);
			PdfUtils.generateSeverityLegend(pageContentStream, iconSeverityMap, fonts, messages);
			PdfUtils.generateIssueTypeLegend(pageContentStream, iconIssueTypeMap, fonts, messages);
		}
	}

	/**
	 * Hotspots-by-rule page; the column labels are drawn before the title and list.
	 */
	private void generateHotspotBreakdownBySeverityPage(int currentPageNumber) throws IOException, SonarQubeException {
		PDPage page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
			final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
			PdfUtils.generateSimplePage(pdfParams);
			PdfUtils.generateLabelsBreakdown(pageContentStream, fonts, messages);
			pageContentStream.setNonStrokingColor(Color.BLACK);
			PdfUtils.drawRightAlignedText(pageContentStream, fonts.getBoldFont(), 16,
					messages.getString("reporting.pdf.breakdown.hotspots.header"), 515, 802);
			pageContentStream.setFont(fonts.getRegularFont(), 10);
			generateHotspotByRuleSection(pageContentStream);
			PdfUtils.generateSeverityLegend(pageContentStream, iconSeverityMap, fonts, messages);
			PdfUtils.generateIssueTypeLegend(pageContentStream, iconIssueTypeMap, fonts, messages);
		}
	}

	/**
	 * One summary page per rule in the map: rule header plus up to MAX_ISSUES_IN_RULE_BODY of its
	 * issues and an ellipsis beyond that. A failed rule lookup leaves the page in place without
	 * advancing the number.
	 */
	private int generateIssuesByRuleSummaryPage(Map<String, Long> map, String severity, int currentPageNumber) throws IOException {
		for (Map.Entry<String, Long> entry : map.entrySet()) {
			String key = entry.getKey();
			Long value = entry.getValue();
			List<Issues.Issue> issueListByRule;

			// Picks the breakdown's issue list for this severity and keeps the issues of this
			// rule. An unknown severity filters the full issue list instead.
			switch (severity){
				case "BLOCKER":
					issueListByRule = sonarQubeIssuesBreakdown.getBlockerIssues().stream().filter(issue -> issue.getRule().equals(key)).collect(Collectors.toList());
					break;
				case "CRITICAL":
					issueListByRule = sonarQubeIssuesBreakdown.getCriticalIssues().stream().filter(issue -> issue.getRule().equals(key)).collect(Collectors.toList());
					break;
				case "MAJOR":
					issueListByRule = sonarQubeIssuesBreakdown.getMajorIssues().stream().filter(issue -> issue.getRule().equals(key)).collect(Collectors.toList());
					break;
				case "MINOR":
					issueListByRule = sonarQubeIssuesBreakdown.getMinorIssues().stream().filter(issue -> issue.getRule().equals(key)).collect(Collectors.toList());
					break;
				case "INFO":
					issueListByRule = sonarQubeIssuesBreakdown.getInfoIssues().stream().filter(issue -> issue.getRule().equals(key)).collect(Collectors.toList());
					break;
				default:
					issueListByRule = sonarQubeIssuesBreakdown.getIssueList().stream().filter(issue -> issue.getRule().equals(key)).collect(Collectors.toList());
					break;
			}

			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
				final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
				PdfUtils.generatePageByRules(pdfParams);
				pageContentStream.setFont(fonts.getRegularFont(), 10);
				pageContentStream.setNonStrokingColor(Color.BLACK);
				generateRuleHeader(pageContentStream, key, value, severity, false);
				// The header's count is the map value, while the rows come from the filtered list,
				// so the two can differ.
				drawSummaryIssuesInRuleBody(pageContentStream, 30, MAX_ISSUES_IN_RULE_BODY, issueListByRule);
				currentPageNumber+=1;
			} catch (SonarQubeException e) {
				LOGGER.warn("Unable to generate issues summary page for {} rule {}: {}", severity, key, e.getMessage());
			}
		}

		return currentPageNumber;
	}

	/**
	 * One summary page per hotspot rule. The body comes from generateRuleSummaryHotspotsBody,
	 * which fetches the rule's hotspots from the server on every page.
	 */
	private int generateHotspotsByRuleSummaryPage(Map<String, Long> map, String severity, int currentPageNumber) throws IOException {

		for (Map.Entry<String, Long> entry : map.entrySet()) {
			String key = entry.getKey();
			Long value = entry.getValue();
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
				final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
				PdfUtils.generatePageByRules(pdfParams);
				generateRuleHeader(pageContentStream, key, value, severity, true);
				generateRuleSummaryHotspotsBody(pageContentStream, key);
				PdfUtils.drawRectangle(pageContentStream, 18, 39, 560, 8, Color.decode("#F6F6F6"));
				currentPageNumber+=1;
			} catch (SonarQubeException e) {
				LOGGER.warn("Unable to generate issues summary page for {} hotspot {}: {}", severity, key, e.getMessage());
			}
		}

		return currentPageNumber;
	}

	/**
	 * For each rule, fetches its issues of this severity, then draws a first page and as many
	 * continuation pages as needed.
	 */
	private int generateAllIssuesByRulePages(Map<String, Long> map, String severity, int currentPageNumber) throws SonarQubeException, IOException {

		for (Map.Entry<String, Long> entry : map.entrySet()) {
			String key = entry.getKey();
			Long value = entry.getValue();

			List<Issues.Issue> authIssues = sonarQubeIssueManager.getIssuesForRule(sonarQubeProject.getKey(), severity, key, branch);
			currentPageNumber = generateFullIssuesBreakdownFirstPage(currentPageNumber, key, value, authIssues, severity, false);
			currentPageNumber = generateFullIssuesBreakdownPages(currentPageNumber, key, authIssues, false);
		}
		return currentPageNumber;
	}

	/**
	 * For each hotspot rule, draws a first page and continuation pages. On 7.x servers the issues
	 * are filtered to hotspot types and their count is used; newer servers use the hotspots API
	 * with TO_REVIEW.
	 */
	private int generateAllHotspotsByRulePages(Map<String, Long> map, String severity, int currentPageNumber) throws SonarQubeException, IOException {

		for (Map.Entry<String, Long> entry : map.entrySet()) {
			String key = entry.getKey();
			Long value = entry.getValue();

			if(sonarQubeServerManager.getSonarQubeVersion().charAt(0) == '7') {
				// Add merged issues and hotspots for lower version
				List<Issues.Issue> mergedIssuesByRuleKey = sonarQubeIssueManager.getIssuesForRule(sonarQubeProject.getKey(), key, branch);
				// Remove issues that are no hotspots
				for(Issues.Issue issues: mergedIssuesByRuleKey.toArray(new Issues.Issue[0])){
					String issueType = issues.getType().name().toLowerCase();
					if(!HOTSPOT.equalsIgnoreCase(issueType) && !"SECURITY_HOTSPOT".equalsIgnoreCase(issueType)) {
						mergedIssuesByRuleKey.remove(issues);
					}
				}
				// On 7.x the header count is the number of hotspot issues found, not the map
				// value.
				currentPageNumber = generateFullIssuesBreakdownFirstPage(currentPageNumber, key, (long) mergedIssuesByRuleKey.size(), mergedIssuesByRuleKey, severity, true);
				currentPageNumber = generateFullIssuesBreakdownPages(currentPageNumber, key, mergedIssuesByRuleKey, true);
			}else {
				List<Hotspots.ShowWsResponse> hotspotsByRuleKey = sonarQubeHotspotManager.getSecurityHotspotsForRule(sonarQubeProject, key, branch, pullRequest, SonarQubeHotspotStatus.TO_REVIEW);
				currentPageNumber = generateFullHotspotsBreakdownFirstPage(currentPageNumber, key, value, hotspotsByRuleKey, severity);
				currentPageNumber = generateFullHotspotsBreakdownPages(currentPageNumber, key, hotspotsByRuleKey);
			}

		}
		return currentPageNumber;
	}

	/**
	 * Fetches each reviewed rule's hotspots and counts them by resolution. It also adds per
	 * rule-and-resolution counts to reviewedHotspotsByStatusAndKey. It must run before
	 * getTopReviewedHotspots, and each call adds to that map again.
	 */
	private Map<String, Long> getReviwedHotspotsType(){
		Map<String, Long> result = new HashMap<>();
		result.put("FIXED", 0L);
		result.put("SAFE", 0L);
		result.put("ACKNOWLEDGED", 0L);
		for (Map.Entry<String, Long> entry : reviewedHotspots.entrySet()) {
			for (Hotspots.ShowWsResponse hot : (List<Hotspots.ShowWsResponse>) sonarQubeHotspotManager.getSecurityHotspotsForRule(sonarQubeProject, entry.getKey(), branch, pullRequest, SonarQubeHotspotStatus.REVIEWED)) {
				// The key joins rule key and resolution with '-', e.g. "java:S2068-SAFE".
				// generateTopReviewedHotspots splits it at the first '-'.
				String hotspotKeyAndStatus = entry.getKey() + '-' + hot.getResolution() ;
				String status = hot.getResolution();
				// Resolutions are expected to be one of the three keys seeded above.
				result.put(status, result.get(status)+1);
				reviewedHotspotsByStatusAndKey.put(hotspotKeyAndStatus, reviewedHotspotsByStatusAndKey.getOrDefault(hotspotKeyAndStatus, 0L) + 1);
			}
		}
		return result;
	}

	/**
	 * REVIEWED is the sum of reviewed counts. ALL adds the to-review counts, e.g. 3 reviewed plus
	 * 9 to review gives ALL = 12.
	 */
	private Map<String, Long> getCountOfHotspots(){
		Map<String, Long> result =  new HashMap<>();

		Long reviwedCount = 0L;
		for (Map.Entry<String, Long> entry : reviewedHotspots.entrySet()) {
			reviwedCount = reviwedCount + entry.getValue();
		}
		result.put("REVIEWED", reviwedCount);

		// All hotspots: reviewed plus those still to review
		Long allHotspots = reviwedCount;
		for (Map.Entry<String, Long> entry : totalHotpots.entrySet()) {
			allHotspots = allHotspots + entry.getValue();
		}
		result.put("ALL", allHotspots);
		return result;
	}

	/**
	 * Reviewed-hotspots page: counts per resolution, reviewed out of all, percentage and gauge,
	 * the top reviewed rules, then the legend footer. The page's template is drawn first and
	 * partly blanked with white boxes.
	 */
	private void generateReviewedHotspotsPage(int currentPageNumber) throws IOException, SonarQubeException {

		PDPage page = new PDPage(PDRectangle.A4);
		document.addPage(page);
		try (PDPageContentStream pageContentStream = new PDPageContentStream(document, page)) {
			final PdfGeneratorParams pdfParams = getPdfParams(pageContentStream, document, currentPageNumber);
			PdfUtils.generateHotspotsReviewedPage(pdfParams);
			pageContentStream.setNonStrokingColor(Color.BLACK);
			PdfUtils.drawRightAlignedText(pageContentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.hotspots.header"), 515, 802);
			PdfUtils.drawRectangle(pageContentStream, 18, 627, 555, 92, Color.WHITE);
			PdfUtils.drawRectangle(pageContentStream, 18, 622, 560, 6, Color.decode("#F6F6F6"));
			pageContentStream.setNonStrokingColor(Color.black);
			PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 15, messages.getString("report.pdf.breakdown.reviewedhotspots.title"), 53, 700);
			// Fills reviewedHotspotsByStatusAndKey, which generateTopReviewedHotspots reads below.
			Map<String, Long> reviewedHotspotStatus = getReviwedHotspotsType();

			final int intervalLength = 80;

			final int firstColumnYCoordinate = 700;
			final int firstColumnXCoordinate = 78;
			PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 24, NumberFormat.getNumberInstance(userLocale).format(reviewedHotspotStatus.get("ACKNOWLEDGED")), firstColumnXCoordinate, firstColumnYCoordinate);
			PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 24, NumberFormat.getNumberInstance(userLocale).format(reviewedHotspotStatus.get("FIXED")), firstColumnXCoordinate+intervalLength, firstColumnYCoordinate);
			PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 24, NumberFormat.getNumberInstance(userLocale).format(reviewedHotspotStatus.get("SAFE")), firstColumnXCoordinate+intervalLength * 2, firstColumnYCoordinate);
			PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 8, messages.getString("reporting.pdf.hotspot.reviewed.acknowledged"), firstColumnXCoordinate, firstColumnYCoordinate-35);
			PdfUtils.drawIcon(pageContentStream,iconHotspotStatusMap.get("ACKNOWLEDGED"), firstColumnXCoordinate-5F, firstColumnYCoordinate-59, 9,9);
			PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 8, messages.getString("reporting.pdf.hotspot.reviewed.fixed"), firstColumnXCoordinate+intervalLength, firstColumnYCoordinate-35);
			PdfUtils.drawIcon(pageContentStream,iconHotspotStatusMap.get("FIXED"), firstColumnXCoordinate+intervalLength-5F, firstColumnYCoordinate-59, 9,9);
			PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 8, messages.getString("reporting.pdf.hotspot.reviewed.safe"), firstColumnXCoordinate+intervalLength*2, firstColumnYCoordinate-35);
			PdfUtils.drawIcon(pageContentStream,iconHotspotStatusMap.get("SAFE"), firstColumnXCoordinate+intervalLength*2-5F, firstColumnYCoordinate-59, 9,9);

			final int textRightAlignment = 360;
			final int textRightAlignmentLength = 15;

			Map<String, Long> allAndReviewedHotspot = getCountOfHotspots();
			PdfUtils.drawRightAlignedText(pageContentStream, fonts.getBoldFont(), 23, NumberFormat.getNumberInstance(userLocale).format(allAndReviewedHotspot.get("REVIEWED")), textRightAlignment, firstColumnYCoordinate-2);
			final String spanish = "es";
			// Only Spanish gets a translated connective; every other locale shows "of".
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, userLocale.getLanguage().equals(spanish) ? "de" : "of", textRightAlignment+3, firstColumnYCoordinate-33);
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 11, NumberFormat.getNumberInstance(userLocale).format(allAndReviewedHotspot.get("ALL")), textRightAlignment+textRightAlignmentLength, firstColumnYCoordinate-33);

			DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(userLocale));
			int percentageOfHotspotRatio = 100;
			// Reviewed share as a percentage, e.g. 3 of 12 gives 25.0, printed as "25%" with up to
			// two decimals.
			Double percentageOverTotalHotspotsValue = (allAndReviewedHotspot.getOrDefault("REVIEWED",0L).doubleValue() / allAndReviewedHotspot.get("ALL").doubleValue()) * percentageOfHotspotRatio;
			// With no hotspots at all, 0/0 is NaN, so it is shown as 0%.
			percentageOverTotalHotspotsValue = percentageOverTotalHotspotsValue.isNaN()?0.0:percentageOverTotalHotspotsValue;
			PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 23, decimalFormat.format(percentageOverTotalHotspotsValue) + '%', textRightAlignment + 105, firstColumnYCoordinate-2);
			String reviewedText = messages.getString("reporting.pdf.reviewed.label");
			PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 8, reviewedText, textRightAlignment + 105, firstColumnYCoordinate-35);
			PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 8, reviewedText, textRightAlignment+textRightAlignmentLength-10, firstColumnYCoordinate-35);
			PdfUtils.drawCoverage(pageContentStream, textRightAlignment + 165, firstColumnYCoordinate-30, 16, 12, percentageOverTotalHotspotsValue);
			generateTopReviewedHotspots(pageContentStream);
			generateReviewedHotspotsFooter(pageContentStream);
		}
	}

	/**
	 * Lists rule-and-resolution pairs from reviewedHotspotsByStatusAndKey, as ordered by
	 * MapUtil.sortByValue, 15 points apart. After 28 rows an ellipsis is drawn and the method
	 * returns. With no reviewed hotspots, a message is drawn instead.
	 */
	protected void generateTopReviewedHotspots(PDPageContentStream pageContentStream) throws IOException, SonarQubeException {
		PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 16,
				messages.getString("reporting.pdf.breakdown.reviewedhotspots.title"), 53, 599);

		if(reviewedHotspots.isEmpty()) {
			pageContentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
			PdfUtils.drawCenterText(pageContentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.nohotspots.reviewed"), 297, 540);
			return;
		}
		final int reviewedHotspotsXCoord = 20;
		final int reviewedHotspotsYCoord = 455;
		PdfUtils.drawRectangle(pageContentStream, reviewedHotspotsXCoord, reviewedHotspotsYCoord, 550, 120, Color.WHITE);
		pageContentStream.setNonStrokingColor(Color.black);
		pageContentStream.setNonStrokingColor(Color.black);

		// Reads the map filled by getReviwedHotspotsType, so an empty map here means that method
		// has not run.
		Map<String, Long> sortedReviewedHotspots = getTopReviewedHotspots();

		final int reviewedHotspotYIncrement = 15;
		int yCoord = 26;
		int maxOfReviewedHotspotPrintedInPDF = 28;

		for (Map.Entry<String, Long> entry : sortedReviewedHotspots.entrySet()) {

			// Splits "java:S2068-SAFE" into rule key "java:S2068" and status "SAFE" at the first
			// '-'.
			String ruleKey = entry.getKey().substring(0, entry.getKey().indexOf('-'));
			String status = entry.getKey().substring(entry.getKey().indexOf('-') + 1);
			Rules.Rule rule = sonarQubeRuleManager.getRule(ruleKey);

			// draw severity
			String ruleSeverity = rule.getSeverity();

			// Same check as the issue lists: the issue severity maps decide "multiple", otherwise
			// the rule's own severity is shown.
			if(hasMultipleSeverities(ruleKey)){
				ruleSeverity = "multiple";
			}

			final int stringXCoord = 67;
			final int stringYCoord = 588;
			PdfUtils.drawIcon(pageContentStream, iconSeverityMap.get(ruleSeverity), stringXCoord-3F, stringYCoord-yCoord, 8, 8);

			// draw rule tittle and language
			String language = getRuleLanguage(ruleKey, rule);
			String ruleTitle = StringUtils.abbreviate(rule.getName(), 95) + " (" + language + ") ";
			PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 8, ruleTitle, stringXCoord + 22, stringYCoord - yCoord);

			// draw hotspot status
			PdfUtils.drawIcon(pageContentStream, iconHotspotStatusMap.get(status),stringXCoord + 396F, stringYCoord-yCoord-2F,8,8);

			PdfUtils.drawCenterText(pageContentStream, fonts.getRegularFont(), 8, entry.getValue().toString(), stringXCoord+445, stringYCoord-yCoord+10);

			yCoord += reviewedHotspotYIncrement;
			// The counter stops output after 28 rows, which reach from y 562 down to 157; the
			// ellipsis goes at y 135.
			if(--maxOfReviewedHotspotPrintedInPDF == 0){
				PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 11, ELLIPSIS_TEXT, 105, 135);
				return;
			}
		}
	}

	/**
	 * Draws the severity legend and a hotspot-status legend at the bottom right, separated by a
	 * thin grey vertical bar.
	 */
	private void generateReviewedHotspotsFooter(PDPageContentStream pageContentStream) throws IOException {
		pageContentStream.setNonStrokingColor(Color.black);
		final int firstColumnXCoordinate = 385;
		final int firstColumnYCoordinate = 86;

		PdfUtils.drawText(pageContentStream, fonts.getBoldFont(), 8, messages.getString("reporting.pdf.hotspot.status"), firstColumnXCoordinate, firstColumnYCoordinate);

		final int verticalLineXPosition = 465;
		final int topVerticalLineYPosition = 57;
		final int verticalLineYPosition = 38;
		PdfUtils.drawRectangle(pageContentStream, verticalLineXPosition, topVerticalLineYPosition, 1, verticalLineYPosition, Color.decode("#F6F6F6"));
		// Set back to black
		pageContentStream.setNonStrokingColor(Color.black);
		PdfUtils.generateSeverityLegend(pageContentStream, iconSeverityMap, fonts, messages);

		final int hotspotLegendXPosition = 476;
		final int hotspotLegendYPosition = 89;
		final int iconXSize = 7;
		final int iconYSize = 7;
		final int iconLegendJump = 11;
		PdfUtils.drawIcon(pageContentStream,iconHotspotStatusMap.get("ACKNOWLEDGED"), hotspotLegendXPosition, hotspotLegendYPosition-2F, iconXSize,iconYSize);
		PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 5, ParamUtils.capitalizeString(messages.getString("reporting.pdf.hotspot.reviewed.acknowledged")), hotspotLegendXPosition+10, hotspotLegendYPosition);
		PdfUtils.drawIcon(pageContentStream,iconHotspotStatusMap.get("SAFE"), hotspotLegendXPosition, hotspotLegendYPosition-2F-iconLegendJump, iconXSize,iconYSize);
		PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 5, ParamUtils.capitalizeString(messages.getString("reporting.pdf.hotspot.reviewed.safe")), hotspotLegendXPosition+10, hotspotLegendYPosition-iconLegendJump);
		PdfUtils.drawIcon(pageContentStream,iconHotspotStatusMap.get("FIXED"), hotspotLegendXPosition, hotspotLegendYPosition-2F-iconLegendJump*2, iconXSize,iconYSize);
		PdfUtils.drawText(pageContentStream, fonts.getRegularFont(), 5, ParamUtils.capitalizeString(messages.getString("reporting.pdf.hotspot.reviewed.fixed")), hotspotLegendXPosition+10, hotspotLegendYPosition-iconLegendJump*2);

	}

	/**
	 * Issues-only report: summary, activity when enabled, issues by rule and by severity pages,
	 * then one summary page per issue rule. IOException is wrapped in SonarQubeException, which
	 * propagates.
	 */
	public void generateOnlyIssuesBreakdownReport() throws SonarQubeException {
		LOGGER.debug("Starting to generate Only Issues Breakdown Report...");
		int currentPageNumber = 1;
		try {
			LOGGER.debug("Generating Report Summary page");
			Instant start = Instant.now();
			generateSummaryPage(currentPageNumber); // Summary page
			currentPageNumber += 1;
			Instant end = Instant.now();
			double elapsedTime = (double) Duration.between(start, end).toMillis()/1000;
			LOGGER.debug("Report summary page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), elapsedTime);

			if(isEnabledActivitySection && !ParamUtils.hasValue(pullRequest)) {
				LOGGER.debug("Activity page is enabled. Generating Activity page...");
				start = Instant.now();
				generateActivityPage(currentPageNumber);
				currentPageNumber += 1;
				end = Instant.now();
				elapsedTime = (double) Duration.between(start, end).toMillis()/1000;
				LOGGER.debug("Activity page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), elapsedTime);
			}
			// Breakdown by rule page
			LOGGER.debug("Generating Issues Breakdown by Rule page...");
			start = Instant.now();
			generateIssuesBreakdownByRulePage(currentPageNumber);
			currentPageNumber += 1;
			end = Instant.now();
			elapsedTime = (double) Duration.between(start, end).toMillis()/1000;
			LOGGER.debug("Issues Breakdown by Rule page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), elapsedTime);

			// Generate issues breakdown by severity
			LOGGER.debug("Generating Issues Breakdown by Severity page...");
			start = Instant.now();
			generateIssuesBreakdownBySeverityPage(currentPageNumber);
			currentPageNumber += 1;
			end = Instant.now();
			elapsedTime = (double) Duration.between(start, end).toMillis()/1000;
			LOGGER.debug("Issues Breakdown by Severity page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), elapsedTime);

			// true skips all hotspot pages in the per-rule breakdown.
			generateSummaryBreakdown(currentPageNumber, true);
		} catch (IOException e) {
			LOGGER.error("An error occurred generating first section of report at page ({}).", currentPageNumber);
			throw new SonarQubeException(e);
		}
	}

	/**
	 * Walks severities from BLOCKER to INFO. For each one it adds the issue rule pages, then,
	 * unless isIssuesOnly, the hotspot rule pages, with numbering carried through.
	 */
	public void generateSummaryBreakdown(int currentPage, boolean isIssuesOnly) throws SonarQubeException{
		// # Issues Breakdown by Rule
		// # Blocker
		currentPage = generateBreakdownPages(blockerIssues, "BLOCKER", currentPage, ReportType.SUMMARY_ISSUES);
		if(!isIssuesOnly) {
			currentPage = generateBreakdownPages(blockerHotspots, "BLOCKER", currentPage, ReportType.SUMMARY_HOTSPOTS);
		}
		// # Critical
		currentPage = generateBreakdownPages(criticalIssues, "CRITICAL", currentPage, ReportType.SUMMARY_ISSUES);
		if(!isIssuesOnly) {
			currentPage = generateBreakdownPages(criticalHotspots, "CRITICAL", currentPage, ReportType.SUMMARY_HOTSPOTS);
		}
		// # Major
		currentPage = generateBreakdownPages(majorIssues, "MAJOR", currentPage, ReportType.SUMMARY_ISSUES);
		if(!isIssuesOnly) {
			currentPage = generateBreakdownPages(majorHotspots, "MAJOR", currentPage, ReportType.SUMMARY_HOTSPOTS);
		}
		// # Minor
		currentPage = generateBreakdownPages(minorIssues, "MINOR", currentPage, ReportType.SUMMARY_ISSUES);
		if(!isIssuesOnly) {
			currentPage = generateBreakdownPages(minorHotspots, "MINOR", currentPage, ReportType.SUMMARY_HOTSPOTS);
		}
		// # Info
		currentPage = generateBreakdownPages(infoIssues, "INFO", currentPage, ReportType.SUMMARY_ISSUES);
		if(!isIssuesOnly) {
			// Nothing is drawn after the last group, so its returned page number is not kept.
			generateBreakdownPages(infoHotspots, "INFO", currentPage, ReportType.SUMMARY_HOTSPOTS);
		}
	}

	/**
	 * Same order as generateSummaryBreakdown, but each rule gets all its items across first and
	 * continuation pages.
	 */
	public void generateFullSummaryBreakdown(int currentPage, boolean isIssuesOnly) throws SonarQubeException{
		// # Issues Breakdown by Rule
		// # Blocker
		currentPage = generateBreakdownPages(blockerIssues, "BLOCKER", currentPage, ReportType.FULL_ISSUES);
		if(!isIssuesOnly) {
			currentPage = generateBreakdownPages(blockerHotspots, "BLOCKER", currentPage, ReportType.FULL_HOTSPOTS);
		}
		// # Critical
		currentPage = generateBreakdownPages(criticalIssues, "CRITICAL", currentPage, ReportType.FULL_ISSUES);
		if(!isIssuesOnly) {
			currentPage = generateBreakdownPages(criticalHotspots, "CRITICAL", currentPage, ReportType.FULL_HOTSPOTS);
		}
		// # Major
		currentPage = generateBreakdownPages(majorIssues, "MAJOR", currentPage, ReportType.FULL_ISSUES);
		if(!isIssuesOnly) {
			currentPage = generateBreakdownPages(majorHotspots, "MAJOR", currentPage, ReportType.FULL_HOTSPOTS);
		}
		// # Minor
		currentPage = generateBreakdownPages(minorIssues, "MINOR", currentPage, ReportType.FULL_ISSUES);
		if(!isIssuesOnly) {
			currentPage = generateBreakdownPages(minorHotspots, "MINOR", currentPage, ReportType.FULL_HOTSPOTS);
		}
		// # Info
		currentPage = generateBreakdownPages(infoIssues, "INFO", currentPage, ReportType.FULL_ISSUES);
		if(!isIssuesOnly) {
			generateBreakdownPages(infoHotspots, "INFO", currentPage, ReportType.FULL_HOTSPOTS);
		}
	}

	/**
	 * Hotspot report: summary and optional activity pages, the hotspots-by-rule page and the
	 * reviewed-hotspots page. Then all hotspot maps from BLOCKER to INFO are processed with the
	 * given report type, which may be any ReportType generateBreakdownPages accepts.
	 */
	public void generateOnlyHotspotsBreakdownReport(ReportType reportType) throws SonarQubeException {
		LOGGER.debug("Starting to generate Only Issues Breakdown Report...");
		int currentPageNumber = 1;
		try {
			// Reuses the executive report to draw the first pages and obtain the next free page
			// number.
			currentPageNumber = generateExecutiveReport();

			// Generate hotspots breakdown by severity
			LOGGER.debug("Generating Hotspots Breakdown by Severity page...");
			Instant start = Instant.now();
			generateHotspotBreakdownBySeverityPage(currentPageNumber);
			currentPageNumber += 1;
			Instant end = Instant.now();
			double elapsedTime = (double) Duration.between(start, end).toMillis()/1000;
			LOGGER.debug("Hotspots Breakdown by Severity page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), elapsedTime);

			LOGGER.debug("Generating Reviewed Hotspots page...");
			// Must come before the breakdown pages, and it is where reviewedHotspotsByStatusAndKey
			// gets filled.
			generateReviewedHotspotsPage(currentPageNumber);
			currentPageNumber += 1;

			// Breakdown pages by severity
			// # Blocker
			currentPageNumber = generateBreakdownPages(blockerHotspots, "BLOCKER", currentPageNumber, reportType);
			// # Critical
			currentPageNumber = generateBreakdownPages(criticalHotspots, "CRITICAL", currentPageNumber, reportType);
			// # Major
			currentPageNumber = generateBreakdownPages(majorHotspots, "MAJOR", currentPageNumber, reportType);
			// # Minor
			currentPageNumber = generateBreakdownPages(minorHotspots, "MINOR", currentPageNumber, reportType);
			// # Info
			generateBreakdownPages(infoHotspots, "INFO", currentPageNumber, reportType);

		} catch (IOException e) {
			LOGGER.error("An error occurred generating first section of report at page ({}).", currentPageNumber);
			throw new SonarQubeException(e);
		}
	}

	/**
	 * Returns an empty map when ParamUtils.hasValue rejects the reviewed map. Otherwise it returns
	 * the map as reordered by MapUtil.sortByValue, which sets the row order of the top reviewed
	 * list.
	 */
	protected Map<String, Long> getTopReviewedHotspots() {
		Map<String, Long> result = new HashMap<>();
		if (!ParamUtils.hasValue(reviewedHotspotsByStatusAndKey)) {
			return result;
		}

		return MapUtil.sortByValue(reviewedHotspotsByStatusAndKey);
	}

}
