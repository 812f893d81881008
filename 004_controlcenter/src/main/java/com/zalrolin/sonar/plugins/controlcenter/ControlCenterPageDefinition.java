/*
 * Adds one global, admin-only page to the UI. Its key is PLUGIN_KEY plus a page path, so it
 * follows any change to the plugin key.
 */
package com.zalrolin.sonar.plugins.controlcenter;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

public class ControlCenterPageDefinition implements PageDefinition {

    @Override
    public void define(Context context) {
        context.addPage(
                Page.builder(ControlCenterProperties.PLUGIN_KEY + "/project_management_page")
                        .setAdmin(true)
                        .setScope(Page.Scope.GLOBAL)
                        .setName("Control Center - Project Management")
                        .build()
        );
    }

}
