/*
 * Holds the overall ISO 5055 result: the breakdown with its four categories plus the report-wide
 * rating and totals. The defaults describe an empty report: rating A, zero counts and formatted
 * counts of "0".
 */
package es.lornelio.security.model.iso;

/**
 * ISO/IEC 5055 report of a set of projects: the overall rating and totals and the breakdown per
 * characteristic.
 */
public class ISO5055Report {
  /**
   * Created eagerly so a new report already has four empty categories.
   */
  private ISO5055Breakdown iso5055Breakdown = new ISO5055Breakdown();
  private String rating = "A";
  /**
   * Raw totals. The formatted strings do not follow them and must be set alongside them for
   * display.
   */
  private int totalIssues;
  private int totalHotspots;
  /**
   * Count of CWEs that could not be computed. It starts at zero and is not derived from the
   * category lists here.
   */
  private int totalCweNoComputables;
  private String formattedTotalIssues = "0";
  private String formattedTotalHotspots = "0";

  public ISO5055Breakdown getIso5055Breakdown() { return iso5055Breakdown; }
  public void setIso5055Breakdown(ISO5055Breakdown iso5055Breakdown) { this.iso5055Breakdown = iso5055Breakdown; }
  public String getRating() { return rating; }
  public void setRating(String rating) { this.rating = rating; }
  public int getTotalIssues() { return totalIssues; }
  public void setTotalIssues(int totalIssues) { this.totalIssues = totalIssues; }
  public int getTotalHotspots() { return totalHotspots; }
  public void setTotalHotspots(int totalHotspots) { this.totalHotspots = totalHotspots; }
  public int getTotalCweNoComputables() { return totalCweNoComputables; }
  public void setTotalCweNoComputables(int totalCweNoComputables) { this.totalCweNoComputables = totalCweNoComputables; }
  public String getFormattedTotalIssues() { return formattedTotalIssues; }
  public void setFormattedTotalIssues(String formattedTotalIssues) { this.formattedTotalIssues = formattedTotalIssues; }
  public String getFormattedTotalHotspots() { return formattedTotalHotspots; }
  public void setFormattedTotalHotspots(String formattedTotalHotspots) { this.formattedTotalHotspots = formattedTotalHotspots; }
}
