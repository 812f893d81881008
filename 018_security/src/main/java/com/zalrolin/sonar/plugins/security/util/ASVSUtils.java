/*
 * Static helpers for ASVS reports in a SonarQube plugin. They turn Markdown-style links in
 * requirement descriptions into HTML anchors or plain text, work out which ASVS CWE codes have
 * matching rules on a server, and build a doughnut chart of requirement ratings. CWE results are
 * stored as comma-joined strings in the shared ZalrolinCacheManager instance, so after the first
 * call each lookup returns the cached value without recomputing. getNotSupportedCweCodes relies on
 * getAllCweCodesWithoutDuplicates and getSupportedCweCodes, and the latter also caches the matched
 * rules per CWE as a side effect.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.extensions.asvs.managers.ASVSManager;
import com.zalrolin.sonar.plugins.security.cache.ZalrolinCacheManager;
import com.zalrolin.sonar.plugins.security.model.ASVSSection;
import com.zalrolin.sonar.plugins.security.model.ZalrolinChart;
import com.zalrolin.sonar.plugins.security.model.ZalrolinChartData;
import com.zalrolin.sonar.plugins.security.model.ZalrolinChartDataset;
import com.zalrolin.sonar.plugins.security.model.ZalrolinChartLegend;
import com.zalrolin.sonar.plugins.security.model.ZalrolinChartOptions;
import com.zalrolin.sonar.plugins.security.model.ZalrolinChartPlugin;
import com.zalrolin.sonar.plugins.security.model.ZalrolinChartType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.rules.SearchRequest;

public class ASVSUtils {
    /**
     * Matches [text](target). Group 1 is the text, group 2 the parenthesised target and group 3
     * the bare target. The text may not contain an opening bracket, and the lazy group 3 stops at
     * the first closing parenthesis.
     */
    public static final String LINK_REGEX = "\\[([^\\[]+)](\\((.*?)\\))";
    private static final Logger LOG = Loggers.get(ASVSUtils.class);
    /**
     * Segment colours for ratings A to E. They are added to the chart in that order, so each one
     * lines up with its count and label.
     */
    public static final String RATING_A_BACKGROUND_COLOR = "#00aa00";
    public static final String RATING_B_BACKGROUND_COLOR = "#b0d513";
    public static final String RATING_C_BACKGROUND_COLOR = "#eabe06";
    public static final String RATING_D_BACKGROUND_COLOR = "#ed7d20";
    public static final String RATING_E_BACKGROUND_COLOR = "#d4333f";

    /**
     * Holds only static members, so no instances are created.
     */
    private ASVSUtils() {
    }

    /**
     * Returns plain text when removeLink is true and HTML anchors otherwise. Either way the input
     * comes back unchanged if it holds no link.
     */
    public static String parseASVSRequirementDescription(String asvsDescription, boolean removeLink) {
        if (removeLink) {
            return getASVSRequirementDescriptionWithoutLink(asvsDescription);
        } else {
            return getASVSRequirementWithHtmlLink(asvsDescription);
        }
    }

    private static String getASVSRequirementWithHtmlLink(String asvsDescription) {
        String description = asvsDescription;
        try {
            String htmlFormat = "<a href='%s' target='_blank'>%s</a>";
            Pattern linkPattern = Pattern.compile(LINK_REGEX);
            // The matcher scans the original text even as description is reassigned.
            // String.replace swaps every copy of the matched link, so a repeated link is fully
            // replaced on its first match. For example, "See [Docs](u)" becomes "See <a href='u'
            // target='_blank'>Docs</a>".
            Matcher matcher = linkPattern.matcher(description);
            while (matcher.find()) {
                if (matcher.groupCount() == 3) {
                    description = description.replace(matcher.group(), String.format(htmlFormat, matcher.group(3), matcher.group(1)));
                }
            }
        } catch (Exception e) {
            // A null description makes Pattern.matcher throw NullPointerException, which is caught
            // here, so the method logs the error and returns null.
            LOG.error("Error parsing ASVS Requirement description ({}), reason: {}", asvsDescription, e.getMessage());
            LOG.debug("Error parsing ASVS Requirement description ({})", asvsDescription, e);
        }
        return description;
    }

    public static String getASVSRequirementDescriptionWithoutLink(String asvsDescription) {
        String description = asvsDescription;
        try {
            Pattern linkPattern = Pattern.compile(LINK_REGEX);
            Matcher matcher = linkPattern.matcher(description);
            while (matcher.find()) {
                if (matcher.groupCount() == 3) {
                    // Keeps only the link text, so "See [Docs](u)" becomes "See Docs".
                    description = description.replace(matcher.group(), matcher.group(1));
                }
            }
        } catch (Exception e) {
            LOG.error("Error getting ASVS Requirement description without link ({}), reason: {}", asvsDescription, e.getMessage());
            LOG.debug("Error getting ASVS Requirement description without link ({})", asvsDescription, e);
        }
        return description;
    }

    public static String getAllCweCodesWithoutDuplicates() {
        // The result is computed once and then served from the cache under this key for all later
        // calls.
        if (ZalrolinCacheManager.getCacheInstance().containsProperty("ALL_CWE_WITHOUT_DUPLICATES")) {
            return ZalrolinCacheManager.getCacheInstance().get("ALL_CWE_WITHOUT_DUPLICATES").toString();
        }
        List<String> cwes = new ArrayList<>();
        ASVSManager.getAllCweCodes().forEach(cweId -> cwes.add(cweId.toString()));
        // distinct keeps the first occurrence of each code, in its original order.
        List<String> cwesWithotuDuplicates = cwes.stream().distinct().collect(Collectors.toList());
        ZalrolinCacheManager.getCacheInstance().add("ALL_CWE_WITHOUT_DUPLICATES", String.join(",", cwesWithotuDuplicates));
        return String.join(",", cwesWithotuDuplicates);
    }

    /**
     * Recoge los cwe codes de ASVS para los que no existen reglas en las distintas instalaciones
     */
    public static String getNotSupportedCweCodes(WsClient wsClient) {
        // The first result is cached under this key and reused by every later call.
        if (ZalrolinCacheManager.getCacheInstance().containsProperty("ASVS_CWE_NOT_SUPPORTED")) {
            return ZalrolinCacheManager.getCacheInstance().get("ASVS_CWE_NOT_SUPPORTED").toString();
        }
        String allCWECodesWithoutDuplicated = getAllCweCodesWithoutDuplicates();
        //Creamos un string con los soportados
        String supportedCweCodes = getSupportedCweCodes(wsClient);
        //Obtenemos la lista de los que no están soportados restando
        List<String> allCWECodesWithoutDuplicatedList = new ArrayList<>(Arrays.asList(allCWECodesWithoutDuplicated.split(",")));
        List<String> supportedCWECodesList = new ArrayList<>(Arrays.asList(supportedCweCodes.split(",")));
        allCWECodesWithoutDuplicatedList.removeAll(supportedCWECodesList);
        ZalrolinCacheManager.getCacheInstance().add("ASVS_CWE_NOT_SUPPORTED", String.join(",", allCWECodesWithoutDuplicatedList));
        return String.join(",", allCWECodesWithoutDuplicatedList);
    }

    public static String getSupportedCweCodes(WsClient wsClient) {
        if (ZalrolinCacheManager.getCacheInstance().containsProperty("ASVS_CWE_SUPPORTED")) {
            return ZalrolinCacheManager.getCacheInstance().get("ASVS_CWE_SUPPORTED").toString();
        }
        //Creamos un string con los soportados
        List<String> supportedCWECodesList = new ArrayList<>();
        String allCWECodesWithoutDuplicated = getAllCweCodesWithoutDuplicates();
        List<String> allCWECodesWithoutDuplicatedList = new ArrayList<>(Arrays.asList(allCWECodesWithoutDuplicated.split(",")));
        Map<String, List<Rules.Rule>> sonarQubeRulesMap = new HashMap<>();
        // Issues one rule search per CWE code, so the first uncached call makes as many server
        // requests as there are distinct codes.
        allCWECodesWithoutDuplicatedList.forEach(cwe -> {
            SearchRequest searchRequest = new SearchRequest();
            searchRequest.setCwe(Collections.singletonList(cwe));
            Rules.SearchResponse searchResponse = wsClient.rules().search(searchRequest);
            if (!searchResponse.getRulesList().isEmpty()) {
                List<Rules.Rule> rulesList = new ArrayList<>();
                List<String> ruleKeys = new ArrayList<>();
                supportedCWECodesList.add(cwe);
                searchResponse.getRulesList().forEach(rule -> {
                    // Rules are de-duplicated by key within each CWE's results, keeping the first
                    // rule seen for each key.
                    if (!ruleKeys.contains(rule.getKey())) {
                        ruleKeys.add(rule.getKey());
                        rulesList.add(rule);
                    }
                });
                sonarQubeRulesMap.put(cwe, rulesList);
            }
        });
        // As a side effect, the per-CWE rule lists are cached alongside the code string. They
        // cover only CWEs that matched at least one rule.
        ZalrolinCacheManager.getCacheInstance().add("ASVS_SONARQUBE_RULES", sonarQubeRulesMap);
        ZalrolinCacheManager.getCacheInstance().add("ASVS_CWE_SUPPORTED", String.join(",", supportedCWECodesList));
        return String.join(",", supportedCWECodesList);
    }

    /**
     * Counts requirements per rating across all sections and returns a doughnut chart with one
     * segment for each rating, A to E. aRating is both input and output: the caller sees its value
     * raised by the number of A or unrecognised ratings.
     */
    public static ZalrolinChart createRequirementDoughnutChart(List<ASVSSection> asvsSectionList, AtomicInteger aRating, Locale locale) {
        AtomicInteger bRating = new AtomicInteger();
        AtomicInteger cRating = new AtomicInteger();
        AtomicInteger dRating = new AtomicInteger();
        AtomicInteger eRating = new AtomicInteger();
        asvsSectionList.forEach(asvsSection -> asvsSection.getAsvsRequirementList()
                .forEach(asvsRequirement -> {
                    // Any rating other than B to E, including "A" and unrecognised values, goes to
                    // the caller's aRating counter, which is added to rather than reset.
                    // A null rating throws NullPointerException from the string switch.
                    switch (asvsRequirement.getRating()) {
                        case "B":
                            bRating.getAndIncrement();
                            break;
                        case "C":
                            cRating.getAndIncrement();
                            break;
                        case "D":
                            dRating.getAndIncrement();
                            break;
                        case "E":
                            eRating.getAndIncrement();
                            break;
                        default:
                            aRating.getAndIncrement();
                    }
                }));

        ZalrolinChart ratingChart = new ZalrolinChart();
        ratingChart.setType(ZalrolinChartType.DOUGHNUT);
        List<ZalrolinChartDataset> datasets = new ArrayList<>();
        List<Integer> data = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        List<String> backgroundColor = new ArrayList<>();

        // Loads localized labels for the given locale using the fallback control from
        // TemplateUtils. getString throws MissingResourceException if a rating label key is
        // absent.
        ResourceBundle bundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity", locale, TemplateUtils.ENGLISH_FALLBACK);

        // data, labels and backgroundColor are filled in the same A-to-E order, so index i in each
        // list describes the same segment. For example, ratings A, B, B, Z with aRating starting
        // at 0 give data [2, 2, 0, 0, 0].
        data.add(aRating.intValue());
        labels.add(bundle.getString(ParamUtils.getRequirementRatingLabel("A")));
        backgroundColor.add(RATING_A_BACKGROUND_COLOR);

        data.add(bRating.intValue());
        labels.add(bundle.getString(ParamUtils.getRequirementRatingLabel("B")));
        backgroundColor.add(RATING_B_BACKGROUND_COLOR);

        data.add(cRating.intValue());
        labels.add(bundle.getString(ParamUtils.getRequirementRatingLabel("C")));
        backgroundColor.add(RATING_C_BACKGROUND_COLOR);

        data.add(dRating.intValue());
        labels.add(bundle.getString(ParamUtils.getRequirementRatingLabel("D")));
        backgroundColor.add(RATING_D_BACKGROUND_COLOR);

        data.add(eRating.intValue());
        labels.add(bundle.getString(ParamUtils.getRequirementRatingLabel("E")));
        backgroundColor.add(RATING_E_BACKGROUND_COLOR);


        // A single dataset holds all five counts and their colours, while the labels sit on the
        // chart data rather than on the dataset.
        ZalrolinChartDataset dataset = new ZalrolinChartDataset();
        dataset.setData(data);
        dataset.setBackgroundColor(backgroundColor);
        datasets.add(dataset);

        ZalrolinChartData dataChart = new ZalrolinChartData();
        dataChart.setLabels(labels);
        dataChart.setDatasets(datasets);
        ratingChart.setData(dataChart);
        ZalrolinChartPlugin plugins = new ZalrolinChartPlugin();
        ZalrolinChartLegend legend = new ZalrolinChartLegend();
        // The chart's own legend is turned off. The option objects are built bottom-up and only
        // attached to ratingChart at the end.
        legend.setDisplay(false);
        plugins.setLegend(legend);
        ZalrolinChartOptions options = new ZalrolinChartOptions();
        options.setPlugins(plugins);
        options.setCutout("75%");
        ratingChart.setOptions(options);
        return ratingChart;
    }
}
