/*
 * Registers a global page named "SQALE Administration" under key "zalrolinSqale/admin_page". The
 * page is marked admin-only through setAdmin(true) and the ADMIN role annotation.
 */
package com.zalrolin.sonar.plugins.sqale.pages;

import org.sonar.api.web.UserRole;
import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

@UserRole(UserRole.ADMIN)
public class AdminPageDefinition implements PageDefinition {

  @Override
  public void define(Context context) {
    context.addPage(Page.builder("zalrolinSqale/admin_page")
        .setAdmin(true)
        .setScope(Page.Scope.GLOBAL)
        .setName("SQALE Administration")
        .build());

  }

}
