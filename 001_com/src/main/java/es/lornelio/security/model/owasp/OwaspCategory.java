/*
 * Accumulates one category's open issue counts per severity and collects its hotspot keys. The
 * category name is fixed at construction. Counts grow only through addVulnerabilities. Callers add
 * hotspots through the live list returned by getHotspotKeys, and the hotspot count and the
 * comma-joined ids are derived from that list.
 */
package es.lornelio.security.model.owasp;

import java.util.ArrayList;
import java.util.List;

/**
 * One OWASP Top 10 category (A1..A10) of a report: open issues per severity, its rating and its
 * hotspots.
 */
public class OwaspCategory {
  /**
   * Final and set only by the single constructor.
   */
  private final String category;
  private String rating = "A";
  private long blockerVulnerabilities;
  private long criticalVulnerabilities;
  private long majorVulnerabilities;
  private long minorVulnerabilities;
  private long infoVulnerabilities;
  private final List<String> hotspotKeys = new ArrayList<>();

  public OwaspCategory(String category) {
    this.category = category;
  }

  /** Adds the issues of one severity (BLOCKER..INFO); other values are ignored. */
  public void addVulnerabilities(String severity, long count) {
    // A String switch throws NullPointerException when severity is null. Matching is exact, so
    // "blocker" or "HIGH" changes no count.
    switch (severity) {
      case "BLOCKER": blockerVulnerabilities += count; break;
      case "CRITICAL": criticalVulnerabilities += count; break;
      case "MAJOR": majorVulnerabilities += count; break;
      case "MINOR": minorVulnerabilities += count; break;
      case "INFO": infoVulnerabilities += count; break;
      default: break;
    }
  }

  public String getCategory() { return category; }
  public String getRating() { return rating; }
  public void setRating(String rating) { this.rating = rating; }
  public long getBlockerVulnerabilities() { return blockerVulnerabilities; }
  public long getCriticalVulnerabilities() { return criticalVulnerabilities; }
  public long getMajorVulnerabilities() { return majorVulnerabilities; }
  public long getMinorVulnerabilities() { return minorVulnerabilities; }
  public long getInfoVulnerabilities() { return infoVulnerabilities; }
  /**
   * The count is the list size, so a key added twice counts twice.
   */
  public long getHotspots() { return hotspotKeys.size(); }
  /**
   * An empty list gives an empty string, and keys k1 and k2 give "k1,k2".
   */
  public String getHotspotsIds() { return String.join(",", hotspotKeys); }
  public List<String> getHotspotKeys() { return hotspotKeys; }
}
