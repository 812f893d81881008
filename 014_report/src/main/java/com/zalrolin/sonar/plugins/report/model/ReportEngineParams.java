/*
 * Mutable holder passed to report building. Every field starts as null or false and changes only
 * through its setter, with no checks, so readers must handle whatever was left unset.
 */
package com.zalrolin.sonar.plugins.report.model;

import es.lornelio.model.SonarQubeIssueType;

import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.sonarqube.ws.client.WsClient;

/**
 * What a report engine or report handler needs to build one report.
 */
public class ReportEngineParams {
    /**
     * PDFBox document the report is written into; this holder neither opens nor closes it.
     */
    private PDDocument document;
    private String projectKey;
    /**
     * Branch and pull request are stored independently, and nothing here stops both from being
     * set.
     */
    private String branch;
    private String pullRequest;
    private Locale userLocale;
    /**
     * Client through which the SonarQube web services are queried for this report.
     */
    private WsClient wsClient;
    /**
     * The array is stored and returned as the same reference, so a caller that changes its
     * elements changes what every later reader sees.
     */
    private SonarQubeIssueType[] issueTypes;
    /**
     * Both flags read false until set.
     */
    private boolean trialLicense;
    private boolean addHotspotsParam;

    public PDDocument getDocument() {
        return document;
    }

    public void setDocument(PDDocument document) {
        this.document = document;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getPullRequest() {
        return pullRequest;
    }

    public void setPullRequest(String pullRequest) {
        this.pullRequest = pullRequest;
    }

    public Locale getUserLocale() {
        return userLocale;
    }

    public void setUserLocale(Locale userLocale) {
        this.userLocale = userLocale;
    }

    public WsClient getWsClient() {
        return wsClient;
    }

    public void setWsClient(WsClient wsClient) {
        this.wsClient = wsClient;
    }

    public SonarQubeIssueType[] getIssueTypes() {
        return issueTypes;
    }

    public void setIssueTypes(SonarQubeIssueType[] issueTypes) {
        this.issueTypes = issueTypes;
    }

    public boolean isTrialLicense() {
        return trialLicense;
    }

    public void setTrialLicense(boolean trialLicense) {
        this.trialLicense = trialLicense;
    }

    public boolean isAddHotspotsParam() {
        return addHotspotsParam;
    }

    public void setAddHotspotsParam(boolean addHotspotsParam) {
        this.addHotspotsParam = addHotspotsParam;
    }
}
