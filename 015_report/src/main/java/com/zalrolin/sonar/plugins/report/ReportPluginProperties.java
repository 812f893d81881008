/*
 * Defines the setting keys of the report plugin and builds the SonarQube property definitions that
 * show them on settings pages. Every key is a string built from CATEGORY. The five list methods
 * each group the definitions for one level: the server-level license field, project fields,
 * application fields, portfolio fields and the email recipient field. The class holds no state and
 * cannot be instantiated. ReportPlugin chooses which lists to register from the server version and
 * edition, so a key defined here has a settings field only when its list is registered.
 */
package com.zalrolin.sonar.plugins.report;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.resources.Qualifiers;

public class ReportPluginProperties {
    public static final String PLUGIN_NAME = "Quality Report";
    /**
     * PLUGIN_KEY is both the prefix of every setting key and the key ReportPlugin passes to the
     * license web service and checker. Changing it changes every setting key, so values stored
     * under the old keys would no longer be read through these constants.
     */
    public static final String PLUGIN_KEY = "zalrolinReport";
    /**
     * Keys ending in ".secured" follow the SonarQube convention for secured settings, whose values
     * are hidden from users without admin rights. The full key is
     * "zalrolinReport.license_cert.secured".
     */
    public static final String LICENSE_KEY = PLUGIN_KEY + ".license_cert.secured";

    /**
     * The category and the key prefix share one value, so every key starts with
     * "zalrolinReport." and every field shows under one settings category.
     */
    public static final String CATEGORY = ReportPluginProperties.PLUGIN_KEY;
    /**
     * The subcategory keys (".odt", ".pdf", ".xlsx", ".email") group fields inside the category.
     * Some setting keys also start with them: PDF_SUMMARY_ENABLED is
     * "zalrolinReport.pdf.summary.enabled".
     */
    public static final String CATEGORY_ODT = CATEGORY + ".odt";

    /**
     * Template URLs come in three scopes. TEMPLATE_URL is registered for projects,
     * TEMPLATE_URL_APP for applications and TEMPLATE_URL_PORTFOLIO for portfolios. The app and
     * portfolio variants put the scope right after the prefix, as in
     * "zalrolinReport.app.template_url".
     */
    public static final String TEMPLATE_URL = CATEGORY + ".template_url";
    public static final String TEMPLATE_URL_APP = CATEGORY + ".app.template_url";
    public static final String TEMPLATE_URL_PORTFOLIO = CATEGORY + ".portfolio.template_url";

    /**
     * ODT_ENABLED is built from CATEGORY but equals CATEGORY_ODT + ".enabled", giving
     * "zalrolinReport.odt.enabled". The app and portfolio forms put their scope between ".odt" and
     * ".enabled".
     */
    public static final String ODT_ENABLED = CATEGORY + ".odt.enabled";
    public static final String ODT_APP_ENABLED = CATEGORY + ".odt.app.enabled";
    public static final String ODT_PORTFOLIO_ENABLED = CATEGORY + ".odt.portfolio.enabled";

    /**
     * CATEGORY_EMAIL is both the subcategory of the recipient field and the prefix of its key,
     * "zalrolinReport.email.recipients".
     */
    public static final String CATEGORY_EMAIL = CATEGORY + ".email";
    public static final String EMAIL_RECIPIENT_LIST = CATEGORY_EMAIL + ".recipients";


    /**
     * CATEGORY_PDF is the subcategory for the PDF summary, activity, issues, footer logo and
     * section-toggle fields in each list. The bugs, code smells, vulnerabilities and hotspot
     * fields set no subCategory at all.
     */
    public static final String CATEGORY_PDF = CATEGORY + ".pdf";
    public static final String PDF_SUMMARY_ENABLED = CATEGORY_PDF + ".summary.enabled";
    /**
     * App and portfolio keys here are built from CATEGORY plus ".pdf" rather than from
     * CATEGORY_PDF. The result has the same shape, for example
     * "zalrolinReport.pdf.app.summary.enabled".
     */
    public static final String PDF_APP_SUMMARY_ENABLED = CATEGORY + ".pdf.app.summary.enabled";
    public static final String PDF_PORTFOLIO_SUMMARY_ENABLED = CATEGORY + ".pdf.portfolio.summary.enabled";

