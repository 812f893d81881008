/*
 * Handles the updateTags action. For every project key from the overview manager, it reads the
 * plugin's tag measure and, when that is non-empty, adds the value as a tag to the project, then
 * replies with a JSON UpdateTagsResponse. A static inProgress flag, guarded by the class monitor,
 * allows only one run at a time across all handler instances. A concurrent request gets
 * ALREADY_IN_PROGRESS, and a request without a valid license gets INVALID_LICENSE without touching
 * the flag. All managers share one WsClient built on the request's local connector.
 */
package com.zalrolin.sonar.plugins.project;

import com.zalrolin.sonar.plugins.project.response.ResponseStatus;
import com.zalrolin.sonar.plugins.project.response.UpdateTagsResponse;
import com.zalrolin.sonar.plugins.project.utils.ProjectTagPluginUtils;
import com.google.gson.Gson;

import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeTagManager;
import es.lornelio.utils.FormatUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

public class ProjectTagWebServiceUpdateTagsHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(ProjectTagWebServiceUpdateTagsHandler.class);
    /**
     * Shared by all instances and only read or written inside the synchronized static methods
     * below.
     */
    private static boolean inProgress = false;

    private static final Gson GSON = new Gson();

    protected static synchronized boolean isInProgress() {
        return inProgress;
    }

    protected static synchronized void setInProgress(boolean inProgressFlag) {
        inProgress = inProgressFlag;
    }

    /**
     * Checks and sets the flag in one synchronized step, so two requests arriving together cannot
     * both see false and both start a run.
     */
    private static synchronized boolean tryStartRun() {
        if (inProgress) {
            return false;
        }
        inProgress = true;
        return true;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {
        try (OutputStream out = response.stream().output()) {
            
            UpdateTagsResponse updateTagsResponse = new UpdateTagsResponse();
            if (ProjectTagPlugin.getLicenseChecker().isValidLicense()) {
                if (!tryStartRun()) {
                    updateTagsResponse.setStatus(ResponseStatus.ALREADY_IN_PROGRESS);
                } else {
                    try {

                        LOG.debug("Updating project tags...");

                        Long startTime = System.currentTimeMillis();

                        Locale userLocale = ProjectTagPluginUtils.getUserLocaleFromRequest(request);

                        WsClient wsClient = WsClientFactories.getLocal().newClient(request.localConnector());

                        SonarQubeMeasureManager measureManager = SonarQubeManagerFactory
                                .createSonarQubeMeasureManager(wsClient, userLocale);

                        SonarQubeTagManager tagManager = SonarQubeManagerFactory.createSonarQubeTagManager(wsClient);

                        List<String> projectKeys = SonarQubeManagerFactory
                                .createSonarQubeOverviewManager(wsClient, userLocale).getAllProjectKeys();

                        List<String> updatedTags = new ArrayList<>();

                        for (String projectKey : projectKeys) {

                            LOG.debug("--------- Updating tags for project {}", projectKey);

                            String tagMeasure = getProjectTagMeasure(projectKey, measureManager);

                            // An empty value covers both an unset measure and a failed lookup,
                            // since getProjectTagMeasure returns "" in both cases; such projects
                            // count toward the total but not toward processed.
                            if (!tagMeasure.isEmpty()) {
                                // Se añade tag
                                tagManager.addTagToProject(projectKey, Collections.singletonList(tagMeasure));
                                LOG.debug("Project {} updated with tag {}", projectKey, tagMeasure);
                                // Holds project keys, not tags; its size becomes
                                // processedProjects.
                                updatedTags.add(projectKey);
                            }

                        }

                        Long endTime = System.currentTimeMillis();
                        // Example: 90000 ms elapsed gives 90.0 s and 1.5 minutes.
                        Double elapsedSeconds = (((endTime - startTime)) / 1000.0);
                        Double elapsedMinutes = ((endTime - startTime) / 1000.0) / 60.0;
                        LOG.info(
                                "Finished updating tags. Processed: {} . Total Projects: {}. Elapsed time: {} minutes ({} s)",
                                updatedTags.size(), projectKeys.size(), FormatUtils.getNumber().format(elapsedMinutes),
                                FormatUtils.getNumber().format(elapsedSeconds));

                                updateTagsResponse.setStatus(ResponseStatus.OK);
                                updateTagsResponse.setProcessedProjects(updatedTags.size());
                                updateTagsResponse.setTotalProjects(projectKeys.size());
                    } finally {
                        // Runs even when a manager call throws, so a failed run never leaves later
                        // requests stuck at ALREADY_IN_PROGRESS.
                        setInProgress(false);

                    }
                }
            }else{
                updateTagsResponse.setStatus(ResponseStatus.INVALID_LICENSE);
            }
            
            // On the ALREADY_IN_PROGRESS and INVALID_LICENSE paths only status is set, so both
            // counts serialize as 0.
            out.write(GSON.toJson(updateTagsResponse).getBytes());
        }
    }

    /**
     * Returns the raw value of the tag measure for the project, or "" when the map lacks that key
     * or the manager throws a SonarQubeException; other exceptions propagate to handle.
     */
    protected String getProjectTagMeasure(String projectKey, SonarQubeMeasureManager measureManager) {
        try {
            Map<String, String> measure = measureManager.getMeasuresMapWithoutFormat(projectKey, null, null,
                    ProjectTagMetrics.getMetricKeys());
            String tagMeasure = measure.getOrDefault(ProjectTagMetrics.TAG_NAME.getKey(), "");
            if (tagMeasure.isEmpty()) {
                LOG.debug("zalrolin project tag measure is not set");
            } else {
                LOG.debug("zalrolin project tag measure is {}", tagMeasure);
            }

            return tagMeasure;

        } catch (SonarQubeException se) {
            LOG.error("An error occurred getting project tag measure, reason -> {}", se.getMessage());
            LOG.debug("An error occurred getting project tag measure", se);
            return "";
        }
    }

}
