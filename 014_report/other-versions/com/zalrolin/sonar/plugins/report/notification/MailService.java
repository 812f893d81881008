/*
 * Builds the HTML notification body for a finished analysis and delivers it over SMTP using the
 * server's email settings. The constructor copies host, port, credentials, sender, subject prefix
 * and security mode into fields. send turns those fields into JavaMail properties, picks an
 * authenticated or plain session and posts a multipart message with a single HTML part.
 * renderEmailBody does not use the SMTP fields: it reads the analysis, the scanner properties and
 * the plugin settings to write the project, quality gate and report-link sections. Every link
 * shares one encoded project key and one branch or pull request suffix. Messaging errors during
 * sending are logged rather than thrown.
 */
package com.zalrolin.sonar.plugins.report.notification;

import com.zalrolin.sonar.plugins.report.model.OdtQualityGateCondition;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.ce.posttask.Analysis;
import org.sonar.api.ce.posttask.Branch;
import org.sonar.api.ce.posttask.PostProjectAnalysisTask;
import org.sonar.api.ce.posttask.QualityGate;
import org.sonar.api.config.EmailSettings;

public class MailService {

	private static final Logger LOGGER = LoggerFactory.getLogger(MailService.class);
	private static final String TRUE_VALUE = "true";
	private static final String SECURE_SSL = "ssl";
	private static final String SECURE_STARTTLS = "starttls";
	public static final String CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8 = "text/html; charset=UTF-8";
	/**
	 * Both suffixes start with "&" because they are appended after the "?resource=" or "?id="
	 * parameter.
	 */
	public static final String URL_BRANCH_PARAM = "&branch=";
	public static final String URL_PULL_REQUEST_PARAM = "&pullRequest=";

	public static final String DOWNLOAD_LINK_HTML_PREFIX = "<li> <a href='";

	/**
	 * Filled only when the constructor gets non-null settings; with null settings every field
	 * stays null and send stops at the blank-host check.
	 */
	private String host;
	private String port;
	private String login;
	private String pass;
	private String from;
	private String emailPrefix;
	private String secure;

	public MailService(EmailSettings settings) {
		if (settings != null) {
			host = settings.getSmtpHost();
			port = Integer.toString(settings.getSmtpPort());
			login = settings.getSmtpUsername();
			pass = settings.getSmtpPassword();
			from = settings.getFrom();
			// Prefix and security mode default to empty strings, so the subject starts with an
			// empty prefix rather than the text null, and an empty mode falls through to the plain
			// session.
			emailPrefix = settings.getPrefix() == null ? "" : settings.getPrefix();
			secure = settings.getSecureConnection() == null ? "" : settings.getSecureConnection();
		}
	}

