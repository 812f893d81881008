/*
 * The mail code is run against a GreenMail SMTP server, which is started on a dynamic port before
 * each test and stopped after it. The plugin's project properties, plus an SMTP host, port and
 * sender, are set in a MapSettings configuration. One test builds mail parameters from a JSON
 * request body, renders and sends the body, then reads the delivered message. The other test runs
 * the post-analysis task and checks that no message arrived.
 */
package com.zalrolin.sonar.plugins.report.notification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.zalrolin.sonar.plugins.report.DemoProject;
import com.zalrolin.sonar.plugins.report.ReportPluginProperties;
import com.zalrolin.sonar.plugins.report.TestRequest;
import com.zalrolin.sonar.plugins.report.model.ZalrolinEmailSettings;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonar.api.ce.posttask.PostProjectAnalysisTask;
import org.sonar.api.ce.posttask.Project;
import org.sonar.api.config.Configuration;
import org.sonar.api.config.EmailSettings;
import org.sonar.api.config.PropertyDefinitions;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.utils.System2;

/**
 * The email action's mail, sent to a local SMTP server, and the post-analysis task held by the
 * licence gate.
 */
class MailTest {

    private GreenMail smtp;
    private Configuration configuration;

    @BeforeAll
    static void definePlugin() {
        // This runs once before any test in the class, so every test sees the plugin already
        // defined.
        DemoProject.definePlugin();
    }

    @BeforeEach
    void startSmtp() {
        // The port is chosen dynamically, so the real port is read back from the server and copied
        // into the configuration below.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        // The property definitions are passed in so that unset keys fall back to the plugin's
        // project property defaults.
        configuration = new MapSettings(new PropertyDefinitions(System2.INSTANCE, ReportPluginProperties.getProjectProperties()))
                .setProperty("email.smtp_host.secured", "127.0.0.1")
                .setProperty("email.smtp_port.secured", String.valueOf(smtp.getSmtp().getPort()))
                .setProperty("email.from", "sonarqube@example.org")
                .asConfig();
    }

    @AfterEach
    void stopSmtp() {
        smtp.stop();
    }

    @Test
    void email_action_mails_the_report_links_and_failed_conditions() throws Exception {
        MailService mailService = new MailService(new ZalrolinEmailSettings(configuration));
        TestRequest request = new TestRequest(DemoProject.server()).body("{\"resource\":\"demo\",\"emails\":\"dev@example.org\"}");
        MailParams mailParams = mailService.getMailParamsFromRequest(request);
        // A fixed base URL makes the report links in the body predictable for the assertions
        // below.
        mailParams.setBaseUrl("http://sonar.example.org");

        mailService.sendEmailFromHandler(mailParams, mailService.renderEmailBodyWithMailParams(mailParams, configuration));

        // The test waits up to 5000 ms for exactly one message to arrive before reading it.
        assertThat(smtp.waitForIncomingEmail(5000, 1)).isTrue();
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertThat(mail.getAllRecipients()[0]).hasToString("dev@example.org");
        assertThat(mail.getSubject()).contains(DemoProject.NAME);
        // The mail is multipart, and its HTML body is the first part, read as a String.
        String body = (String) ((Multipart) mail.getContent()).getBodyPart(0).getContent();
        // The ampersand in the breakdown link is escaped as &amp; in the HTML body. The xlsx and
        // odt links are checked only up to their single parameter.
        assertThat(body).contains("<li>new_coverage: 50% LT 80%</li>",
                "http://sonar.example.org/api/zalrolin/report/pdf_issues_breakdown?resource=demo&amp;branch=main",
                "/api/zalrolin/report/xlsx?resource=demo", "/api/zalrolin/report/odt?resource=demo");
    }

    @Test
    void post_analysis_task_sends_nothing_without_a_licence() {
        MailNotificationPostTask task = new MailNotificationPostTask(new EmailSettings(configuration, mock(org.sonar.api.platform.Server.class)));
        PostProjectAnalysisTask.ProjectAnalysis analysis = mock(PostProjectAnalysisTask.ProjectAnalysis.class);
        Project project = mock(Project.class);
        when(project.getKey()).thenReturn(DemoProject.KEY);
        when(analysis.getProject()).thenReturn(project);

        // The plugin defined for this class has no licence, so the task is expected to finish
        // without sending mail.
        task.finished(analysis);

        // The server is checked at once, with no wait, so this only shows that nothing had arrived
        // by the time finished returned.
        assertThat(smtp.getReceivedMessages()).isEmpty();
    }
}
