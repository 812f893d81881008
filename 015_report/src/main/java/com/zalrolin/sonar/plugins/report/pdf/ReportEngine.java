/*
 * Builds the pages of a SonarQube analysis report into a PDFBox document, one A4 page at a time.
 * The constructor does all server work up front: it loads project details, measures, issue and
 * hotspot counts per rule and severity, section-disable settings, the footer logo and every icon,
 * and keeps them in fields that the page methods share. Each public generate method adds pages in
 * a fixed order and passes a running page number through helpers, each of which adds its pages and
 * returns the next free number. Some shared maps change as pages are drawn: the top-issues page
 * drops rules from totalIssues, the summary page fills default measures, and the reviewed-hotspots
 * page fills reviewedHotspotsByStatusAndKey just before it reads it.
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
import es.lornelio.api.SonarRule;
import es.lornelio.api.views.SonarQubeView;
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
import es.lornelio.model.SonarQubeIssueType;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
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
import org.sonarqube.ws.Hotspots.ShowWsResponse;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Issues.Issue;
import org.sonarqube.ws.client.WsClient;

public class ReportEngine {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReportEngine.class);
  /**
   * Rule or issue type string that is compared case-insensitively, together with
   * "SECURITY_HOTSPOT", to detect hotspot rules. It is also the key of one of the two hotspot
   * icons.
   */
  private static final String HOTSPOT = "HOTSPOT";
  private static final ResourceBundle.Control ENGLISH_FALLBACK = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);
  /**
   * Drawn in place of the row that would go past a list's row budget, to show that more entries
   * exist than the page holds.
   */
  public static final String ELLIPSIS_TEXT = "... ... ...";
  /**
   * Suffix of the new-code measure keys read from projectMeasures, so "new_bugs" is looked up as
   * "new_bugs-period1".
   */
  public static final String PERIOD_SUFFIX = "-period1";
  /**
   * Message key of the quality gate label, shared by the project, application and portfolio header
   * layouts.
   */
  public static final String QUALITY_GATE_LABEL_I18N_KEY = "reporting.pdf.report.project.quality-gate.label";
  /**
   * Message key of the column header drawn above issue lists and used as the title of the
   * breakdown pages.
   */
  public static final String ISSUE_HEADER_LABEL_I18N_KEY = "reporting.pdf.breakdown.issues.header";
  /**
   * Target document. Every page method appends to it, and every icon and the footer image are
   * created against it, so they can only be drawn into this document.
   */
  private final PDDocument document;

  protected final SonarQubeProject sonarQubeProject;

  /**
   * Issue lists and rule counts per severity for this project, branch or pull request, limited to
   * the requested issue types. The five per-severity rule maps below are taken straight from it.
   */
  protected final SonarQubeIssuesBreakdown sonarQubeIssuesBreakdown;
  /**
   * Maps each metric key to a formatted value string for PdfUtils.METRIC_KEYS. The summary page
   * writes defaults into it with putIfAbsent, so after the first summary page a missing metric
   * reads as "0" or as empty.
   */
  protected final Map<String, String> projectMeasures;
  private final Fonts fonts;
  private final Locale userLocale;
  /**
   * Footer logo size in points after its height is capped at
   * ReportConstants.MAX_FOOTER_LOGO_HEIGHT. It is computed once in the constructor and reused on
   * every page that draws the footer.
   */
  private final int footerScaledWidth;
  private final int footerScaledHeight;
  private final PDImageXObject pdFooterImage;
  private final String branch;
  /**
   * Branch shown for portfolios. It is set only when the qualifier is PORTFOLIO, and the summary
   * and continuation pages use it instead of branch whenever it has a value.
   */
  protected String portfolioBranchName;
  protected final String pullRequest;
  /**
   * Issue types requested for the report. When the array is empty, generateFirstSection leaves out
   * the rule and severity breakdown pages, and getIssueTypeList decides which types still count.
   */
  private final SonarQubeIssueType[] issueTypes;
  /**
   * Whether hotspot pages are generated. The field is not final because disableHotspots can clear
   * it after construction.
   */
  private boolean addHotspotsToReport;

  protected final SonarQubeIssueManager sonarQubeIssueManager;
  protected final SonarQubeMeasureManager sonarQubeMeasureManager;
  protected final SonarQubeRuleManager sonarQubeRuleManager;
  protected final SonarQubeHotspotManager sonarQubeHotspotManager;
  protected final SonarQubeServerManager sonarQubeServerManager;
  protected final SonarQubeSettingsManager sonarQubeSettingsManager;
  /**
   * Maps each rule key to its open issue count across all severities, for the top-issues page.
   * That page removes rules found in none of the five per-severity maps, so the map shrinks the
   * first time it is drawn.
   */
  protected final Map<String, Long> totalIssues;
  /**
   * Maps each rule key to its count of hotspots still in TO_REVIEW status. The constructor splits
   * these keys into the five per-severity hotspot maps.
   */
  protected final Map<String, Long> totalHotpots;
  /**
   * Maps each rule key to its count of hotspots in REVIEWED status. Each key costs one more server
   * call when the reviewed-hotspots page counts resolutions.
   */
  protected final Map<String, Long> reviewedHotspots;
  /**
   * Totals per severity name for one issue type, read by the severity grid on the summary page.
   */
  protected final Map<String, Long> totalBugsBySeverity;
  protected final Map<String, Long> totalVulnerabilitiesBySeverity;
  protected final Map<String, Long> totalCodeSmellsBySeverity;
  /**
   * Maps rule key to issue count for one severity. The same rule can appear in several of these
   * maps, and they are checked from blocker down to info whenever a single severity has to be
   * picked.
   */
  protected final Map<String, Long> blockerIssues;
  protected final Map<String, Long> criticalIssues;
  protected final Map<String, Long> majorIssues;
  protected final Map<String, Long> minorIssues;
  protected final Map<String, Long> infoIssues;

  /**
   * Maps hotspot rule key to TO_REVIEW count, one map per rule severity. A rule whose severity is
   * not one of the five lands in infoHotspots.
   */
  protected final Map<String, Long> blockerHotspots;
  protected final Map<String, Long> criticalHotspots;
  protected final Map<String, Long> majorHotspots;
  protected final Map<String, Long> minorHotspots;
  protected final Map<String, Long> infoHotspots;

  /**
   * Maps a key of the form "ruleKey-RESOLUTION" to the number of reviewed hotspots with that
   * resolution. Only getReviewedHotspotsType fills it, and each call adds to the existing counts.
   */
  protected final Map<String, Long> reviewedHotspotsByStatusAndKey;

  /**
   * Icons keyed by issue or rule type. Both spellings of the hotspot type map to the same picture,
   * so either string finds an icon.
   */
  private final Map<String, PDImageXObject> iconIssueTypeMap;
  /**
   * Icons keyed by severity name, plus "multiple" and "none", the two extra values that the
   * severity helpers return.
   */
  private final Map<String, PDImageXObject> iconSeverityMap;
  /**
   * Icons keyed by the hotspot resolutions that the reviewed-hotspots page counts.
   */
  private final Map<String, PDImageXObject> iconHotspotStatusMap;
  /**
   * Icons handed to the PdfUtils page templates through getPdfParams.
   */
  private final Map<String, PDImageXObject> iconMap;
  private final PDImageXObject iconResource;
  private final PDImageXObject iconTags;
  private final PDImageXObject iconBranch;
  private final ResourceBundle messages;

  /**
   * Number of rows that fit under a rule header on the first page of a rule. Continuation pages
   * start at this index.
   */
  private static final int MAX_ISSUES_IN_RULE_BODY = 16;
  /**
   * Number of rows that fit on each continuation page after the first page of a rule.
   */
  private static final int MAX_ISSUES_IN_FULL_PAGE = 21;
  /**
   * Section flags read once from the project settings. The summary page hides a disabled section
   * by painting white boxes over it.
   */
  private final boolean qualityGateSectionDisabled;
  private final boolean coverageSectionDisabled;
  /**
   * True only when the setting enables the activity section and the project has a last analysis
   * date. Pull request reports skip the activity page regardless of this flag.
   */
  private final boolean isEnabledActivitySection;
  private final boolean issuesBreakdownSectionDisabled;
  /**
   * Server version string. Its first character decides whether hotspots are read as issues
   * (version 7) or through the hotspot API, and getPortfolioBranch compares it against 10.6.
   */
  private final String sonarQubeVersion;

  /**
   * Fetches everything the report needs in one pass, so most network calls, and their failures,
   * happen here rather than while pages are drawn. Order matters: messages and sonarQubeVersion
   * are set before getPortfolioBranch, which reads both. The hotspot maps are filled before the
   * version 7 re-sort, which reads them.
   */
  @SuppressWarnings("unchecked")
  public ReportEngine(ReportEngineParams reportEngineParams) throws IOException, SonarQubeException {
    this.document = reportEngineParams.getDocument();
    this.branch = reportEngineParams.getBranch();
    this.pullRequest = reportEngineParams.getPullRequest();
    this.issueTypes = reportEngineParams.getIssueTypes();
    this.addHotspotsToReport = reportEngineParams.isAddHotspotsParam();
    String projectKey = reportEngineParams.getProjectKey();
    WsClient wsClient = reportEngineParams.getWsClient();

    Fonts loadedFonts;
    // If the bundled fonts cannot be parsed, falls back to the no-argument Fonts, so the report
    // still renders with whatever that constructor provides.
    try {
      loadedFonts = new Fonts(document);
    } catch (FontFormatException e) {
      LOGGER.warn("Unable to load fonts. Reports may be wrong: {}", e.getMessage());
      loadedFonts = new Fonts();
    }
    this.fonts = loadedFonts;
    this.userLocale = reportEngineParams.getUserLocale();
    // The bundle control makes getBundle take the base (English) bundle when none matches
    // userLocale, leaving the JVM-wide default locale untouched.
    this.messages = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", userLocale, ENGLISH_FALLBACK);
    LOGGER.debug("Creating managers to retrieve information...");
    // All managers share the one WsClient. The issue, measure and project managers also receive
    // the user locale.
    sonarQubeIssueManager = SonarQubeManagerFactory.createSonarQubeIssueManager(wsClient, userLocale);
    sonarQubeHotspotManager = SonarQubeManagerFactory.createSonarQubeHotspotManager(wsClient);
    sonarQubeRuleManager = SonarQubeManagerFactory.createSonarQubeRuleManager(wsClient);
    sonarQubeServerManager = SonarQubeManagerFactory.createSonarQubeServerManager(wsClient);
    sonarQubeSettingsManager = SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient);
    sonarQubeMeasureManager = SonarQubeManagerFactory.createSonarQubeMeasureManager(wsClient, userLocale);
    SonarQubeProjectManager sonarQubeProjectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, userLocale);
    LOGGER.debug("Managers created!");
    this.sonarQubeVersion = sonarQubeServerManager.getSonarQubeVersion();
    LOGGER.debug("Obtained SonarQube version from api -> {}", sonarQubeVersion);
    String analysisDate;

    this.sonarQubeProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(projectKey, this.branch);
    // Only plain projects get an analysis date and quality gate status here. Applications and
    // portfolios keep whatever the basic project info holds, and that value also feeds the
    // activity-section check below.
    if (SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
      analysisDate = sonarQubeProjectManager.getProjectAnalysisDate(projectKey, this.branch);
      sonarQubeProject.setLastAnalysis(analysisDate);
      sonarQubeProject.setQualityGate(sonarQubeProjectManager.getProjectStatusResponse(projectKey, this.branch).getProjectStatus());
    }

    // A portfolio may target a branch. It is resolved here and is later preferred over the branch
    // parameter when headers are drawn.
    if (SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier())) {
      LOGGER.debug("Trying to obtain portfolio...");
      portfolioBranchName = getPortfolioBranch(wsClient, projectKey);
    }

    // The manager takes a list of keys, so the single project key is wrapped in one. The result
    // holds both the issue lists and the per-severity rule counts.
    sonarQubeIssuesBreakdown = sonarQubeIssueManager.getIssueBreakdown(Collections.singletonList(projectKey),
        branch, pullRequest, true,  issueTypes);
    this.projectMeasures = sonarQubeMeasureManager.getMeasuresMap(projectKey, this.branch, pullRequest, PdfUtils.METRIC_KEYS);

    totalIssues = sonarQubeIssueManager.getIssuesByRule(projectKey, branch, pullRequest);

    // Starts empty; the reviewed-hotspots page fills it through getReviewedHotspotsType.
    reviewedHotspotsByStatusAndKey = new HashMap<>();

    blockerIssues = sonarQubeIssuesBreakdown.getBlockerRules();
    criticalIssues = sonarQubeIssuesBreakdown.getCriticalRules();
    majorIssues = sonarQubeIssuesBreakdown.getMajorRules();
    minorIssues = sonarQubeIssuesBreakdown.getMinorRules();
    infoIssues = sonarQubeIssuesBreakdown.getInfoRules();

    // Hotspots are counted per rule twice, once for TO_REVIEW and once for REVIEWED, because the
    // pages treat the two groups separately.
    totalHotpots = sonarQubeHotspotManager.getSecurityHotspotsByRule(this.sonarQubeProject, this.branch, pullRequest, SonarQubeHotspotStatus.TO_REVIEW);
    reviewedHotspots = sonarQubeHotspotManager.getSecurityHotspotsByRule(this.sonarQubeProject, this.branch, pullRequest, SonarQubeHotspotStatus.REVIEWED);

    // One severity-total map per issue type, feeding the severity grid on the summary page.
    totalBugsBySeverity = sonarQubeIssueManager.getIssuesTotalBySeverity("BUG", projectKey, branch, pullRequest);
    totalVulnerabilitiesBySeverity = sonarQubeIssueManager.getIssuesTotalBySeverity("VULNERABILITY", projectKey, branch, pullRequest);
    totalCodeSmellsBySeverity = sonarQubeIssueManager.getIssuesTotalBySeverity("CODE_SMELL", projectKey, branch, pullRequest);

    LOGGER.debug("Bugs by severity:          {}", totalBugsBySeverity);
    LOGGER.debug("Vulnerability by severity: {}", totalVulnerabilitiesBySeverity);
    LOGGER.debug("Code Smells by severity:   {}", totalCodeSmellsBySeverity);

    iconMap = new HashMap<>();
    // Logo and lens icons used by the page templates.
    iconMap.put("SONAR_ICON",
            PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResource("/static/images/sonarqube-logo.png")),
                    "sonar-logo"));
    iconMap.put("LENS_ICON",
            PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResource("/static/images/icon-lens.png")),
                    "lupa-logo"));
    // Pre-seeding the five severity maps lets getOrDefault route each rule by its rule severity.
    // Anything unknown, including a null severity, goes to INFO. This costs one rule lookup per
    // hotspot rule; for example, a rule whose severity is MAJOR ends up in majorHotspots with its
    // TO_REVIEW count.
    Map<String, Map<String, Long>> hotspotsMap = new HashMap<>();
    hotspotsMap.put("BLOCKER", new HashMap<>());
    hotspotsMap.put("CRITICAL", new HashMap<>());
    hotspotsMap.put("MAJOR", new HashMap<>());
    hotspotsMap.put("MINOR", new HashMap<>());
    hotspotsMap.put("INFO", new HashMap<>());

    for (Entry<String, Long> entry : totalHotpots.entrySet()) {
      hotspotsMap
          .getOrDefault(sonarQubeRuleManager.getSonarRule(entry.getKey()).getSeverity(), hotspotsMap.get("INFO"))
          .put(entry.getKey(), entry.getValue());
    }

    blockerHotspots = hotspotsMap.get("BLOCKER");
    criticalHotspots = hotspotsMap.get("CRITICAL");
    majorHotspots = hotspotsMap.get("MAJOR");
    minorHotspots = hotspotsMap.get("MINOR");
    infoHotspots = hotspotsMap.get("INFO");

    // When the version string starts with 7, the hotspot rules also go through
    // processHotspotsSeverityMapForSonarQube7X after the split above.
    if (sonarQubeVersion.charAt(0) == '7') {
      processHotspotsSeverityMapForSonarQube7X();
    }

    // Each flag is read per project key and qualifier through the settings manager.
    this.qualityGateSectionDisabled = ReportUtils.isQualityGateSectionDisabled(projectKey, sonarQubeSettingsManager,
        sonarQubeProject.getSonarQubeQualifier());
    LOGGER.debug("Disable quality gate section:        {}", qualityGateSectionDisabled);

    this.coverageSectionDisabled = ReportUtils.isCoverageSectionDisabled(projectKey, sonarQubeSettingsManager,
        sonarQubeProject.getSonarQubeQualifier());
    LOGGER.debug("Disable coverage section:            {}", coverageSectionDisabled);

    this.issuesBreakdownSectionDisabled = ReportUtils.isIssuesBreakdownSectionDisabled(projectKey, sonarQubeSettingsManager,
        sonarQubeProject.getSonarQubeQualifier());
    LOGGER.debug("Disable issue breakdown section:     {}", issuesBreakdownSectionDisabled);

    // Activity charts need history, so a project with no recorded last analysis never gets the
    // activity page.
    this.isEnabledActivitySection = ReportUtils.isEnabledActivitySection(projectKey, sonarQubeSettingsManager,
        sonarQubeProject.getSonarQubeQualifier()) && ParamUtils.hasValue(sonarQubeProject.getLastAnalysis());
    LOGGER.debug("Enabled activity section:            {}", isEnabledActivitySection);

    // An empty setting selects the bundled default logo in getFooterBufferedImage; any other value
    // is read as a URL.
    String customFooterImage = sonarQubeSettingsManager.get(projectKey, "zalrolinReport.footer_logo_url", sonarQubeProject.getSonarQubeQualifier());
    BufferedImage footerImage = getFooterBufferedImage(customFooterImage);

    // The decoded image is re-encoded as PNG bytes because PDImageXObject.createFromByteArray
    // embeds from bytes. Whatever format the source had, the document receives a PNG.
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    ImageIO.write(footerImage, "PNG", byteArrayOutputStream);
    byteArrayOutputStream.flush();
    byte[] imageByteArray = byteArrayOutputStream.toByteArray();
    byteArrayOutputStream.close();

    // Keeps the aspect ratio when the logo is taller than the cap by scaling the width by
    // cap/height. The multiplication comes first so that integer division does not truncate the
    // ratio to zero. With a cap of 50, a 400×200 image becomes 100×50, while a 120×40 image keeps
    // its size.
    footerScaledWidth = footerImage.getHeight() > ReportConstants.MAX_FOOTER_LOGO_HEIGHT
        ? footerImage.getWidth() * ReportConstants.MAX_FOOTER_LOGO_HEIGHT / footerImage.getHeight()
        : footerImage.getWidth();
    footerScaledHeight = footerImage.getHeight() > ReportConstants.MAX_FOOTER_LOGO_HEIGHT ? ReportConstants.MAX_FOOTER_LOGO_HEIGHT : footerImage.getHeight();

    pdFooterImage = PDImageXObject.createFromByteArray(this.document, imageByteArray, "footer");

    // Keys are the type strings the page methods look up. An empty type string from
    // getTypeIconByRuleKeyAndIssueTypes finds no icon here.
    iconIssueTypeMap = new HashMap<>();
    iconIssueTypeMap.put("BUG",
            PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResource("/static/images/icon-bug.png")), "icon-bug"));
    iconIssueTypeMap.put("CODE_SMELL", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/icon-code_smell.png")), "icon-code_smell"));
    iconIssueTypeMap.put(HOTSPOT.toUpperCase(),
            PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResource("/static/images/icon-hotspot.png")), "icon-hotspot"));
    iconIssueTypeMap.put("SECURITY_HOTSPOT".toUpperCase(), PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/icon-hotspot.png")), "icon-security_hotspot"));
    iconIssueTypeMap.put("VULNERABILITY", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/icon-vulnerability.png")), "icon-vulnerability"));
    iconSeverityMap = new HashMap<>();
    iconSeverityMap.put("BLOCKER", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/severity-blocker.png")), "icon-blocker"));
    iconSeverityMap.put("CRITICAL", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/severity-critical.png")), "icon-critical"));
    iconSeverityMap.put("MAJOR", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/severity-major.png")), "icon-major"));
    iconSeverityMap.put("MINOR", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/severity-minor.png")), "icon-minor"));
    iconSeverityMap.put("INFO", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/severity-info.png")), "icon-info"));
    // The "multiple" icon marks rules whose issues span more than one severity. "none" matches the
    // fallback value of getActiveSeverityForIssue and getActiveSeverityForHotSpot.
    iconSeverityMap.put("multiple", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/severity-multiple.png")), "icon-multiple"));
    iconSeverityMap.put("none", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/severity-none.png")), "icon-none"));
    // Single icons drawn next to component paths, the tag row and the branch name.
    iconResource = PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResource("/static/images/resource.png")),
            "icon-resource");
    iconTags = PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResource("/static/images/icon-tag.png")),
            "icon-tags");
    iconBranch = PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResource("/static/images/icon-branch.png")),
            "icon-branch");

    // Keys match the three resolutions that getReviewedHotspotsType seeds.
    iconHotspotStatusMap = new HashMap<>();
    iconHotspotStatusMap.put("SAFE", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/safe-icon-check-mark-gray.png")), "icon-safe"));
    iconHotspotStatusMap.put("ACKNOWLEDGED", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/acknowledged-icon-circle-gray.png")), "icon-acknowledged"));
    iconHotspotStatusMap.put("FIXED", PdfUtils.generatePDImage(document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/fixed-icon-check-mark-green.png")), "icon-fixed"));
  }

  /**
   * Re-sorts each TO_REVIEW hotspot rule into the per-severity hotspot maps using
   * getActiveSeverityForHotSpot. That helper checks the five maps first, so a key already placed
   * goes back into the map that holds it. Only a key found in none of them is placed by its rule
   * severity, fetched from the server. Any value other than the four named severities, including
   * "none", is filed under INFO.
   */
  private void processHotspotsSeverityMapForSonarQube7X() {
    for (Entry<String, Long> entry : totalHotpots.entrySet()) {
      String key = entry.getKey();
      Long value = entry.getValue();

      switch (getActiveSeverityForHotSpot(key)) {
        case "BLOCKER":
          this.blockerHotspots.put(key, value);
          break;
        case "CRITICAL":
          this.criticalHotspots.put(key, value);
          break;
        case "MAJOR":
          this.majorHotspots.put(key, value);
          break;
        case "MINOR":
          this.minorHotspots.put(key, value);
          break;
        case "INFO":
        default:
          // if cannot find severity put on INFO
          this.infoHotspots.put(key, value);
          break;
      }

    }

  }

  /**
   * Returns the footer logo: the bundled default for an empty setting, otherwise the image at the
   * URL. Three cases fall back to the bundled error image: a malformed URL, an IIOException (which
   * ImageIO.read also raises when the URL stream cannot be opened), and a source that no
   * registered reader can decode, where read returns null. The argument must not be null, because
   * isEmpty is called on it.
   */
  public static BufferedImage getFooterBufferedImage(String customFooterImage) throws IOException {
    BufferedImage footerImage;
    try {
      if (customFooterImage.isEmpty()) {
        LOGGER.debug("Loading default footer image from classpath");
        footerImage = ImageIO.read(ReportEngine.class.getResource("/static/zalrolin.png"));
      } else {
        LOGGER.debug("Loading footer image URL from settings: {}", customFooterImage);
        footerImage = ImageIO.read(new URL(customFooterImage));
      }
    } catch (IIOException | MalformedURLException e) {
      LOGGER.error("Error loading custom footer image: {}", customFooterImage);
      LOGGER.error("Error: {}", e.getMessage());
      LOGGER.debug("Loading footer error image from classpath");
      footerImage = ImageIO.read(ReportEngine.class.getResource("/static/images/footer-error.png"));
    }
    // Handles the null result from ImageIO.read, which means no reader recognised the data.
    // Without this step, the PNG re-encoding in the constructor would receive a null image.
    if (footerImage == null) {
      LOGGER.error("Error loading custom footer image: {}", customFooterImage);
      LOGGER.debug("Loading footer error image from classpath");
      footerImage = ImageIO.read(ReportEngine.class.getResource("/static/images/footer-error.png"));
    }
    return footerImage;
  }

  /**
   * Draws the summary page as page 1. For a non-pull-request report with the activity section
   * enabled, it also draws the activity page as page 2. Returns the next free page number, 2 or 3,
   * which callers use for the next page they add. Elapsed time is logged in whole seconds,
   * truncated.
   */
  public int generateExecutiveReport() throws IOException, SonarQubeException {
    int pageNum = 1;
    Instant startTimer = Instant.now();
    generateSummaryPage(pageNum);
    pageNum++;
    long timeElapsed = Duration.between(startTimer, Instant.now()).toMillis() / 1000L;
    LOGGER.info("Summary Page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), timeElapsed);

    if (isEnabledActivitySection && !ParamUtils.hasValue(pullRequest)) {
      startTimer = Instant.now();
      generateActivityPage(pageNum);
      pageNum++;
      timeElapsed = Duration.between(startTimer, Instant.now()).toMillis() / 1000L;
      LOGGER.info("Activity Page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), timeElapsed);
    }

    return pageNum;
  }

  /**
   * Builds the same first section as the full report, followed by one summary page per rule. A
   * SonarQubeException from either step is logged and swallowed, so the caller gets no error and
   * the document keeps whatever pages were added before the failure.
   */
  public void generateIssuesBreakdownReport() throws SonarQubeException {
    try {
      Instant startTimer = Instant.now();

      int firstSectionNumberPage = generateFirstSection();

      long timeElapsed = Duration.between(startTimer, Instant.now()).toMillis() / 1000L;
      LOGGER.info("Issues Breakdown Report first section generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), timeElapsed);

      generateSummaryBreakdown(firstSectionNumberPage);
    } catch (SonarQubeException e) {
      LOGGER.error("An error has occurred trying to generateIssuesBreakdownReport {}", e.getMessage());
      LOGGER.debug("An error has occurred trying to generateIssuesBreakdownReport", e);
    }
  }

  /**
   * Unlike generateIssuesBreakdownReport, failures propagate to the caller. Every rule gets its
   * full issue list, spread over as many continuation pages as needed.
   */
  public void generateFullIssuesBreakdownReport() throws SonarQubeException {
    Instant startTimer = Instant.now();

    int firstSectionNumberPage = generateFirstSection();

    long timeElapsed = Duration.between(startTimer, Instant.now()).toMillis() / 1000L;
    LOGGER.info("Full Issues Breakdown Report first section generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), timeElapsed);

    generateFullSummaryBreakdown(firstSectionNumberPage);
  }

  /**
   * Adds the summary, the optional activity page, the issue breakdown pages and the hotspot
   * overview pages, then returns the next free page number. With activity enabled, at least one
   * issue type and hotspots on, pages 1 to 6 are used and 7 is returned. With no issue types and
   * hotspots off, only the summary and optional activity pages are added, and 2 or 3 is returned.
   * An IOException is logged with the failing page and rethrown as a SonarQubeException.
   */
  protected int generateFirstSection() throws SonarQubeException {
    int pageNum = 1;
    try {
      generateSummaryPage(pageNum);
      pageNum++;

      if (isEnabledActivitySection && !ParamUtils.hasValue(pullRequest)) {
        LOGGER.debug("Activity section is enabled, and its not a pull request, generating activity page.");
        generateActivityPage(pageNum);
        pageNum++;
      }

      // The two issue breakdown pages go together: an empty issueTypes array skips both.
      if (issueTypes.length > 0) {
        generateIssuesBreakdownByRulePage(pageNum);
        pageNum++;

        generateIssuesBreakdownBySeverityPage(pageNum);
        pageNum++;
      }

      // Returning early keeps the two hotspot pages out; the caller continues numbering from the
      // returned value.
      if (!addHotspotsToReport) {
        LOGGER.debug("Hotspots are not enabled at report, generated first section with ( {} ) pages", pageNum);
        return pageNum;
      }

      LOGGER.debug("Hotspots are enabled at report, generating hotspots sections...");
      generateHotspotBreakdownBySeverityPage(pageNum);
      pageNum++;

      generateReviewedHotspotsPage(pageNum);
      pageNum++;

      LOGGER.debug("Pages generated at first section ( {} )", pageNum);

    } catch (IOException e) {
      LOGGER.error("An error occurred generating first section of report at page ({}).", pageNum);
      throw new SonarQubeException(e);
    }
    return pageNum;
  }

  /**
   * Bundles the shared state that every PdfUtils page template needs. A fresh instance is built
   * per page because the content stream and page number differ.
   */
  protected PdfGeneratorParams getPdfParams(PDPageContentStream contentStream, PDDocument document, int pageNum) {

    PdfGeneratorParams pdfGeneratorParams = new PdfGeneratorParams(contentStream, document);
    pdfGeneratorParams.setPageNumber(pageNum);
    pdfGeneratorParams.setIconMap(iconMap);
    pdfGeneratorParams.setSeverityIconMap(iconSeverityMap);
    pdfGeneratorParams.setIconIssueTypeMap(iconIssueTypeMap);
    pdfGeneratorParams.setMessages(messages);
    pdfGeneratorParams.setFonts(fonts);
    pdfGeneratorParams.setPullRequest(pullRequest);
    pdfGeneratorParams.setBranch(branch);
    pdfGeneratorParams.setSonarQubeProject(sonarQubeProject);
    pdfGeneratorParams.setFooterImage(pdFooterImage);
    pdfGeneratorParams.setScaledHeight(footerScaledHeight);
    pdfGeneratorParams.setScaledWidth(footerScaledWidth);
    pdfGeneratorParams.setSonarQubeVersion(sonarQubeVersion);

    return pdfGeneratorParams;
  }

  /**
   * Draws the first page of a rule in the full report: template, rule header, up to
   * MAX_ISSUES_IN_RULE_BODY issues and the list header. The page is added before drawing starts.
   * If the rule lookup fails, the page stays in the document, the returned number is unchanged,
   * and the next page reuses it. On version 7 servers, hotspots read as issues also come through
   * here, with isHotSpot true.
   */
  private int generateFullIssuesBreakdownFirstPage(int pageNum, String ruleKey, Long totalCount, List<Issues.Issue> issues,
                                                   String severity, boolean isHotSpot) throws IOException {
    PDPage fullPage = new PDPage(PDRectangle.A4);
    document.addPage(fullPage);
    try (PDPageContentStream contentStream = new PDPageContentStream(document, fullPage);) {
      PdfUtils.generatePageByRules(getPdfParams(contentStream, document,pageNum));
      generateRuleHeader(contentStream, ruleKey, totalCount, severity, isHotSpot);
      generateRuleFullIssuesBody(contentStream, issues);
      
      contentStream.setNonStrokingColor(Color.decode("#807D78"));
      PdfUtils.drawText(contentStream, fonts.getBoldFont(), 9, messages.getString(ISSUE_HEADER_LABEL_I18N_KEY),
          53, 565);
      PdfUtils.drawRectangle(contentStream, 18, 39, 560, 8, Color.decode("#F6F6F6"));

      pageNum++;
    } catch (SonarQubeException sqe) {
      LOGGER.warn("Unable to generate full issues breakdown first page for rule {}: {}", ruleKey, sqe.getMessage());
    }
    return pageNum;
  }

  /**
   * Hotspot counterpart of the first rule page, fed by the hotspot API. It draws the footer and
   * page number itself, and sets the regular font before the header.
   */
  private int generateFullHotspotsBreakdownFirstPage(int pageNum, String ruleKey, Long totalCount, List<ShowWsResponse> hotspots,
                                                     String severity) throws IOException {
    PDPage fullPage = new PDPage(PDRectangle.A4);
    document.addPage(fullPage);
    try (PDPageContentStream contentStream = new PDPageContentStream(document, fullPage);) {
      PdfUtils.generatePageByRules(getPdfParams(contentStream, document, pageNum));
      contentStream.setFont(fonts.getRegularFont(), 10);
      generateRuleHeader(contentStream, ruleKey, totalCount, severity, true);
      generateRuleFullHotspotsBody(contentStream, hotspots);
      contentStream.setNonStrokingColor(Color.decode("#807D78"));
      PdfUtils.drawText(contentStream, fonts.getBoldFont(), 9, messages.getString(ISSUE_HEADER_LABEL_I18N_KEY),
          53, 565);
      PdfUtils.drawRectangle(contentStream, 18, 39, 560, 8, Color.decode("#F6F6F6"));
      generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
      generatePageNumber(contentStream, fonts.getRegularFont(), pageNum);
      pageNum++;
    } catch (SonarQubeException sqe) {
      LOGGER.warn("Unable to generate full issues breakdown first page for hotspot {}: {}", ruleKey, sqe.getMessage());
    }
    return pageNum;
  }

  /**
   * Sends one severity's rule map to the page builder for the report type and returns the next
   * free page number. An unknown type raises an IOException, which, like any IOException from the
   * builders, is rethrown as a SonarQubeException carrying the page number. Elapsed time is logged
   * here with fractional seconds.
   */
  private int generateBreakdownPages(Map<String, Long> details, String severity, int pageNum, ReportType reportType)
      throws SonarQubeException {
    try {
      Instant startTimer = Instant.now();

      switch (reportType) {
        case SUMMARY_ISSUES:
          pageNum = generateIssuesByRuleSummaryPage(details, severity, pageNum);
          break;
        case SUMMARY_HOTSPOTS:
          pageNum = generateHotspotsByRuleSummaryPage(details, severity, pageNum);
          break;
        case FULL_ISSUES:
          pageNum = generateAllIssuesByRulePages(details, severity, pageNum);
          break;
        case FULL_HOTSPOTS:
          pageNum = generateAllHotspotsByRulePages(details, severity, pageNum);
          break;
        default:
          LOGGER.debug("Error generating breakdown pages in page number {}", pageNum);
          throw new IOException();
      }

      double timeElapsed = Duration.between(startTimer, Instant.now()).toMillis() / 1000.0D;
      LOGGER.info("{} section generated for {}. ( Elapsed time: {} s )", severity, reportType, timeElapsed);

      return pageNum;
    } catch (IOException ioe) {
      throw new SonarQubeException("Error in number page " + pageNum, ioe);
    }
  }

  /**
   * Adds continuation pages for the issues beyond the first MAX_ISSUES_IN_RULE_BODY, which are
   * shown on the rule's first page, with MAX_ISSUES_IN_FULL_PAGE issues per page. For 60 issues,
   * ceil((60 − 16) / 21) = 3 pages are added, drawing indexes 16–36, 37–57 and 58–59. With 16 or
   * fewer issues nothing is added and pageNum comes back unchanged. A page whose drawing fails
   * stays in the document without taking a number.
   */
  protected int generateFullIssuesBreakdownPages(int pageNum, String ruleKey, List<Issues.Issue> issues, boolean isHotspot) throws IOException {

    LOGGER.debug("Generating Full Issues Breakdown Page...");

    int pageCount;
    if (issues.size() > MAX_ISSUES_IN_RULE_BODY) {
      // The division is done in double before ceil so that a partial last page still counts;
      // integer division would drop it.
      pageCount = (int) Math.ceil((issues.size() - MAX_ISSUES_IN_RULE_BODY) / (double) MAX_ISSUES_IN_FULL_PAGE);
      for (int i = 0; i < pageCount; i++) {
        PDPage fullPage = new PDPage(PDRectangle.A4);
        document.addPage(fullPage);
        try (PDPageContentStream contentStream = new PDPageContentStream(document, fullPage);) {
          PdfUtils.generateSimpleRulesPage(getPdfParams(contentStream, document, pageNum));

          // Portfolios show their resolved branch. Other qualifiers fall back to the branch
          // parameter, which may be null.
          final String branchName = ParamsUtils.hasValue(portfolioBranchName) ? portfolioBranchName : branch;
          
          PdfUtils.generateSimpleHeader(contentStream, sonarQubeProject, branchName, pullRequest, fonts, messages, document);
          // Shows the part of the rule key after its first colon, so "java:S1234" prints as
          // "S1234". A key without a colon prints whole, because indexOf returns -1. Long keys are
          // cut to 40 characters.
          PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, StringUtils.abbreviate(ruleKey.substring(ruleKey.indexOf(':') + 1), 40), 515, 802);
          String ruleType = getRuleType(ruleKey);
          contentStream.setNonStrokingColor(Color.decode("#807D78"));
          PdfUtils.drawText(contentStream, fonts.getBoldFont(), 9, messages.getString("reporting.pdf.breakdown.issues.header"), 53, 701);
          contentStream.setNonStrokingColor(Color.BLACK);

          // Outside the hotspot section, hotspot rules are shown as vulnerabilities.
          if (!isHotspot && (HOTSPOT.equalsIgnoreCase(ruleType) || "SECURITY_HOTSPOT".equalsIgnoreCase(ruleType))) {
            ruleType = "VULNERABILITY";
          }

          drawRuleHeaderText(contentStream, ruleType);
          // The offset i × 21 + 16 is the index of the first issue on this continuation page.
          generateRuleFullIssuesPage(contentStream, issues, i * MAX_ISSUES_IN_FULL_PAGE + MAX_ISSUES_IN_RULE_BODY);
          generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
          generatePageNumber(contentStream, fonts.getRegularFont(), pageNum);
          PdfUtils.drawSonarQubeVersion(contentStream, document, sonarQubeVersion);
          PdfUtils.drawReportCreationDateToFooter(contentStream, document, messages);
          pageNum++;
        } catch (SonarQubeException sqe) {
          LOGGER.warn("Unable to generate full issues breakdown page for rule {}: {}", ruleKey, sqe.getMessage());
        }
      }
    }
    return pageNum;
  }

  /**
   * Builds the message key from the lower-cased type; for example, VULNERABILITY gives
   * "reporting.pdf.breakdown.rule.vulnerability.header". A type with no such key makes getString
   * throw MissingResourceException.
   */
  private void drawRuleHeaderText(PDPageContentStream contentStream, String ruleType) {
    PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, messages.getString("reporting.pdf.breakdown.rule." + ruleType.toLowerCase() + ".header"), 515, 807);
  }

  /**
   * Continuation pages for hotspots read through the hotspot API, using the same row arithmetic as
   * generateFullIssuesBreakdownPages. For example, 40 hotspots add ceil((40 − 16) / 21) = 2 pages,
   * covering indexes 16–36 and 37–39. This variant prints the rule key without shortening it and
   * draws neither the footer nor the page number.
   */
  private int generateFullHotspotsBreakdownPages(int pageNum, String ruleKey, List<ShowWsResponse> hotspots) throws IOException {
    int pageCount;
    if (hotspots.size() > MAX_ISSUES_IN_RULE_BODY) {
      pageCount = (int) Math.ceil((hotspots.size() - MAX_ISSUES_IN_RULE_BODY) / (double) MAX_ISSUES_IN_FULL_PAGE);
      for (int i = 0; i < pageCount; i++) {
        PDPage fullPage = new PDPage(PDRectangle.A4);
        document.addPage(fullPage);
        try (PDPageContentStream contentStream = new PDPageContentStream(document, fullPage);) {
          PdfUtils.generateSimpleRulesPage(getPdfParams(contentStream, document, pageNum));
          PdfUtils.generateSimpleHeader(contentStream, sonarQubeProject, branch, pullRequest, fonts, messages, document);

          drawRuleHeaderText(contentStream, getRuleType(ruleKey));
          PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, ruleKey.substring(ruleKey.indexOf(':') + 1), 515, 802);

          contentStream.setNonStrokingColor(Color.decode("#807D78"));
          PdfUtils.drawText(contentStream, fonts.getBoldFont(), 9, messages.getString(ISSUE_HEADER_LABEL_I18N_KEY), 53, 704);
          contentStream.setNonStrokingColor(Color.BLACK);
          generateRuleFullHotspotsPage(contentStream, hotspots, i * MAX_ISSUES_IN_FULL_PAGE + MAX_ISSUES_IN_RULE_BODY);
          PdfUtils.drawRectangle(contentStream, 18, 39, 560, 8, Color.decode("#F6F6F6"));
          pageNum++;
        } catch (SonarQubeException sqe) {
          LOGGER.warn("Unable to generate full issues breakdown page for rule {}: {}", ruleKey, sqe.getMessage());
        }
      }
    }
    return pageNum;
  }

  /**
   * Lists up to MAX_ISSUES_IN_RULE_BODY TO_REVIEW hotspots of one rule under its header. Version 7
   * servers expose hotspots as issues, so that path fetches the rule's issues and keeps only the
   * hotspot-typed ones; newer servers use the hotspot API. The server version is requested again
   * on every call instead of being read from sonarQubeVersion.
   */
  protected void generateRuleSummaryHotspotsBody(PDPageContentStream contentStream, String ruleKey) throws SonarQubeException, IOException {
    if (sonarQubeServerManager.getSonarQubeVersion().substring(0, 1).equals("7")) {
      List<Issues.Issue> totalIssuesByRule = sonarQubeIssueManager.getIssuesForRule(sonarQubeProject.getKey(), ruleKey, branch);
      // Loops over an array copy so that removing entries from the list does not disturb the loop.
      for (Issues.Issue issue : (Issues.Issue[]) totalIssuesByRule.toArray(new Issue[0])) {
        String issueTypeString = issue.getType().name().toLowerCase();
        if (!HOTSPOT.equalsIgnoreCase(issueTypeString) && !"SECURITY_HOTSPOT".equalsIgnoreCase(issueTypeString)) {
          totalIssuesByRule.remove(issue);
        }
      }
      this.drawSummaryIssuesInRuleBody(contentStream, 30, MAX_ISSUES_IN_RULE_BODY, totalIssuesByRule);
    } else {
      this.drawSummaryHostpostsInRuleBody(contentStream, 30, ReportEngine.MAX_ISSUES_IN_RULE_BODY,
          sonarQubeHotspotManager.getSecurityHotspotsForRule(sonarQubeProject, ruleKey, branch, pullRequest, SonarQubeHotspotStatus.TO_REVIEW));
    }

  }

  /**
   * A row pitch of 30 points leaves room for the two text lines that each issue takes.
   */
  private void generateRuleFullIssuesBody(PDPageContentStream contentStream, List<Issues.Issue> issues) {
    this.drawIssuesInRuleBody(contentStream, 30, issues);
  }

  private void generateRuleFullHotspotsBody(PDPageContentStream contentStream, List<ShowWsResponse> hotspots) {
    this.drawHotspotsInRuleBody(contentStream, 30, hotspots);
  }

  /**
   * offset is the list index of the first issue on this page.
   */
  protected void generateRuleFullIssuesPage(PDPageContentStream contentStream, List<Issues.Issue> issues, int offset) { 
    this.drawIssuesInFullPage(contentStream, 30, issues, offset);
  }

  private void generateRuleFullHotspotsPage(PDPageContentStream contentStream, List<ShowWsResponse> hotspots, int offset) {
    this.drawHotspotsInFullPage(contentStream, 30, hotspots, offset);
  }

  /**
   * Draws the rule block shared by first pages and summary pages: short key, type label and icon,
   * severity icon, name on up to two lines, language, formatted total, plain-text description and
   * tags. A failure fetching the rule throws before anything is drawn. Outside hotspot sections,
   * the type comes from the issue-type rule set that holds the key.
   */
  private void generateRuleHeader(PDPageContentStream contentStream, String ruleKey, Long totalCount, String severity,
                                  boolean isHotSpot) throws SonarQubeException {
    SonarRule rule = sonarQubeRuleManager.getSonarRule(ruleKey);

    String ruleTypeIcon = isHotSpot ? "SECURITY_HOTSPOT" : this.getTypeIconByRuleKeyAndIssueTypes(ruleKey, issueTypes);

    // Outside the hotspot section, hotspot rules are shown as vulnerabilities.
    if (!isHotSpot && (HOTSPOT.equalsIgnoreCase(rule.getType()) || "SECURITY_HOTSPOT".equalsIgnoreCase(rule.getType()))) {
      ruleTypeIcon = "VULNERABILITY";
    }

    LOGGER.debug("Generating rule header for: {}", ruleKey);

    PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16,  StringUtils.abbreviate(ruleKey.substring(ruleKey.indexOf(':') + 1), 40), 515, 802);
    drawRuleHeaderText(contentStream, ruleTypeIcon);
    PdfUtils.drawIcon(contentStream, iconSeverityMap.get(severity), 26, 685, 20, 20);

    String name = rule.getName();
    try {
      // Names over 70 characters are split at the first space at or after index 50, and the rest
      // goes on a second line cut to 60 characters. For a 90-character name whose first such space
      // is at index 56, characters 0–55 go on the first line and the trimmed remainder on the
      // second. If there is no space from index 50 on, a single line cut to 60 characters is
      // drawn.
      if (name.length() > 70) {
        int endLine1 = name.indexOf(' ', 50);
        if (endLine1 != -1) {
          String endOfLine1 = name.substring(0, endLine1);
          String endOfLine2 = name.substring(endLine1);

          PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12, endOfLine1.trim(), 53, 687);
          PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12, StringUtils.abbreviate(endOfLine2.trim(), 60), 53, 671);
        } else {
          PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12, StringUtils.abbreviate(name, 60), 53, 687);
        }
      } else {
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12, name, 53, 687);
      }
    } catch (StringIndexOutOfBoundsException sioobe) {
      LOGGER.warn("Error processing rule {} name in header: {}", rule.getKey(), name);
      LOGGER.warn("Error message: {}", sioobe.getMessage());
    }

    PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 10, rule.getLangName(), 454, 702);
    // The total goes through the locale number format from FormatUtils, as do all counts drawn on
    // the breakdown pages.
    PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 12, FormatUtils.getNumber(userLocale).format(totalCount), 529, 702);

    PdfUtils.drawIcon(contentStream, iconIssueTypeMap.get(ruleTypeIcon), 485, 685, 20, 20);

    // Jsoup parses the HTML rule description, and text() keeps only its visible text, dropping
    // tags and decoding entities, so the PDF receives plain prose.
    String desc = Jsoup.parse(rule.getHtmlDesc()).text();

    try {
      PdfUtils.drawTextBlock(contentStream, fonts.getRegularFont(), 9, desc, 53, 655, 4, 120);
    } catch (StringIndexOutOfBoundsException sioobe) {
      LOGGER.warn("Error processing rule {} description in header: {}", rule.getKey(), desc);
      LOGGER.warn("Error message: {}", sioobe.getMessage());
    }

    // Try to extract the tags

    StringBuilder firstRow = new StringBuilder();

    // System tags come first, then user tags, all in one row separated by four spaces. The tag
    // icon and row are drawn only when there is at least one tag.
    for (String s : rule.getSysTags()) {
      firstRow.append(s).append("    ");
    }
    for (String s : rule.getTags()) {
      firstRow.append(s).append("    ");
    }

    if (firstRow.length() > 0) {
      PdfUtils.drawIcon(contentStream, iconTags, 31, 602, 12, 12);
      PdfUtils.drawText(contentStream, fonts.getBoldFont(), 9, firstRow.toString(), 53, 605);
    }

  }

  /**
   * Draws the top issues by rule: up to 36 rows, one per rule, each with severity icon, name with
   * language, type icon and count. Before drawing, it removes from totalIssues every rule that
   * appears in none of the five severity maps. This changes the shared field, so later readers see
   * the pruned map.
   */
  private void generateIssuesByRuleSection(PDPageContentStream contentStream) throws IOException, SonarQubeException {
    PdfUtils.drawText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.topissues.title"), 53, 690);

    contentStream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.generateLabelsBreakdown(contentStream, fonts, messages);

    // Keys are copied to an array first so that removing from the map inside the loop does not
    // break the iteration.
    for (String key : totalIssues.keySet().toArray(new String[0])) {
      if ("none".equals(getActiveSeverityForIssue(key))) {
        LOGGER.debug("Removing security hotspot {} because it is not an issue yet!", key);
        totalIssues.remove(key);
      }
    }

    // Keys and values are snapshotted after pruning. Pairing them by index relies on keySet and
    // values iterating the same map in the same order, so that index i pairs a rule with its
    // count.
    String[] keys = totalIssues.keySet().toArray(new String[0]);

    Long[] values = totalIssues.values().toArray(new Long[0]);

    // Rows are 14 points apart from y = 650 downward, so row 3 sits at 608. At row 36 the ellipsis
    // replaces any further rows.
    int offset = 14;
    for (int i = 0; i < totalIssues.size(); i++) {
      if (i == 36) {
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, ELLIPSIS_TEXT, 85, 645 - i * offset);
        break;
      }

      String key = keys[i];
      Long value = values[i];
      SonarRule sonarRule = sonarQubeRuleManager.getSonarRule(key);
      String severity = getActiveSeverityForIssue(key);
      
      // A rule with issues in more than one severity gets the "multiple" icon instead of its
      // highest severity.
      if (hasMultipleSeverities(key)) {
        severity = "multiple";
      }
      PdfUtils.drawIcon(contentStream, iconSeverityMap.get(severity), 64, 649 - i * offset, 8, 8);
      String languageName = sonarRule.getLangName();
      String titleLine = StringUtils.abbreviate(sonarRule.getName(), 95) + " (" + languageName + ") ";
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, titleLine, 85, 650 - i * offset);

      String type = this.getTypeIconByRuleKeyAndIssueTypes(key, issueTypes);

      // Hotspot rules listed among issues are shown with the vulnerability icon, matching the rule
      // headers.
      if (HOTSPOT.equalsIgnoreCase(sonarRule.getType()) || "SECURITY_HOTSPOT".equalsIgnoreCase(sonarRule.getType())) {
        type = "VULNERABILITY";
      }

      PdfUtils.drawIcon(contentStream, iconIssueTypeMap.get(type), 466, 648 - i * offset, 10, 10);
      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 8, FormatUtils.getNumber(userLocale).format(value), 530, 661 - i * offset);

    }

    // An empty map after pruning means there are no issues to list, so a green notice takes the
    // table's place.
    if (totalIssues.isEmpty()) {
      contentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 14, messages.getString("reporting.pdf.breakdown.noissues"), 297, 571);
    }

  }

  /**
   * Generates chart section for activity drawing it at Report.
   * @param contentStream PDPageContentStream for drawing into it charts.
   *
   * @throws IOException In case we have an exception writing or loading data.
   * @throws SonarQubeException In case we cannot extract data or connect to SonarQube instance.
   */
  private void generateActivitySection(PDPageContentStream contentStream) throws IOException, SonarQubeException {
    // All eight charts are built, each from its own history request, even when the coverage pair
    // is not drawn.
    BufferedImage dupsImage = generateActivityChartForDuplications();
    BufferedImage dupsLinesDensity = generateActivityChartForMetric("duplicated_lines_density");
    BufferedImage coverageImage = generateActivityChartForCoverage();
    BufferedImage coverageLinesDensity = generateActivityChartForMetric("coverage");
    BufferedImage bugsImage = generateActivityChartForMetric("bugs");
    BufferedImage vulnerabilitiesImage = generateActivityChartForMetric("vulnerabilities");
    BufferedImage hotspotsImage = generateActivityChartForMetric("security_hotspots");
    BufferedImage codeSmellsImage = generateActivityChartForMetric("code_smells");

    
    // Charts are laid out in two columns, at x 40 and 310, and four rows, from y 580 down to 130.
    // Each is rendered at 1250×625 pixels and drawn scaled to 250×125 points.
    PdfUtils.drawImage(document, contentStream, bugsImage, 40, 580, 250, 125);
    PdfUtils.drawImage(document, contentStream, vulnerabilitiesImage, 310, 580, 250, 125);
    PdfUtils.drawImage(document, contentStream, codeSmellsImage, 40, 430, 250, 125);
    PdfUtils.drawImage(document, contentStream, hotspotsImage, 310, 430, 250, 125);

    // The coverage row is left empty when the coverage section is disabled.
    if (!coverageSectionDisabled) {
      PdfUtils.drawImage(document, contentStream, coverageImage, 40, 130, 250, 125);
      PdfUtils.drawImage(document, contentStream, coverageLinesDensity, 310, 130, 250, 125);
    }
    
    PdfUtils.drawImage(document, contentStream, dupsImage, 40, 280, 250, 125);
    PdfUtils.drawImage(document, contentStream, dupsLinesDensity, 310, 280, 250, 125);

    PdfUtils.drawRectangle(contentStream, 25, 45, 540, 60, Color.WHITE);

  }

  /**
   * Builds a one-series area chart of a metric's history, titled from the
   * "odt.metric.<metric>.name" message.
   */
  private BufferedImage generateActivityChartForMetric(String metric) throws SonarQubeException {
    LOGGER.debug("Generating evolution section for {}...", metric);
    ChartSeries series = generateChartSeriesForMetric(metric);
    String title = messages.getString("odt.metric." + metric + ".name");
    LOGGER.debug("... chart series dates size:  {}", series.getDates().size());
    LOGGER.debug("... chart series values size: {}", series.getValues().size());
    return ChartUtils.createAreaChart(1250, 625, Arrays.asList(series), fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), title, userLocale);
  }

  /**
   * Plots lines to cover against covered lines, where covered = lines_to_cover − uncovered_lines,
   * point by point; for example, 200 to cover with 50 uncovered gives 150. It pairs the two
   * histories by index and uses the dates of the first, so both series must line up. A shorter
   * uncovered series would throw IndexOutOfBoundsException.
   */
  private BufferedImage generateActivityChartForCoverage() throws SonarQubeException {
    LOGGER.debug("Generating evolution section for coverage (lines to cover vs covered lines)");
    ChartSeries linesToCoverSeries = generateChartSeriesForMetric("lines_to_cover");
    ChartSeries uncoveredLinesSeries = generateChartSeriesForMetric("uncovered_lines");

    List<Number> coveredLinesValues = new ArrayList<>();
    for (int i = 0; i < linesToCoverSeries.getValues().size(); i++) {
        Number linesToCover = (Number) linesToCoverSeries.getValues().get(i);
        Number notCoveredLines = (Number) uncoveredLinesSeries.getValues().get(i);
        coveredLinesValues.add(linesToCover.longValue() - notCoveredLines.longValue());
    }

    ChartSeries coveredLinesSeries = new ChartSeries("covered_lines", linesToCoverSeries.getDates(), coveredLinesValues,
        ChartUtils.LINE_COLOR_GREEN, ChartUtils.FILL_COLOR_GREEN);
    String title = messages.getString("reporting.chart.coverage");
    return ChartUtils.createAreaChart(1250, 625, Arrays.asList(linesToCoverSeries, coveredLinesSeries), fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), title, userLocale);
  }


  /**
   * Overlays duplicated lines on lines of code, recoloured red so they stand apart from the
   * default blue series.
   */
  private BufferedImage generateActivityChartForDuplications() throws SonarQubeException {
    LOGGER.debug("Generating evolution section for duplications (lines of code vs duplicated lines)");
    ChartSeries loc = generateChartSeriesForMetric("ncloc");
    ChartSeries duplicated = generateChartSeriesForMetric("duplicated_lines");
    duplicated.setLineColor(ChartUtils.LINE_COLOR_RED);
    duplicated.setFillColor(ChartUtils.FILL_COLOR_RED);
    String title = messages.getString("reporting.chart.duplications");
    return ChartUtils.createAreaChart(1250, 625, Arrays.asList(loc, duplicated), fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), title, userLocale);
  }

  /**
   * Reads the full history of one metric and turns it into parallel lists of dates and numbers. A
   * point with no value plots as 0. A point whose date or value fails to parse is logged and
   * skipped entirely, so the two lists keep the same length. Ratio metrics are parsed with the
   * English NumberFormat, and the rest with FormatUtils.getNumber(Locale.ENGLISH).
   */
  private ChartSeries generateChartSeriesForMetric(String metric) throws SonarQubeException {
    List<SonarQubeHistoryMetricValue> values = sonarQubeMeasureManager
        .getHistoryMeasures(this.sonarQubeProject.getKey(), this.branch, Arrays.asList(metric), "")
        .getHistoryMetricMapValues().get(metric);
    List<Date> dates = new ArrayList<>();
    List<Number> parsedValues = new ArrayList<>();
    
    for (SonarQubeHistoryMetricValue value : values) {
      try {
        LOGGER.debug("ORIGINAL (Date, Value) : ({},{})", value.getDate(), value.getValue());
        // History dates arrive as offset date-time strings; parseOffsetDateTime converts them to a
        // Date for the chart axis.
        Date date = Date.from(DateUtils.parseOffsetDateTime(value.getDate()).toInstant());
        Number parsedNumber = 0;
        if (ParamsUtils.hasValue(value.getValue())) {
          if ("coverage".equals(metric) || "duplicated_lines_density".equals(metric) || "sqale_debt_ratio".equals(metric)) {
            parsedNumber = NumberFormat.getInstance(Locale.ENGLISH).parse(value.getValue());              
          } else {
            parsedNumber = FormatUtils.getNumber(Locale.ENGLISH).parse(value.getValue());              
          }
        }
        dates.add(date);
        parsedValues.add(parsedNumber);
        LOGGER.debug("PARSED   (Date, Value) : ({},{})", date, parsedNumber);
      } catch (Exception e) {
        LOGGER.warn("Error parsing value to generate activity graph point ({},{}) : {}", value.getDate(), value.getValue(), e.getMessage());
      }
    }
    return new ChartSeries(metric, dates, parsedValues, ChartUtils.LINE_COLOR_BLUE, ChartUtils.FILL_COLOR_BLUE);
  }

  /**
   * Picks the type icon for an issue rule: the first of BUG, VULNERABILITY and CODE_SMELL that is
   * both requested and holds the rule in the issue breakdown. If none matches, it returns an empty
   * string, which has no entry in iconIssueTypeMap.
   */
  protected String getTypeIconByRuleKeyAndIssueTypes(String ruleKey, SonarQubeIssueType[] issueT) {
    List<SonarQubeIssueType> issueTypes = getIssueTypeList(issueT);

    if (issueTypes.contains(SonarQubeIssueType.BUG) && ReportUtils.isBugRule(sonarQubeIssuesBreakdown, ruleKey)) {
      return "BUG"; 
    } 
    if (issueTypes.contains(SonarQubeIssueType.VULNERABILITY) && ReportUtils.isVulnerabilityRule(sonarQubeIssuesBreakdown, ruleKey)) {
      return "VULNERABILITY";
    }
    if (issueTypes.contains(SonarQubeIssueType.CODE_SMELL) && ReportUtils.isCodeSmellRule(sonarQubeIssuesBreakdown, ruleKey)) {
      return "CODE_SMELL";
    }

    return "";
  }

  /**
   * Resolves the requested issue types. An empty array means every type, or no type at all when
   * hotspots are in the report. An array containing ALL also means every type. Otherwise the array
   * is used as given.
   */
  protected List<SonarQubeIssueType> getIssueTypeList(SonarQubeIssueType[] issueT) {
    List<SonarQubeIssueType> list = Arrays.asList(issueT);
    if (issueT.length == 0) {
      return addHotspotsToReport ? new ArrayList<>() : ParamUtils.ALL_SONARQUBE_ISSUE_TYPES_LIST;
    }
    if (list.contains(SonarQubeIssueType.ALL)) {
      return ParamUtils.ALL_SONARQUBE_ISSUE_TYPES_LIST;
    }
    return list;
  }

  /**
   * Draws the top hotspots by rule from the TO_REVIEW counts, laid out like the top-issues list:
   * 14-point rows, at most 36, then an ellipsis. The type icon comes straight from the rule type,
   * so it relies on the HOTSPOT and SECURITY_HOTSPOT entries of iconIssueTypeMap. The "multiple"
   * check looks at the issue severity maps.
   */
  private void generateHotspotByRuleSection(PDPageContentStream contentStream) throws IOException, SonarQubeException {
    PdfUtils.drawText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.tophotspots.title"), 53, 690);

    String[] keys = totalHotpots.keySet().toArray(new String[0]);
    Long[] values = totalHotpots.values().toArray(new Long[0]);
    
    int offset = 14;
    for (int i = 0; i < totalHotpots.size(); i++) {
      if (i == 36) {
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, ELLIPSIS_TEXT, 85, 645 - i * offset);
        break;
      }

      String key = keys[i];
      Long value = values[i];
      SonarRule sonarRule = sonarQubeRuleManager.getSonarRule(key);
      String severity = getActiveSeverityForHotSpot(key);
      if (hasMultipleSeverities(key)) {
        severity = "multiple";
      }
      PdfUtils.drawIcon(contentStream, iconSeverityMap.get(severity), 64, 649 - i * offset, 8, 8);
      String languageName = sonarRule.getLangName();
      String titleLine = StringUtils.abbreviate(sonarRule.getName(), 95) + " (" + languageName + ") ";
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, titleLine, 85, 650 - i * offset);

      String type = sonarRule.getType();
      PdfUtils.drawIcon(contentStream, iconIssueTypeMap.get(type), 466, 648 - i * offset, 10, 10);
      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 8, FormatUtils.getNumber(userLocale).format(value), 530, 661 - i * offset);

    }

    if (totalHotpots.isEmpty()) {
      contentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 14, messages.getString("reporting.pdf.breakdown.nohotspots"), 297, 571);
    }

  }

  /**
   * Lists rules by severity from blocker down, with 36 rows shared among the five groups. Each
   * group starts on the row after the previous group and gets the rows left over. With 30 blocker
   * and 10 critical rules, critical starts at row 30 with a budget of 6, draws 6 rows and then the
   * ellipsis at row 36. Major then gets a negative budget and draws nothing.
   */
  private void generateIssuesBySeveritySection(PDPageContentStream contentStream) throws IOException, SonarQubeException {
    PdfUtils.drawText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.issuesbyseverity.title"), 53, 690);
    PdfUtils.generateLabelsBreakdown(contentStream, fonts, messages);

    int offset = 14;
    int maxIssues = 36;
    int currentIndex = 0;

    drawRules(contentStream, offset, maxIssues, currentIndex, blockerIssues, "BLOCKER");
    currentIndex += blockerIssues.size();

    drawRules(contentStream, offset, maxIssues - currentIndex, currentIndex, criticalIssues, "CRITICAL");
    currentIndex += criticalIssues.size();

    drawRules(contentStream, offset, maxIssues - currentIndex, currentIndex, majorIssues, "MAJOR");
    currentIndex += majorIssues.size();

    drawRules(contentStream, offset, maxIssues - currentIndex, currentIndex, minorIssues, "MINOR");
    currentIndex += minorIssues.size();

    drawRules(contentStream, offset, maxIssues - currentIndex, currentIndex, infoIssues, "INFO");
    currentIndex += infoIssues.size();

    // currentIndex ends as the total number of rules across all severities, whether drawn or not,
    // so zero means there are none at all.
    if (currentIndex == 0) {
      contentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 14, messages.getString("reporting.pdf.breakdown.noissues"), 297, 571);
    }
  }

  /**
   * Draws up to maxIssues issues of one rule under the list header, two lines each, offset points
   * apart from y = 540 downward. Component keys are cut after their last colon, so
   * "proj:src/Main.java" shows as "src/Main.java". Paths longer than 110 characters keep their
   * last 110 characters behind "...". A line number of 0 means the issue has no line, so no "L"
   * label is drawn.
   */
  private void drawSummaryIssuesInRuleBody(PDPageContentStream contentStream, int offset, int maxIssues, List<Issues.Issue> issues) throws IOException {

    contentStream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(contentStream, fonts.getBoldFont(), 9, messages.getString("reporting.pdf.breakdown.issues.header"), 53, 561);
    contentStream.setNonStrokingColor(Color.BLACK);

    for (int i = 0; i < issues.size(); i++) {

      if (i == maxIssues) {
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, ELLIPSIS_TEXT, 53, 550 - i * offset);
        break;
      }

      Issues.Issue issue = issues.get(i);

      String titleLine = StringUtils.abbreviate(issue.getMessage(), 110);
      String componentText = issue.getComponent();
      componentText = componentText.substring(componentText.lastIndexOf(':') + 1);

      if (componentText.length() > 110) {
        componentText = "..." + componentText.substring(componentText.length() - 110);
      }

      PdfUtils.drawIcon(contentStream, iconResource, 40, 538 - i * offset, 8, 8);
      PdfUtils.drawText(contentStream, fonts.getLightFont(), 8, componentText, 53, 540 - i * offset);
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, titleLine, 53, 530 - i * offset);

      if (issue.getLine() != 0) {
        PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 8, "L" + issue.getLine(), 530, 551 - i * offset);
      }
    }

  }

  /**
   * Hotspot twin of drawSummaryIssuesInRuleBody. The path comes from the hotspot's component when
   * it has one, and from its project otherwise.
   */
  private void drawSummaryHostpostsInRuleBody(PDPageContentStream contentStream, int offset, int maxHotspotsInRuleBody,
                                              List<ShowWsResponse> totalHotspotsByRule) throws IOException {

    contentStream.setNonStrokingColor(Color.decode("#807D78"));
    PdfUtils.drawText(contentStream, fonts.getBoldFont(), 9, messages.getString("reporting.pdf.breakdown.issues.header"), 53, 561);
    contentStream.setNonStrokingColor(Color.BLACK);

    for (int i = 0; i < totalHotspotsByRule.size(); i++) {

      if (i == maxHotspotsInRuleBody) {
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, ELLIPSIS_TEXT, 53, 550 - i * offset);
        break;
      }

      Hotspots.ShowWsResponse hotspot = totalHotspotsByRule.get(i);
      String titleLine = StringUtils.abbreviate(hotspot.getMessage(), 110);
      String componentText = hotspot.hasComponent() ? hotspot.getComponent().getPath() : hotspot.getProject().getPath();
      componentText = componentText.substring(componentText.lastIndexOf(':') + 1);

      if (componentText.length() > 110) {
        componentText = "..." + componentText.substring(componentText.length() - 110);
      }

      PdfUtils.drawIcon(contentStream, iconResource, 40, 538 - i * offset, 8, 8);
      PdfUtils.drawText(contentStream, fonts.getLightFont(), 8, componentText, 53, 540 - i * offset);
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, titleLine, 53, 530 - i * offset);

      if (hotspot.getLine() != 0) {
        PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 8, "L" + hotspot.getLine(), 530, 551 - i * offset);
      }
    }

  }

  /**
   * Body of a rule's first page in the full report: the first MAX_ISSUES_IN_RULE_BODY issues, with
   * no ellipsis, because the rest go on continuation pages that start at that index.
   */
  private void drawIssuesInRuleBody(PDPageContentStream contentStream, int offset, List<Issues.Issue> issues) {

    for (int i = 0; i < issues.size(); i++) {

      if (i == ReportEngine.MAX_ISSUES_IN_RULE_BODY) {
        break;
      }

      Issues.Issue issue = issues.get(i);

      String titleLine = StringUtils.abbreviate(issue.getMessage(), 110);
      String componentText = issue.getComponent();
      componentText = componentText.substring(componentText.lastIndexOf(':') + 1);

      if (componentText.length() > 110) {
        componentText = "..." + componentText.substring(componentText.length() - 110);
      }

      PdfUtils.drawIcon(contentStream, iconResource, 40, 538 - i * offset, 8, 8);
      PdfUtils.drawText(contentStream, fonts.getLightFont(), 8, componentText, 53, 540 - i * offset);
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, titleLine, 53, 530 - i * offset);

      if (issue.getLine() != 0) {
        PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 8, "L" + issue.getLine(), 530, 551 - i * offset);
      }
    }

  }

  /**
   * Hotspot version of drawIssuesInRuleBody, with the same component-or-project path fallback as
   * the summary hotspot body.
   */
  private void drawHotspotsInRuleBody(PDPageContentStream contentStream, int offset, List<ShowWsResponse> hotspots) {

    for (int i = 0; i < hotspots.size(); i++) {
      if (i == ReportEngine.MAX_ISSUES_IN_RULE_BODY) {
        break;
      }

      ShowWsResponse hotspot = hotspots.get(i);

      String titleLine = StringUtils.abbreviate(hotspot.getMessage(), 110);
      String componentText = hotspot.hasComponent() ? hotspot.getComponent().getPath() : hotspot.getProject().getPath();

      componentText = componentText.substring(componentText.lastIndexOf(':') + 1);

      if (componentText.length() > 110) {
        componentText = "..." + componentText.substring(componentText.length() - 110);
      }

      PdfUtils.drawIcon(contentStream, iconResource, 40, 538 - i * offset, 8, 8);
      PdfUtils.drawText(contentStream, fonts.getLightFont(), 8, componentText, 53, 540 - i * offset);
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, titleLine, 53, 530 - i * offset);

      if (hotspot.getLine() != 0) {
        PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 8, "L" + hotspot.getLine(), 530, 551 - i * offset);
      }
    }

  }

  /**
   * Body of a continuation page: draws indexes firstIndex through firstIndex + 20, stopping early
   * at the end of the list. Each row is placed by its position on the page, i − firstIndex, from y
   * = 687 downward; continuation pages have no rule header above the list.
   */
  private void drawIssuesInFullPage(PDPageContentStream contentStream, int offset, List<Issues.Issue> issues, int firstIndex) {

    for (int i = firstIndex; i < issues.size(); i++) {

      if (i == (ReportEngine.MAX_ISSUES_IN_FULL_PAGE + firstIndex)) {
        break;
      }

      Issues.Issue issue = issues.get(i);

      String titleLine = StringUtils.abbreviate(issue.getMessage(), 110);
      String componentText = issue.getComponent();
      componentText = componentText.substring(componentText.lastIndexOf(':') + 1);

      if (componentText.length() > 110) {
        componentText = "..." + componentText.substring(componentText.length() - 110);
      }

      PdfUtils.drawIcon(contentStream, iconResource, 40, 685 - (i - firstIndex) * offset, 8, 8);
      PdfUtils.drawText(contentStream, fonts.getLightFont(), 8, componentText, 53, 687 - (i - firstIndex) * offset);
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, titleLine, 53, 677 - (i - firstIndex) * offset);

      if (issue.getLine() != 0) {
        PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 8, "L" + issue.getLine(), 530, 698 - (i - firstIndex) * offset);
      }
    }

  }

  /**
   * Hotspot version of drawIssuesInFullPage, with the component-or-project path fallback.
   */
  private void drawHotspotsInFullPage(PDPageContentStream contentStream, int offset, List<ShowWsResponse> hotspots, int firstIndex) {

    for (int i = firstIndex; i < hotspots.size(); i++) {

      if (i == (ReportEngine.MAX_ISSUES_IN_FULL_PAGE + firstIndex)) {
        break;
      }

      ShowWsResponse hotspot = hotspots.get(i);

      String titleLine = StringUtils.abbreviate(hotspot.getMessage(), 110);
      String componentText = hotspot.hasComponent() ? hotspot.getComponent().getPath() : hotspot.getProject().getPath();
      componentText = componentText.substring(componentText.lastIndexOf(':') + 1);

      if (componentText.length() > 110) {
        componentText = "..." + componentText.substring(componentText.length() - 110);
      }

      PdfUtils.drawIcon(contentStream, iconResource, 40, 685 - (i - firstIndex) * offset, 8, 8);
      PdfUtils.drawText(contentStream, fonts.getLightFont(), 8, componentText, 53, 687 - (i - firstIndex) * offset);
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, titleLine, 53, 677 - (i - firstIndex) * offset);

      if (hotspot.getLine() != 0) {
        PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 8, "L" + hotspot.getLine(), 530, 698 - (i - firstIndex) * offset);
      }
    }

  }

  /**
   * Draws one severity group of the by-severity list. maxIssues is the group's remaining row
   * budget and currentIndex the first row it may use; row i sits at 650 − (i + currentIndex) ×
   * offset. Reaching the budget draws the ellipsis on that row and stops. The second check stops
   * at once when the budget is already negative.
   */
  private void drawRules(PDPageContentStream contentStream, int offset, int maxIssues, int currentIndex, Map<String, Long> issues,
                         String severity) throws SonarQubeException {
    String[] keys = issues.keySet().toArray(new String[0]);
    Long[] values = issues.values().toArray(new Long[0]);
    int i;
    for (i = 0; i < issues.size(); i++) {
      if (i == maxIssues) {
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, ELLIPSIS_TEXT, 85, 650 - (i + currentIndex) * offset);
        break;
      }
      if (i > maxIssues) {
        break;
      }

      String key = keys[i];
      Long value = values[i];
      SonarRule sonarRule = this.sonarQubeRuleManager.getSonarRule(key);
      PdfUtils.drawIcon(contentStream, iconSeverityMap.get(severity), 64, 649 - (i + currentIndex) * offset, 8, 8);
      String languageName = sonarRule.getLangName();
      String titleLine = StringUtils.abbreviate(sonarRule.getName(), 95) + " (" + languageName + ") ";
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, titleLine, 85, 650 - (i + currentIndex) * offset);
      String type = this.getTypeIconByRuleKeyAndIssueTypes(key, issueTypes);
      if (HOTSPOT.equalsIgnoreCase(sonarRule.getType()) || "SECURITY_HOTSPOT".equalsIgnoreCase(sonarRule.getType())) {
        type = "VULNERABILITY";
      }
      PdfUtils.drawIcon(contentStream, iconIssueTypeMap.get(type), 466, 648 - (i + currentIndex) * offset, 10, 10);
      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 8, FormatUtils.getNumber(userLocale).format(value), 530,
          661 - (i + currentIndex) * offset);
    }
  }

  /**
   * Fills the header band of the summary page. Message keys get the qualifier name appended, so
   * projects, applications and portfolios each have their own labels. Applications show their
   * project count and quality gate; portfolios show their project count and releasability rating,
   * with no analysis date; plain projects show their quality gate. The size rating defaults to "A"
   * and lines of code to "0" when missing.
   */
  private void generateHeader(PDPageContentStream contentStream, SonarQubeProject sonarQubeProject, Map<String, String> measures, String branch,
                              Fonts fonts) throws IOException {
    LOGGER.trace("Generating header...");
    String name = sonarQubeProject.getName();
    String analysisDate = sonarQubeProject.getLastAnalysis();
    String sizeRating = measures.getOrDefault("size_rating", "A");
    String loc = measures.getOrDefault("ncloc", "0");

    String projectNameText = messages.getString("reporting.pdf.executive.report.project.name.label." + sonarQubeProject.getSonarQubeQualifier().toString());
    String numberOfProjectsText = messages.getString("reporting.pdf.executive.report.number.projects.label." + sonarQubeProject.getSonarQubeQualifier().toString());
    String versionProjectText = messages.getString("reporting.pdf.report.project.version.label." + sonarQubeProject.getSonarQubeQualifier().toString());

    if (SonarQubeQualifier.APPLICATION.equals(sonarQubeProject.getSonarQubeQualifier())) {
      // get projects for project
      contentStream.setNonStrokingColor(Color.decode("#807D78"));
      PdfUtils.drawText(contentStream, fonts.getBoldFont(), 7, numberOfProjectsText, 314, 722);
      contentStream.setNonStrokingColor(Color.BLACK);
      PdfUtils.drawText(contentStream, fonts.getBoldFont(), 24,
          Integer.toString(((SonarQubeApplication) sonarQubeProject).getProjects().size()), 314, 698);

      printQualityGate(contentStream, sonarQubeProject, fonts);

      PdfUtils.writeLabel(contentStream, fonts, 7, messages.getString(QUALITY_GATE_LABEL_I18N_KEY), 490, 721);
      PdfUtils.writeLabel(contentStream, fonts, 7, messages.getString("reporting.pdf.report.project.date.label"), 490, 755);
    } else if (SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier())) {
      contentStream.setNonStrokingColor(Color.decode("#807D78"));
      PdfUtils.drawText(contentStream, fonts.getBoldFont(), 7, numberOfProjectsText, 314, 722);
      contentStream.setNonStrokingColor(Color.BLACK);
      PdfUtils.drawText(contentStream, fonts.getBoldFont(), 24,
              Integer.toString(((SonarQubePortfolio) sonarQubeProject).getSonarQubeProjectList().size()), 314, 698);

      int x = 500;
      if (userLocale.getLanguage().equals("es")) {
        x += 10;
      }
      PdfUtils.drawRatingCircle(contentStream, x, 725, 25, ((SonarQubePortfolio) sonarQubeProject).getReleasabilityRating(), fonts.getLightFont());

      PdfUtils.writeLabel(contentStream, fonts, 7, messages.getString(QUALITY_GATE_LABEL_I18N_KEY), 480, 755);
      analysisDate = "";
    } else {
      //For PROJECTS.
      printQualityGate(contentStream, sonarQubeProject, fonts);
      PdfUtils.writeLabel(contentStream, fonts, 7, messages.getString(QUALITY_GATE_LABEL_I18N_KEY), 490, 721);
      PdfUtils.writeLabel(contentStream, fonts, 7, messages.getString("reporting.pdf.report.project.date.label"), 490, 755);
    }

    PdfUtils.writeProjectNameLabel(contentStream, fonts, projectNameText);
    PdfUtils.writeProjectVersionLabel(sonarQubeProject, fonts, versionProjectText, contentStream, 314, 721);
    PdfUtils.writeProjectVersionInfo(sonarQubeProject, fonts, contentStream, 8, 314, 709);

    

    PdfUtils.writeLabel(contentStream, fonts, 7, messages.getString("reporting.pdf.report.project.size-rating.label"), 53, 721);
    PdfUtils.writeLabel(contentStream, fonts, 7, messages.getString("reporting.pdf.report.project.ncloc.label"), 135, 721);

    PdfUtils.drawProjectNameText(contentStream, document, fonts.getRegularFont(), 8,
        StringUtils.abbreviate(name, ReportConstants.MAX_PROJECT_NAME_LENGTH), 53, 742);
    PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, analysisDate, 490, 742);

    String sizeBranch = branch;
    // With no branch parameter, the project's main branch name is shown.
    if (branch == null) {
      sizeBranch = sonarQubeProject.getMainBranch().getName();
    } 
    
    // Pull request reports show the PR label and id instead of the branch. The pull request icon
    // is read from the classpath and embedded on every call.
    if (ParamUtils.hasValue(pullRequest)) {
      PdfUtils.drawIcon(contentStream, PdfUtils.generatePDImage(document, ImageIO.read(ReportEngine.class.getResource("/static/images/icon-pull-request.png")),
              "icon-pull-request"), 300, 738, 12, 12);
      PdfUtils.writeLabel(contentStream, fonts, 7, "PR", 314, 755);
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, StringUtils.abbreviate(pullRequest, ReportConstants.MAX_BRANCH_NAME_LENGTH), 314, 742);
    } else {
      PdfUtils.writeLabel(contentStream, fonts, 7, messages.getString("reporting.pdf.report.project.branch.label"), 314, 755);
      PdfUtils.drawIcon(contentStream, iconBranch, 302, 738, 12, 12);
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, StringUtils.abbreviate(sizeBranch, ReportConstants.MAX_BRANCH_NAME_LENGTH), 314, 742);
    }

    PdfUtils.drawSizeRatingCircle(contentStream, 69, 705, 12);

    contentStream.setNonStrokingColor(Color.WHITE);
    PdfUtils.drawCenterText(contentStream, fonts.getLightFont(), 12, sizeRating, 69, 717);
    contentStream.setNonStrokingColor(Color.BLACK);

    PdfUtils.drawText(contentStream, fonts.getBoldFont(), 24, loc, 135, 698);

    LOGGER.trace("Header Done!");

  }

  /**
   * Maps the gate status to text and a rating letter. OK gives "PASSED" with rating A, NONE gives
   * no text and an empty rating, and anything else gives " FAILED" with E. getQualityGate must
   * return a non-null value here.
   */
  private static void printQualityGate(PDPageContentStream contentStream, SonarQubeProject sonarQubeProject, Fonts fonts) throws IOException {
    String status = sonarQubeProject.getQualityGate().getStatus().name();
    String passed = " FAILED";
    String rating = "E";
    if ("OK".equals(status)) {
      passed = "PASSED";
      rating = "A";
    } else if ("NONE".equals(status)) {
      passed = "";
      rating = "";
    }
    // The same circle is drawn at 36 consecutive x positions, from 499 to 534, so the overlapping
    // circles form a rounded bar behind the status text.
    for (int i = 0; i < 36; i++) {
      PdfUtils.drawEmptyRatingCircle(contentStream, 499 + i, 705, 9, rating);
    }

    contentStream.setNonStrokingColor(Color.WHITE);
    PdfUtils.drawText(contentStream, fonts.getRegularFont(), 10, passed, 498, 702);

  }
  /**
   * Draws the reliability, security and maintainability ratings in the three columns at x 101, 295
   * and 486. A rating missing from the measures defaults to "A".
   */
  private void generateMainRatings(PDPageContentStream contentStream, Map<String, String> measures, Fonts fonts) throws IOException {
    LOGGER.debug("Generating main quality model section...");
    String reliability = measures.getOrDefault("reliability_rating", "A");
    String security = measures.getOrDefault("security_rating", "A");
    String maintainability = measures.getOrDefault("sqale_rating", "A");

    PdfUtils.drawRatingCircle(contentStream, 101, 612, 25, reliability, fonts.getLightFont());
    PdfUtils.drawRatingCircle(contentStream, 295, 612, 25, security, fonts.getLightFont());
    PdfUtils.drawRatingCircle(contentStream, 486, 612, 25, maintainability, fonts.getLightFont());
    LOGGER.debug("Done!");
  }

  /**
   * Draws the overall and new-code figures of the summary page from the measures map, in three
   * columns at x 101, 295 and 486. A missing overall count shows "0" and a missing new-code count
   * shows nothing. Several putIfAbsent calls write their defaults into the shared projectMeasures
   * map.
   */
  private void generateOverallSection(PDPageContentStream contentStream, Map<String, String> measures, Fonts fonts, Locale locale) throws IOException {
    PDFont boldFont = fonts.getBoldFont();
    PDFont lightFont = fonts.getLightFont();
    LOGGER.debug("Generating overall section...");
    LOGGER.debug("           ... drawing bugs ... {}", measures.get("bugs"));
    PdfUtils.drawCenterText(contentStream, boldFont, 24, measures.getOrDefault("bugs", "0"), 101, 570);
    LOGGER.debug("           ... drawing vulnerabilities ... {}", measures.get("vulnerabilities"));
    PdfUtils.drawCenterText(contentStream, boldFont, 24, measures.getOrDefault("vulnerabilities", "0"), 295, 570);
    LOGGER.debug("           ... drawing code smells ... {}", measures.get("code_smells"));
    PdfUtils.drawCenterText(contentStream, boldFont, 24, measures.getOrDefault("code_smells", "0"), 486, 570);
    LOGGER.debug("           ... drawing security hotspots ... {}", measures.get("security_hotspots"));
    PdfUtils.drawCenterText(contentStream, boldFont, 24, measures.getOrDefault("security_hotspots", "0"), 295, 525);
    LOGGER.debug("           ... drawing debt ratio ... {}", measures.get("sqale_debt_ratio"));
    PdfUtils.drawCenterText(contentStream, boldFont, 24, measures.getOrDefault("sqale_debt_ratio", "0") + "%", 486, 525);

    // Coverage is parsed with the user's locale, so "85,3" reads as 85.3 in a comma-decimal
    // locale. A parse failure is logged and only the circle is skipped; the percentage text is
    // still drawn.
    measures.putIfAbsent("coverage", "0");
    
    try {
      Double coverage = NumberFormat.getInstance(locale).parse(measures.get("coverage")).doubleValue();
      LOGGER.debug("           ... drawing coverage circle ... {}", coverage);
      if (!coverage.isNaN()) {
        PdfUtils.drawCoverage(contentStream, 295, 275, 25, 20, coverage);
      }
    } catch (ParseException pe) {
      LOGGER.error("Error parsing coverage: {}", measures.get("coverage"), pe);
    } catch (Exception e) {
      LOGGER.error("Error drawing coverage circle: {}", e.getMessage());
    }
    LOGGER.debug("           ... drawing coverage ... {}", measures.get("coverage"));
    PdfUtils.drawCenterText(contentStream, boldFont, 24, measures.getOrDefault("coverage", "0") + "%", 295, 255);
    measures.putIfAbsent("tests", "0");
    PdfUtils.drawCenterText(contentStream, boldFont, 18, measures.get("tests"), 295, 190);
    try {
      measures.putIfAbsent("duplicated_lines_density", "0");
      Double dup = NumberFormat.getInstance(locale).parse(measures.get("duplicated_lines_density")).doubleValue();
      LOGGER.debug("           ... drawing duplicated rating circle ... {}", dup);
      if (!dup.isNaN()) {
        PdfUtils.drawDuplicatedRatingCircle(contentStream, 486, 275, 25, dup);
      }
    } catch (ParseException pe) {
      LOGGER.error("Error parsing duplicated lines density: {}", measures.get("duplicated_lines_density"), pe);
    } catch (Exception e) {
      LOGGER.error("Error drawing duplicated rating circle: {}", e.getMessage());
    }
    LOGGER.debug("           ... drawing duplicated density ... {}", measures.get("duplicated_lines_density"));
    PdfUtils.drawCenterText(contentStream, boldFont, 24, measures.getOrDefault("duplicated_lines_density", "0") + "%", 486, 255);
    LOGGER.debug("           ... drawing duplicated blocks ... {}", measures.get("duplicated_blocks"));
    PdfUtils.drawCenterText(contentStream, boldFont, 18, measures.getOrDefault("duplicated_blocks", "0"), 486, 190);
    LOGGER.debug("           ... drawing new bugs ... {}", measures.get("new_bugs" + PERIOD_SUFFIX));
    // New-code counts default to empty text, so a missing period value leaves a blank spot rather
    // than showing 0.
    PdfUtils.drawCenterText(contentStream, boldFont, 18, measures.getOrDefault("new_bugs" + PERIOD_SUFFIX, ""), 101, 430);
    LOGGER.debug("           ... drawing new vulnerabilities ... {}", measures.get("new_vulnerabilities" + PERIOD_SUFFIX));
    PdfUtils.drawCenterText(contentStream, boldFont, 18, measures.getOrDefault("new_vulnerabilities" + PERIOD_SUFFIX, ""), 295, 430);
    LOGGER.debug("           ... drawing new code smells ... ");
    PdfUtils.drawCenterText(contentStream, boldFont, 18, measures.getOrDefault("new_code_smells" + PERIOD_SUFFIX, ""), 486, 430);
    LOGGER.debug("           ... drawing new hotspots ... ");
    PdfUtils.drawCenterText(contentStream, boldFont, 18, measures.getOrDefault("new_security_hotspots" + PERIOD_SUFFIX, ""), 295, 395);
    LOGGER.debug("           ... drawing new debt ratio ... ");
    measures.putIfAbsent("new_sqale_debt_ratio" + PERIOD_SUFFIX, "");
    PdfUtils.drawCenterText(contentStream, boldFont, 18, measures.get("new_sqale_debt_ratio" + PERIOD_SUFFIX), 486, 395);

    LOGGER.debug("           ... drawing new maintainability rating ... ");
    // A rating circle receives null when its new-code rating is missing, because no default is
    // filled in for ratings.
    PdfUtils.drawRatingCircle(contentStream, 486, 447, 12, measures.get("new_maintainability_rating" + PERIOD_SUFFIX), lightFont);
    LOGGER.debug("           ... drawing new reliability rating ... ");
    PdfUtils.drawRatingCircle(contentStream, 101, 447, 12, measures.get("new_reliability_rating" + PERIOD_SUFFIX), lightFont);
    LOGGER.debug("           ... drawing new security rating ... ");
    PdfUtils.drawRatingCircle(contentStream, 295, 447, 12, measures.get("new_security_rating" + PERIOD_SUFFIX), lightFont);

    LOGGER.debug("           ... drawing new coverage ... ");
    // New coverage and new duplication default to "0", while the other new-code values stay blank.
    measures.putIfAbsent("new_coverage" + PERIOD_SUFFIX, "0");
    LOGGER.debug("           ... drawing new duplication density ... ");
    measures.putIfAbsent("new_duplicated_lines_density" + PERIOD_SUFFIX, "0");
    PdfUtils.drawCenterText(contentStream, boldFont, 18, measures.get("new_coverage" + PERIOD_SUFFIX), 295, 146);
    PdfUtils.drawCenterText(contentStream, boldFont, 18, measures.get("new_duplicated_lines_density" + PERIOD_SUFFIX), 486, 146);

    // For anything other than a plain project, white boxes are painted over the debt-ratio and
    // new-code areas drawn above.
    if (!SonarQubeQualifier.PROJECT.equals(sonarQubeProject.getSonarQubeQualifier())) {
      PdfUtils.drawRectangle(contentStream, 430, 490, 120, 40, Color.WHITE);
      PdfUtils.drawRectangle(contentStream, 30, 350, 150, 140, Color.WHITE);
      PdfUtils.drawRectangle(contentStream, 215, 350, 150, 140, Color.WHITE);
      PdfUtils.drawRectangle(contentStream, 415, 350, 150, 140, Color.WHITE);
      PdfUtils.drawRectangle(contentStream, 220, 100, 150, 60, Color.WHITE);
      PdfUtils.drawRectangle(contentStream, 415, 100, 150, 60, Color.WHITE);

      contentStream.setNonStrokingColor(Color.BLACK);
    }
    LOGGER.debug("Overall Section generated!");
  }
  /**
   * Fills the severity grid of the summary page. Rows run from blocker at y 270 down to info at y
   * 150, 30 points apart, and the columns for bugs, vulnerabilities and code smells sit at x 68,
   * 112 and about 157. The blocker and critical rows use the bold font. Each count is read from a
   * per-type severity map and formatted for the locale.
   */
  private void generateIssuesBySeveritySection(PDPageContentStream contentStream, Locale locale, Fonts fonts) {
    LOGGER.debug("Generating issues by severity section...");
    Long blockerBugs = totalBugsBySeverity.get("BLOCKER");
    Long blockerVulnerabilities = totalVulnerabilitiesBySeverity.get("BLOCKER");
    Long blockerCodeSmells = totalCodeSmellsBySeverity.get("BLOCKER");

    PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(blockerBugs), 68, 270);
    PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(blockerVulnerabilities), 112, 270);
    PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(blockerCodeSmells), 158, 270);

    Long criticalBugs = totalBugsBySeverity.get("CRITICAL");
    Long criticalVulnerabilities = totalVulnerabilitiesBySeverity.get("CRITICAL");
    Long criticalCodeSmells = totalCodeSmellsBySeverity.get("CRITICAL");

    PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(criticalBugs), 68, 240);
    PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(criticalVulnerabilities), 112, 240);
    PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 10, FormatUtils.getNumber(locale).format(criticalCodeSmells), 157, 240);

    Long majorBugs = totalBugsBySeverity.get("MAJOR");
    Long majorVulnerabilities = totalVulnerabilitiesBySeverity.get("MAJOR");
    Long majorCodeSmells = totalCodeSmellsBySeverity.get("MAJOR");

    PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(majorBugs), 68, 210);
    PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(majorVulnerabilities), 112, 210);
    PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(majorCodeSmells), 157, 210);

    Long minorBugs = totalBugsBySeverity.get("MINOR");
    Long minorVulnerabilities = totalVulnerabilitiesBySeverity.get("MINOR");
    Long minorCodeSmells = totalCodeSmellsBySeverity.get("MINOR");

    PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(minorBugs), 68, 180);
    PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(minorVulnerabilities), 112, 180);
    PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(minorCodeSmells), 157, 180);

    Long infoBugs = totalBugsBySeverity.get("INFO");
    Long infoVulnerabilities = totalVulnerabilitiesBySeverity.get("INFO");
    Long infoCodeSmells = totalCodeSmellsBySeverity.get("INFO");

    PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(infoBugs), 68, 150);
    PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(infoVulnerabilities), 112, 150);
    PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 10, FormatUtils.getNumber(locale).format(infoCodeSmells), 157, 150);

    LOGGER.debug("Issues by severity section generated.");
  }

  /**
   * Centres the footer logo on the A4 page: 297 is about half of the page's 595-point width, so x
   * is 297 minus half the scaled width. A drawing failure is only logged.
   */
  private void generateFooter(PDPageContentStream contentStream, PDImageXObject pdImage, int scaledWidth, int scaledHeight) {
    try {
      contentStream.drawImage(pdImage, 297 - scaledWidth / 2f, 10, scaledWidth, scaledHeight);
    } catch (IOException e) {
      LOGGER.error("Unable to draw image in PDF", e);
    }
  }

  /**
   * The page number is centred near the bottom right corner, always in black.
   */
  private void generatePageNumber(PDPageContentStream contentStream, PDFont regularFont, int pageNum) throws IOException {
    contentStream.setNonStrokingColor(Color.BLACK);
    PdfUtils.drawCenterText(contentStream, regularFont, 10, Integer.toString(pageNum), 555, 33);
  }

  /**
   * Hides disabled summary sections by painting white boxes over them, so it has to run after
   * those sections are drawn. An I/O failure is logged, and the page then keeps the sections
   * visible.
   */
  private void disableSections(PDPageContentStream stream) {
    try {
      if (coverageSectionDisabled) {
        PdfUtils.drawRectangle(stream, 216, 62, 159, 264, Color.WHITE);
      }
      if (qualityGateSectionDisabled && SonarQubeQualifier.PORTFOLIO.name().equals(sonarQubeProject.getSonarQubeQualifier().name())) {
        // In portfolios the rating is drawn slightly higher, so the hidden area covers both the rating and the quality gate.
        PdfUtils.drawRectangle(stream, 453, 684, 114, 80, Color.WHITE);
      } else if (qualityGateSectionDisabled) {
        // Overlap the quality gate
        PdfUtils.drawRectangle(stream, 453, 684, 114, 48, Color.WHITE);
      }
      if (issuesBreakdownSectionDisabled) {
        PdfUtils.drawRectangle(stream, 25, 62, 159, 264, Color.WHITE);
      }
    } catch (IOException e) {
      LOGGER.warn("Unable to disable sections: {}", e.getMessage());
    }
  }

  /**
   * Counts how many of the five issue severity maps hold the rule; more than one means the rule's
   * issues span several severities. The hotspot maps are not consulted.
   */
  private boolean hasMultipleSeverities(String key) {
    int issuesSeverityWereFound = 0;

    if (this.blockerIssues.containsKey(key)) {
      issuesSeverityWereFound++;
    }
    if (this.criticalIssues.containsKey(key)) {
      issuesSeverityWereFound++;
    }
    if (this.majorIssues.containsKey(key)) {
      issuesSeverityWereFound++;
    }
    if (this.minorIssues.containsKey(key)) {
      issuesSeverityWereFound++;
    }
    if (this.infoIssues.containsKey(key)) {
      issuesSeverityWereFound++;
    }
    return issuesSeverityWereFound > 1;
  }

  /**
   * Returns the highest severity whose issue map holds the rule, checking from blocker down. It
   * returns "none" when the rule has no issues in the breakdown; the top-issues page uses that
   * value to find rules to drop.
   */
  private String getActiveSeverityForIssue(String key) {
    if (this.blockerIssues.containsKey(key)) {
      return "BLOCKER";
    } else if (this.criticalIssues.containsKey(key)) {
      return "CRITICAL";
    } else if (this.majorIssues.containsKey(key)) {
      return "MAJOR";
    } else if (this.minorIssues.containsKey(key)) {
      return "MINOR";
    } else if (this.infoIssues.containsKey(key)) {
      return "INFO";
    }
    return "none";
  }

  /**
   * Returns the severity of a TO_REVIEW hotspot rule from the hotspot maps, checking blocker
   * first. When no map holds the key, the rule's own severity is fetched. If that fetch fails, the
   * result stays "none".
   */
  private String getActiveSeverityForHotSpot(String key) {
    String sev = "none";
    if (this.blockerHotspots.containsKey(key)) {
      sev = "BLOCKER";
    } else if (this.criticalHotspots.containsKey(key)) {
      sev = "CRITICAL";
    } else if (this.majorHotspots.containsKey(key)) {
      sev = "MAJOR";
    } else if (this.minorHotspots.containsKey(key)) {
      sev = "MINOR";
    } else if (this.infoHotspots.containsKey(key)) {
      sev = "INFO";
    } else {
      try {
        sev = this.sonarQubeRuleManager.getSonarRule(key).getSeverity();
      } catch (SonarQubeException e) {
        LOGGER.error("Error getting hotspot rule severity for {}", key, e);
      }
      LOGGER.warn("No severity found for hotspot rule {} ... setting default rule severity: {}", key, sev);
    }
    LOGGER.debug("Severity for hotspot rule {} is {}", key, sev);
    return sev;
  }

  /**
   * Returns the lower-cased rule type from the server, or "none" if the lookup fails. The failure
   * is only logged, despite the throws clause.
   */
  protected String getRuleType(String ruleKey) throws SonarQubeException {
    String ruleType = "none";
    try {
      ruleType = sonarQubeRuleManager.getSonarRule(ruleKey).getType().toLowerCase();
    } catch (SonarQubeException sqe) {
      LOGGER.warn("Unable to get rule type from rule {}", ruleKey, sqe);
    }
    return ruleType;
  }

  /**
   * Draws the activity page: template, title, then the chart grid, footer and page number.
   * try-with-resources closes the content stream before the next page is added.
   */
  protected void generateActivityPage(int pageNum) throws IOException, SonarQubeException {
    PDPage activityPage = new PDPage(PDRectangle.A4);
    document.addPage(activityPage);
    try (PDPageContentStream contentStream = new PDPageContentStream(document, activityPage);) {
      PdfUtils.generateActivityPageTemplate(getPdfParams(contentStream, document, pageNum));
      PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.evolution.header"), 515, 802);
      contentStream.setFont(fonts.getRegularFont(), 10);
      generateActivitySection(contentStream);
      generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
      generatePageNumber(contentStream, fonts.getRegularFont(), pageNum);
    }
  }

  /**
   * Draws the summary page in this order: template, header, main ratings, overall figures,
   * severity grid, and last disableSections, whose white boxes must cover what the earlier steps
   * drew.
   */
  protected void generateSummaryPage(int pageNum) throws IOException {
    PDPage summaryPage = new PDPage(PDRectangle.A4);
    document.addPage(summaryPage );
    try(PDPageContentStream contentStream = new PDPageContentStream(document, summaryPage);){
    PdfUtils.generateSummaryPage(getPdfParams(contentStream, document, pageNum));
    contentStream.setNonStrokingColor(Color.BLACK);
    contentStream.setFont(fonts.getRegularFont(), 10);
    String sizeBranch = ParamUtils.hasValue(portfolioBranchName) ? portfolioBranchName : branch;
    generateHeader(contentStream, sonarQubeProject, projectMeasures, sizeBranch, fonts);
    generateMainRatings(contentStream, projectMeasures, fonts);
    generateOverallSection(contentStream, projectMeasures, fonts, userLocale);
    generateIssuesBySeveritySection(contentStream, userLocale, fonts);
    disableSections(contentStream);
    }

  }

  /**
   * Draws the top-issues-by-rule page, followed by the severity and issue-type legends.
   */
  protected void generateIssuesBreakdownByRulePage(int pageNum) throws IOException, SonarQubeException {
    PDPage rulesPage = new PDPage(PDRectangle.A4);
    document.addPage(rulesPage);
    try (PDPageContentStream contentStream = new PDPageContentStream(document, rulesPage);) {
      PdfUtils.generateSimplePage(getPdfParams(contentStream, document, pageNum));
      contentStream.setNonStrokingColor(Color.BLACK);

      PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString(ISSUE_HEADER_LABEL_I18N_KEY), 515, 802);

      contentStream.setFont(fonts.getRegularFont(), 10);
      contentStream.setNonStrokingColor(Color.BLACK);
      generateIssuesByRuleSection(contentStream);
      PdfUtils.generateSeverityLegend(contentStream, iconSeverityMap, fonts, messages);
      PdfUtils.generateIssueTypeLegend(contentStream, iconIssueTypeMap, fonts, messages);
    }
  }

  /**
   * Draws the issues-by-severity page, with the same legends as the by-rule page.
   */
  private void generateIssuesBreakdownBySeverityPage(int pageNum) throws IOException, SonarQubeException {
    PDPage severityPage = new PDPage(PDRectangle.A4);
    document.addPage(severityPage);
    try (PDPageContentStream contentStream = new PDPageContentStream(document, severityPage);) {

      PdfUtils.generateSimplePage(getPdfParams(contentStream, document, pageNum));
      contentStream.setNonStrokingColor(Color.BLACK);
      PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString(ISSUE_HEADER_LABEL_I18N_KEY), 515, 802);

      contentStream.setFont(fonts.getRegularFont(), 10);
      generateIssuesBySeveritySection(contentStream);
      PdfUtils.generateSeverityLegend(contentStream, iconSeverityMap, fonts, messages);
      PdfUtils.generateIssueTypeLegend(contentStream, iconIssueTypeMap, fonts, messages);
    }

  }

  /**
   * Draws the page of top TO_REVIEW hotspots by rule, after the template and the column labels.
   */
  public void generateHotspotBreakdownBySeverityPage(int pageNum) throws IOException, SonarQubeException {
    PDPage severityPage = new PDPage(PDRectangle.A4);
    document.addPage(severityPage);
    try (PDPageContentStream contentStream = new PDPageContentStream(document, severityPage);) {

      PdfUtils.generateSimplePage(getPdfParams(contentStream, document, pageNum));
      PdfUtils.generateLabelsBreakdown(contentStream, fonts, messages);
      contentStream.setNonStrokingColor(Color.BLACK);
      PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.hotspots.header"), 515, 802);

      contentStream.setFont(fonts.getRegularFont(), 10);
      generateHotspotByRuleSection(contentStream);
      PdfUtils.generateSeverityLegend(contentStream, iconSeverityMap, fonts, messages);
      PdfUtils.generateIssueTypeLegend(contentStream, iconIssueTypeMap, fonts, messages);
    }
  }

  /**
   * Adds one summary page per rule of a severity, in the map's iteration order. The rule's issues
   * are taken from the already loaded breakdown list for that severity, so listing them needs no
   * server call; an unknown severity name filters the full issue list instead. Only the first
   * MAX_ISSUES_IN_RULE_BODY issues appear, followed by the ellipsis.
   */
  private int generateIssuesByRuleSummaryPage(Map<String, Long> issues, String severity, int pageNum) throws IOException {
    for (Entry<String, Long> entry : issues.entrySet()) {
      String ruleKey = entry.getKey();
      Long value = entry.getValue();

      List<Issue> totalIssuesByRule;
      switch (severity) {
        case "BLOCKER":
          totalIssuesByRule = sonarQubeIssuesBreakdown.getBlockerIssues().stream().filter(i -> i.getRule().equals(ruleKey))
              .collect(Collectors.toList());
          break;
        case "CRITICAL":
          totalIssuesByRule = sonarQubeIssuesBreakdown.getCriticalIssues().stream().filter(i -> i.getRule().equals(ruleKey))
              .collect(Collectors.toList());
          break;
        case "MAJOR":
          totalIssuesByRule = sonarQubeIssuesBreakdown.getMajorIssues().stream().filter(i -> i.getRule().equals(ruleKey))
              .collect(Collectors.toList());
          break;
        case "MINOR":
          totalIssuesByRule = sonarQubeIssuesBreakdown.getMinorIssues().stream().filter(i -> i.getRule().equals(ruleKey))
              .collect(Collectors.toList());
          break;
        case "INFO":
          totalIssuesByRule = sonarQubeIssuesBreakdown.getInfoIssues().stream().filter(i -> i.getRule().equals(ruleKey))
              .collect(Collectors.toList());
          break;
        default:
          totalIssuesByRule = sonarQubeIssuesBreakdown.getIssueList().stream().filter(i -> i.getRule().equals(ruleKey))
              .collect(Collectors.toList());
          break;
      }
      PDPage issuesPage = new PDPage(PDRectangle.A4);
      document.addPage(issuesPage);
      try (PDPageContentStream contentStream = new PDPageContentStream(document, issuesPage);) {
        PdfUtils.generatePageByRules(getPdfParams(contentStream, document, pageNum));
        contentStream.setFont(fonts.getRegularFont(), 10);
        contentStream.setNonStrokingColor(Color.BLACK);
        this.generateRuleHeader(contentStream, ruleKey, value, severity, false);
        this.drawSummaryIssuesInRuleBody(contentStream, 30, MAX_ISSUES_IN_RULE_BODY, totalIssuesByRule);
        pageNum++;
      } catch (SonarQubeException sqe) {
        LOGGER.warn("Unable to generate issues summary page for {} rule {}: {}", severity, ruleKey, sqe.getMessage());
      }
    }
    return pageNum;
  }

  /**
   * Adds one summary page per hotspot rule of a severity. The header marks the rule as a hotspot,
   * and the body lists its TO_REVIEW hotspots, fetched per rule.
   */
  private int generateHotspotsByRuleSummaryPage(Map<String, Long> totalHotspots, String severity, int pageNum) throws IOException {
    for (Entry<String, Long> entry : totalHotspots.entrySet()) {
      String ruleKey = entry.getKey();
      Long value = entry.getValue();

      PDPage hotspotsPage = new PDPage(PDRectangle.A4);
      document.addPage(hotspotsPage);
      try (PDPageContentStream contentStream = new PDPageContentStream(document, hotspotsPage);) {
        PdfUtils.generatePageByRules(getPdfParams(contentStream, document, pageNum));
        this.generateRuleHeader(contentStream, ruleKey, value, severity, true);
        this.generateRuleSummaryHotspotsBody(contentStream, ruleKey);
        PdfUtils.drawRectangle(contentStream, 18, 39, 560, 8, Color.decode("#F6F6F6"));
        pageNum++;
      } catch (SonarQubeException sqe) {
        LOGGER.warn("Unable to generate issues summary page for {} hotspot {}: {}", severity, ruleKey, sqe.getMessage());
      }
    }
    return pageNum;
  }

  /**
   * Builds the full report for issue rules. Each rule's issues are fetched from the server for
   * this severity and branch, then drawn on a first page and as many continuation pages as they
   * need.
   */
  private int generateAllIssuesByRulePages(Map<String, Long> issues, String severity, int pageNum) throws SonarQubeException, IOException {

    for (Entry<String, Long> entryIssue : issues.entrySet()) {
      String ruleKey = entryIssue.getKey();
      Long value = entryIssue.getValue();

      List<Issues.Issue> totalIssuesByRule = sonarQubeIssueManager.getIssuesForRule(sonarQubeProject.getKey(), severity, ruleKey, branch);
      pageNum = generateFullIssuesBreakdownFirstPage(pageNum, ruleKey, value, totalIssuesByRule, severity, false);

      pageNum = this.generateFullIssuesBreakdownPages(pageNum, ruleKey, totalIssuesByRule, false);
    }
    return pageNum;
  }

  /**
   * Builds the full report for hotspot rules. On version 7 servers, the rule's issues are fetched
   * and filtered to hotspot types, and the header shows the filtered count rather than the map's
   * value. Newer servers use the hotspot API with the stored TO_REVIEW count.
   */
  private int generateAllHotspotsByRulePages(Map<String, Long> totalHotspots, String severity, int pageNum) throws SonarQubeException, IOException {
    for (Entry<String, Long> entry : totalHotspots.entrySet()) {
      String ruleKey = entry.getKey();
      Long value = entry.getValue();

      if (sonarQubeServerManager.getSonarQubeVersion().charAt(0) == '7') {
        List<Issues.Issue> totalIssuesByRule = sonarQubeIssueManager.getIssuesForRule(sonarQubeProject.getKey(), ruleKey, branch);
        // The array copy lets hotspot-typed issues stay while the others are removed from the list
        // itself.
        for (Issues.Issue i : (Issues.Issue[]) (totalIssuesByRule.toArray(new Issue[0]))) {
          String issueTypeString = i.getType().name().toLowerCase();
          if (!HOTSPOT.equalsIgnoreCase(issueTypeString) && !"SECURITY_HOTSPOT".equalsIgnoreCase(issueTypeString)) {
            totalIssuesByRule.remove(i);
          }
        }
        pageNum = generateFullIssuesBreakdownFirstPage(pageNum, ruleKey, (long) totalIssuesByRule.size(), totalIssuesByRule, severity, true);
        pageNum = generateFullIssuesBreakdownPages(pageNum, ruleKey, totalIssuesByRule, true);
      } else {
        List<ShowWsResponse> totalHotspotsByRule = sonarQubeHotspotManager.getSecurityHotspotsForRule(this.sonarQubeProject, ruleKey, branch, pullRequest, SonarQubeHotspotStatus.TO_REVIEW);
        pageNum = generateFullHotspotsBreakdownFirstPage(pageNum, ruleKey, value, totalHotspotsByRule, severity);

        pageNum = this.generateFullHotspotsBreakdownPages(pageNum, ruleKey, totalHotspotsByRule);
      }
    }
    return pageNum;
  }

  /**
   * Counts reviewed hotspots per resolution, fetching each reviewed rule's hotspots from the
   * server. The three known resolutions start at 0, and each resolution read must be one of them,
   * because any other key has no count to add to. As a side effect it adds per-rule-and-resolution
   * counts to reviewedHotspotsByStatusAndKey, so calling it twice doubles those counts.
   */
  private Map<String, Long> getReviewedHotspotsType() {
    Map<String, Long> statusNumberMap = new HashMap<>();
    statusNumberMap.put("FIXED", 0L);
    statusNumberMap.put("SAFE", 0L);
    statusNumberMap.put("ACKNOWLEDGED", 0L);

    for (Entry<String, Long> entry : reviewedHotspots.entrySet()) {
      List<ShowWsResponse> reviewedHotspotsByRule = sonarQubeHotspotManager.getSecurityHotspotsForRule(sonarQubeProject, entry.getKey(), branch, pullRequest, SonarQubeHotspotStatus.REVIEWED);
      for (ShowWsResponse reviewedHotspot : reviewedHotspotsByRule) {
        // The key joins the rule key and the resolution with '-', for example "java:S2068-FIXED".
        // generateTopReviewedHotspots splits it back at the first '-'.
        String key = entry.getKey() + "-" + reviewedHotspot.getResolution();
        String status = reviewedHotspot.getResolution();
        statusNumberMap.put(status, statusNumberMap.get(status) + 1L);
        reviewedHotspotsByStatusAndKey.put(key, reviewedHotspotsByStatusAndKey.getOrDefault(key, 0L) + 1L);
      }
    }
    return statusNumberMap;
  }

  /**
   * REVIEWED is the sum of the reviewed counts. ALL keeps adding onto the same running total, so
   * it equals reviewed plus TO_REVIEW: with 3 reviewed and 7 to review, REVIEWED is 3 and ALL is
   * 10.
   */
  private Map<String, Long> getCountOfHotspots() {
    Map<String, Long> hotspotsCount = new HashMap<>();
    Long value = 0L;

    for (Entry<String, Long> entry : this.reviewedHotspots.entrySet()) {
      value += entry.getValue();
    }
    hotspotsCount.put("REVIEWED", value);
    for (Entry<String, Long> entry : this.totalHotpots.entrySet()) {
      value += entry.getValue();
    }
    hotspotsCount.put("ALL", value);
    return hotspotsCount;
  }

  /**
   * Draws the reviewed-hotspots page: totals per resolution, reviewed out of all, a percentage
   * with its gauge, then the top reviewed rules and the status legend. getReviewedHotspotsType
   * must run before generateTopReviewedHotspots, which reads the map it fills.
   */
  private void generateReviewedHotspotsPage(int pageNum) throws IOException, SonarQubeException {
    PDPage reviewedHotspotsPage = new PDPage(PDRectangle.A4);
    document.addPage(reviewedHotspotsPage);
    try (PDPageContentStream contentStream = new PDPageContentStream(document, reviewedHotspotsPage);) {

      PdfUtils.generateHotspotsReviewedPage(getPdfParams(contentStream, document, pageNum));
      contentStream.setNonStrokingColor(Color.BLACK);
      PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.hotspots.header"), 515, 802);

      PdfUtils.drawRectangle(contentStream, 18, 627, 555, 92, Color.WHITE);
      PdfUtils.drawRectangle(contentStream, 18, 622, 560, 6, Color.decode("#F6F6F6"));
      contentStream.setNonStrokingColor(Color.black);

      PdfUtils.drawText(contentStream, fonts.getBoldFont(), 15, messages.getString("report.pdf.breakdown.reviewedhotspots.title"), 53, 700);
      Map<String, Long> status = getReviewedHotspotsType();

      int y = 700, x = 78;
      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 24, NumberFormat.getNumberInstance(userLocale).format(status.get("ACKNOWLEDGED")), x, y);
      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 24, NumberFormat.getNumberInstance(userLocale).format(status.get("FIXED")), x + 80, y);
      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 24, NumberFormat.getNumberInstance(userLocale).format(status.get("SAFE")), x + 160, y);

      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 8, messages.getString("reporting.pdf.hotspot.reviewed.acknowledged"), x, y - 35);
      PdfUtils.drawIcon(contentStream, iconHotspotStatusMap.get("ACKNOWLEDGED"), x - 5, y - 59, 9, 9);
      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 8, messages.getString("reporting.pdf.hotspot.reviewed.fixed"), x + 80, y - 35);
      PdfUtils.drawIcon(contentStream, iconHotspotStatusMap.get("FIXED"), x + 75, y - 59, 9, 9);
      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 8, messages.getString("reporting.pdf.hotspot.reviewed.safe"), x + 160, y - 35);
      PdfUtils.drawIcon(contentStream, iconHotspotStatusMap.get("SAFE"), x + 155, y - 59, 9, 9);

      int rightX = 360;
      Map<String, Long> values = getCountOfHotspots();
      PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 23, NumberFormat.getNumberInstance(userLocale).format(values.get("REVIEWED")), rightX, y - 2);
      // The connector word between the reviewed count and the total is chosen by language, because
      // it is not read from the message bundle.
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, (userLocale.getLanguage().equals("es") ? "de" : "of"), rightX + 3, y - 33);
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 11, NumberFormat.getNumberInstance(userLocale).format(values.get("ALL")), rightX + 15, y - 33);

      // Formats the percentage with at most two decimals and the locale's separator, so 1 of 3
      // prints as 33.33 or 33,33. With no hotspots, 0/0 is NaN and is shown as 0.
      DecimalFormat df = new DecimalFormat("#.##", new DecimalFormatSymbols(this.userLocale));
      Double hotspotReviewed = values.getOrDefault("REVIEWED", 0L).doubleValue();
      Double total = values.get("ALL").doubleValue();
      Double ratio = (hotspotReviewed / total) * 100;

      ratio = Double.isNaN(ratio) ? 0 : ratio;

      PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 23, df.format(ratio) + "%", rightX + 105, y - 2);
      String label = messages.getString("reporting.pdf.reviewed.label");
      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 8, label, rightX + 105, y - 35);
      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 8, label, rightX + 5, y - 35);

      PdfUtils.drawCoverage(contentStream, rightX + 165, y - 30, 16, 12, ratio);

      this.generateTopReviewedHotspots(contentStream);
      this.generateReviewedHotspotsFooter(contentStream);
    }

  }

  /**
   * Lists up to 28 rule-and-resolution rows of reviewed hotspots, in the order MapUtil.sortByValue
   * returns. Each row has a severity icon, the rule name and language, a resolution icon and a
   * count. Rows start 26 points below y = 588 and step down 15 points each. After the 28th row the
   * ellipsis is drawn and the loop stops. An empty reviewed map shows a green notice instead.
   */
  protected void generateTopReviewedHotspots(PDPageContentStream contentStream) throws IOException, SonarQubeException {
    PdfUtils.drawText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.reviewedhotspots.title"), 53, 599);
    if (reviewedHotspots.isEmpty()) {
      contentStream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.nohotspots.reviewed"), 297, 540);
      return;
    }

    PdfUtils.drawRectangle(contentStream, 20, 455, 550, 120, Color.WHITE);
    contentStream.setNonStrokingColor(Color.black);

    int i, offset = 15;
    contentStream.setNonStrokingColor(Color.black);
    Map<String, Long> sortedMap = MapUtil.sortByValue(this.reviewedHotspotsByStatusAndKey);
    i = 26;
    int count = 28;
    for (Entry<String, Long> entry : sortedMap.entrySet()) {
      int y = 588, x = 67;
      // The key is split at its first '-', so the rule-key part must not itself contain '-'.
      String ruleKey = entry.getKey().substring(0, entry.getKey().indexOf('-'));
      String status = entry.getKey().substring(entry.getKey().indexOf('-') + 1);

      SonarRule sonarRule = sonarQubeRuleManager.getSonarRule(ruleKey);
      String severity = sonarRule.getSeverity();
      // The "multiple" check reads the issue severity maps, not the hotspot maps.
      if (hasMultipleSeverities(ruleKey)) {
        severity = "multiple";
      }

      PdfUtils.drawIcon(contentStream, iconSeverityMap.get(severity), x - 3, y - i, 8, 8);
      String languageName = sonarRule.getLangName();
      String titleLine = StringUtils.abbreviate(sonarRule.getName(), 95) + " (" + languageName + ") ";
      PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, titleLine, x + 22, y - i);

      PdfUtils.drawIcon(contentStream, iconHotspotStatusMap.get(status), x + 396, y - i - 2, 8, 8);
      PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 8, entry.getValue().toString(), x + 445, y - i + 10);
      i += offset;
      count--;
      if (count == 0) {
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 11, ELLIPSIS_TEXT, 105, 135);
        break;
      }
    }
  }

  /**
   * Draws the legend block at the bottom of the page: the severity legend plus the three
   * resolution icons with capitalised labels, 11 points apart.
   */
  private void generateReviewedHotspotsFooter(PDPageContentStream stream) throws IOException {
    stream.setNonStrokingColor(Color.black);
    PdfUtils.drawText(stream, fonts.getBoldFont(), 8, messages.getString("reporting.pdf.hotspot.status"), 385, 86);
    PdfUtils.drawRectangle(stream, 465, 57, 1, 38, Color.decode("#F6F6F6"));

    stream.setNonStrokingColor(Color.black);
    PdfUtils.generateSeverityLegend(stream, iconSeverityMap, fonts, messages);
    int x = 476;
    int y = 89;
    PdfUtils.drawIcon(stream, iconHotspotStatusMap.get("ACKNOWLEDGED"), x, y - 2, 7, 7);
    PdfUtils.drawText(stream, fonts.getRegularFont(), 5, ParamUtils.capitalizeString(messages.getString("reporting.pdf.hotspot.reviewed.acknowledged")), x + 10, y);
    PdfUtils.drawIcon(stream, iconHotspotStatusMap.get("SAFE"), x, y - 13, 7, 7);
    PdfUtils.drawText(stream, fonts.getRegularFont(), 5, ParamUtils.capitalizeString(messages.getString("reporting.pdf.hotspot.reviewed.safe")), x + 10, y - 11);
    PdfUtils.drawIcon(stream, iconHotspotStatusMap.get("FIXED"), x, y - 24, 7, 7);
    PdfUtils.drawText(stream, fonts.getRegularFont(), 5, ParamUtils.capitalizeString(messages.getString("reporting.pdf.hotspot.reviewed.fixed")), x + 10, y - 22);
  }

  /**
   * Generates the summary, activity and issues breakdown pages, followed by the breakdown pages by severity.
   * @throws SonarQubeException if a page cannot be written
   */
  public void generateOnlyIssuesBreakdownReport() throws SonarQubeException {
    // Unlike generateFirstSection, this adds both issue breakdown pages whatever issueTypes holds
    // and draws no hotspot overview pages. generateSummaryBreakdown still adds hotspot rule pages
    // when hotspots are enabled.
    LOGGER.debug("Starting to generate Only Issues Breakdown Report...");
    int pageNum = 1;
    try {
      LOGGER.debug("Generating Report Summary page"); 
      Instant startTimer = Instant.now();

      this.generateSummaryPage(pageNum);
      pageNum++;
      
      double timeElapsed = Duration.between(startTimer, Instant.now()).toMillis() / 1000.0D;
      LOGGER.debug("Report summary page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), timeElapsed);

      if (isEnabledActivitySection && !ParamUtils.hasValue(pullRequest)) {
        LOGGER.debug("Activity page is enabled. Generating Activity page...");
        startTimer = Instant.now();
        generateActivityPage(pageNum);
        pageNum++;
        timeElapsed = Duration.between(startTimer, Instant.now()).toMillis() / 1000.0D;
        LOGGER.debug("Activity page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), timeElapsed);
      }      

      LOGGER.debug("Generating Issues Breakdown by Rule page...");
      startTimer = Instant.now();

      this.generateIssuesBreakdownByRulePage(pageNum);
      pageNum++;
    
      timeElapsed = Duration.between(startTimer, Instant.now()).toMillis() / 1000.0D;
      LOGGER.debug("Issues Breakdown by Rule page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), timeElapsed);

      LOGGER.debug("Generating Issues Breakdown by Severity page...");
      startTimer = Instant.now();
      
      this.generateIssuesBreakdownBySeverityPage(pageNum);
      pageNum++;

      timeElapsed = Duration.between(startTimer, Instant.now()).toMillis() / 1000.0D;
      LOGGER.debug("Issues Breakdown by Severity page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), timeElapsed);
      
      this.generateSummaryBreakdown(pageNum);

    } catch (IOException ioe) {
      LOGGER.error("An error occurred generating first section of report at page ({}).", pageNum);
      throw new SonarQubeException(ioe);
    }
  }

  
  /**
   * @param pageNum page number to start generating report
   * @throws SonarQubeException if a breakdown page cannot be written
   */
  public void generateSummaryBreakdown(int pageNum) throws SonarQubeException {

    // Severities run from blocker to info. Within each severity, the issue rule pages come before
    // the hotspot rule pages when hotspots are enabled. Each call returns the next page number for
    // the following call.
    pageNum = generateBreakdownPages(blockerIssues, "BLOCKER", pageNum, ReportType.SUMMARY_ISSUES);
    if (this.addHotspotsToReport)
      pageNum = generateBreakdownPages(blockerHotspots, "BLOCKER", pageNum, ReportType.SUMMARY_HOTSPOTS);

    pageNum = generateBreakdownPages(criticalIssues, "CRITICAL", pageNum, ReportType.SUMMARY_ISSUES);
    if (this.addHotspotsToReport)
      pageNum = generateBreakdownPages(criticalHotspots, "CRITICAL", pageNum, ReportType.SUMMARY_HOTSPOTS);

    pageNum = generateBreakdownPages(majorIssues, "MAJOR", pageNum, ReportType.SUMMARY_ISSUES);
    if (this.addHotspotsToReport)
      pageNum = generateBreakdownPages(majorHotspots, "MAJOR", pageNum, ReportType.SUMMARY_HOTSPOTS);

    pageNum = generateBreakdownPages(minorIssues, "MINOR", pageNum, ReportType.SUMMARY_ISSUES);
    if (this.addHotspotsToReport)
      pageNum = generateBreakdownPages(minorHotspots, "MINOR", pageNum, ReportType.SUMMARY_HOTSPOTS);

    pageNum = generateBreakdownPages(infoIssues, "INFO", pageNum, ReportType.SUMMARY_ISSUES);
    if (this.addHotspotsToReport)
      pageNum = generateBreakdownPages(infoHotspots, "INFO", pageNum, ReportType.SUMMARY_HOTSPOTS);
  }

  /**
   * Uses the same severity order as generateSummaryBreakdown, but each rule gets its complete list
   * over as many pages as needed instead of a capped summary.
   */
  public void generateFullSummaryBreakdown(int pageNum) throws SonarQubeException {
    // Starts generating breakdown issue reports
    pageNum = generateBreakdownPages(blockerIssues, "BLOCKER", pageNum, ReportType.FULL_ISSUES);
    if (this.addHotspotsToReport)
      pageNum = generateBreakdownPages(blockerHotspots, "BLOCKER", pageNum, ReportType.FULL_HOTSPOTS);

    pageNum = generateBreakdownPages(criticalIssues, "CRITICAL", pageNum, ReportType.FULL_ISSUES);
    if (this.addHotspotsToReport)
      pageNum = generateBreakdownPages(criticalHotspots, "CRITICAL", pageNum, ReportType.FULL_HOTSPOTS);

    pageNum = generateBreakdownPages(majorIssues, "MAJOR", pageNum, ReportType.FULL_ISSUES);
    if (this.addHotspotsToReport)
      pageNum = generateBreakdownPages(majorHotspots, "MAJOR", pageNum, ReportType.FULL_HOTSPOTS);

    pageNum = generateBreakdownPages(minorIssues, "MINOR", pageNum, ReportType.FULL_ISSUES);
    if (this.addHotspotsToReport)
      pageNum = generateBreakdownPages(minorHotspots, "MINOR", pageNum, ReportType.FULL_HOTSPOTS);

    pageNum = generateBreakdownPages(infoIssues, "INFO", pageNum, ReportType.FULL_ISSUES);
    if (this.addHotspotsToReport)
      pageNum = generateBreakdownPages(infoHotspots, "INFO", pageNum, ReportType.FULL_HOTSPOTS);
  }

  /**
   * Generates the executive report followed by the hotspots breakdown page,
   * the reviewed hotspots page and the hotspot pages by severity.
   *
   * @param reportType type of the hotspot breakdown pages to generate.
   * @throws SonarQubeException if a page cannot be written
   */
  public void generateOnlyHotspotsBreakdownReport(ReportType reportType) throws SonarQubeException {

    LOGGER.debug("Starting to generate Only Issues Breakdown Report...");
    // The report type is passed unchanged to generateBreakdownPages with the hotspot maps.
    // SUMMARY_HOTSPOTS or FULL_HOTSPOTS select hotspot pages, while an issue type would treat the
    // hotspot rules as issue rules.
    int pageNum = 1;

    try {
      // The executive pages come first, and the returned number continues the numbering for the
      // hotspot pages.
      pageNum = generateExecutiveReport();

      LOGGER.debug("Generating Hotspots Breakdown by Severity page...");
      Instant startTimer = Instant.now();
      
      this.generateHotspotBreakdownBySeverityPage(pageNum);
      pageNum++;
    
      double timeElapsed = Duration.between(startTimer, Instant.now()).toMillis() / 1000.0D;
      LOGGER.debug("Hotspots Breakdown by Severity page generated for {} ( Elapsed time: {} s )", sonarQubeProject.getKey(), timeElapsed);      

      LOGGER.debug("Generating Reviewed Hotspots page...");
      this.generateReviewedHotspotsPage(pageNum);
      pageNum++;
        
      // This generate pages SUMMARY_HOTSPOTS or FULL_HOTSPOTS
      pageNum = generateBreakdownPages(blockerHotspots, "BLOCKER", pageNum, reportType);
      pageNum = generateBreakdownPages(criticalHotspots, "CRITICAL", pageNum, reportType);
      pageNum = generateBreakdownPages(majorHotspots, "MAJOR", pageNum, reportType);
      pageNum = generateBreakdownPages(minorHotspots, "MINOR", pageNum, reportType);
      // Nothing follows the info pages, so the returned page number is not kept.
      generateBreakdownPages(infoHotspots, "INFO", pageNum, reportType);
      
    } catch (IOException ioe) {
      LOGGER.error("An error occurred generating first section of report at page ({}).", pageNum);
      throw new SonarQubeException(ioe);
    }
  }

  /**
   * Affects only the pages generated after the call; the constructor has already fetched the
   * hotspot data.
   */
  public void disableHotspots() {
    this.addHotspotsToReport = false;
  }

  /**
   * Returns the portfolio branch for the header. Servers at version 10.6 or later are asked for
   * the portfolio view, and its branch is returned when set. Older servers, an unset branch or a
   * failed lookup give the localized main-branch text.
   */
  protected String getPortfolioBranch(WsClient wsClient, String key) {
    String portfolioBranch = messages.getString("reporting.main.branch.text");
    // Obtains portfolio branch from the api
    if (ParamUtils.compareVersions(sonarQubeVersion, "10.6") >= 0) {
      try {
        SonarQubeView portfolio = SonarQubeManagerFactory.createSonarQubeViewManager(wsClient).getSonarQubeView(key);
        if (ParamUtils.hasValue(portfolio.getBranch())) {
          return portfolio.getBranch();
        }
      } catch (SonarQubeException sqe) {
        LOGGER.debug("Error trying to obtain selected portfolio", sqe);
        LOGGER.error("Error trying to obtain selected portfolio, Reason -> {}", sqe.getMessage());
      } catch (IllegalArgumentException iae) {
        LOGGER.debug("Project key can not be null or empty!", iae);
        LOGGER.error("Project key can not be null or empty!, Reason -> {}", iae.getMessage());
      }
    }
    return portfolioBranch;
  }

}
