/*
 * Registers a component-scoped SonarQube page titled for the CWE Top 25 on-the-cusp report, under
 * the key zalrolinSecurity/cwe_on_the_cusp_report_page.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

public class CweOnTheCuspSecurityProjectPageDefinition implements PageDefinition {

    @Override
    public void define(Context context) {
        context.addPage(Page.builder("zalrolinSecurity/cwe_on_the_cusp_report_page")
                .setName("Security Assessment (CWE TOP 25 ON THE CUSP)")
                .setScope(Page.Scope.COMPONENT)
                .build());
    }

}
