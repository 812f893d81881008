package es.lornelio.model;

/**
 * Issue types as SonarQube names them; ALL stands for the three.
 */
public enum SonarQubeIssueType {
	BUG, VULNERABILITY, CODE_SMELL, ALL
}
