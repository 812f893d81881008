/*
 * Renders the rating report for project alpha on branch develop through a fake local connector and
 * checks the resulting HTML. connector() fixes the component, branches and tag list, and issues()
 * answers every issue search with a tags facet picked from TAGS_PER_SEVERITY by the requested
 * severity. The plugin is defined once for the class, and each test builds its own connector.
 */
package com.zalrolin.sonar.plugins.rating;

import es.lornelio.test.FakeLocalConnector;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.impl.ws.SimpleGetRequest;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.server.ws.LocalConnector;
import org.sonar.api.utils.Version;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.ProjectBranches;

class RatingReportWebServiceRenderHandlerWorkTest {

    /**
     * Severities missing here, such as CRITICAL, answer an empty facet, so security totals 3 (2
     * blocker, 1 minor) and style totals 3 (all minor).
     */
    private static final Map<String, Map<String, Long>> TAGS_PER_SEVERITY = Map.of(
            "BLOCKER", Map.of("security", 2L),
            "MINOR", Map.of("style", 3L, "security", 1L));

    @BeforeAll
    static void defineThePlugin() {
        new RatingReportPlugin().define(new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .build());
    }

    /**
     * Builds one tags facet and no issues; for example, severities=MINOR gives style 3 and
     * security 1, and severities=MAJOR gives no values.
     */
    private static Issues.SearchWsResponse issues(LocalConnector.LocalRequest request) {
        Common.Facet.Builder facet = Common.Facet.newBuilder().setProperty("tags");
        TAGS_PER_SEVERITY.getOrDefault(request.getParam("severities"), Map.of())
                .forEach((tag, count) -> facet.addValues(Common.FacetValue.newBuilder().setVal(tag).setCount(count)));
        return Issues.SearchWsResponse.newBuilder().setFacets(Common.Facets.newBuilder().addFacets(facet)).build();
    }

    private static String render(FakeLocalConnector connector) throws Exception {
        // Its only change hands the fake connector to the handler, so every web-service call the
        // handler makes is answered there.
        SimpleGetRequest request = new SimpleGetRequest() {
            @Override
            public LocalConnector localConnector() {
                return connector;
            }
        };
        // Settings are empty; "alpha" matches the fake component key, and "develop" is the branch
        // the assertions expect on each issue search.
        return new RatingReportWebServiceRenderHandler(new MapSettings().asConfig())
                .renderRatingReportTemplate(request, "alpha", "/sonar", Locale.ENGLISH, "develop", null);
    }

    private static FakeLocalConnector connector(String... tags) {
        return new FakeLocalConnector()
                .answer("api/components/show", Components.ShowWsResponse.newBuilder()
                        .setComponent(Components.Component.newBuilder().setKey("alpha").setName("Alpha").setQualifier("TRK")).build())
                .answer("api/project_branches/list", ProjectBranches.ListWsResponse.newBuilder()
                        .addBranches(ProjectBranches.Branch.newBuilder().setName("main").setIsMain(true))
                        .addBranches(ProjectBranches.Branch.newBuilder().setName("develop")).build())
                .answer("api/issues/tags", Issues.TagsResponse.newBuilder().addAllTags(java.util.Arrays.asList(tags)).build())
                .answer("api/issues/search", RatingReportWebServiceRenderHandlerWorkTest::issues);
    }

    @Test
    void eachTagIsRatedByItsWorstSeverity() throws Exception {
        FakeLocalConnector connector = connector("security", "style", "unused");

        String html = render(connector);

        // Whitespace is stripped first so layout does not matter, which is why the option reads
        // "optionvalue". The test expects a worst severity of blocker to rate E, minor to rate B
        // and no issues to rate A, with A-rated tags left out of the code list.
        assertThat(html.replaceAll("\\s+", ""))
                .contains("security</a></td><td><strong>E</strong></td><td>3</td><td>2</td><td>0</td><td>0</td><td>1</td><td>0</td>")
                .contains("style</a></td><td><strong>B</strong></td><td>3</td>")
                .contains("unused</a></td><td><strong>A</strong></td><td>0</td>")
                .contains("<optionvalue=\"develop\"selected>develop</option>")
                .contains("<code>security(E)</code>", "<code>style(B)</code>")
                .doesNotContain("<code>unused");
        // Five searches are expected, each on branch develop.
        assertThat(connector.requests).filteredOn(r -> r.getPath().equals("api/issues/search"))
                .hasSize(5).allSatisfy(r -> assertThat(r.getParam("branch")).isEqualTo("develop"));
    }

    @Test
    void onlyTheTagsOfTheProjectAreRated() throws Exception {
        // Adds "elsewhere" unless the request names project alpha, so the page lacks it only when
        // the handler scopes the tag lookup to the project.
        FakeLocalConnector connector = connector().answer("api/issues/tags", r -> Issues.TagsResponse.newBuilder()
                .addTags("security").addAllTags("alpha".equals(r.getParam("project")) ? java.util.List.of() : java.util.List.of("elsewhere")).build());

        assertThat(render(connector)).contains("security</a>").doesNotContain("elsewhere");
    }

    @Test
    void renderingLeavesTheDefaultLocaleAlone() throws Exception {
        Locale before = Locale.getDefault();
        // A non-English default makes any change visible; both the tag table and the empty page
        // are rendered.
        Locale.setDefault(Locale.FRANCE);
        try {
            render(connector("security"));
            render(connector());
            assertThat(Locale.getDefault()).isEqualTo(Locale.FRANCE);
        } finally {
            // Restores the old default even after a failure, so later tests are unaffected.
            Locale.setDefault(before);
        }
    }

    @Test
    void withoutTagsTheNotFoundPageIsShown() throws Exception {
        assertThat(render(connector())).contains("No issue tags were found.");
    }
}
