/*
 * Builds OWASP Top 10 security data for a SonarQube plugin: it pulls category codes out of rule
 * descriptions and rule tags, turns project measures and an OwaspReport into formatted metric
 * strings, groups issues into per-rule and per-category breakdown rows, and derives a letter
 * rating and summary. Most methods are static and independent. Their outputs feed one another:
 * category rows are summed by getOwaspVulnerabilitiesBreakdownByCategory, and that total drives
 * getSummary. getSecurityMeasuresMap and getOwaspVulnerabilitiesBreakdownByRule are the only
 * methods that call the SonarQube web service through the WsClient they are given. The only shared
 * state is the logger, the compiled pattern and the singleton instance.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.sonar.plugins.security.model.SecurityIssue;
import com.zalrolin.sonar.plugins.security.model.common.MeasureResponseValue;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspBreakdownByCategoryRow;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspBreakdownByRuleRow;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspSummary;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspVulnerabilitiesBreakdownByCategory;
import com.zalrolin.sonar.plugins.security.model.owasp.OwaspVulnerabilitiesBreakdownByRule;

import es.lornelio.security.model.owasp.OwaspReport;
import es.lornelio.security.model.owasp.OwaspRule;
import es.lornelio.utils.WorkDuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.measures.SearchRequest;

/**
 * Final class with a private constructor, so INSTANCE is its only instance; every method except
 * getInstance is static and can be called without it.
 */
public final class OwaspUtils {

  private final static Logger LOG = Loggers.get(OwaspUtils.class);

  /**
   * Matches the fixed prefix followed by one or more word characters, so "OWASP Top 10 2017
   * Category A10" matches whole, including both digits.
   */
  private final static Pattern OWASP_CATEGORY_PATTERN = Pattern.compile("(OWASP Top 10 2017 Category A)\\w+");

  public final static OwaspUtils INSTANCE = new OwaspUtils();

  private OwaspUtils() {
  }


  /**
   * Gets the list of categories owasp related to a given rule
   * @param owaspParsedCategories list of parsed owasp categories.
   * @param rule html security rule
   * @return list of related categories
   */
  public static List<String> getOwaspCategoriesByHtmlRule(List<String> owaspParsedCategories, String rule) {
    List<String> categories = new ArrayList<>();

    // find() is used rather than matches(), so every occurrence anywhere in the rule text is
    // collected in order.
    var matcher = OWASP_CATEGORY_PATTERN.matcher(rule);

    LOG.debug("Looking for owasp categories in description:");
    while(matcher.find()) {
      String found = matcher.group();
      LOG.debug("Found: {}", found);
      // The matched prefix, up to and including the letter A, is 28 characters long, so
      // substring(28) keeps only the suffix and "A" is added back; "OWASP Top 10 2017 Category A3"
      // gives "A3".
      String category = "A" + found.substring(28);

      // Only categories already in owaspParsedCategories are skipped; a code that appears twice in
      // the same text is added twice.
      if(!owaspParsedCategories.contains(category)) {
        LOG.debug("Category {} added!", category);
        categories.add(category);
      }
    }

    return categories;
  }

  /**
   * Get list of owasp categories related to an specfic rule
   * @param rule sonar module rule
   * @param categoryTag text that a tag must contain
   * @return related list
   */
  public static List<String> getOwaspCategoriesByTags(Rules.Rule rule, String categoryTag){
    List<String> categories = new ArrayList<>();
    // A null rule gives an empty list rather than an exception.
    if (rule != null) {
      for (String tag : rule.getTags().getTagsList()) {
        if(tag.contains(categoryTag)) {
          // Drops the first six characters of a matching tag and upper-cases the rest, so a tag
          // such as "owasp-a3" becomes "A3"; tags whose length is under six throw
          // StringIndexOutOfBoundsException.
          categories.add(tag.substring(6).toUpperCase());
        }
      }
      // System tags are scanned after user tags and appended without removing duplicates, so a
      // code present in both lists appears twice.
      for (String sysTag : rule.getSysTags().getSysTagsList()) {
        if(sysTag.contains(categoryTag)) {
          categories.add(sysTag.substring(6).toUpperCase());
        }
      }
    }
    return categories;
  }

