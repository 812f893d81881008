/*
 * Assembles the Velocity template context for an ISO 5055 report. It fetches an ISO5055Report
 * through a manager built from the request's web-service client and locale. It then copies each of
 * the four characteristics' passed, non-computable and failed CWE lists, ratings, totals, rule
 * keys and hotspot keys into the context under fixed names that templates read. Two further
 * web-service calls add an issue density from the component's "violations" measure and an effort
 * total from an issue search scoped to the same project keys, branch and pull request.
 * getProcessedIssues and getIssuesDensityFormattedValue expose two of those calculations on their
 * own.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.sonar.plugins.security.model.ReportParams;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.security.manager.ISO5055Manager;
import es.lornelio.security.manager.SecurityManagerFactory;
import es.lornelio.security.model.iso.ISO5055Breakdown;
import es.lornelio.security.model.iso.ISO5055Category;
import es.lornelio.security.model.iso.ISO5055Issue;
import es.lornelio.security.model.iso.ISO5055Report;

import java.time.Instant;
import java.util.ArrayList;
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
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.measures.ComponentRequest;

public class ISO5055Utils {

    //*** STATUS PASSED,FAILED,NO SUPPORTED NAMES **//
    public static final String STATUS_FAILED = "F";
    public static final String STATUS_PASSED = "P";
    public static final String STATUS_NO_SUPPORTED = "N";
    private static final Logger LOG = Loggers.get(ISO5055Utils.class);

    /**
     * Private because the class holds only static members.
     */
    private ISO5055Utils() {
    }

    /**
     * Unique method to calculate processed issues per design characteristic
     */
    public static int getProcessedIssues(final ISO5055Category designCharacteristic) {
        // Non-computable CWEs are left out, so a category with 4 failed and 6 passed entries gives
        // 10.
        return designCharacteristic.getFailedCweList().size() + designCharacteristic.getPassedCweList().size();
    }

    /**
     * Every ISO 5055 entry derives from the single report fetched near the start, so that fetch
     * must come first. Any exception thrown by the manager or the web-service calls propagates and
     * no context is returned. Templates look entries up by the string keys used below, so renaming
     * a key silently blanks that part of the rendered report.
     */
    public static VelocityContext getVelocityContext(ReportParams reportParams) throws SonarQubeException {
        final SonarQubeProject project = reportParams.getSonarQubeProject();
        final String branch = reportParams.getBranch();
        final String pullRequest = reportParams.getPullRequest();
        final WsClient wsClient = reportParams.getWsClient();
        final Locale language = reportParams.getUserLocale();
        final String resource = reportParams.getResource();

        LOG.debug("Starting velocity context generate...");
        // Starts from the shared base context with an empty extra-parameter map, and the ISO 5055
        // entries are added on top of it.
        VelocityContext velocityContext = TemplateUtils.generateVelocityContext(reportParams, new HashMap<>());

        // Gathers rule keys from all four characteristics. Duplicates are kept until the distinct
        // step at the end.
        List<String> processedRules = new ArrayList<>();

        //ISO5055  Manager to extract information with Data Source
        ISO5055Manager iso5055Manager = SecurityManagerFactory.createISO5055Manager(wsClient, language);
        // The manager is created with the user's locale, so locale-dependent text in the report
        // follows the requesting user.
        LOG.debug("ISO5055 manager obtained.");

        //All project keys
        List<String> allKeysProject = new ArrayList<>();
        // Keeps the key of each project that the list returns. The same keys scope both the ISO
        // 5055 report and the effort issue search below, so both cover the same projects.
        SecurityPluginUtils.getSonarQubeProjectList(project).forEach(projectIterable -> allKeysProject.add(projectIterable.getKey()));


        //ISO5055Report object with all information
        ISO5055Report iso5055Report = iso5055Manager.getISO5055Report(allKeysProject,
                branch, pullRequest, "zalrolin-security-cache");

        // The breakdown splits results into reliability, performance, security and maintainability
        // categories, and each category offers passed, non-computable and failed CWE lists.
        ISO5055Breakdown iso5055Breakdown = iso5055Report.getIso5055Breakdown();

        //ISO5055 RELIABILITY Characteristic
        final List<ISO5055Issue> reliabilityPassedIssues = iso5055Breakdown.getReliabilityCategory().getPassedCweList();
        final List<ISO5055Issue> reliabilityNoComputableIssues = iso5055Breakdown.getReliabilityCategory()
                .getNoComputableCweList();
        final List<ISO5055Issue> reliabilityFailedIssues = iso5055Breakdown.getReliabilityCategory().getFailedCweList();
        // The category object is kept alongside its lists because ratings, totals, rule keys and
        // failed entries for hotspot keys are read from it later.
        final ISO5055Category reliabilityCharacteristic = iso5055Breakdown.getReliabilityCategory();

        //ISO5055 PERFORMANCE Characteristic
        final List<ISO5055Issue> performancePassedIssues = iso5055Breakdown.getPerformanceCategory().getPassedCweList();
        final List<ISO5055Issue> performanceNoComputableIssues = iso5055Breakdown.getPerformanceCategory()
                .getNoComputableCweList();
        final List<ISO5055Issue> performanceFailedIssues = iso5055Breakdown.getPerformanceCategory().getFailedCweList();
        final ISO5055Category performanceCharacteristic = iso5055Breakdown.getPerformanceCategory();

        //ISO5055 SECURITY Characteristic
        final List<ISO5055Issue> securityPassedIssues = iso5055Breakdown.getSecurityCategory().getPassedCweList();
        final List<ISO5055Issue> securityNoComputableIssues = iso5055Breakdown.getSecurityCategory()
                .getNoComputableCweList();
        final List<ISO5055Issue> securityFailedIssues = iso5055Breakdown.getSecurityCategory().getFailedCweList();
        final ISO5055Category securityCharacteristic = iso5055Breakdown.getSecurityCategory();

        //ISO5055 MAINTAINABILITY Characteristic
        final List<ISO5055Issue> maintainabilityPassedIssues = iso5055Breakdown.getMaintainabilityCategory()
                .getPassedCweList();
        final List<ISO5055Issue> maintainabilityNoComputableIssues = iso5055Breakdown.getMaintainabilityCategory()
                .getNoComputableCweList();
        final List<ISO5055Issue> maintainabilityFailedIssues = iso5055Breakdown.getMaintainabilityCategory()
                .getFailedCweList();
        final ISO5055Category maintainabilityCharacteristic = iso5055Breakdown.getMaintainabilityCategory();

        //Get severity and TypeImages
        Map<String, String> iconSeverityMap = SecurityPluginUtils.getIconSeverityMap();
        Map<String, String> iconTypeMap = SecurityPluginUtils.getIconRuleTypeMap();

        // Icon lookup maps let templates turn a severity or rule type into an image.
        velocityContext.put("iconSeverityMap", iconSeverityMap);
        velocityContext.put("iconRuleTypeMap", iconTypeMap);
        LOG.debug("Added ISO5055 icon maps to velocity context.");

        //Add all issues per strategic and design category
        velocityContext.put("reliabilityPassedIssuesISO5055", reliabilityPassedIssues);
        velocityContext.put("reliabilityNoComputableIssuesISO5055", reliabilityNoComputableIssues);
        // Each characteristic gets three list keys with the suffix ISO5055, one per outcome, and
        // the templates iterate over these lists directly.
        velocityContext.put("reliabilityFailedIssuesISO5055", reliabilityFailedIssues);
        LOG.debug("Added ISO5055 reliability issues to velocity context.");
        velocityContext.put("performancePassedIssuesISO5055", performancePassedIssues);
        velocityContext.put("performanceNoComputableIssuesISO5055", performanceNoComputableIssues);
        velocityContext.put("performanceFailedIssuesISO5055", performanceFailedIssues);
        LOG.debug("Added ISO5055 reliability issues to velocity context.");
        velocityContext.put("securityPassedIssuesISO5055", securityPassedIssues);
        velocityContext.put("securityNoComputableIssuesISO5055", securityNoComputableIssues);
        velocityContext.put("securityFailedIssuesISO5055", securityFailedIssues);
        LOG.debug("Added ISO5055 security issues to velocity context.");
        velocityContext.put("maintainabilityPassedIssuesISO5055", maintainabilityPassedIssues);
        velocityContext.put("maintainabilityNoComputableIssuesISO5055", maintainabilityNoComputableIssues);
        velocityContext.put("maintainabilityFailedIssuesISO5055", maintainabilityFailedIssues);
        LOG.debug("Added ISO5055 maintainability issues to velocity context.");

        // The overall report rating goes in alongside the per-characteristic ratings added later.
        velocityContext.put("iso5055Rating", iso5055Report.getRating());
        LOG.debug("Added ISO5055 rating param to velocity context.");

        //Start Issue Density section ***************************************************************************//
        long violations;
        // Zero formatted as a locale percentage is the fallback when no "violations" measure comes
        // back.
        String issuesDensity = FormatUtils.getPercentage(language).format(0);

        ComponentRequest componentRequest = new ComponentRequest();
        // Read on the report's branch or pull request, like the issues the density counts.
        componentRequest.setComponent(resource);
        componentRequest.setBranch(branch);
        componentRequest.setPullRequest(pullRequest);
        // Only the "violations" metric is requested, so the loop below normally sees at most that
        // one measure.
        componentRequest.setMetricKeys(Collections.singletonList("violations"));
        LOG.debug("Trying to get issueDensity value ...");
        // Timestamps around the call feed only the debug log below.
        Instant inicioISO5055 = Instant.now();
        Measures.ComponentWsResponse componentWsResponse = wsClient.measures().component(componentRequest);
        // A null response or an empty measures list skips the loop and leaves the zero default in
        // place.
        if (componentWsResponse != null && !componentWsResponse.getComponent().getMeasuresList().isEmpty()) {
            for (final Measures.Measure componentMeasure : componentWsResponse.getComponent().getMeasuresList()) {
                if ("violations".equals(componentMeasure.getMetric())) {
                    // Holds the "violations" measure value. parseLong throws on
                    // non-integer text. A value of 0 gives a density of zero.
                    violations = Long.parseLong(componentMeasure.getValue());
                    // Divides the report's total issues by the violation count, so 12 report
                    // issues against 48 violations gives 0.25, formatted as "25%".
                    double density = violations == 0 ? 0 : iso5055Report.getTotalIssues() / (double) violations;
                    issuesDensity = FormatUtils.getPercentage(language).format(density);
                } //end if
            }//end for
        } //end if
        Instant finISO5055 = Instant.now();
        // Converts whole milliseconds to seconds, so 1534 ms logs as 1.534.
        double tiempoISO5055Total = (double) java.time.Duration.between(inicioISO5055, finISO5055).toMillis() / 1000;
        LOG.debug("ISO5055 density value obtained, time elapsed: ( {}s )", tiempoISO5055Total);
        velocityContext.put("issues5055Density",issuesDensity);
        LOG.debug("ISO5055 density value added to velocity context.");
        //End Density section **************************************************************//

        //Start Technical Debt Section *******************************************************************************//
        Instant iniciotdISO5055 = Instant.now();
        LOG.debug("Trying to get technical debt value.");
        // The fully qualified class name keeps this issue search request apart from any other
        // SearchRequest type.
        org.sonarqube.ws.client.issues.SearchRequest iso5055SearchRequest = new org.sonarqube.ws.client.issues.SearchRequest();
        // Restricted to the report's projects, the ISO 5055 CWE codes and, through
        // setResolved("false"), to unresolved issues only.
        iso5055SearchRequest.setCwe(ParamUtils.getISO5055CweCodes());
        iso5055SearchRequest.setComponentKeys(allKeysProject);
        iso5055SearchRequest.setBranch(branch);
        iso5055SearchRequest.setPullRequest(pullRequest);
        iso5055SearchRequest.setResolved("false");
        final org.sonarqube.ws.Issues.SearchWsResponse iso5055Response = wsClient.issues().search(iso5055SearchRequest);
        // Duration here resolves to a type in this package, separate from the fully qualified
        // java.time.Duration used for the timings. It is built from the total effort that the
        // search response reports.
        Duration debtISO5055 = Duration.create(iso5055Response.getEffortTotal());
        Instant fintdISO5055 = Instant.now();
        double tiempotdISO5055 = (double) java.time.Duration.between(iniciotdISO5055, fintdISO5055).toMillis() / 1000;
        LOG.debug("Technical debt value obtained, time elapsed: ( {} s)", tiempotdISO5055);

        // One builder per characteristic collects hotspot keys from that characteristic's failed
        // entries, and a fifth builder joins all four.
        StringBuilder reliabilityIso5055HotspotKeys = new StringBuilder();
        StringBuilder performanceIso5055HotspotKeys = new StringBuilder();
        StringBuilder securityIso5055HotspotKeys = new StringBuilder();
        StringBuilder maintainabilityIso5055HotspotKeys = new StringBuilder();
        StringBuilder allIso5055HotspotKeys = new StringBuilder();

        LOG.debug("Trying to filter hotspots keys");

        // Appends each failed entry's getHotspotKeys() value followed by a comma, so two entries
        // with "a" and "b" yield "a,b,". An empty failed list leaves the builder empty.
        reliabilityCharacteristic.getFailedCweList().forEach(reliabilityFailedIssue ->
                reliabilityIso5055HotspotKeys.append(reliabilityFailedIssue.getHotspotKeys()).append(",")
        );

        performanceCharacteristic.getFailedCweList().forEach(performanceFailedIssue ->
                performanceIso5055HotspotKeys.append(performanceFailedIssue.getHotspotKeys()).append(",")
        );

        securityCharacteristic.getFailedCweList().forEach(securityFailedIssue ->
                securityIso5055HotspotKeys.append(securityFailedIssue.getHotspotKeys()).append(",")
        );

        maintainabilityCharacteristic.getFailedCweList().forEach(maintainabilityFailedIssue ->
                maintainabilityIso5055HotspotKeys.append(maintainabilityFailedIssue.getHotspotKeys()).append(",")
        );

        // Concatenates in the order reliability, performance, security, maintainability. Each part
        // keeps its own trailing comma.
        allIso5055HotspotKeys.append(reliabilityIso5055HotspotKeys);
        allIso5055HotspotKeys.append(performanceIso5055HotspotKeys);
        allIso5055HotspotKeys.append(securityIso5055HotspotKeys);
        allIso5055HotspotKeys.append(maintainabilityIso5055HotspotKeys);

        LOG.debug("Hotspots keys filtered successfully.");

        //technical debt
        velocityContext.put("iso5055TechnicalDebt", debtISO5055.encode(8));

        //Add per DESIGN characteristic:
        velocityContext.put("reliabilityIssues", reliabilityCharacteristic);
        velocityContext.put("reliabilityRating", reliabilityCharacteristic.getRating());
        // The builder object itself is stored, not a String. Velocity renders it through toString
        // when the template outputs it.
        velocityContext.put("reliabilityHotspotsKeys", reliabilityIso5055HotspotKeys);
        LOG.debug("ISO5055 reliability params added to velocity context.");

        velocityContext.put("performanceIssues", performanceCharacteristic);
        velocityContext.put("performanceRating", performanceCharacteristic.getRating());
        velocityContext.put("performanceHotspotsKeys", performanceIso5055HotspotKeys);
        LOG.debug("ISO5055 performance params added to velocity context.");

        velocityContext.put("securityIssues", securityCharacteristic);
        velocityContext.put("securityRating", securityCharacteristic.getRating());
        velocityContext.put("securityHotspotsKeys", securityIso5055HotspotKeys);
        LOG.debug("ISO5055 security params added to velocity context.");

        velocityContext.put("maintainabilityIssues", maintainabilityCharacteristic);
        velocityContext.put("maintainabilityRating", maintainabilityCharacteristic.getRating());
        velocityContext.put("maintainabilityHotspotsKeys", maintainabilityIso5055HotspotKeys);
        LOG.debug("ISO5055 maintainability params added to velocity context.");


        // Report-wide totals come from the report, while the per-characteristic totals below come
        // from each category.
        int iso5055TotalIssues = iso5055Report.getTotalIssues();
        int iso5055TotalHotspots = iso5055Report.getTotalHotspots();

        // Templates read the singular key "totalHotspot", which differs from the
        // per-characteristic "...Hotspots" keys.
        velocityContext.put("totalIssues", iso5055TotalIssues);
        velocityContext.put("totalHotspot", iso5055TotalHotspots);


        velocityContext.put("totalReliabilityIssues", reliabilityCharacteristic.getTotalIssues());
        velocityContext.put("totalReliabilityHotspots", reliabilityCharacteristic.getTotalHotspots());
        LOG.debug("ISO5055 reliability total params added to velocity context.");

        velocityContext.put("totalPerformanceIssues", performanceCharacteristic.getTotalIssues());
        velocityContext.put("totalPerformanceHotspots", performanceCharacteristic.getTotalHotspots());
        LOG.debug("ISO5055 performance total params added to velocity context.");

        velocityContext.put("totalSecurityIssues", securityCharacteristic.getTotalIssues());
        velocityContext.put("totalSecurityHotspots", securityCharacteristic.getTotalHotspots());
        LOG.debug("ISO5055 security total params added to velocity context.");

        velocityContext.put("totalMaintainabilityIssues", maintainabilityCharacteristic.getTotalIssues());
        velocityContext.put("totalMaintainabilityHotspots", maintainabilityCharacteristic.getTotalHotspots());
        LOG.debug("ISO5055 maintainability total params added to velocity context.");

        velocityContext.put("allHotspotsKeys", allIso5055HotspotKeys);
        LOG.debug("ISO5055 all hotspot keys param added to velocity context.");

        // Counts passed and failed CWEs for each characteristic through getProcessedIssues.
        int reliabilityIso5055TotalSupportedIssues = getProcessedIssues(reliabilityCharacteristic);
        int performanceIso5055TotalSupportedIssues = getProcessedIssues(performanceCharacteristic);
        int securityIso5055TotalSupportedIssues = getProcessedIssues(securityCharacteristic);
        int maintainabilityIso5055TotalSupportedIssues = getProcessedIssues(maintainabilityCharacteristic);

        int iso5055TotalSupportedIssues = reliabilityIso5055TotalSupportedIssues +
                performanceIso5055TotalSupportedIssues +
                securityIso5055TotalSupportedIssues +
                maintainabilityIso5055TotalSupportedIssues;

        // Adds the report's non-computable CWE count to the supported count, so 10 supported and 3
        // non-computable give 13.
        int iso5055TotalCwes = iso5055TotalSupportedIssues + iso5055Report.getTotalCweNoComputables();

        // Both counts are stored as locale-formatted text, so 1234 appears as "1,234" in an
        // English locale.
        velocityContext.put("totalCweISO5055Supported",FormatUtils.getNumber(language).format(iso5055TotalCwes));
        velocityContext.put("totalCweSupported",FormatUtils.getNumber(language).format(iso5055TotalSupportedIssues));
        LOG.debug("ISO5055 total supported cwe param added to velocity context.");

        // Removes duplicates while keeping first-seen order, then joins with commas without a
        // trailing separator. An empty key list gives "".
        velocityContext.put("reliabilityRules", reliabilityCharacteristic.getRulesKeys()
                .stream().distinct().collect(Collectors.joining(",")));
        velocityContext.put("performanceRules", performanceCharacteristic.getRulesKeys()
                .stream().distinct().collect(Collectors.joining(",")));
        velocityContext.put("securityRules", securityCharacteristic.getRulesKeys()
                .stream().distinct().collect(Collectors.joining(",")));
        velocityContext.put("maintainabilityRules", maintainabilityCharacteristic.getRulesKeys()
                .stream().distinct().collect(Collectors.joining(",")));
        LOG.debug("ISO5055 rules per category added to velocity context.");

        // Added in the order reliability, security, maintainability, performance, and the distinct
        // step keeps each key where it first appears in that order.
        processedRules.addAll(reliabilityCharacteristic.getRulesKeys());
        processedRules.addAll(securityCharacteristic.getRulesKeys());
        processedRules.addAll(maintainabilityCharacteristic.getRulesKeys());
        processedRules.addAll(performanceCharacteristic.getRulesKeys());
        velocityContext.put("iso5055RulesProcessed", processedRules.stream().distinct().collect(Collectors.joining(",")));
        LOG.debug("ISO5055 rules processed added to velocity context.");

        //Create a MAP with all issues list per categories
        Map<String, List<ISO5055Issue>> issuesListMap = new LinkedHashMap<>();
        // A LinkedHashMap keeps insertion order, so templates iterating it see the characteristics
        // in this fixed order. It holds only the failed lists.
        issuesListMap.put("RELIABILITY", reliabilityFailedIssues);
        issuesListMap.put("PERFORMANCE", performanceFailedIssues);
        issuesListMap.put("SECURITY", securityFailedIssues);
        issuesListMap.put("MAINTAINABILITY", maintainabilityFailedIssues);

        velocityContext.put("issuesListMap", issuesListMap);
        LOG.debug("ISO5055 issues per category map added to velocity context.");

        // The whole report is exposed as well, for template fields that have no dedicated key.
        velocityContext.put("iso5055Report", iso5055Report);

        // Stores a Boolean. Calling equals on the constant means a null qualifier yields false.
        velocityContext.put("isPortfolio", SonarQubeQualifier.PORTFOLIO.equals(project.getSonarQubeQualifier()));


        LOG.debug("Velocity Context generated successfully");

        return velocityContext;
    }

    /**
     * Performs the same density calculation as getVelocityContext but returns on the first
     * "violations" measure, whereas that loop keeps the last. It also parses and divides in the
     * same way, and a value of 0 gives a density of zero.
     */
    public static String getIssuesDensityFormattedValue(WsClient wsClient, ComponentRequest componentRequest,
                                                        ISO5055Report iso5055Report, Locale language) {

        long violations;
        String issuesDensity;
        // The caller builds the request, so its component, branch and metric keys decide which
        // measures come back.
        Measures.ComponentWsResponse componentWsResponse = wsClient.measures().component(componentRequest);
        // With a null response or no measures, control falls through to the zero default at the
        // end.
        if (componentWsResponse != null && !componentWsResponse.getComponent().getMeasuresList().isEmpty()) {
            for (final Measures.Measure componentMeasure : componentWsResponse.getComponent().getMeasuresList()) {
                if ("violations".equals(componentMeasure.getMetric())) {
                    violations = Long.parseLong(componentMeasure.getValue());
                    double density = violations == 0 ? 0 : iso5055Report.getTotalIssues() / (double) violations;
                    issuesDensity = FormatUtils.getPercentage(language).format(density);
                    // Returns at the first matching measure and ignores any later ones.
                    return issuesDensity;
                } //end if
            }//end for
        } //end if
        //default value
        return FormatUtils.getPercentage(language).format(0);
    }
}
