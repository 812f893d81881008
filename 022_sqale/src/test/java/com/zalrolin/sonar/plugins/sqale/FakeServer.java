/*
 * Stands in for the SonarQube web services in SQALE tests. client() and request() both route calls
 * to this connector, project() registers a canned answer for each path the handlers call, and
 * response() captures what a handler writes. The answers describe one project, demo, on branch
 * main with two files, and the project's measures and metric types come from the map the caller
 * passes.
 */
package com.zalrolin.sonar.plugins.sqale;

import es.lornelio.test.FakeLocalConnector;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.sonar.api.impl.ws.SimpleGetRequest;
import org.sonar.api.server.ws.LocalConnector;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.text.JsonWriter;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.Settings;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The shared local connector test double, with the web-service request and response the SQALE
 * handlers take.
 */
public class FakeServer extends FakeLocalConnector {

  /**
   * The local client sends each call through this connector instead of over HTTP.
   */
  public WsClient client() {
    return WsClientFactories.getLocal().newClient(this);
  }

  /** A web-service request whose local connector is this server. */
  public SimpleGetRequest request() {
    // Overriding localConnector lets a handler that opens a client from its request reach this
    // same server.
    return new SimpleGetRequest() {
      @Override
      public LocalConnector localConnector() {
        return FakeServer.this;
      }
    };
  }

  /**
   * A host with one analysed project "demo" (branch "main", files A.java and B.java) whose SQALE
   * measures hold the given raw values.
   */
  public static FakeServer project(Map<String, String> rawMeasures) {
    // Every key of the raw map needs a type here: a missing one gives null, which the protobuf
    // setType rejects with a NullPointerException.
    Map<String, String> types = new HashMap<>();
    new QualityModelMetrics().getMetrics().forEach(m -> types.put(m.getKey(), m.getType().name()));
    // ncloc gets its type by hand, alongside the types of the plugin's metrics.
    types.put("ncloc", "INT");
    Measures.Component.Builder component = Measures.Component.newBuilder().setKey("demo").setQualifier("TRK");
    Measures.Metrics.Builder metrics = Measures.Metrics.newBuilder();
    // Each raw value becomes both a measure on the project and a metric declaration with its type.
    rawMeasures.forEach((k, v) -> {
      component.addMeasures(Measures.Measure.newBuilder().setMetric(k).setValue(v));
      metrics.addMetrics(Common.Metric.newBuilder().setKey(k).setType(types.get(k)));
    });
    FakeServer server = new FakeServer();
    server
      .answer("api/measures/component", Measures.ComponentWsResponse.newBuilder().setComponent(component).setMetrics(metrics).build())
      .answer("api/components/show", Components.ShowWsResponse.newBuilder().setComponent(Components.Component.newBuilder()
        .setKey("demo").setName("Demo project").setQualifier("TRK").setVersion("1.0").setAnalysisDate("2024-05-02T10:00:00+0000")).build())
      .answer("api/project_branches/list", ProjectBranches.ListWsResponse.newBuilder()
        .addBranches(ProjectBranches.Branch.newBuilder().setName("main").setIsMain(true)).build())
      .answer("api/qualitygates/project_status", Qualitygates.ProjectStatusResponse.newBuilder().setProjectStatus(
        Qualitygates.ProjectStatusResponse.ProjectStatus.newBuilder().setStatus(Qualitygates.ProjectStatusResponse.Status.OK)).build())
      .answer("api/settings/values", r -> {
        Settings.ValuesWsResponse.Builder values = Settings.ValuesWsResponse.newBuilder();
        if (r.getParam("keys").equals("zalrolinSqale.business_impact_limit")) {
          values.addSettings(Settings.Setting.newBuilder().setKey("zalrolinSqale.business_impact_limit").setValue("500"));
        }
        return values.build();
      })
      .answer("api/measures/search_history", r -> {
        // Every requested metric gets the same two points, 480 then 960 a day later, with a total
        // of two.
        Measures.SearchHistoryResponse.Builder history = Measures.SearchHistoryResponse.newBuilder()
          .setPaging(Common.Paging.newBuilder().setTotal(2));
        for (String metric : r.getParam("metrics").split(",")) {
          history.addMeasures(Measures.SearchHistoryResponse.HistoryMeasure.newBuilder().setMetric(metric)
            .addHistory(Measures.SearchHistoryResponse.HistoryValue.newBuilder().setDate("2024-05-01T10:00:00+0000").setValue("480"))
            .addHistory(Measures.SearchHistoryResponse.HistoryValue.newBuilder().setDate("2024-05-02T10:00:00+0000").setValue("960")));
        }
        return history.build();
      })
      .answer("api/measures/component_tree", Measures.ComponentTreeWsResponse.newBuilder()
        .setPaging(Common.Paging.newBuilder().setTotal(2))
        .addComponents(file("A.java", "5004", "300", "200"))
        .addComponents(file("B.java", "50", "30", "40")).build());
    return server;
  }

  /**
   * File keys are the project key, a colon and the file name.
   */
  private static Measures.Component file(String name, String businessImpact, String debt, String ncloc) {
    return Measures.Component.newBuilder().setKey("demo:" + name).setName(name).setQualifier("FIL")
      .addMeasures(Measures.Measure.newBuilder().setMetric("sqale_business_impact").setValue(businessImpact))
      .addMeasures(Measures.Measure.newBuilder().setMetric("sqale_index_debt").setValue(debt))
      .addMeasures(Measures.Measure.newBuilder().setMetric("ncloc").setValue(ncloc)).build();
  }

  /** A web-service response that writes into the given buffer. */
  public static Response response(java.io.ByteArrayOutputStream out) {
    Response response = mock(Response.class);
    Response.Stream stream = mock(Response.Stream.class);
    when(response.stream()).thenReturn(stream);
    when(stream.output()).thenReturn(out);
    // Each call makes a new UTF-8 writer over the same buffer, so JSON and raw stream output land
    // together.
    when(response.newJsonWriter()).thenAnswer(i -> JsonWriter.of(new java.io.OutputStreamWriter(out, StandardCharsets.UTF_8)));
    return response;
  }
}
