package es.lornelio.security.model.owasp;

import java.util.ArrayList;
import java.util.List;

/**
 * OWASP Top 10 report of one or more projects: the summary, the ten categories, and the rules
 * with open issues and with hotspots to review.
 */
public class OwaspReport {
  private OwaspReportSummary summary = new OwaspReportSummary();
  private List<OwaspCategory> owaspCategories = new ArrayList<>();
  private List<OwaspRule> owaspIssuesBreakdown = new ArrayList<>();
  private List<OwaspRule> owaspHotspotsBreakdown = new ArrayList<>();

  public OwaspReportSummary getSummary() { return summary; }
  public void setSummary(OwaspReportSummary summary) { this.summary = summary; }
  public List<OwaspCategory> getOwaspCategories() { return owaspCategories; }
  public void setOwaspCategories(List<OwaspCategory> owaspCategories) { this.owaspCategories = owaspCategories; }
  public List<OwaspRule> getOwaspIssuesBreakdown() { return owaspIssuesBreakdown; }
  public void setOwaspIssuesBreakdown(List<OwaspRule> owaspIssuesBreakdown) { this.owaspIssuesBreakdown = owaspIssuesBreakdown; }
  public List<OwaspRule> getOwaspHotspotsBreakdown() { return owaspHotspotsBreakdown; }
  public void setOwaspHotspotsBreakdown(List<OwaspRule> owaspHotspotsBreakdown) { this.owaspHotspotsBreakdown = owaspHotspotsBreakdown; }
}