  /**
   * Gets the translation for a given owasp top 10 category
   * @param messages resourceBundle.
   * @param categoryNum num of the owasp category.
   * @param key identifier of translation
   * @return translation
   */
  public static String getOwaspTop10Category(ResourceBundle messages,  int categoryNum, String key) {
    // For example, categoryNum 3 with key "name" reads "zalrolin.security.owasp.top10.A3.name".
    // A missing key makes ResourceBundle throw MissingResourceException.
    return messages.getString("zalrolin.security.owasp.top10.A" + categoryNum + "." + key);
  }


  /**
   * Gets the map of values related to owasp measures for a given project.
   * @param componentKey The SonarQube's component key.
   * @param severityWeightsSetting The weights of severities.
   * @param locale user locale
   * @param wsClient w client
   * @param owaspReport data source
   * @return map of owasp measures.
   */
  public static Map<String, String> getSecurityMeasuresMap(String componentKey, Map<String, Integer> severityWeightsSetting, Locale locale, WsClient wsClient, OwaspReport owaspReport) {
    LOG.debug("Getting security measures map for project ({})", componentKey);

    Map<String, String> result = new HashMap<>();

    LOG.debug("Getting measures values...");
    SearchRequest sonarQubeMeasuresRequest = new SearchRequest();
    sonarQubeMeasuresRequest.setProjectKeys(Collections.singletonList(componentKey));
    sonarQubeMeasuresRequest.setMetricKeys(ParamUtils.CORE_METRIC_LIST);

    // One web-service call fetches every metric in ParamUtils.CORE_METRIC_LIST for this single
    // project; the violation and ncloc values below are all read from this response.
    Measures.SearchWsResponse sonarQubeMeasuresResponse = wsClient.measures().search(sonarQubeMeasuresRequest);

    LOG.debug("Measures values obtained...");
    LOG.debug("Calculate total measures values by severity...");
    // Each lookup takes the first measure with the given metric key; a missing metric makes get(0)
    // throw IndexOutOfBoundsException, and a non-integer value makes parseInt throw
    // NumberFormatException.
    int blockerViolations = Integer.parseInt(sonarQubeMeasuresResponse.getMeasuresList().stream().filter(e -> e.getMetric().equals("blocker_violations")).collect(Collectors.toList()).get(0).getValue());
    int criticalViolations = Integer.parseInt(sonarQubeMeasuresResponse.getMeasuresList().stream().filter(e -> e.getMetric().equals("critical_violations")).collect(Collectors.toList()).get(0).getValue());
    int majorViolations = Integer.parseInt(sonarQubeMeasuresResponse.getMeasuresList().stream().filter(e -> e.getMetric().equals("major_violations")).collect(Collectors.toList()).get(0).getValue());
    int minorViolations = Integer.parseInt(sonarQubeMeasuresResponse.getMeasuresList().stream().filter(e -> e.getMetric().equals("minor_violations")).collect(Collectors.toList()).get(0).getValue());
    int infoViolations = Integer.parseInt(sonarQubeMeasuresResponse.getMeasuresList().stream().filter(e -> e.getMetric().equals("info_violations")).collect(Collectors.toList()).get(0).getValue());

    Map<String, Long> severityCountersMap = new HashMap<>();

    // All five severities start at zero, so the get calls below never return null even when the
    // report has no issue of that severity.
    severityCountersMap.put("BLOCKER", 0L);
    severityCountersMap.put("CRITICAL", 0L);
    severityCountersMap.put("MAJOR", 0L);
    severityCountersMap.put("MINOR", 0L);
    severityCountersMap.put("INFO", 0L);

    // Issue counts from the report are summed per severity string; a severity outside the five
    // keys gets its own entry, which counts toward owaspViolations but not toward the weight loop.
    owaspReport.getOwaspIssuesBreakdown().forEach((rule)-> severityCountersMap.put(rule.getSeverity(), severityCountersMap.getOrDefault(rule.getSeverity(), 0L ) + rule.getIssues()));

    result.put("owaspblockerviolations", FormatUtils.getNumber(locale).format(Long.valueOf(severityCountersMap.get("BLOCKER")).doubleValue()));
    result.put("owaspcriticalviolations", FormatUtils.getNumber(locale).format(Long.valueOf(severityCountersMap.get("CRITICAL")).doubleValue()));
    result.put("owaspmajorviolations", FormatUtils.getNumber(locale).format(Long.valueOf(severityCountersMap.get("MAJOR")).doubleValue()));
    result.put("owaspminorviolations", FormatUtils.getNumber(locale).format(Long.valueOf(severityCountersMap.get("MINOR")).doubleValue()));
    result.put("owaspinfoviolations", FormatUtils.getNumber(locale).format(Long.valueOf(severityCountersMap.get("INFO")).doubleValue()));
    long owaspViolations = severityCountersMap.values().stream()
            .mapToLong(Long::valueOf)
            .sum();
    result.put("owaspviolations", FormatUtils.getNumber(locale).format(owaspViolations));
    LOG.debug("Calculate total measures values by severity finish...");


    String[] severities =
            {"INFO", "MINOR", "MAJOR", "CRITICAL", "BLOCKER"};
    LOG.debug("Calculate Owasp weight...");
    // Weighted sum of OWASP issues: for each severity, count times its configured weight; with 2
    // BLOCKER issues at weight 10 and 3 MINOR at weight 1, owaspWeight is 23.
    double owaspWeight = 0L;

    for (String severity : severities) {
      // Weights are looked up under the plugin's severity name returned by the conversion call; if
      // that name is missing from the map, unboxing the null throws NullPointerException.
      owaspWeight += Long.valueOf(severityCountersMap.get(severity)).doubleValue() * severityWeightsSetting.get(SecurityPluginUtils.parseSonarQubeSeverity2SecurityPluginSeverity(severity)).doubleValue();
    }

    result.put("owaspweight", FormatUtils.getNumber(locale).format(owaspWeight));
    LOG.debug("Calculate Owasp weight finish...");

    LOG.debug("Calculate total issues weight...");
    // The same weighting is applied to all project violations, using the plugin names that pair
    // BLOCKER with SEVERE down to INFO with INSIGNIFICANT, to give the denominator for the
    // density.
    Integer severeWeight = blockerViolations * severityWeightsSetting.get("SEVERE");
    Integer seriousWeight = criticalViolations * severityWeightsSetting.get("SERIOUS");
    Integer importantWeight = majorViolations * severityWeightsSetting.get("IMPORTANT");
    Integer appreciableWeight = minorViolations * severityWeightsSetting.get("APPRECIABLE");
    Integer insignificantWeight = infoViolations * severityWeightsSetting.get("INSIGNIFICANT");

    int totalWeight = severeWeight + seriousWeight + importantWeight + appreciableWeight + insignificantWeight;
    // A project with no weighted violations uses 1 so the division below never divides by zero;
    // density is then simply owaspWeight.
    int TOTAL_WEIGHT = totalWeight > 0 ? totalWeight : 1;

    LOG.debug("Calculate total issues weight finish...");

    LOG.debug("Calculate violations density...");
    // Share of the total weighted violations that are OWASP issues; owaspWeight 30 over a total of
    // 120 gives 0.25 before percentage formatting.
    double owaspViolationsDensity = owaspWeight / TOTAL_WEIGHT;
    result.put("owaspviolationsdensity", FormatUtils.getPercentage(locale).format(owaspViolationsDensity));
    LOG.debug("Calculate violations density finish...");

    int ncloc = Integer.parseInt(sonarQubeMeasuresResponse.getMeasuresList().stream().filter(e -> e.getMetric().equals("ncloc")).collect(Collectors.toList()).get(0).getValue());

    LOG.debug("Calculate Owasp factor risk...");
    // ncloc is also read from the single measures response and is combined with owaspWeight by
    // SecurityPluginUtils.computeFactorRisk.
    double owaspFactorRisk = SecurityPluginUtils.computeFactorRisk(ncloc, owaspWeight);
    // The formatted value is divided by SecurityPluginUtils.PERCENT before percentage formatting,
    // while the _value key keeps the undivided number as a plain Double string.
    result.put("owaspfactorrisk", FormatUtils.getPercentage(locale).format(owaspFactorRisk / SecurityPluginUtils.PERCENT));
    result.put("owaspfactorrisk_value", Double.toString(owaspFactorRisk));
    LOG.debug("Calculate Owasp factor risk finish...");

    LOG.debug("Getting security measures map for project ({}) finish...", componentKey);
    return result;
  }


