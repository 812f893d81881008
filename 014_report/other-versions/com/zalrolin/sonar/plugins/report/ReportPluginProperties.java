/*
 * Declares the settings keys for the report plugin and turns them into SonarQube
 * PropertyDefinition lists for the plugin to register with the server. Each key except PLUGIN_KEY,
 * LICENSE_KEY and the PDF_ACTIVITY group is built by appending a dotted suffix to CATEGORY; those
 * exceptions spell the same prefix out in full or append to it as well. Four static methods each
 * build and return a new list: one for the license and email settings, one for projects, one for
 * applications, and one for portfolios and sub-portfolios. Most report switches come in three
 * variants whose keys differ only by an app or portfolio segment. Each variant is bound to its own
 * component qualifier, so it appears only on that kind of component's settings page.
 */
package com.zalrolin.sonar.plugins.report;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.resources.Qualifiers;

/**
 * Holds only constants and static factory methods, and the private constructor blocks
 * instantiation, so everything is reached through static access and no state is shared between
 * callers.
 */
public class ReportPluginProperties {

  /**
   * Only the key constants take part in stored settings; this display name is not part of any key
   * built in this class.
   */
  public static final String PLUGIN_NAME = "Acme Report";
  /**
   * Has the same text as CATEGORY, but none of the keys here is derived from it; they are all
   * built from CATEGORY or written out literally.
   */
  public static final String PLUGIN_KEY = "zalrolinReport";
  /**
   * Written out in full rather than built from CATEGORY. In SonarQube, keys ending in ".secured"
   * mark a secured setting whose value is hidden from users without administration rights, so the
   * suffix must stay if the key is renamed.
   */
  public static final String LICENSE_KEY = "zalrolinReport.license_cert.secured";

  /**
   * Root prefix for nearly every key and the category that groups all definitions on the settings
   * pages. Changing it renames every stored setting, so values saved under the old keys would no
   * longer be found.
   */
  public static final String CATEGORY = "zalrolinReport";
  /**
   * Sub-category strings reuse the key prefix (CATEGORY_ODT ends in ".odt"). They only group
   * definitions on the settings page and are never looked up as settings themselves.
   */
  public static final String CATEGORY_ODT = CATEGORY + ".odt";
  /**
   * The project template key is CATEGORY plus ".template_url". The app and portfolio variants
   * insert their segment before that suffix, whereas the ODT enable keys below put the variant
   * segment after ".odt".
   */
  public static final String TEMPLATE_URL = CATEGORY + ".template_url";
  public static final String TEMPLATE_URL_APP = CATEGORY + ".app.template_url";
  public static final String TEMPLATE_URL_PORTFOLIO = CATEGORY + ".portfolio.template_url";
  /**
   * The variant segment follows the format segment here, e.g. CATEGORY + ".odt.app.enabled", and
   * the PDF and XLSX switches below follow the same layout.
   */
  public static final String ODT_ENABLED = CATEGORY + ".odt.enabled";
  public static final String ODT_APP_ENABLED = CATEGORY + ".odt.app.enabled";
  public static final String ODT_PORTFOLIO_ENABLED = CATEGORY + ".odt.portfolio.enabled";

  /**
   * Only the recipients key is registered, in getProperties, on projects; it has no app or
   * portfolio variant.
   */
  public static final String CATEGORY_EMAIL = CATEGORY + ".email";
  /**
   * Typed as a single STRING, so any list format for several recipients is left to whatever code
   * reads the value.
   */
  public static final String EMAIL_RECIPIENT_LIST = CATEGORY + ".email.recipients";

  /**
   * PDF switches from here on come in groups of three: project, app and portfolio. Each is
   * registered with a default, so an unconfigured component reads the registered default rather
   * than no value.
   */
  public static final String CATEGORY_PDF = CATEGORY + ".pdf";
  public static final String PDF_SUMMARY_ENABLED = CATEGORY + ".pdf.summary.enabled";
  public static final String PDF_APP_SUMMARY_ENABLED = CATEGORY + ".pdf.app.summary.enabled";
  public static final String PDF_PORTFOLIO_SUMMARY_ENABLED = CATEGORY + ".pdf.portfolio.summary.enabled";

