package com.zalrolin.sonar.plugins.overview.util;

/**
 * Contains several constants to use in the report
 */
public final class ReportConstants {

    public static final Integer MAX_FOOTER_LOGO_HEIGHT = 25;
    /**
     * The project key is appended to this prefix.
     */
    public static final String SONARCLOUD_PROJECT_URL_PREFIX = "https://sonarcloud.io/project/overview?id=";

    // Keys, Status and labels
    public static final String ALERT_STATUS_OK = "OK";
    public static final String ALERT_STATUS_ERROR = "ERROR";

    /**
     * A section suffix is appended to this prefix to form the full message key.
     */
    public static final String LABEL_EVOLUTION_HEADER_PREFIX = "reporting.pdf.evolution.header.";
    public static final String LABEL_BREAKDOWN_PROJECTS_HEADER = "reporting.pdf.breakdown.projects.header";

    // Quality gate related constants
    public static final String QUALITY_GATE_KEY = "qualityGate";

    private ReportConstants() {
        // Not instantiable
    }
}
