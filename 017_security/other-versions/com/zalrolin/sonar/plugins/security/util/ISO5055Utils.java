/*
 * Works out which ISO 5055 CWE codes the connected SonarQube server has rules for, and keeps the
 * results in the shared cache. getISO5055SupportedCweCodes first searches rules by each code, then
 * scans every BUG, VULNERABILITY and CODE_SMELL rule for CWE references in its HTML description,
 * and merges both into a map keyed by code. getISO5055NotSupportedCweCodes subtracts those codes
 * from the full list. getISO5055RulesMap only reads the cached map, so it returns an empty map
 * until one of the other two has run.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.sonar.plugins.security.cache.ZalrolinCacheManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonarqube.ws.Common;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.rules.SearchRequest;

public class ISO5055Utils {

    private ISO5055Utils() {}

    /**
     * Drops repeated codes from the configured list, keeping first-occurrence order, and joins
     * them with commas, so "A,B,A" becomes "A,B"; later calls return the cached string.
     */
    public static String getAllISO5055CweCodesWithoutDuplicates() {

        if (ZalrolinCacheManager.getCacheInstance().containsProperty("ALL_ISO_5055_CWE_WITHOUT_DUPLICATES")) {
            return ZalrolinCacheManager.getCacheInstance().get("ALL_ISO_5055_CWE_WITHOUT_DUPLICATES").toString();
        }

        List<String> cweCodesWithoutDuplicates = ParamUtils.getISO5055CweCodes().stream().distinct().collect(Collectors.toList());
        ZalrolinCacheManager.getCacheInstance().add("ALL_ISO_5055_CWE_WITHOUT_DUPLICATES", String.join(",", cweCodesWithoutDuplicates));
        return String.join(",", cweCodesWithoutDuplicates);
    }

    /**
     * The supported lookup on the next lines may start the full rule scan, so the first call can
     * make many web requests; the result is cached afterwards.
     */
    public static String getISO5055NotSupportedCweCodes(WsClient ws) {

        if (ZalrolinCacheManager.getCacheInstance().containsProperty("ISO_5055_CWE_NOT_SUPPORTED")) {
            return ZalrolinCacheManager.getCacheInstance().get("ISO_5055_CWE_NOT_SUPPORTED").toString();
        }

        List<String> cweCodes = ParamUtils.getISO5055CweCodes();
        List<String> supportedCweCodes = Arrays.asList(getISO5055SupportedCweCodes(ws).split(","));
        List<String> cweCodesWithoutDuplicates = cweCodes.stream().distinct().collect(Collectors.toList());
        // removeAll drops every code that appears among the supported ones; what remains are
        // configured codes with no matching rule.
        cweCodesWithoutDuplicates.removeAll(supportedCweCodes);

        ZalrolinCacheManager.getCacheInstance().add("ISO_5055_CWE_NOT_SUPPORTED", String.join(",", cweCodesWithoutDuplicates));
        return String.join(",", cweCodesWithoutDuplicates);
    }

    public static String getISO5055SupportedCweCodes(WsClient ws) {

        if (ZalrolinCacheManager.getCacheInstance().containsProperty("ISO_5055_CWE_SUPPORTED")) {
            return ZalrolinCacheManager.getCacheInstance().get("ISO_5055_CWE_SUPPORTED").toString();
        }

        // Reading the deduplicated list means each code is searched once, so keys in the map built
        // below never collide within this loop.
        List<String> cweCodes = Arrays.asList(getAllISO5055CweCodesWithoutDuplicates().split(","));

        Map<String, List<Rules.Rule>> rules = new HashMap<>();
        List<String> ruleKeys = new ArrayList<>();
        cweCodes.forEach(cweCode -> {
            Map<String, List<Rules.Rule>> current = new HashMap<>();
            SearchRequest searchRequest = new SearchRequest();
            searchRequest.setCwe(Collections.singletonList(cweCode));
            searchRequest.setPs( "500" );
            Rules.SearchResponse  response = ws.rules().search(searchRequest);

            if (!response.getRulesList().isEmpty()) {
                List<Rules.Rule> ruleList = new ArrayList<>();
                response.getRulesList().forEach(rule -> {
                    // ruleKeys is shared: a rule returned for several codes stays only under the
                    // first code searched, and the type scans later skip it too.
                    if (!ruleKeys.contains(rule.getKey())) {
                        ruleKeys.add(rule.getKey());
                        ruleList.add(rule);
                    }

                });
                // A code whose search returns no rules gets no entry, so it is not reported as
                // supported.
                current.put(cweCode, ruleList);
            }
            // Builds a fresh map of copied lists, concatenating lists when both maps hold the same
            // key, and writes it back into rules.
            rules.putAll(Stream.of(rules, current)
                    .flatMap(map -> map.entrySet().stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue()), (ruleListRule1, ruleListRule2) -> {
                        ruleListRule1.addAll(ruleListRule2);
                        return ruleListRule1;
                    })));
        });

        Map<String, List<Rules.Rule>> rulesMap = new HashMap<>(rules);
        Map<String, List<Rules.Rule>> bugs = getSupportedCweCodesByType(ws, ruleKeys, Common.RuleType.BUG);
        Map<String, List<Rules.Rule>>  vulnerabilities = getSupportedCweCodesByType(ws, ruleKeys, Common.RuleType.VULNERABILITY);
        Map<String, List<Rules.Rule>>  codeSmells = getSupportedCweCodesByType(ws, ruleKeys, Common.RuleType.CODE_SMELL);

        bugs.entrySet().removeIf(l -> l.getValue().isEmpty());
        vulnerabilities.entrySet().removeIf(l -> l.getValue().isEmpty());
        codeSmells.entrySet().removeIf(l -> l.getValue().isEmpty());

        // Merged in order bugs, vulnerabilities, code smells; for a shared code the search results
        // come first, followed by the description matches of each type.
        rulesMap.putAll(Stream.of(rulesMap, bugs)
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue()), (ruleListRule1, ruleListRule2) -> {
                    ruleListRule1.addAll(ruleListRule2);
                    return ruleListRule1;
                })));

        rulesMap.putAll(Stream.of(rulesMap, vulnerabilities)
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue()), (ruleListRule1, ruleListRule2) -> {
                    ruleListRule1.addAll(ruleListRule2);
                    return ruleListRule1;
                })));

        rulesMap.putAll(Stream.of(rulesMap, codeSmells)
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue()), (ruleListRule1, ruleListRule2) -> {
                    ruleListRule1.addAll(ruleListRule2);
                    return ruleListRule1;
                })));

        // Both the map and its key list are cached; getISO5055RulesMap reads only the first key,
        // and the joined order follows HashMap iteration.
        ZalrolinCacheManager.getCacheInstance().add("ISO_5055_SONARQUBE_RULES", rulesMap);
        ZalrolinCacheManager.getCacheInstance().add("ISO_5055_CWE_SUPPORTED", String.join(",", rulesMap.keySet()));
        return String.join(",", rulesMap.keySet());
    }

    /**
     * Pages through every rule of one type and files each unseen rule under each configured ISO
     * 5055 code named in its description. It adds each visited key to the caller's ruleKeys list,
     * which is how later type scans skip rules already visited, even ones that name no code.
     */
    public static Map<String, List<Rules.Rule>> getSupportedCweCodesByType(WsClient ws, List<String> ruleKeys, Common.RuleType type) {
        Map<String, List<Rules.Rule>>  rules = new HashMap<>();
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.setTypes(Collections.singletonList(type.name()));
        searchRequest.setP("1");
        searchRequest.setPs( "500" );
        Rules.SearchResponse  response = ws.rules().search(searchRequest);

        response.getRulesList().forEach(rule -> {
            // A fresh one-rule list per rule, so the same rule is appended to the list of each
            // code it mentions.
            List<Rules.Rule> ruleList = new ArrayList<>();
            if (!ruleKeys.contains(rule.getKey())) {
                ruleKeys.add(rule.getKey());
                ruleList.add(rule);
                getCweCodesByHtmlRule(rule.getHtmlDesc()).forEach((cwe) -> {
                    if (ParamUtils.getISO5055CweCodes().contains(cwe)) {
                        List<Rules.Rule> current = rules.getOrDefault(cwe, new ArrayList<>());
                        current.addAll(ruleList);
                        rules.put(cwe, current);
                    }
                });
            }
        });

        // With 1203 rules, ceil(1203 / 500.0) is 3, so pages 2 and 3 follow the first; with 0 or
        // up to 500 rules the loop does not run.
        double pages = Math.ceil(response.getTotal() / 500.0);
        for (int i = 2; i <= pages; i++) {
            SearchRequest searchCurrent = new SearchRequest();
            searchCurrent.setTypes(Collections.singletonList(type.name()));
            searchCurrent.setP(Integer.toString(i));
            searchCurrent.setPs( "500" );
            Rules.SearchResponse responseCurrent = ws.rules().search(searchCurrent);
            responseCurrent.getRulesList().forEach(rule -> {
                List<Rules.Rule> ruleList = new ArrayList<>();
                if (!ruleKeys.contains(rule.getKey())) {
                    ruleKeys.add(rule.getKey());
                    ruleList.add(rule);
                    getCweCodesByHtmlRule(rule.getHtmlDesc()).forEach((cwe) -> {
                        if (ParamUtils.getISO5055CweCodes().contains(cwe)) {
                            List<Rules.Rule> current = rules.getOrDefault(cwe, new ArrayList<>());
                            current.addAll(ruleList);
                            rules.put(cwe, current);
                        }
                    });
                }
            });
        }
        return rules;
    }

    /**
     * The pattern matches "CWE-" followed by word characters, and substring(4) strips the prefix,
     * so "see CWE-79 and CWE-20" yields ["79", "20"]. Repeats are kept in order, and the match is
     * case-sensitive, so "cwe-79" is ignored.
     */
    public static List<String> getCweCodesByHtmlRule(String htmlDesc) {
        List<String> cweListExtracted = new ArrayList<>();
        Matcher m = CweUtils.CWE_PATTERN.matcher(htmlDesc);

        while (m.find()) {
            String match = m.group().substring(4);
            cweListExtracted.add(match);
        }

        return cweListExtracted;
    }

    /**
     * The cast is unchecked because the cache returns a plain object; when nothing is cached, a
     * new empty map is returned and not stored.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<Rules.Rule>> getISO5055RulesMap() {

        if (ZalrolinCacheManager.getCacheInstance().containsProperty("ISO_5055_SONARQUBE_RULES")) {
            return (Map<String, List<Rules.Rule>>) ZalrolinCacheManager.getCacheInstance().get("ISO_5055_SONARQUBE_RULES");

        }
        return new HashMap<>();
    }
}
