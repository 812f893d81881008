/*
 * Installs a plugin from a download address given in the request, then answers with the freshly
 * rendered manager page. The current user is looked up before the install step, so if that lookup
 * throws, nothing is installed.
 */
package com.zalrolin.sonar.plugins.upm.handlers;

import com.zalrolin.sonar.plugins.upm.utils.SonarQubePluginUtils;
import com.zalrolin.sonar.plugins.upm.utils.TemplateUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.Users;

public class UPMInstallHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(UPMInstallHandler.class);

    private final Configuration settings;

    public UPMInstallHandler(Configuration settings) {
        this.settings = settings;
    }

    @Override
    public void handle(Request request, Response response) throws InterruptedException {

        try {
            // Only the first "downloadUrl" value is used. A missing parameter makes this lookup
            // throw, and the generic catch turns that into status 500 and rethrows it.
            String downloadUrl = request.getParams().get("downloadUrl")[0];

            Users.CurrentWsResponse currentUser = SonarQubePluginUtils.getCurrentUser(request);
            LOG.info("Request Install by {}", currentUser.getLogin());

            SonarQubePluginUtils.installPluginFromUrl(downloadUrl, request);

            OutputStream outputStream = response.stream().output();
            outputStream.write(TemplateUtils.renderTemplate(request, settings).getBytes(StandardCharsets.UTF_8));

        } catch (IOException e) {

            // An IOException from any step ends with status 500 and is not rethrown, unlike the
            // generic branch below.
            LOG.error("Couldn't read the html: {}", e.getMessage());
            LOG.debug("Couldn't read the html: ", e);
            response.stream().setStatus(500);

        } catch (Exception e) {

            // Any other failure also sets 500 but is rethrown, so the web service framework sees
            // it.
            LOG.error("Error installing plugin: {}", e.getMessage());
            LOG.debug("Error installing plugin: ", e);
            response.stream().setStatus(500);
            throw e;
        }
    }
}
