/*
 * Renders the plugin's HTML pages against a FakeServer that answers SonarQube web-service calls.
 * The pages are the report page built from a project's measures, the licence refusal shared by the
 * report and admin pages, and the admin page's model-loading link. One test drives SonarQubeUtils'
 * paged file listing directly to check that it stops at a given limit. Assertions work on the
 * rendered text, so they pin both the data and the template output.
 */
package com.zalrolin.sonar.plugins.sqale.handlers;

import com.zalrolin.sonar.plugins.sqale.FakeServer;
import com.zalrolin.sonar.plugins.sqale.ProjectMeasures;
import com.zalrolin.sonar.plugins.sqale.QualityModelMetrics;
import com.zalrolin.sonar.plugins.sqale.QualityModelPluginTest;
import com.zalrolin.sonar.plugins.sqale.utils.SonarQubeUtils;
import com.zalrolin.sonar.plugins.sqale.utils.TemplateUtils;

import es.lornelio.managers.SonarQubeManagerFactory;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonar.api.config.internal.MapSettings;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.Measures;

import static org.assertj.core.api.Assertions.assertThat;

class ComponentPageRenderHandlerTest {

  /**
   * Runs once for the class, before any test.
   */
  @BeforeAll
  static void define() {
    QualityModelPluginTest.define();
  }

  @Test
  void report_page_shows_pyramids_history_files_and_ratings() throws Exception {
    FakeServer server = FakeServer.project(ProjectMeasures.raw());
    // Reads every plugin metric key for project demo, with no branch, into a key-to-text map.
    Map<String, String> measureMap = SonarQubeManagerFactory.createSonarQubeMeasureManager(server.client(), Locale.ENGLISH)
      .getMeasuresMap("demo", null, QualityModelMetrics.getMetricKeys());

    // Arguments are the template path, the measure map, the resource key, a null branch, an empty
    // string, the locale and the client for further calls.
    String html = new ComponentPageRenderHandler(new MapSettings().asConfig()).renderReportTemplate(
      "/static/templates/page/sqaleReport.vm", measureMap, "demo", null, "", Locale.ENGLISH, server.client());

    // No '$' left in the output means the template resolved every variable.
    assertThat(html).doesNotContain("$")
      // no branch asked for: the main branch is shown and used
      .contains("Branch <strong>main</strong>", "pdf?resource=demo&amp;branch=main")
      .contains("<td>sqale_index_debt</td><td>2d</td>")
      .contains("<td>Reliability</td><td>1d</td>")
      // history in days: 480 and 960 minutes
      .containsPattern("<td>1\\.0</td><td>1\\.0</td>")
      .containsPattern("<td>2\\.0</td><td>2\\.0</td>")
      // debt, business impact and bubble size (largest file 25)
      .contains("<td>A.java</td><td>300</td><td>5004</td><td>25</td>", "<td>B.java</td><td>30</td><td>50</td><td>5</td>")
      // 3 files rated A and 1 rated E
      .contains("<td>A</td><td>75.0</td><td>100.0</td>", "<td>E</td><td>25.0</td><td>25.0</td>");
  }

  @Test
  void pages_answer_the_licence_refusal() throws Exception {
    // A bare FakeServer with no answers, so the pages must respond without asking it anything.
    FakeServer server = new FakeServer();
    ByteArrayOutputStream report = new ByteArrayOutputStream();
    ByteArrayOutputStream admin = new ByteArrayOutputStream();

    new ComponentPageRenderHandler(new MapSettings().asConfig()).handle(server.request().setParam("resource", "demo"), FakeServer.response(report));
    new AdminPageRenderHandler(new MapSettings().asConfig()).handle(server.request(), FakeServer.response(admin));

    assertThat(report.toString(StandardCharsets.UTF_8)).contains("no valid licence (NO_LICENSE)", "needs a valid licence");
    // The admin page sends exactly the same refusal text as the report page.
    assertThat(admin.toString(StandardCharsets.UTF_8)).isEqualTo(report.toString(StandardCharsets.UTF_8));
    // No web-service call was made, so the licence is checked before any data is fetched.
    assertThat(server.requests).isEmpty();
  }

  @Test
  void a_wildcard_accept_language_gets_the_default_locale() throws Exception {
    FakeServer server = new FakeServer();
    ByteArrayOutputStream report = new ByteArrayOutputStream();

    // A lone '*' names no language, yet the handler still answers, falls back to its default
    // locale and gives the refusal page.
    new ComponentPageRenderHandler(new MapSettings().asConfig())
      .handle(server.request().setParam("resource", "demo").setHeader("Accept-Language", "*"), FakeServer.response(report));

    assertThat(report.toString(StandardCharsets.UTF_8)).contains("no valid licence (NO_LICENSE)");
  }

  @Test
  void files_per_resource_stop_at_the_limit() {
    FakeServer server = new FakeServer();
    // The fake tells the client the resource is a project (qualifier TRK), then serves the file
    // pages.
    server
      .answer("api/components/show", Components.ShowWsResponse.newBuilder()
        .setComponent(Components.Component.newBuilder().setKey("demo").setQualifier("TRK")).build())
      // 2000 files on the server, served by pages
      .answer("api/measures/component_tree", r -> {
        // Each answer holds exactly the requested page size, whatever page is asked for, while the
        // total stays 2000, so only the limit can end the loop.
        int ps = Integer.parseInt(r.getParam("ps"));
        Measures.ComponentTreeWsResponse.Builder tree = Measures.ComponentTreeWsResponse.newBuilder()
          .setPaging(Common.Paging.newBuilder().setTotal(2000));
        for (int i = 0; i < ps; i++) {
          tree.addComponents(Measures.Component.newBuilder().setKey("demo:F" + i + ".java").setName("F" + i + ".java"));
        }
        return tree.build();
      });

    // Both limits are below the 2000 available, so the size matches the limit exactly.
    assertThat(SonarQubeUtils.getDataPerResource("demo", null, server.client(), 1000)).hasSize(1000);
    assertThat(SonarQubeUtils.getDataPerResource("demo", null, server.client(), 700)).hasSize(700);
  }

  @Test
  void admin_page_offers_the_model_loading() {
    // The second argument is the context path, which prefixes the web-service URL in the page.
    String html = TemplateUtils.renderSimpleTemplate("/static/templates/page/sqaleAdmin.vm", "/sonar", Locale.ENGLISH);

    assertThat(html).contains("data-url=\"/sonar/api/zalrolin/sqale/load_old_model\"").doesNotContain("$");
  }
}
