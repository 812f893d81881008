/*
 * Two-valued tag that classifies a security issue as OWASP or CWE.
 */
package com.zalrolin.sonar.plugins.security.model;

public enum SecurityIssueType {

    OWASP,
    CWE
}
