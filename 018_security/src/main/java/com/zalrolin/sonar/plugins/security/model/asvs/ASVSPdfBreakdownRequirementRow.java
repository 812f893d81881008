/*
 * One requirement line in a PDF breakdown section. It carries what is printed (id, CWE, rating,
 * level ticks and counts), where the row is drawn, and its description already split into
 * positioned lines. All fields are set one by one, and the numbers stay at zero and the booleans
 * at false until then.
 */
package com.zalrolin.sonar.plugins.security.model.asvs;

import com.zalrolin.sonar.plugins.security.model.pdf.PdfDescriptionRow;

import java.util.List;

/**
 * One ASVS requirement row of a PDF breakdown section.
 */
public class ASVSPdfBreakdownRequirementRow {
  private String requirementId;
  /**
   * Text rather than a number, so it is printed exactly as set.
   */
  private String cweCode;
  private String rating;
  /**
   * Set independently of one another, so any combination of the three flags can be stored. Nothing
   * here derives them from a level number.
   */
  private boolean level1;
  private boolean level2;
  private boolean level3;
  /**
   * Issues and hotspots are counted separately. A requirement with only hotspots has issuesCount
   * 0.
   */
  private int issuesCount;
  private int hotspotsCount;
  /**
   * Together with yPosition, this places the row on the page. Each description row carries its own
   * position as well.
   */
  private int xPosition;
  private int yPosition;
  /**
   * One PdfDescriptionRow per wrapped line, in drawing order. The field stays null until set.
   */
  private List<PdfDescriptionRow> asvsPdfBreakdownRequirementDescriptionRows;

  public String getRequirementId() { return requirementId; }
  public void setRequirementId(String requirementId) { this.requirementId = requirementId; }
  public String getCweCode() { return cweCode; }
  public void setCweCode(String cweCode) { this.cweCode = cweCode; }
  public String getRating() { return rating; }
  public void setRating(String rating) { this.rating = rating; }
  public boolean isLevel1() { return level1; }
  public void setLevel1(boolean level1) { this.level1 = level1; }
  public boolean isLevel2() { return level2; }
  public void setLevel2(boolean level2) { this.level2 = level2; }
  public boolean isLevel3() { return level3; }
  public void setLevel3(boolean level3) { this.level3 = level3; }
  public int getIssuesCount() { return issuesCount; }
  public void setIssuesCount(int issuesCount) { this.issuesCount = issuesCount; }
  public int getHotspotsCount() { return hotspotsCount; }
  public void setHotspotsCount(int hotspotsCount) { this.hotspotsCount = hotspotsCount; }
  public int getXPosition() { return xPosition; }
  public void setXPosition(int xPosition) { this.xPosition = xPosition; }
  public int getYPosition() { return yPosition; }
  public void setYPosition(int yPosition) { this.yPosition = yPosition; }
  public List<PdfDescriptionRow> getAsvsPdfBreakdownRequirementDescriptionRows() { return asvsPdfBreakdownRequirementDescriptionRows; }
  public void setAsvsPdfBreakdownRequirementDescriptionRows(List<PdfDescriptionRow> rows) { this.asvsPdfBreakdownRequirementDescriptionRows = rows; }
}