    /**
     * Issues summary and issues full are separate flags at each scope, and both default to "true"
     * in every list. Summary is indexed before full, for example 12 then 15 for projects.
     */
    public static final String PDF_ISSUES_SUMMARY_ENABLED = CATEGORY_PDF + ".issues.summary.enabled";
    public static final String PDF_APP_ISSUES_SUMMARY_ENABLED = CATEGORY + ".pdf.app.issues.summary.enabled";
    public static final String PDF_PORTFOLIO_ISSUES_SUMMARY_ENABLED = CATEGORY + ".pdf.portfolio.issues.summary.enabled";

    public static final String PDF_ISSUES_FULL_ENABLED = CATEGORY_PDF + ".issues.full.enabled";
    public static final String PDF_APP_ISSUES_FULL_ENABLED = CATEGORY + ".pdf.app.issues.full.enabled";
    public static final String PDF_PORTFOLIO_ISSUES_FULL_ENABLED = CATEGORY + ".pdf.portfolio.issues.full.enabled";


    /**
     * The XLSX constants say REPORT, but their keys end in "summary.enabled". For example,
     * XLSX_REPORT_ENABLED is "zalrolinReport.xlsx.summary.enabled", so code reading the setting
     * must use the key as built here.
     */
    public static final String CATEGORY_XLSX = CATEGORY + ".xlsx";
    public static final String XLSX_REPORT_ENABLED = CATEGORY_XLSX + ".summary.enabled";
    public static final String XLSX_APP_REPORT_ENABLED = CATEGORY + ".xlsx.app.summary.enabled";
    public static final String XLSX_PORTFOLIO_REPORT_ENABLED = CATEGORY + ".xlsx.portfolio.summary.enabled";

    /**
     * The footer logo key has a single scope. Only the project list registers it, and there is no
     * app or portfolio counterpart.
     */
    public static final String FOOTER_LOGO_URL = CATEGORY + ".footer_logo_url";

    /**
     * These keys end in ".disable" and are registered with default "false", while every ".enabled"
     * key is registered with default "true". A reader must invert the sense for this group.
     */
    public static final String PDF_QUALITY_GATE_DISABLE = CATEGORY + ".pdf.qualitygate.disable";
    public static final String PDF_APP_QUALITY_GATE_DISABLE = CATEGORY + ".pdf.app.qualitygate.disable";
    public static final String PDF_PORTFOLIO_QUALITY_GATE_DISABLE = CATEGORY + ".pdf.portfolio.qualitygate.disable";

    /**
     * The coverage keys follow the same three-scope pattern. The app and portfolio fields take
     * indexes 62 and 63, where the project field takes 60.
     */
    public static final String PDF_COVERAGE_DISABLE = CATEGORY + ".pdf.coverage.disable";
    public static final String PDF_APP_COVERAGE_DISABLE = CATEGORY + ".pdf.app.coverage.disable";
    public static final String PDF_PORTFOLIO_COVERAGE_DISABLE = CATEGORY + ".pdf.portfolio.coverage.disable";

    /**
     * The key segment is "issuessummarybreakdown", while the project field's label speaks of the
     * issues by severity section. Lookups must use the key, for example
     * "zalrolinReport.pdf.issuessummarybreakdown.disable".
     */
    public static final String PDF_ISSUES_BREAKDOWN_SECTION_DISABLE = CATEGORY + ".pdf.issuessummarybreakdown.disable";
    public static final String PDF_APP_ISSUES_BREAKDOWN_SECTION_DISABLE = CATEGORY + ".pdf.app.issuessummarybreakdown.disable";
    public static final String PDF_PORTFOLIO_ISSUES_BREAKDOWN_SECTION_DISABLE = CATEGORY + ".pdf.portfolio.issuessummarybreakdown.disable";


    public static final String PAYPAL_BUTTON_URL = "https://store.vendor.example?pluginKey=sonarqube-report&platform=sonarqube";

    /**
     * Activity keys put the scope after ".pdf" and before ".activity.section", as in
     * "zalrolinReport.pdf.app.activity.section.enabled".
     */
    public static final String PDF_ACTIVITY_SECTION_ENABLED = CATEGORY + ".pdf.activity.section.enabled";
    public static final String PDF_APP_ACTIVITY_SECTION_ENABLED = CATEGORY + ".pdf.app.activity.section.enabled";
    public static final String PDF_PORTFOLIO_ACTIVITY_SECTION_ENABLED = CATEGORY + ".pdf.portfolio.activity.section.enabled";

