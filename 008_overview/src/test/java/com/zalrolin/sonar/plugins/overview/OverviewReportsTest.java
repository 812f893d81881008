/*
 * Tests the report rendering that sits behind the licence gate by calling private handler methods
 * through reflection, so no licence is needed. Each call goes through a WsClient or a local
 * connector backed by the same FakeOverviewServer, so the expected numbers are the fake server's
 * canned data formatted in English. The groupsPage helper mocks a request whose local connector is
 * that server. The pdfPages helper builds a report through the library's PDF manager, gives it a
 * configuration and data, saves it to memory and extracts the text one page at a time.
 */
package com.zalrolin.sonar.plugins.overview;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalrolin.sonar.plugins.overview.pdf.OverviewReportDataBuilder;
import com.zalrolin.sonar.plugins.overview.utils.ReportUtils;
import com.zalrolin.sonar.plugins.overview.utils.SonarQube;

import es.lornelio.managers.SonarQubeManagerFactory;
import es.sonar.report.manager.configuration.ReportLayout;
import es.sonar.report.manager.data.ReportData;
import es.sonar.report.manager.factory.ReportManagerFactory;
import es.sonar.report.manager.pdf.Report;
import es.sonar.report.manager.pdf.ReportType;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.server.ws.Request;
import org.sonar.api.utils.Version;
import org.sonarqube.ws.client.WsClient;

/**
 * The work behind the licence gate, on the two projects of {@link FakeOverviewServer}: the HTML of
 * get_all and get_groups from their templates, and both PDF reports read back with PDFBox.
 */
class OverviewReportsTest {

  /**
   * A new fake server per test instance, used both for wsClient and as the request's local
   * connector in groupsPage.
   */
  private final FakeOverviewServer server = new FakeOverviewServer(null);
  private final WsClient wsClient = server.client();

  @BeforeAll
  static void define() {
    // Defines the plugin once so any static state its handlers read is set before the private
    // methods are invoked.
    new OverviewPlugin().define(new PluginContextImpl.Builder()
        .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
        .build());
  }

  @Test
  void allProjectsPageShowsSummaryIssuesRulesAndLanguages() throws Exception {
    // The method is private, so it is looked up by its exact parameter types and opened with
    // setAccessible.
    Method render = OverviewAllProjectsReportHandler.class.getDeclaredMethod("renderAllProjectsPage", WsClient.class,
        String.class, List.class, String.class, Locale.class);
    render.setAccessible(true);
    // Renders with main branch selected out of two branches, an empty string for the third
    // argument and English formatting.
    String html = (String) render.invoke(new OverviewAllProjectsReportHandler(new MapSettings().asConfig()), wsClient,
        "main branch", Arrays.asList("main branch", "develop"), "", Locale.ENGLISH);

    // Totals are summed over both projects, and line counts use English grouping, for example 1200
    // shown as 1,200; develop appears as a selectable branch and the PDF link carries the selected
    // branch.
    assertThat(html).contains("Overview of all projects", "data-branch=\"develop\"", "download_pdf?branch=main branch")
        .contains("<th>Projects</th><td>2</td>", "<th>Bugs</th><td>3</td>", "<th>Code smells</th><td>8</td>")
        .contains("<th>Quality gate passed</th><td>1</td>", "<th>Quality gate failed</th><td>1</td>")
        .contains("Same text literal written many times</td><td>Java</td><td>5</td>")
        .contains("Local variable never read</td><td>JavaScript</td><td>3</td>")
        .contains("<td>java</td><td>1,200</td>", "<td>js</td><td>800</td>");
  }

  @Test
  void groupsPagesListTheConfiguredGroupsAndDetailOne() throws Exception {
    // Group ids 1 and 2 each have a name and a comma-separated key list; the space in "alpha,
    // beta" must not stop beta from matching, and the key unknown is expected to match no project.
    MapSettings settings = new MapSettings()
        .setProperty("zalrolinPortfolio.overview", "1,2")
        .setProperty("zalrolinPortfolio.overview.1.zalrolinPortfolio.name.overview", "Core")
        .setProperty("zalrolinPortfolio.overview.1.zalrolinPortfolio.list.overview", "alpha, beta")
        .setProperty("zalrolinPortfolio.overview.2.zalrolinPortfolio.name.overview", "Web")
        .setProperty("zalrolinPortfolio.overview.2.zalrolinPortfolio.list.overview", "beta,unknown");
    OverviewGroupsReportHandler handler = new OverviewGroupsReportHandler(settings.asConfig());

    String list = groupsPage(handler, "overview_groups", null);
    // Core counts alpha and beta, so its line total is 1,200 plus 800, or 2,000; Web counts only
    // beta because unknown is dropped.
    assertThat(list).contains("Overview of groups", "data-portfolio=\"Core\">Core</a></td>\n      <td>2</td><td>2,000</td><td>3</td>")
        .contains("data-portfolio=\"Web\">Web</a></td>\n      <td>1</td><td>800</td><td>1</td>");

    String detail = groupsPage(handler, "overview_groups", "Web");
    // The detail shows the keys as configured, yet lists only Beta project and leaves out the
    // alpha project and an issue expected only for it.
    assertThat(detail).contains("Web (1 Projects)", "Keys: beta,unknown", "<td>Beta project</td><td>ERROR</td><td>800</td>")
        .contains("Branches with identical code").doesNotContain("Alpha project", "Null values are dereferenced");

    // A portfolio name that matches no configured group gives the same page as no portfolio at
    // all.
    assertThat(groupsPage(handler, "overview_groups", "Removed group")).isEqualTo(list);
  }

