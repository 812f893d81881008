package com.zalrolin.sonar.plugins.report.util;

import com.zalrolin.sonar.plugins.report.model.ZalrolinEmailException;
import com.zalrolin.sonar.plugins.report.model.OdtSonarQubeProject;
import com.zalrolin.sonar.plugins.report.model.SentMailRequest;
import com.google.gson.Gson;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.model.SonarQubeIssueType;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.ParamsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.sonar.api.server.ws.Request;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.ProjectPullRequests;

/**
 * Static helpers that read web service request parameters and map SonarQube project data for the
 * reports; the private constructor keeps it from being instantiated.
 */
public class ParamUtils {

    private static final Logger LOG = Loggers.get(ParamUtils.class);

    private ParamUtils() {}

    public static final String BRANCH_PARAM = "branch";
    public static final String PULL_REQUEST_PARAM = "pullRequest";
    public static final String TYPES_PARAM = "types";

    public static final String TRUE = "true";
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
    public static final String ERROR_PARAM = "ERROR";
    public static final String BUG = "BUG";
    public static final String VULNERABILITY = "VULNERABILITY";
    public static final String CODE_SMELL = "CODE_SMELL";
    public static final String SECURITY_HOTSPOT = "SECURITY_HOTSPOT";
    public static final String MULTIPLE_ICON_KEY = "multiple";
    public static final String SEVERITY_SECTION_GENERATED_MESSAGE = "{} section generated for {}. ( Elapsed time: {} s )";
    public static final String FIRST_SECTION_ERROR_MESSAGE = "An error occurred generating first section of report at page ({}).";

    public static final String ENABLE_PDF_EXECUTIVE_PARAM_KEY = "enablePdfExecutive";
    public static final String ENABLE_PDF_ISSUES_SUMMARY_PARAM_KEY = "enablePdfIssuesSummary";
    public static final String ENABLE_PDF_ISSUES_FULL_PARAM_KEY = "enablePdfIssuesFull";
    public static final String ENABLE_XLSX_REPORT_PARAM_KEY = "enableXlsxReport";
    public static final String ENABLE_ODT_CUSTOM_REPORT_PARAM_KEY = "enableOdtCustomReport";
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
    public static final String BUG_ICON_KEY = "bugIcon";
    public static final String VULNERABILITY_ICON_KEY = "vulnerabilityIcon";
    public static final String CODE_SMELL_ICON_KEY = "codeSmellIcon";
    public static final String SECURITY_HOTSPOT_ICON_KEY = "securityHotspotIcon";
    public static final String ISSUES_AND_HOTSPOTS_ICON_SIZE = "16";
    public static final String EMAIL_LIST_PARAM = "emails";

    /**
     * Hotspots appear here only as the string constant. ALL_SONARQUBE_ISSUE_TYPES_LIST leaves them
     * out because hotspot inclusion is read separately by getAddHotspotsParamFromRequest.
     */
    public static final List<String> possibleTypesValues = Collections.unmodifiableList(Arrays.asList(SonarQubeIssueType.BUG.name(), SonarQubeIssueType.VULNERABILITY.name(), SonarQubeIssueType.CODE_SMELL.name(), SECURITY_HOTSPOT));

