/*
 * One aggregated entry per rule in a security report, filled through setters: the rule's identity,
 * its severity, a count of its issues or hotspots, its category labels and its hotspot ids. count
 * starts at 0 and categories at an empty list, so an untouched instance reads as zero findings in
 * no category.
 */
package com.zalrolin.sonar.plugins.security.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One rule's issues or hotspots in a security report: the rule, its severity, how many and which
 * categories it falls in.
 */
public class SecurityIssue {
  private String key;
  private String ruleKey;
  private String ruleName;
  private String ruleLanguage;
  private String severity;
  /**
   * A boxed Long, so setCount(null) is stored as is, and any reader that unboxes it will throw
   * NullPointerException.
   */
  private Long count = 0L;
  private List<String> categories = new ArrayList<>();
  /**
   * One string rather than a list, unlike categories.
   */
  private String hotspotsIds;

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }
  public String getRuleKey() { return ruleKey; }
  public void setRuleKey(String ruleKey) { this.ruleKey = ruleKey; }
  public String getRuleName() { return ruleName; }
  public void setRuleName(String ruleName) { this.ruleName = ruleName; }
  public String getRuleLanguage() { return ruleLanguage; }
  public void setRuleLanguage(String ruleLanguage) { this.ruleLanguage = ruleLanguage; }
  public String getSeverity() { return severity; }
  public void setSeverity(String severity) { this.severity = severity; }
  public Long getCount() { return count; }
  public void setCount(Long count) { this.count = count; }
  public List<String> getCategories() { return categories; }
  public void setCategories(List<String> categories) { this.categories = categories; }
  public String getHotspotsIds() { return hotspotsIds; }
  public void setHotspotsIds(String hotspotsIds) { this.hotspotsIds = hotspotsIds; }
}
