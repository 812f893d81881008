/*
 * Describes one category section of an ISO 5055 breakdown. It holds a title, a description, a
 * category label, CWE totals for failed, passed and not supported, and the section's position
 * among all sections. It nests two lists: description rows and per-CWE rows. Every value is a
 * string and every field starts null, so numbers must be turned into text before they are set, and
 * each list must be set before it is read.
 */
package com.zalrolin.sonar.plugins.security.model.iso;

import com.zalrolin.sonar.plugins.security.model.pdf.PdfBreakdownSectionCommon;
import com.zalrolin.sonar.plugins.security.model.pdf.PdfDescriptionRow;

import java.util.List;

public class ISO5055CategoryBreakdownSection extends PdfBreakdownSectionCommon {
  private String title;

  private String description;
  /**
   * The CWE totals are kept as text. Nothing here checks that the failed, passed and not-supported
   * totals are consistent with each other or with the rows.
   */
  private String totalCWEFailed;
  private String totalCWEPassed;
  private String totalCWENotSupported;

  /**
   * The position is also text, so section 2 of 5 arrives as the strings "2" and "5". The two
   * values are never compared or validated here.
   */
  private String totalSections;
  private String currentSection;

  private String category;

  /**
   * Description rows shown for this category. Null until the setter runs.
   */
  private List<PdfDescriptionRow> iso5055PdfBreakdownCategoryDescriptionRows;

  /**
   * The per-CWE rows of this category, each giving one CWE with its issue and hotspot counts and
   * its status. Null until set.
   */
  private List<ISO5055PdfCategoryBreakdownSectionRow> iso5055PdfCategoryBreakdownSectionRows;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getTotalCWEFailed() {
    return totalCWEFailed;
  }

  public void setTotalCWEFailed(String totalCWEFailed) {
    this.totalCWEFailed = totalCWEFailed;
  }

  public List<PdfDescriptionRow> getIso5055PdfBreakdownCategoryDescriptionRows() {
    return iso5055PdfBreakdownCategoryDescriptionRows;
  }

  public void setIso5055PdfBreakdownCategoryDescriptionRows(
      List<PdfDescriptionRow> iso5055PdfBreakdownCategoryDescriptionRows) {
    this.iso5055PdfBreakdownCategoryDescriptionRows = iso5055PdfBreakdownCategoryDescriptionRows;
  }

  public List<ISO5055PdfCategoryBreakdownSectionRow> getIso5055PdfCategoryBreakdownSectionRows() {
    return iso5055PdfCategoryBreakdownSectionRows;
  }

  public void setIso5055PdfCategoryBreakdownSectionRows(
      List<ISO5055PdfCategoryBreakdownSectionRow> iso5055PdfCategoryBreakdownSectionRows) {
    this.iso5055PdfCategoryBreakdownSectionRows = iso5055PdfCategoryBreakdownSectionRows;
  }

  public String getTotalCWEPassed() {
    return totalCWEPassed;
  }

  public void setTotalCWEPassed(String totalCWEPassed) {
    this.totalCWEPassed = totalCWEPassed;
  }

  public String getTotalCWENotSupported() {
    return totalCWENotSupported;
  }

  public void setTotalCWENotSupported(String totalCWENotSupported) {
    this.totalCWENotSupported = totalCWENotSupported;
  }

  public String getTotalSections() {
    return totalSections;
  }

  public void setTotalSections(String totalSections) {
    this.totalSections = totalSections;
  }

  public String getCurrentSection() {
    return currentSection;
  }

  public void setCurrentSection(String currentSection) {
    this.currentSection = currentSection;
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }
}
