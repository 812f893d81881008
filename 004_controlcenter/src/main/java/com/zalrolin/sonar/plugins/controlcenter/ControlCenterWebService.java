/*
 * Declares the internal web API under api/zalrolin/control-center. It has a full page and a
 * filtered table, both rendered by the project management handlers with the injected
 * configuration, plus a summary-card refresh and a POST action that bulk-adds tags. Each action
 * lists its parameters with their defaults, allowed values and required flags.
 */
package com.zalrolin.sonar.plugins.controlcenter;

import com.zalrolin.sonar.plugins.controlcenter.project.management.ProjectManagementBulkTagsHandler;
import com.zalrolin.sonar.plugins.controlcenter.project.management.ProjectManagementFilterTableHandler;
import com.zalrolin.sonar.plugins.controlcenter.project.management.ProjectManagementHandler;
import com.zalrolin.sonar.plugins.controlcenter.project.management.ProjectManagementRefreshSummaryCardHandler;
import com.zalrolin.sonar.plugins.controlcenter.utils.ParamsUtils;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.WebService;

public class ControlCenterWebService implements WebService {

    /**
     * Server configuration that the two HTML handlers use to resolve the public root URL.
     */
    private final Configuration settings;

    public ControlCenterWebService(Configuration settings) {
        this.settings = settings;
    }

    @Override
    public void define(Context context) {
        // Every action below is reached under this prefix, e.g.
        // api/zalrolin/control-center/project_management.
        NewController newController = context.createController("api/zalrolin/control-center");
        newController.setDescription("Control Center Web Service");
        newController.setSince("1.0");
        defineResourcesAction(newController);
        // Registers the controller with every action created above.
        newController.done();
    }

    private void defineResourcesAction(NewController newController) {
        // Declares no parameters, yet the shared handler still reads any filter parameters present
        // in the request map.
        newController.createAction("project_management")
                .setDescription("Control Center - Project Management HTML Page")
                .setSince("1.0")
                .setInternal(true)
                .setHandler(new ProjectManagementHandler(settings));

        // Renders the table template for the filter parameters declared below.
        NewAction projectManagementFilterAction = newController.createAction("filter-project-management-table")
                .setDescription("Control Center - Project Management filter table")
                .setSince("1.0")
                .setInternal(true)
                .setHandler(new ProjectManagementFilterTableHandler(settings));

        projectManagementFilterAction.createParam("qualifier")
                .setDefaultValue("TRK")
                .setSince("1.0")
                .setDescription("Filter the results with the specified qualifier.")
                .setPossibleValues(ParamsUtils.POSSIBLE_QUALIFIER_PARAM_LIST);

        // The two date bounds have no default, so a request may send either, both or neither.
        projectManagementFilterAction.createParam("lastAnalysisBefore")
                .setSince("1.0")
                .setDescription("Filter the results with the specified last analysis before date.");
        projectManagementFilterAction.createParam("lastAnalysisAfter")
                .setSince("1.0")
                .setDescription("Filter the results with the specified last analysis after date.");
        projectManagementFilterAction.createParam("visibility")
                .setSince("1.0")
                .setDescription("Filter the results with the specified visibility.")
                .setDefaultValue("all")
                .setPossibleValues(ParamsUtils.POSSIBLE_VISIBILITY_PARAM_LIST);
        projectManagementFilterAction.createParam("onlyProvisioned")
                .setDefaultValue("false")
                .setPossibleValues("true", "false")
                .setSince("1.0")
                .setDescription("Filter the results with the only provisioned projects/apps/portfolios.");
        // Free-text filter matched against key or name, with no default.
        projectManagementFilterAction.createParam("filter")
                .setSince("1.0")
                .setDescription("Filter the results with the specified filter that contains key or name.");
        projectManagementFilterAction.createParam("sort")
                .setSince("1.0")
                .setDescription("Sort results with the specified field.")
                .setDefaultValue("name")
                .setPossibleValues(ParamsUtils.POSSIBLE_SORT_PARAM_LIST);
        projectManagementFilterAction.createParam("order")
                .setSince("1.0")
                .setDescription("Order results with the specified type.")
                .setDefaultValue("asc")
                .setPossibleValues(ParamsUtils.POSSIBLE_ORDER_BY_PARAM_LIST);

        // Its handler takes no configuration, unlike the two HTML actions.
        NewAction projectManagementGetSummaryCardAction = newController.createAction("get-project-management-summary-card")
                .setDescription("Control Center - Project Management filter table")
                .setSince("1.0")
                .setInternal(true)
                .setHandler(new ProjectManagementRefreshSummaryCardHandler());

        // Marked required; several components are sent as one comma-separated value.
        projectManagementGetSummaryCardAction.createParam("componentKeys")
                        .setRequired(true)
                        .setSince("1.0")
                        .setDescription("Comma-separated list of project key, application key or portfolio key.");

        // setPost(true) limits this action to POST because it changes project or application tags.
        NewAction projectManagementSummaryTagProjectsAction = newController.createAction("project-management-summary-tag-projects")
                .setDescription("Control Center - Project Management tag projects or applications")
                .setSince("1.0")
                .setInternal(true)
                .setPost(true)
                .setHandler(new ProjectManagementBulkTagsHandler());

        // ProjectManagementUtils.getComponentKeysParamFromRequest turns this value into the list
        // of keys.
        projectManagementSummaryTagProjectsAction.createParam("componentKeys")
                .setRequired(true)
                .setSince("1.0")
                .setDescription("Comma-separated list of project key or application key.");
        // The handler splits on commas without trimming, so "a,b" adds tags a and b, while "a, b"
        // adds "a" and " b".
        projectManagementSummaryTagProjectsAction.createParam("tags")
                .setRequired(true)
                .setSince("1.0")
                .setDescription("Comma-separated list of tags.");
        // Chooses the tag manager call in the handler: TRK calls addTagsToProjects and APP calls
        // addTagsToApps.
        projectManagementSummaryTagProjectsAction.createParam("qualifier")
                .setDefaultValue("TRK")
                .setSince("1.0")
                .setDescription("TRK if is project or APP if is application")
                .setPossibleValues("TRK", "APP");
    }

}
