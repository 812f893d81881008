/*
 * Mutable bean for one row of an issues breakdown: severity, rule message, issue type, rule
 * language name and issue count, all stored as strings.
 */
package com.zalrolin.sonar.plugins.report.model;

public class OdtIssuesBreakdown {
    private String severity;
    private String ruleMessage;
    private String type;
    private String ruleLanguageName;
    /**
     * The count is stored as a String, so sorting or summing these rows needs parsing first; "10"
     * sorts before "9" as text.
     */
    private String issueCount;

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getRuleMessage() {
        return ruleMessage;
    }

    public void setRuleMessage(String ruleMessage) {
        this.ruleMessage = ruleMessage;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRuleLanguageName() {
        return ruleLanguageName;
    }

    public void setRuleLanguageName(String ruleLanguageName) {
        this.ruleLanguageName = ruleLanguageName;
    }

    public String getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(String issueCount) {
        this.issueCount = issueCount;
    }
}
