/*
 * Gathers shared string constants for issue statuses, severities and types, log message templates
 * and request parameter keys. It also has small static helpers that test for a value, read a
 * project version, map a qualifier to its short key and capitalize text.
 * sonarQubeProjectToOdtSonarQubeProject ties these together: it copies a project into the ODT
 * template model, using getSonarQubeQualifierKey for the short key and a resource bundle for the
 * translated qualifier name. The class holds no state.
 */
package com.zalrolin.sonar.plugins.report.util;

import com.zalrolin.sonar.plugins.report.model.OdtSonarQubeProject;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.model.SonarQubeQualifier;

import java.util.ResourceBundle;

public class ParamUtils {

    /**
     * Issue status values, then severity and type names, compared as exact upper-case strings.
     */
    public static final String FIXED = "FIXED";
    public static final String SAFE = "SAFE";
    public static final String ACKNOWLEDGED = "ACKNOWLEDGED";
    public static final String REVIEWED = "REVIEWED";
    public static final String ALL = "ALL";
    public static final String FALSE = "false";
    public static final String BLOCKER = "BLOCKER";
    public static final String CRITICAL = "CRITICAL";
    public static final String MAJOR = "MAJOR";
    public static final String MINOR = "MINOR";
    public static final String INFO = "INFO";
    public static final String BUG = "BUG";
    public static final String VULNERABILITY = "VULNERABILITY";
    public static final String CODE_SMELL = "CODE_SMELL";
    public static final String SECURITY_HOTSPOT = "SECURITY_HOTSPOT";
    public static final String MULTIPLE_ICON_KEY = "multiple";
    /**
     * Uses {} placeholders filled in order with three arguments: section, target and elapsed
     * seconds.
     */
    public static final String SEVERITY_SECTION_GENERATED_MESSAGE = "{} section generated for {}. ( Elapsed time: {} s )";
    public static final String FIRST_SECTION_ERROR_MESSAGE = "An error occurred generating first section of report at page ({}).";

    /**
     * Request parameter names that switch individual PDF sections on or off.
     */
    public static final String ENABLE_PDF_EXECUTIVE_PARAM_KEY = "enablePdfExecutive";
    public static final String ENABLE_PDF_ISSUES_SUMMARY_PARAM_KEY = "enablePdfIssuesSummary";
    public static final String ENABLE_PDF_ISSUES_FULL_PARAM_KEY = "enablePdfIssuesFull";
    public static final String ENABLE_PDF_ONLY_HOTSPOTS_PARAM_KEY = "enablePdfOnlyHotspotsBreakdown";
    public static final String ENABLE_PDF_ONLY_ISSUES_PARAM_KEY = "enablePdfOnlyIssuesBreakdown";
    public static final String ENABLE_PDF_ONLY_HOTSPOTS_FULL_BREAKDOWN_PARAM_KEY = "enablePdfOnlyHotspotsFullBreakdown";
    public static final String ENABLE_PDF_ONLY_ISSUES_FULL_BREAKDOWN_PARAM_KEY = "enablePdfOnlyIssuesFullBreakdown";

    public static final String ENABLE_XLSX_REPORT_PARAM_KEY = "enableXlsxReport";
    public static final String ENABLE_ODT_CUSTOM_REPORT_PARAM_KEY = "enableOdtCustomReport";

    /**
     * Request parameter names for the server URL, branch and pull request selection, banner,
     * language and portfolio mode.
     */
    public static final String BASE_URL_PARAM_KEY = "baseUrl";
    public static final String IS_PULL_REQUEST_PARAM_KEY = "isPullRequest";
    public static final String PULL_REQUEST_PARAM_KEY = "pullRequestKey";
    public static final String PULL_REQUEST_LIST_PARAM_KEY = "pullRequestList";
    public static final String BRANCH_LIST_PARAM_KEY = "branches";
    public static final String SELECTED_PULL_REQUEST_PARAM_KEY = "selectedPullRequest";
    public static final String SELECTED_BRANCH_PARAM_KEY = "selectedBranch";
    public static final String BANNER_PARAM_KEY = "banner";
    public static final String I18N_PARAM_KEY = "i18n";
    public static final String IS_PORTFOLIO_PARAM_KEY = "isPortfolio";
    public static final String MAIN_BRANCH_PARAM_KEY = "mainBranch";

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private ParamUtils() {
    }

