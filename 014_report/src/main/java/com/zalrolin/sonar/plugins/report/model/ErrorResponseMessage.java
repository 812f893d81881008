/*
 * Constant strings for error responses: generic messages for PDF and Excel report failures, names
 * of the Excel generation steps and sheets, and the license-invalid and Excel-disabled messages.
 * The PDF handler uses the generic PDF message and the license message.
 */
package com.zalrolin.sonar.plugins.report.model;

public class ErrorResponseMessage {
    public static final String GENERIC_GENERATE_PDF_REPORT_ERROR_MESSAGE = "Error generating PDF report";
    public static final String GENERIC_GENERATE_EXCEL_REPORT_ERROR_MESSAGE = "Error generating excel report";
    public static final String GENERIC_GENERATE_EXCEL_ERROR_STEP = "Generate excel report";
    public static final String GENERATE_EXECUTIVE_SUMMARY_SHEET_ERROR_STEP = "Generate Executive Summary sheet";
    public static final String GENERATE_ISSUES_BY_RULE_SHEET_ERROR_STEP = "Generate Issues by Rule sheet";
    public static final String GENERATE_ISSUES_BREAKDOWN_SHEET_ERROR_STEP = "Generate Issues Breakdown sheet";
    public static final String GENERATE_SECURITY_HOTSPOTS_BREAKDOWN_SHEET_ERROR_STEP = "Generate Security Hotspots Breakdown sheet";
    public static final String GENERATE_SECURITY_REVIEWED_HOTSPOTS_BREAKDOWN_SHEET_ERROR_STEP = "Generate Security Reviewed Hotspots Breakdown sheet";
    /**
     * The PDF handler uses this both as the error title and, with the license status appended
     * after a colon, as the detail.
     */
    public static final String INVALID_LICENSE_ERROR_MESSAGE = "zalrolin Report License is not valid";
    public static final String EXCEL_REPORT_DISABLED_ERROR_MESSAGE = "Excel Report is disabled";

    /**
     * Private constructor keeps the class from being instantiated; it only holds constants.
     */
    private ErrorResponseMessage() {
    }
}
