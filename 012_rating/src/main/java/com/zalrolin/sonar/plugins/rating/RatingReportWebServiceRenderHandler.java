/*
 * Renders the rating report as an HTML page for one project, optionally narrowed to a branch or
 * pull request. handle picks the locale and checks the license, falling back to an invalid-license
 * or error template. renderRatingReportTemplate fetches the project's issue tags, then runs five
 * issue searches, one per severity, to count unresolved issues per tag and severity. Each tag is
 * graded A to E by its worst severity, and grades map to radar values 5 down to 1. Counts, grades
 * and chart lists go into a Velocity context that is merged with the report template. All server
 * calls go through one local web service client.
 */
package com.zalrolin.sonar.plugins.rating;

import com.zalrolin.sonar.plugins.rating.utils.ParamUtils;
import com.zalrolin.sonar.plugins.rating.utils.RatingReportUtils;
import com.zalrolin.sonar.plugins.rating.utils.TemplateUtils;
import com.google.protobuf.ProtocolStringList;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeProjectManager;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.issues.SearchRequest;
import org.sonarqube.ws.client.issues.TagsRequest;

public class RatingReportWebServiceRenderHandler implements RequestHandler {

    public static final String ENCODING_UTF_8 = "UTF-8";

    public static final String PROJECT_PARAM_KEY = "projectKey";

    private static final Logger LOGGER = Loggers.get(RatingReportWebServiceRenderHandler.class);

    private static final ResourceBundle.Control ENGLISH_FALLBACK_CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

    private final Configuration settings;

    public RatingReportWebServiceRenderHandler(Configuration settings) {
        this.settings = settings;
    }

    @Override
    public void handle(Request request, Response response) throws IOException {
        // Every branch, the catch included, assigns output before it is written below.
        String output;
        // Computed outside the try so the error template can still be localized when anything
        // inside fails.
        Locale userLocale = RatingReportWebService.getUserLocaleFromRequest(request);
        try {
            String projectKey = request.getParam(PROJECT_PARAM_KEY).getValue();
            // Absent optional parameters become null. In the issue searches a pull request with a
            // value takes precedence over a branch.
            String pullRequest = request.getParam("pullRequest").isPresent() ? request.getParam("pullRequest").getValue() : null;
            String branch = request.getParam("branch").isPresent() ? request.getParam("branch").getValue() : null;
            LOGGER.debug("Requested rating report report for id: " + projectKey);

            String publicRoot = RatingReportUtils.getPublicRootUrl(settings);
            // With an invalid license no project data is queried; only the invalid-license page is
            // rendered, using the public root URL.
            if (RatingReportUtils.getLicenseChecker().isValidLicense()) {
                output = renderRatingReportTemplate(request, projectKey, publicRoot, userLocale, branch, pullRequest);
            } else {
                LOGGER.info("Invalid license");
                output = TemplateUtils.renderSimpleTemplate("/static/templates/invalidLicense.vm", publicRoot, userLocale);
            }

        } catch (Exception e) {
            // Any exception from the block above becomes an error page carrying its message, so
            // the caller still receives a page. The stack trace goes to the debug log only.
            LOGGER.error("Error handle zalrolin Rating report. Cause -> {}", e.getMessage());
            LOGGER.debug("Error handle zalrolin Rating report", e);
            output = TemplateUtils.renderErrorTemplate("/static/templates/error-page.vm", e.getMessage(), userLocale);
        }

        response.stream().output().write(output.getBytes(ENCODING_UTF_8));
    }

    /**
     * Builds the report page, or returns the measures-not-found page when the project has no issue
     * tags. The declared SonarQubeException is left for handle to render as an error page.
     */
    protected String renderRatingReportTemplate(Request request, String componentKey, String requestPublicRoot, Locale locale, String branch, String pullRequest) throws SonarQubeException {
        // Initialize Velocity
        VelocityEngine ve = new VelocityEngine();

        // Set up for loading resources from the classpath
        ve.setProperty("resource.loader", "classpath");
        ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());

        // Initialize Velocity
        ve.init();

        Template t = TemplateUtils.getTemplate("/static/templates/ratingReport.vm");

        // Initialize Context
        VelocityContext context = new VelocityContext();

