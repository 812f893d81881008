/*
 * Points the shared project management rendering at the table-only template. The filter action
 * therefore returns just the project table for the requested filters, or the license or error
 * page.
 */
package com.zalrolin.sonar.plugins.controlcenter.project.management;

import org.sonar.api.config.Configuration;

public class ProjectManagementFilterTableHandler extends AbstractProjectManagementHandler {

    public ProjectManagementFilterTableHandler(Configuration configuration) {
        super(configuration);
    }

    @Override
    protected String getMainTemplatePath() {
        return "/static/templates/project-management-table.vm";
    }

}
