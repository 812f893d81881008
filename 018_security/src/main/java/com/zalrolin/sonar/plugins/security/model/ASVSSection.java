/*
 * Groups the requirements of one section of an ASVS chapter with a title, a rating and counts of
 * total, passed, failed and non-computable requirements. It is a plain mutable bean with no logic
 * of its own.
 */
package com.zalrolin.sonar.plugins.security.model;

import java.util.List;

public class ASVSSection {
    /**
     * Ties the section to a chapter only through this code; it holds no reference to an
     * ASVSChapter object.
     */
    private String chapterShortCode;
    private String title;
    private String rating;
    /**
     * The setter stores the given list by reference, and the field is null until it is set.
     */
    private List<ASVSRequirement> asvsRequirementList;
    /**
     * The four counts are independent fields, and none is computed from asvsRequirementList or
     * from the others.
     */
    private int totalRequirement;
    private int totalOkRequirement;
    private int totalFailRequirement;
    private int totalNotComputable;

    public String getChapterShortCode() {
        return chapterShortCode;
    }

    public void setChapterShortCode(String chapterShortCode) {
        this.chapterShortCode = chapterShortCode;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public List<ASVSRequirement> getAsvsRequirementList() {
        return asvsRequirementList;
    }

    public void setAsvsRequirementList(List<ASVSRequirement> asvsRequirementList) {
        this.asvsRequirementList = asvsRequirementList;
    }

    public int getTotalRequirement() {
        return totalRequirement;
    }

    public void setTotalRequirement(int totalRequirement) {
        this.totalRequirement = totalRequirement;
    }

    public int getTotalOkRequirement() {
        return totalOkRequirement;
    }

    public void setTotalOkRequirement(int totalOkRequirement) {
        this.totalOkRequirement = totalOkRequirement;
    }

    public int getTotalFailRequirement() {
        return totalFailRequirement;
    }

    public void setTotalFailRequirement(int totalFailRequirement) {
        this.totalFailRequirement = totalFailRequirement;
    }

    public int getTotalNotComputable() {
        return totalNotComputable;
    }

    public void setTotalNotComputable(int totalNotComputable) {
        this.totalNotComputable = totalNotComputable;
    }
}
