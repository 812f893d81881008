/*
 * Mutable holder for one mail request, with no validation and no defaults beyond null and false.
 * It carries the web-service client and user locale, and the target resource with an optional
 * branch or pull request. It also holds project details, the base URL for links, flags choosing
 * report kinds and the recipient string. The handler sets the base URL after
 * getMailParamsFromRequest returns the object, and reads the resource key for logging.
 */
package com.zalrolin.sonar.plugins.report.notification;

import es.lornelio.api.SonarQubeProject;

import java.util.Locale;

import org.sonarqube.ws.client.WsClient;

public class MailParams {

    private WsClient wsClient;
    private Locale userLocale;
    /**
     * Key of the resource the mail concerns; the handler logs it before rendering.
     */
    private String resource;
    private String branch;
    /**
     * Branch and pull request are independent fields; nothing here prevents both from being set at
     * once.
     */
    private String pullRequest;
    private SonarQubeProject sonarQubeProject;
    /**
     * Set by the handler from the server's public root URL, replacing any earlier value.
     */
    private String baseUrl;
    private String projectName;

    /**
     * Every flag starts false and stays so until its setter is called with true.
     */
    private boolean enablePdfExecutive;
    private boolean enablePdfIssuesSummary;
    private boolean enablePdfIssuesFull;
    private boolean enableExcelReport;
    private boolean enableOdtCustomReport;

    /**
     * Recipients are kept as one unsplit string; the separator format is left to whatever code
     * reads it.
     */
    private String emails;


    public WsClient getWsClient() {
        return wsClient;
    }

    public void setWsClient(WsClient wsClient) {
        this.wsClient = wsClient;
    }

    public Locale getUserLocale() {
        return userLocale;
    }

    public void setUserLocale(Locale userLocale) {
        this.userLocale = userLocale;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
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

    public String getEmails() {
        return emails;
    }

    public void setEmails(String emails) {
        this.emails = emails;
    }

    public SonarQubeProject getSonarQubeProject() {
        return sonarQubeProject;
    }

    public void setSonarQubeProject(SonarQubeProject sonarQubeProject) {
        this.sonarQubeProject = sonarQubeProject;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isEnablePdfExecutive() {
        return enablePdfExecutive;
    }

    public void setEnablePdfExecutive(boolean enablePdfExecutive) {
        this.enablePdfExecutive = enablePdfExecutive;
    }

    public boolean isEnablePdfIssuesSummary() {
        return enablePdfIssuesSummary;
    }

    public void setEnablePdfIssuesSummary(boolean enablePdfIssuesSummary) {
        this.enablePdfIssuesSummary = enablePdfIssuesSummary;
    }

    public boolean isEnablePdfIssuesFull() {
        return enablePdfIssuesFull;
    }

    public void setEnablePdfIssuesFull(boolean enablePdfIssuesFull) {
        this.enablePdfIssuesFull = enablePdfIssuesFull;
    }

    public boolean isEnableExcelReport() {
        return enableExcelReport;
    }

    public void setEnableExcelReport(boolean enableExcelReport) {
        this.enableExcelReport = enableExcelReport;
    }

    public boolean isEnableOdtCustomReport() {
        return enableOdtCustomReport;
    }

    public void setEnableOdtCustomReport(boolean enableOdtCustomReport) {
        this.enableOdtCustomReport = enableOdtCustomReport;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
