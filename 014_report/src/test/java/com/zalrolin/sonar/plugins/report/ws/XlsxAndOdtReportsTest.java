/*
 * The XLSX and ODT downloads for the demo project are produced by calling the handlers' private
 * generate methods through reflection into an in-memory response, and the bytes are then parsed.
 * XLSX workbooks are opened with POI and checked by sheet, row and cell, while the ODT is unzipped
 * so its content.xml can be read. Further tests cover the metric keys left out of the ODT measures
 * query, cell alignment, the rating letters of a quality gate condition and the portfolio
 * qualifier code.
 */
package com.zalrolin.sonar.plugins.report.ws;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.sonar.plugins.report.DemoProject;
import com.zalrolin.sonar.plugins.report.TestRequest;
import com.zalrolin.sonar.plugins.report.TestResponse;
import com.zalrolin.sonar.plugins.report.model.OdtQualityGateCondition;
import com.zalrolin.sonar.plugins.report.model.ReportEngineParams;
import com.zalrolin.sonar.plugins.report.util.ParamUtils;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.api.Metric;
import es.lornelio.model.SonarQubeIssueType;
import es.lornelio.model.SonarQubeQualifier;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.Response;
import org.sonarqube.ws.Qualitygates.ProjectStatusResponse;

/**
 * The XLSX and ODT downloads, made as their handlers make them behind the licence gate, on the
 * demo project and read back (cells with POI, content.xml from the ODT zip).
 */
class XlsxAndOdtReportsTest {

    @BeforeAll
    static void definePlugin() {
        DemoProject.definePlugin();
    }

    /**
     * The private generateXlsx is called by reflection with the demo key, an empty string and null
     * for the next two string arguments, all issue types and the hotspot flag. The response bytes
     * are then parsed as a workbook. A change to generateXlsx's name or parameter types breaks
     * this lookup at run time, not at compile time.
     */
    private static Workbook xlsx(boolean hotspots) throws Exception {
        TestRequest request = new TestRequest(DemoProject.server());
        request.setParam("resource", DemoProject.KEY);
        TestResponse response = new TestResponse();
        Method generate = XlsxSummaryDownloadReportActionHandler.class.getDeclaredMethod("generateXlsx", Response.class, Request.class,
                String.class, String.class, String.class, SonarQubeIssueType[].class, boolean.class);
        generate.setAccessible(true);
        generate.invoke(new XlsxSummaryDownloadReportActionHandler(), response, request, DemoProject.KEY, "", null,
                new SonarQubeIssueType[]{SonarQubeIssueType.ALL}, hotspots);
        return new XSSFWorkbook(new ByteArrayInputStream(response.body.toByteArray()));
    }

    /**
     * Row and column are zero-based. getRow returns null for a missing row, so a wrong index fails
     * with a NullPointerException rather than an assertion message.
     */
    private static String cell(Sheet sheet, int row, int column) {
        return sheet.getRow(row).getCell(column).toString();
    }

    @Test
    void xlsx_report_fills_summary_issue_and_hotspot_sheets() throws Exception {
        try (Workbook workbook = xlsx(true)) {
            Sheet summary = workbook.getSheetAt(0);
            // The summary sheet has fixed positions: row 6 holds the project name and branch, and
            // row 9 holds the version and the quality gate status.
            assertThat(cell(summary, 6, 2)).isEqualTo(DemoProject.NAME);
            assertThat(cell(summary, 6, 10)).isEqualTo("main");
            assertThat(cell(summary, 9, 10)).isEqualTo("1.0");
            assertThat(cell(summary, 9, 16)).isEqualTo("FAILED");
            assertThat(cell(summary, 16, 2)).isEqualTo("1");
            assertThat(cell(summary, 32, 3)).isEqualTo("1");
            assertThat(cell(summary, 36, 4)).isEqualTo("2");
            // getLastRowNum is zero-based, so 3 means rows 0 to 3 on the rule sheet and 4 means
            // rows 0 to 4 on the breakdown sheet.
            assertThat(workbook.getSheetAt(1).getLastRowNum()).isEqualTo(3);
            assertThat(workbook.getSheetAt(2).getLastRowNum()).isEqualTo(4);
            // The bug message is looked for across issue rows 1 to 4, so the assertion does not
            // depend on the order of those rows.
            assertThat(cell(workbook.getSheetAt(2), 1, 1) + cell(workbook.getSheetAt(2), 2, 1)
                    + cell(workbook.getSheetAt(2), 3, 1) + cell(workbook.getSheetAt(2), 4, 1)).contains("A null pointer is dereferenced here");
            assertThat(cell(workbook.getSheetAt(3), 1, 2)).isEqualTo("Hard-coded password here");
            // Sheet 4 holds rows 0 and 1 only.
            assertThat(workbook.getSheetAt(4).getLastRowNum()).isEqualTo(1);
        }
    }

    @Test
    void xlsx_report_drops_the_hotspot_sheets_when_hotspots_are_not_asked_for() throws Exception {
        try (Workbook workbook = xlsx(false)) {
            // With hotspots turned off, the sheets at indexes 3 and 4 read in the test above are
            // absent.
            assertThat(workbook.getNumberOfSheets()).isEqualTo(3);
        }
    }

