package es.lornelio.security.model.owasp;

/**
 * Totals of an OWASP Top 10 report: open issues (formatted), rating (A..E) and technical debt.
 */
public class OwaspReportSummary {
  private String totalIssues = "0";
  private String rating = "A";
  private String techDebt = "0";

  public String getTotalIssues() { return totalIssues; }
  public void setTotalIssues(String totalIssues) { this.totalIssues = totalIssues; }
  public String getRating() { return rating; }
  public void setRating(String rating) { this.rating = rating; }
  public String getTechDebt() { return techDebt; }
  public void setTechDebt(String techDebt) { this.techDebt = techDebt; }
}
