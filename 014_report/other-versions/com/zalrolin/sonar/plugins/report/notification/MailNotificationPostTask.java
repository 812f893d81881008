/*
 * Sends an HTML mail about a finished SonarQube analysis, with report download links, to the
 * recipients named in the plugin settings. As a measure computer it keeps the project's settings
 * during computation. As a post-analysis task it later reads those settings, builds the subject
 * line and hands body rendering and delivery to MailService. compute must therefore run for the
 * project component before finished, because finished uses the stored settings. Nothing is sent
 * when the license check fails or the compute engine task failed.
 */
package com.zalrolin.sonar.plugins.report.notification;

import com.zalrolin.sonar.plugins.report.ReportMetrics;
import com.zalrolin.sonar.plugins.report.ReportPlugin;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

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

public class MailNotificationPostTask implements MeasureComputer, PostProjectAnalysisTask {

	private static final Logger LOGGER = Loggers.get(MailNotificationPostTask.class);
	private final EmailSettings emailSettings;
	/**
	 * Set only in compute and only for the project component, so it is null until then;
	 * sendNotificationToRecipients reads it without a check.
	 */
	private Settings settings;

	/**
	 * The presence of this scanner context property marks the analysis as a pull request, and its
	 * value is the pull request id used in the subject and links.
	 */
	protected static final String PULL_REQUEST_CONTEXT_KEY = "sonar.pullrequest.key";

	public MailNotificationPostTask(EmailSettings emailSettings) {
		this.emailSettings = emailSettings;
	}

	public void finished(ProjectAnalysis context) {

		LOGGER.debug("Running zalrolin Report notification service...");
		if (ReportPlugin.getLicenseChecker().isValidLicense()) {
			LOGGER.debug("License is valid and plugin is enabled.");
			LOGGER.debug("Sending notification for project {}", context.getProject().getKey());
			// A failed task is the only status that suppresses the mail; every other status goes
			// on to sendNotificationToRecipients.
			if (CeTask.Status.FAILED.equals(context.getCeTask().getStatus())) {
				LOGGER.warn("CeTask status is FAILED. No report notification will be sent.");
			} else {
				sendNotificationToRecipients(context);
			}
		} else {
			LOGGER.error("License status is not valid.");
			ReportPlugin.getLicenseChecker().printLicenseStatusInfo();
		}
	}

	protected void sendNotificationToRecipients(ProjectAnalysis context) {

		String projectName = context.getProject().getName();
		Optional<Analysis> analysisOpt = context.getAnalysis();
		Map<String, String> properties = context.getScannerContext().getProperties();
		boolean isPullRequest = properties.containsKey(PULL_REQUEST_CONTEXT_KEY);
		Optional<Branch> branchOpt = context.getBranch();
		// Stays empty when there is no branch or the branch has no name, which leaves an empty
		// branch name in the subject.
		String branch = "";
		if (branchOpt.isPresent()) {
			branch = branchOpt.get().getName().orElse("");
		}

		// Only one trailing slash is removed, so "base//" becomes "base/"; this keeps the
		// "/api/..." paths appended later from doubling the separator in the usual case.
		String serverUrl = emailSettings.getServerBaseURL().trim();
		if (serverUrl.endsWith("/")) {
			serverUrl = StringUtils.removeEnd(serverUrl, "/");
		}
		String recipients = settings.getString("zalrolinReport.email.recipients");

		LOGGER.debug("--> recipient list:      {}", recipients);
		LOGGER.debug("analysis :       {}", analysisOpt.isPresent() ? analysisOpt.get().toString() : "no present!");
		LOGGER.debug("scanner context: {}", context.getScannerContext().getProperties().toString());
		LOGGER.debug("ce task:         {}", context.getCeTask().getStatus());

		// This placeholder is kept when no quality gate is attached; otherwise the gate status
		// name is mapped through ReportUtils.
		String qualityGateStatus = "NOT COMPUTED";
		QualityGate qualityGate = context.getQualityGate();
		if (qualityGate != null) {
			qualityGateStatus = ReportUtils.getQualityGateStatus(qualityGate.getStatus().name());
		}

		String subject;
		if (isPullRequest) {
			String pullRequestId = properties.getOrDefault(PULL_REQUEST_CONTEXT_KEY, "");
			subject = getSubjectForPullRequest(projectName, pullRequestId, qualityGateStatus);
		} else {
			subject = getSubjectForBranch(projectName, branch, qualityGateStatus);
		}

		MailService service = new MailService(emailSettings);
		// The body is rendered before the recipient check, so it is built even when the mail is
		// then skipped.
		String body = service.renderEmailBody(context, settings, serverUrl);
		// A null or empty recipient setting only logs and skips sending.
		if (recipients != null && !recipients.isEmpty()) {
			LOGGER.debug("Message to send:\n\n{}", body);
			service.send(recipients, subject, body);
		} else {
			LOGGER.info("No recipients specified for mail notifications with zalrolin PDF reports. Mail is not sent.");
		}
	}

	/**
	 * The status is trimmed, so "Demo", "main" and " OK " give "New analysis for Demo on branch
	 * main (OK)".
	 */
	protected String getSubjectForBranch(String projectName, String branch, String qualityGateStatus) {
		return "New analysis for " + projectName + " on branch " + branch + " (" + qualityGateStatus.trim() + ")";
	}

	protected String getSubjectForPullRequest(String projectName, String pullRequestId, String qualityGateStatus) {
		return "New analysis for " + projectName + " on Pull Request " + pullRequestId + " ("
				+ qualityGateStatus.trim() + ")";
	}

	/**
	 * Declares the ODT report metric as output; compute never writes that measure and only uses
	 * the call to capture settings.
	 */
	@Override
	public MeasureComputerDefinition define(MeasureComputerDefinitionContext measureComputerDefinitionContext) {
		return measureComputerDefinitionContext.newDefinitionBuilder()
				.setOutputMetrics(ReportMetrics.ODT_REPORT.getKey()).build();
	}

	/**
	 * Only project-level calls store settings; file and directory components are ignored.
	 */
	@Override
	public void compute(MeasureComputerContext measureComputerContext) {
		if (measureComputerContext.getComponent().getType().equals(Component.Type.PROJECT)) {
			LOGGER.debug("Running measure computer to get settings from context...");
			this.settings = measureComputerContext.getSettings();
		}
	}
}