    @Test
    void odt_report_leaves_the_development_cost_metrics_out_of_the_measures_query() {
        ArrayList<Metric> metrics = new ArrayList<>();
        // Only the keys of the metrics matter here. ncloc is kept, and both cost metrics must be
        // removed.
        for (String key : new String[]{"ncloc", "development_cost", "new_development_cost"}) {
            Metric metric = new Metric();
            metric.setKey(key);
            metrics.add(metric);
        }
        // SonarQube 9.9 refuses the whole api/measures/component call when development_cost is asked for.
        assertThat(new OdtDownloadReportActionHandler().getMetricKeys(metrics)).containsExactly("ncloc");
    }

    @Test
    void odt_report_fills_the_template_fields() throws Exception {
        ReportEngineParams params = new ReportEngineParams();
        params.setProjectKey(DemoProject.KEY);
        params.setUserLocale(Locale.ENGLISH);
        params.setWsClient(DemoProject.client());
        params.setIssueTypes(new SonarQubeIssueType[]{SonarQubeIssueType.ALL});
        TestResponse response = new TestResponse();
        // generateOdt is reached by reflection, as generateXlsx is above. Its params carry the
        // client, key, locale and issue types but no PDF document.
        Method generate = OdtDownloadReportActionHandler.class.getDeclaredMethod("generateOdt", Response.class, ReportEngineParams.class);
        generate.setAccessible(true);
        generate.invoke(new OdtDownloadReportActionHandler(), response, params);

        String content = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.body.toByteArray()))) {
            // Every zip entry is scanned. If no content.xml entry is found, content stays null and
            // the assertion below fails.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if ("content.xml".equals(entry.getName())) {
                    content = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // The expected strings come from the demo project: name and key, branch, quality gate,
        // failed condition, a measure, an issue line and an issue key.
        assertThat(content).contains("Project Demo project (demo)", "Branch: main", "Sonar way", "new_coverage: 50%",
                "Lines of code: 1200", "MAJOR | BUG | Java", "AX-1");
    }

    @Test
    void xlsx_report_is_a_spreadsheet_whose_rule_rows_keep_the_default_alignment() throws Exception {
        TestRequest request = new TestRequest(DemoProject.server());
        request.setParam("resource", DemoProject.KEY);
        TestResponse response = new TestResponse();
        Method generate = XlsxSummaryDownloadReportActionHandler.class.getDeclaredMethod("generateXlsx", Response.class, Request.class,
                String.class, String.class, String.class, SonarQubeIssueType[].class, boolean.class);
        generate.setAccessible(true);
        generate.invoke(new XlsxSummaryDownloadReportActionHandler(), response, request, DemoProject.KEY, "", null,
                new SonarQubeIssueType[]{SonarQubeIssueType.ALL}, false);

        // The content type is set through stream().setMediaType, which TestResponse keeps as a
        // header.
        assertThat(response.headers.get("Content-Type")).isEqualTo("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream(response.body.toByteArray()))) {
            // Issues by Rule rows are written before the Issues Breakdown sheet centres its line column.
            assertThat(workbook.getSheetAt(1).getRow(1).getCell(0).getCellStyle().getAlignment()).isEqualTo(HorizontalAlignment.GENERAL);
            assertThat(workbook.getSheetAt(2).getRow(1).getCell(6).getCellStyle().getAlignment()).isEqualTo(HorizontalAlignment.CENTER);
        }
    }

    @Test
    void quality_gate_condition_on_the_maintainability_rating_shows_letters() {
        // This builds a failed condition on sqale_rating with comparator GT, threshold 1 and
        // actual value 3.
        ProjectStatusResponse.ProjectStatus status = ProjectStatusResponse.ProjectStatus.newBuilder().setStatus(ProjectStatusResponse.Status.ERROR)
                .addConditions(ProjectStatusResponse.Condition.newBuilder().setStatus(ProjectStatusResponse.Status.ERROR).setMetricKey("sqale_rating")
                        .setComparator(ProjectStatusResponse.Comparator.GT).setErrorThreshold("1").setActualValue("3")).build();

        List<OdtQualityGateCondition> conditions = ReportUtils.getQualityGateConditions(status,
                ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", Locale.ENGLISH), Locale.ENGLISH);

        // Rating values are turned into letters: the actual 3 becomes C and the threshold 1
        // becomes A. The condition's type is RATING.
        assertThat(conditions.get(0).getValue()).isEqualTo("C");
        assertThat(conditions.get(0).getThreshold()).isEqualTo("A");
        assertThat(conditions.get(0).getType()).isEqualTo("RATING");
    }

    @Test
    void odt_project_qualifier_key_of_a_portfolio_is_the_platform_code() {
        // A portfolio qualifier maps to the platform code VW rather than to its enum name.
        assertThat(ParamUtils.getSonarQubeQualifierKey(SonarQubeQualifier.PORTFOLIO)).isEqualTo("VW");
    }
}
