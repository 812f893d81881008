/*
 * Holds the setting keys and the property definitions the plugin registers, grouped into lists
 * that the plugin entry point adds according to the server edition. getProperties returns the
 * general settings shown under the plugin's category. Each of the three single-item lists defines
 * the same "disable not supported CWE" boolean for one kind of component: projects, applications,
 * or portfolios and sub-portfolios. The class holds only constants and static factories, and the
 * private constructor prevents instances.
 */
package com.zalrolin.sonar.plugins.security;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.sonar.api.PropertyType;
import org.sonar.api.config.PropertyDefinition;

public class SecurityPluginProperties {
	
	public static final String PLUGIN_NAME ="Security Assessment";
	
	public static final String PLUGIN_KEY ="zalrolinSecurity";
	
	public static final String PAYPAL_BUTTON_URL = "https://store.example?pluginKey=zalrolin-sonarqube-security&platform=sonarqube";

    /**
     * SonarQube treats a key ending in ".secured" as a secured setting, whose value is not shown
     * to users without admin rights.
     */
    public static final String LICENSE_KEY = "zalrolinSecurity.license_cert.secured";
	
    public static final String ENABLED = "zalrolinSecurity.enabled";
   
	/**
	 * Used here only as a subcategory label under CATEGORY, never as a setting key.
	 */
	public static final String CATEGORY_EMAIL = "zalrolinSecurity.email";
	
	public static final String EMAIL_RECIPIENT_LIST = "zalrolinSecurity.email.recipients";
	
	public static final String OWASP_FACTOR_RISK = "zalrolinSecurity.factorRiskThreshold";
	
	public static final String CWE_FACTOR_RISK = "zalrolinSecurity.cweFactorRiskThreshold";
	
	public static final String OWASP_WEIGHT = "zalrolinSecurity.owaspWeight";
	
	public static final String CWE_WEIGHT = "zalrolinSecurity.cweWeight";
	
	public static final String FOOTER_LOGO_URL = "zalrolinSecurity.footer_logo_url";
	
	public static final String CATEGORY = "zalrolinSecurity";

	public static final String PDF_ISO5055_DISABLE_NOT_SUPPORTED_CWE = "zalrolinSecurity.pdf.iso5055.disable.not.supported.cwe";
	
	public static final String PDF_ISO5055_APPS_DISABLE_NOT_SUPPORTED_CWE = "zalrolinSecurity.pdf.iso5055.apps.disable.not.supported.cwe";

  public static final String PDF_ISO5055_PORTFOLIOS_DISABLE_NOT_SUPPORTED_CWE = "zalrolinSecurity.pdf.iso5055.portfolios.disable.not.supported.cwe";
	
	public static final String PDF_DISABLE_CWE_TITLE = "PDF Disable Not Supported CWE";


	private SecurityPluginProperties() {
	}

  /**
   * Settings with onQualifiers("TRK") can also be set per project. The license key and the four
   * weight and threshold settings have no qualifier, so they appear only at the global level.
   * Index values 1 to 8 set their order on the settings page.
   */
  public static List<PropertyDefinition> getProperties() {
     // Weights and thresholds are strings of LEVEL=value pairs separated by ';'. By default SEVERE
     // maps to weight 10 and to threshold 100.0, with the same values for OWASP and CWE.
     // Arrays.asList returns a fixed-size list, so callers cannot add to it.
     return Arrays.asList(
		PropertyDefinition.builder(ENABLED)
			.name("Enabled")
			.defaultValue("true")
			.category(CATEGORY)
            .type(PropertyType.BOOLEAN)
			.onQualifiers("TRK")
			.index(1)
			.build(),
        PropertyDefinition.builder(LICENSE_KEY)
            .name("Security Assessment Plugin License Key")
            .type(PropertyType.TEXT)
            .category(CATEGORY)
            .index(2)
            .build(),
        PropertyDefinition.builder(EMAIL_RECIPIENT_LIST)
            .name("Email Recipient List")
            .category(CATEGORY)
            .subCategory(CATEGORY_EMAIL)
            .type(PropertyType.STRING)
            .onQualifiers("TRK")
			.index(3)
            .build(),
		PropertyDefinition.builder(FOOTER_LOGO_URL)
			.name("Footer Logo")
			.category(CATEGORY)
			.type(PropertyType.STRING)
			.onQualifiers("TRK")
			.index(4)
			.build(),
		PropertyDefinition.builder(OWASP_WEIGHT)
			.name("OWASP Weight")
			.defaultValue("INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10")
            .type(PropertyType.STRING)
			.category(CATEGORY)
			.index(5)
			.build(),
		PropertyDefinition.builder(CWE_WEIGHT)
			.name("CWE Weight")
			.defaultValue("INSIGNIFICANT=0;APPRECIABLE=1;IMPORTANT=3;SERIOUS=5;SEVERE=10")
			.type(PropertyType.STRING)
			.category(CATEGORY)
			.index(6)
			.build(),
		PropertyDefinition.builder(OWASP_FACTOR_RISK)
				.name("OWASP Factor Risk threshold")
				.defaultValue("INSIGNIFICANT=1.0;APPRECIABLE=10.0;IMPORTANT=25.0;SERIOUS=60.0;SEVERE=100.0")
				.type(PropertyType.STRING)
				.category(CATEGORY)
				.index(7)
				.build(),
		PropertyDefinition.builder(CWE_FACTOR_RISK)
			.name("CWE Factor Risk threshold")
			.defaultValue("INSIGNIFICANT=1.0;APPRECIABLE=10.0;IMPORTANT=25.0;SERIOUS=60.0;SEVERE=100.0")
			.type(PropertyType.STRING)
			.category(CATEGORY)
			.index(8)
			.build()
	);

  }
 
  /**
   * Registered on every edition; it defaults to true, can be set per project (TRK) and sits at
   * index 10.
   */
  public static List<PropertyDefinition> getProjectProperties() {
    return Collections.singletonList(
    		PropertyDefinition.builder(PDF_ISO5055_DISABLE_NOT_SUPPORTED_CWE)
        .name(PDF_DISABLE_CWE_TITLE)
        .defaultValue("true")
        .type(PropertyType.BOOLEAN)
        .category(CATEGORY)
        .onQualifiers("TRK")
        .index(10)
        .build()
    );
  }


  /**
   * Registered only on Developer and Enterprise editions; it attaches to the APP qualifier at
   * index 11.
   */
  public static List<PropertyDefinition> getAppsProperties() {
    return Collections.singletonList(
    		PropertyDefinition.builder(PDF_ISO5055_APPS_DISABLE_NOT_SUPPORTED_CWE)
        .name(PDF_DISABLE_CWE_TITLE)
        .defaultValue("true")
        .type(PropertyType.BOOLEAN)
        .category(CATEGORY)
        .onQualifiers("APP")
        .index(11)
        .build()
    );
  }

  /**
   * Registered only on Enterprise; it applies to portfolios (VW) and sub-portfolios (SVW). All
   * three PDF settings share one display name, so on the settings page they differ only by the
   * component they belong to.
   */
  public static List<PropertyDefinition> getPortfoliosProperties() {
    return Collections.singletonList(
    		PropertyDefinition.builder(PDF_ISO5055_PORTFOLIOS_DISABLE_NOT_SUPPORTED_CWE)
        .name(PDF_DISABLE_CWE_TITLE)
        .defaultValue("true")
        .type(PropertyType.BOOLEAN)
        .category(CATEGORY)
        .onQualifiers("VW", "SVW")
        .index(12)
        .build()
    );
  }
	
}