        // When the user's language has no properties file, the lookup falls back to English,
        // then to the base bundle.
        ResourceBundle messages = ResourceBundle.getBundle("org.sonar.l10n." + RatingReportProperties.PLUGIN_KEY, locale, ENGLISH_FALLBACK_CONTROL);
        context.put("messages", messages);
        context.put("baseUrl", requestPublicRoot);
        context.put("evaluation", RatingReportUtils.getLicenseChecker().isEvaluationLicense());
        context.put("remainingDays", RatingReportUtils.getLicenseChecker().getEvaluationDays());
        context.put("projectKey", componentKey);
        context.put("selectedBranch", branch);
        context.put("selectedPullRequest", pullRequest);
        // True only when ParamUtils.hasValue accepts the pull request, the same test the issue
        // searches use to prefer it over the branch.
        context.put("isPullRequest", ParamUtils.hasValue(pullRequest));

        // Calls go through the request's local connector, so they run in-process on the same
        // server rather than over HTTP.
        WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
        SonarQubeProjectManager projectManager = new SonarQubeProjectManager(wsClient, locale);
        context.put("branches", projectManager.getSonarQubeProjectWithBasicInfo(componentKey, branch).getSonarQubeBranchList());
        // Pull requests are fetched only when one was requested; otherwise the template gets null
        // for them.
        if (pullRequest == null) {
            context.put("pullRequests", null);
        } else {
            context.put("pullRequests", projectManager.getPullRequestFromProject(componentKey));
        }

        // Tags are requested for the project alone, so the tag set does not follow the selected
        // branch or pull request.
        List<String> tags = getTags(wsClient, componentKey);

        // Returning here discards the context built so far and skips the five issue searches.
        if (tags.isEmpty()) {
            return TemplateUtils.renderSimpleTemplate("/static/templates/measuresNotFound.vm", requestPublicRoot, locale);
        }

        // labelNames and labelData hold every tag in tag order, as a double-quoted name and its
        // radar value. The three custom lists hold, in the same order, only tags graded B to E.
        List<String> labelNames = new ArrayList<>();
        List<Integer> labelData = new ArrayList<>();
        List<String> customTagNames = new ArrayList<>();
        List<String> customLabelNames = new ArrayList<>();
        List<Integer> customLabelData = new ArrayList<>();
        // Every map below is keyed by tag: counts per severity, the grade letter, and the issue
        // total across all severities.
        Map<String, Long> blockerCount = new HashMap<>();
        Map<String, Long> criticalCount = new HashMap<>();
        Map<String, Long> majorCount = new HashMap<>();
        Map<String, Long> minorCount = new HashMap<>();
        Map<String, Long> infoCount = new HashMap<>();
        Map<String, String> ratingPerTag = new HashMap<>();
        Map<String, Long> totalIssues = new HashMap<>();

