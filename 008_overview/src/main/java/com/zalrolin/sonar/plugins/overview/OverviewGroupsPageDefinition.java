/*
 * Adds one page to the host's page context when define is called. The page has global scope, so it
 * stands outside any single project, and is listed as "Overview: groups". The class holds no
 * state.
 */
package com.zalrolin.sonar.plugins.overview;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

/**
 * Global page zalrolinPortfolio/overview_groups; the host loads static/overview_groups.js from the plugin.
 */
public class OverviewGroupsPageDefinition implements PageDefinition {

  @Override
  public void define(Context context) {
    context.addPage(Page.builder("zalrolinPortfolio/overview_groups")
        .setName("Overview: groups")
        .setScope(Page.Scope.GLOBAL)
        .build());
  }
}
