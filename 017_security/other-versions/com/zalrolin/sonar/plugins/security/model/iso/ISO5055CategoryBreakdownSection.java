/*
 * Holds the data for one category section of an ISO 5055 breakdown PDF: a title and a description,
 * the failed and processed CWE totals, a list of description rows and a list of per-CWE rows. It
 * has only getters and setters and no checks. Each setter stores the given reference as it is, so
 * a getter returns the same list instance that was set. A field that was never set stays null.
 */
package com.zalrolin.sonar.plugins.security.model.iso;

import com.zalrolin.sonar.plugins.security.model.pdf.PdfBreakdownSectionCommon;
import com.zalrolin.sonar.plugins.security.model.pdf.PdfDescriptionRow;

import java.util.List;

/**
 * ISO5055 Category Breakdown Section.
 * Represents a section of the ISO5055 category breakdown.
 */
public class ISO5055CategoryBreakdownSection extends PdfBreakdownSectionCommon {

	private String title;
	private String description;
	/**
	 * The CWE totals are kept as display text rather than numbers, so any counting or formatting
	 * must be done before they are set.
	 */
	private String totalCWEFailed;
	private String totalCWEProcessed;

	/**
	 * The description rows and the per-CWE rows are separate lists, and nothing here ties their
	 * sizes or their order together.
	 */
	private List<PdfDescriptionRow> iso5055PdfBreakdownCategoryDescriptionRows;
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
	
	public String getTotalCWEProcessed() {
		return totalCWEProcessed;
	}
	
	public void setTotalCWEProcessed(String totalCWEProcessed) {
		this.totalCWEProcessed = totalCWEProcessed;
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

}
