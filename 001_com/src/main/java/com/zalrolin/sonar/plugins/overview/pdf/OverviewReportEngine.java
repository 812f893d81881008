/*
 * Builds a multi-page PDF overview of a set of projects from SonarQube web-service data. The
 * constructor does all remote fetching up front (project keys, summary, issue counts per severity
 * and type, measures, project details, stagnancy, quality gate status and per-project metric
 * history) and keeps the results in fields. generateOverviewReport then draws each page onto
 * copies of template pages in a fixed order: summary, activity charts, issue breakdowns, hotspot
 * pages, failing, passing and not computed project lists, stagnant projects, and an optional trial
 * watermark. Chart helpers merge per-project history into one step series per metric, cut to the
 * chosen ActivityPeriod.
 */
package com.zalrolin.sonar.plugins.overview.pdf;

import com.zalrolin.sonar.plugins.overview.manager.SonarQubeManagerFactory;
import com.zalrolin.sonar.plugins.overview.model.ActivityChartValues;
import com.zalrolin.sonar.plugins.overview.util.ChartSeries;
import com.zalrolin.sonar.plugins.overview.util.ChartUtils;
import com.zalrolin.sonar.plugins.overview.util.PdfUtils;
import com.zalrolin.sonar.plugins.overview.util.ReportConstants;
import com.zalrolin.sonar.plugins.overview.util.ReportUtils;
import com.zalrolin.sonar.plugins.overview.util.UnitUtils;

import es.lornelio.api.SonarQubeHistoryMeasure;
import es.lornelio.api.SonarQubeHistoryMetricValue;
import es.lornelio.api.SonarQubeHotspotCategory;
import es.lornelio.api.SonarQubeHotspotsBreakdown;
import es.lornelio.api.SonarQubeHotspotsPerCategory;
import es.lornelio.api.SonarQubeOverviewSummary;
import es.lornelio.api.SonarQubeQualityGate;
import es.lornelio.api.SonarRule;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeHotspotManager;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeOverviewManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.model.SonarQubeHotspotStatus;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.ParamsUtils;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.rules.RuleType;
import org.sonar.api.utils.DateUtils;
import org.sonarqube.ws.client.WsClient;

/**
 * Engine to generate the PDF structure for the Overview Report
 */
