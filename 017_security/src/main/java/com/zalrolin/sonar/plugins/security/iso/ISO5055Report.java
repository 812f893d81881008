/*
 * Builds the Velocity context for the ISO 5055 report of a project or branch. It loads the
 * project, the supported and not-supported CWE code lists, the hotspot keys grouped by CWE code,
 * and the rules grouped by CWE code. For each of four sections (reliability, performance
 * efficiency, security, maintainability) it walks that section's CWE codes, searches the issues
 * raised by the rules mapped to each code, and gathers issues, issue keys, rule keys and hotspot
 * keys into per-section and overall lists, plus one ISO5055Issue per code. Those lists become
 * ratings, counts, comma-joined key strings and a density against the branch's total violations,
 * which are all put into the context the template reads.
 */
package com.zalrolin.sonar.plugins.security.iso;

import com.zalrolin.sonar.plugins.security.model.ISO5055Issue;
import com.zalrolin.sonar.plugins.security.util.Duration;
import com.zalrolin.sonar.plugins.security.util.FormatUtils;
import com.zalrolin.sonar.plugins.security.util.ISO5055Utils;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeQualifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.velocity.VelocityContext;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.measures.ComponentRequest;

/**
 * Static-only helper: the private constructor prevents instances.
 */
public class ISO5055Report {

    private static final Logger LOG = Loggers.get(ISO5055Report.class);

    private ISO5055Report() {
    }

