/*
 * Tests the CWE Top 25 measures, the measures answer, the page context and HTML, and the PDF
 * against the in-memory host. Measures come from CweUtils with severity weights read from a
 * configuration built on the plugin's property definitions. Those measures feed the page handler's
 * Velocity context, which is then merged with the report template. The PDF method is reached by
 * reflection and its output is parsed with PDFBox.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalrolin.sonar.plugins.security.FakeSonarQube;
import com.zalrolin.sonar.plugins.security.SecurityPluginProperties;
import com.zalrolin.sonar.plugins.security.TestResponse;
import com.zalrolin.sonar.plugins.security.model.cwe.CWEMeasureResponsesParams;
import com.zalrolin.sonar.plugins.security.util.CweUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;
import com.zalrolin.sonar.plugins.security.util.TemplateUtils;

import es.lornelio.utils.WorkDuration;

import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.velocity.VelocityContext;
import org.junit.jupiter.api.Test;
import org.sonar.api.config.Configuration;
import org.sonar.api.config.PropertyDefinitions;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.System2;
import org.sonarqube.ws.client.WsClient;

/**
 * The CWE Top 25 work behind the licence gate, on a project with vulnerabilities and hotspots.
 */
class CweReportTest {

  /**
   * A new host for each test instance, so host.calls holds only that test's requests.
   */
  private final FakeSonarQube host = new FakeSonarQube();
  private final WsClient client = host.client();
  /**
   * Because the settings are built on the plugin's property definitions, unset keys such as the
   * weights resolve to their declared defaults.
   */
  private final Configuration config = new MapSettings(new PropertyDefinitions(System2.INSTANCE, SecurityPluginProperties.getProperties())).asConfig();
  private final Server server = mock(Server.class);

  private Map<String, String> measures(String year) throws Exception {
    // The two nulls fill the parameters between the client and the year.
    return CweUtils.getSecurityMeasuresMap(FakeSonarQube.PROJECT, SecurityPluginUtils.getSeverityWeights(config, "zalrolinSecurity.cweWeight"),
        Locale.ENGLISH, client, null, null, year);
  }

  @Test
  void top25MeasuresCountIssuesPerCategoryOfTheYear() throws Exception {
    Map<String, String> measures = measures("2023");

    // SQL injection (2 blockers) is listed under CWE-89 and CWE-20, XSS (1 critical) under CWE-79
    assertThat(measures).containsEntry("cweblockerviolations", "4").containsEntry("cwecriticalviolations", "1")
        .containsEntry("cweminorviolations", "0").containsEntry("cweviolations", "5").containsEntry("cwerating", "E")
        .containsEntry("cwetechnicaldebt", WorkDuration.create(80).encode(8)).containsEntry("ncloc", "1,000")
        // density in percent: CWE weight 4 x 10 + 1 x 5 = 45 over all issues' weight 29
        .containsEntry("cweviolationsdensity", "155.2");
    // CWE-863 is among the codes searched, though no rule in the host carries it.
    assertThat(host.calls).anyMatch(c -> c.startsWith("api/issues/search") && c.contains("cwe=863"));
  }

  @Test
  void measuresAnswerKeepsOnlyTheRequestedKeys() throws Exception {
    CWEMeasureResponsesParams params = new CWEMeasureResponsesParams();
    params.setResource(FakeSonarQube.PROJECT);
    params.setCweYear("2019");
    // Only these two metrics are asked for, so no other key may appear; the 2019 list gives the
    // same E and 5.
    params.setMetricList(List.of("cwerating", "cweviolations"));
    params.setUserLocale(Locale.ENGLISH);
    params.setWsClient(client);
    params.setConfiguration(config);

    assertThat(CweUtils.generateMeasureResponse(params).getMeasures()).extracting(m -> m.getKey() + "=" + m.getValue())
        .containsExactlyInAnyOrder("cwerating=E", "cweviolations=5");
  }

  @Test
  void pageHtmlShowsTheReport() throws Exception {
    // The handler is given this server version.
    when(server.getVersion()).thenReturn("9.9.8.100196");
    VelocityContext context = new CwePageActionHandler(config, server)
        .getReportParams(measures("2023"), FakeSonarQube.PROJECT, "http://localhost:9000", Locale.ENGLISH, client, null, null, "2023");
    StringWriter html = new StringWriter();
    TemplateUtils.getTemplate("/static/templates/cwe-report.vm").merge(context, html);

    assertThat(context.get("cweRating")).isEqualTo("E");
    // SQL injection is counted under CWE-89 and CWE-20
    assertThat(context.get("cweTop25Total")).isEqualTo("5");
    // h3 is under CWE-328, outside the list, so only h1 and h2 are kept.
    assertThat(context.get("allHotspotsIds")).isEqualTo("h1,h2");
    assertThat(html.toString()).contains("CWE Top 25 2023", "CWE-89", "SQL queries built from user data", "Passwords written in code")
        .doesNotContain("$");
  }

  @Test
  void pageOf2021ListsTheHotspotsUnderTheirCategory() throws Exception {
    when(server.getVersion()).thenReturn("9.9.8.100196");
    VelocityContext context = new CwePageActionHandler(config, server)
        .getReportParams(measures("2021"), FakeSonarQube.PROJECT, "http://localhost:9000", Locale.ENGLISH, client, null, null, "2021");

    // Passwords written in code (CWE-798) is in the 2021 list; the weak hash (CWE-328) is not
    assertThat(context.get("allHotspotsIds")).isEqualTo("h1,h2");
  }

  @Test
  void pdfHasTheTwoPages() throws Exception {
    when(server.getVersion()).thenReturn("9.9.8.100196");
    CwePdfActionHandler handler = new CwePdfActionHandler(server, config);
    // generatePdf is reached by reflection with its exact parameter types; changing its signature
    // makes getDeclaredMethod throw NoSuchMethodException.
    Method generatePdf = CwePdfActionHandler.class.getDeclaredMethod("generatePdf", Response.class, String.class, Locale.class,
        WsClient.class, String.class, String.class, String.class);
    // setAccessible lets the test call the method even though its declared access is not open to
    // this class.
    generatePdf.setAccessible(true);
    TestResponse response = new TestResponse();
    generatePdf.invoke(handler, response, FakeSonarQube.PROJECT, Locale.ENGLISH, client, null, null, "2023");

    try (PDDocument pdf = PDDocument.load(response.output.toByteArray())) {
      assertThat(pdf.getNumberOfPages()).isEqualTo(2);
      String text = new PDFTextStripper().getText(pdf);
      // The project name and rule name in the text come from the host's component and rules
      // answers.
      assertThat(text).contains("CWE TOP 25 2023", "SQL injection", "Demo project", "SQL queries built from user data");
    }
  }
}
