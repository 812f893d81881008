/*
 * Sends a report notification email when a project analysis finishes on the compute engine, with
 * one instance playing two roles. As a MeasureComputer, compute runs on the project component,
 * keeps its settings and stores the configured recipient list under the project key. As a
 * PostProjectAnalysisTask, finished checks the license and task status, then
 * sendNotificationToRecipients reads that entry, builds subject and body, sends and removes the
 * entry. compute must therefore run for a project before finished does, or no recipients are found
 * and no mail is sent. The settings field is shared and holds whatever project compute saw last.
 */
package com.zalrolin.sonar.plugins.report.notification;

import com.zalrolin.sonar.plugins.report.ReportMetrics;
import com.zalrolin.sonar.plugins.report.ReportPlugin;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.sonar.api.ce.measure.Component;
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

/**
 * A measure computer and post-project analysis task to collect the context (properties) of the computation and send notification emails using that context.
 */
public class MailNotificationPostTask implements org.sonar.api.ce.measure.MeasureComputer, org.sonar.api.ce.posttask.PostProjectAnalysisTask {


    private static final Logger LOGGER = Loggers.get(MailNotificationPostTask.class);

    /**
     * Supplies the server base URL used for links and the mail configuration handed to
     * MailService.
     */
    private final EmailSettings emailSettings;
    /**
     * Null until compute has run on a project component; passed as-is to renderEmailBody.
     */
    private Settings settings;

    /**
     * Its presence in the scanner context marks a pull request analysis, and its value is the pull
     * request key shown in the subject.
     */
    protected static final String PULL_REQUEST_CONTEXT_KEY = "sonar.pullrequest.key";

    /**
     * Recipient strings keyed by project key; written by compute and removed after a send, so each
     * stored list is used for at most one mail.
     */
    private final Map<String, String> emailReceiptsMap = new HashMap<>();


    public MailNotificationPostTask(EmailSettings emailSettings) {
        this.emailSettings = emailSettings;
    }

    @Override
    public void finished(ProjectAnalysis analysis) {
        LOGGER.warn("zalrolin Mail notification post task invoked, please remove emails from configuration to disable this invocation.");

        LOGGER.warn("In the next version of the plugin this feature will be removed and you will need to use a new endpoint to send emails (SONARQUBE_INSTANCE/api/zalrolin/report/email)");

        LOGGER.debug("Running zalrolin Report notification service...");

        // Check license
        if (ReportPlugin.getLicenseChecker().isValidLicense()) {
            LOGGER.debug("License is valid and plugin is enabled.");
            LOGGER.debug("Sending notification for project {}", analysis.getProject().getKey());

            // If no error, then send emails to recipients
            if (CeTask.Status.FAILED.equals(analysis.getCeTask().getStatus())) {
                LOGGER.warn("CeTask status is FAILED. No report notification will be sent.");

            } else {
                sendNotificationToRecipients(analysis);
            }


        } else {
            LOGGER.error("License status is not valid.");
            ReportPlugin.getLicenseChecker().printLicenseStatusInfo();
        }
    }


    protected void sendNotificationToRecipients(ProjectAnalysis analysis) {
        final String projectName = analysis.getProject().getName();
        Optional<Analysis> analysisOptional = analysis.getAnalysis();
        Map<String, String> scannerContext = analysis.getScannerContext().getProperties();
        boolean pullRequest = scannerContext.containsKey(PULL_REQUEST_CONTEXT_KEY);
        Optional<Branch> branch = analysis.getBranch();
        // Falls back to an empty branch name both when there is no branch and when the branch has
        // no name.
        final String branchName = branch.isPresent() ? branch.get().getName().orElse("") : "";

        String baseUrl = this.emailSettings.getServerBaseURL().trim();
        if (baseUrl.endsWith("/")) {
            baseUrl = StringUtils.removeEnd(baseUrl, "/");
        }

        final String projectKey = analysis.getProject().getKey();
        // A project compute never saw yields "", which leads to the no-recipients branch. A null
        // stored by compute is returned as null, which the check below also handles.
        final String emailRecipients = this.emailReceiptsMap.getOrDefault(projectKey, "");

        LOGGER.debug("recipient list:      {}", emailRecipients);
        LOGGER.debug("analysis :       {}", analysisOptional.isPresent() ? analysisOptional.get().toString() : "no present!");
        LOGGER.debug("scanner context: {}", analysis.getScannerContext().getProperties().toString());
        LOGGER.debug("ce task:         {}", analysis.getCeTask().getStatus());

        // Stays "NOT COMPUTED" when the analysis carries no quality gate; otherwise the gate
        // status name is mapped through ReportUtils.
        String qualityGateStatus = "NOT COMPUTED";
        QualityGate qualityGate = analysis.getQualityGate();
        if (qualityGate != null) {
            qualityGateStatus = ReportUtils.getQualityGateStatus(qualityGate.getStatus().name());
        }

        String subject;

        // Pull request mails name the pull request key; branch mails name the branch, which may be
        // empty.
        if (pullRequest) {
            subject = MailService.getSubjectForPullRequest(projectName, scannerContext.getOrDefault(PULL_REQUEST_CONTEXT_KEY, ""), qualityGateStatus);

        } else {
            subject = MailService.getSubjectForBranch(projectName, branchName, qualityGateStatus);
        }

        MailService mailService = new MailService(this.emailSettings);
        // The body is rendered before the recipient check, so rendering runs even when no mail
        // ends up being sent.
        String body = mailService.renderEmailBody(analysis, this.settings, baseUrl);

        // Send
        if (emailRecipients != null && !emailRecipients.isEmpty()) {
            LOGGER.debug("Message to send:\n\n{}", body);
            // After sending, the project's entry is removed, so the next analysis of that project
            // needs compute to store recipients again; when there are no recipients the entry is
            // left in place.
            mailService.send(emailRecipients, subject, body);

            // Remove email recipients from map
            this.emailReceiptsMap.remove(projectKey);

        } else {
            LOGGER.info("No recipients specified for mail notifications with zalrolin PDF reports. Mail is not sent.");
        }
    }


    /**
     * Declares only the ODT report metric as output and no inputs; the compute shown here never
     * adds a measure for it.
     */
    @Override
    public MeasureComputerDefinition define(MeasureComputerDefinitionContext defContext) {
        // We are interested only on 1 metric
        return defContext.newDefinitionBuilder()
                .setOutputMetrics(ReportMetrics.ODT_REPORT.getKey())
                .build();
    }

    @Override
    public void compute(MeasureComputerContext context) {
        final String projectKey = context.getComponent().getKey();

        // Skips every non-project component, so each analysis stores one recipient entry and the
        // settings of its project component.
        if (context.getComponent().getType().equals(Component.Type.PROJECT)) {
            LOGGER.debug("Running measure computer to get settings from context...");
            this.settings = context.getSettings();
            this.emailReceiptsMap.put(projectKey, settings.getString("zalrolinReport.email.recipients"));
        }
    }
}
