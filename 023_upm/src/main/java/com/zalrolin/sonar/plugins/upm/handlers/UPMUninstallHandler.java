/*
 * Uninstalls a plugin by key. It scans the plugins folder for jars whose parsed key matches, backs
 * each one up to the revert directory, copies it to the temporary directory as a pending change,
 * deletes it, and updates the shared caches; then the page is rendered. The revert-directory copy
 * lets the revert handler restore the jar. The temporary copy, together with the removal from the
 * installed-plugins cache, makes the vendor card mark the plugin as uninstallation pending.
 */
package com.zalrolin.sonar.plugins.upm.handlers;

import com.zalrolin.sonar.plugins.upm.pojo.SonarQubePlugin;
import com.zalrolin.sonar.plugins.upm.utils.PluginInstallerCache;
import com.zalrolin.sonar.plugins.upm.utils.SonarQubePluginUtils;
import com.zalrolin.sonar.plugins.upm.utils.TemplateUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Users;

public class UPMUninstallHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(UPMUninstallHandler.class);

    private final Configuration settings;

    public UPMUninstallHandler(Configuration settings) {
        this.settings = settings;
    }

    @Override
    public void handle(Request request, Response response) throws InterruptedException {

        try {

            // Only the first "pluginKey" value is used. A missing parameter throws, which ends as
            // status 500 and a rethrow.
            String pluginKey = request.getParams().get("pluginKey")[0];

            Users.CurrentWsResponse currentUser = SonarQubePluginUtils.getCurrentUser(request);
            LOG.info("Request uninstall plugin with key ({}) by {}", pluginKey, currentUser.getLogin());

            File folder = new File(SonarQubePluginUtils.getPluginsPath(request));

            // The null check covers a folder that is missing or cannot be listed. Only names
            // ending in ".jar", in any letter case, are parsed.
            if (folder.listFiles() != null) {
                for (File file : Objects.requireNonNull(folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar")))) {
                    SonarQubePlugin currentFileFromPlugin = SonarQubePluginUtils.createPluginFromFile(request, file);

                    // The loop does not stop at the first match, so every jar with this key is
                    // removed, including several versions of the same plugin.
                    if (currentFileFromPlugin.getKey().equals(pluginKey)) {
                        LOG.debug("Plugin found, uninstalling plugin ({})...", file.toPath());

                        SonarQubePluginUtils.copyPluginToFolder(currentFileFromPlugin, file, SonarQubePluginUtils.getRevertTempDir(request));
                        SonarQubePluginUtils.copyPluginToFolder(currentFileFromPlugin, file, SonarQubePluginUtils.getTempDir(request));

                        SonarQubePluginUtils.deletePluginCommand(file);

                        // The plugin is recorded in the uninstalled map and dropped from the
                        // version, installer and installed caches below.
                        PluginInstallerCache.getUninstalledPluginsMap().put(currentFileFromPlugin.getKey(), currentFileFromPlugin);

                        PluginInstallerCache.getNewestVersionPluginMap().remove(pluginKey);
                        PluginInstallerCache.getOldestVersionPluginMap().remove(pluginKey);
                        PluginInstallerCache.getPluginInstallerCacheMap().remove(pluginKey);
                        PluginInstallerCache.getSonarQubeInstalledPluginsMap().remove(pluginKey);
                    }
                }
            }

            OutputStream outputStream = response.stream().output();
            outputStream.write(TemplateUtils.renderTemplate(request, settings).getBytes(StandardCharsets.UTF_8));

        } catch (IOException e) {

            LOG.error("Couldn't read the html: {}", e.getMessage());
            LOG.debug("Couldn't read the html: ", e);
            response.stream().setStatus(500);

        } catch (Exception e) {

            LOG.error("Error installing plugin: {}", e.getMessage());
            LOG.debug("Error installing plugin: ", e);
            response.stream().setStatus(500);
            throw e;
        }
    }
}
