/*
 * Holds the per-category OWASP rows together with grand totals for each severity and for hotspots.
 * The totals are separate fields set by the caller, and nothing here adds up the rows. Keeping the
 * totals in line with the rows is up to whoever fills this object.
 */
package com.zalrolin.sonar.plugins.security.model.owasp;

import java.util.ArrayList;
import java.util.List;

public class OwaspVulnerabilitiesBreakdownByCategory {
  /**
   * Created empty in the constructor. The getter returns this same list, so rows added through it
   * stay here.
   */
  private List<OwaspBreakdownByCategoryRow> owaspBreakdownByCategoryRows;
  /**
   * Each total starts at zero, so a breakdown with no rows reports zeros without any setter call.
   */
  private long totalBlocker = 0;
  private long totalCritical = 0;
  private long totalMajor = 0;
  private long totalMinor = 0;
  private long totalInfo = 0;
  private long totalHotspots = 0;

  public OwaspVulnerabilitiesBreakdownByCategory() {
    owaspBreakdownByCategoryRows = new ArrayList<>();
  }

  public List<OwaspBreakdownByCategoryRow> getOwaspBreakdownByCategoryRows() {
    return owaspBreakdownByCategoryRows;
  }

  public void setOwaspBreakdownByCategoryRows(
      List<OwaspBreakdownByCategoryRow> owaspBreakdownByCategoryRows) {
    this.owaspBreakdownByCategoryRows = owaspBreakdownByCategoryRows;
  }

  public long getTotalBlocker() {
    return totalBlocker;
  }

  public void setTotalBlocker(long totalBlocker) {
    this.totalBlocker = totalBlocker;
  }

  public long getTotalCritical() {
    return totalCritical;
  }

  public void setTotalCritical(long totalCritical) {
    this.totalCritical = totalCritical;
  }

  public long getTotalMajor() {
    return totalMajor;
  }

  public void setTotalMajor(long totalMajor) {
    this.totalMajor = totalMajor;
  }

  public long getTotalMinor() {
    return totalMinor;
  }

  public void setTotalMinor(long totalMinor) {
    this.totalMinor = totalMinor;
  }

  public long getTotalInfo() {
    return totalInfo;
  }

  public void setTotalInfo(long totalInfo) {
    this.totalInfo = totalInfo;
  }

  public long getTotalHotspots() {
    return totalHotspots;
  }

  public void setTotalHotspots(long totalHotspots) {
    this.totalHotspots = totalHotspots;
  }
}