public class OverviewReportEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(OverviewReportEngine.class);

    // Types
    private static final String BUG = "bug";
    private static final String CODE_SMELL = "code_smell";
    private static final String HOTSPOT = "hotspot";
    private static final String SECURITY_HOTSPOT = "security_hotspot";
    private static final String VULNERABILITY = "vulnerability";

    // Severities
    private static final String BLOCKER = "BLOCKER";
    private static final String CRITICAL = "CRITICAL";
    private static final String MAJOR = "MAJOR";
    private static final String MINOR = "MINOR";
    private static final String INFO = "INFO";

    // Projects per page
    public static final int PROJECTS_PER_PAGE = 17;

    // Stagnant projects per page
    public static final int STAGNANT_PROJECTS_PER_PAGE = 43;

    // Separation between projects
    public static final int PROJECTS_SEPARATION = 35;

    // Stagnant Projects Separation
    public static final int STAGNANT_PROJECTS_SEPARATION = 14;

    /**
     * Output document. When the report is generated its first page is removed and replaced by the
     * first template page, and every later page is imported from templateSummary and appended.
     * Pages are therefore added in the same order as the running page counter.
     */
    private final PDDocument document;
    /**
     * Template pages are read by index: 0 is the summary layout, 1 the breakdown layout (also used
     * for the activity page), 2 the hotspot priority layout, and 3 the project list layout shared
     * by the failing, passing, not computed and stagnant pages.
     */
    private final PDDocument templateSummary;

    private final SonarQubeOverviewManager sonarQubeOverviewManager;
    /**
     * Summary for the selected projects, fetched once. Its health rating distribution is
     * overwritten in the constructor with OK and ERROR counts built from each project's
     * alert_status.
     */
    private final SonarQubeOverviewSummary sonarQubeOverviewSummary;

    private final SonarQubeHotspotManager sonarqubeHotspotsManager;
    /**
     * Hotspots in the TO_REVIEW status grouped by category. Only generateHotspotByPrioritySection
     * reads it, taking one row per category.
     */
    private final SonarQubeHotspotsBreakdown sonarQubeHotspotsBreakdown;
    private final SonarQubeRuleManager sonarQubeRuleManager;
    private final SonarQubeMeasureManager sonarQubeMeasureManager;
    private final SonarQubeProjectManager sonarQubeProjectManager;

    /**
     * Project keys after the tag filter and the exclusions. Every later fetch takes this list, and
     * its order decides the order of the passing, failing and not computed lists.
     */
    private final List<String> projects;
    /**
     * Keys of stagnant projects sorted by days without analysis, largest first. The first element
     * is therefore the most stagnant project, which the stagnant page body uses as the reference
     * value for its bars.
     */
    private final List<String> stagnantProjects;
    /**
     * Whole days since the last analysis, stored only for projects found stagnant in the
     * constructor.
     */
    private final Map<String, Long> stagnantDaysByProject;
    private final int stagnantMonths;
    /**
     * Filled by generateProjectsListByStatus. Each project goes into exactly one of the failing,
     * passing and not computed lists, depending on its alert_status.
     */
    private final List<String> failingProjects;
    private final List<String> passingProjects;
    private final List<String> notComputedProjects;

    /**
     * Issue counts for one severity and one rule type. drawRules passes each key to getSonarRule,
     * so the keys are rule keys and the values are issue counts. The first page sums the values of
     * each map for its totals.
     */
    private final Map<String, Long> blockerBugs;
    private final Map<String, Long> blockerVulnerabilities;
    private final Map<String, Long> blockerCodeSmells;

    private final Map<String, Long> criticalBugs;
    private final Map<String, Long> criticalVulnerabilities;
    private final Map<String, Long> criticalCodeSmells;

    private final Map<String, Long> majorBugs;
    private final Map<String, Long> majorVulnerabilities;
    private final Map<String, Long> majorCodeSmells;

    private final Map<String, Long> minorBugs;
    private final Map<String, Long> minorVulnerabilities;
    private final Map<String, Long> minorCodeSmells;

    private final Map<String, Long> infoBugs;
    private final Map<String, Long> infoVulnerabilities;
    private final Map<String, Long> infoCodeSmells;

    /**
     * Filled only by generateHotspotsBySeverityData and only while the hotspot severity section is
     * enabled. It is read under the same flag, so with the flag off it stays null and is never
     * read.
     */
    private Map<String, Map<String, Long>> hotspotsBySeverityMap;

    /**
     * Project key to metric key to formatted value, built for the user locale. alert_status is
     * compared to the literals OK and ERROR, so it must keep its raw value after formatting.
     */
    private final Map<String, Map<String, String>> formattedProjectMeasuresMap;
    /**
     * Project key to details such as name, date, qualityGate and tags. qualityGate and tags are
     * added after the fetch by generateAdditionalInformationForProjects.
     */
    private final Map<String, Map<String, String>> projectInformationMap;
    /**
     * The subset of projectInformationMap for stagnant projects. It points at the same inner maps,
     * not copies of them.
     */
    private final Map<String, Map<String, String>> stagnantProjectsInformationMap;
    /**
     * Project key to metric key to history series. This is the only source for the activity
     * charts, the header evolution values and the per-row evolution values.
     */
    private final Map<String, Map<String, ChartSeries>> projectHistoryMap;

    private final String organization;
    private final List<String> projectTags;
    private final Fonts fonts;

    /**
     * Used for number and date formatting, upper-casing the tag text, choosing the resource
     * bundle, and picking the Spanish watermark.
     */
    private final Locale userLocale;

    // Scaled width of the footer logo
    private final int footerScaledWidth;
    
    // Scaled height of the footer logo
    private final int footerScaledHeight;

    // Icons
    private final PDImageXObject pdFooterImage;
    /**
     * Lookups elsewhere use these exact keys. The issue type keys come from lower-cased rule
     * types, the severity keys from lower-cased severity constants, the duplication keys from
     * rating letters, and the priority keys from hotspot priority values.
     */
    private final Map<String, PDImageXObject> iconIssueTypeMap;
    private final Map<String, PDImageXObject> iconSeverityMap;
    private final Map<String, PDImageXObject> iconDuplicationsRatingMap;
    private final Map<String, PDImageXObject> iconPriorityMap;
    private final PDImageXObject iconProject;
    private final PDImageXObject iconTag;

    // Extra
    private final UnitUtils unitUtils;
    /**
     * Localised strings. Each getString lookup throws MissingResourceException for a key the
     * bundle lacks, including keys built at run time from the period name or the status letter.
     */
    private final ResourceBundle messages;

    // Security Hotspots By Severity
    private boolean enableHotspotsBySeveritySection;

    /**
     * When true, generateLicenseWaterMark stamps every page as its last step.
     */
    private final boolean trialLicense;
    /**
     * Start of the DATE activity period. It is also formatted into each evolution legend, for
     * every period.
     */
    private final Date periodDate;
    /**
     * Formats periodDate into the evolution legends and the stagnant analysis dates, in the
     * yyyy-MM-dd pattern regardless of the user locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Basic Constructor
     *
     * @param document Must be a valid PDF Document (Contents)
     * @param templateSummary Must be a valid PDF Document (Template)
     * @param organization The organization name
     * @param projectTags The project tags to filter
     * @param projectExclusions The list of projects to exclude by PROJECT KEY
     * @param userLocale locale for the current user requesting the report. This is used to format numbers, dates, ...
     * @param logoURL The logo URL
     * @param periodDate reference date for the activity period
     * @param stagnantMonths months without analysis for a project to be considered stagnant
     * @param wsClient client used to retrieve the information
     * @param trialLicense True if the installation has an active trial license
     *
     */
    public OverviewReportEngine(PDDocument document, PDDocument templateSummary, String organization,
        List<String> projectTags, List<String> projectExclusions, Locale userLocale,
        String logoURL, Date periodDate, int stagnantMonths, WsClient wsClient, boolean trialLicense) throws IOException, SonarQubeException {
        // The constructor fetches everything the report needs, so construction can be slow and may
        // throw SonarQubeException. The order matters: the project list comes first, and the
        // measures map must exist before the status lists, the health counts and the stagnant
        // lookup use it.
        this.document = document;
        this.templateSummary = templateSummary;
        
        this.organization = organization;
        this.enableHotspotsBySeveritySection = true;
        this.periodDate = periodDate;
        // Fonts are created in the output document before any drawing, because every content
        // stream below draws with them.
        this.fonts = PdfUtils.createFonts(document);
        this.userLocale = userLocale;
        this.trialLicense = trialLicense;
        this.unitUtils = new UnitUtils(userLocale);
        
        this.projectTags = projectTags;

        LOGGER.debug("Creating managers to retrieve information...");
        // The factory must be initialised with the client before the getters below are called.
        // loadProjectKeys also reads the overview manager from the factory, so this call also has
        // to come before it.
        SonarQubeManagerFactory.initSonarManagers(wsClient, userLocale);
        this.sonarQubeOverviewManager = SonarQubeManagerFactory.getSonarOverviewManager();
        this.sonarqubeHotspotsManager = SonarQubeManagerFactory.getSonarHotspotManager();
        this.sonarQubeRuleManager = SonarQubeManagerFactory.getSonarRuleManager();
        this.sonarQubeMeasureManager = SonarQubeManagerFactory.getSonarMeasureManager();
        this.sonarQubeProjectManager = SonarQubeManagerFactory.getSonarProjectManager();

        LOGGER.debug("Managers created!");
        LOGGER.info("");

        Instant start;
        Double uncached;

        start = Instant.now();
        // Every later fetch takes this list, so an empty result gives an empty report whose
        // sections show their nothing-found messages.
        this.projects = loadProjectKeys(projectTags, organization, projectExclusions);
        this.sonarQubeOverviewSummary = sonarQubeOverviewManager.getOverviewSummary(projects);
        // Each step is timed as milliseconds divided by 1000.0 to log seconds with millisecond
        // precision, so 1534 ms is logged as 1.534.
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        LOGGER.info("Overview Summary information retrieved ( {} s )",uncached);

        // Issues
        start = Instant.now();
        // Fifteen getIssues calls, one for each of the five severities and the three rule types
        // (bug, vulnerability, code smell). Each call returns a map from rule key to issue count.
        this.blockerBugs = sonarQubeOverviewManager
            .getIssues(projects, BLOCKER, RuleType.BUG.name());
        this.blockerVulnerabilities = sonarQubeOverviewManager
            .getIssues(projects, BLOCKER, RuleType.VULNERABILITY.name());
        this.blockerCodeSmells = sonarQubeOverviewManager
            .getIssues(projects, BLOCKER, RuleType.CODE_SMELL.name());
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        LOGGER.info("Blocker issues retrieved ( {} s )",uncached);

        start = Instant.now();
        this.criticalBugs = sonarQubeOverviewManager
            .getIssues(projects, CRITICAL, RuleType.BUG.name());
        this.criticalVulnerabilities = sonarQubeOverviewManager
            .getIssues(projects, CRITICAL, RuleType.VULNERABILITY.name());
        this.criticalCodeSmells = sonarQubeOverviewManager
            .getIssues(projects, CRITICAL, RuleType.CODE_SMELL.name());
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        LOGGER.info("Critical issues retrieved ( {} s )",uncached);

        start = Instant.now();
        this.majorBugs = sonarQubeOverviewManager
            .getIssues(projects, MAJOR, RuleType.BUG.name());
        this.majorVulnerabilities = sonarQubeOverviewManager
            .getIssues(projects, MAJOR, RuleType.VULNERABILITY.name());
        this.majorCodeSmells = sonarQubeOverviewManager
            .getIssues(projects, MAJOR, RuleType.CODE_SMELL.name());
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        LOGGER.info("Major issues retrieved ( {} s )",uncached);

        start = Instant.now();
        this.minorBugs = sonarQubeOverviewManager
            .getIssues(projects, MINOR, RuleType.BUG.name());
        this.minorVulnerabilities = sonarQubeOverviewManager
            .getIssues(projects, MINOR, RuleType.VULNERABILITY.name());
        this.minorCodeSmells = sonarQubeOverviewManager
            .getIssues(projects, MINOR, RuleType.CODE_SMELL.name());
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        LOGGER.info("Minor issues retrieved ( {} s )",uncached);

        start = Instant.now();
        this.infoBugs = sonarQubeOverviewManager.getIssues(projects, INFO, RuleType.BUG.name());
        this.infoVulnerabilities = sonarQubeOverviewManager
            .getIssues(projects, INFO, RuleType.VULNERABILITY.name());
        this.infoCodeSmells = sonarQubeOverviewManager
            .getIssues(projects, INFO, RuleType.CODE_SMELL.name());
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        LOGGER.info("Info issues retrieved ( {} s )",uncached);

        start = Instant.now();
        // Only hotspots in the TO_REVIEW status are counted for the priority page.
        this.sonarQubeHotspotsBreakdown = sonarqubeHotspotsManager
                .getSonarQubeHotspotsBreakdown(projects, SonarQubeHotspotStatus.TO_REVIEW);
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        LOGGER.info("Hotspots breakdown retrieved ( {} s )",uncached);

        start = Instant.now();
        // alert_status is requested here because the status lists and the health counts below are
        // built from it. ncloc is needed for the empty-project check on each row.
        List<String> metrics = Arrays.asList(
            "ncloc", "bugs", "vulnerabilities", "security_hotspots", "code_smells",
            "duplicated_lines", "lines", "conditions_to_cover", "uncovered_conditions",
            "lines_to_cover", "uncovered_lines", "reliability_rating", "security_rating",
            "security_review_rating", "sqale_rating", "alert_status"
        );
        this.formattedProjectMeasuresMap = FormatUtils.formatProjectMeasuresMap(
                sonarQubeOverviewManager.getProjectMeasures(projects, metrics), userLocale);
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        LOGGER.info("Project measures retrieved ( {} s )",uncached);

        start = Instant.now();
        this.projectInformationMap = sonarQubeOverviewManager
            .getProjectInformation(projects, this.organization);
        // Adds the qualityGate and tags entries to each project's inner map. getProjectInformation
        // must therefore return an entry for every key, or the lookup there throws
        // NullPointerException.
        generateAdditionalInformationForProjects(projects, projectInformationMap);
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        LOGGER.info("Project information retrieved ( {} s )",uncached);
        
        start = Instant.now();
        this.stagnantProjectsInformationMap = new HashMap<>();
        this.stagnantDaysByProject = new HashMap<>();
        this.stagnantMonths = stagnantMonths;
        // Finds stagnant projects. A project is stagnant when its last analysis date is before
        // today minus stagnantMonths months.
        for (String project : projects) {
            Map<String, String> projectInfo = projectInformationMap.get(project);
            // A project with no analysis date is never counted as stagnant. Every project still
            // needs an information entry, since projectInfo is dereferenced before the check.
            if (ParamsUtils.hasValue(projectInfo.get("date"))) {
                
                Date projectDate = DateUtils.parseDateOrDateTime(projectInfo.get("date"));
                Calendar stagnantDate = Calendar.getInstance();
                // Calendar month arithmetic keeps the day of the month. With stagnantMonths 3, a
                // project last analysed about 100 days ago is older than the cutoff and is
                // stagnant, while one analysed 60 days ago is not.
                stagnantDate.add(Calendar.MONTH, -stagnantMonths);
                if (projectDate.before(stagnantDate.getTime())) {
                    LOGGER.debug("... stagnant project: {} (last analysis was {})", project, projectDate);
                    this.stagnantProjectsInformationMap.put(project, projectInfo);
                    
                    // Diff between current day with stagnant date (in days)
                    long dateTimeDiff = Math.abs(Calendar.getInstance().getTime().getTime() - projectDate.getTime());
                    // Converting milliseconds to days truncates, so 100.9 days is stored as 100.
                    long stagnantDays = TimeUnit.DAYS.convert(dateTimeDiff, TimeUnit.MILLISECONDS);
                    stagnantDaysByProject.put(project, stagnantDays);
                }
            }
        }
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        // Sorts the keys by stagnant days, largest first. The page body relies on this order.
        this.stagnantProjects = new ArrayList<>(sortByValue(stagnantDaysByProject).keySet());
        LOGGER.info("Stagnant Project information retrieved ( {} s )",uncached);
        LOGGER.info("{} stagnant projects found.", stagnantProjectsInformationMap.size());
        
        start = Instant.now();
        this.passingProjects = new ArrayList<>();
        this.failingProjects = new ArrayList<>();
        this.notComputedProjects = new ArrayList<>();
        // The three lists are created just above, because this method only adds to them.
        generateProjectsListByStatus();
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        LOGGER.info("Process projects quality gates ( {} s )",uncached);

        start = Instant.now();
        // One history request per project, so this step grows with the project count.
        this.projectHistoryMap = getProjectHistoryMap(projects);
        uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
        LOGGER.info("Activity for all projects and main metrics retrieved ( {} s )",uncached);

        // Sets OK and ERROR to zero, then adds one for each project's alert_status. generateHeader
        // later reads OK and ERROR through the same getter.
        Map<String, String> healthRatingSummary = sonarQubeOverviewSummary.getHealthRatingDistribution();
        healthRatingSummary.put("OK", "0");
        healthRatingSummary.put("ERROR", "0");
        for (String project : projects) {
            String status = formattedProjectMeasuresMap.get(project).get("alert_status");
            // A status with no entry yet starts at 0. For example, three projects with OK, OK and
            // ERROR leave OK as "2" and ERROR as "1".
            int currentValue = healthRatingSummary.get(status) != null ? Integer.parseInt(healthRatingSummary.get(status)) : 0;
            healthRatingSummary.put(status, (currentValue+1) + "");
        }

        // Scales the logo when it is taller than MAX_FOOTER_LOGO_HEIGHT, and keeps its aspect
        // ratio.
        BufferedImage logoImg = ReportUtils.generateFooterImage(logoURL);
        // The width is scaled by the same ratio as the height, using integer division. A logo
        // twice as tall as the cap ends up half as wide and exactly as tall as the cap. A logo at
        // or below the cap keeps its own size.
        footerScaledWidth =
                logoImg.getHeight() > ReportConstants.MAX_FOOTER_LOGO_HEIGHT.intValue()
                        ? logoImg.getWidth() * ReportConstants.MAX_FOOTER_LOGO_HEIGHT.intValue() / logoImg.getHeight()
                        : logoImg.getWidth();
        footerScaledHeight =
                logoImg.getHeight() > ReportConstants.MAX_FOOTER_LOGO_HEIGHT.intValue()
                        ? ReportConstants.MAX_FOOTER_LOGO_HEIGHT.intValue() : logoImg.getHeight();
        
        // The logo is encoded as PNG bytes so PDFBox can build an image object that belongs to the
        // output document.
        ByteArrayOutputStream logoBytes = new ByteArrayOutputStream();

        ImageIO.write(logoImg, "PNG", logoBytes);
        logoBytes.flush();
        byte[] logoImgData = logoBytes.toByteArray();
        logoBytes.close();

       pdFooterImage = PDImageXObject.createFromByteArray(document, logoImgData, "footer");

        // Keys are the lower-case issue types that drawRules builds from rule.getType(). "hotspot"
        // and "security_hotspot" use the same picture.
        iconIssueTypeMap = new HashMap<>();
        iconIssueTypeMap.put("bug", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/icon-bug.png"), "icon-bug"));
        iconIssueTypeMap.put("code_smell", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/icon-code_smell.png"), "icon-code_smell"));
        iconIssueTypeMap.put("hotspot", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/icon-hotspot.png"), "icon-hotspot"));
        iconIssueTypeMap.put("security_hotspot", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/icon-hotspot.png"), "icon-security_hotspot"));
        iconIssueTypeMap.put("vulnerability", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/icon-vulnerability.png"), "icon-vulnerability"));

        // Keys are lower case because drawRules lower-cases the severity constant before looking
        // up the icon.
        iconSeverityMap = new HashMap<>();
        iconSeverityMap.put("blocker", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/severity-blocker.png"), "icon-blocker"));
        iconSeverityMap.put("critical", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/severity-critical.png"), "icon-critical"));
        iconSeverityMap.put("major", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/severity-major.png"), "icon-major"));
        iconSeverityMap.put("minor", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/severity-minor.png"), "icon-minor"));
        iconSeverityMap.put("info", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/severity-info.png"), "icon-info"));
        iconSeverityMap.put("multiple", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/severity-multiple.png"), "icon-multiple"));
        iconSeverityMap.put("none", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/severity-none.png"), "icon-none"));

        // Keys are the rating letters A to E. They are looked up with the summary's duplications
        // rating and each row's duplicationsRating value.
        iconDuplicationsRatingMap = new HashMap<>();
        iconDuplicationsRatingMap.put("A", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/duplications-rating-A.png"), "icon-dup-A"));
        iconDuplicationsRatingMap.put("B", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/duplications-rating-B.png"), "icon-dup-B"));
        iconDuplicationsRatingMap.put("C", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/duplications-rating-C.png"), "icon-dup-C"));
        iconDuplicationsRatingMap.put("D", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/duplications-rating-D.png"), "icon-dup-D"));
        iconDuplicationsRatingMap.put("E", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/duplications-rating-E.png"), "icon-dup-E"));

        // Keys are upper case to match the priority strings read from the hotspot breakdown.
        iconPriorityMap = new HashMap<>();
        iconPriorityMap.put("HIGH", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/priority-high.png"), "icon-priority-high"));
        iconPriorityMap.put("MEDIUM", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/priority-medium.png"), "icon-priority-medium"));
        iconPriorityMap.put("LOW", generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/priority-low.png"), "icon-priority-low"));

        this.iconProject = generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/project.png"), "icon-project");

        this.iconTag = generatePDImage(document, ReportUtils.readClasspathImage(
            "/static/images/icon-tag.png"), "icon-tag");

        // A user locale without its own bundle gets the base (English) bundle rather than the
        // server's default locale, which is left unchanged.
        this.messages = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", userLocale,
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));

    }

    /**
     * Disable the Security Hotspots by Severity Section from the report
     */
    public void disableHospotBySeveritySection() {
        // Must be called before generateOverviewReport. That method both fetches the hotspot rule
        // data and adds the extra page only while this flag is set.
        enableHotspotsBySeveritySection = false;
    }

    /**
     * Gathers TO_REVIEW hotspot counts per rule for every project, sums them across projects, and
     * then groups the rules by severity. It does nothing when the section is disabled.
     */
    private void generateHotspotsBySeverityData() throws SonarQubeException {

        if (enableHotspotsBySeveritySection) {

            Instant start;
            Double uncached;

            start = Instant.now();
            // Counts for the same rule are added together. A rule with 3 hotspots in one project
            // and 2 in another ends with 5.
            Map<String, Long> hotspots = new HashMap<>();
            for (String project : projects) {
                Instant projectStart = Instant.now();
                Map<String, Long> projectHotspots = sonarqubeHotspotsManager
                    .getAllSecurityHotspots(project, SonarQubeHotspotStatus.TO_REVIEW);
                for (Map.Entry<String, Long> hotspot : projectHotspots.entrySet()) {
                    Long value = hotspot.getValue();
                    if (hotspots.containsKey(hotspot.getKey())) {
                        value = hotspots.get(hotspot.getKey()) + hotspot.getValue();
                    }
                    hotspots.put(hotspot.getKey(), value);
                }

                Double projectUncached = Duration.between(projectStart, Instant.now()).toMillis() / 1000.0;
                // Projects with no hotspots are not logged, to keep the log short on large
                // organisations.
                if (projectHotspots.size() != 0) {
                    LOGGER.info("{} hotspots retrieved for project {} ( {} s )",projectHotspots.size(),project,projectUncached);
                }
            }
            uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
            LOGGER.info("All hotspots by rule retrieved ( {} s )",uncached);

            start = Instant.now();
            hotspotsBySeverityMap = generateHotspotsBySeverityMap(hotspots);
            uncached = Duration.between(start, Instant.now()).toMillis() / 1000.0;
            LOGGER.info("Hotspots by severity processed ( {} s )",uncached);
            LOGGER.debug("Blocker:  {}", sortByValue(hotspotsBySeverityMap.get(BLOCKER)));
            LOGGER.debug("Critical: {}", sortByValue(hotspotsBySeverityMap.get(CRITICAL)));
            LOGGER.debug("Major:    {}", sortByValue(hotspotsBySeverityMap.get(MAJOR)));
            LOGGER.debug("Minor:    {}", sortByValue(hotspotsBySeverityMap.get(MINOR)));
            LOGGER.debug("Info:     {}", sortByValue(hotspotsBySeverityMap.get(INFO)));
             
        }
    }

    /**
     * Looks up each rule's severity and puts the rule and its count into that severity's bucket.
     * All five buckets are created first, so the later lookups never get null for a known
     * severity.
     */
    private Map<String, Map<String, Long>> generateHotspotsBySeverityMap(
        Map<String, Long> hotspots) throws SonarQubeException {

        Map<String, Map<String, Long>> severityMap = new HashMap<>();
        severityMap.put(BLOCKER, new HashMap<>());
        severityMap.put(CRITICAL, new HashMap<>());
        severityMap.put(MAJOR, new HashMap<>());
        severityMap.put(MINOR, new HashMap<>());
        severityMap.put(INFO, new HashMap<>());

        for (Map.Entry<String, Long> entry : hotspots.entrySet()) {

            // One rule lookup per distinct rule key.
            SonarRule rule = sonarQubeRuleManager.getSonarRule(entry.getKey());
            String severity = rule.getSeverity();
            // A rule that comes back without a severity is logged and left out of every bucket, so
            // it appears on no page.
            if(severity != null && !severity.trim().isEmpty()){
                // The severity must match one of the five upper-case keys exactly, because it is
                // used directly as the bucket key.
                severityMap.get(severity).put(entry.getKey(), entry.getValue());
            } else{
                LOGGER.warn("Hotspot Rule {} no longer exists! Please, re-run analysis for all your projects!", entry.getKey());
            }

        }

        return severityMap;
    }

    /**
     * Generate PDF File for Project Summary.
     *
     * @param period activity chart period (date, last six months, last month or all data)
     * @throws SonarQubeException when there are communications errors with the SonarQube API.
     */
    public void generateOverviewReport(ActivityPeriod period)
        throws SonarQubeException, ParseException, IOException {

        // Runs first because the hotspot severity page below reads the map this call fills.
        generateHotspotsBySeverityData();

        // First page...
        PDPage overviewTemplateSummary;
        int pageCounter = 1;
        // pageCounter is 1-based, so pageCounter - 1 selects template page 0, the summary layout.
        overviewTemplateSummary = templateSummary.getPage(pageCounter - 1);
        // The output document must already hold at least one page for removePage(0). The template
        // summary page then takes its place as page 1.
        document.removePage(0);
        document.addPage(overviewTemplateSummary);

        // Tag filter drawn in the header of each page
        // The maximum length of the text on the page is determined
        String projectTagsText = "";
        // Turns the tag list into upper-case text without brackets, shortened to 70 characters.
        // For example, [web, api] becomes "WEB, API". An empty tag list leaves the text empty.
        if (!this.projectTags.isEmpty()) {
            projectTagsText = StringUtils.abbreviate(projectTags.toString().replace("[", "").replace("]", "").toUpperCase(this.userLocale), 70);
        }

        // APPEND mode draws over the template's existing content instead of replacing it. The try
        // block closes the stream before the next page is started.
        try (PDPageContentStream contentStream = new PDPageContentStream(document, overviewTemplateSummary, PDPageContentStream.AppendMode.APPEND, true)) {
            contentStream.setFont(fonts.getRegularFont(), 10);
            // Header
            PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.overview.header"), 545, 802);
            PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, projectTagsText, 545, 810);
            generateHeader(contentStream, sonarQubeOverviewSummary, fonts, period);
            // Overview Summary
            generateMainRatings(contentStream, sonarQubeOverviewSummary, fonts);
            generateOverallSection(contentStream, sonarQubeOverviewSummary, fonts, userLocale,
                period);
            // By Severity
            generateIssuesBySeveritySummary(contentStream, userLocale, fonts);
            // Footer
            generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
            // Post-increment prints 1 here and leaves the counter at 2 for the activity page.
            generatePageNumber(contentStream, fonts.getRegularFont(), pageCounter++);
        }

        // The activity page is built on template page 1 and numbered with the current counter
        // value, then the counter moves on.
        generateActivityPage(pageCounter++, period, projectTagsText);
        // Template page 1 is imported separately for each breakdown page, so each page gets its
        // own copy to draw on.
        PDPage originalTemplatePage = templateSummary.getPage(1); // Breakdown page

        // Reliability Breakdown
        PDPage page = document.importPage(originalTemplatePage);
        try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true)) {

            contentStream.setFont(fonts.getRegularFont(), 10);
            
            // Header
            PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.reliability.header"), 515, 802);
            PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, projectTagsText, 515, 810);
            
            contentStream.setFont(fonts.getRegularFont(), 10);
            generateSimpleHeader(contentStream, organization, fonts);
            generateIssuesBySeveritySection(contentStream,
                messages.getString("reporting.pdf.breakdown.reliability.title"), blockerBugs,
                criticalBugs,
                majorBugs, minorBugs, infoBugs);
            generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
            generatePageNumber(contentStream, fonts.getRegularFont(), pageCounter++);
        }

        // Security Breakdown
        page = document.importPage(originalTemplatePage);
        try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true)) {
            
            contentStream.setFont(fonts.getRegularFont(), 10);
            
            // Header
            PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.security.header"), 515, 802);
            PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, projectTagsText, 515, 810);
            
            contentStream.setFont(fonts.getRegularFont(), 10);
            generateSimpleHeader(contentStream, organization, fonts);
            
            generateIssuesBySeveritySection(contentStream,
                messages.getString("reporting.pdf.breakdown.security.title"),
                blockerVulnerabilities, criticalVulnerabilities, majorVulnerabilities,
                minorVulnerabilities, infoVulnerabilities);
            generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
            generatePageNumber(contentStream, fonts.getRegularFont(), pageCounter++);
        }

        // Sec. Review by Severity
        if (enableHotspotsBySeveritySection) {

            // When the section is disabled this page is not added, and every later page number
            // shifts down by one.
            page = document.importPage(originalTemplatePage);
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true)) {
                
                contentStream.setFont(fonts.getRegularFont(), 10);
            
                // Header
                PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.security-review.header"), 515, 802);
                PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, projectTagsText, 515, 810);
            
                contentStream.setFont(fonts.getRegularFont(), 10);
                generateSimpleHeader(contentStream, organization, fonts);
                
                // Hotspot rules grouped by their rule severity, drawn with the same list layout as
                // the issue breakdowns.
                generateIssuesBySeveritySection(contentStream,
                    messages.getString(
                        "reporting.pdf.breakdown.security-review.severities.title"),
                    hotspotsBySeverityMap.get(BLOCKER), hotspotsBySeverityMap.get(CRITICAL),
                    hotspotsBySeverityMap.get(MAJOR),
                    hotspotsBySeverityMap.get(MINOR), hotspotsBySeverityMap.get(INFO));
                generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
                generatePageNumber(contentStream, fonts.getRegularFont(), pageCounter++);
            }
        }

        // Sec. Review by Priority
        originalTemplatePage = templateSummary.getPage(2);
        // The priority page uses template page 2. The maintainability page after it switches back
        // to template page 1.
        page = document.importPage(originalTemplatePage);
        try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true)) {

            contentStream.setFont(fonts.getRegularFont(), 10);
            
            // Header
            PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.security-review.header"), 515, 802);
            PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, projectTagsText, 515, 810);
            
            contentStream.setFont(fonts.getRegularFont(), 10);
            generateSimpleHeader(contentStream, organization, fonts);
            
            generateHotspotByPrioritySection(contentStream,
                messages.getString("reporting.pdf.breakdown.security-review.priorities.title"));
            generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
            generatePageNumber(contentStream, fonts.getRegularFont(), pageCounter++);
        }

        // Maintainability Breakdown
        originalTemplatePage = templateSummary.getPage(1);
        page = document.importPage(originalTemplatePage);
        try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true)) {

            contentStream.setFont(fonts.getRegularFont(), 10);

            // Header
            PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.maintainability.header"), 515, 802);
            PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, projectTagsText, 515, 810);

            contentStream.setFont(fonts.getRegularFont(), 10);
            generateSimpleHeader(contentStream, organization, fonts);
            
            generateIssuesBySeveritySection(contentStream,
                messages.getString("reporting.pdf.breakdown.maintainability.title"),
                blockerCodeSmells, criticalCodeSmells, majorCodeSmells, minorCodeSmells,
                infoCodeSmells);
            generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
            generatePageNumber(contentStream, fonts.getRegularFont(), pageCounter++);
        }

        // Failing Projects
        int pages = (int) Math.ceil((double) failingProjects.size() / PROJECTS_PER_PAGE);
        // Number of pages is the ceiling of the count divided by PROJECTS_PER_PAGE. For example,
        // 35 failing projects need ceil(35 / 17) = 3 pages. An empty list gives 0 pages, so no
        // failing page is produced.
        for (int pageIndex = 0; pageIndex < pages; pageIndex++) {
            originalTemplatePage = templateSummary.getPage(3);
            page = document.importPage(originalTemplatePage);
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true)) {

                LOGGER.debug("... generating failing project breakdown page {}", pageIndex);
                contentStream.setFont(fonts.getRegularFont(), 10);

                // Header
                PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.projects.header"), 515, 802);
                PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, projectTagsText, 515, 810);

                contentStream.setFont(fonts.getRegularFont(), 10);
                generateSimpleHeader(contentStream, organization, fonts);
                
                // The page is passed along so the project name links are attached to this page.
                generateProjectBreakdownPage(contentStream,
                    messages.getString("reporting.pdf.breakdown.projects.title.failing"),
                    failingProjects, pageIndex, pages, period, page);
                generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
                generatePageNumber(contentStream, fonts.getRegularFont(), pageCounter++);
            }
        }

        // Passing Projects
        pages = (int) Math.ceil((double) passingProjects.size() / PROJECTS_PER_PAGE);
        for (int pageIndex = 0; pageIndex < pages; pageIndex++) {
            originalTemplatePage = templateSummary.getPage(3);
            page = document.importPage(originalTemplatePage);
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true)) {

                LOGGER.debug("... generating passing project breakdown page {}", pageIndex);
                contentStream.setFont(fonts.getRegularFont(), 10);

                // Header
                PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.projects.header"), 515, 802);
                PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, projectTagsText, 515, 810);

                contentStream.setFont(fonts.getRegularFont(), 10);
                generateSimpleHeader(contentStream, organization, fonts);
                
                generateProjectBreakdownPage(contentStream,
                    messages.getString("reporting.pdf.breakdown.projects.title.passing"),
                    passingProjects, pageIndex, pages, period, page);
                generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
                generatePageNumber(contentStream, fonts.getRegularFont(), pageCounter++);
            }
        }

        // Not computed Projects
        pages = (int) Math.ceil((double) notComputedProjects.size() / PROJECTS_PER_PAGE);
        for (int pageIndex = 0; pageIndex < pages; pageIndex++) {
            originalTemplatePage = templateSummary.getPage(3);
            page = document.importPage(originalTemplatePage);
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true)) {

                LOGGER.debug("... generating not computed project breakdown page {}", pageIndex);
                contentStream.setFont(fonts.getRegularFont(), 10);

                // Header
                PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.projects.header"), 515, 802);
                PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, projectTagsText, 515, 810);

                contentStream.setFont(fonts.getRegularFont(), 10);
                generateSimpleHeader(contentStream, organization, fonts);
                
                generateProjectBreakdownPage(contentStream,
                    messages.getString("reporting.pdf.breakdown.projects.title.notcomputed"),
                    notComputedProjects, pageIndex, pages, period, page);
                generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
                generatePageNumber(contentStream, fonts.getRegularFont(), pageCounter++);
            }
        }

        // Stagnant Projects
        pages =
            (int) Math.ceil((double) stagnantProjectsInformationMap.size() / STAGNANT_PROJECTS_PER_PAGE);
        // At least one stagnant page is always produced, so that the nothing-stagnant message can
        // be shown.
        if (pages == 0) {
            pages++;
        }
        for (int pageIndex = 0; pageIndex < pages; pageIndex++) {
            // Unlike the earlier loops, the template page is passed straight into importPage,
            // without a local variable.
            page = document.importPage(templateSummary.getPage(3));
            try (PDPageContentStream contentStream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true)) {

                contentStream.setFont(fonts.getRegularFont(), 10);

                // Header
                PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.stagnant.projects.header"), 515, 802);
                PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, projectTagsText, 515, 810);

                contentStream.setFont(fonts.getRegularFont(), 10);
                generateSimpleHeader(contentStream, organization, fonts);
                
                // pageCounter - 1 is the zero-based index of the page being drawn, given that the
                // document holds exactly one page per counted page.
                generateStagnantProjectBreakdownPage(contentStream,
                    messages.getString("reporting.pdf.breakdown.stagnant.projects.title"),
                    stagnantProjects, stagnantProjectsInformationMap, pageIndex, pages, document.getPage(pageCounter - 1));
                generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
                generatePageNumber(contentStream, fonts.getRegularFont(), pageCounter++);
            }
        }

        // Runs after all pages exist, so every page gets the watermark.
        generateLicenseWaterMark(document, trialLicense);
    }

    /**
     * Generate top header for first page of the Report.
     *
     * @param contentStream PDF content stream
     * @param sonarQubeOverviewSummary Overview Summary
     * @param fonts All fonts
     * @param period activity chart period (date, last six months, last month or all data)
     * @throws ParseException if there is a parsing error can't extract values from overview summary
     */
    private void generateHeader(PDPageContentStream contentStream,
        SonarQubeOverviewSummary sonarQubeOverviewSummary, Fonts fonts, ActivityPeriod period)
            throws ParseException, IOException {

        // Draws the first page header: organization, today's date, branch label, lines of code
        // with their change over the period, the project count with an empty-project note, the
        // quality gate pass and fail counts, and the overall health rating.
        LOGGER.trace("Generating header...");

        // Organization
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 10, organization, 53, 742);
        // Date
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 10,
            FormatUtils.getDate(userLocale).format(new Date()), 458, 742);
        // Branch
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 10, "main branch", 314, 742);

        // Project Summary
        // LOC
        PdfUtils.drawSizeRatingCircle(contentStream, 69, 705, 12);
        // White text is drawn on top of the size rating circle. The color is set back to black
        // before the next text.
        contentStream.setNonStrokingColor(Color.WHITE);
        PdfUtils.drawCenterText(contentStream, fonts.getLightFont(), 12,
            sonarQubeOverviewSummary.getSizeRating(), 69, 717);
        // Change in total lines of code over the period. It is computed from the merged ncloc
        // series for all projects.
        String valDifLCO = FormatUtils.getNumber(userLocale).format(
                ChartUtils.getDifferencialValueFromActivityPeriod(
                        period,
                        periodDate,
                        generateChartSeriesForMetric("ncloc", period)
                )
        );

        contentStream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 24,
            sonarQubeOverviewSummary.getNcloc(), 135, 698);
        PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 10,
                ReportUtils.printPrettyDiffValue(unitUtils.numberWithUnit(valDifLCO)), 160, 696);
        // The legend message takes the formatted periodDate as its argument. The key is chosen
        // from the period name, such as reporting.pdf.evolution.header.LAST_MONTH.
        PdfUtils.drawText(contentStream, fonts.getLightFont(), 6, MessageFormat.format(messages.getString("reporting.pdf.evolution.header."+period.name()), dateFormat.format(periodDate)), 165, 683);

        // Projects
        Long nEmptyProjects = (NumberFormat.getInstance(userLocale).parse(
            sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("A")).longValue()
            + NumberFormat.getInstance(userLocale).parse(sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("B"))
                    .longValue()
            + NumberFormat.getInstance(userLocale).parse(sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("C"))
                    .longValue()
            + NumberFormat.getInstance(userLocale).parse(
                sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("D")).longValue()
            + NumberFormat.getInstance(userLocale).parse(
                sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("E")).longValue());
        // Projects that fall in no reliability rating are counted as empty. The distribution
        // values are formatted strings, so they are parsed with the locale's number format. For
        // example, with 12 projects in total and A to E adding up to 10, the note reads 2.
        nEmptyProjects = sonarQubeOverviewSummary.getTotalProjects().intValue() - nEmptyProjects;

        contentStream.setNonStrokingColor(Color.BLACK);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 24,
            FormatUtils.getNumber(userLocale).format(sonarQubeOverviewSummary.getTotalProjects()), 458, 698);
        if (nEmptyProjects != 0) {
            contentStream.setNonStrokingColor(Color.GRAY);
            PdfUtils.drawText(contentStream, fonts.getRegularFont(), 6, FormatUtils.getNumber(userLocale).format(nEmptyProjects)
                    + " " + messages.getString("reporting.pdf.emptyprojects"), 458, 688);
            contentStream.setNonStrokingColor(Color.BLACK);
        }
        // Draws 24 circles one point apart on each of two rows, at x 350 to 373. The overlapping
        // shapes form the bands behind the PASSED and FAILED labels, which are centred at x 362.
        for (int i = 0; i < 24; i++) {
            PdfUtils.drawEmptyRatingCircle(contentStream, 350 + i, 712, 4, "A");
            PdfUtils.drawEmptyRatingCircle(contentStream, 350 + i, 699, 4, "E");
        }

        contentStream.setNonStrokingColor(Color.WHITE);
        PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 6,
            messages.getString("reporting.pdf.quality.gate.status.PASSED"), 362, 718);
        PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 6,
            messages.getString("reporting.pdf.quality.gate.status.FAILED"), 362, 705);
        contentStream.setNonStrokingColor(Color.BLACK);
        // These counts come from the OK and ERROR entries that the constructor wrote into the
        // health distribution.
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 7,
            sonarQubeOverviewSummary.getHealthRatingDistribution().get("OK"), 380, 710);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 7,
            sonarQubeOverviewSummary.getHealthRatingDistribution().get("ERROR"), 380, 697);

        contentStream.setNonStrokingColor(new Color(128, 125, 120));
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 8,
            messages.getString("reporting.pdf.health.rating.title"), 314, 721);
        contentStream.setNonStrokingColor(Color.BLACK);

        // Project Health Rating
        long ratingOK = Long.parseLong(sonarQubeOverviewSummary.getHealthRatingDistribution().get("OK"));
        // The share of passing projects is an integer percentage. For example, 7 OK out of 10
        // gives 70, and 2 out of 3 gives 66 because the division truncates.
        // FormatUtils.toHealthRating turns this percentage into the letter drawn in the circle.
        long ratingERROR = Long.parseLong(sonarQubeOverviewSummary.getHealthRatingDistribution().get("ERROR"));
        long nProjects = ratingOK + ratingERROR;
        LOGGER.debug("Health rating: OK = {} ERROR = {}", ratingOK, ratingERROR);
        String rating = "A";
        // With no counted projects the percentage is not computed, and the rating stays A.
        if (nProjects != 0) {
            Long auxRatingValue = ratingOK * 100 / nProjects;
            LOGGER.debug("Global health rating value computed: {}", auxRatingValue);
            rating = FormatUtils.toHealthRating(auxRatingValue);
            LOGGER.debug("Global health rating value:          {}", rating);
        }
        PdfUtils.drawRatingCircle(contentStream, 326, 705, 12, rating, fonts.getLightFont());
        LOGGER.trace("Header Done!");
    }

    /**
     * Draws the header line used on all pages after the first: organization, today's date in the
     * user locale, and the fixed label "main branch".
     */
    private void generateSimpleHeader(PDPageContentStream contentStream, String organization,
        Fonts fonts) {
        LOGGER.trace("Generating simple header...");
        // Organization
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 10, organization, 53, 742);
        // Date
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 10,
            FormatUtils.getDate(userLocale).format(new Date()), 458, 742);
        // Branch
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 10, "main branch", 314, 742);
        LOGGER.trace("Header Done!");
    }

    /**
     * Stamps the first page of a watermark PDF onto the foreground of every page, only when
     * trialLicense is set.
     */
    private void generateLicenseWaterMark(PDDocument document, boolean trialLicense) {
        if (trialLicense) {
            LOGGER.debug("Generating watermark...");
            String trialWatermark = "/static/templates/trial-watermark_en.pdf";
            // Spanish-language locales get the Spanish watermark. Every other language gets the
            // English one.
            if (userLocale.getLanguage().equals("es")) {
                trialWatermark = "/static/templates/trial-watermark_es.pdf";
            }
            try (Overlay overlay = new Overlay()) {
                PDDocument firstPageOverlay = PDDocument
                    .load(OverviewReportEngine.class.getResourceAsStream(trialWatermark));
                HashMap<Integer, PDDocument> overlayGuide = new HashMap<>();
                // Overlay page numbers are 1-based, so page i of the document is mapped as i + 1.
                for (int i = 0; i < document.getNumberOfPages(); i++) {
                    overlayGuide.put(i + 1, firstPageOverlay);
                }
                overlay.setInputPDF(document);
                overlay.setOverlayPosition(Overlay.Position.FOREGROUND);
                overlay.overlayDocuments(overlayGuide);
            } catch (IOException e) {
                // A watermark failure is only logged, so the report is still produced without the
                // stamp.
                LOGGER.error("Unable to generate trial watermark in PDF", e);
            }
            LOGGER.debug("Watermark Done!");
        }
    }

    /**
     * Generate the Main Ratings section of the First Page.
     *
     * @param contentStream PDF content stream target
     * @param sonarQubeOverviewSummary Projects Summary
     * @param fonts All SonarQube fonts
     * @throws ParseException if there is a parsing error
     * @throws IOException if there is a drawing error
     */
    private void generateMainRatings(PDPageContentStream contentStream,
        SonarQubeOverviewSummary sonarQubeOverviewSummary, Fonts fonts)
            throws ParseException, IOException {

        // Draws the first page quality model: four global rating circles, A to E distribution rows
        // for reliability, security and maintainability, and the coverage and duplication bands.
        LOGGER.debug("Generating main quality model section...");

        // Each global letter is computed from that dimension's distribution. The security hotspot
        // circle uses its own distribution, but that distribution gets no rows below.
        String reliabilityRatingValue =
            ReportUtils.computeGlobalRating(sonarQubeOverviewSummary.getReliabilityRatingDistribution(),
                userLocale);
        String securityRatingValue =
            ReportUtils.computeGlobalRating(sonarQubeOverviewSummary.getSecurityRatingDistribution(),
                userLocale);
        String securityReviewRatingValue = ReportUtils.computeGlobalRating(
            sonarQubeOverviewSummary.getSecurityReviewRatingDistribution(), userLocale);
        String maintainabilityRatingValue = ReportUtils.computeGlobalRating(
            sonarQubeOverviewSummary.getMaintainabilityRatingDistribution(), userLocale);

        // Maintainability / Reliability / Security
        PdfUtils.drawIcon(contentStream, iconIssueTypeMap.get("bug"), 48, 641, 16, 16);
        // The four icons line up with the rating circles at x 101, 252, 338 and 486, one icon per
        // column.
        PdfUtils.drawIcon(contentStream, iconIssueTypeMap.get("vulnerability"), 244, 641, 16, 16);
        PdfUtils.drawIcon(contentStream, iconIssueTypeMap.get("security_hotspot"), 330, 641, 16, 16);
        PdfUtils.drawIcon(contentStream, iconIssueTypeMap.get("code_smell"), 420, 641, 16, 16);

        PdfUtils.drawRatingCircle(contentStream, 101, 608, 25, reliabilityRatingValue,
            fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 252, 608, 25, securityRatingValue, fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 338, 608, 25, securityReviewRatingValue,
            fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 486, 608, 25, maintainabilityRatingValue,
            fonts.getLightFont());

        // Rows are 20 points apart, from y 462 for A down to 382 for E. The count text and the bar
        // for each letter sit on the same row.
        PdfUtils.drawRatingCircle(contentStream, 60, 462, 7, "A", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 60, 442, 7, "B", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 60, 422, 7, "C", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 60, 402, 7, "D", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 60, 382, 7, "E", fonts.getLightFont());

        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("A"), 132, 458);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("B"), 132, 438);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("C"), 132, 418);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("D"), 132, 398);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("E"), 132, 378);

        // Each bar is 50 points wide and 10 high. It receives the total project count and this
        // letter's count, which is parsed from the locale-formatted string.
        PdfUtils.drawDistributionRatingRectangle(contentStream, 78, 457, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("A")).intValue(),
            "A");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 78, 437, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("B")).intValue(),
            "B");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 78, 417, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("C")).intValue(),
            "C");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 78, 397, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("D")).intValue(),
            "D");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 78, 377, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getReliabilityRatingDistribution().get("E")).intValue(),
            "E");

        PdfUtils.drawRatingCircle(contentStream, 250, 462, 7, "A", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 250, 442, 7, "B", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 250, 422, 7, "C", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 250, 402, 7, "D", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 250, 382, 7, "E", fonts.getLightFont());

        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getSecurityRatingDistribution().get("A"), 322, 458);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getSecurityRatingDistribution().get("B"), 322, 438);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getSecurityRatingDistribution().get("C"), 322, 418);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getSecurityRatingDistribution().get("D"), 322, 398);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getSecurityRatingDistribution().get("E"), 322, 378);

        PdfUtils.drawDistributionRatingRectangle(contentStream, 268, 457, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getSecurityRatingDistribution().get("A")).intValue(),
            "A");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 268, 437, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getSecurityRatingDistribution().get("B")).intValue(),
            "B");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 268, 417, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getSecurityRatingDistribution().get("C")).intValue(),
            "C");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 268, 397, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getSecurityRatingDistribution().get("D")).intValue(),
            "D");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 268, 377, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getSecurityRatingDistribution().get("E")).intValue(),
            "E");

        PdfUtils.drawRatingCircle(contentStream, 446, 462, 7, "A", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 446, 442, 7, "B", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 446, 422, 7, "C", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 446, 402, 7, "D", fonts.getLightFont());
        PdfUtils.drawRatingCircle(contentStream, 446, 382, 7, "E", fonts.getLightFont());

        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getMaintainabilityRatingDistribution().get("A"), 518, 458);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getMaintainabilityRatingDistribution().get("B"), 518, 438);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getMaintainabilityRatingDistribution().get("C"), 518, 418);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getMaintainabilityRatingDistribution().get("D"), 518, 398);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getMaintainabilityRatingDistribution().get("E"), 518, 378);

        PdfUtils.drawDistributionRatingRectangle(contentStream, 464, 457, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getMaintainabilityRatingDistribution().get("A")).intValue(),
            "A");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 464, 437, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getMaintainabilityRatingDistribution().get("B")).intValue(),
            "B");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 464, 417, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getMaintainabilityRatingDistribution().get("C")).intValue(),
            "C");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 464, 397, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getMaintainabilityRatingDistribution().get("D")).intValue(),
            "D");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 464, 377, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getMaintainabilityRatingDistribution().get("E")).intValue(),
            "E");

        // Coverage / Duplications
        PdfUtils.drawCoverage(contentStream, 257, 178, 7, 5, 90d, new Color(246, 246, 246));
        // Each coverage legend circle is filled with a sample percentage inside the band written
        // beside it. For example, 73 sits next to "< 80%".
        PdfUtils.drawCoverage(contentStream, 257, 158, 7, 5, 73d, new Color(246, 246, 246));
        PdfUtils.drawCoverage(contentStream, 257, 138, 7, 5, 60d, new Color(246, 246, 246));
        PdfUtils.drawCoverage(contentStream, 257, 118, 7, 5, 40d, new Color(246, 246, 246));
        PdfUtils.drawCoverage(contentStream, 257, 98, 7, 5, 15d, new Color(246, 246, 246));

        // Band labels for the coverage circles, right-aligned just left of them at x 246.
        PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 5, "> 80%", 246, 183);
        PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 5, "< 80%", 246, 163);
        PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 5, "< 70%", 246, 143);
        PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 5, "< 50%", 246, 123);
        PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 5, "< 30%", 246, 103);

        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getCoverageRatingDistribution().get("A"), 322, 174);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getCoverageRatingDistribution().get("B"), 322, 154);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getCoverageRatingDistribution().get("C"), 322, 134);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getCoverageRatingDistribution().get("D"), 322, 114);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getCoverageRatingDistribution().get("E"), 322, 94);

        PdfUtils.drawDistributionRatingRectangle(contentStream, 268, 173, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getCoverageRatingDistribution().get("A")).intValue(), "A");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 268, 153, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getCoverageRatingDistribution().get("B")).intValue(), "B");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 268, 133, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getCoverageRatingDistribution().get("C")).intValue(), "C");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 268, 113, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getCoverageRatingDistribution().get("D")).intValue(), "D");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 268, 93, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getCoverageRatingDistribution().get("E")).intValue(), "E");

        // Duplication bands are shown with the same A to E icons used for each project's
        // duplication rating.
        PdfUtils.drawIcon(contentStream, iconDuplicationsRatingMap.get("A"), 442, 170, 16, 16);
        PdfUtils.drawIcon(contentStream, iconDuplicationsRatingMap.get("B"), 442, 150, 16, 16);
        PdfUtils.drawIcon(contentStream, iconDuplicationsRatingMap.get("C"), 442, 130, 16, 16);
        PdfUtils.drawIcon(contentStream, iconDuplicationsRatingMap.get("D"), 442, 110, 16, 16);
        PdfUtils.drawIcon(contentStream, iconDuplicationsRatingMap.get("E"), 442, 90, 16, 16);

        PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 5, "< 3% ", 440, 183);
        PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 5, "< 5% ", 440, 163);
        PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 5, "< 10%", 440, 143);
        PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 5, "< 20%", 440, 123);
        PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 5, "> 20%", 440, 103);

        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getDuplicationsRatingDistribution().get("A"), 518, 174);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getDuplicationsRatingDistribution().get("B"), 518, 154);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getDuplicationsRatingDistribution().get("C"), 518, 134);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getDuplicationsRatingDistribution().get("D"), 518, 114);
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 12,
            sonarQubeOverviewSummary.getDuplicationsRatingDistribution().get("E"), 518, 94);

        PdfUtils.drawDistributionRatingRectangle(contentStream, 464, 173, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getDuplicationsRatingDistribution().get("A")).intValue(),
            "A");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 464, 153, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getDuplicationsRatingDistribution().get("B")).intValue(),
            "B");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 464, 133, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getDuplicationsRatingDistribution().get("C")).intValue(),
            "C");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 464, 113, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getDuplicationsRatingDistribution().get("D")).intValue(),
            "D");
        PdfUtils.drawDistributionRatingRectangle(contentStream, 464, 93, 50, 10,
            sonarQubeOverviewSummary.getTotalProjects(), FormatUtils.getNumber(userLocale).parse(
                sonarQubeOverviewSummary.getDuplicationsRatingDistribution().get("E")).intValue(),
            "E");

        LOGGER.debug("Done!");
    }

    /**
     * Draws the four headline counts with their change over the period, the coverage circle and
     * percentage, and the duplication icon and density.
     */
    private void generateOverallSection(PDPageContentStream pdFile,
        SonarQubeOverviewSummary sonarQubeOverviewSummary, Fonts fonts, Locale userLocale,
        ActivityPeriod period) throws IOException {

        // Fonts
        PDFont fontBold = fonts.getBoldFont();
        PDFont fontNormal = fonts.getLightFont();
        
        // Each change is computed from the merged series for all projects and then formatted in
        // the user locale before the unit is added.
        String valDifBugs = FormatUtils.getNumber(userLocale).format(
                ChartUtils.getDifferencialValueFromActivityPeriod(
                        period,
                        periodDate,
                        generateChartSeriesForMetric("bugs", period)
                )
        );
        String valDifVulns = FormatUtils.getNumber(userLocale).format(
                ChartUtils.getDifferencialValueFromActivityPeriod(
                        period,
                        periodDate,
                        generateChartSeriesForMetric("vulnerabilities", period)
                )
        );
        String valDifHotspots = FormatUtils.getNumber(userLocale).format(
                ChartUtils.getDifferencialValueFromActivityPeriod(
                        period,
                        periodDate,
                        generateChartSeriesForMetric("security_hotspots", period)
                )
        );
        String valDifCodeSmells = FormatUtils.getNumber(userLocale).format(
                ChartUtils.getDifferencialValueFromActivityPeriod(
                        period,
                        periodDate,
                        generateChartSeriesForMetric("code_smells", period)
                )
        );

        // Pale yellow band behind the row of period changes at y 530.
        PdfUtils.drawRectangle(pdFile, 36, 509, 521, 18, new Color(252, 243, 215));

        LOGGER.debug("Generating overall section...");
        LOGGER.debug("           ... drawing bugs ...");
        // Counts are centred under the matching rating circles, at x 101, 252, 338 and 486.
        PdfUtils.drawCenterText(pdFile, fontBold, 24, sonarQubeOverviewSummary.getBugs(), 101, 570);
        PdfUtils.drawCenterText(pdFile, fontNormal, 12,
            ReportUtils.printPrettyDiffValue(unitUtils.numberWithUnit(valDifBugs)), 101, 530);

        LOGGER.debug("           ... drawing vulnerabilities ...");
        PdfUtils.drawCenterText(pdFile, fontBold, 24,
            sonarQubeOverviewSummary.getVulnerabilities(), 252, 570);
        PdfUtils.drawCenterText(pdFile, fontNormal, 12,
            ReportUtils.printPrettyDiffValue(unitUtils.numberWithUnit(valDifVulns)), 252, 530);

        LOGGER.debug("           ... drawing code smells ...");
        PdfUtils.drawCenterText(pdFile, fontBold, 24,
            sonarQubeOverviewSummary.getCodeSmells(), 486, 570);
        PdfUtils.drawCenterText(pdFile, fontNormal, 12,
            ReportUtils.printPrettyDiffValue(unitUtils.numberWithUnit(valDifCodeSmells)), 486, 530);

        LOGGER.debug("           ... drawing security hotspots ...");
        PdfUtils.drawCenterText(pdFile, fontBold, 24,
            sonarQubeOverviewSummary.getSecurityHotspots(), 338, 570);
        PdfUtils.drawCenterText(pdFile, fontNormal, 12,
            ReportUtils.printPrettyDiffValue(unitUtils.numberWithUnit(valDifHotspots)), 338, 530);

        // Period legend right-aligned at the right edge of the band.
        PdfUtils.drawRightAlignedText(pdFile, fonts.getLightFont(), 6, MessageFormat.format(messages.getString("reporting.pdf.evolution.header."+period.name()), dateFormat.format(periodDate)), 557, 508);

        Double coverage;
        // The coverage text is parsed with the locale number format. A parse error or a drawing
        // error is logged and skips only the circle, and the coverage text is still drawn below.
        try {
            coverage = NumberFormat.getInstance(userLocale).parse(sonarQubeOverviewSummary.getCoverage()).doubleValue();
            LOGGER.debug("           ... drawing coverage circle ... {}", coverage);
            // A value that parses to NaN draws no circle.
            if(!coverage.isNaN()){
                PdfUtils.drawCoverage(pdFile, 295, 275, 25, 20, coverage);
            }
        } catch (ParseException e) {
            LOGGER.error("Error parsing coverage: {}", sonarQubeOverviewSummary.getCoverage(), e);
        } catch (Throwable e){
                LOGGER.error("Error drawing coverage circle: {}", e.getMessage());
        }

        LOGGER.debug("           ... drawing coverage ... ");
        PdfUtils.drawCenterText(pdFile, fontBold, 24, sonarQubeOverviewSummary.getCoverage(), 295, 255);

        Double duplications;
        try {
            // Parsed the same way as coverage. The icon is chosen by the summary's duplications
            // rating letter, not by the parsed number.
            duplications = NumberFormat.getInstance(userLocale).parse(sonarQubeOverviewSummary.getDuplicationDensity()).doubleValue();
            LOGGER.debug("           ... drawing duplicated rating circle ... {}", duplications);
            if(!duplications.isNaN()){
                PdfUtils.drawIcon(pdFile, iconDuplicationsRatingMap.get(sonarQubeOverviewSummary.getDuplicationsRating()), 460, 248, 55, 55);
            }
        } catch (ParseException e) {
            LOGGER.error("Error parsing duplicated lines density: {}", sonarQubeOverviewSummary.getDuplicationDensity(), e);
        } catch (Throwable e){
                LOGGER.error("Error drawing duplicated rating circle: {}", e.getMessage());
        }
        LOGGER.debug("           ... drawing duplicated density ... ");
        PdfUtils.drawCenterText(pdFile, fontBold, 24, sonarQubeOverviewSummary.getDuplicationDensity(), 486, 255);

        LOGGER.debug("Overall Section generated!");
    }

    /**
     * Fills the first page severity grid with totals summed from the per-rule maps. Columns are
     * bugs at x 68, vulnerabilities at x 112 and code smells at x 157 or 158. Rows run from
     * blocker at y 269 to info at y 147.
     */
    private void generateIssuesBySeveritySummary(PDPageContentStream pdFile, Locale userLocale,
        Fonts fonts) {

        LOGGER.debug("Generating issues by severity section...");

        // Fonts
        PDFont fontNormal = fonts.getRegularFont();
        PDFont fontBold = fonts.getBoldFont();

        // An empty map sums to 0, which is still drawn.
        Long totalBlockerBugs = blockerBugs.values().stream().mapToLong(Long::longValue).sum();
        Long totalBlockerVulnerabilities = blockerVulnerabilities.values().stream().mapToLong(Long::longValue).sum();
        Long totalBlockerCodeSmells = blockerCodeSmells.values().stream().mapToLong(Long::longValue).sum();

        PdfUtils.drawCenterText(pdFile, fontBold, 10,
            FormatUtils.getNumber(userLocale).format(totalBlockerBugs), 68, 269);
        PdfUtils.drawCenterText(pdFile, fontBold, 10,
            FormatUtils.getNumber(userLocale).format(totalBlockerVulnerabilities), 112, 269);
        PdfUtils.drawCenterText(pdFile, fontBold, 10,
            FormatUtils.getNumber(userLocale).format(totalBlockerCodeSmells), 158, 269);

        Long totalCriticalBugs = criticalBugs.values().stream().mapToLong(Long::longValue).sum();
        Long totalCriticalVulnerabilities = criticalVulnerabilities.values().stream().mapToLong(Long::longValue).sum();
        Long totalCriticalCodeSmells = criticalCodeSmells.values().stream().mapToLong(Long::longValue).sum();

        PdfUtils.drawCenterText(pdFile, fontBold, 10,
            FormatUtils.getNumber(userLocale).format(totalCriticalBugs), 68, 238);
        PdfUtils.drawCenterText(pdFile, fontBold, 10,
            FormatUtils.getNumber(userLocale).format(totalCriticalVulnerabilities), 112, 238);
        PdfUtils.drawCenterText(pdFile, fontBold, 10,
            FormatUtils.getNumber(userLocale).format(totalCriticalCodeSmells), 157, 238);

        Long totalMajorBugs = majorBugs.values().stream().mapToLong(Long::longValue).sum();
        Long totalMajorVulnerabilities = majorVulnerabilities.values().stream().mapToLong(Long::longValue).sum();
        Long totalMajorCodeSmells = majorCodeSmells.values().stream().mapToLong(Long::longValue).sum();

        // Major, minor and info rows use the regular font. Blocker and critical rows are bold.
        PdfUtils.drawCenterText(pdFile, fontNormal, 10,
            FormatUtils.getNumber(userLocale).format(totalMajorBugs), 68, 208);
        PdfUtils.drawCenterText(pdFile, fontNormal, 10,
            FormatUtils.getNumber(userLocale).format(totalMajorVulnerabilities), 112, 208);
        PdfUtils.drawCenterText(pdFile, fontNormal, 10,
            FormatUtils.getNumber(userLocale).format(totalMajorCodeSmells), 157, 208);

        Long totalMinorBugs = minorBugs.values().stream().mapToLong(Long::longValue).sum();
        Long totalMinorVulnerabilities = minorVulnerabilities.values().stream().mapToLong(Long::longValue).sum();
        Long totalMinorCodeSmells = minorCodeSmells.values().stream().mapToLong(Long::longValue).sum();

        PdfUtils.drawCenterText(pdFile, fontNormal, 10,
            FormatUtils.getNumber(userLocale).format(totalMinorBugs), 68, 177);
        PdfUtils.drawCenterText(pdFile, fontNormal, 10,
            FormatUtils.getNumber(userLocale).format(totalMinorVulnerabilities), 112, 177);
        PdfUtils.drawCenterText(pdFile, fontNormal, 10,
            FormatUtils.getNumber(userLocale).format(totalMinorCodeSmells), 157, 177);

        Long totalInfoBugs = infoBugs.values().stream().mapToLong(Long::longValue).sum();
        Long totalInfoVulnerabilities = infoVulnerabilities.values().stream().mapToLong(Long::longValue).sum();
        Long totalInfoCodeSmells = infoCodeSmells.values().stream().mapToLong(Long::longValue).sum();

        PdfUtils.drawCenterText(pdFile, fontNormal, 10,
            FormatUtils.getNumber(userLocale).format(totalInfoBugs), 68, 147);
        PdfUtils.drawCenterText(pdFile, fontNormal, 10,
            FormatUtils.getNumber(userLocale).format(totalInfoVulnerabilities), 112, 147);
        PdfUtils.drawCenterText(pdFile, fontNormal, 10,
            FormatUtils.getNumber(userLocale).format(totalInfoCodeSmells), 157, 147);

        LOGGER.debug("Issues by severity section generated.");
    }

    /**
     * Lists the rules of all five severities as one continuous table, at most 36 rows per page.
     */
    private void generateIssuesBySeveritySection(PDPageContentStream contentStream, String sectionTitle,
        Map<String, Long> mapBlocker, Map<String, Long> mapCritical, Map<String, Long> mapMajor,
        Map<String, Long> mapMinor, Map<String, Long> mapInfo)
            throws IOException, SonarQubeException {

        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 16, sectionTitle, 53, 690);
        // Rows are 14 points apart.
        int interline = 14;
        int maxResults = 36;
        int indexOffset = 0;
        // indexOffset adds up the sizes of the earlier maps, so each severity starts right below
        // the one before and draws with what is left of the 36-row budget. For example, with 10
        // blocker rules the critical list gets a budget of 26 and starts at row 10, which is y 650
        // - 10 * 14 = 510.
        drawRules(contentStream, interline, maxResults, 0, mapBlocker, BLOCKER);
        indexOffset += mapBlocker.size();
        drawRules(contentStream, interline, maxResults - indexOffset, indexOffset, mapCritical, CRITICAL);
        indexOffset += mapCritical.size();
        drawRules(contentStream, interline, maxResults - indexOffset, indexOffset, mapMajor, MAJOR);
        indexOffset += mapMajor.size();
        drawRules(contentStream, interline, maxResults - indexOffset, indexOffset, mapMinor, MINOR);
        indexOffset += mapMinor.size();
        drawRules(contentStream, interline, maxResults - indexOffset, indexOffset, mapInfo, INFO);
        indexOffset += mapInfo.size();

        // All five maps were empty. The nothing-found message is drawn in green, with RGB
        // components given as floats from 0 to 1, and the color is then set back to black.
        if (indexOffset == 0) {
            contentStream.setNonStrokingColor(0.2890625F, 0.6484375F, 0.1875F);
            PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 14, messages.getString("reporting.pdf.breakdown.noissues"), 297, 571);
            contentStream.setNonStrokingColor(Color.BLACK);
        }

    }

    /**
     * Generate the Hotspots breakdown by Priority for the current project
     *
     * @param contentStream Content stream target
     * @param sectionTitle Section title
     * @throws IOException if there is a writing error on the file
     */
    private void generateHotspotByPrioritySection(PDPageContentStream contentStream,
        String sectionTitle) throws IOException {

        // Lists one row per hotspot category with its priority icon and the number of hotspots.
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 16, sectionTitle, 53, 690);

        // Get Security Hotspots Categories per Priority
        List<String> priorities = new ArrayList<>();
        List<String> categories = new ArrayList<>();
        List<Integer> counters = new ArrayList<>();
        // Three parallel lists keep priority, category key and count at the same index.
        for (Map.Entry<String, List<SonarQubeHotspotsPerCategory>> categoryEntry : sonarQubeHotspotsBreakdown
            .getSonarQubeHotspotsPerCategoriesByPriorityMap().entrySet()) {

            // The priority is read from the first hotspot of each category, so each category's
            // list must hold at least one entry.
            String priority = categoryEntry.getValue().get(0).getPriority();
            LOGGER.debug("{} - {} - {}", priority, categoryEntry.getKey(), categoryEntry.getValue().size());
            priorities.add(priority);
            categories.add(categoryEntry.getKey());
            counters.add(categoryEntry.getValue().size());
        }

        int interline = 14;
        int maxResults = 36;
        for (int i = 0, x = sonarQubeHotspotsBreakdown
                .getSonarQubeHotspotsPerCategoriesByPriorityMap().entrySet().size(); i < x; i++) {

            // Max number of results to be displayed
            if (i == maxResults) {
                // The 37th row is replaced by an ellipsis at y 645 - 36 * 14 = 141, and no further
                // categories are drawn.
                PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8,
                    "... ... ...", 85, 645 - (i * interline));
                break;
            }

            String priority = priorities.get(i);
            // The category key is turned into its display text before drawing.
            String category = SonarQubeHotspotCategory.getHotspotCategory(categories.get(i));
            String counter = FormatUtils.getNumber(userLocale).format(counters.get(i));

            PdfUtils.drawIcon(contentStream, iconPriorityMap.get(priority), 50,
                (648 - (i * interline)), 30, 10);

            PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, category, 88,
                (650 - (i * interline)));

            PdfUtils.drawIcon(contentStream, iconIssueTypeMap.get("security_hotspot"), 464,
                648 - (i * interline), 10, 10);

            PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 8, counter, 530,
                661 - (i * interline));

        }

        // An empty breakdown leaves the lists empty, so the green no-hotspots message is shown
        // instead of rows.
        if (priorities.isEmpty()) {
            contentStream.setNonStrokingColor(0.2890625F, 0.6484375F, 0.1875F);
            PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 14, messages.getString("reporting.pdf.breakdown.nohotspots"), 297, 571);
            contentStream.setNonStrokingColor(Color.BLACK);
        }
    }

    /**
     * According to the specified options generate all page/s for the given projects
     *
     * @param contentStream Content Stream to generate the page for a particular project
     * @param title page title
     * @param projectKeys List of Project keys
     * @param page current page
     * @param maxPages total applicable pages number
     * @param period activity chart period (date, last six months, last month or all data)
     * @param pdPage Page to attach link annotations to
     * @throws IOException If there is an error writing or retrieving data
     */
    private void generateProjectBreakdownPage(PDPageContentStream contentStream, String title,
        List<String> projectKeys, int page, int maxPages, ActivityPeriod period, PDPage pdPage) throws IOException {

        // Fonts
        PDFont fontNormal = fonts.getRegularFont();
        // Draws one page of a project list: the title, paging text, and for each project on this
        // page a row with a link, quality gate, tags, measures, ratings and changes over the
        // period.
        PDFont fontNormalTiny = fonts.getLightFont();
        PDFont fontBold = fonts.getBoldFont();

        // Title
        PdfUtils.drawText(contentStream, fontBold, 16, title, 53, 690);
        PdfUtils.drawBreakdownPagingInformation(contentStream, fontNormal, page, maxPages, messages);

        // Page p starts at index p * 17. For example, the second page (p = 1) starts with the 18th
        // project, at index 17.
        int c = page * PROJECTS_PER_PAGE;
        for (int i = c; i < projectKeys.size(); i++) {

            // A project without information is skipped. Its row position is still counted, because
            // the vertical offset is computed from i, so a gap is left on the page.
            if (projectInformationMap.get(projectKeys.get(i)) == null) {
                LOGGER.warn("... project data [{}] is null! ({})", projectKeys.get(i), i);
                continue;
            }

            String name = projectInformationMap.get(projectKeys.get(i)).get("name");
            String key = projectKeys.get(i);
            String url = "https://sonarcloud.io/project/overview?id=" + key;
            String date = projectInformationMap.get(projectKeys.get(i)).get("date");
            String qualityGate = projectInformationMap.get(projectKeys.get(i)).get("qualityGate");
            String tags = projectInformationMap.get(projectKeys.get(i)).get("tags");
            String normalizedStatusValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("alert_status");
            String normalizedLocValue = formattedProjectMeasuresMap.get(projectKeys.get(i)).get("ncloc");
            String normalizedSizeRatingValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("sizeRating");
            String normalizedBugsValue = formattedProjectMeasuresMap.get(projectKeys.get(i)).get("bugs");
            String normalizedReliabilityRatingValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("reliability_rating");
            String normalizedVulnerabilitiesValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("vulnerabilities");
            String normalizedSecurityRatingValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("security_rating");
            String normalizedSecurityReviewsValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("security_hotspots");
            String normalizedSecurityReviewRatingValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("security_review_rating");
            String normalizedCodeSmellsValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("code_smells");
            String normalizedMaintainabilityRatingValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("sqale_rating");
            String normalizedCoverageValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("coverage");
            String normalizedDuplicationsValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("duplications");
            String normalizedDuplicationsRatingValue =
                formattedProjectMeasuresMap.get(projectKeys.get(i)).get("duplicationsRating");

            // The full name is passed to parseCoverageValue before the name is shortened for
            // display.
            Double coverageValue =
                ReportUtils.parseCoverageValue(normalizedCoverageValue, name, userLocale);

            // Names are cut to at most 47 characters, with the ellipsis counted in that length.
            name = StringUtils.abbreviate(name, 47);

            date = ReportUtils.convertDate(date);
            
            // Per-project changes over the period. Each falls back to "0" when the project has no
            // history entry.
            String valueNCLOC = formatValueForPeriodIfProjectExists(key, "ncloc", period);
            String valueBugs = formatValueForPeriodIfProjectExists(key, "bugs", period);
            String valueVulnerabilities = formatValueForPeriodIfProjectExists(key, "vulnerabilities", period);
            String valueSecurityHotspots = formatValueForPeriodIfProjectExists(key, "security_hotspots", period);
            String valueCodeSmells = formatValueForPeriodIfProjectExists(key, "code_smells", period);
            String valueCoverage = formatValueForPeriodIfProjectExists(key, "coverage", period);
            String valueDuplications = formatValueForPeriodIfProjectExists(key, "duplicated_lines_density", period);

            // The row values are read before this check. The loop stops at the first index of the
            // next page, so page 0 draws indexes 0 to 16 and stops at 17.
            if (i == ((page + 1) * PROJECTS_PER_PAGE)) {
                break;
            }
            // Each row sits 35 points below the previous one. For example, index 17 on page 1 is
            // row 0 and index 20 is row 3, which is 105 points down. The last row, row 16, is 560
            // points down.
            int index = ((i - (page * PROJECTS_PER_PAGE)) * PROJECTS_SEPARATION);

            // Grey background 28 points high, with its lower edge at 632 - index.
            PdfUtils.drawRectangle(contentStream, 51, 665 - index - 33, 517, 28, new Color(242, 242, 242));

            PdfUtils.drawIcon(contentStream, iconProject, 40, (648 - index), 10, 10);

            PdfUtils.drawTextWithLink(contentStream, fonts.getRegularFont(), 8, name, 54, (650 - index), url, pdPage);

            // The status letter is also the suffix of the message key for the status text.
            String qualityGateStatus = getProjectStatusRating(normalizedStatusValue);
            String qualityGateStatusMsg =
                messages.getString("reporting.pdf.quality.gate.status." + qualityGateStatus);
            // PDFBox string widths are given in thousandths of the font size, so dividing by 1000
            // and multiplying by 6 gives the width at 6 points. For example, 3000 units give 18
            // points, and the underline becomes 38 points wide.
            int nameWidth =
                (int) (fontNormal.getStringWidth(qualityGateStatusMsg) / 1000 * 6);

            PdfUtils.drawRectangle(contentStream, 65, 638 - index, 20 + nameWidth, 1, Color.LIGHT_GRAY);

            PdfUtils.drawQualityGateStatus(contentStream, fontNormal, 6, 58, (639 - index),
                qualityGateStatusMsg, qualityGateStatus);

            PdfUtils.drawQualityGateName(contentStream, fonts, 58, (639 - index),
                qualityGateStatusMsg, qualityGate);

            // Tags are right-aligned so they end just before the tag icon at x 236. A project
            // without tags shows neither the text nor the icon.
            if (ParamsUtils.hasValue(tags)) {
                PdfUtils.drawRightAlignedText(contentStream, fontNormal, 5, tags, 235, 644 - index);
                PdfUtils.drawIcon(contentStream, iconTag, 236, (635 - index), 8, 8);
            }

            // A project with no lines of code, meaning "0", "-" or no value, shows the empty label
            // and skips all measure columns and the change line. The name, background and quality
            // gate are already drawn by this point.
            if ("0".equals(normalizedLocValue) || "-".equals(normalizedLocValue) || !ParamsUtils.hasValue(normalizedLocValue)) {
                contentStream.setNonStrokingColor(Color.LIGHT_GRAY);
                PdfUtils.drawText(contentStream, fontNormal, 7, messages.getString("reporting.pdf.breakdown.empty"), 252, (650 - index));
                contentStream.setNonStrokingColor(Color.BLACK);
                continue;
            }

            contentStream.setNonStrokingColor(Color.BLACK);

            //Lines of Code
            PdfUtils.drawRightAlignedText(contentStream, fontNormal, 8,
                unitUtils.numberWithUnit(normalizedLocValue), 276, 660 - index);
            // The size rating letter is drawn in white on the circle, and the color is set back to
            // black afterwards.
            PdfUtils.drawSizeRatingCircle(contentStream, 285, 652 - index, 5);
            contentStream.setNonStrokingColor(Color.WHITE);
            PdfUtils.drawCenterText(contentStream, fontNormal, 6, normalizedSizeRatingValue, 285,
                658 - index);
            contentStream.setNonStrokingColor(Color.BLACK);

            //Bugs
            PdfUtils.drawRightAlignedText(contentStream, fontNormal, 8,
                unitUtils.numberWithUnit(normalizedBugsValue), 315, 660 - index);
            PdfUtils.drawRatingCircle(contentStream, 325, 652 - index, 5,
                normalizedReliabilityRatingValue, fontNormalTiny);

            //Vulnerabilities
            PdfUtils.drawRightAlignedText(contentStream, fontNormal, 8,
                unitUtils.numberWithUnit(normalizedVulnerabilitiesValue), 355, 660 - index);
            PdfUtils.drawRatingCircle(contentStream, 365, 652 - index, 5,
                normalizedSecurityRatingValue, fontNormalTiny);

            //Security Hotspots
            PdfUtils.drawRightAlignedText(contentStream, fontNormal, 8,
                unitUtils.numberWithUnit(normalizedSecurityReviewsValue), 395, 660 - index);
            PdfUtils.drawRatingCircle(contentStream, 405, 652 - index, 5,
                normalizedSecurityReviewRatingValue, fontNormalTiny);

            //Code Smells
            PdfUtils.drawRightAlignedText(contentStream, fontNormal, 8,
                unitUtils.numberWithUnit(normalizedCodeSmellsValue), 435, 660 - index);
            PdfUtils.drawRatingCircle(contentStream, 445, 652 - index, 5,
                normalizedMaintainabilityRatingValue, fontNormalTiny);

            //Coverage
            PdfUtils.drawRightAlignedText(contentStream, fontNormal, 8, normalizedCoverageValue,
                    479, 660 - index);
            // The small coverage circle uses the value parsed earlier, with the row's grey as its
            // background color.
            PdfUtils.drawCoverage(contentStream, 485, 652 - index, 4, 3, coverageValue, new Color(242, 242, 242));

            //Duplications
            PdfUtils.drawRightAlignedText(contentStream, fontNormal, 8, normalizedDuplicationsValue,
                515, 660 - index);
            PdfUtils.drawIcon(contentStream,
                iconDuplicationsRatingMap.get(normalizedDuplicationsRatingValue), 517, (647 - index), 10, 10);

            // Analysis date
            PdfUtils.drawRightAlignedText(contentStream, fontNormal, 6, date, 565, 658 - index);

            // Pale yellow strip for the change line, 14 points below the measures.
            PdfUtils.drawRectangle(contentStream, 245, 660 - index - 26, 322, 10, new Color(252, 243, 215));

            // Evolution
            PdfUtils.drawRightAlignedText(contentStream, fontNormalTiny, 7, 
                ReportUtils.printPrettyDiffValue(unitUtils.numberWithUnit(valueNCLOC)), 276, (660 - index - 14));
            PdfUtils.drawRightAlignedText(contentStream, fontNormalTiny, 7, 
                ReportUtils.printPrettyDiffValue(unitUtils.numberWithUnit(valueBugs)), 315, (660 - index - 14));
            PdfUtils.drawRightAlignedText(contentStream, fontNormalTiny, 7, 
                ReportUtils.printPrettyDiffValue(unitUtils.numberWithUnit(valueVulnerabilities)), 355, (660 - index - 14));
            PdfUtils.drawRightAlignedText(contentStream, fontNormalTiny, 7,
                ReportUtils.printPrettyDiffValue(unitUtils.numberWithUnit(valueSecurityHotspots)), 395, (660 - index - 14));
            PdfUtils.drawRightAlignedText(contentStream, fontNormalTiny, 7,
                ReportUtils.printPrettyDiffValue(unitUtils.numberWithUnit(valueCodeSmells)), 435, (660 - index - 14));
            // Coverage and duplication changes are already percentages, so they get a "%" sign
            // instead of a unit.
            PdfUtils.drawRightAlignedText(contentStream, fontNormalTiny, 7,
                ReportUtils.printPrettyDiffValue(valueCoverage) + "%", 479, (660 - index - 14));
            PdfUtils.drawRightAlignedText(contentStream, fontNormalTiny, 7,
                ReportUtils.printPrettyDiffValue(valueDuplications) + "%", 515, (660 - index - 14));

            // EVOLUTION LEGEND
            PdfUtils.drawRightAlignedText(contentStream, fonts.getLightFont(), 4, MessageFormat.format(messages.getString("reporting.pdf.evolution.header."+period.name()), dateFormat.format(periodDate)), 563, 656 - index - 14);
            
        }

        if (projects.isEmpty()) {
            contentStream.setNonStrokingColor(0.2890625F, 0.6484375F, 0.1875F);
            PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 14, messages.getString("reporting.pdf.breakdown.noprojects"), 297, 571);
            contentStream.setNonStrokingColor(Color.BLACK);
        }

    }

    /**
     * According to the specified options generate all page/s for the given projects
     *
     * @param contentStream Content Stream to generate the page for a particular project
     * @param title page title
     * @param projectKeys List of Project keys
     * @param projectInformationMap Stagnant project information
     * @param page current page
     * @param maxPages total applicable pages number
     * @param pdPage Page to attach link annotations to
     * @throws IOException If there is an error writing or retrieving data
     */
    private void generateStagnantProjectBreakdownPage(PDPageContentStream contentStream,
            String title, List<String> projectKeys, Map<String, Map<String, String>> projectInformationMap, 
            int page, int maxPages, PDPage pdPage
        ) throws IOException {

        // Fonts
        PDFont fontNormal = fonts.getRegularFont();

        // Title
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 16, title, 53, 690+8);
        // The description puts stagnantMonths between two localised fragments, for example
        // "...without analysis in the last 6 months".
        PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, messages.getString("reporting.pdf.breakdown.stagnant.projects.description")+" "+stagnantMonths+" "+messages.getString("reporting.pdf.breakdown.stagnant.projects.description.months"), 53, 690-5);
        
        // Paging
        if (maxPages > 1) {
            // Paging text appears only when there is more than one page.
            String pagingInformation = " (" + messages.getString("reporting.pdf.projects.page.showing") + " " + (page + 1) + " " +
                messages.getString("reporting.pdf.projects.page.of") + " " + maxPages + ")";
            PdfUtils.drawRightAlignedText(contentStream, fontNormal, 8, pagingInformation, 566, 690 + 10);
        }

        // Table
        PdfUtils.drawRectangle(contentStream, 50, 665, 520, 12, Color.WHITE);

        // Column labels use the label color. The name label is drawn first and the right-aligned
        // date and stagnant-days labels after it.
        contentStream.setNonStrokingColor(PdfUtils.LABELS_COLOR);
        //Columns
        PdfUtils.drawText(contentStream, fonts.getBoldFont(), 7, messages.getString("reporting.pdf.breakdown.projects.column.name"), 54, 665);

        //Right alignment columns
        PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 7, messages.getString("reporting.pdf.breakdown.projects.column.analysis.date"), 565, 665+11);
        PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 7, messages.getString("reporting.pdf.breakdown.projects.column.stagnantDays.date"), 430, 665+11);

        // Generate projects in table body
        generateStagnantProjectBreakdownBody(contentStream, projectKeys, projectInformationMap, page, pdPage);

        // projectKeys is empty when no project is stagnant, which leads to the single page that
        // generateOverviewReport always adds.
        if (projectKeys.isEmpty()) {
            contentStream.setNonStrokingColor(0.2890625F, 0.6484375F, 0.1875F);
            PdfUtils.drawCenterText(contentStream, fonts.getBoldFont(), 14, messages.getString("reporting.pdf.breakdown.nostagnantprojects"), 297, 571);
            contentStream.setNonStrokingColor(Color.BLACK);
        }

    }

    /**
     * Generates the table body for the Stagnated Projects page
     *
     * @param contentStream PDF content stream target
     * @param projectKeys Project keys
     * @param projectInformationMap Project information map
     * @param page current page
     * @param pdPage Page to attach link annotations to
     * @throws IOException if there is a drawing error
     */
    private void generateStagnantProjectBreakdownBody(PDPageContentStream contentStream, 
        List<String> projectKeys, Map<String, Map<String, String>> projectInformationMap, 
        int page, PDPage pdPage
    ) throws IOException {

        // Fonts
        PDFont fontNormal = fonts.getRegularFont();
        PDFont fontNormalTiny = fonts.getLightFont();

        // Page p starts at index p * 43.
        int c = page  * STAGNANT_PROJECTS_PER_PAGE;
        for (int i = c; i < projectKeys.size(); i++) {

            String key = projectKeys.get(i);
            // A key without information is skipped, and a gap is left in its row position.
            if (projectInformationMap.get(key) == null) {
                LOGGER.warn("... project data [{}] is null! ({})", projectKeys.get(i), i);
                continue;
            }

            String name = projectInformationMap.get(key).get("name");
            String url = "https://sonarcloud.io/project/overview?id=" + key;
            String date = projectInformationMap.get(key).get("date");
            String valueNCLOC = formattedProjectMeasuresMap.get(key).get("ncloc");
            // Stagnant rows have more room, so names are cut to 100 characters instead of 47.
            name = StringUtils.abbreviate(name,100);

            // Format the last analysis date
            if (ParamsUtils.hasValue(date)) {
                // The analysis date is turned into yyyy-MM-dd for display.
                Date dateTime = DateUtils.parseDateTime(date);
                date = dateFormat.format(dateTime);
            }

            // The day count is formatted with the user locale's grouping.
            String stagnatedDaysDate = FormatUtils.getNumber(userLocale).format(stagnantDaysByProject.get(key));

            // Page ends when data is out of bounds
            if (i == ((page + 1) * STAGNANT_PROJECTS_PER_PAGE)) break;

            // Rows are 14 points apart. For example, the last row, index 42, sits 588 points down,
            // so its name is drawn at y 62.
            int index = ((i - (page * STAGNANT_PROJECTS_PER_PAGE)) * STAGNANT_PROJECTS_SEPARATION);

            // Rows with an even absolute index get a grey stripe, which alternates the shading.
            if(i % 2 == 0) {
                PdfUtils.drawRectangle(contentStream, 51, 680 - index - 33, 517, 12, new Color(242, 242, 242));
            }

            // Project Name
            PdfUtils.drawIcon(contentStream, iconProject, 40, 648 - index, 10, 10);
            contentStream.setNonStrokingColor(Color.BLACK);
            PdfUtils.drawTextWithLink(contentStream, fontNormal, 8, name, 54, 650 - index, url, pdPage);

            // Some project may not have NCLOC value
            if (!"0".equals(valueNCLOC)) {
                // Projects whose ncloc is "0" show the empty label instead of the date, the day
                // count and the bar.
                contentStream.setNonStrokingColor(Color.BLACK);
                PdfUtils.drawRightAlignedText(contentStream, fontNormal, 8, date, 565, 661 - index);
                contentStream.setNonStrokingColor(Color.BLACK);
                PdfUtils.drawRightAlignedText(contentStream, fontNormalTiny, 8, stagnatedDaysDate, 430, 661 - index);
                // projectKeys.get(0) is the most stagnant project, because stagnantProjects is
                // sorted by days largest first. Its day count is therefore the largest value
                // passed to every bar.
                PdfUtils.drawProportionalBarRectangle(contentStream, 435, 650 - index, 70, 6, stagnantDaysByProject.get(projectKeys.get(0)).intValue(), stagnantDaysByProject.get(key).intValue(), Color.LIGHT_GRAY);
            }else{
                contentStream.setNonStrokingColor(Color.LIGHT_GRAY);
                PdfUtils.drawText(contentStream, fontNormal, 7, messages.getString("reporting.pdf.breakdown.empty"), 252, 650 - index);
                contentStream.setNonStrokingColor(Color.BLACK);
            }

        }

    }

    /**
     * Maps the quality gate status to a letter: OK gives A, ERROR gives E, and anything else,
     * including null, gives NONE. The letter picks both the status message key and the rating
     * passed to drawQualityGateStatus.
     */
    private String getProjectStatusRating(String status) {
        String rating;
        if ("OK".equals(status)) {
            rating = "A";
        } else if ("ERROR".equals(status)) {
            rating = "E";
        } else {
            rating = "NONE";
        }
        return rating;
    }

    /**
     * Draws up to maxResults rules of one severity. Each row has the severity icon, the rule name
     * and language, the type icon and the count, starting at row indexOffset on the shared
     * 14-point grid.
     */
    private void drawRules(PDPageContentStream contentStream, int interline, int maxResults,
        int indexOffset, Map<String, Long> rules, String severity) throws SonarQubeException {

        // Keys and values come from the same unmodified map, so position i in both arrays refers
        // to the same entry.
        String[] keys = rules.keySet().toArray(new String[0]);
        Long[] values = rules.values().toArray(new Long[0]);
        for (int i = 0, x = rules.size(); i < x; i++) {

            // Max number of results to be displayed
            if (i == maxResults) {
                // When the budget runs out, an ellipsis row replaces the next rule and drawing
                // stops.
                PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8,
                    "... ... ...", 85, 650 - ((i + indexOffset) * interline));
                break;
            }

            if(i > maxResults){
                break;
            }

            String ruleKey = keys[i];
            Long number = values[i];
            SonarRule rule = sonarQubeRuleManager.getSonarRule(ruleKey);

            // The severity constant is lower-cased to match the keys of iconSeverityMap.
            String severityIndicator = severity.toLowerCase();
            PdfUtils.drawIcon(contentStream, iconSeverityMap.get(severityIndicator), 60,
                (649 - ((i + indexOffset) * interline)), 8, 8);

            // Text
            String rule_text = rule.getName();
            // Names longer than 95 characters are cut to 95 characters plus "...". The rule
            // language is then appended in parentheses.
            if (rule_text.length() > 95) {
                rule_text = rule_text.substring(0, 95) + "...";
            }
            rule_text += " (" + rule.getLang() + ") ";
            PdfUtils.drawText(contentStream, fonts.getRegularFont(), 8, rule_text, 85,
                (650 - ((i + indexOffset) * interline)));

            // Type
            String indicatorIssueType = rule.getType().toLowerCase();
            // The rule type is lower-cased to find its icon. For example, CODE_SMELL maps to
            // code_smell.
            PdfUtils.drawIcon(contentStream, iconIssueTypeMap.get(indicatorIssueType), 464,
                648 - ((i + indexOffset) * interline), 10, 10);
            PdfUtils.drawCenterText(contentStream, fonts.getRegularFont(), 8,
                FormatUtils.getNumber(userLocale).format(number), 530,
                661 - ((i + indexOffset) * interline));
        }
    }

    private void generateFooter(PDPageContentStream contentStream,
            PDImageXObject pdFooterImage, int footerImgWidth, int footerImgHeight) {
        try {
            // The logo is centred around x 297, 10 points above the bottom edge. For example, a
            // logo 120 points wide starts at x 237.
            contentStream.drawImage(pdFooterImage, 297f - footerImgWidth / 2f, 10f, footerImgWidth, footerImgHeight);
        } catch (IOException e) {
            LOGGER.error("Unable to draw image in PDF", e);
        }
    }

    private void generatePageNumber(PDPageContentStream contenttStream,
            PDFont fontNormal, int page) {
        // Page number is centred at x 555, y 33 on every page.
        PdfUtils.drawCenterText(contenttStream, fontNormal, 10, Integer.toString(page), 555, 33);
    }

    /**
     * Encodes the image as PNG and wraps it as an image object in the given document under the
     * given name. It is used for every icon.
     */
    private PDImageXObject generatePDImage(PDDocument document, BufferedImage image, String name)
        throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", bytes);
        bytes.flush();
        byte[] imageData = bytes.toByteArray();
        bytes.close();
        return PDImageXObject.createFromByteArray(document, imageData, name);
    }

    /**
     * Returns a copy ordered by value, largest first, with insertion order kept by LinkedHashMap.
     * For example, {a=5, b=20, c=12} becomes b, c, a. The merge function never runs, because the
     * keys come from a map and are unique.
     */
    private Map<String, Long> sortByValue(Map<String, Long> hm) {
        return hm.entrySet().stream().sorted((i1, i2) -> i2.getValue().compareTo(i1.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1,
                        LinkedHashMap::new));
    }

    /**
     * Builds the activity page on template page 1 and numbers it with the page value passed in. It
     * does not change the caller's counter.
     */
    private void generateActivityPage(int page, ActivityPeriod period, String projectTagsText) throws IOException {

        PDPage originalTemplatePage = templateSummary.getPage(1);
        PDPage page1 = document.importPage(originalTemplatePage);
        try (PDPageContentStream contentStream = new PDPageContentStream(document, page1, PDPageContentStream.AppendMode.APPEND, true)) {

            // Title
            PdfUtils.drawRightAlignedText(contentStream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.evolution.header") + " (" + MessageFormat.format(messages.getString("reporting.pdf.evolution.header."+period.name()), dateFormat.format(periodDate)) + ")", 515, 802);
            // Tag text drawn under the title, as on the other pages.
            PdfUtils.drawRightAlignedText(contentStream, fonts.getRegularFont(), 8, projectTagsText, 515, 810);

            // Common
            contentStream.setFont(fonts.getRegularFont(), 10);
            generateSimpleHeader(contentStream, organization, fonts);
            generateActivitySection(contentStream, period);
            generateFooter(contentStream, pdFooterImage, footerScaledWidth, footerScaledHeight);
            generatePageNumber(contentStream, fonts.getRegularFont(), page);
        }

    }

    /**
     * Builds eight charts and places them in two columns of four rows.
     */
    private void generateActivitySection(PDPageContentStream pdFile, ActivityPeriod period) throws IOException {

        BufferedImage imgDuplications = generateActivityChartForDuplications(period);
        BufferedImage imgCoverage = generateActivityChartForCoverage(period);
        BufferedImage imgCoverageLine = generateActivityChartForCoveragePercentage(period);
        BufferedImage imgCoverageDuplications = generateActivityChartForDuplicationsDensity(period);


        BufferedImage imgBugs = generateActivityChartForMetric("bugs", period);
        BufferedImage imgVulnerabilities = generateActivityChartForMetric("vulnerabilities", period);
        BufferedImage imgHotspots = generateActivityChartForMetric("security_hotspots", period);
        BufferedImage imgCodeSmells = generateActivityChartForMetric("code_smells", period);

        // Each chart is rendered at 1250 by 625 pixels, five times the 250 by 125 area it is drawn
        // into, so it is scaled down on the page. The rows sit at y 580, 430, 280 and 130.
        PdfUtils.drawImage(document, pdFile, imgBugs, 40, 580, 250, 125);
        PdfUtils.drawImage(document, pdFile, imgVulnerabilities, 310, 580, 250, 125);
        PdfUtils.drawImage(document, pdFile, imgCodeSmells, 40, 430, 250, 125);
        PdfUtils.drawImage(document, pdFile, imgHotspots, 310, 430, 250, 125);
        PdfUtils.drawImage(document, pdFile, imgCoverage, 40, 130, 250, 125);
        PdfUtils.drawImage(document, pdFile, imgCoverageLine, 310, 130, 250, 125);
        PdfUtils.drawImage(document, pdFile, imgDuplications, 40, 280, 250, 125);
        PdfUtils.drawImage(document, pdFile, imgCoverageDuplications, 310, 280, 250, 125);

        // A white rectangle covers the band between y 45 and 105, below the lowest charts.
        PdfUtils.drawRectangle(pdFile, 25, 45, 540, 60, Color.WHITE);
    }

    /**
     * Lines of code and duplicated lines are drawn in one area chart. The duplicated series is
     * recoloured red so it stands apart from the default blue.
     */
    private BufferedImage generateActivityChartForDuplications(ActivityPeriod period) {
        LOGGER.debug("Generating evolution section for duplications (lines of code vs duplicated lines)");

        ChartSeries nclocChart = generateChartSeriesForMetric("ncloc", period);
        ChartSeries duplicationsChart = generateChartSeriesForMetric("duplicated_lines", period);
        duplicationsChart.setLineColor(ChartUtils.LINE_COLOR_RED);
        duplicationsChart.setFillColor(ChartUtils.FILL_COLOR_RED);

        String title = messages.getString("reporting.chart.duplications");

        return ChartUtils.createAreaChart(1250, 625,
            Arrays.asList(nclocChart, duplicationsChart),
            fonts.getAwtRegularFont(), fonts.getAwtBoldFont(),
            title, userLocale);
    }

    /**
     * Computes the duplication percentage for each point from the merged lines and
     * duplicated_lines series.
     */
    private BufferedImage generateActivityChartForDuplicationsDensity(ActivityPeriod period) {
        LOGGER.debug("Generating evolution section for duplications density");

        ChartSeries linesChart = generateChartSeriesForMetric("lines", period);
        ChartSeries linesDuplicationsChart = generateChartSeriesForMetric("duplicated_lines", period);

        List<Date> dates = new ArrayList<>();
        List<Number> values = new ArrayList<>();
        // Index i of both series is treated as the same point. This holds only while both metrics
        // have points on the same dates for the same projects.
        for (int i = 0; i < linesChart.getDates().size(); i++) {
            Number linesValue = linesChart.getValues().get(i);
            Number duplicatedLinesValue = linesDuplicationsChart.getValues().get(i);
            dates.add(linesChart.getDates().get(i));
            // For example, 50 duplicated lines out of 1000 lines gives 5.0.
            values.add(duplicatedLinesValue.doubleValue() / linesValue.doubleValue() * 100d);// Duplications Density
        }

        // New ChartSeries for duplicated_lines_density
        ChartSeries duplicationsChart =
            new ChartSeries("duplicated_lines_density", dates, values, ChartUtils.LINE_COLOR_BLUE,
                ChartUtils.FILL_COLOR_BLUE);

        LOGGER.debug("... generated activity chart for duplications density");

        String title = messages.getString("odt.metric.duplicated_lines_density.name");

        return ChartUtils.createAreaChart(1250, 625, Arrays.asList(duplicationsChart),
            fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), title, userLocale);
    }

    /**
     * Computes line coverage for each point from lines to cover and uncovered lines. Points with
     * nothing to cover are drawn as 0.
     */
    private BufferedImage generateActivityChartForCoveragePercentage(ActivityPeriod period) {
        LOGGER.debug("Generating evolution section for coverage percentage");

        ChartSeries linesToCoverChart = generateChartSeriesForMetric("lines_to_cover", period);
        ChartSeries uncoveredLinesChart = generateChartSeriesForMetric("uncovered_lines", period);

        List<Date> dates = new ArrayList<>();
        List<Number> values = new ArrayList<>();
        for (int i = 0; i < linesToCoverChart.getDates().size(); i++) {
            Number linesToCoverValue = linesToCoverChart.getValues().get(i);
            Number uncoveredLinesValue = uncoveredLinesChart.getValues().get(i);
            dates.add(linesToCoverChart.getDates().get(i));
            if (linesToCoverValue.longValue() == 0) {
                values.add(0);
            } else {
                // For example, 200 lines to cover with 50 uncovered gives (200 - 50) / 200 * 100 =
                // 75.
                Double computedCoverage =
                    ((linesToCoverValue.doubleValue() - uncoveredLinesValue.doubleValue()) /
                        linesToCoverValue.doubleValue()) * 100d;
                values.add(computedCoverage);
            }
        }

        // New ChartSeries for line_coverage
        ChartSeries lineCoverageSeries =
            new ChartSeries("line_coverage", dates, values, ChartUtils.LINE_COLOR_BLUE,
                ChartUtils.FILL_COLOR_BLUE);

        String title = messages.getString("odt.metric.line_coverage.name");

        return ChartUtils.createAreaChart(1250, 625, Arrays.asList(lineCoverageSeries),
            fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), title, userLocale);
    }

    private BufferedImage generateActivityChartForMetric(String metric, ActivityPeriod period) {
        LOGGER.debug("Generating evolution section for {}...", metric);

        ChartSeries chart = generateChartSeriesForMetric(metric, period);
        // The chart title comes from the bundle key odt.metric.<metric>.name, so each metric
        // passed here needs that key.
        String title = messages.getString("odt.metric." + metric + ".name");

        return ChartUtils.createAreaChart(1250, 625, Arrays.asList(chart),
            fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), title, userLocale);
    }

    /**
     * Draws lines to cover next to covered lines, computed as lines to cover minus uncovered
     * lines. For example, 200 minus 50 gives 150.
     */
    private BufferedImage generateActivityChartForCoverage(ActivityPeriod period) {
        LOGGER.debug("Generating evolution section for coverage (lines to cover vs covered lines)");

        ChartSeries linesToCoverChart = generateChartSeriesForMetric("lines_to_cover", period);
        ChartSeries uncoveredLinesChart = generateChartSeriesForMetric("uncovered_lines", period);

        List<Number> values = new ArrayList<>();
        for (int i = 0; i < linesToCoverChart.getValues().size(); i++) {
            Number linesToCoverValue = linesToCoverChart.getValues().get(i);
            Number uncoveredLinesValue = uncoveredLinesChart.getValues().get(i);
            values.add(linesToCoverValue.longValue() - uncoveredLinesValue.longValue());
        }

        // New ChartSeries for covered_lines
        ChartSeries coveredLinesChart =
            new ChartSeries("covered_lines", linesToCoverChart.getDates(), values,
                ChartUtils.LINE_COLOR_GREEN, ChartUtils.FILL_COLOR_GREEN);

        String title = messages.getString("reporting.chart.coverage");

        // The covered series reuses the dates of the lines-to-cover series, so the two areas share
        // one time axis.
        return ChartUtils.createAreaChart(1250, 625,
            Arrays.asList(linesToCoverChart, coveredLinesChart),
            fonts.getAwtRegularFont(), fonts.getAwtBoldFont(), title, userLocale);
    }

    /**
     * Merges one metric's history across all projects into a step series that starts at the period
     * start and ends today. For example, with LAST_MONTH and merged points of 8 at 40 days ago and
     * 12 at 10 days ago, the start is a month back. The point (start, 8) is added at the front and
     * (today, 12) at the end, and the 40-day point is then dropped by the start filter.
     */
    private ChartSeries generateChartSeriesForMetric(String metric, ActivityPeriod period) {

        // The metric must be one of those loaded in getProjectHistoryMap. Otherwise each project
        // contributes a null series, and reading its dates throws.
        List<ChartSeries> selectedChartSeries = getChartSeriesListByMetric(metric);
        // Two projects analysed at the same instant put that date in the list twice, and both
        // copies get the same total.
        List<Date> dates = getDatesByChartSeries(selectedChartSeries);
        List<Number> numbers = new ArrayList<>();
        for (Date date : dates) {
            // The value at each date is the sum, over all projects, of each project's latest value
            // at or before that date.
            Number number = getNumberValueFromChartSeries(selectedChartSeries, date);
            numbers.add(number);
        }

        LOGGER.debug("History for {} projects and metric [{}] was retrieved", projects.size(), metric);
        LOGGER.debug("Dates with values found {}", dates.size());

        Calendar nowCalendar = Calendar.getInstance();
        Date nowDate = nowCalendar.getTime();
        // With no history at all, the start is today whatever the period.
        Calendar calendar = getStartCalendar(period, nowCalendar, dates);
        Date calendarDate = calendar.getTime();

        if (!dates.isEmpty()) {
            // The period starts before the first analysis, so a 0 is placed at the start.
            if (calendarDate.before(dates.get(0))) {
                dates.add(0, calendarDate);
                numbers.add(0, 0);
            }
            if (calendarDate.after(dates.get(0))) {
                // getPreviousAnalysisIndex gives the last point strictly before the start. When
                // that index is out of range, the current last value is used instead. The value is read
                // before the insert, so the index still refers to the unshifted list.
                int dateIndex = getPreviousAnalysisIndex(dates, calendarDate);
                if (dateIndex < dates.size()) {
                    numbers.add(0, numbers.get(dateIndex));
                } else {
                    numbers.add(0, numbers.get(numbers.size() - 1));
                }
                dates.add(0, calendarDate);
            }
            // A final point at today repeats the last value, so the line runs up to the current
            // date.
            if (nowDate.after(dates.get(dates.size() - 1))) {
                dates.add(nowDate);
                numbers.add(numbers.get(numbers.size() - 1));
            }
            LOGGER.debug("Activity Dates and numbers generated!");
            LOGGER.debug("Fist Date [{}] Last Date [{}]", dates.get(0), dates.get(dates.size() - 1));

        } else {
            LOGGER.debug("No activity dates!");
            // Without history the series is a single zero point at today.
            dates.add(0, calendarDate);
            numbers.add(0, 0);
        }

        // Drops every point before the start, including analyses older than the period.
        ActivityChartValues activityChartValues = getActivityChartValues(dates, numbers, calendar);

        return new ChartSeries(metric, activityChartValues.getActivityDates(),
                activityChartValues.getActivityNumbers(), ChartUtils.LINE_COLOR_BLUE, ChartUtils.FILL_COLOR_BLUE);
    }

    /**
     * Sums, over the given series, each series' value in effect at the date, meaning its latest
     * point at or before the date. The additions are done in float. For example, with A at 10 on
     * d1 and 30 on d3, and B at 5 on d2: at d1 the total is 10, at d2 it is 10 + 5 = 15, and at d3
     * it is 30 + 5 = 35.
     */
    protected Number getNumberValueFromChartSeries(List<ChartSeries> selectedChartSeries, Date date) {
        Number returnValue = 0;
        for (ChartSeries chartSeries : selectedChartSeries) {
            List<Date> datesFromChartSeries = chartSeries.getDates();
            List<Number> numbersFromChartSeries = chartSeries.getValues();

            // A series that ended before the date carries its last value forward. In that case the
            // scan below finds no equal or later date, so nothing is added twice.
            if (!datesFromChartSeries.isEmpty() && datesFromChartSeries
                .get(datesFromChartSeries.size() - 1).before(date)) {
                returnValue = numbersFromChartSeries.get(numbersFromChartSeries.size() - 1).floatValue()
                    + returnValue.floatValue();
            }

            for (int i = 0; i < datesFromChartSeries.size(); i++) {
                Date dateFromChartSeries = datesFromChartSeries.get(i);
                if (dateFromChartSeries.equals(date)) {
                    returnValue = numbersFromChartSeries.get(i).floatValue() + returnValue.floatValue();
                    break;
                }
                // The first later point means the previous point is in effect. When the first
                // point is already later (i is 0), the series adds nothing, because it had not
                // started yet.
                if (dateFromChartSeries.after(date) && i > 0) {
                    returnValue = numbersFromChartSeries.get(i - 1).floatValue() + returnValue.floatValue();
                    break;
                }
            }
        }
        LOGGER.trace("Date: [{}] and Value: [{}]", date, returnValue);
        return returnValue;
    }

    /**
     * Gives the value at i when the dates are equal, the value at i - 1 when the project date is
     * later and i is above 0, and 0 otherwise. The result is a float, or the integer 0.
     */
    protected static Number processChartValueFromDate(Date dateFromProject, Date dateFromChartSeries,
        List<Number> valuesFromChartSeries, int i) {
        Number returnValue = 0;
        if (dateFromProject.equals(dateFromChartSeries)) {
            returnValue = valuesFromChartSeries.get(i).floatValue() + returnValue.floatValue();
        } else if (dateFromProject.after(dateFromChartSeries) && i > 0) {
            returnValue = valuesFromChartSeries.get(i - 1).floatValue() + returnValue.floatValue();
        }
        return returnValue;
    }

    /**
     * Keeps the points dated at or after the calendar time, in their order, so the returned dates
     * and numbers stay aligned.
     */
    protected ActivityChartValues getActivityChartValues(List<Date> dates, List<Number> numbers, Calendar calendar) {
        ActivityChartValues activityChartValues = new ActivityChartValues();
        List<Date> activityDates = new ArrayList<>();
        List<Number> activityNumbers = new ArrayList<>();

        for (int i = 0; i < dates.size(); i++) {
            Date date = dates.get(i);
            Number numberValue = numbers.get(i);

            if ((date.equals(calendar.getTime())) || (date.after(calendar.getTime()))) {
                activityDates.add(date);
                activityNumbers.add(numberValue);
            }
        }
        activityChartValues.setActivityDates(activityDates);
        activityChartValues.setActivityNumbers(activityNumbers);
        return activityChartValues;
    }

    /**
     * Returns a copy of now, moved back by the period. ALL starts at the first date and DATE at
     * periodDate. An empty date list always gives now.
     */
    protected Calendar getStartCalendar(ActivityPeriod period, Calendar nowCalendar, List<Date> dates) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(nowCalendar.getTime());
        if (!dates.isEmpty()) {
            if (ActivityPeriod.LAST_SIX_MONTHS.equals(period))
                calendar.add(Calendar.MONTH, -6);
            else if (ActivityPeriod.LAST_MONTH.equals(period))
                calendar.add(Calendar.MONTH, -1);
            else if (ActivityPeriod.DATE.equals(period))
                calendar.setTime(periodDate);
            else
                calendar.setTime(dates.get(0));
        }
        return calendar;
    }

    /**
     * Get sorted by date list
     *
     * @param selectedChartSeries chart series 
     */
    protected List<Date> getDatesByChartSeries(List<ChartSeries> selectedChartSeries) {
        // Dates from all series are combined and sorted ascending. Equal dates are kept, not
        // merged.
        List<Date> datesFromChartSeries = new ArrayList<>();
        selectedChartSeries.forEach(chartSeries -> datesFromChartSeries.addAll(chartSeries.getDates()));
        datesFromChartSeries.sort(Date::compareTo);

        return datesFromChartSeries;
    }

    /**
     * Collects one series of this metric per project that has a history entry, in the order of the
     * project list.
     */
    protected List<ChartSeries> getChartSeriesListByMetric(String metric) {
        List<ChartSeries> selectedChartSeries = new ArrayList<>();
        for (String project : projects) {
            if (projectHistoryMap.get(project) != null) {
                selectedChartSeries.add(projectHistoryMap.get(project).get(metric));
            }
        }
        return selectedChartSeries;
    }

    /**
     * Returns the index of the last date strictly before calendarDate, or 0 when there is none.
     * For example, with two of three dates before it the result is 1.
     */
    protected int getPreviousAnalysisIndex(List<Date> dates, Date calendarDate) {
        int dateIndex = 0;
        for (int i = 0; i < dates.size(); i++) {
            Date date = dates.get(i);
            if (date.before(calendarDate)) {
                dateIndex = i;
            }
        }
        return dateIndex;
    }

    /**
     * Fetches one project's history for all metrics in a single call and turns each metric into a
     * dated series.
     */
    private Map<String, ChartSeries> generateChartSeriesForMetrics(List<String> metrics,
        String project) throws SonarQubeException {

        SonarQubeHistoryMeasure sonarQubeHistoryMeasure = sonarQubeMeasureManager
            .getHistoryMeasures(project, null, metrics, "");

        Map<String, ChartSeries> chartSeries = new HashMap<>();
        for (String metric : metrics) {

            // The history must contain a list for every requested metric. A null list makes the
            // loop below throw NullPointerException.
            List<SonarQubeHistoryMetricValue> metricValues = sonarQubeHistoryMeasure
                .getHistoryMetricMapValues().get(metric);
            List<Date> dates = new ArrayList<>();
            List<Number> values = new ArrayList<>();
            for (SonarQubeHistoryMetricValue metricValue : metricValues) {
                try {
                    LOGGER.debug("ORIGINAL (Date, Value) : ({},{})", metricValue.getDate(),
                        metricValue.getValue());
                    Date date = Date.from(
                        DateUtils.parseOffsetDateTime(metricValue.getDate()).toInstant());
                    Number n = 0;
                    // An empty value becomes 0 instead of dropping the point.
                    if (ParamsUtils.hasValue(metricValue.getValue())) {
                        // Percentage metrics are parsed with the JDK English number format and all
                        // others with FormatUtils' English format. In both cases "." is the
                        // decimal mark, whatever the user locale.
                        if ("coverage".equals(metric) || "duplicated_lines_density".equals(metric) || "sqale_debt_ratio".equals(metric)) {
                            n = NumberFormat.getInstance(Locale.ENGLISH).parse(metricValue.getValue());
                        } else {
                            n = FormatUtils.getNumber(Locale.ENGLISH).parse(metricValue.getValue());
                        }
                    }
                    dates.add(date);
                    values.add(n);
                    LOGGER.debug("PARSED   (Date, Value) : ({},{})", date, n);
                } catch (Exception e) {
                    // A point whose date or value fails to parse is logged and skipped. The date
                    // and the value are added only after both parse, so the two lists stay
                    // aligned.
                    LOGGER.warn("Error parsing value to generate activity graph point ({},{}) : {}",
                        metricValue.getDate(), metricValue.getValue(), e.getMessage());
                }
            }
            ChartSeries metricSerie = new ChartSeries(metric, dates, values,
                ChartUtils.LINE_COLOR_BLUE, ChartUtils.FILL_COLOR_BLUE);
            chartSeries.put(metric, metricSerie);
        }
        return chartSeries;
    }

    private Map<String, Map<String, ChartSeries>> getProjectHistoryMap(List<String> projects)
        throws SonarQubeException {

        Map<String, Map<String, ChartSeries>> projectHistoryMap = new HashMap<>();
        // These metrics are the only ones the chart helpers and evolution values can read from the
        // history map.
        List<String> metrics = Arrays.asList("ncloc", "duplicated_lines", "lines", "lines_to_cover",
            "uncovered_lines", "bugs", "security_hotspots", "vulnerabilities", "code_smells",
            "duplicated_lines_density", "coverage");

        for (String project : projects) {
            projectHistoryMap.put(project, generateChartSeriesForMetrics(metrics, project));
        }
        return projectHistoryMap;
    }

    /**
     * Without tags, every project of the organization is taken. With tags, only the projects
     * carrying them are taken.
     */
    private List<String> loadProjectKeys(List<String> projectTags, String organization,
        List<String> projectExclusions) throws SonarQubeException {

        List<String> result;
        if (projectTags.isEmpty()) {
            result = SonarQubeManagerFactory.getSonarOverviewManager().getAllProjectKeys(organization);
        } else {
            result = ReportUtils.getProjectKeysForTags(SonarQubeManagerFactory.getSonarOverviewManager(), projectTags);
        }

        // Applies the project exclusions
        if (projectExclusions != null) {

            LOGGER.debug("Project exclusions found:       {}", projectExclusions);
            // Exclusions are matched on the exact project key, and every occurrence is removed.
            // This needs a list that can be modified.
            result.removeAll(projectExclusions);
            LOGGER.info("Total projects after exclusions: {}", result.size());
            LOGGER.info("");
        }

        return result;
    }

    /**
     * Adds the qualityGate name and a comma-separated tags string to each project's information
     * map.
     */
    private void generateAdditionalInformationForProjects(List<String> projects,
        Map<String, Map<String, String>> projectInformationMap) throws SonarQubeException {
        for (String projectKey : projects) {
            try {
                SonarQubeQualityGate qualityGate = sonarQubeProjectManager
                    .getSonarQubeProjectQualityGate(projectKey, organization);

                LOGGER
                    .debug("Quality Gate for project {} is (id: {}) and (name: {})", projectKey,
                        qualityGate.getId(), qualityGate.getName());
                projectInformationMap.get(projectKey).put("qualityGate", qualityGate.getName());
            } catch (SonarQubeException e) {
                // A project whose quality gate lookup fails gets an empty name and is still
                // listed.
                LOGGER.debug("Quality Gate not found for project {}", projectKey);
                projectInformationMap.get(projectKey).put("qualityGate", "");
            }
            // A failure while fetching tags is not caught, so it ends construction with
            // SonarQubeException.
            String tags = String.join(", ",
                sonarQubeProjectManager.getBasicProjectInformation(projectKey).getTagList().getTagsList());
            projectInformationMap.get(projectKey).put("tags", tags);
        }
    }

    /**
     * Sorts projects into the three status lists in project order. Any status other than OK or
     * ERROR, including null, counts as not computed.
     */
    private void generateProjectsListByStatus() {
        for (String project : this.projects) {
            String status = formattedProjectMeasuresMap.get(project).get("alert_status");
            if ("OK".equals(status)) {
                passingProjects.add(project);
            } else if ("ERROR".equals(status)) {
                failingProjects.add(project);
            } else {
                notComputedProjects.add(project);
            }
        }
    }

    
    /** 
     * @param projectKey current project key
     * @param key metric
     * @param period activity chart period (date, last six months, last month or all data)
     * @return String formated ChartUtils.getDifferencialValueFromActivityPeriod()
     */
    private String formatValueForPeriodIfProjectExists(String projectKey, String key, ActivityPeriod period){
        // Projects without history get "0", which the row shows as no change.
        if (projectHistoryMap.get(projectKey) != null) {
            return FormatUtils.getNumber(userLocale).format(
                ChartUtils.getDifferencialValueFromActivityPeriod(
                    period,
                    periodDate,
                    projectHistoryMap.get(projectKey).get(key)));
        }

        return "0";
    }

    /**
     * ALL starts at the first analysis, LAST_SIX_MONTHS and LAST_MONTH count back from now, and
     * DATE starts at periodDate. The constant name also selects the legend message key.
     */
    public enum ActivityPeriod {
        ALL, LAST_SIX_MONTHS, LAST_MONTH, DATE
    }

}