    /**
     * Makes several web-service calls through wsClient in sequence; any SonarQubeException or
     * runtime failure propagates to the caller without a partial context.
     */
    public static VelocityContext generateReportParams(String projectKey, String branch, String publicRootURL,
                                                       Locale locale, WsClient wsClient) throws SonarQubeException {
        LOG.debug("Generating report params for ISO 5055...");
        // The context starts from the shared initial parameters, so the keys put below are added
        // to those.
        VelocityContext velocityContext = new VelocityContext(TemplateUtils.getInitialParams(new HashMap<>(),
                projectKey, publicRootURL, locale));
        SonarQubeProject project = SecurityPluginUtils.getSonarQubeProject(projectKey, branch, locale, wsClient);
        // The branch actually shown is resolved from the requested branch and the project's branch
        // list, and a null branch is passed on to ParamUtils.
        String selectedBranch = ParamUtils.getSelectedBranch(branch, project);
        velocityContext.put("branches", project.getSonarQubeBranchList());
        velocityContext.put("selectedBranch", selectedBranch);
        velocityContext.put("mainBranch", project.getMainBranch());
        velocityContext.put("sonarQubeProject", project);
        // Both CWE counts come from splitting a comma-separated string, and an empty string still
        // splits into one element.
        List<String> cwesNotSupported = Arrays.asList(ISO5055Utils.getISO5055NotSupportedCweCodes(wsClient).split(","));
        LOG.debug("Not supported CWE obtained, instance has {} not supported CWE", cwesNotSupported.size());
        List<String> cwesSupported = Arrays.asList(ISO5055Utils.getISO5055SupportedCweCodes(wsClient).split(","));
        LOG.debug("Supported CWE obtained, instance has {} supported CWE", cwesSupported.size());
        // Copied into a new HashMap keyed by CWE code; the section loops read from it with
        // getOrDefault, so a code without hotspots yields an empty list.
        Map<String, List<String>> securityHotspots = new HashMap<>(SecurityPluginUtils.getHotspotsMapByISO5055(wsClient,
                velocityContext, cwesSupported, project));
        LOG.debug("Hotspots obtained...");
        // Rules are keyed by CWE code, and a code with no mapped rules is skipped entirely by the
        // section loops.
        Map<String, List<Rules.Rule>> iso5055Rules = ISO5055Utils.getISO5055RulesMap();
        LOG.debug("Rules obtained...");
        // issues, issuesKeys, rulesList and securityHotspotKeyList collect values across all four
        // sections, while the other lists each hold one section's values.
        List<Issues.Issue> issues = new ArrayList<>();
        List<String> issuesKeys = new ArrayList<>();
        List<String> securityReportKeys = new ArrayList<>();
        List<String> rulesList = new ArrayList<>();
        List<String> securityHotspotKeyList = new ArrayList<>();
        List<String> rulesReliability = new ArrayList<>();
        List<Issues.Issue> reliabilityIssues = new ArrayList<>();
        List<String> reliabilityIssuesKeys = new ArrayList<>();
        List<String> reliabilityHotspotsKeys = new ArrayList<>();
        List<ISO5055Issue> reliabilityIssuesList = new ArrayList<>();
        List<String> rulesPerformanceEfficiency = new ArrayList<>();
        List<Issues.Issue> performanceEfficiencyIssues = new ArrayList<>();
        List<String> performanceEfficiencyIssuesKeys = new ArrayList<>();
        List<String> performanceEfficiencyReportKeys = new ArrayList<>();
        List<ISO5055Issue> performanceEfficiencyIssuesList = new ArrayList<>();
        List<String> rulesSecurity = new ArrayList<>();
        List<ISO5055Issue> securityIssuesList = new ArrayList<>();
        List<Issues.Issue> securityIssues = new ArrayList<>();
        List<String> securityIssuesKeys = new ArrayList<>();
        List<String> rulesMaintainability = new ArrayList<>();
        List<String> maintainabilityIssuesKeys = new ArrayList<>();
        List<String> maintainabilityReportKeys = new ArrayList<>();
        List<ISO5055Issue> maintainabilityIssuesList = new ArrayList<>();
        List<Issues.Issue> maintainabilityIssues = new ArrayList<>();
        // 1. Get Reliability Issues ( Issue(CWE) and hotspot items)
        LOG.debug("Searching reliability issues...");
        // For each reliability code that has rules, one issue search runs for those rules and its
        // results feed both the overall lists and the section lists. For example, a code with 2
        // rules, 3 issues and 1 hotspot adds 3 issues, 3 issue keys, 2 rule keys and 1 hotspot
        // key.
        ParamUtils.ISO_5055_RELIABILITY_CWE_CODES.forEach(mainKey -> {
            List<Rules.Rule> rulesValue = iso5055Rules.getOrDefault(mainKey, new ArrayList<>());
            if (!rulesValue.isEmpty()) {
                List<Issues.Issue> issuesValueList = SecurityPluginUtils.searchSonarQubeIssuesByRule(projectKey, branch,
                        wsClient, rulesValue);
                issues.addAll(issuesValueList);
                reliabilityIssues.addAll(issuesValueList);
                List<String> reliabilityIssuesKeysValue = new ArrayList<>();
                // Issue keys are collected for this code alone first, so the per-code ISO5055Issue
                // only gets its own keys.
                issuesValueList.forEach(i -> reliabilityIssuesKeysValue.add(i.getKey()));
                reliabilityIssuesKeys.addAll(reliabilityIssuesKeysValue);
                issuesKeys.addAll(reliabilityIssuesKeysValue);
                List<String> rulesKeysValue = new ArrayList<>();
                rulesValue.forEach(r -> rulesKeysValue.add(r.getKey()));
                rulesReliability.addAll(rulesKeysValue);
                rulesList.addAll(rulesKeysValue);
                // The hotspot keys for this code go to both the overall hotspot list and the
                // reliability hotspot list, without removing repeats.
                List<String> hotspotKeys = securityHotspots.getOrDefault(mainKey, new ArrayList<>());
                securityHotspotKeyList.addAll(hotspotKeys);
                reliabilityHotspotsKeys.addAll(hotspotKeys);
                // An entry is added for every code that has rules, even when it found nothing;
                // such empty entries are pruned after all four loops.
                reliabilityIssuesList.add(getISO5055Issue(mainKey, issuesValueList, reliabilityIssuesKeysValue,
                        rulesKeysValue, hotspotKeys));
            }
        });
        LOG.debug("Search reliability issues finish...");
        // 2. Get Performance Efficiency Issues ( Issue(CWE) and hotspot items)
        LOG.debug("Searching performance issues...");
        // Same steps as the reliability loop, with the performance lists as targets; this
        // section's hotspot keys go to performanceEfficiencyReportKeys.
        ParamUtils.ISO_5055_PERFORMANCE_EFFICIENCY_CWE_CODES.forEach(mainKey -> {
            List<Rules.Rule> rulesValue = iso5055Rules.getOrDefault(mainKey, new ArrayList<>());
            if (!rulesValue.isEmpty()) {
                List<Issues.Issue> issuesValueList = SecurityPluginUtils.searchSonarQubeIssuesByRule(projectKey, branch,
                        wsClient, rulesValue);
                issues.addAll(issuesValueList);
                performanceEfficiencyIssues.addAll(issuesValueList);
                List<String> performanceEfficiencyIssuesKeysValue = new ArrayList<>();
                issuesValueList.forEach(i -> performanceEfficiencyIssuesKeysValue.add(i.getKey()));
                performanceEfficiencyIssuesKeys.addAll(performanceEfficiencyIssuesKeysValue);
                issuesKeys.addAll(performanceEfficiencyIssuesKeysValue);
                List<String> rulesKeysValue = new ArrayList<>();
                rulesValue.forEach(r -> rulesKeysValue.add(r.getKey()));
                rulesPerformanceEfficiency.addAll(rulesKeysValue);
                rulesList.addAll(rulesKeysValue);
                List<String> hotspotKeys = securityHotspots.getOrDefault(mainKey, new ArrayList<>());
                securityHotspotKeyList.addAll(hotspotKeys);
                performanceEfficiencyReportKeys.addAll(hotspotKeys);
                performanceEfficiencyIssuesList.add(getISO5055Issue(mainKey, issuesValueList,
                        performanceEfficiencyIssuesKeysValue, rulesKeysValue, hotspotKeys));
            }
        });
        LOG.debug("Search performance issues finish...");
        // 3. Get Security Issues ( Issue(CWE) and hotspot items)
        LOG.debug("Searching security issues...");
        // Same steps again for security codes, with hotspot keys collected in securityReportKeys.
        ParamUtils.ISO_5055_SECURITY_CWE_CODES.forEach(mainKey -> {
            List<Rules.Rule> rulesValue = iso5055Rules.getOrDefault(mainKey, new ArrayList<>());
            if (!rulesValue.isEmpty()) {
                List<Issues.Issue> issuesValueList = SecurityPluginUtils.searchSonarQubeIssuesByRule(projectKey, branch,
                        wsClient, rulesValue);
                // The overall issues list is never deduplicated, so an issue whose rule is mapped
                // under codes in two sections is counted twice in totals and ratings.
                issues.addAll(issuesValueList);
                securityIssues.addAll(issuesValueList);
                List<String> securityIssuesKeysValue = new ArrayList<>();
                issuesValueList.forEach(i -> securityIssuesKeysValue.add(i.getKey()));
                securityIssuesKeys.addAll(securityIssuesKeysValue);
                issuesKeys.addAll(securityIssuesKeysValue);
                List<String> rulesKeysValue = new ArrayList<>();
                rulesValue.forEach(r -> rulesKeysValue.add(r.getKey()));
                rulesSecurity.addAll(rulesKeysValue);
                rulesList.addAll(rulesKeysValue);
                List<String> hotspotKeys = securityHotspots.getOrDefault(mainKey, new ArrayList<>());
                securityHotspotKeyList.addAll(hotspotKeys);
                securityReportKeys.addAll(hotspotKeys);
                securityIssuesList.add(getISO5055Issue(mainKey, issuesValueList, securityIssuesKeysValue,
                        rulesKeysValue, hotspotKeys));
            }
        });
        LOG.debug("Search security issues finish...");
        // 4. Get Maintainability Issues ( Issue(CWE) and hotspot items)
        LOG.debug("Searching maintainability issues...");
        // Same steps for maintainability codes, with hotspot keys collected in
        // maintainabilityReportKeys.
        ParamUtils.ISO_5055_MAINTAINABILITY_CWE_CODES.forEach(mainKey -> {
            List<Rules.Rule> rulesValue = iso5055Rules.getOrDefault(mainKey, new ArrayList<>());
            if (!rulesValue.isEmpty()) {
                List<Issues.Issue> issuesValueList = SecurityPluginUtils.searchSonarQubeIssuesByRule(projectKey, branch,
                        wsClient, rulesValue);
                issues.addAll(issuesValueList);
                maintainabilityIssues.addAll(issuesValueList);
                List<String> maintainabilityIssuesKeysValue = new ArrayList<>();
                issuesValueList.forEach(i -> maintainabilityIssuesKeysValue.add(i.getKey()));
                maintainabilityIssuesKeys.addAll(maintainabilityIssuesKeysValue);
                issuesKeys.addAll(maintainabilityIssuesKeysValue);
                List<String> rulesKeysValue = new ArrayList<>();
                rulesValue.forEach(r -> rulesKeysValue.add(r.getKey()));
                rulesMaintainability.addAll(rulesKeysValue);
                rulesList.addAll(rulesKeysValue);
                List<String> hotspotKeys = securityHotspots.getOrDefault(mainKey, new ArrayList<>());
                securityHotspotKeyList.addAll(hotspotKeys);
                maintainabilityReportKeys.addAll(hotspotKeys);
                maintainabilityIssuesList.add(getISO5055Issue(mainKey, issuesValueList,
                        maintainabilityIssuesKeysValue, rulesKeysValue, hotspotKeys));
            }
        });
        LOG.debug("Search maintainability issues finish...");
        // getISO5055Issue sets a CWE code only when a code has issue keys or hotspot keys, so
        // these calls drop the entries for codes that found neither.
        reliabilityIssuesList.removeIf(li -> li.getCweCode() == null);
        performanceEfficiencyIssuesList.removeIf(li -> li.getCweCode() == null);
        securityIssuesList.removeIf(li -> li.getCweCode() == null);
        maintainabilityIssuesList.removeIf(li -> li.getCweCode() == null);
        // The overall rating is computed from every issue gathered across the four sections.
        velocityContext.put("iso5055Rating", SecurityPluginUtils.computeRatingBySonarQubeIssues(issues));
        // violations
        String issuesPercentageStr = FormatUtils.getPercentage(locale).format(0L);
        final ComponentRequest sonarMeasuresRequest = new ComponentRequest();
        sonarMeasuresRequest.setComponent(projectKey);
        sonarMeasuresRequest.setBranch(branch);
        sonarMeasuresRequest.setMetricKeys(Collections.singletonList("violations"));
        // Looks up the branch's total violations to express ISO 5055 issues as a share of them.
        Measures.ComponentWsResponse measuresResponse = wsClient.measures().component(sonarMeasuresRequest);
        // A null response or an empty measures list leaves the zero-percent default in place.
        if (measuresResponse != null && !measuresResponse.getComponent().getMeasuresList().isEmpty()) {
            for (Measures.Measure measure : measuresResponse.getComponent().getMeasuresList()) {
                if ("violations".equals(measure.getMetric())) {
                    // A value that is not an integer makes parseLong throw NumberFormatException
                    // out of this method.
                    long violations = Long.parseLong(measure.getValue());
                    // The share is a plain ratio that the percentage formatter renders; for
                    // example, 12 issues against 48 violations gives 0.25. Zero violations gives
                    // Infinity, or NaN when there are no issues either.
                    double issuesPercentage = (double) issues.size() / violations;
                    issuesPercentageStr = FormatUtils.getPercentage(locale).format(issuesPercentage);
                }
            }
        }
        velocityContext.put("issues5055Density", issuesPercentageStr);
        final org.sonarqube.ws.client.issues.SearchRequest searchIssueRequest = new org.sonarqube.ws.client
                .issues.SearchRequest();
        // A separate search, limited to unresolved issues carrying the ISO 5055 CWE codes, is used
        // only for its total effort, which becomes the technical debt value.
        searchIssueRequest.setCwe(ParamUtils.getISO5055CweCodes());
        searchIssueRequest.setProjects(Collections.singletonList(projectKey));
        searchIssueRequest.setBranch(branch);
        searchIssueRequest.setResolved("false");
        org.sonarqube.ws.Issues.SearchWsResponse searchWsResponse = wsClient.issues().search(searchIssueRequest);
        Duration technicalDebt = Duration.create(searchWsResponse.getEffortTotal());
        velocityContext.put("iso5055TechnicalDebt", technicalDebt.encode(8));
        velocityContext.put("reliabilityIssues", reliabilityIssuesList);
        velocityContext.put("reliabilityRating", SecurityPluginUtils.computeRatingBySonarQubeIssues(reliabilityIssues));
        // distinct keeps the first occurrence of each key in order, so hotspot keys [h1, h2, h1]
        // are joined as "h1,h2".
        String reliabilityRatingValueStr = reliabilityHotspotsKeys.stream().distinct().collect(Collectors.joining(","));
        velocityContext.put("reliabilityHotspotsKeys", reliabilityRatingValueStr);
        velocityContext.put("performanceIssues", performanceEfficiencyIssuesList);
        // Each section rating uses only that section's issues, the same list that fills its total
        // count below.
        velocityContext.put("performanceRating", SecurityPluginUtils.computeRatingBySonarQubeIssues(performanceEfficiencyIssues));
        String performanceEfficiencyRatingValueStr = performanceEfficiencyReportKeys.stream().distinct()
                .collect(Collectors.joining(","));
        velocityContext.put("performanceHotspotsKeys", performanceEfficiencyRatingValueStr);
        velocityContext.put("securityIssues", securityIssuesList);
        velocityContext.put("securityRating", SecurityPluginUtils.computeRatingBySonarQubeIssues(securityIssues));
        String securityRatingValueStr = securityReportKeys.stream().distinct().collect(Collectors.joining(","));
        velocityContext.put("securityHotspotsKeys", securityRatingValueStr);
        velocityContext.put("maintainabilityIssues", maintainabilityIssuesList);
        velocityContext.put("maintainabilityRating", SecurityPluginUtils.computeRatingBySonarQubeIssues(maintainabilityIssues));
        String maintainabilityRatingValueStr = maintainabilityReportKeys.stream().distinct()
                .collect(Collectors.joining(","));
        velocityContext.put("maintainabilityHotspotsKeys", maintainabilityRatingValueStr);
        // These totals count the undeduplicated lists, so a hotspot key repeated across codes or
        // sections is counted once for each repeat, even though the joined key strings show it
        // once.
        int totalIssues = issues.size();
        int totalHotspot = securityHotspotKeyList.size();
        velocityContext.put("totalReliabilityIssues", FormatUtils.getNumber(locale).format(reliabilityIssues.size()));
        // Computed from the same repeated-key list as reliabilityHotspotsKeys, so [h1, h2, h1]
        // counts 3 here while the joined string lists two keys.
        velocityContext.put("totalReliabilityHotspots", FormatUtils.getNumber(locale).format(reliabilityHotspotsKeys.size()));
        velocityContext.put("totalPerformanceIssues", FormatUtils.getNumber(locale).format(performanceEfficiencyIssues.size()));
        velocityContext.put("totalPerformanceHotspots", FormatUtils.getNumber(locale).format(performanceEfficiencyReportKeys.size()));
        velocityContext.put("totalSecurityIssues", FormatUtils.getNumber(locale).format(securityIssues.size()));
        velocityContext.put("totalSecurityHotspots", FormatUtils.getNumber(locale).format(securityReportKeys.size()));
        velocityContext.put("totalMaintainabilityIssues", FormatUtils.getNumber(locale).format(maintainabilityIssues.size()));
        velocityContext.put("totalMaintainabilityHotspots", FormatUtils.getNumber(locale).format(maintainabilityReportKeys.size()));
        velocityContext.put("totalIssues", FormatUtils.getNumber(locale).format(totalIssues));
        velocityContext.put("totalHotspot", FormatUtils.getNumber(locale).format(totalHotspot));
        // All hotspot keys from the four sections, deduplicated in first-seen order for the
        // template.
        String allHotspotsKeys = securityHotspotKeyList.stream().distinct().collect(Collectors.joining(","));
        velocityContext.put("allHotspotsKeys", allHotspotsKeys);
        // The total counts both CWE lists fetched at the start, for example 20 supported plus 5
        // not supported gives 25.
        velocityContext.put("totalCweISO5055Supported", cwesSupported.size() + cwesNotSupported.size());
        velocityContext.put("totalCweSupported", cwesSupported.size());
        // Per-section counts of unsupported and processed CWE codes are derived from the same rule
        // map that the section loops used.
        velocityContext.put("totalReliabilityNotSupportedCwe",
                ParamUtils.getISO5055CWENotSupportedBySection(iso5055Rules, ParamUtils.ISO_5055_RELIABILITY_CWE_CODES));
        velocityContext.put("totalPerformanceNotSupportedCwe",
                ParamUtils.getISO5055CWENotSupportedBySection(iso5055Rules, ParamUtils.ISO_5055_PERFORMANCE_EFFICIENCY_CWE_CODES));
        velocityContext.put("totalSecurityNotSupportedCwe",
                ParamUtils.getISO5055CWENotSupportedBySection(iso5055Rules, ParamUtils.ISO_5055_SECURITY_CWE_CODES));
        velocityContext.put("totalMaintainabilityNotSupportedCwe",
                ParamUtils.getISO5055CWENotSupportedBySection(iso5055Rules, ParamUtils.ISO_5055_MAINTAINABILITY_CWE_CODES));
        velocityContext.put("totalReliabilityCweProcessed",
                ParamUtils.getISO5055CWESupportedBySection(iso5055Rules, ParamUtils.ISO_5055_RELIABILITY_CWE_CODES));
        velocityContext.put("totalPerformanceCweProcessed",
                ParamUtils.getISO5055CWESupportedBySection(iso5055Rules, ParamUtils.ISO_5055_PERFORMANCE_EFFICIENCY_CWE_CODES));
        velocityContext.put("totalSecurityCweProcessed",
                ParamUtils.getISO5055CWESupportedBySection(iso5055Rules, ParamUtils.ISO_5055_SECURITY_CWE_CODES));
        velocityContext.put("totalMaintainabilityCweProcessed",
                ParamUtils.getISO5055CWESupportedBySection(iso5055Rules, ParamUtils.ISO_5055_MAINTAINABILITY_CWE_CODES));
        // A LinkedHashMap keeps the four sections in insertion order when the template iterates
        // over them.
        Map<String, List<ISO5055Issue>> issuesMap = new LinkedHashMap<>();
        issuesMap.put("RELIABILITY", reliabilityIssuesList);
        issuesMap.put("PERFORMANCE", performanceEfficiencyIssuesList);
        issuesMap.put("SECURITY", securityIssuesList);
        issuesMap.put("MAINTAINABILITY", maintainabilityIssuesList);
        // Rule keys can repeat when a rule is mapped under several codes, so each section's list
        // is deduplicated before joining.
        String rulesReliabilityStr = rulesReliability.stream().distinct().collect(Collectors.joining(","));
        velocityContext.put("reliabilityRules", rulesReliabilityStr);
        String rulesPerformanceEfficiencyStr = rulesPerformanceEfficiency.stream().distinct()
                .collect(Collectors.joining(","));
        velocityContext.put("performanceRules", rulesPerformanceEfficiencyStr);
        String rulesSecurityStr = rulesSecurity.stream().distinct().collect(Collectors.joining(","));
        velocityContext.put("securityRules", rulesSecurityStr);
        String rulesMaintainabilityStr = rulesMaintainability.stream().distinct().collect(Collectors.joining(","));
        velocityContext.put("maintainabilityRules", rulesMaintainabilityStr);
        // Deduplicated rule keys for all four sections together, joined with commas.
        String allRulesKeysStr = rulesList.stream().distinct().collect(Collectors.joining(","));
        velocityContext.put("iso5055RulesProcessed", allRulesKeysStr);
        velocityContext.put("issuesListMap", issuesMap);
        // Lets the template tell a portfolio apart from a plain project.
        velocityContext.put("isPortfolio", SonarQubeQualifier.PORTFOLIO.equals(project.getSonarQubeQualifier()));
        return velocityContext;
    }