  /**
   * Instance method, so it needs an existing reference and always returns the same singleton.
   */
  public OwaspUtils getInstance() {
    return INSTANCE;
  }

  /**
   * ruleCategories maps each category to rule keys and their vulnerability counts as strings; the
   * result has one row per rule, listing every category that rule appears under.
   */
  public static OwaspVulnerabilitiesBreakdownByRule getOwaspVulnerabilitiesBreakdownByRule(WsClient wsClient, Map<String, Map<String, String>> ruleCategories) {
    OwaspVulnerabilitiesBreakdownByRule result = new OwaspVulnerabilitiesBreakdownByRule();
    List<OwaspBreakdownByRuleRow> owaspVulnerabilitiesBreakdownByRuleRows = new ArrayList<>();
    Map<String, OwaspBreakdownByRuleRow> ruleRowMap = new HashMap<>();

    //group rows by rule
    ruleCategories.forEach((category, ruleKeys) -> ruleKeys.forEach((ruleKey,vulnerabilities) -> {
      List<String> owaspCategories = new ArrayList<>();
      owaspCategories.add(category.toUpperCase());

      // Later sightings of a rule only append the category; the vulnerability count stays the one
      // parsed from the first category in which the rule was seen.
      if(ruleRowMap.containsKey(ruleKey)) {
        OwaspBreakdownByRuleRow existingRow = ruleRowMap.get(ruleKey);
        existingRow.getCategoryList().addAll(owaspCategories);
        ruleRowMap.put(ruleKey, existingRow);
      }else {
        // Only the first sighting of a rule key calls the web service; when it returns null the
        // rule is left out and is not cached, so a later category retries the lookup.
        Rules.Rule rule = SecurityPluginUtils.getRule(ruleKey, wsClient);
        if(rule != null) {
          OwaspBreakdownByRuleRow newRow = new OwaspBreakdownByRuleRow();

          newRow.setRuleKey(ruleKey);
          // Long.parseLong throws NumberFormatException when the count string is not a whole
          // number.
          newRow.setVulnerabilities(Long.parseLong(vulnerabilities));
          newRow.setRuleName(rule.getName());
          newRow.setSeverity(rule.getSeverity());
          newRow.setCategoryList(owaspCategories);
          newRow.setRuleLanguage(rule.getLang());

          owaspVulnerabilitiesBreakdownByRuleRows.add(newRow);
          ruleRowMap.put(ruleKey, newRow);
        }
      }
    }));
    result.setOwaspBreakdownByRuleRows(sortBreakdownByRuleRows(owaspVulnerabilitiesBreakdownByRuleRows));
    return result;
  }

