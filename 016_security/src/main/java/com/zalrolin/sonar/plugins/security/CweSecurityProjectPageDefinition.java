/*
 * Registers one page with component scope, shown only on projects, whose front-end is found under
 * the given plugin-key path and is titled as the CWE/SANS report.
 */
package com.zalrolin.sonar.plugins.security;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

/**
 * Custom Page. Displays the CWE/SANS issues
 */
public class CweSecurityProjectPageDefinition implements PageDefinition {

    @Override
    public void define(Context context) {

        context.addPage(Page.builder("zalrolinSecurity/cwe_report_page")
                .setName("Security Assessment (CWE/SANS)").setScope(Page.Scope.COMPONENT).setComponentQualifiers(Page.Qualifier.PROJECT)
                .build());
    }
}
