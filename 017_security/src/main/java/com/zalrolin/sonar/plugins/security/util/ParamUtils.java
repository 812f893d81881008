/*
 * Gathers the fixed names and code tables the plugin shares, plus a few stateless helpers that
 * read or check them. String constants serve as request parameter names, Velocity context keys,
 * i18n key patterns and error texts; unmodifiable lists hold severity order, CWE numbers per ISO
 * 5055 characteristic, CWE Top 25 lists per year and CWE numbers per OWASP 2021 category. The
 * helpers pick among those lists, count map keys against a section list, URL-encode and URL-decode
 * in UTF-8, and read optional request parameters with a default. No field is mutable, so the
 * helpers can be called in any order.
 */
package com.zalrolin.sonar.plugins.security.util;

import es.lornelio.api.SonarQubeProject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonar.api.server.ws.Request;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Rules;

public class ParamUtils {
    private static final Logger LOG = Loggers.get(ParamUtils.class);

    /**
     * Filled by getRequirementRatingLabel: requirement "2.1" gives
     * "zalrolin.security.asvs.rating.requirement.2.1".
     */
    public static final String REQUIREMENT_RATING_LABEL_I18N_KEY = "zalrolin.security.asvs.rating.requirement.%s";

    public static final String RESOURCE_PARAM_DESCRIPTION = "Resource key";
    public static final String CWE_YEAR_PARAM_DESCRIPTION = "Cwe Year";
    public static final String OWASP_YEAR_PARAM_DESCRIPTION = "Owasp Year";
    /**
     * Prepended to bundle base names; TemplateUtils loads "org.sonar.l10n.zalrolinSecurity" with
     * it.
     */
    public static final String L10N_PREFIX = "org.sonar.l10n.";
    public static final String FALSE = "false";
    public static final String RULES = "rules";
    public static final String SEVERITIES = "severities";
    public static final String RESOURCE_PARAM_KEY = "resource";
    public static final String CWE_YEAR_PARAM_KEY = "cweYear";
    public static final String OWASP_YEAR_PARAM_KEY = "owaspYear";
    /**
     * This key and the ones through ERROR_MESSAGE_PARAM are the names TemplateUtils stores values
     * under in a VelocityContext, so templates must refer to exactly these names.
     */
    public static final String I18N_PARAM = "i18n";
    public static final String MEASURE_KEYS_PARAM = "measureKeys";
    public static final String BANNER_PARAM = "banner";
    public static final String MEASURE_MAP_PARAM = "measureMap";
    public static final String BASE_URL_PARAM = "baseUrl";
    /**
     * Stored with Integer.class itself as the value, which lets templates reach Integer's static
     * methods.
     */
    public static final String INTEGER_PARAM = "Integer";
    public static final String ERROR_MESSAGE_PARAM = "errorMessage";
    public static final String BLOCKER = "BLOCKER";
    public static final String CRITICAL = "CRITICAL";
    public static final String MAJOR = "MAJOR";
    public static final String MINOR = "MINOR";
    public static final String INFO = "INFO";
    /**
     * Ordered from most to least severe, so a position lookup gives a rank: BLOCKER is 0 and INFO
     * is 4.
     */
    public static final List<String> SEVERITY_ORDER = Collections.unmodifiableList(Arrays.asList(BLOCKER, CRITICAL, MAJOR, MINOR, INFO));
    /**
     * CWE numbers are bare strings with no "CWE-" prefix and are matched with plain equals against
     * map keys by the section counters below. The four ISO 5055 lists overlap, e.g. "404" is in
     * the reliability, performance and security lists.
     */
    public static final List<String> ISO_5055_RELIABILITY_CWE_CODES = Collections.unmodifiableList(Arrays.asList("119",
            "120", "123", "125", "130", "786", "787", "788", "805", "822", "823", "824", "825", "170", "252", "390",
            "394", "404", "401", "772", "775", "424", "459", "476", "480", "484", "562", "595", "597", "1097", "662",
            "366", "543", "567", "667", "764", "820", "821", "1058", "1096", "665", "456", "457", "672", "415", "416",
            "681", "194", "195", "196", "197", "682", "131", "369", "703", "248", "391", "392", "704", "758", "833",
            "835", "908", "1045", "1051", "1066", "1070", "1077", "1079", "1082", "1083", "1087", "1088", "1098"));
    public static final List<String> ISO_5055_PERFORMANCE_EFFICIENCY_CWE_CODES = Collections.unmodifiableList(Arrays.asList("404", "401", "772", "775", "424", "1042", "1043", "1046", "1049", "1050",
            "1057", "1060", "1067", "1072", "1073", "1089", "1091", "1094"));
    public static final List<String> ISO_5055_SECURITY_CWE_CODES = Collections.unmodifiableList(Arrays.asList("22",
            "23", "36", "77", "78", "88", "79", "89", "564", "90", "91", "99", "119", "120", "123", "125", "130", "786",
            "787", "788", "805", "822", "823", "824", "825", "129", "134", "252", "404", "401", "772", "775", "424",
            "434", "477", "480", "502", "570", "571", "606", "611", "643", "652", "665", "456", "457", "662", "366",
            "543", "567", "667", "820", "821", "672", "415", "416", "681", "194", "195", "196", "197", "682", "131",
            "369", "732", "778", "783", "789", "798", "259", "321", "835", "917", "1057"));
    public static final List<String> ISO_5055_MAINTAINABILITY_CWE_CODES = Collections.unmodifiableList(Arrays.asList("407", "478", "480",
            "484", "561", "570", "571", "783", "1041", "1045", "1047", "1048", "1051", "1052", "1054", "1055", "1062",
            "1064", "1074", "1075", "1079", "1080", "1084", "1085", "1086", "1087", "1090", "1095", "1121"));
    /**
     * Measure keys for violation counts per severity, in the same order as SEVERITY_ORDER,
     * followed by ncloc.
     */
    public static final List<String> CORE_METRIC_LIST = Collections.unmodifiableList(Arrays.asList("blocker_violations",
        "critical_violations", "major_violations", "minor_violations", "info_violations", "ncloc"));
    /**
     * Same list instance as SEVERITY_ORDER, not a copy.
     */
    public static final List<String> SEVERITY_LIST = SEVERITY_ORDER;
    /** The ISO 5055 characteristics in report order; lower-cased they name the PDF bundle keys. */
    public static final List<String> ISO5055_CATEGORY_LIST = Collections.unmodifiableList(Arrays.asList("RELIABILITY",
        "PERFORMANCE", "SECURITY", "MAINTAINABILITY"));
    /**
     * getCweTop25 chooses among these five year lists; they overlap heavily, e.g. "787" and "79"
     * are in every one.
     */
    public static final List<String> CWE_TOP_25_2023 = Collections.unmodifiableList(Arrays.asList("787", "79", "89",
        "416", "78", "20", "125", "22", "352", "434", "862", "476", "287", "190", "502", "77", "119", "798", "918",
        "306", "362", "269", "94", "863", "276"));
    public static final List<String> CWE_TOP_25_2022 = Collections.unmodifiableList(Arrays.asList("787", "79", "89",
        "20", "125", "78", "416", "22", "352", "434", "476", "502", "190", "287", "798", "862", "77", "306", "119",
        "276", "918", "362", "400", "611", "94"));
    public static final List<String> CWE_TOP_25_2021 = Collections.unmodifiableList(Arrays.asList("787", "79", "125",
            "20",
            "78", "89", "416", "22", "352", "434", "306", "190", "502", "287", "476", "798", "119", "862", "276", "200",
            "522", "732", "611", "918", "77"));
    public static final List<String> CWE_TOP_25_2020 = Collections.unmodifiableList(Arrays.asList("79", "787", "20",
            "125",
            "119", "89", "200", "416", "352", "78", "190", "22", "476", "287", "434", "732", "94", "522", "611", "798",
            "502", "269", "400", "306", "862"));
    public static final List<String> CWE_TOP_25_2019 = Collections.unmodifiableList(Arrays.asList("119", "79", "20", "200",
            "125", "89", "416", "190", "352", "22", "78", "787", "287", "476", "732", "434", "611", "94", "798", "400",
            "772", "426", "502", "269", "295"));
    /**
     * Lower-case category ids; getOwaspCweCodesByCategory upper-cases its argument, so each of
     * these ids resolves to the matching "A1" to "A10" list.
     */
    public static final List<String> OWASP_TOP_10 = Collections.unmodifiableList(Arrays.asList("a1", "a2", "a3", "a4",
            "a5", "a6", "a7", "a8", "a9", "a10"));

