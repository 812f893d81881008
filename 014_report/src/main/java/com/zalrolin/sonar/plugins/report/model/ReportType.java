/*
 * Four report variants: a summary or full report, each for either issues or security hotspots.
 */
package com.zalrolin.sonar.plugins.report.model;

public enum ReportType {
    SUMMARY_ISSUES, SUMMARY_HOTSPOTS, FULL_ISSUES, FULL_HOTSPOTS
}
