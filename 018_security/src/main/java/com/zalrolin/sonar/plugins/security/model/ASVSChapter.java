/*
 * Carries one chapter's summary in an ASVS assessment: a short code and name, a rating, counts of
 * passed and failed requirements, and issue and hotspot counts alongside their identifiers. Every
 * field is a plain getter and setter pair with no validation or derivation.
 */
package com.zalrolin.sonar.plugins.security.model;

public class ASVSChapter {
    private String shortCode;
    private String chapterName;
    /**
     * Kept as free text; nothing here restricts it to a fixed scale.
     */
    private String rating;
    /**
     * Passed and failed counts are set separately, so their sum is only as consistent as the code
     * that fills them.
     */
    private int totalRequirementPassed;
    private int totalRequirementFailed;
    /**
     * This count is stored apart from issuesIds and is not computed from it.
     */
    private int totalIssues;
    /**
     * All identifiers sit in one String rather than a list, so their separator is whatever the
     * producer used; hotspotsIds works the same way.
     */
    private String issuesIds;
    private int totalHotspots;
    private String hotspotsIds;

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getChapterName() {
        return chapterName;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public int getTotalRequirementPassed() {
        return totalRequirementPassed;
    }

    public void setTotalRequirementPassed(int totalRequirementPassed) {
        this.totalRequirementPassed = totalRequirementPassed;
    }

    public int getTotalRequirementFailed() {
        return totalRequirementFailed;
    }

    public void setTotalRequirementFailed(int totalRequirementFailed) {
        this.totalRequirementFailed = totalRequirementFailed;
    }

    public int getTotalIssues() {
        return totalIssues;
    }

    public void setTotalIssues(int totalIssues) {
        this.totalIssues = totalIssues;
    }

    public String getIssuesIds() {
        return issuesIds;
    }

    public void setIssuesIds(String issuesIds) {
        this.issuesIds = issuesIds;
    }

    public int getTotalHotspots() {
        return totalHotspots;
    }

    public void setTotalHotspots(int totalHotspots) {
        this.totalHotspots = totalHotspots;
    }

    public String getHotspotsIds() {
        return hotspotsIds;
    }

    public void setHotspotsIds(String hotspotsIds) {
        this.hotspotsIds = hotspotsIds;
    }
}