  /**
   * The constant says ISSUES_SUMMARY, while the project definition's display name speaks of an
   * issues breakdown summary; lookups go by the key string alone.
   */
  public static final String PDF_ISSUES_SUMMARY_ENABLED = CATEGORY + ".pdf.issues.summary.enabled";
  public static final String PDF_APP_ISSUES_SUMMARY_ENABLED = CATEGORY + ".pdf.app.issues.summary.enabled";
  public static final String PDF_PORTFOLIO_ISSUES_SUMMARY_ENABLED = CATEGORY + ".pdf.portfolio.issues.summary.enabled";

  /**
   * Same three-way pattern, with ".issues.full." in place of ".issues.summary."
   */
  public static final String PDF_ISSUES_FULL_ENABLED = CATEGORY + ".pdf.issues.full.enabled";
  public static final String PDF_APP_ISSUES_FULL_ENABLED = CATEGORY + ".pdf.app.issues.full.enabled";
  public static final String PDF_PORTFOLIO_ISSUES_FULL_ENABLED = CATEGORY + ".pdf.portfolio.issues.full.enabled";

  /**
   * These four groups all contain ".only." right after ".pdf", so reading code must match these
   * exact keys rather than the shorter issues keys above. Each group pairs a breakdown key with a
   * full-breakdown key.
   */
  public static final String PDF_ONLY_ISSUES_BREAKDOWN_ENABLED = CATEGORY + ".pdf.only.issues.breakdown.enabled";
  public static final String PDF_APP_ONLY_ISSUES_BREAKDOWN_ENABLED = CATEGORY + ".pdf.app.only.issues.breakdown.enabled";
  public static final String PDF_PORTFOLIO_ONLY_ISSUES_BREAKDOWN_ENABLED = CATEGORY + ".pdf.portfolio.only.issues.breakdown.enabled";

  public static final String PDF_ONLY_ISSUES_FULL_BREAKDOWN_ENABLED = CATEGORY + ".pdf.only.issues.full.breakdown.enabled";
  public static final String PDF_APP_ONLY_ISSUES_FULL_BREAKDOWN_ENABLED = CATEGORY + ".pdf.app.only.issues.full.breakdown.enabled";
  public static final String PDF_PORTFOLIO_ONLY_ISSUES_FULL_BREAKDOWN_ENABLED = CATEGORY + ".pdf.portfolio.only.issues.full.breakdown.enabled";

  /**
   * Hotspot counterparts of the issues breakdown keys, with the same variant layout and default of
   * "true" in every list.
   */
  public static final String PDF_ONLY_HOTSPOTS_BREAKDOWN_ENABLED = CATEGORY + ".pdf.only.hotspots.breakdown.enabled";
  public static final String PDF_APP_ONLY_HOTSPOTS_BREAKDOWN_ENABLED = CATEGORY + ".pdf.app.only.hotspots.breakdown.enabled";
  public static final String PDF_PORTFOLIO_ONLY_HOTSPOTS_BREAKDOWN_ENABLED = CATEGORY + ".pdf.portfolio.only.hotspots.breakdown.enabled";

  public static final String PDF_ONLY_HOTSPOTS_FULL_BREAKDOWN_ENABLED = CATEGORY + ".pdf.only.hotspots.full.breakdown.enabled";
  public static final String PDF_APP_ONLY_HOTSPOTS_FULL_BREAKDOWN_ENABLED = CATEGORY + ".pdf.app.only.hotspots.full.breakdown.enabled";
  public static final String PDF_PORTFOLIO_ONLY_HOTSPOTS_FULL_BREAKDOWN_ENABLED = CATEGORY + ".pdf.portfolio.only.hotspots.full.breakdown.enabled";

  /**
   * The constant names say REPORT, but the keys end in ".summary.enabled", e.g. CATEGORY +
   * ".xlsx.app.summary.enabled"; settings are stored and read under the key string, not the
   * constant name.
   */
  public static final String CATEGORY_XLSX = CATEGORY + ".xlsx";
  public static final String XLSX_REPORT_ENABLED = CATEGORY + ".xlsx.summary.enabled";
  public static final String XLSX_APP_REPORT_ENABLED = CATEGORY + ".xlsx.app.summary.enabled";
  public static final String XLSX_PORTFOLIO_REPORT_ENABLED = CATEGORY + ".xlsx.portfolio.summary.enabled";

