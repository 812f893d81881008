/*
 * Registers the "SQALE Quality Model" page under key "zalrolinSqale/component_page" with component
 * scope, which attaches it to individual components.
 */
package com.zalrolin.sonar.plugins.sqale.pages;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

public class ComponentPageDefinition implements PageDefinition {

  @Override
  public void define(Context context) {
    context.addPage(Page.builder("zalrolinSqale/component_page")
        .setName("SQALE Quality Model")
        .setScope(Page.Scope.COMPONENT)
        .build());
  }

}
