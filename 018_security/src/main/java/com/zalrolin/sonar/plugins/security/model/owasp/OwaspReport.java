/*
 * Groups the four parts of an OWASP report: a summary, a vulnerability breakdown by category, a
 * vulnerability breakdown by rule, and a hotspot breakdown by rule. The constructor builds each
 * part up front, so a new report can be filled in through its getters without null checks. Each
 * setter replaces a whole part.
 */
package com.zalrolin.sonar.plugins.security.model.owasp;

public class OwaspReport {
  private OwaspSummary summary;
  private OwaspVulnerabilitiesBreakdownByCategory owaspVulnerabilitiesBreakdownByCategory;
  private OwaspVulnerabilitiesBreakdownByRule owaspVulnerabilitiesBreakdownByRule;
  private OwaspHotspotsBreakdownByRule owaspHotspotsBreakdownByRule;

  /**
   * Each part comes from its own no-argument constructor. The summary starts with rating A and
   * zero figures, and all three breakdowns start with empty row lists.
   */
  public OwaspReport() {
    this.summary = new OwaspSummary();
    this.owaspVulnerabilitiesBreakdownByCategory = new OwaspVulnerabilitiesBreakdownByCategory();
    this.owaspVulnerabilitiesBreakdownByRule = new OwaspVulnerabilitiesBreakdownByRule();
    this.owaspHotspotsBreakdownByRule = new OwaspHotspotsBreakdownByRule();
  }

  public OwaspSummary getSummary() {
    return summary;
  }

  /**
   * Passing null stores null, so any code that reads the summary afterwards gets null instead of
   * the default part.
   */
  public void setSummary(OwaspSummary summary) {
    this.summary = summary;
  }

  public OwaspVulnerabilitiesBreakdownByCategory getOwaspVulnerabilitiesBreakdownByCategory() {
    return owaspVulnerabilitiesBreakdownByCategory;
  }

  public void setOwaspVulnerabilitiesBreakdownByCategory(
      OwaspVulnerabilitiesBreakdownByCategory owaspVulnerabilitiesBreakdownByCategory) {
    this.owaspVulnerabilitiesBreakdownByCategory = owaspVulnerabilitiesBreakdownByCategory;
  }

  public OwaspVulnerabilitiesBreakdownByRule getOwaspVulnerabilitiesBreakdownByRule() {
    return owaspVulnerabilitiesBreakdownByRule;
  }

  public void setOwaspVulnerabilitiesBreakdownByRule(
      OwaspVulnerabilitiesBreakdownByRule owaspVulnerabilitiesBreakdownByRule) {
    this.owaspVulnerabilitiesBreakdownByRule = owaspVulnerabilitiesBreakdownByRule;
  }

  public OwaspHotspotsBreakdownByRule getOwaspHotspotsBreakdownByRule() {
    return owaspHotspotsBreakdownByRule;
  }

  public void setOwaspHotspotsBreakdownByRule(
      OwaspHotspotsBreakdownByRule owaspHotspotsBreakdownByRule) {
    this.owaspHotspotsBreakdownByRule = owaspHotspotsBreakdownByRule;
  }
}
