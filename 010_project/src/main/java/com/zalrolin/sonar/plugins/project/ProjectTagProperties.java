/*
 * Holds the keys and display names of the plugin's settings and builds the definitions SonarQube
 * shows for them in one settings category: a password-typed license key, and a boolean enabled
 * flag that defaults to true.
 */
package com.zalrolin.sonar.plugins.project;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;

public class ProjectTagProperties {

  public static final String PLUGIN_NAME = "Acme Project Tag";
  public static final String PLUGIN_KEY = "zalrolinProjectTag";

  /**
   * Resolves to "zalrolinProjectTag.license_cert.secured"; the ".secured" suffix makes SonarQube
   * hide the value from users who lack admin rights.
   */
  public static final String LICENSE_KEY = PLUGIN_KEY +"" + ".license_cert.secured";
  /**
   * Resolves to "zalrolinProjectTag.enabled", defaulting to "true".
   */
  public static final String ENABLED = PLUGIN_KEY + ".enabled";
  
  /**
   * This key has no definition in getProperties, so it never appears among the settings built
   * here.
   */
  public static final String COMMAND_LINE_TAG_PROPERTY = "zalrolin.project.tag";
  
  public static final String CATEGORY = "Acme Project Tag";
  
  public static final String PAYPAL_BUTTON_URL = "https://store.example?pluginKey=acme-sonarqube-project-tag-plugin&platform=sonarqube";

  /**
   * The private constructor stops outside code from creating instances; callers use only the
   * constants and the static method.
   */
  private ProjectTagProperties() {
  }

  public static List<PropertyDefinition> getProperties() {
    // Arrays.asList returns a fixed-size list, so callers cannot add or remove definitions from
    // it.
    return Arrays.asList(
            PropertyDefinition.builder(LICENSE_KEY)
            .name("Plugin License Key")
            .type(PropertyType.PASSWORD)
            .category(CATEGORY)
            .build(),
            PropertyDefinition.builder(ENABLED)
            .name("Enabled")
            .defaultValue("true")
            .category(CATEGORY)
            .type(PropertyType.BOOLEAN)
            .build()
    );
  }

}