    /**
     * In these twelve keys the scope comes after the topic instead of after ".pdf".
     * PDF_BUGS_APP_ENABLED is "zalrolinReport.pdf.bugs.app.enabled", not
     * "zalrolinReport.pdf.app.bugs.enabled". Two-word topics keep their inner dot, as in
     * ".code.smells" and ".security.hotspots".
     */
    public static final String PDF_BUGS_ENABLED = CATEGORY + ".pdf.bugs.enabled";
    public static final String PDF_CODE_SMELLS_ENABLED = CATEGORY + ".pdf.code.smells.enabled";
    public static final String PDF_VULNERABILITIES_ENABLED = CATEGORY + ".pdf.vulnerabilities.enabled";
    public static final String PDF_SECURITY_HOTSPOTS_ENABLED = CATEGORY + ".pdf.security.hotspots.enabled";
    public static final String PDF_BUGS_APP_ENABLED = CATEGORY + ".pdf.bugs.app.enabled";
    public static final String PDF_CODE_SMELLS_APP_ENABLED = CATEGORY + ".pdf.code.smells.app.enabled";
    public static final String PDF_VULNERABILITIES_APP_ENABLED = CATEGORY + ".pdf.vulnerabilities.app.enabled";
    public static final String PDF_SECURITY_HOTSPOTS_APP_ENABLED = CATEGORY + ".pdf.security.hotspots.app.enabled";
    public static final String PDF_BUGS_PORTFOLIO_ENABLED = CATEGORY + ".pdf.bugs.portfolio.enabled";
    public static final String PDF_CODE_SMELLS_PORTFOLIO_ENABLED = CATEGORY + ".pdf.code.smells.portfolio.enabled";
    public static final String PDF_VULNERABILITIES_PORTFOLIO_ENABLED = CATEGORY + ".pdf.vulnerabilities.portfolio.enabled";
    public static final String PDF_SECURITY_HOTSPOTS_PORTFOLIO_ENABLED = CATEGORY + ".pdf.security.hotspots.portfolio.enabled";


    /**
     * The private constructor blocks instantiation, since the class only holds constants and
     * static list builders.
     */
    private ReportPluginProperties() {
    }


    /**
     * Returns the single license field. It sets no onQualifiers, so the field exists only at
     * server level. Index 0 puts it ahead of every other field in the category, because all other
     * indexes are 1 or higher. The list from Collections.singletonList cannot be modified by
     * callers.
     */
    public static List<PropertyDefinition> getProperties() {
        return Collections.singletonList(
                PropertyDefinition.builder(LICENSE_KEY)
                .name("Plugin License Key")
                .type(PropertyType.TEXT)
                .category(CATEGORY)
                .index(0)
                .build());
    }

