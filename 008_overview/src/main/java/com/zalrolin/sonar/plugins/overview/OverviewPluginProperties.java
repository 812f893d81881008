/*
 * Declares the plugin's global settings as property definitions grouped under one category and
 * exposes their keys as constants, so other code can read the configured values. getProperties
 * builds a new list on each call, and the index values 1 to 4 set the order of the entries on the
 * settings page. The two property-set entries store rows of fields, and those fields are keyed by
 * the name and list constants.
 */
package com.zalrolin.sonar.plugins.overview;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.config.PropertyFieldDefinition;

/**
 * Global settings of the Overview plugin: the licence key, the branches offered on the all-projects
 * page, the groups of the groups page and the footer logo of the PDF reports.
 */
public class OverviewPluginProperties {

  /**
   * Serves as both the settings category and the prefix of every key below.
   */
  public static final String CATEGORY = "zalrolinPortfolio";
  public static final String LICENSE_KEY = CATEGORY + ".license_cert.secured";
  public static final String BRANCHES = CATEGORY + ".branches";
  /**
   * The field key inside each row of the BRANCHES set, not a property on its own.
   */
  public static final String BRANCH_NAME = CATEGORY + ".name.branches";
  public static final String OVERVIEW = CATEGORY + ".overview";
  /**
   * The OVERVIEW_NAME and OVERVIEW_LIST constants name the two fields of each row in the OVERVIEW
   * set.
   */
  public static final String OVERVIEW_NAME = CATEGORY + ".name.overview";
  public static final String OVERVIEW_LIST = CATEGORY + ".list.overview";
  public static final String FOOTER_LOGO_URL = CATEGORY + ".footer_logo_url";

  /**
   * Only constants and a static method, so the class is never instantiated.
   */
  private OverviewPluginProperties() {
  }

  public static List<PropertyDefinition> getProperties() {
    // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
    return Arrays.asList(
        PropertyDefinition.builder(LICENSE_KEY)
            .name("License key")
            .description("Licence key of the Overview plugin.")
            .category(CATEGORY)
            .type(PropertyType.TEXT)
            .index(1)
            .build(),
        PropertyDefinition.builder(BRANCHES)
            .name("Branches")
            .description("Branch names offered on the all-projects overview besides the main branch.")
            .category(CATEGORY)
            .type(PropertyType.PROPERTY_SET)
            .fields(PropertyFieldDefinition.build(BRANCH_NAME).name("Branch name").type(PropertyType.STRING).build())
            .index(2)
            .build(),
        PropertyDefinition.builder(OVERVIEW)
            .name("Groups")
            .description("Groups of the groups overview: a name and a comma-separated list of project, application or portfolio keys.")
            .category(CATEGORY)
            .type(PropertyType.PROPERTY_SET)
            .fields(
                PropertyFieldDefinition.build(OVERVIEW_NAME).name("Group name").type(PropertyType.STRING).build(),
                PropertyFieldDefinition.build(OVERVIEW_LIST).name("Keys").description("Comma-separated keys").type(PropertyType.TEXT).build())
            .index(3)
            .build(),
        PropertyDefinition.builder(FOOTER_LOGO_URL)
            .name("Footer logo URL")
            .description("URL of a PNG or JPG image drawn in the footer of the PDF reports. Empty: the default logo.")
            .category(CATEGORY)
            .type(PropertyType.STRING)
            .index(4)
            .build());
  }
}