  /**
   * Takes the worst severity present: any blocker gives E, otherwise critical D, major C, minor B;
   * info-only or empty totals give A.
   */
  public static String getSummaryRatingByBreakdownCategories(OwaspVulnerabilitiesBreakdownByCategory breakdown){
    String rating = "A";

    if(breakdown.getTotalBlocker() > 0) {
      rating = "E";
    }else if(breakdown.getTotalCritical() > 0) {
      rating = "D";
    }else if(breakdown.getTotalMajor() > 0) {
      rating = "C";
    }else if(breakdown.getTotalMinor() > 0) {
      rating = "B";
    }

    return rating;
  }

  /**
   * One row per security issue, copied field by field, with the issue count stored as hotspots
   * rather than vulnerabilities; no grouping or sorting is done.
   */
  public static List<OwaspBreakdownByRuleRow> getOwaspBreakdownByRuleRows(List<SecurityIssue> securityIssues) {
    List<OwaspBreakdownByRuleRow> result = new ArrayList<>();

    securityIssues.forEach(securityIssue -> {
      OwaspBreakdownByRuleRow row = new OwaspBreakdownByRuleRow();
      row.setHotspots(securityIssue.getCount());
      row.setRuleLanguage(securityIssue.getRuleLanguage());
      row.setRuleKey(securityIssue.getRuleKey());
      row.setRuleName(securityIssue.getRuleName());
      row.setSeverity(securityIssue.getSeverity());
      row.setCategoryList(securityIssue.getCategories());
      row.setHotspotsIds(securityIssue.getHotspotsIds());

      result.add(row);
    });

    return result;
  }

