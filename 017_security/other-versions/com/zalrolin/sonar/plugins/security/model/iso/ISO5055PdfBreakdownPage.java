/*
 * Extends PdfBreakdownPage with a list of ISO 5055 category sections. The setter stores the given
 * list reference as it is, and the getter returns it, or null until it is set.
 */
package com.zalrolin.sonar.plugins.security.model.iso;

import com.zalrolin.sonar.plugins.security.model.pdf.PdfBreakdownPage;

import java.util.List;

public class ISO5055PdfBreakdownPage extends PdfBreakdownPage {

    private List<ISO5055CategoryBreakdownSection> iso5055CategoryBreakdownSections;

    public List<ISO5055CategoryBreakdownSection> getIso5055CategoryBreakdownSections() {
        return iso5055CategoryBreakdownSections;
    }

    public void setIso5055CategoryBreakdownSections(List<ISO5055CategoryBreakdownSection> iso5055CategoryBreakdownSections) {
        this.iso5055CategoryBreakdownSections = iso5055CategoryBreakdownSections;
    }
}
