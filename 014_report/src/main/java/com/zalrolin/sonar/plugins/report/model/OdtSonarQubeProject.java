/*
 * Mutable bean describing a project for display: key, name, last analysis, version, three forms of
 * its qualifier, quality gate status and branch information. Every field is a String, set and
 * returned unchanged with no validation, so any of them may be null until its setter runs.
 */
package com.zalrolin.sonar.plugins.report.model;

public class OdtSonarQubeProject {
    private String key;
    private String name;
    private String lastAnalysis;
    private String version;
    /**
     * The qualifier is held as separate key, name and translated strings; nothing in this class
     * keeps the three consistent with each other.
     */
    private String sonarQubeQualifierKey;
    private String sonarQubeQualifierName;
    private String sonarQubeQualifierTranslated;
    private String qualityGateStatus;
    private String branchName;
    /**
     * Main-branch status is a String rather than a boolean, so callers compare text instead of
     * testing a flag.
     */
    private String isMainBranch;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastAnalysis() {
        return lastAnalysis;
    }

    public void setLastAnalysis(String lastAnalysis) {
        this.lastAnalysis = lastAnalysis;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSonarQubeQualifierKey() {
        return sonarQubeQualifierKey;
    }

    public void setSonarQubeQualifierKey(String sonarQubeQualifierKey) {
        this.sonarQubeQualifierKey = sonarQubeQualifierKey;
    }

    public String getSonarQubeQualifierName() {
        return sonarQubeQualifierName;
    }

    public void setSonarQubeQualifierName(String sonarQubeQualifierName) {
        this.sonarQubeQualifierName = sonarQubeQualifierName;
    }

    public String getSonarQubeQualifierTranslated() {
        return sonarQubeQualifierTranslated;
    }

    public void setSonarQubeQualifierTranslated(String sonarQubeQualifierTranslated) {
        this.sonarQubeQualifierTranslated = sonarQubeQualifierTranslated;
    }

    public String getQualityGateStatus() {
        return qualityGateStatus;
    }

    public void setQualityGateStatus(String qualityGateStatus) {
        this.qualityGateStatus = qualityGateStatus;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getIsMainBranch() {
        return isMainBranch;
    }

    public void setIsMainBranch(String isMainBranch) {
        this.isMainBranch = isMainBranch;
    }
}
