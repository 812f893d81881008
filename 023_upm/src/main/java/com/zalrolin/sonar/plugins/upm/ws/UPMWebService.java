/*
 * Registers one SonarQube web service controller and attaches eight actions to it, each bound to a
 * handler built from the injected server and configuration. define creates the controller, adds
 * every action through defineResourcesAction, and only then calls done, so all actions exist
 * before the controller is finalized. The three render actions are not marked internal or POST.
 * The five actions that change plugins or licenses are internal and POST only. Each handler is
 * created once, when the service is defined, and all of them share the same settings instance.
 */
package com.zalrolin.sonar.plugins.upm.ws;

import com.zalrolin.sonar.plugins.upm.handlers.UPMInstallHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMRenderZalrolinPluginsHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMRenderHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMRevertHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMUninstallHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMUpdateLicenseHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMUploadHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMUserLocalPluginsHandler;

import org.sonar.api.config.Configuration;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.WebService;

public class UPMWebService implements WebService {

    /**
     * Only the two handlers that render plugin sections receive the server.
     */
    private final Server server;
    /**
     * Passed to every handler except the license update handler.
     */
    private final Configuration settings;

    /**
     * Constructor of class
     * @param server Instance for server
     * @param settings Instance for settings
     */
    public UPMWebService(Server server, Configuration settings) {
        this.server = server;
        this.settings = settings;
    }

    /**
     * Define the web service
     * @param context Context to create the route
     */
    @Override
    public void define(Context context) {
        // Every action below is served under this path, for example api/zalrolin/upm/render.
        NewController controller = context.createController("api/zalrolin/upm");
        controller.setDescription("Universal Plugin Manager Web Service");
        controller.setSince("6.7");

        // Must run before done, since actions added after the controller is finalized would not be
        // registered.
        defineResourcesAction(controller);

        controller.done();
    }

    /**
     * Web service routes definitions
     * @param controller Create controller to setting parameters
     */
    private void defineResourcesAction(NewController controller) {
        // Base page render; the only render action that needs settings alone.
        controller.createAction("render")
                .setDescription("Render Universal Plugin Manager Web Service")
                .setSince("1.0")
                .setHandler(new UPMRenderHandler(settings));

        controller.createAction("renderZalrolinPlugins")
                .setDescription("Render Zalrolin Plugins Section")
                .setSince("1.4")
                .setHandler(new UPMRenderZalrolinPluginsHandler(server, settings));

        controller.createAction("renderUserLocalPlugins")
                .setDescription("Render User Local Plugins Section")
                .setSince("1.4")
                .setHandler(new UPMUserLocalPluginsHandler(server, settings));

        // setPost makes the action reject GET requests, and setInternal keeps it out of the public
        // API documentation; the four actions after it use the same pair.
        controller.createAction("upload")
                .setDescription("Upload plugin")
                .setSince("1.0")
                .setInternal(true)
                .setPost(true)
                .setHandler(new UPMUploadHandler(settings));

        controller.createAction("install")
                .setDescription("Install plugin")
                .setSince("1.3")
                .setInternal(true)
                .setPost(true)
                .setHandler(new UPMInstallHandler(settings));

        controller.createAction("uninstall")
                .setDescription("Uninstall plugin")
                .setSince("1.3")
                .setInternal(true)
                .setPost(true)
                .setHandler(new UPMUninstallHandler(settings));

        controller.createAction("revert")
                .setDescription("Revert plugin installation, upgrade or uninstall")
                .setSince("1.3")
                .setInternal(true)
                .setPost(true)
                .setHandler(new UPMRevertHandler(settings));

        // Built with no arguments, so this handler depends on neither the server nor the settings.
        controller.createAction("updateLicense")
                .setDescription("Set or reset the licence key of a plugin")
                .setSince("1.4")
                .setInternal(true)
                .setPost(true)
                .setHandler(new UPMUpdateLicenseHandler());
    }
}
