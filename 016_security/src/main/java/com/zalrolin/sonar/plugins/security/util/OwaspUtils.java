/*
 * Queries a SonarQube server through the web-service client to derive OWASP Top 10 figures for one
 * component: a letter rating, debt and issue totals, lines of code, and lists of OwaspIssue
 * records for vulnerabilities and security hotspots. Each query method builds its own request,
 * adds the branch only when one is given, and reads its answer from the response facets, totals or
 * paging data. Rule names, severities and tags come from SecurityUtils.getRule, called once per
 * facet value or per distinct rule key. Both hotspot lists are returned grouped by rule severity
 * from BLOCKER down to INFO. The only shared state is the constant category list and the
 * description pattern.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.sonar.plugins.security.model.OwaspIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Common.Facet;
import org.sonarqube.ws.Common.FacetValue;
import org.sonarqube.ws.Common.Metric;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues.SearchWsResponse;
import org.sonarqube.ws.Measures.ComponentWsResponse;
import org.sonarqube.ws.Measures.Measure;
import org.sonarqube.ws.Rules.Rule;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.hotspots.ShowRequest;
import org.sonarqube.ws.client.issues.IssuesService;
import org.sonarqube.ws.client.issues.SearchRequest;
import org.sonarqube.ws.client.measures.ComponentRequest;
import org.sonarqube.ws.client.measures.MeasuresService;

/**
 * Holds one shared instance behind a private constructor, but every query method is static and
 * needs no instance.
 */
public final class OwaspUtils {

    public static final OwaspUtils INSTANCE = new OwaspUtils();
    private static final Logger LOG = Loggers.get(OwaspUtils.class);
    /**
     * Lowercase keys used as owaspTop10 filter values. Their order from a1 to a10 sets the query
     * order, and so the order of merged category lists in getOwaspVulnerabilities.
     */
    public static final List<String> OWASP_TOP_10 = Arrays.asList("a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9", "a10");
    /**
     * \\w+ takes the whole token after the capital A, so "Category A10" matches as A10 and not as
     * A1 followed by a 0.
     */
    private static final Pattern OWASP_CATEGORY_PATTERN = Pattern.compile("(OWASP Top 10 2017 Category A)\\w+");

    private OwaspUtils() {

    }

    /**
     * An instance method, so it can only be called on an existing instance; it returns the shared
     * INSTANCE.
     */
    public OwaspUtils getInstance() {
        return INSTANCE;
    }
    
