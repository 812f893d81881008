/*
 * Adds a Reporting page with component scope, so it shows on component pages rather than as a
 * global page.
 */
package com.zalrolin.sonar.plugins.report;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

public class ReportPageDefinition implements PageDefinition {
	@Override
	public void define(Context context) {
		context.addPage(Page.builder("zalrolinReport/report_page").setName("Reporting").setScope(Page.Scope.COMPONENT).build());
	}
}
