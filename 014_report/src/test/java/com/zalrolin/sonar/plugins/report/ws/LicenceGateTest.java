/*
 * Each report and mail handler is called through handle with a demo project request and an
 * in-memory response, with no licence configured, and its answer is checked. The shared call
 * helper sends both a resource parameter and a JSON body. Handlers that read parameters and the
 * mail handler that reads the body therefore each get a demo request.
 */
package com.zalrolin.sonar.plugins.report.ws;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.zalrolin.sonar.plugins.report.DemoProject;
import com.zalrolin.sonar.plugins.report.TestRequest;
import com.zalrolin.sonar.plugins.report.TestResponse;
import com.zalrolin.sonar.plugins.report.notification.MailNotificationHandler;

import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.RequestHandler;

/**
 * Without a valid licence every action answers the refusal and makes no report.
 */
class LicenceGateTest {

    @BeforeAll
    static void definePlugin() {
        DemoProject.definePlugin();
    }

    /**
     * These handlers are expected to answer with the licence refusal. The ODT and page handlers
     * answer differently and are tested separately.
     */
    static Stream<RequestHandler> refusingHandlers() {
        return Stream.of(new PdfSummaryDownloadReportActionHandler(), new PdfIssuesBreakdownDownloadReportActionHandler(),
                new PdfFullIssuesBreakdownDownloadReportActionHandler(), new PdfOnlyIssuesBreakdownActionHandler(),
                new PdfOnlyIssuesFullBreakdownActionHandler(), new PdfOnlyHotspotsBreakdownActionHandler(),
                new PdfOnlyHotspotsFullBreakdownActionHandler(), new XlsxSummaryDownloadReportActionHandler(),
                new MailNotificationHandler(new MapSettings().asConfig(), mock(Server.class)));
    }

    private static TestResponse call(RequestHandler handler) throws Exception {
        TestRequest request = new TestRequest(DemoProject.server()).body("{\"resource\":\"demo\",\"emails\":\"dev@example.org\"}");
        request.setParam("resource", DemoProject.KEY);
        TestResponse response = new TestResponse();
        handler.handle(request, response);
        return response;
    }

    @ParameterizedTest
    @MethodSource("refusingHandlers")
    void download_and_mail_actions_answer_the_licence_refusal(RequestHandler handler) throws Exception {
        TestResponse response = call(handler);

        // The refusal is a 500 response whose body carries both the message and the NO_LICENSE
        // code.
        assertThat(response.status).isEqualTo(500);
        assertThat(response.text()).contains("License is not valid").contains("NO_LICENSE");
    }

    @Test
    void odt_action_answers_no_content() throws Exception {
        // Without a licence, the ODT action answers 204 with an empty body instead of the refusal.
        TestResponse response = call(new OdtDownloadReportActionHandler());

        assertThat(response.status).isEqualTo(204);
        assertThat(response.body.size()).isZero();
    }

    @Test
    void page_shows_the_licence_banner_and_no_report_links() throws Exception {
        TestResponse response = call(new PageActionHandler(new MapSettings().asConfig()));

        // The page is still rendered, but it carries the NO_LICENSE banner and contains no PDF
        // report link.
        assertThat(response.text()).contains("NO_LICENSE").doesNotContain("api/zalrolin/report/pdf");
    }
}
