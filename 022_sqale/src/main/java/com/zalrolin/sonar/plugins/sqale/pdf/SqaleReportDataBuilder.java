/*
 * Gathers everything one quality report needs from a SonarQube server and packs it into a
 * SqaleReportData. generateReportData first resolves the branch, then fetches project details,
 * current measures, measure history, a footer logo setting and per-file data, and derives the
 * per-file maps used by the bubble chart. Portfolios skip branch resolution and keep a null
 * branch. The three managers and the WsClient are built from one client and locale in the
 * constructor, and every later call reuses them.
 */
package com.zalrolin.sonar.plugins.sqale.pdf;

import com.zalrolin.sonar.plugins.sqale.QualityModelMetrics;
import com.zalrolin.sonar.plugins.sqale.data.SqaleFileData;
import com.zalrolin.sonar.plugins.sqale.utils.ReportUtils;
import com.zalrolin.sonar.plugins.sqale.utils.SonarQubeUtils;

import es.lornelio.api.SonarQubeHistoryMeasure;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeSettingsManager;
import es.lornelio.model.SonarQubeQualifier;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.client.WsClient;

public class SqaleReportDataBuilder {

    /**
     * Created once in the public constructor from the same WsClient; the project manager serves
     * both branch resolution and project details.
     */
    private SonarQubeProjectManager sonarQubeProjectManager;
    private SonarQubeMeasureManager sonarQubeMeasureManager;
    private SonarQubeSettingsManager sonarQubeSettingsManager;
    private Locale userLocale;
    private WsClient wsClient;

    /**
     * The no-argument constructor is private, so other classes must use the WsClient constructor,
     * which fills every field.
     */
    private SqaleReportDataBuilder() {

    }

