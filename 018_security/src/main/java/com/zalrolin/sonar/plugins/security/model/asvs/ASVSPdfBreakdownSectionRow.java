/*
 * One section of an ASVS breakdown. It holds a title, the passed and failed requirement counts as
 * text, and the requirement rows nested under the section. It extends PdfBreakdownSectionCommon.
 */
package com.zalrolin.sonar.plugins.security.model.asvs;

import com.zalrolin.sonar.plugins.security.model.pdf.PdfBreakdownSectionCommon;

import java.util.List;

public class ASVSPdfBreakdownSectionRow extends PdfBreakdownSectionCommon {
  private String title;
  /**
   * The passed and failed counts are stored as strings, so whatever text the caller sets is shown
   * as it is. Nothing here parses, checks or adds up these values.
   */
  private String requirementsPassed;
  private String requirementsFailed;

  /**
   * Null until setRequirementRowList is called. The getter returns this same list object, so rows
   * added through it stay in this section.
   */
  private List<ASVSPdfBreakdownRequirementRow> requirementRowList;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getRequirementsPassed() {
    return requirementsPassed;
  }

  public void setRequirementsPassed(String requirementsPassed) {
    this.requirementsPassed = requirementsPassed;
  }

  public String getRequirementsFailed() {
    return requirementsFailed;
  }

  public void setRequirementsFailed(String requirementsFailed) {
    this.requirementsFailed = requirementsFailed;
  }

  public List<ASVSPdfBreakdownRequirementRow> getRequirementRowList() {
    return requirementRowList;
  }

  public void setRequirementRowList(
      List<ASVSPdfBreakdownRequirementRow> requirementRowList) {
    this.requirementRowList = requirementRowList;
  }
}