    public static final List<SonarQubeIssueType> ALL_SONARQUBE_ISSUE_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(SonarQubeIssueType.BUG, SonarQubeIssueType.VULNERABILITY, SonarQubeIssueType.CODE_SMELL));

    /**
     * This method validate if received object has values
     * @param object Object
     * @return Boolean value with validation result
     */
    public static boolean hasValue(Object object) {
        // The check goes through toString, so whitespace counts as a value. Any object whose text
        // is empty counts as having no value.
        return (object != null && !object.toString().isEmpty());
    }

    /**
     * This method will return project's version or empty text on its absence
     * @param project SonarQube project info
     * @return Project's version or empty text on its absence
     */
    public static String getProjectVersion(SonarQubeProject project) {
        // Returns "" rather than null so callers can print it directly. A null project throws
        // NullPointerException.
        String version = "";
        if(hasValue(project.getVersion())) {
            version = project.getVersion();
        }
        return version;
    }

    /**
     * This method will create an OdtSonarQubeProject object from received SonarQubeProject and ResourceBundle
     * objects
     * @param project Received SonarQubeProject object
     * @param bundle Received ResourceBundle object
     * @return An OdtSonarQubeProject object
     */
    public static OdtSonarQubeProject sonarQubeProjectToOdtSonarQubeProject(SonarQubeProject project, ResourceBundle bundle) {
        // The bundle needs one key per qualifier name, or ResourceBundle.getString throws
        // MissingResourceException. A null qualifier throws NullPointerException here.
        String bundleKey = "reporting.odt.sonarqube.qualifier." + project.getSonarQubeQualifier().name();
        OdtSonarQubeProject odtProject = new OdtSonarQubeProject();
        odtProject.setKey(project.getKey());
        odtProject.setName(project.getName());
        odtProject.setLastAnalysis(project.getLastAnalysis());
        odtProject.setVersion(project.getVersion());
        // The quality gate is optional, so the status is left unset when it is absent.
        if (project.getQualityGate() != null) {
            odtProject.setQualityGateStatus(project.getQualityGate().getStatus().name());
        }
        // Stored as the text "true" or "false". The result is "false" when no main branch is known
        // or the branch names differ.
        odtProject.setIsMainBranch(Boolean.toString((project.getMainBranch() != null && project.getMainBranch().getName().equals(project.getBranchName()))));
        odtProject.setSonarQubeQualifierKey(getSonarQubeQualifierKey(project.getSonarQubeQualifier()));
        odtProject.setSonarQubeQualifierName(project.getSonarQubeQualifier().name());
        odtProject.setSonarQubeQualifierTranslated(bundle.getString(bundleKey));
        odtProject.setBranchName(project.getBranchName());
        return odtProject;
    }

    /**
     * This method return sonarqube qualifier key
     * @param sonarQubeQualifier sonarqube qualifier
     * @return sonarqube qualifier key
     */
    public static String getSonarQubeQualifierKey(SonarQubeQualifier sonarQubeQualifier) {
        // Each qualifier maps to its SonarQube short key. Any other value, including null, yields
        // "".
        if (SonarQubeQualifier.PROJECT.equals(sonarQubeQualifier)) {
            return "TRK";
        } else if (SonarQubeQualifier.APPLICATION.equals(sonarQubeQualifier)) {
            return "APP";
        } else if (SonarQubeQualifier.PORTFOLIO.equals(sonarQubeQualifier)) {
            return "VW";
        }
        return "";
    }

    /**
     * This method return a capitalized text
     * @param text String text to capitalize
     * @return Capitalized text
     */
    public static String capitalizeString(String text) {
        String result = "";
        if (hasValue(text)) {
            // Only the first character changes, so "abc" becomes "Abc". Null or "" returns "".
            result = Character.toUpperCase(text.charAt(0)) + text.substring(1);
        }
        return result;
    }

    /**
     * This method will return a parameter from request
     * @param request Received SonarQube request
     * @param parameterName Received parameter name
     * @return String value for searched parameter
     */
    public static String getParamFromRequest(Request request, String parameterName) {
        // Returns null when the parameter is absent, so callers must check before use.
        return (request.getParam(parameterName).isPresent()) ? request.getParam(parameterName).getValue() : null;
    }

    /**
     * This method will validate received sonarqube issue types and will return actual values on request param
     * @param request Received SonarQube request
     * @return Validated sonarqube types
     */
    public static SonarQubeIssueType[] getIssueTypes(Request request) {
        LOG.debug("Trying to get issue types from {} param...", TYPES_PARAM);
        try {
            // Only the first value of the types parameter is read, as a comma-separated list. For
            // example, "BUG,SECURITY_HOTSPOT" yields [BUG].
            String[] types = request.getParams().getOrDefault(TYPES_PARAM, new String[0]);
            if (types.length == 0) {
                LOG.debug("Types param is null or empty.");
                return new SonarQubeIssueType[]{SonarQubeIssueType.ALL};
            } else {
                String[] typesArray = types[0].split(",");
                List<SonarQubeIssueType> typesList = new ArrayList<>();
                for (String type : typesArray) {
                    // Hotspots are skipped here because getAddHotspotsParamFromRequest handles
                    // them. A value of only "SECURITY_HOTSPOT" therefore returns an empty array,
                    // not ALL.
                    if (!SECURITY_HOTSPOT.equals(type)) {
                        LOG.debug("Adding issue type: ( {} ) to type list...", type);
                        // Names must match the enum exactly, so " BUG", "bug" or an empty entry
                        // throw IllegalArgumentException.
                        typesList.add(SonarQubeIssueType.valueOf(type));
                    }
                }
                return typesList.toArray(new SonarQubeIssueType[0]);
            }
        } catch (IllegalArgumentException e) {
            LOG.error("Error getting issue types. Reason: {}", e.getMessage());
            LOG.debug("Error getting sonarqube issue types. Reason: {}", e);
            return new SonarQubeIssueType[]{SonarQubeIssueType.ALL};
        }
    }

    /**
     * This method returns add hotspots param from received request
     * @param request Received request
     * @return Boolean value that indicates if hotspots will be included on reports
     */
    public static boolean getAddHotspotsParamFromRequest(Request request) {
        String[] types = request.getParams().getOrDefault(TYPES_PARAM, new String[0]);
        // A missing types parameter means hotspots are included. The check is a substring test on
        // the first value only.
        return (types.length == 0 || types[0].contains(SECURITY_HOTSPOT));
    }

    /**
     * This method returns a SentMailRequest object from Request
     * @param request Received SonarQube request
     * @return SentMailRequest object
     * @throws ZalrolinEmailException on exception parsing request data
     */
    public static SentMailRequest getSentMailRequestParams(Request request) throws ZalrolinEmailException {
        try {
            // The whole request body is parsed as JSON. Any read or parse failure is wrapped in
            // ZalrolinEmailException.
            return new Gson().fromJson(request.getReader(), SentMailRequest.class);
        } catch (Exception e) {
            throw new ZalrolinEmailException(e);
        }
    }

    /**
     * This method validates pull request given in request params and return the pull request
     * if it is valid and null if not
     * @param sonarQubeProjectManager SonarQubeProjectManager object for validation
     * @param resourceKey Resource key to validate pull request
     * @param pullRequestKey Pull request key to validate
     * @return ProjectPullRequests.PullRequest for given pull request key if it is valid and null if not
     */
    public static ProjectPullRequests.PullRequest validatePullRequest(SonarQubeProjectManager sonarQubeProjectManager,
                                                                      String resourceKey, String pullRequestKey) {
        try {
            // A blank key skips the lookup and returns null. A lookup failure also returns null,
            // so callers cannot tell an unknown pull request from a failed query.
            if (ParamsUtils.hasValue(pullRequestKey)) {
                LOG.debug("Checking that pull request given ( {} ) is valid to resource ( {} )", pullRequestKey, resourceKey);
                List<ProjectPullRequests.PullRequest> pullRequests = sonarQubeProjectManager.getPullRequestFromProject(resourceKey);
                for (ProjectPullRequests.PullRequest pr : pullRequests) {
                    // Matching is exact and case-sensitive against the project's pull request
                    // keys.
                    if (pullRequestKey.equals(pr.getKey())) {
                        return pr;
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Error validating pull request ( {} ) in resource ( {} ), reason -> {}", pullRequestKey, resourceKey, e.getMessage());
            LOG.debug("Error validating pull request ( {} ) in resource ( {} )", pullRequestKey, resourceKey, e);
        }
        return null;
    }

    /**
     * This method return -1 if version1 <  version2. Return 1 if version1 > version2, or return 0 if they
     * are equal
     * @param version1 String representing a sonarqube version
     * @param version2 String representing a sonarqube version
     * @return int value
     */
    public static int compareVersions(String version1, String version2) {
        String[] version1Parts = version1.split("\\.");
        String[] version2Parts = version2.split("\\.");

        // Missing trailing parts count as 0, so "9.9" equals "9.9.0". "10.1" against "9.9.5"
        // returns 1 at the first part. Non-numeric parts throw NumberFormatException, and a null
        // argument throws NullPointerException; neither is caught here.
        int highestLength = Math.max(version1Parts.length, version2Parts.length);

        for (int i = 0; i < highestLength; i++) {
            int v1Number = i < version1Parts.length ? Integer.parseInt(version1Parts[i]) : 0;
            int v2Number = i < version2Parts.length ? Integer.parseInt(version2Parts[i]) : 0;

            if (v1Number > v2Number) {
                return 1;
            }
            if (v1Number < v2Number) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * This method checks if given SonarQube version is greater o equal given mayor version. It will return true if
     * sonarqube version mayor is greater o equal mayor, and will return false on other case
     * @param version SonarQube version
     * @param mayor Mayor version
     * @return Return true if sonarqube version mayor is greater o equal mayor, and will return false on other case
     */
    public static boolean isVersionGreaterOrEqual(String version, int mayor) {
        try {
            String[] versionParts = version.split("\\.");
            // Only the first dot-separated part is compared, so "10.2.1" with 10 gives true. Null
            // or non-numeric input gives false instead of throwing.
            return Integer.parseInt(versionParts[0]) >= mayor;
        } catch (Exception e) {
            return false;
        }
    }
}
