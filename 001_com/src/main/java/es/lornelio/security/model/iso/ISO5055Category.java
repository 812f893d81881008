/*
 * Holds one characteristic's CWE results in three lists, along with its rating, its counts and the
 * rule keys. Callers fill the lists with ISO5055Issue entries and set the counts themselves.
 * Nothing here keeps the totals or the rating in step with the lists, so whoever fills one must
 * update the other.
 */
package es.lornelio.security.model.iso;

import java.util.ArrayList;
import java.util.List;

/**
 * One ISO 5055 characteristic: its CWEs split into failed, passed and not computable, its rating,
 * totals and the rules that detect its CWEs.
 */
public class ISO5055Category {
  private List<ISO5055Issue> passedCweList = new ArrayList<>();
  private List<ISO5055Issue> failedCweList = new ArrayList<>();
  /**
   * Meant for CWEs that no rule detects, which ISO5055Issue marks with rating "-".
   */
  private List<ISO5055Issue> noComputableCweList = new ArrayList<>();
  /**
   * Starts at A, so an unfilled category shows the best rating.
   */
  private String rating = "A";
  /**
   * Raw counts default to zero. The formatted fields below hold the display text and are set
   * separately, so changing a count does not change its text.
   */
  private int totalIssues;
  private int totalHotspots;
  /**
   * Starts as "0" to match the zero counts before anything is set.
   */
  private String formattedTotalIssues = "0";
  private String formattedTotalHotspots = "0";
  /**
   * Plain rule key strings, empty by default.
   */
  private List<String> rulesKeys = new ArrayList<>();

  public List<ISO5055Issue> getPassedCweList() { return passedCweList; }
  public void setPassedCweList(List<ISO5055Issue> passedCweList) { this.passedCweList = passedCweList; }
  public List<ISO5055Issue> getFailedCweList() { return failedCweList; }
  public void setFailedCweList(List<ISO5055Issue> failedCweList) { this.failedCweList = failedCweList; }
  public List<ISO5055Issue> getNoComputableCweList() { return noComputableCweList; }
  public void setNoComputableCweList(List<ISO5055Issue> noComputableCweList) { this.noComputableCweList = noComputableCweList; }
  public String getRating() { return rating; }
  public void setRating(String rating) { this.rating = rating; }
  public int getTotalIssues() { return totalIssues; }
  public void setTotalIssues(int totalIssues) { this.totalIssues = totalIssues; }
  public int getTotalHotspots() { return totalHotspots; }
  public void setTotalHotspots(int totalHotspots) { this.totalHotspots = totalHotspots; }
  public String getFormattedTotalIssues() { return formattedTotalIssues; }
  public void setFormattedTotalIssues(String formattedTotalIssues) { this.formattedTotalIssues = formattedTotalIssues; }
  public String getFormattedTotalHotspots() { return formattedTotalHotspots; }
  public void setFormattedTotalHotspots(String formattedTotalHotspots) { this.formattedTotalHotspots = formattedTotalHotspots; }
  public List<String> getRulesKeys() { return rulesKeys; }
  public void setRulesKeys(List<String> rulesKeys) { this.rulesKeys = rulesKeys; }
}
