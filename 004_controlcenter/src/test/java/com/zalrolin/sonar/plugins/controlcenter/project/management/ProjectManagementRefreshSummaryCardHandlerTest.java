/*
 * Checks the summary card of the project management page. renderTemplate takes a web service
 * client, a locale, the selected component keys and a qualifier, and returns HTML built from
 * api/measures/search. The client talks to a FakeLocalConnector that returns one canned answer for
 * that path and records each request. The plugin is defined once before all tests.
 */
package com.zalrolin.sonar.plugins.controlcenter.project.management;

import es.lornelio.test.FakeLocalConnector;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.sonar.plugins.controlcenter.ControlCenterPlugin;

import es.lornelio.model.SonarQubeQualifier;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.utils.Version;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.client.WsClientFactories;

class ProjectManagementRefreshSummaryCardHandlerTest {

    @BeforeAll
    static void defineThePlugin() {
        new ControlCenterPlugin().define(new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .build());
    }

    /**
     * Builds one measure record for a component and metric, with the value as a string, the way
     * the search API returns it.
     */
    private static Measures.Measure measure(String component, String metric, String value) {
        return Measures.Measure.newBuilder().setComponent(component).setMetric(metric).setValue(value).build();
    }

    @Test
    void cardSumsLinesAndLanguagesOfTheSelection() {
        // alpha has 1000 lines, java 750 and xml 250; beta has 500 lines, all java. That gives
        // java 1250 and xml 250 out of 1500.
        FakeLocalConnector connector = new FakeLocalConnector().answer("api/measures/search", Measures.SearchWsResponse.newBuilder()
                .addMeasures(measure("alpha", "ncloc", "1000"))
                .addMeasures(measure("alpha", "ncloc_language_distribution", "java=750;xml=250"))
                .addMeasures(measure("beta", "ncloc", "500"))
                .addMeasures(measure("beta", "ncloc_language_distribution", "java=500"))
                .build());

        String html = new ProjectManagementRefreshSummaryCardHandler().renderTemplate(
                WsClientFactories.getLocal().newClient(connector), Locale.ENGLISH, Arrays.asList("alpha", "beta"), SonarQubeQualifier.PROJECT);

        // 1250/1500 is 83.33%, shown as 83.3%, and 250/1500 is 16.67%, shown as 16.7%.
        // Locale.ENGLISH gives the comma grouping in 1,500.
        assertThat(html).contains("(PROJECT): 2", "Lines of code: 1,500")
                .contains("1,250", "83.3%", "250", "16.7%")
                .doesNotContain("could not be built");
        // java, with more lines, is listed before xml; ">250<" matches the xml cell and not the
        // 250 inside 1,250.
        assertThat(html.indexOf("1,250")).isLessThan(html.indexOf(">250<"));
    }

    @Test
    void manyProjectsAreAskedInBatchesOfAHundred() {
        // The fake returns this same answer for every request, so each batch reports p0 with 10
        // lines.
        FakeLocalConnector connector = new FakeLocalConnector().answer("api/measures/search", Measures.SearchWsResponse.newBuilder()
                .addMeasures(measure("p0", "ncloc", "10")).build());
        List<String> keys = IntStream.range(0, 150).mapToObj(i -> "p" + i).collect(Collectors.toList());

        String html = new ProjectManagementRefreshSummaryCardHandler().renderTemplate(
                WsClientFactories.getLocal().newClient(connector), Locale.ENGLISH, keys, SonarQubeQualifier.PROJECT);

        // 150 keys go out as two requests, one of 100 keys and then one of 50.
        assertThat(connector.requests).extracting(r -> r.getParam("projectKeys").split(",").length).containsExactly(100, 50);
        // Both batches answer with 10 lines, so the total is 20 even though only one key has a
        // measure.
        assertThat(html).contains("(PROJECT): 150", "Lines of code: 20");
    }
}
