/*
 * Registers a component-scoped SonarQube page, titled for the OWASP ASVS security assessment,
 * under the key zalrolinSecurity/asvs_report_page.
 */
package com.zalrolin.sonar.plugins.security.asvs;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

public class ASVSSecurityProjectPageDefinition implements PageDefinition {
  public void define(Context context) {
    context.addPage(
      Page.builder("zalrolinSecurity/asvs_report_page")
          .setName("Security Assessment (OWASP ASVS)")
          .setScope(Page.Scope.COMPONENT)
          .build());
  }
}
