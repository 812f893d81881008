/*
 * Totals lines of code across every project the client can list, counting only languages in
 * LicenseProperties.LANGUAGES. totalNcloc first pages through the project search to collect all
 * project keys, requires the analyzed project to be among them, then for each project fetches the
 * ncloc_language_distribution measure and adds the counts for those languages.
 */
package com.briratec.sonar.plugins.linty.license;

import com.google.common.base.Splitter;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonarqube.ws.Components;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.components.SearchRequest;
import org.sonarqube.ws.client.measures.ComponentRequest;

public class LicenseWebService {

    private final WsClient wsClient;

    public LicenseWebService(WsClient wsClient) {
        this.wsClient = wsClient;
    }

    public long totalNcloc(String currentlyAnalyzedProjectKey) throws LicenseCheckerException {
        Set<String> projectKeys = getAllProjectKeys();
        // The analyzed project must be visible to the client, else the total would miss it and the
        // error points at project permissions.
        if (!projectKeys.contains(currentlyAnalyzedProjectKey)) {
            throw new LicenseCheckerException("\"linty-scanner\" user cannot browse currently analyzed project (key=" + currentlyAnalyzedProjectKey + "). Please, update your project permissions.");
        }

        return getTotalNcloc(projectKeys);
    }

    private long getTotalNcloc(Set<String> projectKeys) {
        long ncloc = 0;

        for (String projectKey : projectKeys) {
            Map<String, String> nclocLanguageDistributionByProject = getNclocLanguageDistributionByProject(projectKey);
            ncloc += getNclocByProject(nclocLanguageDistributionByProject);
        }

        return ncloc;
    }

    /**
     * For a distribution "java=100;xml=20" and a language list holding only "xml", this returns
     * 20; languages missing from the map add nothing.
     */
    private long getNclocByProject(Map<String, String> nclocLanguageDistributionByProject) {
        long ncloc = 0;

        for (String language : LicenseProperties.LANGUAGES) {
            if (nclocLanguageDistributionByProject.get(language) != null) {
                ncloc += Long.parseLong(nclocLanguageDistributionByProject.get(language));
            }
        }
        return ncloc;
    }

    private Map<String, String> getNclocLanguageDistributionByProject(String projectKey) {
        Measures.ComponentWsResponse response = wsClient.measures()
            .component(new ComponentRequest()
                .setComponent(projectKey)
                .setMetricKeys(Collections.singletonList("ncloc_language_distribution")));

        List<Measures.Measure> measures = response.getComponent().getMeasuresList();

        Map<String, String> nclocLanguageDistributionByProject = new HashMap<>();

        // A project without the measure keeps the empty map and contributes 0.
        if (measures.size() == 1) {
            // The measure value has the form "lang=count;lang=count", which the splitter turns
            // into a map.
            nclocLanguageDistributionByProject = Splitter.on(";").withKeyValueSeparator("=").split(measures.get(0).getValue());
        }

        return nclocLanguageDistributionByProject;
    }

    private Set<String> getAllProjectKeys() {
        Set<String> projectKeys = new HashSet<>();
        Set<String> projectKeysOnCurrentPage = null;

        // Pages start at 1 with 500 projects each; the loop stops only after an empty page, so
        // 1200 projects take requests for pages 1 to 4.
        int page = 1;

        // Fetch pages of projects until an empty page is returned
        while (projectKeysOnCurrentPage == null || !projectKeysOnCurrentPage.isEmpty()) {
            Components.SearchWsResponse response = wsClient.components()
                .search(new SearchRequest()
                    .setQualifiers(Collections.singletonList("TRK"))
                    .setPs("500")
                    .setP(String.valueOf(page)));

            // Collecting into a set drops repeated keys, so a project is counted once.
            projectKeysOnCurrentPage = response.getComponentsList().stream()
                .map(Components.Component::getKey)
                .collect(Collectors.toSet());

            projectKeys.addAll(projectKeysOnCurrentPage);
            page++;
        }
        return projectKeys;
    }

}
