/*
 * Headline figures of an OWASP report, all kept as strings: a rating, a vulnerability total, a
 * density, a risk factor and technical debt.
 */
package com.zalrolin.sonar.plugins.security.model.owasp;

public class OwaspSummary {
  /**
   * The defaults give a report rating "A" and "0" for every other figure. A summary that is never
   * filled in still shows values instead of null.
   */
  private String rating = "A";
  private String totalOwaspVulnerabilities = "0";
  private String totalDensity = "0";
  private String riskFactor = "0";
  private String techDebt = "0";

  public String getRating() {
    return rating;
  }

  public void setRating(String rating) {
    this.rating = rating;
  }

  public String getTotalOwaspVulnerabilities() {
    return totalOwaspVulnerabilities;
  }

  public void setTotalOwaspVulnerabilities(String totalOwaspVulnerabilities) {
    this.totalOwaspVulnerabilities = totalOwaspVulnerabilities;
  }

  public String getTotalDensity() {
    return totalDensity;
  }

  public void setTotalDensity(String totalDensity) {
    this.totalDensity = totalDensity;
  }

  public String getRiskFactor() {
    return riskFactor;
  }

  public void setRiskFactor(String riskFactor) {
    this.riskFactor = riskFactor;
  }

  public String getTechDebt() {
    return techDebt;
  }

  public void setTechDebt(String techDebt) {
    this.techDebt = techDebt;
  }
}
