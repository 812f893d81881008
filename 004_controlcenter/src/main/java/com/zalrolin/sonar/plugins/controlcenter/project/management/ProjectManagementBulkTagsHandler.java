/*
 * Adds tags to many projects or applications in one request. With a valid license it reads the
 * qualifier, component keys and tags from the raw parameter map and calls the matching tag manager
 * method through a server-local client. On success it writes the plain text SUCCESS. Failures and
 * an invalid license both produce a JSON body holding one error message.
 */
package com.zalrolin.sonar.plugins.controlcenter.project.management;

import com.zalrolin.sonar.plugins.controlcenter.ControlCenterPlugin;
import com.zalrolin.sonar.plugins.controlcenter.model.error.ErrorResponse;
import com.zalrolin.sonar.plugins.controlcenter.model.error.ErrorResponseMessage;
import com.zalrolin.sonar.plugins.controlcenter.utils.ProjectManagementUtils;
import com.google.gson.Gson;

import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeTagManager;
import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.ParamsUtils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class ProjectManagementBulkTagsHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(ProjectManagementBulkTagsHandler.class);

    @Override
    public void handle(Request request, Response response) throws Exception {
        try (OutputStream outputStream = response.stream().output()) {
            // The license check is outside the inner try, so a missing checker makes handle throw
            // instead of returning JSON.
            if (ControlCenterPlugin.getLicenseChecker().isValidLicense()) {
                try {
                    Map<String, String[]> requestParameters = request.getParams();
                    // A missing qualifier becomes an empty string, and only the first value of a
                    // repeated parameter is used.
                    SonarQubeQualifier componentQualifier = ParamsUtils.getSonarQubeQualifierByResponseQualifier(requestParameters.getOrDefault("qualifier", new String[]{""})[0]);
                    WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());
                    List<String> componentKeys = ProjectManagementUtils.getComponentKeysParamFromRequest(requestParameters, wsClient);
                    SonarQubeTagManager sonarQubeTagManager = SonarQubeManagerFactory.createSonarQubeTagManager(wsClient);
                    // A missing tags parameter yields a list holding one empty string.
                    // "java,legacy" yields java and legacy.
                    List<String> newTags = Arrays.asList(requestParameters.getOrDefault("tags", new String[]{""})[0].split(","));
                    if (SonarQubeQualifier.PROJECT.equals(componentQualifier)) {
                        sonarQubeTagManager.addTagsToProjects(componentKeys, newTags);
                    } else if (SonarQubeQualifier.APPLICATION.equals(componentQualifier)) {
                        sonarQubeTagManager.addTagsToApps(componentKeys, newTags);
                    }
                    outputStream.write("SUCCESS".getBytes());
                } catch (Exception e) {
                    LOG.error("An error occurred tagging, reason: {}", e.getMessage());
                    // Gson writes this as an errors array holding one object with msg set to the
                    // exception message.
                    ErrorResponse errorResponse = new ErrorResponse();
                    ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
                    errorResponseMessage.setMsg(e.getMessage());
                    errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
                    // UTF-8 keeps non-ASCII characters in the exception message intact.
                    outputStream.write(new Gson().toJson(errorResponse).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                // Same JSON shape as the failure path, but with a fixed message.
                ErrorResponse errorResponse = new ErrorResponse();
                ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
                errorResponseMessage.setMsg("License key is not valid or has expired.");
                errorResponse.setErrors(Collections.singletonList(errorResponseMessage));
                outputStream.write(new Gson().toJson(errorResponse).getBytes());
            }
        }
    }
}