    /**
     * CWE numbers for OWASP 2021 category A1; the A1 to A10 lists are reached in this file only
     * through getOwaspCweCodesByCategory.
     */
    public static final List<String> OWASP_TOP_10_2021_A1 = Collections.unmodifiableList(Arrays.asList("22", "23",
            "35", "59", "200", "201", "219", "264", "275", "276", "284", "285", "352", "359", "377", "402", "425",
            "441", "497", "538", "540", "548", "552", "566", "601", "639", "651", "668", "706", "862", "863",
            "913", "922", "1275"));
    public static final List<String> OWASP_TOP_10_2021_A2 = Collections.unmodifiableList(Arrays.asList("261", "296",
            "310", "319", "321", "322", "323", "324", "325", "326", "327", "328", "329", "330", "331", "335",
            "336", "337", "338", "340", "347", "523", "720", "757", "759", "760", "780", "818", "916"));
    public static final List<String> OWASP_TOP_10_2021_A3 = Collections.unmodifiableList(Arrays.asList("20", "74",
            "75", "77", "78", "79", "80", "83", "87", "88", "89", "90", "91", "93", "94", "95", "96", "97", "98",
            "99", "100", "113", "116", "138", "184", "470", "471", "564", "610", "643", "644", "652", "917"));
    public static final List<String> OWASP_TOP_10_2021_A4 = Collections.unmodifiableList(Arrays.asList("73", "183",
            "209", "213", "235", "256", "257", "266", "269", "280", "311", "312", "313", "316", "419", "430", "434",
            "444", "451", "472", "501", "522", "525", "539", "579", "598", "602", "642", "646", "650", "653", "656",
            "657", "799", "807", "840", "841", "927", "1021", "1173"));
    public static final List<String> OWASP_TOP_10_2021_A5 = Collections.unmodifiableList(Arrays.asList("2", "11",
            "13", "15", "16", "260", "315", "520", "526", "537", "541", "547", "611", "614", "756", "776",
            "942", "1004", "1032", "1174"));
    public static final List<String> OWASP_TOP_10_2021_A6 = Collections.unmodifiableList(Arrays.asList("937", "1035", "1104"));
    public static final List<String> OWASP_TOP_10_2021_A7 = Collections.unmodifiableList(Arrays.asList("255", "259", "287",
            "288", "290", "294", "295", "297", "300", "302", "304", "306", "307", "346", "384", "521", "613", "620",
            "640", "798", "940", "1216"));
    public static final List<String> OWASP_TOP_10_2021_A8 = Collections.unmodifiableList(Arrays.asList("345", "353",
            "426", "494", "502", "565", "784", "829", "830", "915"));
    public static final List<String> OWASP_TOP_10_2021_A9 = Collections.unmodifiableList(Arrays.asList("117", "223",
            "532", "778"));
    /**
     * A single-entry list, as unmodifiable as the others.
     */
    public static final List<String> OWASP_TOP_10_2021_A10 = Collections.singletonList("918");
    public static final String OWASP_A_TAG = "owasp-a";
    /**
     * Further context keys, for ASVS, branch and ISO 5055 report values.
     */
    public static final String ASVS_BREAKDOWN_PARAM = "asvsBreakdown";
    public static final String ASVS_RATING_PARAM = "asvsRating";
    public static final String ASVS_VERSION_PARAM = "asvsVersion";
    public static final String TOTAL_CWE_ASVS_SUPPORTED_PARAM = "totalCweASVSSupported";
    public static final String TOTAL_CWE_SUPPORTED_PARAM = "totalCweSupported";
    public static final String CWE_PROCESSED_PARAM = "cweProcessed";
    public static final String ISO_5055_RULES_PROCESSED_PARAM = "iso5055RulesProcessed";
    public static final String BRANCHES_PARAM = "branches";
    public static final String MAIN_BRANCH_PARAM = "mainBranch";
    public static final String IS_PORTFOLIO_PARAM = "isPortfolio";
    public static final String SELECTED_BRANCH_PARAM = "selectedBranch";
    public static final String TOTAL_SONARQUBE_REQUIREMENT_SUPPORTED_PARAM = "totalSonarQubeRequirementSupported";
    public static final String TOTAL_ASVS_REQUIREMENT_SUPPORTED_PARAM = "totalASVSRequirementSupported";
    public static final String REQUIREMENT_CHART_PARAM = "requirementChart";
    public static final String TOTAL_HOTSPOTS_KEYS_PARAM = "totalHotspotsKeys";
    public static final String TOTAL_REQUIREMENTS_PASSED_PARAM = "totalRequirementPassed";
    public static final String TOTAL_REQUIREMENTS_FAILED_PARAM = "totalRequirementFailed";
    public static final String ASVS_TYPE = "ASVS";
    public static final String ISO_5055_TYPE = "ISO_5055";
    /**
     * These four values equal the entries of ISO5055_CATEGORY_LIST, so a category name taken from
     * that list serves directly as the key for its issues list.
     */
    public static final String ISO_5055_RELIABILITY_ISSUES_LIST_PARAM = "RELIABILITY";
    public static final String ISO_5055_PERFORMANCE_ISSUES_LIST_PARAM = "PERFORMANCE";
    public static final String ISO_5055_SECURITY_ISSUES_LIST_PARAM = "SECURITY";
    public static final String ISO_5055_MAINTAINABILITY_ISSUES_LIST_PARAM = "MAINTAINABILITY";
    public static final String ISO_5055_RELIABILITY_RULES_PARAM = "reliabilityRules";
    public static final String ISO_5055_PERFORMANCE_RULES_PARAM = "performanceRules";
    public static final String ISO_5055_SECURITY_RULES_PARAM = "securityRules";
    public static final String ISO_5055_MAINTAINABILITY_RULES_PARAM = "maintainabilityRules";
    public static final String ISO_5055_TOTAL_RELIABILITY_ISSUES_PARAM = "totalReliabilityIssues";
    public static final String ISO_5055_TOTAL_RELIABILITY_HOTSPOTS_PARAM = "totalReliabilityHotspots";
    public static final String ISO_5055_TOTAL_PERFORMANCE_ISSUES_PARAM = "totalPerformanceIssues";
    public static final String ISO_5055_TOTAL_PERFORMANCE_HOTSPOTS_PARAM = "totalPerformanceHotspots";
    public static final String ISO_5055_TOTAL_SECURITY_ISSUES_PARAM = "totalSecurityIssues";
    public static final String ISO_5055_TOTAL_SECURITY_HOTSPOTS_PARAM = "totalSecurityHotspots";
    public static final String ISO_5055_TOTAL_MAINTAINABILITY_ISSUES_PARAM = "totalMaintainabilityIssues";
    public static final String ISO_5055_TOTAL_MAINTAINABILITY_HOTSPOTS_PARAM = "totalMaintainabilityHotspots";
    public static final String ISO_5055_TOTAL_ISSUES_PARAM = "totalIssues";
    public static final String ISO_5055_TOTAL_HOTSPOT_PARAM = "totalHotspot";
    public static final String ISO_5055_ALL_HOTSPOTS_KEYS_PARAM = "allHotspotsKeys";
    /**
     * Holds the same string as TOTAL_CWE_SUPPORTED_PARAM, so both constants address one and the
     * same context entry.
     */
    public static final String ISO_5055_TOTAL_CWE_ISO_5055_SUPPORTED_PARAM = "totalCweISO5055Supported";
    public static final String ISO_5055_TOTAL_CWE_SUPPORTED_PARAM = "totalCweSupported";
    public static final String ISO_5055_TOTAL_RELIABILITY_NOT_SUPPORTED_CWE_PARAM = "totalReliabilityNotSupportedCwe";
    public static final String ISO_5055_TOTAL_PERFORMANCE_NOT_SUPPORTED_CWE_PARAM = "totalPerformanceNotSupportedCwe";
    public static final String ISO_5055_TOTAL_SECURITY_NOT_SUPPORTED_CWE_PARAM = "totalSecurityNotSupportedCwe";
    public static final String ISO_5055_TOTAL_MAINTAINABILITY_NOT_SUPPORTED_CWE_PARAM = "totalMaintainabilityNotSupportedCwe";
    public static final String ISO_5055_TOTAL_RELIABILITY_CWE_PROCESSED_PARAM = "totalReliabilityCweProcessed";
    public static final String ISO_5055_TOTAL_PERFORMANCE_CWE_PROCESSED_PARAM = "totalPerformanceCweProcessed";
    public static final String ISO_5055_TOTAL_SECURITY_CWE_PROCESSED_PARAM = "totalSecurityCweProcessed";
    public static final String ISO_5055_TOTAL_MAINTAINABILITY_CWE_PROCESSED_PARAM = "totalMaintainabilityCweProcessed";
    public static final String ISO_5055_ISSUES_LIST_MAP_PARAM = "issuesListMap";
    public static final String ISO_5055_MAINTAINABILITY_HOTSPOTS_KEYS_PARAM = "maintainabilityHotspotsKeys";
    public static final String ISO_5055_MAINTAINABILITY_RATING_PARAM = "maintainabilityRating";
    public static final String ISO_5055_MAINTAINABILITY_ISSUES_PARAM = "maintainabilityIssues";
    public static final String ISO_5055_SECURITY_HOTSPOTS_KEYS_PARAM = "securityHotspotsKeys";
    public static final String ISO_5055_SECURITY_RATING_PARAM = "securityRating";
    public static final String ISO_5055_SECURITY_ISSUES_PARAM = "securityIssues";
    public static final String ISO_5055_PERFORMANCE_HOTSPOTS_KEYS_PARAM = "performanceHotspotsKeys";
    public static final String ISO_5055_PERFORMANCE_RATING_PARAM = "performanceRating";
    public static final String ISO_5055_PERFORMANCE_ISSUES_PARAM = "performanceIssues";
    public static final String ISO_5055_RELIABILITY_HOTSPOTS_KEYS_PARAM = "reliabilityHotspotsKeys";
    public static final String ISO_5055_RELIABILITY_RATING_PARAM = "reliabilityRating";
    public static final String ISO_5055_RELIABILITY_ISSUES_PARAM = "reliabilityIssues";
    public static final String ISO_5055_RATING_PARAM = "iso5055Rating";
    public static final String CHECK_MARK_CHARACTER = "✔";
    public static final String LINE_COLOR = "#838c4c";
    public static final String SONARQUBE_PROJECT_PARAM = "sonarQubeProject";
    public static final String ISO_5055_ISSUES_DENSITY_PARAM = "issues5055Density";
    public static final String ISO_5055_TECHNICAL_DEBT_PARAM = "iso5055TechnicalDebt";
    public static final String METRIC_KEYS_PARAM_KEY = "metricKeys";
    /**
     * String.format fills %s with the rejected value; the bracket lists the accepted OWASP metric
     * keys.
     */
    public static final String METRIC_KEYS_PARAM_REQUIRED_ERROR_MESSAGE = "Value of parameter 'metricKeys' (%s) must be one of: [owaspviolations,owaspblockerviolations,owaspcriticalviolations,owaspmajorviolations,owaspminorviolations,owaspinfoviolations,owaspfactorrisk,owaspviolationsdensity,owasprating,owasptechnicaldebt,owaspweight]";
    public static final String METRIC_KEYS_PARAM_REQUIRED_MISSING_MESSAGE = "The 'metricKeys' parameter is missing";
    /**
     * Same pattern as above, listing the accepted CWE metric keys instead.
     */
    public static final String CWE_METRIC_KEYS_PARAM_REQUIRED_ERROR_MESSAGE = "Value of parameter 'metricKeys' (%s) must be one of: [cweviolations,cweblockerviolations,cwecriticalviolations,cwemajorviolations,cweminorviolations,cweinfoviolations,cwefactorrisk,cweviolationsdensity,cwerating,cwetechnicaldebt,cweweight]";

