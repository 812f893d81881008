/*
 * Registers a global, admin-only page named Project Tag, whose key is the plugin key followed by
 * /project_tag_page.
 */
package com.zalrolin.sonar.plugins.project;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

public class ProjectTagPageDefinition implements PageDefinition {

    @Override
    public void define(Context context) {
        context.addPage(Page.builder(ProjectTagProperties.PLUGIN_KEY + "/project_tag_page")
                .setName("Project Tag")
                .setScope(Page.Scope.GLOBAL)
                .setAdmin(true)
                .build());
    }
}
