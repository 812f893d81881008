package com.zalrolin.sonar.plugins.upm.handlers;

import java.util.Collections;
import java.util.Map;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.settings.ResetRequest;
import org.sonarqube.ws.client.settings.SetRequest;

public class UPMUpdateLicenseHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(UPMUpdateLicenseHandler.class);

    @Override
    public void handle(Request request, Response response) {
        try {
            // Get the parameters from the request
            Map<String, String[]> params = request.getParams();

            // Get the value of the "licenseKey" parameter, defaulting to an empty string if not provided
            String licenseKey = params.getOrDefault("licenseKey", new String[]{""})[0];

            // Get the value of the "pluginKey" parameter, defaulting to an empty string if not provided
            String pluginKey = params.getOrDefault("pluginKey", new String[]{""})[0];

            // Construct the setting key for the license
            String settingKey = pluginKey + ".license_cert.secured";

            // Create a WsClient instance to interact with the SonarQube Web API
            WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());

            // Check if the licenseKey is empty
            if (licenseKey.trim().isEmpty()) {
                // If empty, reset the setting with the generated setting key
                ResetRequest resetRequest = new ResetRequest();
                resetRequest.setKeys(Collections.singletonList(settingKey));
                wsClient.settings().reset(resetRequest);
            } else {
                // If not empty, set the setting with the generated setting key and provided licenseKey
                SetRequest setRequest = new SetRequest();
                setRequest.setKey(settingKey);
                setRequest.setValue(licenseKey);
                wsClient.settings().set(setRequest);
            }
        } catch (Exception e) {
            // Handle any exceptions that may occur during the process
            LOG.error("Error updating license, reason: {}", e.getMessage());
            LOG.debug("Error updating license: ", e);
            response.stream().setStatus(500);
        }
    }
}