    /**
     * Builds one per-code report row. It fills the row only when there are issue keys or hotspot
     * keys, and otherwise returns it with no CWE code set, which the caller relies on to prune it.
     * For example, a code with 0 issues and 2 hotspots is kept with totalIssues 0 and
     * totalHotspots 2.
     */
    private static ISO5055Issue getISO5055Issue(final String mainKey, final List<Issues.Issue> issuesValueList,
                                                final List<String> issuesKeysValue, final List<String> rulesKeysValue,
                                                final List<String> securityHotspotsKeys) {
        final ISO5055Issue tempReliabilityIssue = new ISO5055Issue();
        if (!issuesKeysValue.isEmpty() || !securityHotspotsKeys.isEmpty()) {
            tempReliabilityIssue.setCweCode(mainKey);
            // The row's rating comes from just this code's issues, using the same rating rule as
            // the section and overall ratings.
            tempReliabilityIssue.setRating(SecurityPluginUtils.computeRatingBySonarQubeIssues(issuesValueList));
            // Rule keys are joined as given, without removing repeats.
            tempReliabilityIssue.setRules(String.join(",", rulesKeysValue));
            tempReliabilityIssue.setIssuesKeys(issuesKeysValue);
            tempReliabilityIssue.setTotalIssues(issuesValueList.size());
            tempReliabilityIssue.setHotspotKeysList(securityHotspotsKeys);
            tempReliabilityIssue.setTotalHotspots(securityHotspotsKeys.size());
            tempReliabilityIssue.setHotspotKeys(String.join(",", securityHotspotsKeys));
        }
        return tempReliabilityIssue;
    }
}