    /**
     * Private so the class stays a static holder with no instances.
     */
    private ParamUtils() {
    }

    /**
     * Tests the toString text, so any non-null object with non-empty text counts: " " and the
     * Integer 0 (text "0") both pass, while "" and null fail.
     */
    public static boolean hasValue(Object s) {
        return (s != null) && !s.toString().isEmpty();
    }

    /**
     * A null selectedBranch yields the main branch name from the project; any non-null value, even
     * "", yields project.getBranchName(), so the argument's own text is not used.
     */
    public static String getSelectedBranch(String selectedBranch, SonarQubeProject project) {
        return selectedBranch == null ? project.getMainBranch().getName() : project.getBranchName();
    }

    /**
     * Pure prefix test on the version text: "7.9" and "8.0" give true, and so do "8.1", "8.10" and
     * "8.14" since they start with "8.1"; "8.2" and "9.0" give false. A null version throws.
     */
    public static boolean useIssuesEndpointToObtainHotspots(String serverVersion) {
        return serverVersion.startsWith("7.") || serverVersion.startsWith("8.0") || serverVersion.startsWith("8.1");
    }

    public static String getRequirementRatingLabel(String requirement) {
        return String.format(REQUIREMENT_RATING_LABEL_I18N_KEY, requirement);
    }

