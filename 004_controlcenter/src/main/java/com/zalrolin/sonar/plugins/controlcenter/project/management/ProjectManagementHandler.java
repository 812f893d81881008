/*
 * Points the shared rendering at the full project management page template. The base handler does
 * the parsing, license check and error handling.
 */
package com.zalrolin.sonar.plugins.controlcenter.project.management;

import org.sonar.api.config.Configuration;

public class ProjectManagementHandler extends AbstractProjectManagementHandler {

    public ProjectManagementHandler(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected String getMainTemplatePath() {
        return "/static/templates/project-management.vm";
    }

}
