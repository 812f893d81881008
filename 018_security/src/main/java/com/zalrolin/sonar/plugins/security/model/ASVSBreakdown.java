/*
 * Holds the results of an ASVS breakdown: chapter summaries, sections with their requirements, and
 * overall issue and hotspot totals. It is a plain mutable bean, and its setters store the given
 * lists by reference; the lists start null and the totals start at zero.
 */
package com.zalrolin.sonar.plugins.security.model;

import java.util.List;

public class ASVSBreakdown {

    private List<ASVSChapter> asvsChapters;
    private List<ASVSSection> asvsSections;
    /**
     * These totals are set on their own and are not derived here from the chapter or section
     * lists.
     */
    private int totalIssues;
    private int totalHotspots;

    public List<ASVSChapter> getAsvsChapters() {
        return asvsChapters;
    }

    public void setAsvsChapters(List<ASVSChapter> asvsChapters) {
        this.asvsChapters = asvsChapters;
    }

    public List<ASVSSection> getAsvsSections() {
        return asvsSections;
    }

    public void setAsvsSections(List<ASVSSection> asvsSections) {
        this.asvsSections = asvsSections;
    }

    public int getTotalIssues() {
        return totalIssues;
    }

    public void setTotalIssues(int totalIssues) {
        this.totalIssues = totalIssues;
    }

    public int getTotalHotspots() {
        return totalHotspots;
    }

    public void setTotalHotspots(int totalHotspots) {
        this.totalHotspots = totalHotspots;
    }
}
