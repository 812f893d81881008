package com.zalrolin.sonar.plugins.report.model;

/**
 * JSON body of the email action; emails is a comma-separated list.
 */
public class SentMailRequest {
    private String resource;
    private String branch;
    private String pullRequest;
    private String emails;

    public String getResource() {
        return resource;
    }

    public String getBranch() {
        return branch;
    }

    public String getPullRequest() {
        return pullRequest;
    }

    public String getEmails() {
        return emails;
    }
}