  public static OwaspVulnerabilitiesBreakdownByCategory getOwaspVulnerabilitiesBreakdownByCategory(final List<OwaspBreakdownByCategoryRow> owaspVulnerabilitiesBreakDownByCategoryRows) {
    // AtomicLong counters are used because a lambda cannot assign to local variables; they act as
    // mutable totals inside forEach.
    AtomicLong totalBlocker = new AtomicLong();
    AtomicLong totalCritical = new AtomicLong();
    AtomicLong totalMajor = new AtomicLong();
    AtomicLong totalMinor = new AtomicLong();
    AtomicLong totalInfo = new AtomicLong();
    AtomicLong totalHotspots = new AtomicLong();

    owaspVulnerabilitiesBreakDownByCategoryRows.forEach(owaspVulnerabilitiesBreakDownByCategoryRow -> {
      totalBlocker.addAndGet(owaspVulnerabilitiesBreakDownByCategoryRow.getBlockerVulnerabilities());
      totalCritical.addAndGet(owaspVulnerabilitiesBreakDownByCategoryRow.getCriticalVulnerabilities());
      totalMajor.addAndGet(owaspVulnerabilitiesBreakDownByCategoryRow.getMajorVulnerabilities());
      totalMinor.addAndGet(owaspVulnerabilitiesBreakDownByCategoryRow.getMinorVulnerabilities());
      totalInfo.addAndGet(owaspVulnerabilitiesBreakDownByCategoryRow.getInfoVulnerabilities());
      totalHotspots.addAndGet(owaspVulnerabilitiesBreakDownByCategoryRow.getHotspots());
    });

    OwaspVulnerabilitiesBreakdownByCategory result = new OwaspVulnerabilitiesBreakdownByCategory();

    result.setTotalBlocker(totalBlocker.longValue());
    result.setTotalCritical(totalCritical.longValue());
    result.setTotalMajor(totalMajor.longValue());
    result.setTotalMinor(totalMinor.longValue());
    result.setTotalInfo(totalInfo.longValue());
    result.setTotalHotspots(totalHotspots.longValue());
    // The totals come from the same list that is stored on the result.
    result.setOwaspBreakdownByCategoryRows(owaspVulnerabilitiesBreakDownByCategoryRows);

    return result;
  }

  /**
   * Hotspots are not part of this total; only the five severity totals are added.
   */
  public static long getTotalOwaspVulnerabilities(final OwaspVulnerabilitiesBreakdownByCategory owaspVulnerabilitiesBreakdownByCategory) {
    return owaspVulnerabilitiesBreakdownByCategory.getTotalBlocker() +
            owaspVulnerabilitiesBreakdownByCategory.getTotalCritical() +
            owaspVulnerabilitiesBreakdownByCategory.getTotalMajor() +
            owaspVulnerabilitiesBreakdownByCategory.getTotalMinor() +
            owaspVulnerabilitiesBreakdownByCategory.getTotalInfo();
  }

