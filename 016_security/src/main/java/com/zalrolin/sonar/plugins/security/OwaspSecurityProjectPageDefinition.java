/*
 * Registers the OWASP report page so it appears only on project-level component pages.
 */
package com.zalrolin.sonar.plugins.security;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.Page.Qualifier;
import org.sonar.api.web.page.Page.Scope;
import org.sonar.api.web.page.PageDefinition;

public class OwaspSecurityProjectPageDefinition implements PageDefinition {

	@SuppressWarnings("removal")
    @Override
    public void define(Context context) {
           // The page key names the plugin and the page's path within it, and the builder calls
           // fix its menu label and placement.
           context.addPage(Page.builder("zalrolinSecurity/owasp_report_page")
                   .setName("Security Assessment (OWASP)")
                   .setScope(Scope.COMPONENT)
                   .setComponentQualifiers(Qualifier.PROJECT)
                   .build());
    }
}
