/*
 * One CWE row in an ISO 5055 category section. It holds the id, name, issue count, hotspot count
 * and status, all as strings.
 */
package com.zalrolin.sonar.plugins.security.model.iso;

import com.zalrolin.sonar.plugins.security.model.pdf.PdfBreakdownSectionCommon;

public class ISO5055PdfCategoryBreakdownSectionRow extends PdfBreakdownSectionCommon {
  private static final String ID_PREFIX = "CWE-";
  private String id;
  private String name;
  private String totalIssues;
  private String totalHotspots;
  private String status;

  /**
   * The prefix is added on every read and the raw id is stored without it. So setId("79") gives
   * "CWE-79", an id that already carries the prefix gives "CWE-CWE-79", and an unset id gives
   * "CWE-null".
   */
  public String getId() {
    return ID_PREFIX + id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getTotalIssues() {
    return totalIssues;
  }

  public void setTotalIssues(String totalIssues) {
    this.totalIssues = totalIssues;
  }

  public String getTotalHotspots() {
    return totalHotspots;
  }

  public void setTotalHotspots(String totalHotspots) {
    this.totalHotspots = totalHotspots;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }
}
