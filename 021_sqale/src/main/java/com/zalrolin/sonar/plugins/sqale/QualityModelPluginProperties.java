/*
 * Holds the setting keys and constant values for the SQALE plugin, and builds the SonarQube
 * property definitions that expose six of those keys in one settings category. Every key is the
 * plugin key plus a suffix. getProperties pairs each key with a default, a type, a description and
 * a display index. The remaining constants are shared names and values used elsewhere in the
 * plugin.
 */
package com.zalrolin.sonar.plugins.sqale;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;

public class QualityModelPluginProperties {
  public static final String PLUGIN_NAME = "SQALE Quality Model";
  public static final String PLUGIN_KEY = "zalrolinSqale";
  /**
   * Each key is PLUGIN_KEY plus a suffix, so ENABLED is "zalrolinSqale.enabled"; stored settings
   * are found by this exact string, so changing a suffix leaves values saved under the old key
   * unread.
   */
  public static final String ENABLED = PLUGIN_KEY + ".enabled";
  /**
   * The ".secured" suffix is the SonarQube convention that hides a setting's value from users
   * without administration rights.
   */
  public static final String LICENSE_KEY = PLUGIN_KEY + ".license_cert.secured";
  public static final String ISSUE_TYPE_ENABLED = PLUGIN_KEY + ".issue_type_enabled";
  public static final String BUSINESS_IMPACT = PLUGIN_KEY + ".busines_impact";
  public static final String BUSINESS_IMPACT_OBJECT_LIMIT =
      PLUGIN_KEY + ".business_impact_limit";
  public static final String FOOTER_LOGO_URL = PLUGIN_KEY + ".footer_logo_url";
  /**
   * Every definition in getProperties uses this category, so all six settings appear together in
   * one section of the settings page.
   */
  public static final String CATEGORY = "sqale";
  public static final String PAYPAL_BUTTON_URL =
      "https://store.vendor.example?pluginKey=zalrolin-sonarqube-sqale&platform=sonarqube";

  /**
   * Semicolon-separated SEVERITY=weight pairs, one for each severity from INFO to BLOCKER; the
   * weights grow steeply, so one BLOCKER weighs as much as 5000 MINOR issues and INFO adds
   * nothing.
   */
  public static final String BUSINESS_IMPACT_DEFAULT_VALUE =
      "INFO=0;MINOR=1;MAJOR=50;CRITICAL=500;BLOCKER=5000";

  /**
   * The class has only static members, and the private constructor stops it from being
   * instantiated.
   */
  private QualityModelPluginProperties() {}

  /**
   * The settings page orders definitions by index (1, 2, 6, 8, 9, 10), not by their position in
   * this list. Definitions with onQualifiers("TRK") can also be set per project;
   * ISSUE_TYPE_ENABLED and LICENSE_KEY have no qualifier and so are global only. Defaults are
   * given as strings and read according to the declared type, so the default "500" becomes the
   * integer 500 for the chart limit.
   */
  public static List<PropertyDefinition> getProperties() {
    return Arrays.asList(
        PropertyDefinition.builder(ENABLED)
            .name("Enabled")
            .defaultValue("true")
            .category(CATEGORY)
            .description(
                "Default value is true. Set it to false if you don't want to run the plugin during the analysis.")
            .type(PropertyType.BOOLEAN)
            .onQualifiers("TRK")
            .index(1)
            .build(),
        PropertyDefinition.builder(ISSUE_TYPE_ENABLED)
            .name("Issue type as SQALE characteristic")
            .defaultValue("true")
            .category(CATEGORY)
            .description(
                "The plugin will use the issue type (bug, code smell, vulnerability) to match the SQALE characteristic (Realibility, Maintainability, " + "Security) if no other tag is found.")
            .type(PropertyType.BOOLEAN)
            .index(6)
            .build(),
        PropertyDefinition.builder(LICENSE_KEY)
            .name("SQALE Plugin License Key")
            .type(PropertyType.TEXT)
            .category(CATEGORY)
            .index(2)
            .build(),
        PropertyDefinition.builder(FOOTER_LOGO_URL)
            .name("PDF Footer Logo URL")
            .category(CATEGORY)
            .type(PropertyType.STRING)
            .onQualifiers("TRK")
            .description(
                "URL of the image to display centered in PDF footer (PNG or JPG format are supported). If image height is bigger than 25px it will be resized.")
            .index(8)
            .build(),
        PropertyDefinition.builder(BUSINESS_IMPACT)
            .name("SQALE Business Impact")
            .defaultValue(BUSINESS_IMPACT_DEFAULT_VALUE)
            .type(PropertyType.STRING)
            .category(CATEGORY)
            .description(
                "Business impact is used to asign weights to issue severities in order to determine which " + "resources we should fix first.")
            .onQualifiers("TRK")
            .index(9)
            .build(),
        PropertyDefinition.builder(BUSINESS_IMPACT_OBJECT_LIMIT)
            .name("ROI Strategy Chart Limit")
            .defaultValue("500")
            .type(PropertyType.INTEGER)
            .category(CATEGORY)
            .description(
                "Define maximum number of resources to display in ROI Strategy Chart. Default value is 500. Maximum "
                    + "allowed value is 10000. The resources will be retrieved ordered by business impact.")
            .onQualifiers("TRK")
            .index(10)
            .build());
  }
}
