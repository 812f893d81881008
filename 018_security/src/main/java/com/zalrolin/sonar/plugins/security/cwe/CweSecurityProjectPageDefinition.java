/*
 * Registers a component-scoped web page, key zalrolinSecurity/cwe_report_page, named "Security
 * Assessment (CWE/SANS)", so it shows on component pages, not globally.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

public class CweSecurityProjectPageDefinition implements PageDefinition {

	@Override
	public void define(Context context) {
		context.addPage(Page.builder("zalrolinSecurity/cwe_report_page")
				.setName("Security Assessment (CWE/SANS)")
				.setScope(Page.Scope.COMPONENT)
				.build());
	}

}
