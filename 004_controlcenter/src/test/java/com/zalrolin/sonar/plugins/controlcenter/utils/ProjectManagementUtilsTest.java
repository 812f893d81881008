/*
 * Tests the helpers behind the project table. They cover fetching a page of projects with their
 * tags, rendering it through the Velocity templates, sorting, asking for a page past the end,
 * tagging, and expanding "all" into every project key. JUnit builds a new instance for each test,
 * so each test gets its own FakeLocalConnector with canned answers per API path. A test that needs
 * other data registers a new answer for the same path, and the requests sent are recorded for
 * assertions. params builds FilterTableParams from a map shaped like servlet request parameters.
 */
package com.zalrolin.sonar.plugins.controlcenter.utils;

import es.lornelio.test.FakeLocalConnector;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.sonar.plugins.controlcenter.model.FilterTableParams;

import es.lornelio.api.SonarQubeBasicProject;
import es.lornelio.managers.SonarQubeManagerFactory;

import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.junit.jupiter.api.Test;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.ProjectTags;
import org.sonarqube.ws.Projects;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

class ProjectManagementUtilsTest {

    /**
     * Two projects, alpha analysed in 2024 and beta in 2023, with a total of 2. components/show
     * gives alpha the tag backend, and the tags search lists backend and legacy as the instance
     * tags.
     */
    private final FakeLocalConnector connector = new FakeLocalConnector()
            .answer("api/languages/list", "{\"languages\":[{\"key\":\"java\",\"name\":\"Java\"}]}")
            .answer("api/project_tags/search", ProjectTags.SearchResponse.newBuilder().addTags("backend").addTags("legacy").build())
            .answer("api/projects/search", Projects.SearchWsResponse.newBuilder()
                    .setPaging(Common.Paging.newBuilder().setPageIndex(1).setPageSize(50).setTotal(2))
                    .addComponents(Projects.SearchWsResponse.Component.newBuilder().setKey("alpha").setName("Alpha")
                            .setQualifier("TRK").setLastAnalysisDate("2024-03-05T10:00:00+0000"))
                    .addComponents(Projects.SearchWsResponse.Component.newBuilder().setKey("beta").setName("beta two")
                            .setQualifier("TRK").setLastAnalysisDate("2023-01-20T10:00:00+0000"))
                    .build())
            .answer("api/components/show", Components.ShowWsResponse.newBuilder()
                    .setComponent(Components.Component.newBuilder().setKey("alpha")
                            .setTags(Components.Component.Tags.newBuilder().addTags("backend")))
                    .build());
    /**
     * The local client sends every call to the connector, so no server is needed.
     */
    private final WsClient wsClient = WsClientFactories.getLocal().newClient(connector);

    /**
     * Each value is a one-element array, the way servlet parameter maps hold values.
     */
    private static FilterTableParams params(String sort, String order) {
        Map<String, String[]> request = new HashMap<>();
        request.put("sort", new String[]{sort});
        request.put("order", new String[]{order});
        return ProjectManagementUtils.getFilterParamsFromRequest(request);
    }

    @Test
    void tableRendersTheSearchedProjects() {
        // "/sonar" is the context path that ends up at the front of the dashboard links checked
        // below.
        Map<String, Object> projectsParam = ProjectManagementUtils.getProjectsParam(wsClient, Locale.ENGLISH, "/sonar", params("", ""));

        StringWriter html = new StringWriter();
        // The same map feeds the assertions and the Velocity context, so the template's variable
        // names must match the map's keys.
        TemplateUtils.getTemplate("/static/templates/project-management-table.vm").merge(new VelocityContext(projectsParam), html);

        assertThat(projectsParam).containsEntry("totalProjects", 2).containsEntry("showingTo", 2)
                .containsEntry("instanceTags", List.of("backend", "legacy"));
        // Analysis dates print in English as month, day and year, for example 2024-03-05 as Mar
        // 05, 2024.
        assertThat(html.toString())
                .contains("/sonar/dashboard?id=alpha", "Alpha", "beta two", "<code>backend</code>", "Mar 05, 2024", "Jan 20, 2023")
                .contains("Showing 1 - 2 / 2");

        // The full page template needs keys the table map does not have. They are put in by hand
        // here, with zero lines and zero selected projects.
        VelocityContext page = new VelocityContext(projectsParam);
        page.put("pageSizeList", ParamsUtils.PAGE_SIZE_PARAM_LIST);
        page.put("allProjectsNcloc", 0);
        page.put("selectedProjects", 0);
        page.put("sonarQubeQualifierName", "PROJECT");
        page.put("allProjectsNclocSize", "XS");
        page.put("maxAllowedProjectToSort", 1000);
        StringWriter fullPage = new StringWriter();
        TemplateUtils.getTemplate("/static/templates/project-management.vm").merge(page, fullPage);
        // "Lines of code: 0 (XS)" comes from allProjectsNcloc 0 and allProjectsNclocSize XS.
        assertThat(fullPage.toString()).contains("id=\"zcc-filter\"", "Alpha", "<code>legacy</code>", "Lines of code: 0 (XS)");
    }

