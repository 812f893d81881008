/*
 * Mutable row built by the issues breakdown, one for each severity, type and rule. It carries the
 * rule's name and language when the rule object was known.
 */
package es.lornelio.api;

import org.sonarqube.ws.Common;

/**
 * Number of open issues of one rule and one severity.
 */
public class SonarQubeIssuesPerRule {

	private String ruleKey;
	/**
	 * The rule's name when the rule object was known, otherwise the rule key.
	 */
	private String ruleMessage;
	/**
	 * An empty string when no rule object was supplied.
	 */
	private String ruleLanguageName;
	private Common.RuleType ruleType;
	private Common.Severity severity;
	/**
	 * A boxed Long. The breakdown sorts rows on it in descending order, so it must be set before
	 * sorting.
	 */
	private Long issueCount;

	public String getRuleKey() {
		return ruleKey;
	}

	public void setRuleKey(final String ruleKey) {
		this.ruleKey = ruleKey;
	}

	public String getRuleMessage() {
		return ruleMessage;
	}

	public void setRuleMessage(final String ruleMessage) {
		this.ruleMessage = ruleMessage;
	}

	public String getRuleLanguageName() {
		return ruleLanguageName;
	}

	public void setRuleLanguageName(final String ruleLanguageName) {
		this.ruleLanguageName = ruleLanguageName;
	}

	public Common.RuleType getRuleType() {
		return ruleType;
	}

	public void setRuleType(final Common.RuleType ruleType) {
		this.ruleType = ruleType;
	}

	public Common.Severity getSeverity() {
		return severity;
	}

	public void setSeverity(final Common.Severity severity) {
		this.severity = severity;
	}

	public Long getIssueCount() {
		return issueCount;
	}

	public void setIssueCount(final Long issueCount) {
		this.issueCount = issueCount;
	}
}