        // Global measure
        Map<String, Map<String, Long>> measuresMap = getIssuesPerTagAndSeverity(wsClient, componentKey, branch, pullRequest);
        // Get measure for each tag
        for (String tag : tags) {
            // An AtomicLong gives the lambda below a counter it can update, since captured locals
            // must be effectively final.
            AtomicLong issuesCount = new AtomicLong(0);
            // measuresMap always holds all five severity keys, so these get calls never return
            // null. A tag absent at a severity counts as 0.
            infoCount.put(tag, measuresMap.get("INFO").getOrDefault(tag, 0L));
            minorCount.put(tag, measuresMap.get("MINOR").getOrDefault(tag, 0L));
            majorCount.put(tag, measuresMap.get("MAJOR").getOrDefault(tag, 0L));
            criticalCount.put(tag, measuresMap.get("CRITICAL").getOrDefault(tag, 0L));
            blockerCount.put(tag, measuresMap.get("BLOCKER").getOrDefault(tag, 0L));
            String rating = getTagRating(measuresMap, tag);
            // Sums the tag's counts over all five severities. For 1 BLOCKER and 2 MAJOR issues the
            // total is 3, the grade is E and the radar value is 1.
            measuresMap.forEach((typeKey, tagMeasures) ->
                    tagMeasures.forEach((tagKey, count) -> {
                        if (tagKey.equals(tag)) {
                            issuesCount.addAndGet(count);
                        }
                    })
            );
            LOGGER.debug("Tag {} with {} issues and rating {}", tag, issuesCount, rating);
            totalIssues.put(tag, issuesCount.get());
            ratingPerTag.put(tag, rating);
            // A tag named security is stored as "security", with the double quotes included.
            labelNames.add("\"" + tag + "\"");
            labelData.add(ratingToRadarValue(rating));
            // Tags graded A are left out of the custom lists, so those lists are empty when every
            // tag is graded A.
            if (!rating.equals("A")) {
                customTagNames.add(tag);
                customLabelNames.add("\"" + tag + "\"");
                customLabelData.add(ratingToRadarValue(rating));
            }
        }
        context.put("totalIssues", totalIssues);
        context.put("blockerPerTags", blockerCount);
        context.put("criticalPerTags", criticalCount);
        context.put("majorPerTags", majorCount);
        context.put("minorPerTags", minorCount);
        context.put("infoPerTags", infoCount);
        context.put("ratingPerTags", ratingPerTag);
        context.put("tagNames", tags);
        context.put("labelNames", labelNames);
        context.put("labelData", labelData);
        // The joined strings keep the order of tagNames and labelData. For tags a and b graded E
        // and A they read "a,b" and "1,5".
        context.put("tagNamesCommaSeparated", String.join(",", tags));
        context.put("labelDataCommaSeparated", Arrays.stream(labelData.toArray()).map(String::valueOf).collect(Collectors.joining(",")));
        // Custom
        context.put("tagNamesCustom", customTagNames);
        context.put("labelNamesCustom", customLabelNames);
        context.put("labelDataCustom", customLabelData);
        context.put("customTagNamesCommaSeparated", String.join(",", customTagNames));
        context.put("customLabelDataCommaSeparated", Arrays.stream(customLabelData.toArray()).map(String::valueOf).collect(Collectors.joining(",")));
        // A fixed value for the template; the issue searches above do not filter by type.
        context.put("issueTypes", "BUG,CODE_SMELL,VULNERABILITY");

        StringWriter writer = new StringWriter();
        t.merge(context, writer);

