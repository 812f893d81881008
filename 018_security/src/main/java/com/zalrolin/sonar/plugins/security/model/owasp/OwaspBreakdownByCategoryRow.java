/*
 * One category row of an OWASP vulnerability breakdown. For each severity level (blocker,
 * critical, major, minor and info) it pairs a count with a rules string, and it pairs the hotspot
 * count with a hotspot ids string. A new row starts with rating "A" and every count at zero, so a
 * category with no findings only needs its name set. The rules and ids strings start null. No
 * totals or ratings are worked out here; every value is set from outside.
 */
package com.zalrolin.sonar.plugins.security.model.owasp;

public class OwaspBreakdownByCategoryRow {
  private String category;
  /**
   * Default rating for a row that is never given one.
   */
  private String rating = "A";
  /**
   * Counts are long and start at zero. The setters store any value they are given without checking
   * it.
   */
  private long blockerVulnerabilities = 0;
  /**
   * Rules text for this severity. Its format is whatever the caller sets, and it is null until
   * set.
   */
  private String blockerRules;

  private long criticalVulnerabilities = 0;
  private String criticalRules;

  private long majorVulnerabilities = 0;
  private String majorRules;

  private long minorVulnerabilities = 0;
  private String minorRules;

  private long infoVulnerabilities = 0;
  private String infoRules;
  /**
   * The hotspot count and its ids string are kept apart from the severity counts above, so
   * hotspots are not part of any vulnerability figure in this row.
   */
  private long hotspots = 0;
  private String hotspotsIds;

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getRating() {
    return rating;
  }

  public void setRating(String rating) {
    this.rating = rating;
  }

  public long getBlockerVulnerabilities() {
    return blockerVulnerabilities;
  }

  public String getBlockerRules() {
    return blockerRules;
  }

  public void setBlockerRules(String blockerRules) {
    this.blockerRules = blockerRules;
  }

  public void setBlockerVulnerabilities(long blockerVulnerabilities) {
    this.blockerVulnerabilities = blockerVulnerabilities;
  }

  public long getCriticalVulnerabilities() {
    return criticalVulnerabilities;
  }

  public String getCriticalRules() {
    return criticalRules;
  }

  public void setCriticalRules(String criticalRules) {
    this.criticalRules = criticalRules;
  }

  public void setCriticalVulnerabilities(long criticalVulnerabilities) {
    this.criticalVulnerabilities = criticalVulnerabilities;
  }

  public long getMajorVulnerabilities() {
    return majorVulnerabilities;
  }

  public void setMajorVulnerabilities(long majorVulnerabilities) {
    this.majorVulnerabilities = majorVulnerabilities;
  }

  public String getMajorRules() {
    return majorRules;
  }

  public void setMajorRules(String majorRules) {
    this.majorRules = majorRules;
  }

  public long getMinorVulnerabilities() {
    return minorVulnerabilities;
  }

  public void setMinorVulnerabilities(long minorVulnerabilities) {
    this.minorVulnerabilities = minorVulnerabilities;
  }

  public String getMinorRules() {
    return minorRules;
  }

  public void setMinorRules(String minorRules) {
    this.minorRules = minorRules;
  }

  public long getInfoVulnerabilities() {
    return infoVulnerabilities;
  }

  public void setInfoVulnerabilities(long infoVulnerabilities) {
    this.infoVulnerabilities = infoVulnerabilities;
  }

  public String getInfoRules() {
    return infoRules;
  }

  public void setInfoRules(String infoRules) {
    this.infoRules = infoRules;
  }

  public long getHotspots() {
    return hotspots;
  }

  public void setHotspots(long hotspots) {
    this.hotspots = hotspots;
  }

  public String getHotspotsIds() {
    return hotspotsIds;
  }

  public void setHotspotsIds(String hotspotsIds) {
    this.hotspotsIds = hotspotsIds;
  }
}