    /**
     * Builds the project-level fields, which ReportPlugin registers on every edition. Within a
     * subcategory the settings page orders fields by index, not by list position; here the PDF
     * fields come out as 8, 9, 10, 12, 15, 50, 60, 70. onQualifiers, unlike onlyOnQualifiers,
     * keeps each field at server level as well, so a value set on a project overrides the server
     * value. Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
     */
    public static List<PropertyDefinition> getProjectProperties() {
        return Arrays.asList(
                PropertyDefinition.builder(ODT_ENABLED)
                .name("ODT Enabled")
                .category(CATEGORY)
                .subCategory(CATEGORY_ODT)
                .type(PropertyType.BOOLEAN)
                .onQualifiers(Qualifiers.PROJECT)
                .index(2)
                .defaultValue("true")
                .build(),

                PropertyDefinition.builder(TEMPLATE_URL)
                .name("Template URL")
                .type(PropertyType.STRING)
                .category(CATEGORY)
                .subCategory(CATEGORY_ODT)
                .onQualifiers(Qualifiers.PROJECT)
                .defaultValue("")
                .index(5)
                .build(),

                PropertyDefinition.builder(FOOTER_LOGO_URL)
                .name("Footer Logo")
                .category(CATEGORY)
                .subCategory(CATEGORY_PDF)
                .type(PropertyType.STRING)
                .onQualifiers(Qualifiers.PROJECT)
                .index(8)
                .build(),

                PropertyDefinition.builder(PDF_SUMMARY_ENABLED)
                .name("PDF Summary Enabled")
                .category(CATEGORY)
                .subCategory(CATEGORY_PDF)
                .type(PropertyType.BOOLEAN)
                .onQualifiers(Qualifiers.PROJECT)
                .index(9)
                .defaultValue("true")
                .build(),

                PropertyDefinition.builder(PDF_ACTIVITY_SECTION_ENABLED)
                .name("")
                .category(CATEGORY)
                .subCategory(CATEGORY_PDF)
                .type(PropertyType.BOOLEAN)
                .onQualifiers(Qualifiers.PROJECT)
                .index(10)
                .defaultValue("true")
                .build(),


                PropertyDefinition.builder(PDF_ISSUES_SUMMARY_ENABLED)
                        .name("PDF Issues Breakdown Summary Enabled")
                        .category(CATEGORY)
                        .subCategory(CATEGORY_PDF)
                        .type(PropertyType.BOOLEAN)
                        .onQualifiers(Qualifiers.PROJECT)
                        .index(12)
                        .defaultValue("true")
                        .build(),

                PropertyDefinition.builder(PDF_ISSUES_FULL_ENABLED)
                        .name("PDF Issues Breakdown Full Enabled")
                        .category(CATEGORY)
                        .subCategory(CATEGORY_PDF)
                        .type(PropertyType.BOOLEAN)
                        .onQualifiers(Qualifiers.PROJECT)
                        .index(15)
                        .defaultValue("true")
                        .build(),

                PropertyDefinition.builder(PDF_QUALITY_GATE_DISABLE)
                .name("PDF Disable quality gate section")
                .category(CATEGORY)
                .subCategory(CATEGORY_PDF)
                .type(PropertyType.BOOLEAN)
                .onQualifiers(Qualifiers.PROJECT)
                .defaultValue("false")
                .index(50)
                .build(),

                PropertyDefinition.builder(PDF_COVERAGE_DISABLE)
                .name("PDF Disable coverage section")
                .category(CATEGORY)
                .subCategory(CATEGORY_PDF)
                .type(PropertyType.BOOLEAN)
                .onQualifiers(Qualifiers.PROJECT)
                .defaultValue("false")
                .index(60)
                .build(),

                PropertyDefinition.builder(PDF_ISSUES_BREAKDOWN_SECTION_DISABLE)
                .name("PDF Disable issues by severity section")
                .category(CATEGORY)
                .subCategory(CATEGORY_PDF)
                .type(PropertyType.BOOLEAN)
                .onQualifiers(Qualifiers.PROJECT)
                .defaultValue("false")
                .index(70)
                .build(),

                PropertyDefinition.builder(XLSX_REPORT_ENABLED)
                .name("XLSX Summary Enabled")
                .category(CATEGORY)
                .subCategory(CATEGORY_XLSX)
                .type(PropertyType.BOOLEAN)
                .onQualifiers(Qualifiers.PROJECT)
                .index(27)
                .defaultValue("true")
                .build(),
            
                PropertyDefinition.builder(PDF_BUGS_ENABLED)
                .name("Bugs Pdf Enabled")
                .category(CATEGORY)
                .type(PropertyType.BOOLEAN)
                .onQualifiers(Qualifiers.PROJECT)
                .defaultValue("true")
                .index(104)
                .build(),
                
                PropertyDefinition.builder(PDF_CODE_SMELLS_ENABLED)
                .name("Code Smells Pdf Enabled")
                .category(CATEGORY)
                .type(PropertyType.BOOLEAN)
                .onQualifiers(Qualifiers.PROJECT)
                .defaultValue("true")
                .index(105)
                .build(),
                
                PropertyDefinition.builder(PDF_VULNERABILITIES_ENABLED)
                .name("Vulnerabilities Enabled")
                .category(CATEGORY)
                .type(PropertyType.BOOLEAN)
                .onQualifiers(Qualifiers.PROJECT)
                .defaultValue("true")
                .index(106)
                .build(),

                PropertyDefinition.builder(PDF_SECURITY_HOTSPOTS_ENABLED)
                .name("Security Hotspots Enabled")
                .category(CATEGORY)
                .type(PropertyType.BOOLEAN)
                .onQualifiers(Qualifiers.PROJECT)
                .defaultValue("true")
                .index(107)
                .build()
        );
    }



