/*
 * Checks the two mail paths against a GreenMail SMTP server started fresh for each test. The
 * post-analysis task gets project settings through compute and then a mocked analysis with a
 * failed quality gate. The mail service gets parameters parsed from a fake web-service request.
 * Each test points the mail settings at the local server's port, sends, then reads the received
 * messages back and checks the subjects and the dashboard and report links in the HTML body, whose
 * ampersands appear escaped as &amp;.
 */
package com.zalrolin.sonar.plugins.security.notification;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.icegreen.greenmail.util.GreenMail;
import com.zalrolin.sonar.plugins.security.FakeSonarQube;
import com.zalrolin.sonar.plugins.security.model.ZalrolinEmailSettings;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.ce.posttask.Branch;
import org.sonar.api.ce.posttask.CeTask;
import org.sonar.api.ce.posttask.PostProjectAnalysisTask;
import org.sonar.api.ce.posttask.Project;
import org.sonar.api.ce.posttask.QualityGate;
import org.sonar.api.ce.posttask.ScannerContext;
import org.sonar.api.config.EmailSettings;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.platform.Server;

/**
 * The mail task's work behind the licence gate: the mail it sends after an analysis, received by
 * a local SMTP server.
 */
class MailNotificationTest {

  /**
   * Replaced before each test, so messages from one test never reach the next.
   */
  private GreenMail smtp;

  @BeforeEach
  void startSmtp() {
    // Port 0 lets the server bind a free port; the tests read the real port back after start
    // instead of assuming one.
    smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
  }

  @AfterEach
  void stopSmtp() {
    // Stopping here releases the port, and the next test's server binds a new one.
    smtp.stop();
  }

  @Test
  void mailListsFailedConditionsAndReportLinks() throws Exception {
    MapSettings mapSettings = new MapSettings();
    // Host and port send the mail to the local server started before this test.
    mapSettings.setProperty("email.smtp_host.secured", "127.0.0.1");
    mapSettings.setProperty("email.smtp_port.secured", String.valueOf(smtp.getSmtp().getPort()));
    mapSettings.setProperty("email.from", "sonar@example.org");
    mapSettings.setProperty("email.prefix", "[SQ]");
    Server server = mock(Server.class);
    // The root URL ends in a slash, yet the expected links have a single slash after the host, so
    // the links are joined to it without doubling the slash.
    when(server.getPublicRootUrl()).thenReturn("http://sq.example.org/");
    MailNotificationPostTask task = new MailNotificationPostTask(new EmailSettings(mapSettings.asConfig(), server));

    Settings projectSettings = mock(Settings.class);
    when(projectSettings.getString("zalrolinSecurity.email.recipients")).thenReturn("dev@example.org");
    MeasureComputer.MeasureComputerContext computerContext = mock(MeasureComputer.MeasureComputerContext.class);
    when(computerContext.getSettings()).thenReturn(projectSettings);
    // The recipients reach the task only through the settings of this compute context, so compute
    // runs before sending.
    task.compute(computerContext);

    task.sendNotificationToRecipients(analysis());

    var messages = smtp.getReceivedMessages();
    assertThat(messages).hasSize(1);
    // The error gate status shows as FAILED after the prefix, the project name and the branch.
    assertThat(messages[0].getSubject()).isEqualTo("[SQ] New analysis for Demo project on branch main (FAILED)");
    String body = ((jakarta.mail.Multipart) messages[0].getContent()).getBodyPart(0).getContent().toString();
    // The condition's value 5 and error threshold 1 from analysis() appear here as ratings E and
    // A.
    assertThat(body).contains("http://sq.example.org/dashboard?id=demo&amp;branch=main", "Failed conditions", "Security Rating: E GREATER_THAN A")
        .contains("http://sq.example.org/api/zalrolin/security/owasp_pdf?resource=demo&amp;branch=main")
        .contains("http://sq.example.org/api/zalrolin/security/cwe_pdf?resource=demo&amp;branch=main");
  }

