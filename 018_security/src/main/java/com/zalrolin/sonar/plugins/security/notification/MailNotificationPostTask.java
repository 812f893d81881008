/*
 * Sends the zalrolin Security report mail when the compute engine finishes a project analysis. The
 * class is both a measure computer and a post-analysis task, and the two roles share state:
 * compute stores the project Settings in a field, and finished later reads them to find the
 * recipients, so compute must have run on the same instance first. finished checks the plugin
 * licence and the task status. sendNotificationToRecipients then builds a subject from the
 * project, the branch or pull request and the quality gate status. MailService renders the HTML
 * body and sends it when recipients are configured.
 */
package com.zalrolin.sonar.plugins.security.notification;

import com.zalrolin.sonar.plugins.security.SecurityMetrics;
import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.ce.posttask.Analysis;
import org.sonar.api.ce.posttask.Branch;
import org.sonar.api.ce.posttask.CeTask;
import org.sonar.api.ce.posttask.PostProjectAnalysisTask;
import org.sonar.api.ce.posttask.QualityGate;
import org.sonar.api.config.EmailSettings;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class MailNotificationPostTask implements MeasureComputer, PostProjectAnalysisTask {
    private static final Logger LOGGER = Loggers.get(MailNotificationPostTask.class);

    /**
     * SMTP settings supplied through the constructor; passed to each new MailService and read for
     * the server base URL.
     */
    private EmailSettings emailSettings;
    /**
     * Assigned only by compute; sendNotificationToRecipients reads it, so a call before compute
     * has run finds null here.
     */
    private Settings settings;

    /**
     * Scanner-context property whose mere presence marks the analysis as a pull request; its value
     * becomes the pull request id. MailService reads the same key.
     */
    protected static final String PULL_REQUEST_CONTEXT_KEY = "sonar.pullrequest.key";

    public MailNotificationPostTask(EmailSettings emailSettings) {
        this.emailSettings = emailSettings;
    }

    @Override
    public void finished(ProjectAnalysis projectAnalysis) {
        LOGGER.debug("Running zalrolin Security notification service...");
        // No mail goes out without a valid licence; the checker then prints its status information
        // instead.
        if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
            LOGGER.debug("License is valid and plugin is enabled.");
            LOGGER.debug("Sending notification for project {}", projectAnalysis.getProject().getKey());
            // A failed compute engine task stops here with a warning and no mail.
            if (CeTask.Status.FAILED.equals(projectAnalysis.getCeTask().getStatus())) {
                LOGGER.warn("CeTask status is FAILED. No Security notification will be sent.");
            } else {
                sendNotificationToRecipients(projectAnalysis);
            }
        } else {
            LOGGER.error("License status is not valid.");
            SecurityPlugin.getLicenseChecker().printLicenseStatusInfo();
        }
    }

    /**
     * Subject and body both branch on the presence of the pull request key, so they always
     * describe the same branch or pull request.
     */
    protected void sendNotificationToRecipients(ProjectAnalysis projectAnalysis) {
        String project = projectAnalysis.getProject().getName();
        Optional<Analysis> analysis = projectAnalysis.getAnalysis();
        Map<String, String> scannerContextProps = projectAnalysis.getScannerContext().getProperties();
        boolean isPullRequest = scannerContextProps.containsKey(PULL_REQUEST_CONTEXT_KEY);

        Optional<Branch> branchOptional = projectAnalysis.getBranch();
        // An absent branch and a branch without a name both give an empty string, e.g. the subject
        // 'New analysis for Demo on branch  (NOT COMPUTED)'.
        String branch = branchOptional.isPresent() ? branchOptional.get().getName().orElse("") : "";

        // Only one trailing slash is removed, so 'host/' becomes 'host' and 'host//' becomes
        // 'host/'; the report paths are appended later starting with '/'. getServerBaseURL must
        // not return null, or trim throws.
        String baseUrl = this.emailSettings.getServerBaseURL().trim();
        if (baseUrl.endsWith("/")) {
            baseUrl = StringUtils.removeEnd(baseUrl, "/");
        }

        //get recipients from settings
        String recipients = this.settings.getString("zalrolinSecurity.email.recipients");

        LOGGER.debug("--> recipient list:      {}", recipients);
        LOGGER.debug("analysis :       {}", analysis.isPresent() ? analysis.get().toString() : "no present!");
        LOGGER.debug("scanner context: {}", projectAnalysis.getScannerContext().getProperties().toString());
        LOGGER.debug("ce task:         {}", projectAnalysis.getCeTask().getStatus());

        // Stays 'NOT COMPUTED' when no quality gate is attached; otherwise SecurityPluginUtils
        // maps the status name.
        String statusQualityGate = "NOT COMPUTED";
        QualityGate qualityGate = projectAnalysis.getQualityGate();
        if (qualityGate != null) {
            statusQualityGate = SecurityPluginUtils.getQualityGateStatus(qualityGate.getStatus().name());
        }

        String subject = "";
        if (isPullRequest) {
            String pullRequestId = scannerContextProps.getOrDefault(PULL_REQUEST_CONTEXT_KEY, "");
            subject = getSubjectForPullRequest(project, pullRequestId, statusQualityGate);
        } else {
            subject = getSubjectForBranch(project, branch, statusQualityGate);
        }

        //send email
        MailService mailService = new MailService(this.emailSettings);
        // The body is rendered before the recipient check, so it is built even when no mail is
        // sent.
        String messageToSend = mailService.renderEmailBody(projectAnalysis, this.settings, baseUrl);
        // Null and empty both skip sending; a string of spaces passes this check but
        // MailService.send then skips it through isNotBlank.
        if (recipients == null || recipients.isEmpty()) {
            LOGGER.info("No recipients specified for mail notifications with zalrolin Security PDF reports. Mail is not sent.");
        } else {
            LOGGER.debug("Message to send:\n\n{}", messageToSend);
            mailService.send(recipients, subject, messageToSend);
        }
    }

    /**
     * E.g. project 'Demo', branch 'main' and status ' Passed ' give 'New analysis for Demo on
     * branch main (Passed)'; MailService.send later puts the mail prefix in front.
     */
    protected String getSubjectForBranch(String project, String branch, String statusQualityGate) {
        return "New analysis for " + project + " on branch " + branch + " (" + statusQualityGate.trim() + ")";
    }

    protected String getSubjectForPullRequest(String project, String pullRequestId, String statusQualityGate) {
        return "New analysis for " + project + " on Pull Request " + pullRequestId + " (" + statusQualityGate.trim() + ")";
    }

    /**
     * Declares MAIL_METRIC only as an output, which gets compute called; compute sets no measure
     * for it.
     */
    @Override
    public MeasureComputer.MeasureComputerDefinition define(MeasureComputer.MeasureComputerDefinitionContext measureComputerDefinitionContext) {
        return measureComputerDefinitionContext
          .newDefinitionBuilder()
          .setOutputMetrics(SecurityMetrics.MAIL_METRIC.getKey())
          .build();
    }

    @Override
    public void compute(MeasureComputer.MeasureComputerContext measureComputerContext) {
        LOGGER.debug("Running measure computer to get settings from context...");
        // The only effect is keeping the Settings for the later finished call.
        this.settings = measureComputerContext.getSettings();
    }
}