    /**
     * Builds the application-level fields on the APP qualifier, which ReportPlugin registers only
     * on Developer and Enterprise editions. The list mirrors the project fields except the footer
     * logo, which has no application counterpart. The indexes shift from the project ones: the PDF
     * summary goes from 9 to 10, XLSX from 27 to 28 and bugs from 104 to 108. Defaults follow the
     * same rule as the project list: "true" for enabled flags and "false" for disable flags.
     */
    public static List<PropertyDefinition> getAppsProperties() {
        return Arrays.asList(
                PropertyDefinition.builder(ODT_APP_ENABLED)
                        .name("")
                        .category(CATEGORY)
                        .subCategory(CATEGORY_ODT)
                        .type(PropertyType.BOOLEAN)
                        .onQualifiers(Qualifiers.APP)
                        .index(3)
                        .defaultValue("true")
                        .build(),
                PropertyDefinition.builder(TEMPLATE_URL_APP)
                    .name("")
                    .type(PropertyType.STRING)
                    .category(CATEGORY)
                    .subCategory(CATEGORY_ODT)
                    .onQualifiers(Qualifiers.APP)
                    .defaultValue("")
                    .index(6)
                    .build(),
                PropertyDefinition.builder(PDF_APP_SUMMARY_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_PDF)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.APP)
                    .index(10)
                    .defaultValue("true")
                    .build(),

                PropertyDefinition.builder(PDF_APP_ACTIVITY_SECTION_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_PDF)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.APP)
                    .index(11)
                    .defaultValue("true")
                    .build(),

                PropertyDefinition.builder(PDF_APP_ISSUES_SUMMARY_ENABLED)
                        .name("")
                        .category(CATEGORY)
                        .subCategory(CATEGORY_PDF)
                        .type(PropertyType.BOOLEAN)
                        .onQualifiers(Qualifiers.APP)
                        .index(13)
                        .defaultValue("true")
                        .build(),

                PropertyDefinition.builder(PDF_APP_ISSUES_FULL_ENABLED)
                        .name("")
                        .category(CATEGORY)
                        .subCategory(CATEGORY_PDF)
                        .type(PropertyType.BOOLEAN)
                        .onQualifiers(Qualifiers.APP)
                        .index(16)
                        .defaultValue("true")
                        .build(),