        return writer.toString();
    }

    /**
     * Grades a tag by the worst severity it appears in. The checks run from least to most severe,
     * so a later match overwrites an earlier one. A tag with 3 MINOR and 1 CRITICAL issues gets D,
     * and one with only INFO issues or none keeps A. Only presence in a map is checked, not the
     * count.
     */
    private String getTagRating(Map<String, Map<String, Long>> measuresMap, String tag) {
        String rating = "A";
        if (measuresMap.get("INFO").containsKey(tag)) {
            rating = "A";
        }
        if (measuresMap.get("MINOR").containsKey(tag)) {
            rating = "B";
        }
        if (measuresMap.get("MAJOR").containsKey(tag)) {
            rating = "C";
        }
        if (measuresMap.get("CRITICAL").containsKey(tag)) {
            rating = "D";
        }
        if (measuresMap.get("BLOCKER").containsKey(tag)) {
            rating = "E";
        }
        return rating;
    }

    /**
     * Runs one search for unresolved issues of a single severity on the component, asking for the
     * tags facet. It returns tag to issue count as read from that facet. A pull request with a
     * value wins over a branch; with neither, the search covers the project's main branch.
     */
    protected Map<String, Long> getIssuesPerTag(WsClient wsClient, String severity, String componentKey, String branch, String pullRequest) {
        Map<String, Long> tagIssues = new HashMap<>();
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.setComponentKeys(Collections.singletonList(componentKey));
        searchRequest.setSeverities(Collections.singletonList(severity));
        searchRequest.setFacets(Collections.singletonList("tags"));
        // Only unresolved issues are counted, so an issue marked resolved no longer affects a
        // tag's grade.
        searchRequest.setResolved("false");
        if (ParamUtils.hasValue(pullRequest)) {
            searchRequest.setPullRequest(pullRequest);
        } else if (ParamUtils.hasValue(branch)) {
            searchRequest.setBranch(branch);
        }

        Issues.SearchWsResponse searchWsResponse = wsClient.issues().search(searchRequest);
        List<Common.Facet> response = searchWsResponse.getFacets().getFacetsList();
        for (Common.Facet facet : response) {
            if ("tags".equals(facet.getProperty())) {
                List<Common.FacetValue> tagsWithCount = facet.getValuesList();
                for (Common.FacetValue t : tagsWithCount) {
                    String tag = t.getVal();
                    Long issuesNumber = t.getCount();
                    LOGGER.trace("Tag '{}' with {} issues", tag, issuesNumber);
                    tagIssues.put(tag, issuesNumber);
                }
            }
        }
        return tagIssues;
    }

    /**
     * Runs the five searches in order BLOCKER, CRITICAL, MAJOR, MINOR, INFO and stores each result
     * under its severity name. These exact keys are the ones renderRatingReportTemplate and
     * getTagRating look up.
     */
    private Map<String, Map<String, Long>> getIssuesPerTagAndSeverity(WsClient wsClient, String componentKey, String branch, String pullRequest) {
        Map<String, Map<String, Long>> result = new HashMap<>();

        Map<String, Long> blockerIssuesPerTags = getIssuesPerTag(wsClient, "BLOCKER", componentKey, branch, pullRequest);
        Map<String, Long> criticalIssuesPerTags = getIssuesPerTag(wsClient, "CRITICAL", componentKey, branch, pullRequest);
        Map<String, Long> majorIssuesPerTags = getIssuesPerTag(wsClient, "MAJOR", componentKey, branch, pullRequest);
        Map<String, Long> minorIssuesPerTags = getIssuesPerTag(wsClient, "MINOR", componentKey, branch, pullRequest);
        Map<String, Long> infoIssuesPerTags = getIssuesPerTag(wsClient, "INFO", componentKey, branch, pullRequest);

        LOGGER.debug("BLOCKER ISSUES PER TAG:");
        debugIssuesPerTag(blockerIssuesPerTags);

        LOGGER.debug("CRITICAL ISSUES PER TAG:");
        debugIssuesPerTag(criticalIssuesPerTags);

        LOGGER.debug("MAJOR ISSUES PER TAG:");
        debugIssuesPerTag(majorIssuesPerTags);

        LOGGER.debug("MINOR ISSUES PER TAG:");
        debugIssuesPerTag(minorIssuesPerTags);

        LOGGER.debug("INFO ISSUES PER TAG:");
        debugIssuesPerTag(infoIssuesPerTags);

        result.put("BLOCKER", blockerIssuesPerTags);
        result.put("CRITICAL", criticalIssuesPerTags);
        result.put("MAJOR", majorIssuesPerTags);
        result.put("MINOR", minorIssuesPerTags);
        result.put("INFO", infoIssuesPerTags);
        return result;
    }

    private void debugIssuesPerTag(Map<String, Long> issuesPerTag) {
        for (Map.Entry<String, Long> t : issuesPerTag.entrySet()) {
            LOGGER.debug("Tag: " + t.getKey() + " ... Issues: " + t.getValue());
        }
    }

    /**
     * Returns the project's issue tags, at most 100 because of the page size. An empty list makes
     * the caller render the measures-not-found page.
     */
    private List<String> getTags(WsClient wsClient, String projectKey) {
        LOGGER.debug("Searching for tags...");
        TagsRequest searchRequest = new TagsRequest();
        searchRequest.setProject(projectKey);
        searchRequest.setPs("100");
        Issues.TagsResponse tagsWS = wsClient.issues().tags(searchRequest);
        ProtocolStringList tags = tagsWS.getTagsList();
        LOGGER.debug("{} tags found: {}", tagsWS.getTagsCount(), tags);
        return tags;
    }

    /**
     * Maps a grade to a radar value where higher is better: E gives 1, D 2, C 3, B 4, and A or any
     * other string 5.
     */
    private Integer ratingToRadarValue(String rating) {
        if ("E".equals(rating)) {
            return 1;
        }
        if ("D".equals(rating)) {
            return 2;
        }
        if ("C".equals(rating)) {
            return 3;
        }
        if ("B".equals(rating)) {
            return 4;
        }
        return 5;
    }
}