    /**
     * Counts map keys (CWE numbers) found in sectionCWECodes; the rule lists are not inspected, so
     * a key mapped to an empty list still counts. Keys {"404", "79", "1042"} against the
     * performance list give 2.
     */
    public static int getISO5055CWESupportedBySection(Map<String, List<Rules.Rule>> issuesByCWE, List<String> sectionCWECodes) {
        Stream<Map.Entry<String, List<Rules.Rule>>> cwesSupported = issuesByCWE.entrySet().stream().filter(e -> sectionCWECodes.contains(e.getKey()));
        return (int) cwesSupported.count();
    }

    /**
     * Complement of the method above: counts keys absent from the section list, so the two results
     * always add up to the map's size. The same three keys give 1 here.
     */
    public static int getISO5055CWENotSupportedBySection(Map<String, List<Rules.Rule>> issuesByCWE, List<String> sectionCWECodes) {
        Stream<Map.Entry<String, List<Rules.Rule>>> cwesSupported = issuesByCWE.entrySet().stream().filter(e -> !sectionCWECodes.contains(e.getKey()));
        return (int) cwesSupported.count();
    }

    /**
     * Joins the four lists in reliability, performance, security, maintainability order, then
     * distinct() drops repeats and keeps the first position; "404", listed in three sections,
     * appears once where the reliability list puts it. A new list is built on each call.
     */
    public static List<String> getISO5055CweCodes() {
        List<String> allCodes = new ArrayList<>();
        allCodes.addAll(ISO_5055_RELIABILITY_CWE_CODES);
        allCodes.addAll(ISO_5055_PERFORMANCE_EFFICIENCY_CWE_CODES);
        allCodes.addAll(ISO_5055_SECURITY_CWE_CODES);
        allCodes.addAll(ISO_5055_MAINTAINABILITY_CWE_CODES);

        return allCodes.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Any year other than 2019, 2020, 2021 or 2023 gets the 2022 list, including null and unknown
     * values. The returned list is unmodifiable.
     */
    public static List<String> getCweTop25(String cweYear) {
        // Comparing with the literal on the left keeps a null year from throwing.
        if ("2020".equals(cweYear)) {
            return CWE_TOP_25_2020;
        }
        if ("2019".equals(cweYear)) {
            return CWE_TOP_25_2019;
        }
        if ("2021".equals(cweYear)) {
            return CWE_TOP_25_2021;
        }
        if ("2023".equals(cweYear)) {
            return CWE_TOP_25_2023;
        }
        return CWE_TOP_25_2022;
    }

    /**
     * Builds the category map on every call and upper-cases the argument, so "a3" and "A3" both
     * return the A3 list. An unknown category returns a new empty list; a null one throws before
     * the lookup.
     */
    public static List<String> getOwaspCweCodesByCategory(String category) {

        Map<String, List<String>> owaspCategories = new HashMap<>();
        owaspCategories.put("A1", ParamUtils.OWASP_TOP_10_2021_A1);
        owaspCategories.put("A2", ParamUtils.OWASP_TOP_10_2021_A2);
        owaspCategories.put("A3", ParamUtils.OWASP_TOP_10_2021_A3);
        owaspCategories.put("A4", ParamUtils.OWASP_TOP_10_2021_A4);
        owaspCategories.put("A5", ParamUtils.OWASP_TOP_10_2021_A5);
        owaspCategories.put("A6", ParamUtils.OWASP_TOP_10_2021_A6);
        owaspCategories.put("A7", ParamUtils.OWASP_TOP_10_2021_A7);
        owaspCategories.put("A8", ParamUtils.OWASP_TOP_10_2021_A8);
        owaspCategories.put("A9", ParamUtils.OWASP_TOP_10_2021_A9);
        owaspCategories.put("A10", ParamUtils.OWASP_TOP_10_2021_A10);

        return owaspCategories.getOrDefault(category.toUpperCase(), new ArrayList<>());
    }

    /**
     * URL-decodes as UTF-8: "+" and "%20" both become a space and "%C3%B1" becomes "ñ". A
     * malformed escape such as "%zz" raises IllegalArgumentException, which the catch below does
     * not handle.
     */
    public static String getDecodedValue(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            LOG.error("Error decoding value ({}), reason: {}. We return empty string...", value, e.getMessage());
            LOG.debug("Error decoding value ({}), reason: {}. We return empty string...", value, e);
            return "";
        }
    }

    /**
     * Form-style encoding: a space becomes "+" and "/" becomes "%2F", giving text fit for a
     * query-string value.
     */
    public static String getEncodedValue(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            LOG.error("Error encoding value ({}), reason: {}. We return empty string...", value, e.getMessage());
            LOG.debug("Error encoding value ({}), reason: {}. We return empty string...", value, e);
            return "";
        }
    }

    /**
     * Only the language part is checked, so "es_MX" and "en_GB" pass while "fr" and null fail.
     */
    public static boolean isLocaleSupported(Locale locale) {
        return locale != null && (locale.getLanguage().equals("es") || locale.getLanguage().equals("en"));
    }

    /**
     * A null or empty parameter name returns "" without touching the request. Otherwise a present
     * parameter's value is returned, else defaultValue, which may itself be null.
     */
    public static String getRequestParam(Request request, String param, String defaultValue) {
        String value = "";
        if (ParamUtils.hasValue(param)) {
            // getParam is called twice, once for the presence check and once for the value.
            value = request.getParam(param).isPresent() ? request.getParam(param).getValue() : defaultValue;
        }

        return value;
    }
}