                PropertyDefinition.builder(PDF_APP_QUALITY_GATE_DISABLE)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_PDF)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.APP)
                    .defaultValue("false")
                    .index(51)
                    .build(),



                PropertyDefinition.builder(PDF_APP_COVERAGE_DISABLE)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_PDF)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.APP)
                    .defaultValue("false")
                    .index(62)
                    .build(),

                PropertyDefinition.builder(PDF_APP_ISSUES_BREAKDOWN_SECTION_DISABLE)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_PDF)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.APP)
                    .defaultValue("false")
                    .index(73)
                    .build(),

                PropertyDefinition.builder(XLSX_APP_REPORT_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_XLSX)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.APP)
                    .index(28)
                    .defaultValue("true")
                    .build(),
                    
                PropertyDefinition.builder(PDF_BUGS_APP_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.APP)
                    .defaultValue("true")
                    .index(108)
                    .build(),
                    
                PropertyDefinition.builder(PDF_CODE_SMELLS_APP_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.APP)
                    .defaultValue("true")
                    .index(109)
                    .build(),
                    
                PropertyDefinition.builder(PDF_VULNERABILITIES_APP_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.APP)
                    .defaultValue("true")
                    .index(110)
                    .build(),

                PropertyDefinition.builder(PDF_SECURITY_HOTSPOTS_APP_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.APP)
                    .defaultValue("true")
                    .index(111)
                    .build()
        );
    }
    
    /**
     * Builds the portfolio-level fields. Each one applies to both the VIEW and SUBVIEW qualifiers,
     * so top-level portfolios and sub-portfolios each hold their own value. ReportPlugin registers
     * this list only on Enterprise edition. It has the same fourteen entries as the application
     * list, with ".portfolio" where that list has ".app", and its indexes run one step higher in
     * most places, for example 4 instead of 3 for the ODT flag.
     */
    public static List<PropertyDefinition> getEnterpriseProperties() {
        return Arrays.asList(
                PropertyDefinition.builder(ODT_PORTFOLIO_ENABLED)
                        .name("")
                        .category(CATEGORY)
                        .subCategory(CATEGORY_ODT)
                        .type(PropertyType.BOOLEAN)
                        .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                        .index(4)
                        .defaultValue("true")
                        .build(),
                PropertyDefinition.builder(TEMPLATE_URL_PORTFOLIO)
                    .name("")
                    .type(PropertyType.STRING)
                    .category(CATEGORY)
                    .subCategory(CATEGORY_ODT)
                    .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                    .defaultValue("")
                    .index(7)
                    .build(),
                PropertyDefinition.builder(PDF_PORTFOLIO_SUMMARY_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_PDF)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                    .index(11)
                    .defaultValue("true")
                    .build(),

                PropertyDefinition.builder(PDF_PORTFOLIO_ACTIVITY_SECTION_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_PDF)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                    .index(12)
                    .defaultValue("true")
                    .build(),

                PropertyDefinition.builder(PDF_PORTFOLIO_ISSUES_SUMMARY_ENABLED)
                        .name("")
                        .category(CATEGORY)
                        .subCategory(CATEGORY_PDF)
                        .type(PropertyType.BOOLEAN)
                        .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                        .index(14)
                        .defaultValue("true")
                        .build(),

                PropertyDefinition.builder(PDF_PORTFOLIO_ISSUES_FULL_ENABLED)
                        .name("")
                        .category(CATEGORY)
                        .subCategory(CATEGORY_PDF)
                        .type(PropertyType.BOOLEAN)
                        .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                        .index(17)
                        .defaultValue("true")
                        .build(),

                PropertyDefinition.builder(PDF_PORTFOLIO_QUALITY_GATE_DISABLE)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_PDF)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                    .defaultValue("false")
                    .index(53)
                    .build(),

                PropertyDefinition.builder(PDF_PORTFOLIO_COVERAGE_DISABLE)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_PDF)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                    .defaultValue("false")
                    .index(63)
                    .build(),

                PropertyDefinition.builder(PDF_PORTFOLIO_ISSUES_BREAKDOWN_SECTION_DISABLE)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_PDF)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                    .defaultValue("false")
                    .index(73)
                    .build(),

                PropertyDefinition.builder(XLSX_PORTFOLIO_REPORT_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .subCategory(CATEGORY_XLSX)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                    .index(29)
                    .defaultValue("true")
                    .build(),
                    
                PropertyDefinition.builder(PDF_BUGS_PORTFOLIO_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                    .defaultValue("true")
                    .index(112)
                    .build(),
                    
                PropertyDefinition.builder(PDF_CODE_SMELLS_PORTFOLIO_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                    .defaultValue("true")
                    .index(113)
                    .build(),
                    
                PropertyDefinition.builder(PDF_VULNERABILITIES_PORTFOLIO_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                    .defaultValue("true")
                    .index(114)
                    .build(),

                PropertyDefinition.builder(PDF_SECURITY_HOTSPOTS_PORTFOLIO_ENABLED)
                    .name("")
                    .category(CATEGORY)
                    .type(PropertyType.BOOLEAN)
                    .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
                    .defaultValue("true")
                    .index(115)
                    .build()
        );
    }

    /**
     * Returns the email recipient field, a project-level STRING with no default value, so an unset
     * project simply has no value for it. ReportPlugin registers it together with
     * MailNotificationPostTask only on servers below 10.0. On newer servers this key has no
     * settings field.
     */
    public static List<PropertyDefinition> getEmailProperties() {
        return Collections.singletonList(
                PropertyDefinition.builder(EMAIL_RECIPIENT_LIST)
                .name("Email Recipient List")
                .category(CATEGORY)
                .subCategory(CATEGORY_EMAIL)
                .type(PropertyType.STRING)
                .onQualifiers(Qualifiers.PROJECT)
                .index(1)
                .build());
    }
}