  /**
   * Has the same value as the key the project list builds inline for the footer logo definition,
   * so reading through this constant finds that setting. There is no app or portfolio variant.
   */
  public static final String FOOTER_LOGO_URL = CATEGORY + ".footer_logo_url";

  /**
   * Unlike the enable switches, these three groups are disable switches with defaults of "false".
   * A section is therefore suppressed only when a user sets the value to true.
   */
  public static final String PDF_QUALITY_GATE_DISABLE = CATEGORY + ".pdf.qualitygate.disable";
  public static final String PDF_APP_QUALITY_GATE_DISABLE = CATEGORY + ".pdf.app.qualitygate.disable";
  public static final String PDF_PORTFOLIO_QUALITY_GATE_DISABLE = CATEGORY + ".pdf.portfolio.qualitygate.disable";

  public static final String PDF_COVERAGE_DISABLE = CATEGORY + ".pdf.coverage.disable";
  public static final String PDF_APP_COVERAGE_DISABLE = CATEGORY + ".pdf.app.coverage.disable";
  public static final String PDF_PORTFOLIO_COVERAGE_DISABLE = CATEGORY + ".pdf.portfolio.coverage.disable";

  /**
   * The stored key uses ".issuessummarybreakdown.", which differs from the constant name; renaming
   * the constant is harmless, but changing the string would orphan saved values.
   */
  public static final String PDF_ISSUES_BREAKDOWN_SECTION_DISABLE = CATEGORY + ".pdf.issuessummarybreakdown.disable";
  public static final String PDF_APP_ISSUES_BREAKDOWN_SECTION_DISABLE = CATEGORY + ".pdf.app.issuessummarybreakdown.disable";
  public static final String PDF_PORTFOLIO_ISSUES_BREAKDOWN_SECTION_DISABLE = CATEGORY + ".pdf.portfolio.issuessummarybreakdown.disable";

  public static final String PAYPAL_BUTTON_URL = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID";

  /**
   * Activity section switches in the same three variants, each registered with a default of
   * "true".
   */
  public static final String PDF_ACTIVITY_SECTION_ENABLED = CATEGORY + ".pdf.activity.section.enabled";
  public static final String PDF_APP_ACTIVITY_SECTION_ENABLED = CATEGORY + ".pdf.app.activity.section.enabled";
  public static final String PDF_PORTFOLIO_ACTIVITY_SECTION_ENABLED = CATEGORY + ".pdf.portfolio.activity.section.enabled";

  private ReportPluginProperties() {
  }

  /**
   * The license definition has no onQualifiers call, so it is a global setting and not shown on
   * component pages, while the recipient list is attached to projects only. Indexes 0 and 1 place
   * these before the ODT switches, which start at 2.
   */
  public static List<PropertyDefinition> getProperties() {
    // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries, and each
    // call builds new definition objects.
    return Arrays.asList(
        PropertyDefinition.builder(LICENSE_KEY)
            .name("Plugin License Key")
            .type(PropertyType.TEXT)
            .category(CATEGORY)
            .index(0)
            .build(),

        PropertyDefinition.builder(EMAIL_RECIPIENT_LIST)
            .name("Email Recipient List")
            .category(CATEGORY)
            .subCategory(CATEGORY_EMAIL)
            .type(PropertyType.STRING)
            .onQualifiers(Qualifiers.PROJECT)
            .index(1)
            .build());
  }

  /**
   * Every definition here is attached to Qualifiers.PROJECT. The index, not the position in the
   * list, orders entries on the settings page, so the XLSX switch at index 27 appears before the
   * 30s entries although it is declared last. Indexes leave room for the other two lists: the ODT
   * switch is 2 here, 3 for apps and 4 for portfolios, and the template URL is 5, 6 and 7.
   */
  public static List<PropertyDefinition> getProjectProperties() {
    // Enable switches default to "true" and disable switches to "false", so a project with nothing
    // configured reads every PDF section as on. The footer logo definition has no default.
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

        PropertyDefinition.builder(CATEGORY + ".footer_logo_url")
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

        PropertyDefinition.builder(PDF_ONLY_ISSUES_BREAKDOWN_ENABLED)
            .name("PDF Only Issues Summary Breakdown Enabled")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.PROJECT)
            .index(30)
            .defaultValue("true")
            .build(),

