/*
 * Builds the Velocity context for the ASVS report. It loads the project, the supported and
 * unsupported CWE lists, and the hotspot keys grouped by CWE. It then walks every ASVS chapter,
 * section and requirement: each supported CWE triggers an issue search, and a requirement with
 * issues or hotspots for any supported CWE is marked failed. A first pass fills chapter summaries
 * plus shared maps and lists keyed by section or requirement short code. A second pass over only
 * the failing sections turns those into report rows. Totals, ratings, counts and an encoded chart
 * are then put into the context.
 */
package com.zalrolin.sonar.plugins.security.asvs;

import com.zalrolin.extensions.asvs.managers.ASVSManager;
import com.zalrolin.extensions.asvs.managers.ChapterManager;
import com.zalrolin.extensions.asvs.managers.RequirementManager;
import com.zalrolin.extensions.asvs.model.Requirement;
import com.zalrolin.extensions.asvs.model.Section;
import com.zalrolin.sonar.plugins.security.model.ASVSBreakdown;
import com.zalrolin.sonar.plugins.security.model.ASVSChapter;
import com.zalrolin.sonar.plugins.security.model.ASVSRequirement;
import com.zalrolin.sonar.plugins.security.model.ASVSSection;
import com.zalrolin.sonar.plugins.security.model.ZalrolinChart;
import com.zalrolin.sonar.plugins.security.model.ReportParams;
import com.zalrolin.sonar.plugins.security.util.ASVSUtils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;
import com.google.gson.Gson;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.model.SonarQubeQualifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.velocity.VelocityContext;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.WsClient;

/**
 * Has only static members; the private constructor keeps it from being instantiated.
 */
public class ASVSReport {
    private static final Logger LOG = Loggers.get(ASVSReport.class);

    private ASVSReport() {
    }

    /**
     * SonarQubeException comes from the project lookup. Branch and pullRequest may be null and are
     * passed straight to the issue searches.
     */
    public static VelocityContext generateReportParams(
            String componentKey,
            String branch,
            String pullRequest,
            String baseUrl,
            Locale locale,
            WsClient wsClient,
            boolean html
    ) throws SonarQubeException {
        LOG.debug("Generating report params for ASVS...");

        // Read Properties
        SonarQubeProjectManager sonarQubeProjectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, locale);
        // Both CWE lists come from comma-split strings. Matching later compares each requirement
        // CWE's toString with these entries, so an entry counts only if it equals that text
        // exactly, e.g. "79" but not " 79".
        List<String> notSupportedCwes = Arrays.asList(ASVSUtils.getNotSupportedCweCodes(wsClient).split(","));
        List<String> supportedCwes = Arrays.asList(ASVSUtils.getSupportedCweCodes(wsClient).split(","));

        SonarQubeProject sonarQubeProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(componentKey, branch);
        sonarQubeProject.setBranchName(branch);

        // Generate all report params
        ReportParams reportParams = new ReportParams();
        reportParams.setBranch(branch);
        reportParams.setPullRequest(pullRequest);
        reportParams.setSonarQubeProject(sonarQubeProject);
        reportParams.setResource(componentKey);
        reportParams.setBaseUrl(baseUrl);
        reportParams.setUserLocale(locale);
        reportParams.setWsClient(wsClient);
        VelocityContext context = TemplateUtils.generateVelocityContext(reportParams, new HashMap<>());

        // True only when the project's qualifier equals PORTFOLIO.
        context.put("isPortfolio", SonarQubeQualifier.PORTFOLIO.equals(sonarQubeProject.getSonarQubeQualifier()));

        // SonarQube Project
        context.put("sonarQubeProject", sonarQubeProject);

        // ASVS Breakdown
        List<Section> asvsSections = new ArrayList<>();
        // Goes up once per supported CWE that has neither issues nor hotspots, not once per
        // requirement, and is later handed to the chart builder.
        AtomicInteger totalRequirementPassed = new AtomicInteger();
        // A key exists for every requirement with at least one supported CWE, even when its list
        // stays empty. The second pass and the requirement totals both rely on this.
        Map<String, List<Issues.Issue>> totalRequirementIssues = new HashMap<>();
        // This map and the one below are keyed by section short code and filled in the first pass
        // so the second pass can compute passed and failed counts.
        HashMap<String, Integer> asvsRequirementPerSectionHashMap = new HashMap<>();
        HashMap<String, Integer> asvsRequirementNotComputablePerSectionHashMap = new HashMap<>();
        List<Issues.Issue> totalISsues = new ArrayList<>();
        List<String> totalProcessedCwes = new ArrayList<>();
        ArrayList<ASVSChapter> asvsChapters = new ArrayList<>();
        // A CWE that is present as a key here marks the requirement as failing even when no issues
        // were found.
        Map<String, List<String>> hotspotsMapByCwes = new HashMap<>(
                SecurityPluginUtils.getHotspotsMapByASVS(wsClient, context, supportedCwes, sonarQubeProject)
        );

