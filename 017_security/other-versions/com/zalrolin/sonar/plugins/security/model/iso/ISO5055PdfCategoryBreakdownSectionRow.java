/*
 * One CWE row of an ISO 5055 category section, holding an id, a name, and issue and hotspot
 * totals, all as strings.
 */
package com.zalrolin.sonar.plugins.security.model.iso;

import com.zalrolin.sonar.plugins.security.model.pdf.PdfBreakdownSectionCommon;

/**
 * ISO5055 Category Breakdown Section Row
 * Represents a row in the ISO5055 category breakdown section.
 */
public class ISO5055PdfCategoryBreakdownSectionRow extends PdfBreakdownSectionCommon {

	private static final String ID_PREFIX = "CWE-";

	private String id;
	private String name;
	private String totalIssues;
	private String totalHotspots;

	/**
	 * Always puts the "CWE-" prefix before the stored id, so setId expects the bare code. Setting
	 * "79" gives "CWE-79", and an id that was never set gives the text "CWE-null".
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

}