    @Test
    void taggingAddsTheNewTagsToTheProjectTags() throws Exception {
        // An empty answer lets the tag set call go through.
        connector.answer("api/project_tags/set", "");

        SonarQubeManagerFactory.createSonarQubeTagManager(wsClient).addTagsToProjects(List.of("alpha"), List.of("new"));

        assertThat(connector.requests).filteredOn(r -> r.getPath().equals("api/project_tags/set"))
                .singleElement().satisfies(r -> {
                    assertThat(r.getParam("project")).isEqualTo("alpha");
                    // alpha already has backend, from components/show, so the full list
                    // backend,new is sent instead of the new tag alone.
                    assertThat(r.getParam("tags")).isEqualTo("backend,new");
                });
    }

    @Test
    void sortsByNameInTheRequestedOrder() {
        // projectList is stored as an Object in the map, hence the unchecked cast.
        @SuppressWarnings("unchecked")
        List<SonarQubeBasicProject> projects = (List<SonarQubeBasicProject>) ProjectManagementUtils
                .getProjectsParam(wsClient, Locale.ENGLISH, "", params("name", "desc")).get("projectList");

        // Sorting by name in descending order puts beta before alpha.
        assertThat(projects).extracting(SonarQubeBasicProject::getKey).containsExactly("beta", "alpha");
    }

    @Test
    void aSortedPageBeyondTheProjectsIsEmpty() {
        // Page 2 lies past the two projects, so the list comes back empty while the total still
        // counts 2.
        FilterTableParams beyond = params("name", "asc");
        beyond.setPage("2");

        Map<String, Object> projectsParam = ProjectManagementUtils.getProjectsParam(wsClient, Locale.ENGLISH, "", beyond);

        assertThat((List<?>) projectsParam.get("projectList")).isEmpty();
        assertThat(projectsParam).containsEntry("totalProjects", 2);
    }

    @Test
    void sortsByLastAnalysisWithNeverAnalysedProjectsFirst() {
        // Replaces the projects/search answer. provisioned has no lastAnalysisDate.
        connector.answer("api/projects/search", Projects.SearchWsResponse.newBuilder()
                .setPaging(Common.Paging.newBuilder().setPageIndex(1).setPageSize(500).setTotal(3))
                .addComponents(Projects.SearchWsResponse.Component.newBuilder().setKey("old").setName("old").setLastAnalysisDate("2023-01-20T10:00:00+0000"))
                .addComponents(Projects.SearchWsResponse.Component.newBuilder().setKey("new").setName("new").setLastAnalysisDate("2024-03-05T10:00:00+0000"))
                .addComponents(Projects.SearchWsResponse.Component.newBuilder().setKey("provisioned").setName("provisioned"))
                .build());

        @SuppressWarnings("unchecked")
        List<SonarQubeBasicProject> projects = (List<SonarQubeBasicProject>) ProjectManagementUtils
                .getProjectsParam(wsClient, Locale.ENGLISH, "", params("lastAnalysis", "asc")).get("projectList");

        // In ascending order a project with no analysis date comes before every dated one; the
        // dated ones follow from oldest to newest.
        assertThat(projects).extracting(SonarQubeBasicProject::getKey).containsExactly("provisioned", "old", "new");
    }

    @Test
    void allProjectsExpandsToEveryProjectKey() throws Exception {
        Map<String, String[]> request = new HashMap<>();
        // "all" with qualifier TRK is expanded through the project search, whose canned answer
        // holds alpha and beta.
        request.put("componentKeys", new String[]{"all"});
        request.put("qualifier", new String[]{"TRK"});

        assertThat(ProjectManagementUtils.getComponentKeysParamFromRequest(request, wsClient)).containsExactly("alpha", "beta");
        // Any other value is split on commas into separate keys.
        assertThat(ProjectManagementUtils.getComponentKeysParamFromRequest(
                Collections.singletonMap("componentKeys", new String[]{"x,y"}), wsClient)).containsExactly("x", "y");
    }
}