    /**
     * Null gives false, and so does any object whose toString is empty. A single space or the
     * number 0 gives true.
     */
    public static boolean hasValue(Object value) {
        return value != null && !value.toString().isEmpty();
    }

    /**
     * Returns an empty string instead of null or empty, so callers can concatenate the result
     * directly.
     */
    public static String getProjectVersion(SonarQubeProject project) {
        String result = "";
        if (ParamUtils.hasValue(project.getVersion())) {
            result = project.getVersion();
        }
        return result;
    }

    /**
     * Convert SonarQubeProject instance to OdtSonarQubeProject instance.
     *
     * @param project project to convert
     * @param bundle  bundle used to translate the qualifier
     * @return the converted project
     */
    public static OdtSonarQubeProject sonarQubeProjectToOdtSonarQubeProject(SonarQubeProject project, ResourceBundle bundle) {
        // The qualifier must be non-null: its enum name is used both for this bundle key and for
        // the stored name. A missing key makes getString throw MissingResourceException.
        String sonarQubeQualifierMsgkey = "reporting.odt.sonarqube.qualifier." + project.getSonarQubeQualifier().name();
        OdtSonarQubeProject odtSonarQubeProject = new OdtSonarQubeProject();
        odtSonarQubeProject.setKey(project.getKey());
        odtSonarQubeProject.setName(project.getName());
        odtSonarQubeProject.setLastAnalysis(project.getLastAnalysis());
        odtSonarQubeProject.setVersion(project.getVersion());
        // When the project has no quality gate, the status is left unset.
        if (project.getQualityGate() != null) {
            odtSonarQubeProject.setQualityGateStatus(project.getQualityGate().getStatus().name());
        }
        // The value is stored as the text "true" or "false". With main branch "main" and branch
        // name null, equals returns false, so the result is "false".
        odtSonarQubeProject.setIsMainBranch(Boolean.toString(project.getMainBranch() != null && project.getMainBranch().getName().equals(project.getBranchName())));
        odtSonarQubeProject.setSonarQubeQualifierKey(getSonarQubeQualifierKey(project.getSonarQubeQualifier()));
        odtSonarQubeProject.setSonarQubeQualifierName(project.getSonarQubeQualifier().name());
        odtSonarQubeProject.setSonarQubeQualifierTranslated(bundle.getString(sonarQubeQualifierMsgkey));
        odtSonarQubeProject.setBranchName(project.getBranchName());
        return odtSonarQubeProject;
    }

    /**
     * Only these three enum values have short keys. Any other value, or null, gives an empty
     * string.
     */
    public static String getSonarQubeQualifierKey(SonarQubeQualifier sonarQubeQualifier) {
        String result = "";
        if (SonarQubeQualifier.PROJECT.equals(sonarQubeQualifier)) {
            result = "TRK";
        } else if (SonarQubeQualifier.APPLICATION.equals(sonarQubeQualifier)) {
            result = "APP";
        } else if (SonarQubeQualifier.PORTFOLIO.equals(sonarQubeQualifier)) {
            result = "VW";
        }
        return result;
    }

    /**
     * For example, "report" becomes "Report". Null or empty input gives an empty string, and only
     * the first character changes.
     */
    public static String capitalizeString(String value) {
        if (ParamUtils.hasValue(value)) {
            return Character.toUpperCase(value.charAt(0)) + value.substring(1);
        } else {
            return "";
        }
    }

}