  /** The email action's work behind the gate: the mail built from the request params. */
  @Test
  void emailActionSendsReportLinksToRequestRecipients() throws Exception {
    MapSettings mapSettings = new MapSettings();
    mapSettings.setProperty("email.smtp_host.secured", "127.0.0.1");
    mapSettings.setProperty("email.smtp_port.secured", String.valueOf(smtp.getSmtp().getPort()));
    mapSettings.setProperty("email.from", "sonar@example.org");
    MailService mailService = new MailService(new ZalrolinEmailSettings(mapSettings.asConfig()));

    // The emails parameter is comma-separated and names two addresses.
    MailParams params = mailService.getMailParamsFromRequest(new FakeSonarQube().request()
        .setParam("resource", FakeSonarQube.PROJECT).setParam("emails", "dev@example.org,sec@example.org"));
    params.setBaseUrl("http://sq.example.org");
    mailService.sendEmailFromHandler(params, mailService.renderEmailBodyWithMailParams(params));

    var messages = smtp.getReceivedMessages();
    // GreenMail keeps one received copy per address, so the two recipients give two messages.
    assertThat(messages).hasSize(2);
    // With no prefix set, the subject starts with the bracketed default; the request names no
    // branch, yet main appears.
    assertThat(messages[0].getSubject()).isEqualTo("[SONARQUBE] Security Reports of Demo project on branch main");
    String body = ((jakarta.mail.Multipart) messages[0].getContent()).getBodyPart(0).getContent().toString();
    assertThat(body).contains("http://sq.example.org/dashboard?id=demo&amp;branch=main")
        .contains("http://sq.example.org/api/zalrolin/security/asvs_pdf?resource=demo&amp;branch=main")
        .contains("http://sq.example.org/api/zalrolin/security/owasp_pdf?resource=demo&amp;branch=main");
  }

  /**
   * Mocks an analysis of project demo on branch main whose CE task succeeded and whose quality
   * gate is in error through one failed security_rating condition.
   */
  private static PostProjectAnalysisTask.ProjectAnalysis analysis() {
    PostProjectAnalysisTask.ProjectAnalysis analysis = mock(PostProjectAnalysisTask.ProjectAnalysis.class);
    Project project = mock(Project.class);
    when(project.getName()).thenReturn("Demo project");
    when(project.getKey()).thenReturn("demo");
    when(analysis.getProject()).thenReturn(project);
    ScannerContext scannerContext = mock(ScannerContext.class);
    // Empty scanner properties and, below, no analysis details, so the mail must be built from the
    // project, branch, task and gate alone.
    when(scannerContext.getProperties()).thenReturn(Map.of());
    when(analysis.getScannerContext()).thenReturn(scannerContext);
    Branch branch = mock(Branch.class);
    when(branch.getName()).thenReturn(Optional.of("main"));
    when(analysis.getBranch()).thenReturn(Optional.of(branch));
    when(analysis.getAnalysis()).thenReturn(Optional.empty());
    CeTask ceTask = mock(CeTask.class);
    when(ceTask.getStatus()).thenReturn(CeTask.Status.SUCCESS);
    when(analysis.getCeTask()).thenReturn(ceTask);

    QualityGate.Condition condition = mock(QualityGate.Condition.class);
    when(condition.getMetricKey()).thenReturn("security_rating");
    when(condition.getValue()).thenReturn("5");
    when(condition.getErrorThreshold()).thenReturn("1");
    when(condition.getOperator()).thenReturn(QualityGate.Operator.GREATER_THAN);
    when(condition.getStatus()).thenReturn(QualityGate.EvaluationStatus.ERROR);
    QualityGate qualityGate = mock(QualityGate.class);
    when(qualityGate.getStatus()).thenReturn(QualityGate.Status.ERROR);
    when(qualityGate.getConditions()).thenReturn((List) Collections.singletonList(condition));
    when(analysis.getQualityGate()).thenReturn(qualityGate);
    return analysis;
  }
}
