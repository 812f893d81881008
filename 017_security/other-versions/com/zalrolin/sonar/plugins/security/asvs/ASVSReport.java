/*
 * Builds the Velocity context for the ASVS report. The first pass walks every chapter, section and
 * requirement, searches issues for each requirement CWE found in the supported list, and marks a
 * requirement failed when a CWE has issues or a hotspot entry, passed otherwise, or not computable
 * when it has no supported CWE. Per-chapter summaries are built directly, while failed
 * requirements and per-section counts are kept in maps keyed by section and requirement short
 * codes. A second pass turns the sections that still hold failed requirements into ASVSSection
 * rows. Report-wide totals, ratings and an encoded chart JSON finish the context.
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.velocity.VelocityContext;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.WsClient;

public class ASVSReport {

  private static final Logger LOG = Loggers.get(ASVSReport.class);

  private ASVSReport() {
    // Avoid instancing.
  }

  /**
   * One issue search runs for each supported CWE of each requirement, so a CWE shared by several
   * requirements is searched again each time. plainHTML only affects how requirement descriptions
   * are parsed.
   */
  public static VelocityContext generateReportParams(String projectKey,
                                                     String selectedBranchId,
                                                     String publicURL,
                                                     Locale locale, WsClient wsClient, boolean plainHTML) throws SonarQubeException {
    LOG.debug("Generating report params for ASVS...");
    SonarQubeProjectManager sonarQubeProjectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, locale);
    // Starts from the base parameters TemplateUtils builds from the project key, public URL and
    // locale.
    VelocityContext velocityContext = new VelocityContext(TemplateUtils.getInitialParams(new HashMap<>(), projectKey, publicURL, locale));

    // Both lists hold CWE codes as strings, so later lookups convert each Integer CWE with
    // toString before calling contains.
    List<String> notAllowedCWE = Arrays.asList(ASVSUtils.getNotSupportedCweCodes(wsClient).split(","));
    List<String> allowedCWE = Arrays.asList(ASVSUtils.getSupportedCweCodes(wsClient).split(","));

    SonarQubeProject project = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(projectKey, selectedBranchId);
    // Records the requested branch id on the project, even when it is null.
    project.setBranchName(selectedBranchId);

    String selectedBranchName = ParamUtils.getSelectedBranch(selectedBranchId, project);

    velocityContext.put("branches", project.getSonarQubeBranchList());
    velocityContext.put("selectedBranch", selectedBranchName);
    velocityContext.put("mainBranch", project.getMainBranch());
    velocityContext.put("isPortfolio", SonarQubeQualifier.PORTFOLIO.equals(project.getSonarQubeQualifier()));
    velocityContext.put("sonarQubeProject", project);

    List<Section> sectionList = new ArrayList<>();
    // Report-wide count of passed requirements; it is only used to build the doughnut chart.
    AtomicInteger totalRequirementPass = new AtomicInteger();
    // Requirement short code to its issues. Only requirements with at least one supported CWE get
    // an entry, so the map's size is the number of computable requirements.
    Map<String, List<Issues.Issue>> mapRequirementSonarQubeIssue = new HashMap<>();
    // Section short code to the number of requirements it declares, counting computable and
    // non-computable ones alike.
    HashMap<String, Integer> sectionsToTotalRequirements = new HashMap<>();
    // Section short code to how many of its requirements have no supported CWE.
    HashMap<String, Integer> sectionsToNotCoverableRequirementsMap = new HashMap<>();
    List<Issues.Issue> allIssues = new ArrayList<>();

    List<String> cwesComputed = new ArrayList<>();
    ArrayList<ASVSChapter> fullReportChapters = new ArrayList<>();

    // CWE code string to hotspot keys, used both to fail requirements and to count hotspots.
    Map<String, List<String>> hotspotsMapByASVS = new HashMap<>(SecurityPluginUtils.getHotspotsMapByASVS(wsClient, velocityContext, allowedCWE, project));

    // Chapter-level lists and counters are recreated for each chapter, so each ASVSChapter
    // summarises only its own sections.
    ChapterManager.getAllChapters(locale).forEach(chapter -> {
      ASVSChapter fullReportChapter = new ASVSChapter();
      fullReportChapter.setChapterName(chapter.getShortCode() + " - " + chapter.getName());
      List<Issues.Issue> chapterIssues = new ArrayList<>();
      List<String> keys = new ArrayList<>();
      ArrayList<String> hotSpotsKeys = new ArrayList<>();
      AtomicInteger totalHotspots = new AtomicInteger(0);
      AtomicInteger failureRequirements = new AtomicInteger(0);
      AtomicInteger passRequirements = new AtomicInteger(0);

      chapter.getSections().forEach(theSection -> {
        sectionsToTotalRequirements.put(theSection.getShortCode(), theSection.getRequirements().size());
        ArrayList<Requirement> requirementList = new ArrayList<>();

        // A new Section copy collects only failed requirements, so sections without failures can
        // be dropped later.
        Section section = new Section();
        section.setName(theSection.getName());
        section.setShortCode(theSection.getShortCode());
        section.setOrdinal(theSection.getOrdinal());

        AtomicInteger nonComputablePerSection = new AtomicInteger(0);
        // Counters advance once per requirement with a supported CWE. The map entry for a
        // requirement keeps the issues of all its supported CWEs.
        theSection.getRequirements().forEach(requirement -> {
          List<Issues.Issue> requirementIssues = new ArrayList<>();
          // Per-requirement flags record whether any CWE was supported, whether any was
          // unsupported, and whether any supported CWE had issues or hotspots.
          AtomicBoolean supported = new AtomicBoolean(false);
          AtomicBoolean unsupported = new AtomicBoolean(false);
          AtomicBoolean requirementFailed = new AtomicBoolean(false);
          requirement.getCwe().forEach(cwe -> {
          if (allowedCWE.contains(cwe.toString())) {
            supported.set(true);
            List<org.sonarqube.ws.Issues.Issue> issues = new ArrayList<>(SecurityPluginUtils.searchSonarQubeIssuesByCwe(projectKey, selectedBranchId, wsClient, cwe.toString()));
            // A single CWE with issues, or one present as a hotspot-map key, fails the whole
            // requirement.
            if (includeSection(hotspotsMapByASVS, cwe, issues)) {
              requirementFailed.set(true);
            }
            // Issue keys can repeat across CWEs and requirements; they are de-duplicated only when
            // joined for the chapter.
            issues.forEach(issue -> keys.add(issue.getKey()));
            cwesComputed.add(cwe.toString());
            requirementIssues.addAll(issues);
            allIssues.addAll(issues);
            chapterIssues.addAll(issues);
            List<String> hotspots = hotspotsMapByASVS.getOrDefault(cwe.toString(), new ArrayList<>());
            hotSpotsKeys.addAll(hotspots);
            // The distinct count is recomputed after each CWE, while hotSpotsKeys itself keeps
            // duplicates and is joined as-is for the chapter.
            totalHotspots.set((int) hotSpotsKeys.stream().distinct().count());
          } else {
            // A requirement whose CWEs are all outside the supported list is not computable for
            // this section.
            unsupported.set(true);
          }
          });
          // A supported CWE takes precedence. A requirement listing CWE 79 (supported) and another
          // code outside the list counts as computable and is never added to the non-computable
          // count.
          if (supported.get()) {
            mapRequirementSonarQubeIssue.put(requirement.getShortCode(), requirementIssues);
            if (requirementFailed.get()) {
              requirementList.add(requirement);
              failureRequirements.getAndIncrement();
            } else {
              totalRequirementPass.getAndIncrement();
              passRequirements.getAndIncrement();
            }
          } else if (unsupported.get()) {
            nonComputablePerSection.incrementAndGet();
          }
        });
        sectionsToNotCoverableRequirementsMap.put(theSection.getShortCode(), nonComputablePerSection.get());

        section.setRequirements(requirementList);
        sectionList.add(section);
      });

      // A TreeSet ordered by issue key drops duplicate keys, so an issue matched by several CWEs
      // in the chapter counts once.
      List<org.sonarqube.ws.Issues.Issue> chapterSonarQubeIssuesUnique =
          chapterIssues.stream().collect(Collectors.collectingAndThen(
              Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(org.sonarqube.ws.Issues.Issue::getKey))),
              ArrayList::new));

      fullReportChapter.setShortCode(chapter.getShortCode().name());
      fullReportChapter.setRating(SecurityPluginUtils.computeRatingBySonarQubeIssues(chapterSonarQubeIssuesUnique));
      fullReportChapter.setTotalIssues(chapterSonarQubeIssuesUnique.size());
      fullReportChapter.setTotalRequirementFailed(failureRequirements.intValue());
      fullReportChapter.setTotalRequirementPassed(passRequirements.intValue());
      fullReportChapter.setIssuesIds(keys.stream().distinct().collect(Collectors.joining(",")));
      fullReportChapter.setTotalHotspots(totalHotspots.intValue());
      fullReportChapter.setHotspotsIds(String.join(",", hotSpotsKeys));
      fullReportChapters.add(fullReportChapter);
    });

    // Sections without any failed requirement are removed, so the rows built below come only from
    // sections with failures.
    sectionList.removeIf(section -> section.getRequirements().isEmpty());

    List<ASVSSection> resultList = new ArrayList<>();

    ArrayList<String> totalHotspotsKeys = new ArrayList<>();

    sectionList.forEach(section -> {
      List<ASVSRequirement> requirementsASVS = new ArrayList<>();
      ASVSSection asvsSection = new ASVSSection();
      section.getRequirements().forEach(requirement -> {
        String title = section.getShortCode() + " " + section.getName();
        // The chapter code is the text before the first dot, for example "V2.1" gives "V2"; a
        // section code without a dot would make substring throw.
        asvsSection.setChapterShortCode(section.getShortCode().substring(0, section.getShortCode().indexOf(".")));
        asvsSection.setTitle(title);
        ASVSRequirement asvsRequirement = new ASVSRequirement();
        // Strips every "V", so "V2.1.1" becomes "2.1.1".
        asvsRequirement.setRequirementId(requirement.getShortCode().replace("V", ""));
        asvsRequirement.setDescription(ASVSUtils.parseASVSRequirementDescription(requirement.getDescription(), plainHTML));
        asvsRequirement.setCweCode(requirement.getCwe().stream().map(Object::toString).collect(Collectors.joining(",")));
        // The lookup gathers the distinct hotspots of every CWE listed by the requirement.
        List<String> hotspotsIds = requirement.getCwe().stream()
            .flatMap(cwe -> hotspotsMapByASVS.getOrDefault(cwe.toString(), new ArrayList<>()).stream())
            .distinct().collect(Collectors.toList());
        // The map entry exists because only failed requirements reach this loop, and a failed
        // requirement always had a supported CWE.
        asvsRequirement.setIssuesCount(mapRequirementSonarQubeIssue.get(requirement.getShortCode()).size());
        asvsRequirement.setHotspotsCount(hotspotsIds.size());
        asvsRequirement.setLevel1(requirement.getLevel1().isRequired());
        asvsRequirement.setLevel2(requirement.getLevel2().isRequired());
        asvsRequirement.setLevel3(requirement.getLevel3().isRequired());
        asvsRequirement.setRating(SecurityPluginUtils.computeRatingBySonarQubeIssues(mapRequirementSonarQubeIssue.get(requirement.getShortCode())));
        asvsRequirement.setKeys(String.join(",", hotspotsIds));
        totalHotspotsKeys.addAll(hotspotsIds);
        requirementsASVS.add(asvsRequirement);
      });
      int notComputable = sectionsToNotCoverableRequirementsMap.get(section.getShortCode());
      // Passed equals declared minus failed minus non-computable. A section declaring 10
      // requirements with 3 failed and 2 not computable gives passed 5, total 8 and failed 8 − 5 =
      // 3.
      int passedRequirement = sectionsToTotalRequirements.get(section.getShortCode()) - section.getRequirements().size() - sectionsToNotCoverableRequirementsMap.get(section.getShortCode());
      int totalRequirement = sectionsToTotalRequirements.get(section.getShortCode()) - notComputable;
      int failureRequirements = totalRequirement - passedRequirement;
      asvsSection.setTotalRequirement(totalRequirement);
      asvsSection.setTotalOkRequirement(passedRequirement);
      asvsSection.setTotalNotComputable(notComputable);
      asvsSection.setTotalFailRequirement(failureRequirements);
      // The section rating starts from an empty string and is folded with getWorstRating across
      // its requirement ratings.
      AtomicReference<String> previousRating = new AtomicReference<>("");
      AtomicReference<String> rating = new AtomicReference<>("");
      requirementsASVS.forEach(asvsRequirement -> {
        rating.set(SecurityPluginUtils.getWorstRating(rating.get(), asvsRequirement.getRating()));
        previousRating.set(asvsRequirement.getRating());
      });
      asvsSection.setRating(rating.get());
      asvsSection.setAsvsRequirementList(requirementsASVS);
      resultList.add(asvsSection);
    });

    // Same key-based de-duplication as for chapters, applied to every issue collected across the
    // report.
    List<org.sonarqube.ws.Issues.Issue> allSonarQubeIssuesUnique =
        allIssues.stream().collect(Collectors.collectingAndThen(
            Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(org.sonarqube.ws.Issues.Issue::getKey))),
            ArrayList::new));

    ASVSBreakdown breakdown = new ASVSBreakdown();
    breakdown.setAsvsChapters(fullReportChapters);
    breakdown.setAsvsSections(resultList);
    breakdown.setTotalIssues(allSonarQubeIssuesUnique.size());
    // Counts the distinct hotspot keys across all CWEs.
    breakdown.setTotalHotspots((int) hotspotsMapByASVS.values().stream().flatMap(Collection::stream).distinct().count());

    velocityContext.put("asvsBreakdown", breakdown);
    velocityContext.put("asvsRating", SecurityPluginUtils.computeRatingBySonarQubeIssues(allSonarQubeIssuesUnique));
    velocityContext.put("asvsVersion", ASVSManager.getASVS().getVersion());
    velocityContext.put("totalHotspotsKeys", String.join(",", totalHotspotsKeys));
    // Sums the supported and unsupported CWE list sizes for the total CWE count shown in the
    // report.
    int totalCWE = allowedCWE.size() + notAllowedCWE.size();
    AtomicInteger totalFailureRequirements = new AtomicInteger();
    resultList.forEach(r -> totalFailureRequirements.getAndAdd(r.getTotalFailRequirement()));
    // Dropped sections had no failures, so this difference equals the number of computable
    // requirements that passed.
    velocityContext.put("totalRequirementPassed", mapRequirementSonarQubeIssue.size() - totalFailureRequirements.intValue());
    velocityContext.put("totalRequirementFailed", totalFailureRequirements);
    velocityContext.put("totalCweASVSSupported", totalCWE);
    velocityContext.put("totalCweSupported", allowedCWE.size());
    // A CWE shared by several requirements is recorded each time it is searched, so distinct()
    // keeps each code once.
    velocityContext.put("cweProcessed", cwesComputed.stream().distinct().collect(Collectors.joining(",")));
    velocityContext.put("totalSonarQubeRequirementSupported", mapRequirementSonarQubeIssue.size());
    // Counts every requirement known to RequirementManager, whether or not it has a supported CWE.
    velocityContext.put("totalASVSRequirementSupported", RequirementManager.getAllRequirements().size());
    ZalrolinChart zalrolinChart = ASVSUtils.createRequirementDoughnutChart(resultList, totalRequirementPass, locale);

    Gson gson = new Gson();
    String chartJSONObj = gson.toJson(zalrolinChart);
    // The chart is serialised with Gson, then encoded by ParamUtils before the template receives
    // it.
    velocityContext.put("requirementChart", ParamUtils.getEncodedValue(chartJSONObj));
    return velocityContext;
  }

  /**
   * Returns true when the CWE has at least one issue, or when it is a key in the hotspot map, even
   * if its hotspot list is empty.
   */
  private static boolean includeSection(Map<String, List<String>> hotspotsMapByASVS, Integer cwe, List<org.sonarqube.ws.Issues.Issue> issues) {
    return !issues.isEmpty() || hotspotsMapByASVS.containsKey(cwe.toString());
  }
}
