package es.lornelio.security.model.owasp;

import java.util.ArrayList;
import java.util.List;

/**
 * One rule in an OWASP Top 10 report: its open issues or hotspots and the categories (A1..A10)
 * it falls in.
 */
public class OwaspRule {
  private String ruleKey;
  private String ruleName;
  private String severity;
  private final List<String> categoryList = new ArrayList<>();
  private long issues;
  private final List<String> hotspotKeys = new ArrayList<>();

  public String getRuleKey() { return ruleKey; }
  public void setRuleKey(String ruleKey) { this.ruleKey = ruleKey; }
  public String getRuleName() { return ruleName; }
  public void setRuleName(String ruleName) { this.ruleName = ruleName; }
  public String getSeverity() { return severity; }
  public void setSeverity(String severity) { this.severity = severity; }
  public List<String> getCategoryList() { return categoryList; }
  public long getIssues() { return issues; }
  public void setIssues(long issues) { this.issues = issues; }
  public long getHotspots() { return hotspotKeys.size(); }

  /** The categories joined by spaces, e.g. "A1 A3". */
  public String getCategories() {
    return String.join(" ", categoryList);
  }

  /** The hotspot keys joined by commas. */
  public String getHotspotsIds() {
    return String.join(",", hotspotKeys);
  }

  public List<String> getHotspotKeys() {
    return hotspotKeys;
  }
}
