/*
 * One row per rule in a local OWASP breakdown. It counts the rule's vulnerabilities and hotspots
 * and lists its categories, and getCategories gives that list as one space-joined string for
 * display. Both counts start at zero, and the list starts empty.
 */
package com.zalrolin.sonar.plugins.security.model.owasp;

import java.util.ArrayList;
import java.util.List;

/**
 * One rule of the local OWASP breakdown: its issues or hotspots and the categories it falls in.
 */
public class OwaspBreakdownByRuleRow {
  private String ruleKey;
  private String ruleName;
  private String ruleLanguage;
  private String severity;
  private long vulnerabilities = 0;
  /**
   * Boxed, unlike vulnerabilities, so setHotspots(null) is stored and getHotspots then returns
   * null.
   */
  private Long hotspots = 0L;
  private List<String> categoryList = new ArrayList<>();
  private String hotspotsIds;

  /**
   * The categories joined by spaces, e.g. "A1 A3".
   */
  public String getCategories() {
    // A null list gives null, and an empty list gives an empty string. setCategoryList can store
    // either.
    return categoryList == null ? null : String.join(" ", categoryList);
  }

  public String getRuleKey() { return ruleKey; }
  public void setRuleKey(String ruleKey) { this.ruleKey = ruleKey; }
  public String getRuleName() { return ruleName; }
  public void setRuleName(String ruleName) { this.ruleName = ruleName; }
  public String getRuleLanguage() { return ruleLanguage; }
  public void setRuleLanguage(String ruleLanguage) { this.ruleLanguage = ruleLanguage; }
  public String getSeverity() { return severity; }
  public void setSeverity(String severity) { this.severity = severity; }
  public long getVulnerabilities() { return vulnerabilities; }
  public void setVulnerabilities(long vulnerabilities) { this.vulnerabilities = vulnerabilities; }
  public Long getHotspots() { return hotspots; }
  public void setHotspots(Long hotspots) { this.hotspots = hotspots; }
  public List<String> getCategoryList() { return categoryList; }
  public void setCategoryList(List<String> categoryList) { this.categoryList = categoryList; }
  public String getHotspotsIds() { return hotspotsIds; }
  public void setHotspotsIds(String hotspotsIds) { this.hotspotsIds = hotspotsIds; }
}