    public SqaleReportDataBuilder(WsClient wsClient, Locale userLocale) {
        this.sonarQubeProjectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, userLocale);
        this.sonarQubeMeasureManager = SonarQubeManagerFactory.createSonarQubeMeasureManager(wsClient, userLocale);
        this.sonarQubeSettingsManager = SonarQubeManagerFactory.createSonarQubeSettingsManager(wsClient);
        this.userLocale = userLocale;
        this.wsClient = wsClient;
    }


    /**
     * The steps run in a fixed order because the resolved branch name feeds every later lookup;
     * any SonarQubeException or IOException from a call propagates, and no partial report is
     * returned.
     */
    public SqaleReportData generateReportData(String projectKey, String branch) throws IOException, SonarQubeException {

        String selectedBranchName = null;
        SonarQubeQualifier sonarQubeQualifier = sonarQubeProjectManager.getSonarQubeQualifier(projectKey);

        // For portfolios selectedBranchName stays null, and every later call receives that null
        // branch.
        if (!SonarQubeQualifier.PORTFOLIO.equals(sonarQubeQualifier)) {
            selectedBranchName = generateSelectedBranchName(projectKey, branch);
        }

        SonarQubeProject apiProject = generateSonarProjectData(projectKey, selectedBranchName);
        // Copied into a new list so that appending ncloc below leaves the list from
        // QualityModelMetrics unchanged; the same keys drive both current measures and history.
        List<String> metricKeys = new ArrayList<>(QualityModelMetrics.getMetricKeys());

        // add ncloc info
        metricKeys.add("ncloc");

        Map<String, String> projectMeasures = generateProjectMeasures(projectKey, selectedBranchName, metricKeys);
        String footerLogoUrl = sonarQubeSettingsManager.get(projectKey, "zalrolinSqale.footer_logo_url", sonarQubeQualifier);
        SonarQubeHistoryMeasure measuresHistory = sonarQubeMeasureManager.getHistoryMeasures(projectKey, selectedBranchName, metricKeys, "");
        Integer limit = SonarQubeUtils.getMaxFileLimit(projectKey, sonarQubeProjectManager.getSonarQubeQualifier(projectKey), wsClient);
        List<SqaleFileData> bubbleSqaleFiles = SonarQubeUtils.getDataPerResource(projectKey, selectedBranchName, wsClient, limit);

        // All four per-file structures come from the same list; the maps keyed by file name keep
        // the last entry when two files share a name, while fileNames keeps every one.
        Map<String, Integer> businessImpactPerFile = generateBusinessImpactPerFile(bubbleSqaleFiles);
        Map<String, Integer> sqaleDebtPerFile = generateSqaleDebtPerFile(bubbleSqaleFiles);
        Map<String, Integer> nclocPerFile = generateNclocPerFileMap(bubbleSqaleFiles);
        List<String> fileNames = generateFileNamesList(bubbleSqaleFiles);
        // Bubble sizes are scaled from nclocPerFile, so they cover the same file names unless
        // every value is 0, in which case this map is empty.
        Map<String, Integer> bubbleSizePerFile = generateBubbleSizePerFile(nclocPerFile);

        return new SqaleReportData(apiProject, selectedBranchName, projectMeasures, measuresHistory, businessImpactPerFile, sqaleDebtPerFile, nclocPerFile, fileNames, bubbleSizePerFile,
                userLocale, footerLogoUrl);
    }


    /**
     * Returns the requested branch when it is non-empty and found in the project's branch list,
     * otherwise the main branch name; for example, a null or misspelled branch yields the main
     * branch.
     */
    protected String generateSelectedBranchName(String projectKey, String branch) throws SonarQubeException {
        String selectedBranchName;
        Instant start = Instant.now();
        selectedBranchName = branch;

        // if selectedBranchName is invalid or empty, load main branch
        List<ProjectBranches.Branch> projectBranches = sonarQubeProjectManager.getProjectBranches(projectKey);
        // Project information is loaded only so the main branch derived from the branch list can
        // be attached and its name read back.
        SonarQubeProject apiProject = sonarQubeProjectManager.getBasicProjectInformation(projectKey);
        apiProject.setMainBranch(sonarQubeProjectManager.getProjectMainBranch(projectBranches));

        if (branch == null || branch.isEmpty() || !ReportUtils.branchExists(branch, projectBranches))
            selectedBranchName = apiProject.getMainBranch().getName();

        ReportUtils.printExecutionTime(start, "Selected Branch name retrieved");

        return selectedBranchName;
    }

    /**
     * PROJECT and APPLICATION qualifiers get their real branch list and main branch, while any
     * other qualifier gets an empty list and a main branch named "-". Only PROJECT gets a real
     * version and quality gate status; the rest show "-" and status NONE.
     */
    protected SonarQubeProject generateSonarProjectData(String projectKey, String branchName) throws SonarQubeException {
        Instant start = Instant.now();
        SonarQubeProject apiProject = sonarQubeProjectManager.getBasicProjectInformation(projectKey);

        if (SonarQubeQualifier.PROJECT.equals(apiProject.getSonarQubeQualifier()) || SonarQubeQualifier.APPLICATION.equals(apiProject.getSonarQubeQualifier())) {
            List<ProjectBranches.Branch> projectBranches = sonarQubeProjectManager.getProjectBranches(projectKey);
            apiProject.setSonarQubeBranchList(projectBranches);
            apiProject.setMainBranch(sonarQubeProjectManager.getProjectMainBranch(projectBranches));
        } else {
            apiProject.setSonarQubeBranchList(new ArrayList<>());
            apiProject.setMainBranch(ProjectBranches.Branch.newBuilder().setName("-").build());
        }

        // The analysis date is looked up for every qualifier with the branch resolved by the
        // caller, which is null for portfolios.
        apiProject.setLastAnalysis(sonarQubeProjectManager.getProjectAnalysisDate(projectKey, branchName));

        if (SonarQubeQualifier.PROJECT.equals(apiProject.getSonarQubeQualifier())) {
            apiProject.setVersion(sonarQubeProjectManager.getProjectVersion(projectKey, branchName));
            apiProject.setQualityGate(sonarQubeProjectManager.getProjectStatusResponse(projectKey, branchName).getProjectStatus());
        } else {
            apiProject.setVersion("-");
            apiProject.setQualityGate(Qualitygates.ProjectStatusResponse.ProjectStatus.newBuilder().setStatus(Qualitygates.ProjectStatusResponse.Status.NONE).build());
        }

        ReportUtils.printExecutionTime(start, "Project information retrieved");
        return apiProject;
    }

    /**
     * Times the measure fetch and logs the elapsed time through ReportUtils.
     */
    private Map<String, String> generateProjectMeasures(String projectKey, String branchName, List<String> metricKeys) throws SonarQubeException {
        Instant start = Instant.now();
        Map<String, String> projectMeasures = sonarQubeMeasureManager.getMeasuresMap(projectKey, branchName, metricKeys);
        ReportUtils.printExecutionTime(start, "Measures retrieved");
        return projectMeasures;
    }

    private Map<String, Integer> generateBusinessImpactPerFile(List<SqaleFileData> bubbleSqaleFiles) {
        Map<String, Integer> businessImpactPerFile = new HashMap<>();
        for (SqaleFileData sqaleFileData : bubbleSqaleFiles) {
            businessImpactPerFile.put(sqaleFileData.getName(), sqaleFileData.getBusinessImpact());
        }
        return businessImpactPerFile;
    }

    private Map<String, Integer> generateSqaleDebtPerFile(List<SqaleFileData> bubbleSqaleFiles) {
        Map<String, Integer> sqaleDebtPerFile = new HashMap<>();
        for (SqaleFileData sqaleFileData : bubbleSqaleFiles) {
            sqaleDebtPerFile.put(sqaleFileData.getName(), sqaleFileData.getDebt());
        }
        return sqaleDebtPerFile;
    }

    /**
     * Each file's getBubbleSize value is stored under its name; these are the inputs that
     * generateBubbleSizePerFile scales.
     */
    private Map<String, Integer> generateNclocPerFileMap(List<SqaleFileData> bubbleSqaleFiles) {
        Map<String, Integer> nclocPerFile = new HashMap<>();
        for (SqaleFileData sqaleFileData : bubbleSqaleFiles) {
            nclocPerFile.put(sqaleFileData.getName(), sqaleFileData.getBubbleSize());
        }
        return nclocPerFile;
    }

    /**
     * Keeps the order of the input list, unlike the HashMaps built beside it.
     */
    private List<String> generateFileNamesList(List<SqaleFileData> bubbleSqaleFiles) {
        List<String> filesList = new ArrayList<>();
        for (SqaleFileData sqaleFileData : bubbleSqaleFiles) {
            filesList.add(sqaleFileData.getName());
        }
        return filesList;
    }

    private Map<String, Integer> generateBubbleSizePerFile(Map<String, Integer> nclocMeasurePerFileMap) {

        // the largest value is scaled to MAX_BUBBLE_SIZE and all the other values
        // proportionally to it. Scaled values lower than MIN_BUBBLE_SIZE become MIN_BUBBLE_SIZE
        final int MAX_BUBBLE_SIZE = 70;
        final int MIN_BUBBLE_SIZE = 6;

        // Collections.max throws on an empty collection, hence the guard; with no files the max is
        // 0 and the loop body never runs.
        int maxNclocPerFile = nclocMeasurePerFileMap.isEmpty() ? 0 : Collections.max(nclocMeasurePerFileMap.values());

        Map<String, Integer> bubbleSizePerFile = new HashMap<>();
        for (Map.Entry<String, Integer> entry : nclocMeasurePerFileMap.entrySet()) {
            String key = entry.getKey();
            Integer ncloc = entry.getValue();

            // skip scaling when the max value is 0 to avoid dividing by zero
            if (maxNclocPerFile != 0) {
                // Integer division truncates. With a max of 1000, 500 lines give 500*70/1000 = 35,
                // 50 lines give 3, which is raised to 6, and the largest file gets exactly 70.
                Integer calculatedBubbleSize = (ncloc * MAX_BUBBLE_SIZE / maxNclocPerFile);
                if (calculatedBubbleSize < MIN_BUBBLE_SIZE)
                    calculatedBubbleSize = MIN_BUBBLE_SIZE;
                bubbleSizePerFile.put(key, calculatedBubbleSize);
            }
        }

        return bubbleSizePerFile;
    }
}
