/*
 * Describes one ASVS requirement as shown in a report: its id, description and CWE code, the
 * levels it belongs to, issue and hotspot counts, a severity, a rating and the related keys. All
 * fields are plain settable values with no checks or derived data.
 */
package com.zalrolin.sonar.plugins.security.model;

public class ASVSRequirement {
    private String requirementId;
    private String description;
    private String cweCode;
    /**
     * The three level flags are independent booleans, so a requirement can be marked for several
     * levels at once or for none.
     */
    private boolean isLevel1;
    private boolean isLevel2;
    private boolean isLevel3;
    /**
     * The counts start at zero and stay there until a setter is called.
     */
    private int issuesCount;
    private int hotspotsCount;
    private String severity;
    private String rating;
    /**
     * Keys are joined in one String rather than a list, and any format is left to whoever sets it.
     */
    private String keys;

    public String getRequirementId() {
        return requirementId;
    }

    public void setRequirementId(String requirementId) {
        this.requirementId = requirementId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCweCode() {
        return cweCode;
    }

    public void setCweCode(String cweCode) {
        this.cweCode = cweCode;
    }

    public boolean isLevel1() {
        return isLevel1;
    }

    /**
     * Because the accessors are isLevel1 and setLevel1, bean-based tools see a property named
     * level1 rather than isLevel1; the same holds for levels 2 and 3.
     */
    public void setLevel1(boolean level1) {
        isLevel1 = level1;
    }

    public boolean isLevel2() {
        return isLevel2;
    }

    public void setLevel2(boolean level2) {
        isLevel2 = level2;
    }

    public boolean isLevel3() {
        return isLevel3;
    }

    public void setLevel3(boolean level3) {
        isLevel3 = level3;
    }

    public int getIssuesCount() {
        return issuesCount;
    }

    public void setIssuesCount(int issuesCount) {
        this.issuesCount = issuesCount;
    }

    public int getHotspotsCount() {
        return hotspotsCount;
    }

    public void setHotspotsCount(int hotspotsCount) {
        this.hotspotsCount = hotspotsCount;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }
}
