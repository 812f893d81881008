/*
 * Registers one component-scoped page named "Rating Report" with the server, keyed by the plugin
 * key plus "/rating_report_page", so it shows among a project's pages.
 */
package com.zalrolin.sonar.plugins.rating;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

public class RatingReportPageDefinition implements PageDefinition {

    @Override
    public void define(Context context) {
        context.addPage(Page.builder(RatingReportProperties.PLUGIN_KEY + "/rating_report_page")
                .setName("Rating Report")
                .setScope(Page.Scope.COMPONENT)
                .build());
    }
}