        ChapterManager.getAllChapters(locale).forEach(asvsChapter -> {

            ASVSChapter chapter = new ASVSChapter();
            chapter.setChapterName(asvsChapter.getShortCode() + " - " + asvsChapter.getName());

            // Get All Issue for each chapter
            List<Issues.Issue> chapterIssues = new ArrayList<>();
            List<String> totalIssuesKeys = new ArrayList<>();
            ArrayList<String> chapterHotspotsKeys = new ArrayList<>();


            AtomicInteger totalChapterHotspots = new AtomicInteger(0);
            AtomicInteger chapterTotalRequirementPassed = new AtomicInteger(0);
            AtomicInteger chapterTotalRequirementFailed = new AtomicInteger(0);

            // Group All Chapter By Sections
            asvsChapter.getSections().forEach(section -> {

                // Stores the section's full requirement count, including requirements whose CWEs
                // are all unsupported; those are subtracted later.
                asvsRequirementPerSectionHashMap.put(section.getShortCode(), section.getRequirements().size());

                // Section requirements having issues or hotspots
                ArrayList<Requirement> sectionFailedRequirements = new ArrayList<>();

                Section asvsSection = new Section();
                asvsSection.setName(section.getName());
                asvsSection.setShortCode(section.getShortCode());
                asvsSection.setOrdinal(section.getOrdinal());

                // Counts requirements that have no supported CWE, once per requirement.
                AtomicInteger countAsvsRequirementNotComputableForEachSection = new AtomicInteger(0);
                // Managing all Requirements of the section
                section.getRequirements().forEach(requirement -> requirement.getCwe().forEach(cwe -> {

                    // Only supported CWEs cost an issue search; unsupported ones matter only for
                    // the not-computable count below.
                    if (supportedCwes.contains(cwe.toString())) {

                        // SonarQube Issues
                        List<Issues.Issue> cweIssues = new ArrayList<>(SecurityPluginUtils.searchSonarQubeIssuesByCwe(componentKey, branch, pullRequest, wsClient, cwe.toString()));

                        if (includeSection(hotspotsMapByCwes, cwe, cweIssues)) {
                            // A requirement is added once, however many of its CWEs match.
                            if (!sectionFailedRequirements.contains(requirement)) {
                                sectionFailedRequirements.add(requirement);
                                chapterTotalRequirementFailed.getAndIncrement();
                            }
                        } else {
                            // These counters rise per clean supported CWE, so a requirement with
                            // two clean supported CWEs adds 2.
                            totalRequirementPassed.getAndIncrement();
                            chapterTotalRequirementPassed.getAndIncrement();
                        }

                        cweIssues.forEach(singleIssue -> {
                            totalIssuesKeys.add(singleIssue.getKey());
                        });

                        // Aggregate Issues In the same chapter - calculating Issues By Section
                        totalProcessedCwes.add(cwe.toString());
                        // Keyed by requirement short code; each later CWE of the same requirement
                        // adds its issues to the earlier list.
                        totalRequirementIssues.computeIfAbsent(requirement.getShortCode(), k -> new ArrayList<>()).addAll(cweIssues);
                        totalISsues.addAll(cweIssues);
                        chapterIssues.addAll(cweIssues);


                        // SQ Hotspot Keys for this CWE
                        ArrayList<String> sectionHotspotKeysByCwe = new ArrayList<>(hotspotsMapByCwes.getOrDefault(cwe.toString(), new ArrayList<>()));

                        chapterHotspotsKeys.addAll(sectionHotspotKeysByCwe);
                        // The distinct count is recomputed after every addition, so once the loops
                        // end it holds the number of unique hotspot keys in the chapter.
                        totalChapterHotspots.set((int) chapterHotspotsKeys.stream().distinct().count());

                    } else if (cwe.equals(requirement.getCwe().iterator().next())
                            && requirement.getCwe().stream().noneMatch(c -> supportedCwes.contains(c.toString()))) {
                        countAsvsRequirementNotComputableForEachSection.incrementAndGet();
                    }

                }));

                asvsRequirementNotComputablePerSectionHashMap.put(section.getShortCode(), countAsvsRequirementNotComputableForEachSection.get());
                asvsSection.setRequirements(sectionFailedRequirements);

                asvsSections.add(asvsSection);
            });

            // To avoid Issues Overlapping
            List<Issues.Issue> distinctChapterIssues = new ArrayList<>(chapterIssues
                    .stream()
                    .collect(Collectors.collectingAndThen(
                            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(Issues.Issue::getKey))), ArrayList::new)));

