/*
 * Extends PdfBreakdownPage with the ISO 5055 category sections of a breakdown page.
 */
package com.zalrolin.sonar.plugins.security.model.iso;

import com.zalrolin.sonar.plugins.security.model.pdf.PdfBreakdownPage;

import java.util.ArrayList;
import java.util.List;

public class ISO5055PdfBreakdownPage extends PdfBreakdownPage {
  /**
   * Starts as an empty list, so sections can be added through the getter without a null check. The
   * setter replaces the list and can store null.
   */
  private List<ISO5055CategoryBreakdownSection> iso5055CategoryBreakdownSections = new ArrayList<>();


  public List<ISO5055CategoryBreakdownSection> getIso5055CategoryBreakdownSections() {
    return iso5055CategoryBreakdownSections;
  }

  public void setIso5055CategoryBreakdownSections(
      List<ISO5055CategoryBreakdownSection> iso5055CategoryBreakdownSections) {
    this.iso5055CategoryBreakdownSections = iso5055CategoryBreakdownSections;
  }
}
