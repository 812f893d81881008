/*
 * Registers one page on project pages in the SonarQube web interface.
 */
package com.zalrolin.sonar.plugins.security;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

public class SecurityProjectPageDefinition implements PageDefinition {

    @Override
    public void define(Context context) {
        // COMPONENT scope limited to the PROJECT qualifier keeps the page off other component
        // kinds.
        context.addPage(
                Page.builder("zalrolinSecurity/owasp_report_page")
                        .setName("Security Assessment (OWASP)")
                        .setScope(Page.Scope.COMPONENT)
                        .setComponentQualifiers(Page.Qualifier.PROJECT)
                        .build());
    }

}
