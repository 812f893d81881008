/*
 * The setter-filled input of one mail request. It names the resource and its project, the branch
 * or pull request, the recipients and the base URL for links. Every field is null until set.
 */
package com.zalrolin.sonar.plugins.security.notification;

/**
 * The parameters of one mail request: the resource, its branch or pull request, the recipients
 * and the links' base URL.
 */
public class MailParams {
    private String resource;
    private String projectName;
    private String branch;
    private String pullRequest;
    /**
     * All recipients as one string. Nothing here splits or checks it.
     */
    private String emails;
    private String baseUrl;

    public String getResource() { return resource; }
    public void setResource(String resource) { this.resource = resource; }
    public String getProjectName() { return projectName; }
    public void setProjectName(String projectName) { this.projectName = projectName; }
    public String getBranch() { return branch; }
    public void setBranch(String branch) { this.branch = branch; }
    public String getPullRequest() { return pullRequest; }
    public void setPullRequest(String pullRequest) { this.pullRequest = pullRequest; }
    public String getEmails() { return emails; }
    public void setEmails(String emails) { this.emails = emails; }
    public String getBaseUrl() { return baseUrl; }
    public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
}