	/**
	 * Returns without sending when the recipients or the host are blank; port, login, password and
	 * sender are logged but not checked.
	 */
	public final void send(final String recipients, final String subject, final String body) {

		LOGGER.debug("Email Settings Host: ({}), has value: ({})", host, !StringUtils.isBlank(host));
		LOGGER.debug("Email Settings Port: ({}), has value: ({})", port, !StringUtils.isBlank(port));
		LOGGER.debug("Email Settings Login: ({}), has value: ({})", login, !StringUtils.isBlank(login));
		LOGGER.debug("Email Settings Password has value: ({})", !StringUtils.isBlank(pass));
		LOGGER.debug("Email Settings From: ({}), has value: ({})", from, !StringUtils.isBlank(from));

		if (!StringUtils.isNotBlank(recipients) || !requiredParamsFound()) {
			return;
		}

		Properties properties = new Properties();
		properties.setProperty("mail.smtp.host", host);
		properties.setProperty("mail.smtp.port", port);
		// Credentials are added as properties only when present; the authenticator below reads the
		// fields directly.
		if (login != null) {
			properties.setProperty("mail.user", login);
		}
		if (pass != null) {
			properties.setProperty("mail.password", pass);
		}

		Session session = null;

		// Both ssl and starttls require TLSv1.2 and authenticate with login and password; only ssl
		// uses an SSL socket factory on the configured port. Any other mode, including empty, opens a
		// session without an authenticator.
		if (SECURE_SSL.equalsIgnoreCase(this.secure) || SECURE_STARTTLS.equalsIgnoreCase(this.secure)) {
			if (SECURE_SSL.equalsIgnoreCase(this.secure)) {
				properties.put("mail.smtp.socketFactory.port", this.port);
				properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			}
			properties.put("mail.smtp.ssl.checkserveridentity", true);
			properties.put("mail.smtp.auth", TRUE_VALUE);
			properties.put("mail.smtp.ssl.protocols", "TLSv1.2");
			if (SECURE_STARTTLS.equalsIgnoreCase(this.secure)) {
				properties.put("mail.smtp.starttls.required", TRUE_VALUE);
				properties.put("mail.smtp.starttls.enable", TRUE_VALUE);
			}

			session = Session.getInstance(properties, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(login, pass);
				}
			});
		} else {
			// This session has no authenticator and no mail.smtp.auth, so the credentials set
			// above are only stored as properties.
			session = Session.getInstance(properties);
		}

		try {
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(this.from));
			// An address that cannot be parsed throws AddressException, which is a
			// MessagingException, so the whole message is dropped and the error is only logged.
			message.addRecipients(Message.RecipientType.TO, getRecipients(recipients));
			// Prefix and subject are joined by a space, so an empty prefix leaves the subject
			// starting with a space.
			message.setSubject(this.emailPrefix + " " + subject);

			Multipart multipart = new MimeMultipart();
			BodyPart bodyPart = new MimeBodyPart();
			bodyPart.setHeader("Content-Type", CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);
			bodyPart.setContent(body, CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);
			multipart.addBodyPart(bodyPart);
			message.setContent(multipart, CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);

			// Registers handlers for the HTML, XML, plain, multipart and rfc822 types in the
			// JVM-wide default command map before sending, so the HTML part can be written; the
			// change also applies to every later user of the default map.
			MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
			mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
			mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
			mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
			mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
			mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
			CommandMap.setDefaultCommandMap(mc);

			// Transport.send connects with the session's properties and authenticator, sends and
			// closes; a connection or login failure surfaces as a MessagingException caught below.
			Transport.send(message);
			LOGGER.debug("Report sent by mail to {}", recipients);
		} catch (MessagingException e) {
			LOGGER.error("Error sending email: " + e.getMessage(), e);
		}
	}

	/**
	 * Only the host is treated as mandatory; a blank host logs a warning and cancels the send.
	 */
	private boolean requiredParamsFound() {
		if (StringUtils.isBlank(host)) {
			LOGGER.warn("Email Settings Host is empty, we cannot send zalrolin report links via email");
			return false;
		}
		return true;
	}

	/**
	 * String.split drops trailing empty pieces, so "a,b," gives two addresses, but "a,,b" passes
	 * an empty piece to InternetAddress; pieces are not trimmed.
	 */
	private InternetAddress[] getRecipients(final String recipients) throws AddressException {
		String[] recipientsSplit = recipients.split(",");
		InternetAddress[] internetAddresses = new InternetAddress[recipientsSplit.length];
		for (int index = 0; index < recipientsSplit.length; index++) {
			internetAddresses[index] = new InternetAddress(recipientsSplit[index]);
		}
		return internetAddresses;
	}

	/**
	 * Builds the whole page as a string; settings must be non-null because they are read directly,
	 * and the resource bundle is used only to word the quality gate conditions.
	 */
	public String renderEmailBody(PostProjectAnalysisTask.ProjectAnalysis context, Settings settings, String serverUrl) {

		final ResourceBundle bundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", Locale.ENGLISH);

		Map<String, String> properties = context.getScannerContext().getProperties();
		// Uses the same test as the caller: the presence of the scanner property, not its value,
		// selects pull request links and wording.
		boolean isPullRequest = properties.containsKey(MailNotificationPostTask.PULL_REQUEST_CONTEXT_KEY);
		String projectName = context.getProject().getName();
		String projectId = context.getProject().getKey();
		String projectDate = getProjectDate(context);
		String branch = getProjectBranch(context);
		// Empty when the analysis is not a pull request, and then used only for logging.
		String pullRequest = properties.getOrDefault(MailNotificationPostTask.PULL_REQUEST_CONTEXT_KEY, "");

		LOGGER.debug("Report notification properties:");
		LOGGER.debug("--> project name:               {}", projectName);
		LOGGER.debug("--> project key:                {}", projectId);
		LOGGER.debug("--> project date:               {}", projectDate);
		LOGGER.debug("--> project branch:             {}", branch);
		LOGGER.debug("--> project Pull Request:       {}", pullRequest);
		// These three settings are only logged; the link base is the serverUrl passed by the
		// caller.
		LOGGER.debug("--> sonar host url:             {}", settings.getString("sonar.host.url"));
		LOGGER.debug("--> sonar server base:          {}", settings.getString("sonar.core.serverBaseURL"));
		LOGGER.debug("--> sonar web context:          {}", settings.getString("sonar.web.context"));

		// get configuration settings for the report links
		boolean enablePdfExecutive = Boolean
				.parseBoolean(settings.getString("zalrolinReport.pdf.summary.enabled"));
		boolean enablePdfIssuesSummary = Boolean
				.parseBoolean(settings.getString("zalrolinReport.pdf.issues.summary.enabled"));
		boolean enablePdfIssuesFull = Boolean
				.parseBoolean(settings.getString("zalrolinReport.pdf.issues.full.enabled"));
		boolean enableExcelReport = Boolean
				.parseBoolean(settings.getString("zalrolinReport.xlsx.summary.enabled"));
		boolean enableOdtCustomReport = Boolean.parseBoolean(settings.getString("zalrolinReport.odt.enabled"));

		// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing
		// setting leaves its link out of the list below.
		LOGGER.debug("--> enablePdfExecutive:      {}", enablePdfExecutive);
		LOGGER.debug("--> enablePdfIssuesSummary:  {}", enablePdfIssuesSummary);
		LOGGER.debug("--> enablePdfIssuesFull:     {}", enablePdfIssuesFull);
		LOGGER.debug("--> enableOdtCustomReport:   {}", enableOdtCustomReport);
		LOGGER.debug("--> enableExcelReport:       {}", enableExcelReport);

		StringWriter writer = new StringWriter();
		String contentType = CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8;
		String charset = "UTF-8";

		writer.append("<html lang=\"en\">");
		writer.append("<head>");
		writer.append("<meta http-equiv=\"content-type\" content=\"");
		writer.append(contentType);
		writer.append("\" charset=\"" + charset + "\"/>");
		writer.append("</head>");
		writer.append("<body>");
		writer.append("<div class=\"text-center plugin-section-body\">");

		String urlSuffix;
		String executiveSummaryUrl;
		String issuesSummaryUrl;
		String fullIssuesUrl;
		String xlsxUrl;
		String odtUrl;

		// URLEncoder applies form encoding, so a key "my proj:1" becomes "my+proj%3A1" in every
		// link.
		String encodedProjectId = encodeQueryValue(projectId);
		// Exactly one suffix is chosen, pullRequest for pull requests and branch otherwise; with
		// no branch name this gives "&branch=" with an empty value.
		if (isPullRequest) {
			urlSuffix = URL_PULL_REQUEST_PARAM + encodeQueryValue(pullRequest);
		} else {
			urlSuffix = URL_BRANCH_PARAM + encodeQueryValue(branch);
		}

		// Each link is base + path + "?resource=" + key + suffix, e.g.
		// "<base>/api/zalrolin/report/xlsx?resource=my%3Aproj&branch=main".
		executiveSummaryUrl = serverUrl + "/api/zalrolin/report/pdf?resource=" + encodedProjectId + urlSuffix;
		issuesSummaryUrl = serverUrl + "/api/zalrolin/report/pdf_issues_breakdown?resource=" + encodedProjectId + urlSuffix;
		fullIssuesUrl = serverUrl + "/api/zalrolin/report/pdf_full_issues_breakdown?resource=" + encodedProjectId + urlSuffix;
		xlsxUrl = serverUrl + "/api/zalrolin/report/xlsx?resource=" + encodedProjectId + urlSuffix;
		odtUrl = serverUrl + "/api/zalrolin/report/odt?resource=" + encodedProjectId + urlSuffix;

		// Both paragraphs link the project name to the dashboard with the same suffix; only the
		// trailing wording and the escaped branch or pull request id differ.
		if (isPullRequest) {
			writer.append("<p>A new analysis has finished for ");
			writer.append("<a href=\"");
			// Escaping the whole URL turns "&" into "&amp;", the valid form inside an attribute;
			// mail clients decode it back when following the link.
			writer.append(StringEscapeUtils.escapeHtml(serverUrl + "/dashboard?id=" + encodedProjectId + urlSuffix));
			writer.append("\">");
			writer.append(StringEscapeUtils.escapeHtml(projectName));
			writer.append("</a>");
			writer.append(" on Pull Request ");
			writer.append(StringEscapeUtils.escapeHtml(pullRequest));
			writer.append("</p>");
		} else {
			writer.append("<p>A new analysis has finished for ");
			writer.append("<a href=\"");
			writer.append(StringEscapeUtils.escapeHtml(serverUrl + "/dashboard?id=" + encodedProjectId + urlSuffix));
			writer.append("\">");
			writer.append(StringEscapeUtils.escapeHtml(projectName));
			writer.append("</a>");
			writer.append(" on branch ");
			writer.append(StringEscapeUtils.escapeHtml(branch));
			writer.append("</p>");
		}

		LOGGER.debug("--> executiveSummaryUrl:  {}", executiveSummaryUrl);
		LOGGER.debug("--> issuesSummaryUrl:     {}", issuesSummaryUrl);
		LOGGER.debug("--> fullIssuesUrl:        {}", fullIssuesUrl);
		LOGGER.debug("--> xlsxUrl:              {}", xlsxUrl);
		LOGGER.debug("--> odtUrl:               {}", odtUrl);

		writer.append("<p>Analysis Date: ");
		// The date comes from Date.toString, so it uses the JVM default time zone and no locale
		// formatting; it is empty when no analysis is present.
		writer.append(projectDate);
		writer.append("</p>");

		QualityGate qualityGate = context.getQualityGate();
		if (qualityGate != null) {
			writer.append("<p>Quality Gate Status: <strong>");
			writer.append(ReportUtils.getQualityGateStatus(qualityGate.getStatus().name()));
			writer.append("</strong></p>");
			// Failed conditions are listed only when the gate status name is ERROR; any other
			// status shows only the status line.
			if ("ERROR".equals(qualityGate.getStatus().name())) {
				writer.append("<p>Failed conditions:</p>");
				writer.append("<p>");
				List<OdtQualityGateCondition> qualityGateConditions = ReportUtils
						.getPostTaskQualityGateConditions(qualityGate.getConditions(), bundle, Locale.ENGLISH);
				writer.append("<ul>");
				appendQualityGateConditions(writer, qualityGateConditions);
				writer.append("</ul>");
				writer.append("</p>");
			}
		} else {
			writer.append("<p>Quality Gate Status: NOT COMPUTED</p>");
		}

		// The heading and list are written even when every flag is off, which leaves an empty
		// list.
		writer.append("<p>Reports are ready to download:</p>");
		writer.append("<ul>");
		if (enablePdfExecutive) {
			writer.append(DOWNLOAD_LINK_HTML_PREFIX);
			writer.append(StringEscapeUtils.escapeHtml(executiveSummaryUrl));
			writer.append("' target='_blank'>PDF Executive Report</a></li>");
		}
		if (enablePdfIssuesSummary) {
			writer.append(DOWNLOAD_LINK_HTML_PREFIX);
			writer.append(StringEscapeUtils.escapeHtml(issuesSummaryUrl));
			writer.append("' target='_blank'>PDF Issues Breakdown Summary Report</a></li>");
		}
		if (enablePdfIssuesFull) {
			writer.append(DOWNLOAD_LINK_HTML_PREFIX);
			writer.append(StringEscapeUtils.escapeHtml(fullIssuesUrl));
			writer.append("' target='_blank'>PDF Issues Breakdown Full Report</a></li>");
		}
		if (enableExcelReport) {
			writer.append(DOWNLOAD_LINK_HTML_PREFIX);
			writer.append(StringEscapeUtils.escapeHtml(xlsxUrl));
			writer.append("' target='_blank'>Excel Report</a></li>");
		}
		if (enableOdtCustomReport) {
			writer.append(DOWNLOAD_LINK_HTML_PREFIX);
			writer.append(StringEscapeUtils.escapeHtml(odtUrl));
			writer.append("' target='_blank'>ODT Custom Report</a></li>");
		}

		writer.append("</ul>");
		writer.append("<p><em>Notice that you must be logged into SonarQube in order to download the report</em></p>");

		writer.append("<p>Thank you and best regards</p>");
		writer.append("</div>");
		writer.append("</body></html>");

		return writer.toString();
	}

	/**
	 * UTF-8 is a standard charset that every JVM supports, so the checked exception is rethrown
	 * unchecked instead of being declared.
	 */
	private static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String getProjectDate(PostProjectAnalysisTask.ProjectAnalysis context) {
		Optional<Analysis> analysisOpt = context.getAnalysis();
		return analysisOpt.isPresent() ? analysisOpt.get().getDate().toString() : "";
	}

	/**
	 * A missing branch and a branch with no name both give an empty string, matching the subject
	 * logic in the caller.
	 */
	private static String getProjectBranch(PostProjectAnalysisTask.ProjectAnalysis context) {
		Optional<Branch> branchOpt = context.getBranch();
		return branchOpt.isPresent() ? branchOpt.get().getName().orElse("") : "";
	}

	/**
	 * Writes one list item per condition whose status is not OK, as "message: value comparator
	 * threshold", for example "Coverage: 42.0 LT 80"; conditions with status OK are skipped.
	 */
	private void appendQualityGateConditions(StringWriter stringWriter,
			List<OdtQualityGateCondition> qualityGateConditions) {

		for (OdtQualityGateCondition condition : qualityGateConditions) {
			if (!"OK".equals(condition.getStatus())) {
				stringWriter.append("<li>");
				stringWriter.append(condition.getMessage());
				stringWriter.append(": ");
				stringWriter.append(condition.getValue());
				stringWriter.append(" ");
				stringWriter.append(condition.getComparator());
				stringWriter.append(" ");
				stringWriter.append(condition.getThreshold());
				stringWriter.append("</li>");
			}
		}
	}
}