        PropertyDefinition.builder(PDF_ONLY_ISSUES_FULL_BREAKDOWN_ENABLED)
            .name("PDF Only Issues Full Breakdown Enabled")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.PROJECT)
            .index(36)
            .defaultValue("true")
            .build(),

        PropertyDefinition.builder(PDF_ONLY_HOTSPOTS_BREAKDOWN_ENABLED)
            .name("PDF Only Hotspots Breakdown Enabled")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.PROJECT)
            .index(33)
            .defaultValue("true")
            .build(),

        PropertyDefinition.builder(PDF_ONLY_HOTSPOTS_FULL_BREAKDOWN_ENABLED)
            .name("PDF Only Hotspots Full Breakdown Enabled")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.PROJECT)
            .index(38)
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
            .build()
    );
  }

  /**
   * Holds the same switches as the project list, minus the footer logo, with each one's app key
   * and Qualifiers.APP. Most indexes sit one above the project counterpart so the pair appears
   * side by side, e.g. PDF summary 9 and 10, only-issues breakdown 30 and 31. The disable switches
   * step further: coverage 60 and 62, issues-severity section 70 and 73.
   */
  public static List<PropertyDefinition> getAppsProperties() {
    // Also a fixed-size list, rebuilt on each call.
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

        PropertyDefinition.builder(PDF_APP_ONLY_ISSUES_BREAKDOWN_ENABLED)
            .name("")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.APP)
            .index(31)
            .defaultValue("true")
            .build(),

        PropertyDefinition.builder(PDF_APP_ONLY_ISSUES_FULL_BREAKDOWN_ENABLED)
            .name("")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.APP)
            .index(37)
            .defaultValue("true")
            .build(),

        PropertyDefinition.builder(PDF_APP_ONLY_HOTSPOTS_BREAKDOWN_ENABLED)
            .name("")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.APP)
            .index(34)
            .defaultValue("true")
            .build(),

        PropertyDefinition.builder(PDF_APP_ONLY_HOTSPOTS_FULL_BREAKDOWN_ENABLED)
            .name("")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.APP)
            .index(39)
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
            .build()
    );
  }

  /**
   * Covers portfolios. Each definition lists both Qualifiers.VIEW and Qualifiers.SUBVIEW, so it
   * appears on top-level portfolios and on sub-portfolios alike. Entries mirror the application
   * list one for one, with portfolio keys, and their indexes mostly take the third slot of each
   * group, e.g. ODT 4 after 2 and 3, template URL 7 after 5 and 6. Defaults match the other lists:
   * "true" for enable switches and "false" for disable switches.
   */
  public static List<PropertyDefinition> getEnterpriseProperties() {
    // Fixed-size list as in the other methods; callers wanting to merge the four lists must copy
    // them into a resizable list first.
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

        PropertyDefinition.builder(PDF_PORTFOLIO_ONLY_ISSUES_BREAKDOWN_ENABLED)
            .name("")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
            .index(32)
            .defaultValue("true")
            .build(),

        PropertyDefinition.builder(PDF_PORTFOLIO_ONLY_ISSUES_FULL_BREAKDOWN_ENABLED)
            .name("")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
            .index(38)
            .defaultValue("true")
            .build(),

        PropertyDefinition.builder(PDF_PORTFOLIO_ONLY_HOTSPOTS_BREAKDOWN_ENABLED)
            .name("")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
            .index(35)
            .defaultValue("true")
            .build(),

        PropertyDefinition.builder(PDF_PORTFOLIO_ONLY_HOTSPOTS_FULL_BREAKDOWN_ENABLED)
            .name("")
            .category(CATEGORY)
            .subCategory(CATEGORY_PDF)
            .type(PropertyType.BOOLEAN)
            .onQualifiers(Qualifiers.VIEW, Qualifiers.SUBVIEW)
            .index(39)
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
            .build()
    );
  }
}
