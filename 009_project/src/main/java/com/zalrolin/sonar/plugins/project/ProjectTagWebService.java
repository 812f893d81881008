/*
 * Declares the plugin's web service controller with two actions. The render action is handled by
 * ProjectTagWebServiceRenderHandler using the server configuration. The internal updateTags action
 * is handled by ProjectTagWebServiceUpdateTagsHandler. Both handlers are created once here, so one
 * instance serves every request to its action.
 */
package com.zalrolin.sonar.plugins.project;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.WebService;

public class ProjectTagWebService implements WebService {
    private Configuration settings;
    public ProjectTagWebService(Configuration settings) {
        super();
        this.settings = settings;
    }

    @Override
    public void define(Context context) {

        // Both actions are served under this path, e.g. api/zalrolin/projecttag/render.
        NewController controller = context.createController("api/zalrolin/projecttag");
        controller.setDescription("Project Tag Web Service");
        controller.setSince("6.7");

        defineResourcesAction(controller);

        // Must come after both actions are created, since it completes the controller's
        // registration with the context.
        controller.done();

    }

    private void defineResourcesAction(NewController controller) {

        controller.createAction("render")
            .setDescription("Render Project Tag Web Service")
            .setSince("6.7")
            .setHandler(new ProjectTagWebServiceRenderHandler(settings));
        
        controller.createAction("updateTags")
            .setDescription("Updates project tags with tag found in measure")
            .setSince("6.7")
            .setInternal(true)
            .setResponseExample(getClass().getResource("/static/response-examples/update-tags-response.json"))
            .setHandler(new ProjectTagWebServiceUpdateTagsHandler());

    }

}
