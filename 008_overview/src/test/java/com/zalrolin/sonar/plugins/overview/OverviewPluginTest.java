/*
 * Checks that OverviewPlugin.define registers the overview pages, the web service, four settings
 * and the licence service, and that the web service declares its four actions under
 * api/zalrolin/overview/report. It also checks that every page and PDF handler answers with a
 * refusal when no licence is installed, and how Accept-Language headers become a locale. The
 * plugin is defined once in a static setup, so its context and any static state it sets exist
 * before each test runs. The request and response helpers build Mockito mocks that feed the
 * handlers fixed parameters and capture what they write.
 */
package com.zalrolin.sonar.plugins.overview;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalrolin.license.ws.ZalrolinLicenseWebService;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.config.PropertyDefinition;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.Response;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.Version;
import org.sonar.api.utils.text.JsonWriter;

class OverviewPluginTest {

  /**
   * Shared by all tests because it is filled once in define and only read afterwards.
   */
  private static Plugin.Context context;

  @BeforeAll
  static void define() {
    context = new PluginContextImpl.Builder()
        .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
        .build();
    // Runs before any test, so the static getters checked later already hold the values define
    // stores from this COMMUNITY 9.9 server runtime.
    new OverviewPlugin().define(context);
  }

  @Test
  void defineRegistersSettingsPagesAndWebServices() {
    assertThat(context.getExtensions()).contains(OverviewAllProjectsPageDefinition.class,
        OverviewGroupsPageDefinition.class, OverviewTagsPageDefinition.class, OverviewWebService.class);
    // Only property definitions are kept, so the check lists exactly the four setting keys without
    // knowing which other extensions are registered.
    assertThat(context.getExtensions()).filteredOn(PropertyDefinition.class::isInstance)
        .extracting(e -> ((PropertyDefinition) e).key())
        .containsExactlyInAnyOrder("zalrolinPortfolio.license_cert.secured", "zalrolinPortfolio.branches",
            "zalrolinPortfolio.overview", "zalrolinPortfolio.footer_logo_url");
    assertThat(context.getExtensions()).hasAtLeastOneElementOfType(ZalrolinLicenseWebService.class);
    // Expected to match the COMMUNITY edition of the runtime given to the context in define.
    assertThat(OverviewPlugin.getSonarEdition()).isEqualTo(SonarEdition.COMMUNITY);
  }

  @Test
  void webServiceDeclaresTheFourActionsWithTheirParameters() {
    WebService.Context wsContext = new WebService.Context();
    // Empty settings are enough because only the action declarations are inspected and no handler
    // is run.
    new OverviewWebService(new MapSettings().asConfig()).define(wsContext);
    WebService.Controller controller = wsContext.controller("api/zalrolin/overview/report");
    assertThat(controller.action("get_all").param("branch")).isNotNull();
    assertThat(controller.action("get_groups").param("list").isRequired()).isTrue();
    assertThat(controller.action("download_pdf").param("branch")).isNotNull();
    // The groups download takes exactly these two parameters and, unlike download_pdf, no branch
    // parameter.
    assertThat(controller.action("download_groups_pdf").params()).extracting(WebService.Param::key)
        .containsExactlyInAnyOrder("type", "portfolio");
    assertThat(controller.action("download_pdf").handler()).isInstanceOf(OverviewDownloadPdfHandler.class);
    assertThat(controller.action("download_groups_pdf").handler()).isInstanceOf(OverviewGroupsDownloadPdfHandler.class);
  }

  @Test
  void pagesAnswerTheLicenceRefusal() throws Exception {
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    // HTML pages write their refusal to the byte stream, so no JSON writer is stubbed.
    new OverviewAllProjectsReportHandler(new MapSettings().asConfig()).handle(request(), response(all, null));
    assertThat(all.toString(StandardCharsets.UTF_8)).contains("needs a valid licence");

    ByteArrayOutputStream groups = new ByteArrayOutputStream();
    Request request = request();
    // The shared request helper stubs only type, and get_groups reads list, so list is stubbed
    // here.
    when(request.param("list")).thenReturn("overview_groups");
    new OverviewGroupsReportHandler(new MapSettings().asConfig()).handle(request, response(groups, null));
    assertThat(groups.toString(StandardCharsets.UTF_8)).contains("needs a valid licence");
  }

  @Test
  void pdfDownloadsAnswerTheLicenceRefusal() throws Exception {
    StringWriter pdf = new StringWriter();
    // PDF downloads report the refusal through newJsonWriter, so the text is read from the
    // StringWriter, not from the byte stream.
    new OverviewDownloadPdfHandler().handle(request(), response(new ByteArrayOutputStream(), pdf));
    assertThat(pdf.toString()).contains("License is not valid: NO_LICENSE");

    StringWriter groupsPdf = new StringWriter();
    new OverviewGroupsDownloadPdfHandler(new MapSettings().asConfig()).handle(request(), response(new ByteArrayOutputStream(), groupsPdf));
    assertThat(groupsPdf.toString()).contains("License is not valid: NO_LICENSE");
  }

  @Test
  void anyLanguageOrAThreeLetterOneInTheHeaderGivesALocale() {
    Request any = mock(Request.class);
    // A lone wildcard names no language and falls back to the JVM default locale.
    when(any.header("Accept-Language")).thenReturn(Optional.of("*"));
    Request asturian = mock(Request.class);
    // The first tag has a three-letter language, which must still give a locale with language ast.
    when(asturian.header("Accept-Language")).thenReturn(Optional.of("ast-ES,es;q=0.8"));

    assertThat(OverviewWebService.getUserLocaleFromRequest(any)).isEqualTo(Locale.getDefault());
    assertThat(OverviewWebService.getUserLocaleFromRequest(asturian).getLanguage()).isEqualTo("ast");
  }

  private static Request request() {
    Request request = mock(Request.class);
    when(request.header("Accept-Language")).thenReturn(Optional.of("en"));
    // A fresh mock StringParam returns false for isPresent, so handlers see the branch parameter
    // as absent.
    Request.StringParam absent = mock(Request.StringParam.class);
    when(request.getParam("branch")).thenReturn(absent);
    when(request.param("type")).thenReturn("overview_groups");
    return request;
  }

  private static Response response(ByteArrayOutputStream output, StringWriter json) {
    Response response = mock(Response.class);
    Response.Stream stream = mock(Response.Stream.class);
    when(response.stream()).thenReturn(stream);
    when(stream.output()).thenReturn(output);
    // Passing null leaves newJsonWriter unstubbed, so the mock returns null for it.
    if (json != null) {
      when(response.newJsonWriter()).thenReturn(JsonWriter.of(json));
    }
    return response;
  }
}