  public static OwaspSummary getSummary(final AtomicLong debt, final OwaspVulnerabilitiesBreakdownByCategory owaspVulnerabilitiesBreakdownByCategory) {
    OwaspSummary result = new OwaspSummary();
    result.setRating(getSummaryRatingByBreakdownCategories(owaspVulnerabilitiesBreakdownByCategory));
    // Debt is read once from the AtomicLong and handed to WorkDuration for encoding.
    result.setTechDebt(WorkDuration.create(debt.get()).encode(8));
    result.setTotalOwaspVulnerabilities(String.valueOf(getTotalOwaspVulnerabilities(owaspVulnerabilitiesBreakdownByCategory)));

    return result;
  }

  public static List<OwaspBreakdownByRuleRow> sortBreakdownByRuleRows(List<OwaspBreakdownByRuleRow> breakdownByRuleRows) {
    // Rows with null or empty categories are dropped before sorting.
    return breakdownByRuleRows.stream()
            .filter(breakdownByRuleRow -> breakdownByRuleRow.getCategories() != null && !breakdownByRuleRow.getCategories().isEmpty())
            .sorted(Comparator.comparing(OwaspBreakdownByRuleRow::getVulnerabilities).reversed())
            .sorted(Comparator.comparing(b -> ParamUtils.SEVERITY_ORDER.indexOf(b.getSeverity()))).collect(Collectors.toList());
  }

  public static List<String> getOwaspMetricsKeys() {
    // Keys a client may request; owasprating and owasptechnicaldebt are not produced by
    // getSecurityMeasuresMap, so filtering that map returns no entry for them.
    return Arrays.asList("owaspviolations",
            "owaspblockerviolations",
            "owaspcriticalviolations",
            "owaspmajorviolations",
            "owaspminorviolations",
            "owaspinfoviolations",
            "owaspfactorrisk",
            "owaspviolationsdensity",
            "owasprating",
            "owasptechnicaldebt",
            "owaspweight");
  }

  public static List<MeasureResponseValue> getMeasureResponseValuesBySecurityMeasuresMap(List<String> metricKeys, Map<String, String> securityMeasuresMap) {
    List<MeasureResponseValue> result = new ArrayList<>();

    // The output follows the map's iteration order, not the order of metricKeys, and requested
    // keys missing from the map produce no entry.
    securityMeasuresMap.forEach((metricKey, metricValue) -> {
      if (metricKeys.contains(metricKey)) {
        LOG.debug("Metric ({}) detected in request param, adding value ({}) to response", metricKey, metricValue);
        MeasureResponseValue measureResponseValue = new MeasureResponseValue();
        measureResponseValue.setKey(metricKey);
        // Percentage strings lose the non-breaking space some locales put before the sign as well
        // as the sign itself, so "25 %" becomes "25"; other values pass through unchanged.
        if (metricValue.contains("%")) {
          String value = metricValue.replace("\u00A0", "").replace("%", "");

          measureResponseValue.setValue(value);
        } else {
          measureResponseValue.setValue(metricValue);
        }

        result.add(measureResponseValue);
      }
    });

    return result;
  }

  public static Map<String, String> getCategoriesRuleMap(List<OwaspRule> owaspRules){
    LOG.debug("Getting categories rule map...");
    Map<String, String> categoriesRuleMap = new HashMap<>();

    for (OwaspRule owaspRule : owaspRules) {
      LOG.debug("Getting category rule of {}", owaspRule.getRuleKey());
      for(var category: owaspRule.getCategoryList()) {
        // Key is category and severity joined by a hyphen; rule keys are appended with a trailing
        // comma, so rules R1 and R2 both in A1 with MAJOR give "A1-MAJOR" mapped to "R1,R2,".
        String key = category.concat("-").concat(owaspRule.getSeverity());
        categoriesRuleMap.put(key, categoriesRuleMap.getOrDefault(key, "").concat(owaspRule.getRuleKey()).concat(","));
      }
    }
    return categoriesRuleMap;
  }

}
