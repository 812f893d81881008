/*
 * Plugin entry point that registers the settings, the OWASP and CWE metrics, measure computers and
 * project pages, the report web service, and a license service built from the boot configuration
 * and plugin key.
 */
package com.zalrolin.sonar.plugins.security;

import com.zalrolin.license.ws.ZalrolinLicenseService;

import org.sonar.api.Plugin;

public class SecurityPlugin implements Plugin {
	
	@Override
    public void define(Plugin.Context context) {
        context.addExtensions(SecurityPluginProperties.getProperties());
        context.addExtension(OwaspSecurityMetrics.class);
        context.addExtension(OwaspMeasureComputer.class);
        context.addExtension(OwaspSecurityProjectPageDefinition.class);
        context.addExtension(CweSecurityMetrics.class);
        context.addExtension(CweMeasureComputer.class);
        context.addExtension(CweSecurityProjectPageDefinition.class);
        context.addExtension(SecurityWebService.class);
        // This extension is passed as an already built instance because it needs the boot
        // configuration, while the others are passed as classes for the platform to create.
        context.addExtension(new ZalrolinLicenseService(context.getBootConfiguration(), SecurityPluginProperties.PLUGIN_KEY));
    }
}