  @Test
  void tagsPageListsTheProjectTags() throws Exception {
    // Tags come from the projects on the fake server, so empty settings still give a list.
    String list = groupsPage(new OverviewGroupsReportHandler(new MapSettings().asConfig()), "overview_tags", null);
    assertThat(list).contains("Overview of tags", "data-portfolio=\"team-a\">team-a</a></td>\n      <td>2</td>")
        .contains("data-portfolio=\"team-b\">team-b</a></td>\n      <td>1</td>");
  }

  @Test
  void summaryPdfHasTheOverviewTheRulesOfEachTypeAndTheHotspots() throws Exception {
    // Builds summary data with two empty lists and null as the third argument.
    ReportData data = new OverviewReportDataBuilder(wsClient, Locale.ENGLISH)
        .generateReportData(Collections.emptyList(), Collections.emptyList(), null);
    List<String> pages = pdfPages(ReportType.OVERVIEW_SUMMARY_REPORT, ReportLayout.VERTICAL, data);

    // Five pages: the overview, then rule pages in which each rule appears on one page only, and a
    // last page with the hotspot text.
    assertThat(pages).hasSize(5);
    assertThat(pages.get(0)).contains("Overview Report", "SonarQube Community 9.9.8.100196", "main branch", "2,000", "PASSED");
    // The absence check makes sure a rule printed on page four is not repeated on page two.
    assertThat(pages.get(1)).contains("Null values are dereferenced (Java)", "Branches with identical code (JavaScript)")
        .doesNotContain("Same text literal");
    assertThat(pages.get(2)).contains("Command built from user input (Java)");
    assertThat(pages.get(3)).contains("Same text literal written many times (Java)", "Local variable never read (JavaScript)");
    assertThat(pages.get(4)).contains("High").contains("SQL Injection");
  }

  @Test
  void tagsPdfHasOneRowPerTag() throws Exception {
    // Map.of has no set iteration order, so the checks below look only for contained text, never
    // for row order.
    Map<String, List<String>> tags = Map.of("team-a", Arrays.asList("alpha", "beta"), "team-b", Collections.singletonList("beta"));
    ReportData data = new OverviewReportDataBuilder(wsClient, Locale.ENGLISH).generateTagsReportData(tags, null);
    List<String> pages = pdfPages(ReportType.OVERVIEW_TAGS_REPORT, ReportLayout.HORIZONTAL, data);

    // Two tags fit on one horizontal page; team-a covers alpha and beta, giving the 2,000 line
    // total, and team-b only beta, giving 800.
    assertThat(pages).hasSize(1);
    assertThat(pages.get(0)).contains("Overview Report by Group", "team-a", "team-b", "2,000", "800");
  }

  @Test
  void portfolioKeysBecomeProjectKeysWithoutBlankUnknownOrRepeatedOnes() {
    // The blank, the unknown and the repeated alpha are dropped while the first-seen order is
    // kept.
    assertThat(SonarQube.generateProjectKeysFromPortfoliosKeys(Arrays.asList("alpha", "", "nope", "alpha", "beta"),
        SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, Locale.ENGLISH))).containsExactly("alpha", "beta");
  }

  private String groupsPage(OverviewGroupsReportHandler handler, String list, String portfolio) throws Exception {
    Request request = mock(Request.class);
    when(request.param("list")).thenReturn(list);
    when(request.param("portfolio")).thenReturn(portfolio);
    when(request.localConnector()).thenReturn(server);
    // The private method is invoked directly so the licence check in the public handle is skipped.
    Method method = OverviewGroupsReportHandler.class.getDeclaredMethod("handleRequestWithLicense", Request.class,
        String.class, Locale.class);
    method.setAccessible(true);
    return (String) method.invoke(handler, request, "", Locale.ENGLISH);
  }

  private static List<String> pdfPages(ReportType type, ReportLayout layout, ReportData data) throws Exception {
    Report report = ReportManagerFactory.createPDFReportManager().createReport(type);
    // The configuration uses English, false and null for its other arguments, and the chosen
    // layout.
    report.setConfiguration(ReportUtils.initializeReportConfiguration(false, Locale.ENGLISH, null, layout));
    report.setData(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    report.save(out);
    List<String> pages = new ArrayList<>();
    // try-with-resources closes the loaded document even when text extraction fails.
    try (PDDocument document = PDDocument.load(out.toByteArray())) {
      PDFTextStripper stripper = new PDFTextStripper();
      // Pages are numbered from 1, and setting the start page and the end page to the same page
      // makes getText return one page's text.
      for (int page = 1; page <= document.getNumberOfPages(); page++) {
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        pages.add(stripper.getText(document));
      }
    }
    return pages;
  }
}
