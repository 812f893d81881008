package es.lornelio.security.model.cwe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * CWE Top 25 report: open issues per category and severity (in the order of the Top 25 list),
 * the rating and the technical debt in minutes.
 */
public class CweReport {
  private List<Map<String, Long>> issuesPerCweCategory = new ArrayList<>();
  private String cweRating = "A";
  private long debt;

  public List<Map<String, Long>> getIssuesPerCweCategory() { return issuesPerCweCategory; }
  public void setIssuesPerCweCategory(List<Map<String, Long>> issuesPerCweCategory) { this.issuesPerCweCategory = issuesPerCweCategory; }
  public String getCweRating() { return cweRating; }
  public void setCweRating(String cweRating) { this.cweRating = cweRating; }
  public long getDebt() { return debt; }
  public void setDebt(long debt) { this.debt = debt; }
}