            chapter.setShortCode(asvsChapter.getShortCode().name());
            chapter.setRating(SecurityPluginUtils.computeRatingBySonarQubeIssues(distinctChapterIssues));
            chapter.setTotalIssues(distinctChapterIssues.size());
            chapter.setTotalRequirementFailed(chapterTotalRequirementFailed.intValue());
            chapter.setTotalRequirementPassed(chapterTotalRequirementPassed.intValue());
            // Issue keys are deduplicated in order of first appearance before joining.
            chapter.setIssuesIds(totalIssuesKeys.stream().distinct().collect(Collectors.joining(",")));
            chapter.setTotalHotspots(totalChapterHotspots.intValue());
            chapter.setHotspotsIds(String.join(",", chapterHotspotsKeys));

            asvsChapters.add(chapter);
        });


        List<ASVSSection> asvsSectionList = new ArrayList<>();
        // Only sections with at least one failed requirement reach the breakdown, so each section
        // below has a requirement and gets its chapter code and title set.
        asvsSections.removeIf(section -> section.getRequirements().isEmpty());
        ArrayList<String> asvsBreakdownHotspotKeys = new ArrayList<>();

        // Creating ASVS Sections wrapper
        asvsSections.forEach(asvsSection -> {
            List<ASVSRequirement> asvsRequirementList = new ArrayList<>();
            ASVSSection reportSection = new ASVSSection();

            // Retrieve all AsvsRequirements
            asvsSection.getRequirements().forEach(asvsRequirement -> {
                // Title and chapter code are rewritten with identical values for each requirement
                // of the section.
                String sectionTitle = asvsSection.getShortCode() + " " + asvsSection.getName();

                // Takes the text before the first dot, e.g. "V2.1" gives "V2". A section short
                // code without a dot would make substring throw.
                String chapterShortCode = asvsSection.getShortCode().substring(0, asvsSection.getShortCode().indexOf("."));

                reportSection.setChapterShortCode(chapterShortCode);
                reportSection.setTitle(sectionTitle);

                ASVSRequirement reportRequirement = new ASVSRequirement();
                // Removes every "V", e.g. "V2.1.1" becomes "2.1.1".
                reportRequirement.setRequirementId(asvsRequirement.getShortCode().replace("V", ""));
                reportRequirement.setDescription(ASVSUtils.parseASVSRequirementDescription(asvsRequirement.getDescription(), html));


                String cweCode = asvsRequirement.getCwe().stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(","));
                reportRequirement.setCweCode(cweCode);

                // Hotspot keys are gathered over all of the requirement's CWEs, including
                // unsupported ones, and deduplicated per requirement.
                List<String> sectionHotspotKeys = asvsRequirement.getCwe().stream()
                        .flatMap(cwe -> hotspotsMapByCwes.getOrDefault(cwe.toString(), new ArrayList<>()).stream())
                        .distinct()
                        .collect(Collectors.toList());
                // The lookup is non-null because a requirement only lands in a failed list after
                // its key was created in the first pass.
                reportRequirement.setIssuesCount(totalRequirementIssues.get(asvsRequirement.getShortCode()).size());
                reportRequirement.setHotspotsCount(sectionHotspotKeys.size());
                reportRequirement.setLevel1(asvsRequirement.getLevel1().isRequired());
                reportRequirement.setLevel2(asvsRequirement.getLevel2().isRequired());
                reportRequirement.setLevel3(asvsRequirement.getLevel3().isRequired());
                reportRequirement.setRating(SecurityPluginUtils.computeRatingBySonarQubeIssues(totalRequirementIssues.get(asvsRequirement.getShortCode())));

                reportRequirement.setKeys(String.join(",", sectionHotspotKeys));

                asvsBreakdownHotspotKeys.addAll(sectionHotspotKeys);

                asvsRequirementList.add(reportRequirement);
            });

            int countNotComputableRequirementPerSection = asvsRequirementNotComputablePerSectionHashMap.get(asvsSection.getShortCode());
            // Example: a section with 5 requirements, 2 distinct failed and 1 not computable gives
            // passed 5-2-1=2, total 5-1=4 and failed 4-2=2. So the failed count equals the
            // distinct failed requirements.
            int countPassedAsvsRequirements = asvsRequirementPerSectionHashMap.get(asvsSection.getShortCode()) - (int) asvsSection.getRequirements().stream().map(Requirement::getShortCode).distinct().count() - asvsRequirementNotComputablePerSectionHashMap.get(asvsSection.getShortCode());
            int countAsvsRequirements = asvsRequirementPerSectionHashMap.get(asvsSection.getShortCode()) - countNotComputableRequirementPerSection;
            int countFailedRequirement = countAsvsRequirements - countPassedAsvsRequirements;

            reportSection.setTotalRequirement(countAsvsRequirements);
            reportSection.setTotalOkRequirement(countPassedAsvsRequirements);
            reportSection.setTotalNotComputable(countNotComputableRequirementPerSection);
            reportSection.setTotalFailRequirement(countFailedRequirement);
            AtomicReference<String> sectionRating = new AtomicReference<>("");
            // Folds getWorstRating over the section's requirement ratings, starting from an empty
            // string.
            asvsRequirementList.forEach(req -> sectionRating.set(SecurityPluginUtils.getWorstRating(sectionRating.get(), req.getRating())));
            reportSection.setRating(sectionRating.get());
            reportSection.setAsvsRequirementList(asvsRequirementList);
            asvsSectionList.add(reportSection);
        });


        // To avoid Issues Overlapping
        List<Issues.Issue> distinctTotalIssues = new ArrayList<>(totalISsues
                .stream()
                .collect(Collectors.collectingAndThen(
                        Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(Issues.Issue::getKey))), ArrayList::new)));


        ASVSBreakdown asvsBreakdown = new ASVSBreakdown();
        asvsBreakdown.setAsvsChapters(asvsChapters);
        asvsBreakdown.setAsvsSections(asvsSectionList);
        asvsBreakdown.setTotalIssues(distinctTotalIssues.size());

        // Counts the distinct hotspot keys, so a hotspot listed under two CWEs counts once.
        int totalHotspots = (int) hotspotsMapByCwes.values().stream().flatMap(Collection::stream).distinct().count();
        asvsBreakdown.setTotalHotspots(
                totalHotspots
        );

        context.put("asvsBreakdown", asvsBreakdown);

        // Rating for ASVS Sections
        context.put("asvsRating", SecurityPluginUtils.computeRatingBySonarQubeIssues(distinctTotalIssues));

        // Put Current Version of ASVS
        context.put("asvsVersion", ASVSManager.getASVS().getVersion());

        // Set the list of All Hotspot Keys - Useful to redirect to SonarQube Search Components
        context.put("totalHotspotsKeys", String.join(",", asvsBreakdownHotspotKeys));

        // Compute all info regarding total requirements supported ( and safe )
        int totalCweSupportedByASVS = supportedCwes.size() + notSupportedCwes.size();
        // Get total Security Requirements Failed
        AtomicInteger totalFailedRequirements = new AtomicInteger();
        asvsSectionList.forEach(asvsSection -> totalFailedRequirements.getAndAdd(asvsSection.getTotalFailRequirement()));
        // Requirements with a supported CWE minus the summed section failures; e.g. 40 keyed
        // requirements with 12 failed gives 28.
        context.put("totalRequirementPassed", totalRequirementIssues.size() - totalFailedRequirements.intValue());
        context.put("totalRequirementFailed", totalFailedRequirements);
        context.put("totalCweASVSSupported", totalCweSupportedByASVS);
        context.put("totalCweSupported", supportedCwes.size());
        context.put("cweProcessed", totalProcessedCwes.stream().distinct().collect(Collectors.joining(",")));
        // The number of distinct requirement short codes that had at least one supported CWE.
        context.put("totalSonarQubeRequirementSupported", totalRequirementIssues.size());
        // Counts every requirement in the ASVS data, whether or not its CWEs are supported.
        context.put("totalASVSRequirementSupported", RequirementManager.getAllRequirements().size());

        // ASVS Requirements Chart
        ZalrolinChart asvsRequirementsChart = ASVSUtils.createRequirementDoughnutChart(
                asvsSectionList,
                totalRequirementPassed,
                locale
        );
        // The chart is serialized to JSON with Gson and then encoded by ParamUtils before the
        // template receives it.
        context.put("requirementChart", ParamUtils.getEncodedValue(new Gson().toJson(asvsRequirementsChart)));


        return context;
    }

    /**
     * True when the CWE has any issues or appears as a key in the hotspot map; the caller then
     * treats the requirement as failed.
     */
    private static boolean includeSection(Map<String, List<String>> hotspotsMapByCwes, Integer cwe, List<Issues.Issue> cweIssues) {
        return !cweIssues.isEmpty() || hotspotsMapByCwes.containsKey(cwe.toString());
    }
}
