/*
 * Undoes all pending plugin changes, then renders the manager page. The steps run in a fixed
 * order. First, pending jars in the temporary directory are read for their keys and deleted. Next,
 * installed jars with those keys are deleted. Then backups in the revert directory are copied back
 * into the plugins folder and removed. Finally the shared caches are cleared. Deleting the
 * installed jars before restoring the backups matters, since a restored backup carries a pending
 * key and would otherwise be deleted as well.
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
import java.util.ArrayList;
import java.util.List;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Users;

public class UPMRevertHandler implements RequestHandler {

    private final static Logger LOG = Loggers.get(UPMRevertHandler.class);

    private final Configuration settings;

    public UPMRevertHandler(Configuration settings) {
        this.settings = settings;
    }

    @Override
    public void handle(Request request, Response response) throws IOException, InterruptedException {
        try {

            Users.CurrentWsResponse currentUser = SonarQubePluginUtils.getCurrentUser(request);
            LOG.info("Request revert changes by username {}", currentUser.getLogin());

            List<File> pendingInstallationFiles = SonarQubePluginUtils.getJarFiles(SonarQubePluginUtils.getTempDir(request));
            List<String> pendingInstallationFilesKey = new ArrayList<>();

            LOG.debug("Checking all processed files...");
            for (File pendingInstallationFile : pendingInstallationFiles) {
                // The key is read before the file is deleted on the next line; swapping the two
                // would parse a removed file.
                SonarQubePlugin currentFileFromPlugin = SonarQubePluginUtils.createPluginFromFile(request, pendingInstallationFile);
                pendingInstallationFilesKey.add(currentFileFromPlugin.getKey());
                SonarQubePluginUtils.deletePluginCommand(pendingInstallationFile);
            }

            LOG.debug("Processed files to revert: ({})", pendingInstallationFilesKey);

            List<File> installedFiles = SonarQubePluginUtils.getJarFiles(SonarQubePluginUtils.getPluginsPath(request));

            for (File installedFile : installedFiles) {
                SonarQubePlugin currentFileFromPlugin = SonarQubePluginUtils.createPluginFromFile(request, installedFile);

                // Installed jars are matched by plugin key, not by file name, so a jar of any
                // version with a pending key is removed.
                if (pendingInstallationFilesKey.contains(currentFileFromPlugin.getKey())) {
                    LOG.debug("Deleting installed plugin: {}", installedFile.getName());
                    SonarQubePluginUtils.deletePluginCommand(installedFile);
                }
            }

            List<File> revertFiles = SonarQubePluginUtils.getJarFiles(SonarQubePluginUtils.getRevertTempDir(request));

            for (File revertFile : revertFiles) {

                LOG.debug("Reverting plugin: {}", revertFile.getName());
                SonarQubePluginUtils.copyPluginToFolder(new SonarQubePlugin(), revertFile, SonarQubePluginUtils.getPluginsPath(request));
                LOG.debug("Deleting revert plugin: {}", revertFile.getName());
                SonarQubePluginUtils.deletePluginCommand(revertFile);
            }

            // Clearing the maps leaves no cached install, uninstall or version entries from before
            // the revert.
            PluginInstallerCache.clearAllMaps();

            OutputStream outputStream = response.stream().output();
            outputStream.write(TemplateUtils.renderTemplate(request, settings).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {

            LOG.error("Error reverting plugin: {}", e.getMessage());
            LOG.debug("Error reverting plugin: ", e);
            // Every failure, including I/O, sets status 500 and is rethrown. Files handled before
            // the failure stay changed.
            response.stream().setStatus(500);
            throw e;
        }
    }
}
