/*
 * Registers the plugin's settings and extensions with the platform. The @Properties block declares
 * three settings whose keys and defaults must equal the string constants below, because the
 * computers read settings through those constants. define adds the plugin class, the metric
 * definitions, each measure computer, and a license web service created with this plugin's key.
 */
package com.zalrolin.sonar.plugins.metrics;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;

import org.sonar.api.Plugin;
import org.sonar.api.Properties;
import org.sonar.api.Property;
import org.sonar.api.PropertyType;

@Properties({
    // Every computer tests this value with Boolean.parseBoolean, so only "true", in any case,
    // keeps the plugin on. It can be set per project as well as globally.
    @Property(key = "metrics_pack.enabled",
        name = "Enabled",
        type = PropertyType.BOOLEAN,
        defaultValue = "true",
        description = "If set to 'false', the plugin will be disabled. By default the plugin will be enabled.",
        project = true,
        global = true)
    ,
    @Property(
            key = "metrics_pack.severity_weights",
            name = "Severity Weights",
            description = "A weight is associated to a issue severity for rules compliance index metric",
            type = PropertyType.STRING,
            project = false,
            global = true,
            defaultValue = MetricsPackPlugin.ISSUES_WEIGHT_PROPERTY_DEFAULT_VALUE)
    ,
    @Property(
            key = "metrics_pack.dead_code_rules",
            name = "Dead Code Rules",
            description = "A comma-separated list of rules that detect issues related with dead code. You can use 'repository:rule' or just 'rule' if it is used in multiple languages.",
            type = PropertyType.STRING,
            project = false,
            global = true,
            defaultValue = MetricsPackPlugin.DEAD_CODE_RULES_PROPERTY_DEFAULT_VALUE)
})
public class MetricsPackPlugin implements Plugin {

    public static final String ISSUES_WEIGHT_PROPERTY_KEY = "metrics_pack.severity_weights";
    public static final String ISSUES_WEIGHT_PROPERTY_DEFAULT_VALUE = "INFO=0;MINOR=1;MAJOR=3;CRITICAL=5;BLOCKER=10";
    public static final String DEAD_CODE_RULES_PROPERTY_KEY = "metrics_pack.dead_code_rules";
    // Mixes bare rule keys, which match in any repository, with repository-qualified keys, all
    // separated by commas without spaces.
    public static final String DEAD_CODE_RULES_PROPERTY_DEFAULT_VALUE = "S1481,S1128,S1144,S1172,S1133,S1065,S1068,S1461,S1763,S1862,S2583,S5536,S1854,S1116,S3261,S125,S2187,S4487,S3241,S3235,S3532,S2326,S3264,S2123,S2333,squid:UselessImportCheck,squid:UnusedPrivateMethod,squid:UnusedProtectedMethod,squid:CallToDeprecatedMethod,cobol:COBOL.ParagraphEmptyCheck,findbugs:UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD,cobol:COBOL.FileUnusedCheck";
    public static final String PLUGIN_ENABLED_PROPERTY = "metrics_pack.enabled";
    private static final String PLUGIN_KEY = "zalrolinMetricsPack";

    @Override
    public void define(Context context) {
        context.addExtension(MetricsPackPlugin.class);
        context.addExtension(MetricsPackMetrics.class);
        context.addExtension(RuleComplianceIndexMeasureComputer.class);
        context.addExtension(LinesPerFileMeasureComputer.class);
        context.addExtension(DevelopmentCostMeasureComputer.class);
        context.addExtension(TechnicalDebtRatioMeasureComputer.class);
        context.addExtension(DeadCodeMeasureComputer.class);
        context.addExtension(VulnerabilitiesBySeverityMeasureComputer.class);
        context.addExtension(new ZalrolinLicenseWebService(PLUGIN_KEY));
    }
}
