/*
 * Checks how ProjectTagWebServiceUpdateTagsHandler reads a project's tag measure through a measure
 * manager whose WsClient talks to a FakeLocalConnector that returns canned answers.
 */
package com.zalrolin.sonar.plugins.project;

import es.lornelio.test.FakeLocalConnector;

import static org.assertj.core.api.Assertions.assertThat;

import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeMeasureManager;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.client.WsClientFactories;

class ProjectTagWebServiceUpdateTagsHandlerTest {

    private static SonarQubeMeasureManager measureManager(FakeLocalConnector connector) {
        // Each manager wraps a local WsClient on the given connector, so the connector records
        // every request the handler sends.
        return SonarQubeManagerFactory.createSonarQubeMeasureManager(WsClientFactories.getLocal().newClient(connector), Locale.ENGLISH);
    }

    @Test
    void readsTheTagMeasureOfTheProject() {
        // Only api/measures/component is answered, with alpha carrying team-a as its tag metric
        // value.
        FakeLocalConnector connector = new FakeLocalConnector().answer("api/measures/component", Measures.ComponentWsResponse.newBuilder()
                .setComponent(Measures.Component.newBuilder().setKey("alpha")
                        .addMeasures(Measures.Measure.newBuilder().setMetric("zalrolin_project_tag").setValue("team-a")))
                .build());

        assertThat(new ProjectTagWebServiceUpdateTagsHandler().getProjectTagMeasure("alpha", measureManager(connector))).isEqualTo("team-a");
        // The handler asks for just the tag metric key and no other metric.
        assertThat(connector.requests.get(0).getParam("metricKeys")).isEqualTo("zalrolin_project_tag");
    }

    @Test
    void aProjectWhoseMeasureCannotBeReadGetsNoTag() {
        // The connector has no answer for the call, and the handler returns an empty string
        // instead of throwing.
        assertThat(new ProjectTagWebServiceUpdateTagsHandler().getProjectTagMeasure("alpha", measureManager(new FakeLocalConnector()))).isEmpty();
    }
}
