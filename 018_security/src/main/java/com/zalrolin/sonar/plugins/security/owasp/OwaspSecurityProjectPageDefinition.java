/*
 * Registers the OWASP Top 10 report as a component-scope page, under key
 * "zalrolinSecurity/owasp_report_page" and a fixed display name.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

public class OwaspSecurityProjectPageDefinition implements PageDefinition {

    @Override
    public void define(Context context) {
        context.addPage(Page.builder("zalrolinSecurity/owasp_report_page")
                .setName("Security Assessment (OWASP Top 10)")
                .setScope(Page.Scope.COMPONENT)
                .build());
    }
}
