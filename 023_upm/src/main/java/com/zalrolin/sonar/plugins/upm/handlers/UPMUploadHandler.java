/*
 * Installs a plugin uploaded as a Base64 string. The bytes go to a temporary file, which is parsed
 * into plugin metadata and, if valid, copied into the plugins folder and into the temporary
 * directory that lists pending changes. An installed jar with the same key is first backed up to
 * the revert directory and deleted, so the revert handler can restore it. The manager page is
 * rendered whenever no exception occurs, including for a rejected jar. The finally block then
 * tries to delete the temporary file.
 */
package com.zalrolin.sonar.plugins.upm.handlers;

import com.zalrolin.sonar.plugins.upm.pojo.SonarQubePlugin;
import com.zalrolin.sonar.plugins.upm.utils.SonarQubePluginUtils;
import com.zalrolin.sonar.plugins.upm.utils.TemplateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Users;

public class UPMUploadHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(UPMUploadHandler.class);
    /**
     * Status reported when the upload lacks a version or a SonarQube version. It lies outside the
     * standard HTTP range.
     */
    private static final int WRONG_JAR_ERROR_CODE = 600;
    private static final String PLUGIN_FILE_PARAM = "sonarQubePlugin";

    private final Configuration settings;

    public UPMUploadHandler(Configuration settings) {
        this.settings = settings;
    }

    @Override
    public void handle(Request request, Response response) throws InterruptedException {
        LOG.debug("Requesting Universal Plugin Manager installer...");

        File tempFile = null;
        try {
            // Only the first parameter value is read. A missing value or invalid Base64 throws,
            // which ends as status 500 plus a rethrow.
            String fileBase64 = request.getParams().get(PLUGIN_FILE_PARAM)[0];
            byte[] fileData = Base64.getDecoder().decode(fileBase64);

            // Created in the JVM's default temporary directory, separate from the manager's own
            // pending-changes directory.
            tempFile = File.createTempFile("jarFile", ".tmp");

            try (OutputStream os = new FileOutputStream(tempFile)) {
                os.write(fileData);
            }

            SonarQubePlugin newPlugin = SonarQubePluginUtils.createPluginFromFile(request, tempFile);

            Users.CurrentWsResponse currentUser = SonarQubePluginUtils.getCurrentUser(request);
            LOG.info("New plugin uploaded by {} with plugin key ({}) and plugin version ({})", currentUser.getLogin(), newPlugin.getKey(), newPlugin.getVersion());

            // A rejected jar is not copied anywhere, but the response still gets the rendered page
            // along with the error status.
            if (newPlugin.getVersion() == null || newPlugin.getSonarVersion() == null) {
                response.stream().setStatus(WRONG_JAR_ERROR_CODE);
            } else {

                File folder = new File(SonarQubePluginUtils.getPluginsPath(request));

                if (folder.listFiles() != null) {
                    for (File file : Objects.requireNonNull(folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar")))) {
                        LOG.debug("Checking installed plugin: {}", file.getName());

                        SonarQubePlugin installedPlugin = SonarQubePluginUtils.createPluginFromFile(request, file);
                        String installedPluginKey = installedPlugin.getKey();
                        LOG.debug("Installed plugin version: {}", installedPlugin.getVersion());
                        LOG.debug("Installed plugin key: {}", installedPluginKey);
                        // Every installed jar with the same key is backed up and replaced.
                        // installedVersion ends up as the version of the last such jar scanned.
                        if (installedPluginKey.equals(newPlugin.getKey())) {
                            LOG.debug("Same plugin detected, delete installed plugin with version ({}) to install new plugin with version ({})", installedPlugin.getVersion(), newPlugin.getVersion());

                            SonarQubePluginUtils.copyPluginToFolder(installedPlugin, file, SonarQubePluginUtils.getRevertTempDir(request));
                            SonarQubePluginUtils.deletePluginCommand(file);

                            newPlugin.setInstalledVersion(installedPlugin.getVersion());
                        }
                    }
                }

                // The copy to the plugins folder installs the jar. The copy to the temporary
                // directory marks it as a pending change for the render and revert handlers.
                SonarQubePluginUtils.copyPluginToFolder(newPlugin, tempFile, SonarQubePluginUtils.getPluginsPath(request), newPlugin);
                SonarQubePluginUtils.copyPluginToFolder(newPlugin, tempFile, SonarQubePluginUtils.getTempDir(request), newPlugin);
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
        } finally {
            // A failed deletion is only logged at debug level.
            if (tempFile != null && !tempFile.delete()) {
                LOG.debug("Couldn't delete temporary file: {}", tempFile.getAbsolutePath());
            }
        }
    }
}
