/*
 * Adds one page to the host's page context when define is called. The page has global scope, so it
 * stands outside any single project, and is listed as "Overview: all projects". The class holds no
 * state.
 */
package com.zalrolin.sonar.plugins.overview;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

/**
 * Global page zalrolinPortfolio/overview_all; the host loads static/overview_all.js from the plugin.
 */
public class OverviewAllProjectsPageDefinition implements PageDefinition {

  @Override
  public void define(Context context) {
    context.addPage(Page.builder("zalrolinPortfolio/overview_all")
        .setName("Overview: all projects")
        .setScope(Page.Scope.GLOBAL)
        .build());
  }
}
