/*
 * Builds a SonarCloud organization overview PDF from a command-line run, driven entirely by JVM
 * system properties and an optional properties file. main first turns arguments into help or a
 * suggestion, then loads and merges configuration, checks the license, builds a web-service
 * client, resolves locale, activity period and other options, and hands everything to generatePdf.
 * The static fields checker and i18n are shared state: main must assign them before
 * printLicenseInformation and generatePdf read them. Every failure path ends the JVM through
 * System.exit rather than by returning.
 */
package com.zalrolin.sonar.plugins.overview;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import com.zalrolin.sonar.plugins.overview.pdf.OverviewReportEngine;
import com.zalrolin.sonar.plugins.overview.pdf.OverviewReportEngine.ActivityPeriod;
import com.zalrolin.sonar.plugins.overview.util.ReportUtils;

import es.lornelio.exceptions.SonarQubeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class CommandLine {

    /**
     * The constants below are the property keys read from the merged configuration; only the keys
     * listed in CONFIGURATION_PROPERTY_KEYS can be supplied as -D options.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandLine.class);
    private static final String REPORT_CONFIGURATION_PROPERTY = "config.file";
    private static final String SONARQUBE_LICENSE_FILE_PROPERTY = "license.file";
    private static final String SONARQUBE_TOKEN_PROPERTY = "sonar.token";
    private static final String SONARQUBE_BRANCH_PROPERTY = "sonar.branch";
    private static final String SONARQUBE_ORGANIZATION_PROPERTY = "sonar.organizationKey";
    private static final String SONARQUBE_PROJECT_TAGS_PROPERTY = "sonar.projectTags";
    private static final String SONARQUBE_PROJECT_EXCLUSIONS_PROPERTY = "sonar.projectExclusions";
    private static final String DISABLE_HOTSPOT_SEVERITY_SECTION_PROPERTY = "hotspotsBySeverity.disabled";
    private static final String ACTIVITY_PERIOD_PROPERTY = "activity.period";
    private static final String STAGNANT_MONTHS_PROPERTY = "stagnant.months";
    private static final String USER_LOCALE_PROPERTY = "user.locale";
    private static final String FOOTER_LOGO_URL = "footer.url";
    private static final String OUTPUT_FILENAME_PROPERTY = "output";
    private static final String SONARCLOUD_URL_PROPERTY = "sonar.cloud.url";

    /**
     * loadConfiguration copies just these keys from system properties over the file values, so a
     * new option must be added here to be overridable with -Dname=value; config.file is
     * deliberately absent because it only names the file.
     */
    private static final List<String> CONFIGURATION_PROPERTY_KEYS = Arrays.asList(SONARQUBE_LICENSE_FILE_PROPERTY, SONARQUBE_TOKEN_PROPERTY, SONARQUBE_BRANCH_PROPERTY, SONARQUBE_ORGANIZATION_PROPERTY, SONARQUBE_PROJECT_TAGS_PROPERTY,
            SONARQUBE_PROJECT_EXCLUSIONS_PROPERTY, DISABLE_HOTSPOT_SEVERITY_SECTION_PROPERTY, ACTIVITY_PERIOD_PROPERTY, STAGNANT_MONTHS_PROPERTY, USER_LOCALE_PROPERTY, FOOTER_LOGO_URL, OUTPUT_FILENAME_PROPERTY, SONARCLOUD_URL_PROPERTY );

    /**
     * Unlike the keys above, this one is looked up in the locale's resource bundle, so each
     * language can point at its own summary template.
     */
    private static final String TEMPLATE_SUMMARY_FILE_PROPERTY = "template.summary.file";
    private static final String SONARCLOUD_URL = "https://sonarcloud.io";
    private static final String DEFAULT_TEMPLATE_PDF = "/static/templates/default-template.pdf";
    /**
     * Assigned once in main after the organization key is known; printLicenseInformation and
     * generatePdf dereference it, so neither may run earlier.
     */
    private static ZalrolinLicenseChecker checker;
    /**
     * Loaded in main for the resolved locale and read again by generatePdf for the template path.
     */
    private static ResourceBundle i18n;

    public static void main(String[] args) {
        printCommandLineHeader();
        // Configuration is expected only as JVM options placed before -jar, so any program
        // argument is treated as misuse: exactly one prints the usage text, two or more print a
        // corrected command line.
        if (args.length == 1) {
            printCommandLineHelp();
            return;
        }
        if (args.length > 1) {
            printCommandSuggestion(args);
            return;
        }

        Properties properties = loadConfiguration();
        String licensePath = properties.getProperty(SONARQUBE_LICENSE_FILE_PROPERTY);
        String licenseKey = "";
        // A missing license.file leaves the key empty; the checker then decides validity, and the
        // process ends later if the license is not accepted.
        if (licensePath != null) {
            licenseKey = loadLicenseFile(licensePath);
        } else {
            LOGGER.warn("license.file property is empty.");
        }

        String sonarCloudToken = properties.getProperty(SONARQUBE_TOKEN_PROPERTY);
        // A blank token becomes the empty string so HttpConnector gets a non-null value and calls
        // go out anonymously.
        if (sonarCloudToken == null || "".equals(sonarCloudToken.trim())) {
            LOGGER.warn("sonar.token property is empty. Using anonymous access to SonarCloud.");
            sonarCloudToken = "";
        }

        String organizationKey = properties.getProperty(SONARQUBE_ORGANIZATION_PROPERTY);
        // The organization key is the only option whose absence stops the run here, since it names
        // both the licensed organization and the report scope.
        if (organizationKey == null || "".equals(organizationKey.trim())) {
            LOGGER.warn("sonar.organizationKey property is empty. Unable to generate overview report.");
            System.exit(-1);
        }

        //check if we have tags configured
        String projectTagsString = properties.getProperty(SONARQUBE_PROJECT_TAGS_PROPERTY);
        List<String> projectTags = new ArrayList<>();
        // StringTokenizer skips empty fields, so "team1,,team2 " yields [team1, team2]; each token
        // is trimmed of spaces around the comma.
        if (projectTagsString != null && !"".equals(projectTagsString.trim())) {
            StringTokenizer st = new StringTokenizer(projectTagsString, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                projectTags.add(token.trim());
            }
        } else {
            LOGGER.warn("{} property is empty. Report will use all projects in organization.", SONARQUBE_PROJECT_TAGS_PROPERTY);
        }

        checker = new ZalrolinLicenseChecker("zalrolinOverviewReportCloud", licenseKey, organizationKey);
        printLicenseInformation();

        // An evaluation license passes this gate even though the final go/no-go is the
        // isValidLicense check before generation; a non-evaluation license that is invalid stops
        // here.
        if( checker.isEvaluationLicense() ) {
            Long remainingDays = checker.getEvaluationDays();
            LOGGER.info("");
            LOGGER.info("You are using a trial version ( {} days left ).  This trial version will expire soon. Please, consider purchasing the full version at www.acme.example", remainingDays);
        } else if (!checker.isValidLicense()) {
            LOGGER.info("");
            LOGGER.info("License is not valid. Contact us at www.acme.example / mailto:support@acme.example");
            LOGGER.info("");
            System.exit(-1);
        }

        //invoke sonarqube WS
        final WsClient client = WsClientFactories.getDefault().newClient(HttpConnector.newBuilder()
                .url(properties.getProperty(SONARCLOUD_URL_PROPERTY, SONARCLOUD_URL))
                .token(sonarCloudToken)
                .build());


        LOGGER.info("");
        LOGGER.info("------------< Generating SonarCloud Overview Report >--------------");
        LOGGER.info("Organization Key:     {}", organizationKey);

        LOGGER.info("");
        LOGGER.info("Data will be retrieved from main branch.");
        LOGGER.info("");
        if ( ! projectTags.isEmpty() ) {
            LOGGER.info("Found project tags: {}", projectTags);
        }

        String footerLogoUrl = properties.getProperty(FOOTER_LOGO_URL);
        LOGGER.info("");
        if (footerLogoUrl != null && !"".equals(footerLogoUrl)) {
            LOGGER.info("Footer Logo URL: {}", footerLogoUrl);
        } else {
            LOGGER.info("No footer URL found. Default logo will be used");
            footerLogoUrl = "";
        }

        LOGGER.info("");
        //Read user locale from property if not then will try to get default locale
        String loc = properties.getProperty(USER_LOCALE_PROPERTY);
        // The JVM default is the fallback when user.locale is unset; "es" is widened to
        // Spanish/Spain, "en" and any other code are used as a bare language.
        Locale resolvedLocale = Locale.getDefault();
        if (loc == null) {
            LOGGER.info("User locale is not set. Default user locale: {}", resolvedLocale.getDisplayName());
        } else if (loc.trim().equals("es")) {
            resolvedLocale = new Locale("es", "ES");
        } else if (loc.trim().equals("en")) {
            resolvedLocale = new Locale("en");
        } else {
            resolvedLocale = new Locale(loc.trim());
        }

        // ResourceBundle falls back to the default locale when no bundle matches, so forcing
        // English first makes an unknown code such as "fr" load English texts instead of the
        // machine's language.
        Locale.setDefault(Locale.ENGLISH);
        i18n = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", resolvedLocale);

        // Only the language is compared, so "en_US" counts as supported; an unsupported locale is
        // replaced for the report engine and date parsing, while i18n keeps whatever bundle was
        // loaded above.
        if( !isLocaleSupported(resolvedLocale) ) {
            LOGGER.warn("User locale ({}) is not supported. Using default English locale...", resolvedLocale);
            resolvedLocale = new Locale("en");
        } 
        LOGGER.info("User locale: {} {}", resolvedLocale.getLanguage(), resolvedLocale.getCountry());
        
        String activityPeriodProperty = properties.getProperty(ACTIVITY_PERIOD_PROPERTY, "0");
        ActivityPeriod type = ActivityPeriod.ALL;
        Date chartDate = Calendar.getInstance().getTime();
        // 0, 1 and 2 select fixed periods with chartDate left at now; any other text is parsed as
        // yyyy-MM-dd and selects DATE, while a value such as "3" fails to parse and keeps ALL.
        switch( activityPeriodProperty ) {
            case "0": 
                type = ActivityPeriod.ALL; 
            break;

            case "1": 
                type = ActivityPeriod.LAST_SIX_MONTHS; 
            break;

            case "2": 
                type = ActivityPeriod.LAST_MONTH;
            break;

            default: 
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", resolvedLocale);
                try {
                    chartDate = sdf.parse(activityPeriodProperty);
                    type = ActivityPeriod.DATE;
                } catch (ParseException ex) {
                    LOGGER.warn("Unable to parse Activity Period (value was {}): error {}", activityPeriodProperty, ex.getMessage() );
                    LOGGER.info("Using default type (since first analysis)");
                }
        }

        LOGGER.info("");
        // The bundle key is built from the enum name, e.g.
        // reporting.pdf.evolution.header.LAST_MONTH, and chartDate is passed as argument {0} for
        // headers that show a date.
        String activityMessage = i18n.getString("reporting.pdf.evolution.header." + type.name());
        LOGGER.info("Activity Period: {}", MessageFormat.format(activityMessage, new SimpleDateFormat("yyyy-MM-dd").format(chartDate)));
        LOGGER.info("");

        // Boolean.parseBoolean returns true only for "true" in any case; any other text, including
        // typos, keeps the section enabled.
        Boolean hotspotSeverityDisabled = Boolean.parseBoolean(properties.getProperty(DISABLE_HOTSPOT_SEVERITY_SECTION_PROPERTY, "false"));
        if( Boolean.TRUE.equals(hotspotSeverityDisabled)) {
            LOGGER.info("");
            LOGGER.info("Hotspots by severity section is disabled.");
        }

        String projectExclusionsString = properties.getProperty(SONARQUBE_PROJECT_EXCLUSIONS_PROPERTY);
        List<String> projectExclusions = new ArrayList<>();
        // Unlike tags, no blank check is made; an empty string simply produces no tokens and an
        // empty list.
        if( projectExclusionsString != null ) { 
            LOGGER.info("Project exclusions found: {}", projectExclusionsString);

            StringTokenizer st = new StringTokenizer(projectExclusionsString, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                projectExclusions.add( token.trim());
            }   
        }

        // Defaults to 12 months; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException, which nothing in main catches.
        int stagnantMonths = Integer.parseInt(properties.getProperty(STAGNANT_MONTHS_PROPERTY, "12"));
        LOGGER.info("");
        LOGGER.info("Number of months for stagnant projects: {}", stagnantMonths);
        LOGGER.info("");

        String filename = properties.getProperty(OUTPUT_FILENAME_PROPERTY);
        // Evaluation licenses that got past the earlier check are still refused here when
        // isValidLicense is false.
        if (checker.isValidLicense()) {
            try {
                generatePdf(organizationKey, projectTags, projectExclusions, resolvedLocale, footerLogoUrl, client, filename, hotspotSeverityDisabled, type, chartDate, stagnantMonths);
            } catch (SonarQubeException ex) {
                LOGGER.error("Error generating PDF: {}", ex.getMessage(), ex);
                System.exit(-1);
            }
        } else {
            LOGGER.error("License is not valid: {}", checker.getLicenseStatus().name());
            LOGGER.error("Unable to generate reports.");
            System.exit(-1);
        }

        // Exit status 0 is reached only after generatePdf returned normally; every error path
        // above exits with -1.
        System.exit(0);
    }

    private static void generatePdf(String organizationKey, List<String> projectTags, List<String> projectExclusions, Locale resolvedLocale, String footerLogoUrl, WsClient sonarClient,
            String filename, boolean hotspotsDisabled, ActivityPeriod type, Date chartDate, int stagnantMonths) throws SonarQubeException {

        // The summary template is a classpath resource whose path comes from the locale bundle, so
        // Spanish and English can use different PDFs.
        String templateSummaryFile = i18n.getString(TEMPLATE_SUMMARY_FILE_PROPERTY);

        // Both templates and their resource streams are closed by try-with-resources, including
        // when the engine throws.
        try (final InputStream summaryTemplateStream = CommandLine.class.getResourceAsStream(templateSummaryFile);
                final InputStream defaultTemplateStream = CommandLine.class.getResourceAsStream(DEFAULT_TEMPLATE_PDF);
                final PDDocument sonarqubeReportTemplate = PDDocument.load(summaryTemplateStream);
                final PDDocument document = PDDocument.load(defaultTemplateStream)) {

            // Passed to the engine so the report can reflect an evaluation license.
            boolean evaluation = checker.isEvaluationLicense();

            Instant start = Instant.now();
            OverviewReportEngine engine = new OverviewReportEngine(document, sonarqubeReportTemplate, organizationKey, projectTags, projectExclusions, resolvedLocale, footerLogoUrl,
                    chartDate, stagnantMonths, sonarClient, evaluation);
            
            if ( hotspotsDisabled) {
                // Must be called before generateOverviewReport because the engine reads the flag
                // while building the sections.
                engine.disableHospotBySeveritySection();
            }
            
            LOGGER.info("");
            LOGGER.info("Generating PDF...");
            engine.generateOverviewReport(type);

            Instant finish = Instant.now();
            // Milliseconds divided by 1000.0 give seconds with decimals, e.g. 2500 ms is logged as
            // 2.5.
            Double timeElapsed = Duration.between(start, finish).toMillis()/1000.0d;
            LOGGER.info("Overview Report PDF generated for {} ( Total elapsed time: {} s )", organizationKey, timeElapsed);

            // Without an output option the name is derived from the organization, e.g. "myorg"
            // gives sonarcloud-overview-myorg.pdf; a relative name resolves against the working
            // directory.
            String generatedFileName = "sonarcloud-overview-" + organizationKey + ".pdf";
            if (filename != null) {
                generatedFileName = filename;
            }

            // The default template document is the one the engine fills, so it is what gets saved;
            // the summary template only supplies content.
            document.save(generatedFileName);
            LOGGER.info("Output file: {}", generatedFileName);
            LOGGER.info("");
        } catch (ParseException|IOException ex) {
            LOGGER.error("Unable to generate PDF", ex);
            System.exit(-1);
        }
    }   

    private static void printCommandLineHeader() {
        String version = ReportUtils.getVersion();
        int year = LocalDate.now().getYear();

        LOGGER.info("");
        LOGGER.info("Acme Overview Report for SonarCloud ({}). Copyright (C) {} Acme. All rights reserved. www.acme.example",
                version, year);
        LOGGER.info("Documentation available at https://www.acme.example/sonarcloud-overview");
        LOGGER.info("");
    }

    /**
     * Only the first two arguments are echoed, moved in front of -jar, since args.length is at
     * least 2 when this runs.
     */
    private static void printCommandSuggestion(String[] args) {
        String version = ReportUtils.getVersion();

        LOGGER.info("Found wrong additional arguments:");
        LOGGER.info("");
        LOGGER.info("      java -jar acme-sonarcloud-overview-report-{}.jar {} {} ...", version, args[0], args[1]);
        LOGGER.info("");
        LOGGER.info("Are you sure? Maybe you should try with: ");
        LOGGER.info("");
        LOGGER.info("      java {} {} ... -jar acme-sonarcloud-overview-report-{}.jar ", args[0], args[1], version);
        LOGGER.info("");
    }

    /**
     * Also printed by loadConfiguration when no configuration was found at all.
     */
    private static void printCommandLineHelp() {
        String version = ReportUtils.getVersion();

        LOGGER.info("Acme Overview Report for SonarCloud. Command Line usage:");
        LOGGER.info("");
        LOGGER.info("java -Dconfig.file=PATH_TO_CONFIG_FILE -Dlicense.file=PATH_TO_LICENSE_FILE ... -jar acme-sonarcloud-overview-report-{}.jar", version);
        LOGGER.info("");
        LOGGER.info("          config.file = path to properties file including all the parameters required to generate the reports. ");
        LOGGER.info("                        This is optional. You can set all the properties through command line args using -DpropertyName=propertyValue");
        LOGGER.info("                        Note that if you use a config file and command line arguments, arguments will override config file");
        LOGGER.info("");
        LOGGER.info("         license.file = path to file with your license key provided by Acme.");
        LOGGER.info("");
        LOGGER.info("Mandatory properties:");
        LOGGER.info("");
        LOGGER.info("           sonar.token = your user security token to authenticate against SonarCloud.");
        LOGGER.info("                         It is recommended to generate a new token for this app.");
        LOGGER.info(" sonar.organizationKey = the SonarCloud organization to generate the report");
        LOGGER.info("");
        LOGGER.info("Optional properties:");
        LOGGER.info("");
        LOGGER.info("           sonar.projectTags = Comma separated list of project tags to use for the report (i.e: team1,team2)");
        LOGGER.info("     sonar.projectExclusions = Comma separated list of project to exclude from report (i.e: pkey1,pkey2)");
        LOGGER.info("             sonar.cloud.url = URL of the SonarCloud web API (default https://sonarcloud.io)");
        LOGGER.info("                  footer.url = URL of the image to display centered in footer (PNG or JPG format are supported)");
        LOGGER.info("                               If image height is bigger than 25px it will be resized.");
        LOGGER.info("                 user.locale = Locale to use for generated PDF file. Options are English (user.locale=en) or Spanish (user.locale=es)");
        LOGGER.info(" hotspotsBySeverity.disabled = Default is false. If you don't need hotspots by severity section you may want to disable this.");
        LOGGER.info("                               Setting it to true will improve performance but hotspot by severity section will not be available.");
        LOGGER.info("             activity.period = Defines the dates to generate activity section and project breakdown differential values");
        LOGGER.info("                               0 (since first analysis) Default value ");
        LOGGER.info("                               1 (since six months ago)");
        LOGGER.info("                               2 (since last month)");
        LOGGER.info("                               YYYY-MM-DD (since specified date)");
        LOGGER.info("             stagnant.months = number of months since last analysis to consider a project is stagnant" );
        LOGGER.info("                      output = File name for the generated report");
        LOGGER.info("");
        LOGGER.info("More information at https://www.acme.example/sonarcloud-overview#usage ");
        LOGGER.info("");
    }

    /**
     * Relies on checker already being built; a null licensed server id is shown as "-", and the
     * expiration date is computed from the remaining use days.
     */
    private static void printLicenseInformation() {
        LOGGER.info("");
        LOGGER.info("-----------------< License Information >------------------");
        String licenseStatus = checker.getLicenseStatus().name();
        String customerCompanyName = checker.getDownloadInfo().getCustomerCompany();
        LOGGER.info("Status:                            {}", licenseStatus);
        LOGGER.info("Company:                           {}", customerCompanyName);
        String licensedOrganization = checker.getLicensedServerId() == null ? "-" : checker.getLicensedServerId();
        LOGGER.info("Licensed SonarCloud Organization:  {}", licensedOrganization);
        LOGGER.info("Expiration Date:                   {}", ReportUtils.getExpirationDateFromRemainingDays(checker.getUseRemainingDays()));
        LOGGER.info("Remaining Days:                    {}", checker.getUseRemainingDays());
    }

    /**
     * The header and Java version are printed only when there are properties; stringPropertyNames
     * returns a Set, so entries appear in no fixed order.
     */
    private static void printConfiguration(Properties properties) {
        Set<String> propertiesName = properties.stringPropertyNames();
        if (!properties.isEmpty()) {
            LOGGER.info("---------------< Configuration properties >---------------");
            LOGGER.info("java.version = {}", System.getProperty("java.version"));
        }
        for (String pName : propertiesName) {
            // The token value is masked, and an empty token is not listed at all.
            if (pName.equals(SONARQUBE_TOKEN_PROPERTY)) {
                if (!properties.getProperty(pName).isEmpty()) {
                    LOGGER.info("{} = ******** (value is hidden for security reasons)", pName);
                }
            } else {
                LOGGER.info("{} = {}", pName, properties.getProperty(pName));
            }
        }
    }

    /**
     * The "\Z" delimiter reads the whole file as one token. An empty file gives an empty key. A
     * missing file ends the process.
     */
    private static String loadLicenseFile(String filename) {
        String license = "";
        try (Scanner licenseFile = new Scanner(new File(filename))) {
            // "\Z" matches at the end of input or just before a final line terminator, so a
            // trailing newline in the file is not part of the key.
            license = licenseFile.useDelimiter("\\Z").hasNext() ? licenseFile.next() : "";
        } catch (FileNotFoundException ex) {
            LOGGER.error("License file not found: {}", ex.getMessage(), ex);
            System.exit(-1);
        }
        return license;
    }

    /**
     * Merges two sources: the file named by -Dconfig.file is read first, then any listed key
     * present as a system property replaces the file's value.
     */
    private static Properties loadConfiguration() {
        Properties reportProperties = new Properties();
        String configFilename = System.getProperty(REPORT_CONFIGURATION_PROPERTY);

        if (configFilename != null) {
            try (final FileInputStream propertiesFile = new FileInputStream(configFilename)) {
                LOGGER.info("Reading configuration file: {}", configFilename);
                reportProperties.load(propertiesFile);
            } catch (FileNotFoundException ex) {
                LOGGER.warn("Configuration file not found: {}", ex.getMessage());
            } catch (IOException ex) {
                LOGGER.warn("IOException when loading configuration file: {}", ex.getMessage());
            }
        }

        //look for properties in system properties (-Dname=value). Those properties will override file properties.
        LOGGER.info("Loading properties from command line (-Dname=value)... if found, it will override configuration file properties");
        for (String prop : CONFIGURATION_PROPERTY_KEYS) {
            if (System.getProperty(prop) != null ) {
                reportProperties.put(prop, System.getProperty(prop));
            }
        }

        // An empty result means neither source supplied anything; usage is printed and the process
        // exits with -1.
        if (reportProperties.isEmpty()) {
            LOGGER.error("No configuration found.");
            LOGGER.info("");
            printCommandLineHelp();
            System.exit(-1);
        }

        LOGGER.info("Configuration loaded.");
        LOGGER.info("");
        printConfiguration(reportProperties);
        return reportProperties;
    }

    /**
     * Accepts a locale by language alone, so the country part is ignored; null counts as
     * unsupported.
     */
    private static boolean isLocaleSupported( Locale loc ) {
        return ( loc != null && (loc.getLanguage().equals("es") || loc.getLanguage().equals("en")));
    }
}
