/*
 * Registers a component-scoped page named Security Assessment (ISO 5055) under the key
 * zalrolinSecurity/iso_5055_report_page, so it is offered in project context.
 */
package com.zalrolin.sonar.plugins.security.iso;

import org.sonar.api.web.page.Context;
import org.sonar.api.web.page.Page;
import org.sonar.api.web.page.PageDefinition;

public class ISO5055SecurityProjectPageDefinition implements PageDefinition {

    @Override
    public void define(Context context) {
        context.addPage(Page.builder("zalrolinSecurity/iso_5055_report_page")
                .setName("Security Assessment (ISO 5055)")
                .setScope(Page.Scope.COMPONENT)
                .build());
    }
}
