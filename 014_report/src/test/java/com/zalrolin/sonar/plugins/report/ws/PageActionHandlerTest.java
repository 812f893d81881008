/*
 * The report page for the demo project is rendered directly through renderReportPage, and once
 * through the full handle path. The direct calls pass a null branch, the "/sonar" context path and
 * a user locale. The handle call goes through a TestRequest whose connector is the demo server.
 */
package com.zalrolin.sonar.plugins.report.ws;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.sonar.plugins.report.DemoProject;
import com.zalrolin.sonar.plugins.report.TestRequest;
import com.zalrolin.sonar.plugins.report.TestResponse;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonar.api.config.internal.MapSettings;

class PageActionHandlerTest {

    @BeforeAll
    static void definePlugin() {
        DemoProject.definePlugin();
    }

    @Test
    void report_page_links_every_enabled_report_of_the_main_branch() throws Exception {
        // A null branch gives the project's main branch, which is selected in the branch list and
        // added to every report link under the "/sonar" prefix.
        String html = new PageActionHandler(new MapSettings().asConfig())
                .renderReportPage(DemoProject.client(), DemoProject.KEY, null, "/sonar", null, Locale.ENGLISH);

        assertThat(html).contains("<option value=\"main\" selected>main")
                .contains("/sonar/api/zalrolin/report/pdf?resource=demo&branch=main")
                .contains("/sonar/api/zalrolin/report/pdf_issues_breakdown?resource=demo&branch=main&types=BUG,VULNERABILITY,CODE_SMELL,SECURITY_HOTSPOT")
                .contains("xlsx?resource=demo&branch=main", "odt?resource=demo&branch=main", "pdf_only_hotspots_full_breakdown?resource=demo");
    }

    @Test
    void report_page_falls_back_to_english_without_changing_the_server_default_locale() throws Exception {
        Locale serverDefault = Locale.getDefault();
        Locale.setDefault(new Locale("es"));
        try {
            String html = new PageActionHandler(new MapSettings().asConfig())
                    .renderReportPage(DemoProject.client(), DemoProject.KEY, null, "/sonar", null, Locale.FRENCH);

            assertThat(html).contains("Executive summary (PDF)");
            assertThat(Locale.getDefault()).isEqualTo(new Locale("es"));
        } finally {
            Locale.setDefault(serverDefault);
        }
    }

    @Test
    void report_page_is_served_for_a_malformed_accept_language_header() throws Exception {
        TestRequest request = new TestRequest(DemoProject.server());
        request.setParam("resource", DemoProject.KEY);
        // An underscore is not a valid language-range separator, so this header checks that the
        // page is still served when the header is malformed.
        request.setHeader("Accept-Language", "en_US");
        TestResponse response = new TestResponse();

        new PageActionHandler(new MapSettings().asConfig()).handle(request, response);

        assertThat(response.text()).contains("Reporting");
    }
}
