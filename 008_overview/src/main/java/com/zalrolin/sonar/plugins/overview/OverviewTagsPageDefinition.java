/*
 * Registers a single global page with the host, keyed zalrolinPortfolio/overview_tags and titled
 * "Overview: tags". The host calls define with the context that collects plugin pages.
 */
package com.zalrolin.sonar.plugins.overview;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

/**
 * Global page zalrolinPortfolio/overview_tags; the host loads static/overview_tags.js from the plugin.
 */
public class OverviewTagsPageDefinition implements PageDefinition {

  @Override
  public void define(Context context) {
    context.addPage(Page.builder("zalrolinPortfolio/overview_tags")
        .setName("Overview: tags")
        .setScope(Page.Scope.GLOBAL)
        .build());
  }
}
