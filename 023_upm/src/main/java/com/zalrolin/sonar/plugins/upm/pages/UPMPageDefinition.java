package com.zalrolin.sonar.plugins.upm.pages;

import org.sonar.api.web.UserRole;
import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

@UserRole(UserRole.ADMIN)
public class UPMPageDefinition implements PageDefinition {

    @Override
    public void define(Context context) {
        // Same literal as PLUGIN_KEY in the handler. It gives the global admin page key
        // "zalrolinUniversalPluginManager/settings".
        String pluginKey = "zalrolinUniversalPluginManager";
        String page = "settings";
        context.addPage(Page.builder(pluginKey + "/" + page)
          .setAdmin(true)
          .setScope(Page.Scope.GLOBAL)
          .setName("Universal Plugin Manager")
          .build());
    }

}
