/*
 * Extends PdfBreakdownPage with a list of ASVS section rows. The list is null until
 * setAsvsPdfBreakdownSectionRows is called, so readers must check for null before that.
 */
package com.zalrolin.sonar.plugins.security.model.asvs;

import com.zalrolin.sonar.plugins.security.model.pdf.PdfBreakdownPage;

import java.util.List;

public class ASVSPdfBreakdownPage extends PdfBreakdownPage {
  private List<ASVSPdfBreakdownSectionRow> asvsPdfBreakdownSectionRows;

  public List<ASVSPdfBreakdownSectionRow> getAsvsPdfBreakdownSectionRows() {
    return asvsPdfBreakdownSectionRows;
  }

  public void setAsvsPdfBreakdownSectionRows(List<ASVSPdfBreakdownSectionRow> asvsPdfBreakdownSectionRows) {
    this.asvsPdfBreakdownSectionRows = asvsPdfBreakdownSectionRows;
  }
}