    /**
     * Makes one issues search over unresolved bugs, vulnerabilities and code smells in any OWASP
     * Top 10 category, and maps the most severe severity present to a letter from A (none) to E
     * (blocker).
     */
    public static String computeOwaspRating(WsClient client, String componentKey, String branch) {
        Map<String, Long> counts = new HashMap<>();
        SearchRequest request = new SearchRequest();
        request.setComponentKeys(Arrays.asList(componentKey));
        request.setTypes(Arrays.asList(
                Common.RuleType.BUG.name(), 
                Common.RuleType.VULNERABILITY.name(), 
                Common.RuleType.CODE_SMELL.name()
        ));
        // Only the severities facet is requested, because the rating needs the count per severity
        // and not the issues themselves.
        request.setFacets(Arrays.asList("severities"));
        // Filters on the server's OWASP Top 10 classification, whereas the debt and total methods
        // below filter on owasp-aN tags.
        request.setOwaspTop10(OWASP_TOP_10);
        // "false" keeps only open issues, so resolved findings do not lower the rating.
        request.setResolved("false");

        // A null or empty branch leaves the branch parameter unset, so the request is not scoped
        // to any named branch.
        if (null != branch && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        IssuesService service = client.issues();
        SearchWsResponse response = service.search(request);
        List<Facet> facets = response.getFacets().getFacetsList();
        for (Facet facet : facets) {
            if ("severities".equals(facet.getProperty())) {
                for (FacetValue value : facet.getValuesList()) {
                    String val = value.getVal();
                    Long count = value.getCount();
                    LOG.debug("{} issues found: {}", val, count);
                    // If one severity value appears more than once across facets, the first count
                    // is kept.
                    counts.putIfAbsent(val, count);
                }
            }
        }
        
        // Severities that are absent from the facet count as 0, and INFO is never read, so a
        // component with only INFO issues rates "A". Example: BLOCKER 0, CRITICAL 2, MAJOR 5 gives
        // "D".
        Long blocker = counts.getOrDefault("BLOCKER", 0L);
        Long critical = counts.getOrDefault("CRITICAL", 0L);
        Long major = counts.getOrDefault("MAJOR", 0L);
        Long minor = counts.getOrDefault("MINOR", 0L);
        
        // Rating is given by the most severe open OWASP issue
        if (blocker > 0) {
            return "E";
        } else if (critical > 0) {
            return "D";
        } else if (major > 0) {
            return "C";
        } else if (minor > 0) {
            return "B";
        } else {
            return "A";
        }
    }
    
    /**
     * Returns the debt total the server reports for unresolved bugs, vulnerabilities and code
     * smells tagged owasp-a1 to owasp-a10.
     */
    public static Long computeTotalOwaspDebt(WsClient client, String componentKey, String branch) {
        SearchRequest request = new SearchRequest();
        request.setComponentKeys(Arrays.asList(componentKey));
        request.setTypes(Arrays.asList(
                Common.RuleType.BUG.name(), 
                Common.RuleType.VULNERABILITY.name(), 
                Common.RuleType.CODE_SMELL.name()
        ));
        // The tag filter is a single list element that holds all ten tags as one comma-separated
        // string.
        request.setTags(Arrays.asList("owasp-a1,owasp-a2,owasp-a3,owasp-a4,owasp-a5,owasp-a6,owasp-a7,owasp-a8,owasp-a9,owasp-a10"));
        request.setResolved("false");

        if (null != branch && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        IssuesService service = client.issues();        
        SearchWsResponse response = service.search(request);
        
        // The debt total is reported for the whole match set, so no paging over the issues is
        // needed.
        return response.getDebtTotal();
    }
    
    /**
     * Same tag-filtered search as the debt method, but it returns the number of matching
     * unresolved issues.
     */
    public static Long computeTotalOwaspIssues(WsClient client, String componentKey, String branch) {
        SearchRequest request = new SearchRequest();
        request.setComponentKeys(Arrays.asList(componentKey));
        request.setTypes(Arrays.asList(
                Common.RuleType.BUG.name(), 
                Common.RuleType.VULNERABILITY.name(), 
                Common.RuleType.CODE_SMELL.name()
        ));
        request.setTags(Arrays.asList("owasp-a1,owasp-a2,owasp-a3,owasp-a4,owasp-a5,owasp-a6,owasp-a7,owasp-a8,owasp-a9,owasp-a10"));
        request.setResolved("false");

        if (null != branch && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        IssuesService service = client.issues();
        SearchWsResponse response = service.search(request);
        
        // The total counts every match on the server, not only the issues returned in this
        // response page.
        return response.getTotal();
    }
    
    /**
     * Overload of the OWASP issue total, restricted to one severity such as "MAJOR".
     */
    public static Long computeTotalOwaspIssues(WsClient client, String componentKey, String branch, String severity) {
        SearchRequest request = new SearchRequest();
        request.setComponentKeys(Arrays.asList(componentKey));
        request.setTypes(Arrays.asList(
                Common.RuleType.BUG.name(), 
                Common.RuleType.VULNERABILITY.name(), 
                Common.RuleType.CODE_SMELL.name()
        ));
        // The severity is passed exactly as given, as a one-element list.
        request.setSeverities(Arrays.asList(severity));
        request.setTags(Arrays.asList("owasp-a1,owasp-a2,owasp-a3,owasp-a4,owasp-a5,owasp-a6,owasp-a7,owasp-a8,owasp-a9,owasp-a10"));
        request.setResolved("false");

        if (null != branch && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        IssuesService service = client.issues();        
        SearchWsResponse response = service.search(request);
        
        return response.getTotal();
    }
    
    /**
     * Same search as the OWASP totals but with no tag or category filter, so it counts every
     * unresolved bug, vulnerability and code smell of the component.
     */
    public static Long computeTotalIssues(WsClient client, String componentKey, String branch) {
        SearchRequest request = new SearchRequest();
        request.setComponentKeys(Arrays.asList(componentKey));
        request.setTypes(Arrays.asList(
                Common.RuleType.BUG.name(), 
                Common.RuleType.VULNERABILITY.name(), 
                Common.RuleType.CODE_SMELL.name()
        ));
        request.setResolved("false");

        if (null != branch && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        IssuesService service = client.issues();
        SearchWsResponse response = service.search(request);
        
        return response.getTotal();
    }
    
    /**
     * Reads the ncloc measure of a component through the measures API. It returns 0 when the
     * response carries no metrics.
     */
    public static Long getNcloc(String component, Locale locale, WsClient client, String branch) {
        long ncloc = 0L;
        locale = null == locale ? Locale.getDefault() : locale;
        
        LOG.trace("Getting measures for {}", component);

        MeasuresService service = client.measures();
        ComponentRequest request = new ComponentRequest();
        request.setComponent(component);
        // Only ncloc is requested, so the measures loop below sees at most that one metric. The
        // "metrics" additional field is what makes hasMetrics true.
        request.setMetricKeys(Arrays.asList("ncloc"));
        request.setAdditionalFields(Arrays.asList("metrics", "periods"));
        
        if (null != branch && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        ComponentWsResponse response = service.component(request);
        
        LOG.trace("Response has component: {}", response.hasComponent());
        LOG.trace("Response has metrics:   {}", response.hasMetrics());
        LOG.trace("Response has periods:   {}", response.hasPeriods());

        // Measures
        if (response.hasMetrics()) {
            // Metric definitions are indexed by key so that each measure can be paired with its
            // metric type in the trace message.
            List<Metric> metricsList = response.getMetrics().getMetricsList();
            Map<String, Metric> metricsByKey = new HashMap<>();
            for (Metric metric : metricsList) {
                metricsByKey.put(metric.getKey(), metric);
            }
            // Each measure overwrites ncloc. Because only ncloc was requested, the value left at
            // the end is the ncloc value.
            for (Measure measure : response.getComponent().getMeasuresList()) {
                Metric metric = metricsByKey.get(measure.getMetric());
                String value = measure.getValue();
                LOG.trace("Measure " + measure.getMetric() + " (type " + metric.getType() + ") = " + value);
                // A null or empty value parses as 0, and "1234" gives 1234. A value that is not a
                // plain integer makes Long.parseLong throw NumberFormatException, which this
                // method does not catch.
                value = null == value || "".equals(value) ? "0" : value;
                ncloc = Long.parseLong(value);
            }
        }
        
        return ncloc;
    }
    
    /**
     * Collects OWASP issues of one severity for all ten categories and merges them into one record
     * per rule key, with the categories of every occurrence combined.
     */
    public static List<OwaspIssue> getOwaspVulnerabilities(String componentKey, String severity, WsClient client, String branch) {
        List<OwaspIssue> issues = new ArrayList<>();
        LOG.debug("Retrieving issues for OWASP Top 10 and severity: {}", severity);
        for (String owaspCategory : OWASP_TOP_10) {
            LOG.trace("Retrieving issues for OWASP Top 10 {} and severity: {}", owaspCategory, severity);
            // Runs one search per category, which is ten searches plus one rule lookup per facet
            // value in each.
            issues.addAll(getOwaspVulnerabilities(componentKey, severity, client, branch, owaspCategory));
            LOG.trace("    Total OWASP Top 10 category issues: {}", issues.size());
        }
        LOG.debug("Total OWASP Top 10 issues: {}", issues.size());
        
        // Keeps the first record for each rule key, in category order, with a linear scan per
        // record. This is quadratic in the number of records.
        List<OwaspIssue> uniqueIssues = new ArrayList<>();
        
        for (OwaspIssue owaspIssue: issues) {
            boolean found = false;
            for (OwaspIssue owaspIssue2: uniqueIssues) {
                if (owaspIssue.getRuleKey().equals(owaspIssue2.getRuleKey())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                uniqueIssues.add(owaspIssue);
            }
        }
        
        // Collects the categories of every record with the same rule key. Example: a rule found
        // under a3 and a7 ends up with [A3, A7].
        for (OwaspIssue owaspIssue: uniqueIssues) {
            String ruleKey = owaspIssue.getRuleKey();
            List<String> categories = new ArrayList<>();
            for (OwaspIssue owaspIssue2: issues) {
                if (ruleKey.equals(owaspIssue2.getRuleKey())) {
                    categories.addAll(owaspIssue2.getCategories());
                }
            }
            // The merged list replaces the first record's categories. Its count stays the one from
            // the first category in which the rule was found.
            owaspIssue.setCategories(categories);
            LOG.debug("OWASP vulnerability {} assigned to categories: {}", ruleKey, categories);
        }
        
        return uniqueIssues;
    }
    
    /**
     * Searches unresolved issues of one severity in a single OWASP category and turns each value
     * of the rules facet into an OwaspIssue.
     */
    public static List<OwaspIssue> getOwaspVulnerabilities(String componentKey, String severity, WsClient client, String branch, String owaspCategory) {
        List<OwaspIssue> issues = new ArrayList<>();
        SearchRequest request = new SearchRequest();
        request.setComponentKeys(Arrays.asList(componentKey));
        request.setSeverities(Arrays.asList(severity));
        request.setTypes(Arrays.asList(
                Common.RuleType.BUG.name(), 
                Common.RuleType.VULNERABILITY.name(), 
                Common.RuleType.CODE_SMELL.name()
        ));
        // The rules facet yields one value per rule key with its number of matching issues, and
        // that value becomes the record's count.
        request.setFacets(Arrays.asList("rules"));
        request.setOwaspTop10(Arrays.asList(owaspCategory));
        request.setResolved("false");

        if (null != branch && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        IssuesService service = client.issues();
        SearchWsResponse response = service.search(request);
        List<Facet> facets = response.getFacets().getFacetsList();
        for (Facet facet : facets) {
            if ("rules".equals(facet.getProperty())) {
                for (FacetValue value : facet.getValuesList()) {
                    String ruleKey = value.getVal();
                    Long count = value.getCount();
                    LOG.debug("Rule key:       {}", ruleKey);
                    LOG.debug("Rule count:     {}", count);
                    
                    OwaspIssue owaspIssue = new OwaspIssue();
                    owaspIssue.setRuleKey(ruleKey);
                    owaspIssue.setCount(count);
                    
                    // One rule lookup per facet value. These lookups are not cached across the ten
                    // category calls.
                    Rule rule = SecurityUtils.getRule(ruleKey, client);
                    if (rule != null) {
                        owaspIssue.setRuleName(rule.getName());
                        // The severity recorded is the requested filter value, not the rule's
                        // default severity.
                        owaspIssue.setSeverity(severity);
                        LOG.debug("Rule name:      {}", owaspIssue.getRuleName());
                        LOG.debug("Rule severity:  {}", owaspIssue.getSeverity());
                    } else {
                        // "-" marks a rule that could not be loaded, and the record is still
                        // returned.
                        owaspIssue.setRuleName("-");
                        owaspIssue.setSeverity("-");
                    }
                    
                    List<String> categories = new ArrayList<>();
                    // "a3" becomes "A3", matching the uppercase form used by the hotspot methods.
                    categories.add(owaspCategory.toUpperCase());
                    LOG.debug("OWASP Rule categories: {}", categories.toString());
                    owaspIssue.setCategories(categories);
                    
                    issues.add(owaspIssue);
                }
            }
        }
        return issues;
    }

    /**
     * Finds unresolved security hotspots tagged owasp-a1 to owasp-a10 through the issues search.
     * It builds one record per rule from the rules facet, with the severity and categories taken
     * from the rule, and returns the records grouped by severity.
     */
    public static List<OwaspIssue> getOwaspHotspots(String componentKey, WsClient client, String branch) {
        LOG.debug("Retrieving OWASP hotspots...");
        List<OwaspIssue> issues = new ArrayList<>();
        
        // Group by severity
        List<OwaspIssue> blocker = new ArrayList<>();
        List<OwaspIssue> critical = new ArrayList<>();
        List<OwaspIssue> major = new ArrayList<>();
        List<OwaspIssue> minor = new ArrayList<>();
        List<OwaspIssue> info = new ArrayList<>();
        
        SearchRequest request = new SearchRequest();
        request.setComponentKeys(Arrays.asList(componentKey));
        // Hotspots are requested here as an issue type of the issues API, unlike
        // getOwaspHotspotsForLatestVersion, which uses the hotspots API.
        request.setTypes(Arrays.asList(
                "SECURITY_HOTSPOT"
        ));
        request.setFacets(Arrays.asList("rules"));
        request.setTags(Arrays.asList("owasp-a1,owasp-a2,owasp-a3,owasp-a4,owasp-a5,owasp-a6,owasp-a7,owasp-a8,owasp-a9,owasp-a10"));
        request.setResolved("false");
        if (null != branch && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        IssuesService service = client.issues();
        SearchWsResponse response = service.search(request);
        List<Facet> facets = response.getFacets().getFacetsList();
        for (Facet facet : facets) {
            if ("rules".equals(facet.getProperty())) {
                for (FacetValue value : facet.getValuesList()) {
                    String ruleKey = value.getVal();
                    Long count = value.getCount();
                    LOG.debug("Hotspot key:       {}", ruleKey);
                    LOG.debug("Hotspot count:     {}", count);
                    
                    OwaspIssue owaspIssue = new OwaspIssue();
                    owaspIssue.setRuleKey(ruleKey);
                    owaspIssue.setCount(count);
                    
                    Rule rule = SecurityUtils.getRule(ruleKey, client);
                    if (rule != null) {
                        owaspIssue.setRuleName(rule.getName());
                        // The severity is the rule's own severity, because hotspots are not
                        // filtered by severity here.
                        owaspIssue.setSeverity(rule.getSeverity());
                    } else {
                        owaspIssue.setRuleName("-");
                        owaspIssue.setSeverity("-");
                    }
                    LOG.debug("Hotspot name:      {}", owaspIssue.getRuleName());
                    LOG.debug("Hotspot severity:  {}", owaspIssue.getSeverity());
                              
                    List<String> categories = new ArrayList<>();
                    if (rule != null) {
                        for (String tag : rule.getTags().getTagsList()) {
                            if (tag.contains("owasp-a")) {
                                // substring(6) drops "owasp-", so "owasp-a7" becomes "a7" and then
                                // "A7". No duplicate check is made, so a category found in both
                                // tags and system tags is added twice.
                                categories.add(tag.substring(6, tag.length()).toUpperCase());
                            }
                        }
                        for (String tag : rule.getSysTags().getSysTagsList()) {
                            if (tag.contains("owasp-a")) {
                                categories.add(tag.substring(6, tag.length()).toUpperCase());
                            }
                        }
                    }
                    LOG.debug("Hotspot categories: {}", categories.toString());
                    owaspIssue.setCategories(categories);
                    
                    // Records whose rule is missing, or whose severity is none of the five listed,
                    // go into no group and so are left out of the result.
                    if (rule != null) {
                        switch (rule.getSeverity()) {
                            case "BLOCKER":
                                blocker.add(owaspIssue);
                                break;
                            case "CRITICAL":
                                critical.add(owaspIssue);
                                break;
                            case "MAJOR":
                                major.add(owaspIssue);
                                break;
                            case "MINOR":
                                minor.add(owaspIssue);
                                break;
                            case "INFO":
                                info.add(owaspIssue);
                                break;
                            default:
                                LOG.warn("Rule {} with unknown severity", rule.getKey());
                                break;
                        }
                    }
                }
            }
        }
        
        // Concatenation fixes the output order from BLOCKER to INFO. Within a group, records keep
        // the facet order.
        issues.addAll(blocker);
        issues.addAll(critical);
        issues.addAll(major);
        issues.addAll(minor);
        issues.addAll(info);
        
        LOG.debug("Hotspots retrieved.");
        return issues;
    }
    
    /**
     * Lists every TO_REVIEW hotspot of a project page by page, resolves each one to its rule with
     * a show call, and counts hotspots per rule. It then builds one record per rule with the
     * hotspot keys and with categories taken from the rule description, tags and system tags, and
     * returns the records grouped by severity.
     */
    public static List<OwaspIssue> getOwaspHotspotsForLatestVersion(String projectKey, WsClient client, String branch) {
        LOG.debug("Retrieving OWASP hotspots for latest version...");
        Map<String, Long> hotspotsCount = new HashMap<>();
        Map<String, Rule> rules = new HashMap<>();
        Map<String, List<String>> hotspotIds = new HashMap<>();
        List<OwaspIssue> issues = new ArrayList<>();
        
        // Group by severity
        List<OwaspIssue> blocker = new ArrayList<>();
        List<OwaspIssue> critical = new ArrayList<>();
        List<OwaspIssue> major = new ArrayList<>();
        List<OwaspIssue> minor = new ArrayList<>();
        List<OwaspIssue> info = new ArrayList<>();
        
        org.sonarqube.ws.client.hotspots.SearchRequest request = new org.sonarqube.ws.client.hotspots.SearchRequest();
        // The page size of 500 must match the divisor used for the page count below.
        request.setPs("500");
        request.setProjectKey(projectKey);
        // Only hotspots still awaiting review are fetched.
        request.setStatus("TO_REVIEW");
        
        if (null != branch && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        
        Hotspots.SearchWsResponse response = client.hotspots().search(request);
        List<Hotspots.SearchWsResponse.Hotspot> results = new ArrayList<>();
        results.addAll(response.getHotspotsList());
        
        if (response.hasPaging()) {
            Integer total = response.getPaging().getTotal();
            LOG.debug("Total hotspots found: {}", total);
            LOG.debug("Page size:            500");
            // Example: a total of 1201 gives ceil(2.402) = 3 pages, so pages 2 and 3 are requested
            // after the first. A total of 0 or 500 gives at most 1 page, so the loop does not run.
            Double totalPages = Math.ceil(total/500.0);
            LOG.debug("Total pages:          {}", totalPages);
            
            for (int i = 2; i <= totalPages; i++) {
                LOG.debug("Requesting page {} of {}", i, totalPages);
                
                org.sonarqube.ws.client.hotspots.SearchRequest pageRequest = new org.sonarqube.ws.client.hotspots.SearchRequest();
                pageRequest.setPs("500");
                pageRequest.setProjectKey(projectKey);
                pageRequest.setStatus("TO_REVIEW");
                // Each page request repeats the filters of the first request and adds only the
                // page number.
                pageRequest.setP(Integer.toString(i));
                
                if (null != branch && !branch.isEmpty()) {
                    pageRequest.setBranch(branch);
                }
                
                Hotspots.SearchWsResponse pageResponse = client.hotspots().search(pageRequest);
                results.addAll(pageResponse.getHotspotsList());
            }
        }
        
        for (Hotspots.SearchWsResponse.Hotspot hotspot: results) {
            String hotspotKey = hotspot.getKey();
            
            ShowRequest showRequest = new ShowRequest();
            showRequest.setHotspot(hotspotKey);
            
            // One show call per hotspot is needed because only the show response is read for the
            // rule key.
            Hotspots.ShowWsResponse showResponse = client.hotspots().show(showRequest);
            String ruleKey = showResponse.getRule().getKey();
            
            // The count is computed before the rule check but only stored afterwards, so hotspots
            // of rules that cannot be loaded are not counted.
            Long count = hotspotsCount.getOrDefault(ruleKey, 0L) + 1;
            Rule rule = rules.get(ruleKey);
            
            // Rule lookups are cached per rule key, so each rule is fetched at most once. A null
            // result is stored as well, and the hotspot is then skipped.
            if (rule == null) {
                rule = SecurityUtils.getRule(ruleKey, client);
                rules.put(ruleKey, rule);
            }
            if (rule == null) {
                LOG.warn("Rule {} could not be loaded, hotspot {} skipped", ruleKey, hotspotKey);
                continue;
            }
            
            // The list of hotspot keys per rule is created on first use and put back after each
            // addition.
            List<String> hotspots = hotspotIds.getOrDefault(ruleKey, new ArrayList<>());
            hotspots.add(hotspotKey);
            hotspotIds.put(ruleKey, hotspots);
            
            hotspotsCount.put(ruleKey, count);
        }
        
        // Keys enter hotspotsCount only after their rule loaded, so rules.get is non-null here.
        // HashMap iteration order is unspecified, so the order within a severity group can vary
        // between runs.
        for (String ruleKey: hotspotsCount.keySet()) {
            Long count = hotspotsCount.get(ruleKey);
            Rule rule = rules.get(ruleKey);
            OwaspIssue owaspIssue = new OwaspIssue();
            owaspIssue.setRuleKey(ruleKey);
            owaspIssue.setCount(count);
            owaspIssue.setRuleName(rule.getName());
            owaspIssue.setSeverity(rule.getSeverity());
            // The hotspot keys of the rule are stored as one comma-separated string, in the order
            // the hotspots were fetched.
            owaspIssue.setHotspotsIds(String.join(",", hotspotIds.get(ruleKey)));
            
            List<String> categories = new ArrayList<>();
            
            // OWASP Category from description
            String description = rule.getHtmlDesc();
            // The description categories come first, so they lead the list ahead of those from
            // tags.
            Matcher matcher = OWASP_CATEGORY_PATTERN.matcher(description);
            LOG.debug("Looking for owasp categories in description:");
            while(matcher.find()) {
                String foundCategory = matcher.group();
                LOG.debug("Found: {}", foundCategory);
                
                // Category description is: OWASP Top 10 2017 Category AX
                // The prefix up to and including "A" is 28 characters long,
                // so substring(28) keeps X and the category becomes AX
                String category = "A" + foundCategory.substring(28);
                
                // The contains check keeps each category once even when the description names it
                // several times.
                if (!categories.contains(category)) {
                    LOG.debug("Category {} added!", category);
                    categories.add(category);
                }
            }
            
            // OWASP categories from rule tags
            for (String tag : rule.getTags().getTagsList()) {
                if (tag.contains("owasp-a")) {
                    // "owasp-a3" becomes "A3" and is skipped if the description already supplied
                    // A3.
                    String categoryTag = tag.substring(6).toUpperCase();
                    if (!categories.contains(categoryTag)) {
                        categories.add(categoryTag);
                    }
                }
            }
            
            // OWASP categories from rule system tags
            for (String tag : rule.getSysTags().getSysTagsList()) {
                if (tag.contains("owasp-a")) {
                    String categoryTag = tag.substring(6).toUpperCase();
                    if (!categories.contains(categoryTag)) {
                        categories.add(categoryTag);
                    }
                }
            }
            
            LOG.debug("OWASP Hotspot categories: {}", categories.toString());
            owaspIssue.setCategories(categories);
            
            // Unlike getOwaspHotspots, any severity other than the four named, INFO included,
            // falls into the info group instead of being dropped.
            switch (rule.getSeverity()) {
                case "BLOCKER":
                    blocker.add(owaspIssue);
                    break;
                case "CRITICAL":
                    critical.add(owaspIssue);
                    break;
                case "MAJOR":
                    major.add(owaspIssue);
                    break;
                case "MINOR":
                    minor.add(owaspIssue);
                    break;
                default:
                    info.add(owaspIssue);
                    break;
            }
        }
        
        // The output order runs from BLOCKER to INFO, as in getOwaspHotspots.
        issues.addAll(blocker);
        issues.addAll(critical);
        issues.addAll(major);
        issues.addAll(minor);
        issues.addAll(info);
        
        LOG.debug("Hotspots retrieved.");
        return issues;
    }
}
