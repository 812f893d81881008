/*
 * Builds HTML report-notification emails and sends them over SMTP with JavaMail. There are two
 * paths to a message. After an analysis, renderEmailBody turns a post-task ProjectAnalysis and the
 * server settings into a body, which send mails. For a web request, getMailParamsFromRequest
 * checks the request parameters and loads the project, branch and quality gate into a MailParams;
 * renderEmailBodyWithMailParams then renders it and sendEmailFromHandler mails it. Both bodies
 * share addBodyMessageWithProjectLink, appendQualityGateConditions and addReportLinksToBody, and
 * addReportLinksToBody must be appended last because it closes the div, body and html tags. One of
 * the two constructors fixes the SMTP fields, and neither send method sends anything while no host
 * is set.
 */
package com.zalrolin.sonar.plugins.report.notification;

import com.zalrolin.sonar.plugins.report.model.ZalrolinEmailException;
import com.zalrolin.sonar.plugins.report.model.ZalrolinEmailSettings;
import com.zalrolin.sonar.plugins.report.model.OdtQualityGateCondition;
import com.zalrolin.sonar.plugins.report.model.SentMailRequest;
import com.zalrolin.sonar.plugins.report.util.ParamUtils;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;
import com.zalrolin.sonar.plugins.report.ws.ReportWebService;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.utils.ParamsUtils;

import java.io.StringWriter;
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
import org.sonar.api.config.Configuration;
import org.sonar.api.config.EmailSettings;
import org.sonar.api.server.ws.Request;
import org.sonarqube.ws.ProjectPullRequests;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.client.WsClient;

/**
 * The Class MailService.
 *
 */
public class MailService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MailService.class);

    /**
     * String form of "true", used because the JavaMail flags below are stored as string
     * properties.
     */
    protected static final String TRUE_VALUE = "true";
    /**
     * Compared case-insensitively with the secure field, so "SSL" and "ssl" both select the SSL
     * socket factory.
     */
    protected static final String SECURE_SSL = "ssl";
    protected static final String SECURE_STARTTLS = "starttls";

    public static final String CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8 = "text/html; charset=UTF-8";

    /**
     * Query fragments appended right after the project key in the report and dashboard URLs, which
     * is why they start with "&" and not "?".
     */
    public static final String URL_BRANCH_PARAM = "&branch=";
    public static final String URL_PULL_REQUEST_PARAM = "&pullRequest=";

    /**
     * Opens a single-quoted href, which is why escapeHtml also escapes apostrophes in the URLs
     * written after it.
     */
    public static final String DOWNLOAD_LINK_HTML_PREFIX = "<li> <a href='";

    /**
     * Report endpoints relative to the base URL; each ends with "resource=" so the project key can
     * be appended directly.
     */
    public static final String EXECUTIVE_REPORT_ENDPOINT = "/api/zalrolin/report/pdf?resource=";
    public static final String ISSUES_BREAKDOWN_REPORT_ENDPOINT = "/api/zalrolin/report/pdf_issues_breakdown?resource=";
    public static final String FULL_ISSUES_BREAKDOWN_REPORT_ENDPOINT  = "/api/zalrolin/report/pdf_full_issues_breakdown?resource=";
    public static final String XLSX_REPORT_ENDPOINT  = "/api/zalrolin/report/xlsx?resource=";
    public static final String ODT_REPORT_ENDPOINT  = "/api/zalrolin/report/odt?resource=";
    /**
     * Text fragments that addBodyMessageWithProjectLink joins into the opening sentence and the
     * dashboard link.
     */
    public static final String ANALYSIS_HAS_FINISHED_STRING = "<p>A new analysis has finished for ";
    public static final String ANCHOR_OPEN_TAG_STRING = "<a href=\"";
    public static final String DASHBOARD_ID_STRING = "/dashboard?id=";
    public static final String ON_PULL_REQUEST_STRING = " on Pull Request ";
    public static final String ON_BRANCH_STRING = " on Branch ";

    /**
     * The smpt host.
     */
    private String host;

    /**
     * The smpt port.
     */
    private String port;

    /**
     * The smtp login.
     */
    private String login;

    /**
     * The smtp password.
     */
    private String pass;

    /**
     * The send mail from.
     */
    private String from;

    /**
     * The email prefix to apply.
     */
    private String emailPrefix;

    /**
     * The secure connection mode.
     */
    private String secure;

    /**
     * Instantiates a new mailer.
     *
     * @param mailSettings the mail settings
     */
    public MailService(final EmailSettings mailSettings) {
        // With null settings every field stays null, so requiredParamsFound fails and both send
        // methods return without sending.
        if (mailSettings != null) {
            this.host = mailSettings.getSmtpHost();
            // The port is held as a string because it is later stored with Properties.setProperty.
            this.port = Integer.toString(mailSettings.getSmtpPort());
            this.login = mailSettings.getSmtpUsername();
            this.pass = mailSettings.getSmtpPassword();
            this.from = mailSettings.getFrom();
            // A null prefix or secure mode becomes "", so the subject never begins with the text
            // "null" and an unset mode falls through to the plain session.
            this.emailPrefix = mailSettings.getPrefix() == null ? "" : mailSettings.getPrefix();
            this.secure = mailSettings.getSecureConnection() == null ? "" : mailSettings.getSecureConnection();
        }
    }

    /**
     * Instantiates a new mailer.
     *
     * @param zalrolinEmailSettings the mail settings
     */
    public MailService(final ZalrolinEmailSettings zalrolinEmailSettings) {
        // Unlike the other constructor, the values are copied as returned, with no null defaults,
        // and the port already arrives as a string.
        if (zalrolinEmailSettings != null) {
            this.host = zalrolinEmailSettings.getSmtpHostValue();
            this.port = zalrolinEmailSettings.getSmtpPortValue();
            this.login = zalrolinEmailSettings.getSmtpUsernameValue();
            this.pass = zalrolinEmailSettings.getSmtpPasswordValue();
            this.from = zalrolinEmailSettings.getFromValue();
            this.secure = zalrolinEmailSettings.getSecureConnection();
            this.emailPrefix = zalrolinEmailSettings.getPrefix();
        }
    }

    /**
     * Send.
     *
     * @param recipients the recipients
     * @param subject the subject
     * @param messageBody the message body
     */
    public final void send(final String recipients, final String subject, final String messageBody) {

        // Check email params
        LOGGER.debug("Email Settings Host: ({}), has value: ({})", host, !StringUtils.isBlank(host));
        LOGGER.debug("Email Settings Port: ({}), has value: ({})", port, !StringUtils.isBlank(port));
        LOGGER.debug("Email Settings Login: ({}), has value: ({})", login, !StringUtils.isBlank(login));
        // Only whether a password is set is logged, never the password itself.
        LOGGER.debug("Email Settings Password has value: ({})", !StringUtils.isBlank(pass));
        LOGGER.debug("Email Settings From: ({}), has value: ({})", from, !StringUtils.isBlank(from));

        // A blank recipient list or a blank host skips sending entirely; the method returns
        // normally and the caller gets no signal.
        if (StringUtils.isNotBlank(recipients) && requiredParamsFound()) {
            final Properties props = new Properties();
            // The host is known to be non-blank here; the port is not checked by
            // requiredParamsFound.
            props.setProperty("mail.smtp.host", host);
            props.setProperty("mail.smtp.port", port);
            // defaultString turns a null login or password into "", because Properties, being a
            // Hashtable, rejects null values.
            props.setProperty("mail.user", StringUtils.defaultString(login));
            props.setProperty("mail.password", StringUtils.defaultString(pass));

            Session session;
            // Both "ssl" and "starttls", matched case-insensitively, offer only TLSv1.2 and
            // authenticate with login and pass; only "ssl" opens the socket through
            // SSLSocketFactory on the configured port. Any other value, including empty, falls
            // through to a session with no Authenticator and no mail.smtp.auth.
            if (SECURE_SSL.equalsIgnoreCase(secure) || SECURE_STARTTLS.equalsIgnoreCase(secure)) {
                if (SECURE_SSL.equalsIgnoreCase(secure)) {
                    props.put("mail.smtp.socketFactory.port", port);
                    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                }
                props.put("mail.smtp.ssl.checkserveridentity", true);
                props.put("mail.smtp.auth", TRUE_VALUE);
                props.put("mail.smtp.ssl.protocols", "TLSv1.2");

                if (SECURE_STARTTLS.equalsIgnoreCase(secure)) {
                    props.put("mail.smtp.starttls.required", TRUE_VALUE);
                    props.put("mail.smtp.starttls.enable", TRUE_VALUE);
                }
                // mail.smtp.auth makes the transport ask this Authenticator for credentials, and
                // it answers with the login and pass fields as they are at that moment.
                session = Session.getInstance(props,
                        new Authenticator() {
                            @Override
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(login, pass);
                            }
                        });
            } else {
                // Plain session with no Authenticator, used for an empty mode or any value other
                // than ssl or starttls.
                session = Session.getInstance(props);
            }

            // Every MessagingException, including an AddressException from a malformed sender or
            // recipient, is logged and swallowed here, so a failed send does not reach the caller.
            try {
                final MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(from));
                message.addRecipients(Message.RecipientType.TO, getRecipients(recipients));
                // With prefix "[SQ]" and subject "Report" the subject becomes "[SQ] Report"; with
                // an empty prefix it starts with a single space.
                message.setSubject(emailPrefix + " " + subject);

                // The HTML body goes into a one-part multipart, and both the part and the message
                // carry the text/html UTF-8 content type.
                final Multipart multipart = new MimeMultipart();
                BodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setHeader("Content-Type", CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);
                messageBodyPart.setContent(messageBody, CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);
                multipart.addBodyPart(messageBodyPart);
                message.setContent(multipart, CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);
                
                // Register mailcap handlers
                CommandMap.setDefaultCommandMap(getMailCapCommandMap());

                // Send message
                Transport.send(message);
                LOGGER.debug("Report sent by mail to {}", recipients);

            } catch (final MessagingException meex) {
                LOGGER.error("Error sending email: {}", meex.getMessage(), meex);
            }
        }
    }

    /**
     * Gets the mail cap command map.
     *
     * @return the mail cap command map
     */
    protected static MailcapCommandMap getMailCapCommandMap() {
        // Mutates and returns the JVM-wide default command map, so the handlers stay registered
        // for every later caller; the cast requires the default map to be a MailcapCommandMap.
        MailcapCommandMap mapCommands = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        // Maps each MIME type to a JavaMail handler, so that Transport.send can serialize the HTML
        // part and the multipart wrapper.
        mapCommands.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mapCommands.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mapCommands.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mapCommands.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mapCommands.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        return mapCommands;
    }

    /**
     * Check if found 
     * the minimum required parameters to send
     * the announcement.
     *
     * @return true, if successful
     */
    private boolean requiredParamsFound() {
        // The host is the only setting checked; port, from, login and pass may still be blank when
        // this returns true.
        boolean ok = true;

        if (StringUtils.isBlank(host)) {
            LOGGER.warn("Email Settings Host is empty, we cannot send zalrolin report links via email");
            ok = false;
        }

        return ok;
    }

    /**
     * Gets the recipients.
     *
     * @param peopleToNotify the people to notify
     * @return the recipients
     * @throws AddressException the address exception
     */
    private InternetAddress[] getRecipients(final String peopleToNotify) throws AddressException {
        final String[] emails = peopleToNotify.split(",");
        final InternetAddress[] recipients = new InternetAddress[emails.length];
        for (int i = 0; i < emails.length; i++) {
            recipients[i] = new InternetAddress(emails[i]);
        }
        return recipients;
    }

    /**
     * Renders the email body.
     *
     * @param projectAnalysis the project analysis
     * @param configuration the sonarQube configuration 
     * @param _baseURL the base url
     * @return the email body
     */
    public String renderEmailBody(final PostProjectAnalysisTask.ProjectAnalysis projectAnalysis, final Settings configuration, final String _baseURL) {
        // The condition texts always come from the English bundle here, whatever the user's
        // locale.
        final ResourceBundle bundleMessages = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", Locale.ENGLISH);
        // The scanner context properties supply the pull request key, which is not part of the
        // Branch object.
        final Map<String, String> properties = projectAnalysis.getScannerContext().getProperties();

        final String projectName = projectAnalysis.getProject().getName();
        final String projectKey = projectAnalysis.getProject().getKey();
        final String projectDate = getProjectDate(projectAnalysis);
        final String projectBranch = getProjectBranch(projectAnalysis);
        // A branch analysis has no such property, so the key is "" and the body and links take the
        // branch path.
        final String projectPullRequestKey = properties.getOrDefault("sonar.pullrequest.key", "");

        // Get some extra properties in order to print in log 
        String sonarHostUrl = configuration.getString("sonar.host.url");
        // These three settings are only logged; the links are built from the _baseURL argument.
        String sonarServerBaseUrl = configuration.getString("sonar.core.serverBaseURL");
        String sonarWebContext = configuration.getString("sonar.web.context");

        // Log some properties
        LOGGER.debug("Report notification properties:");
        LOGGER.debug("--> project name:               {}", projectName);
        LOGGER.debug("--> project key:                {}", projectKey);
        LOGGER.debug("--> project date:               {}", projectDate);
        LOGGER.debug("--> project branch:             {}", projectBranch);
        LOGGER.debug("--> project Pull Request:       {}", projectPullRequestKey);
        LOGGER.debug("--> sonar host url:             {}", sonarHostUrl);
        LOGGER.debug("--> sonar server base:          {}", sonarServerBaseUrl);
        LOGGER.debug("--> sonar web context:          {}", sonarWebContext);

        // Boolean.parseBoolean returns true only for a case-insensitive "true", so a missing or
        // null setting hides the matching report link.
        boolean enablePdfExecutive = Boolean.parseBoolean(configuration.getString("zalrolinReport.pdf.summary.enabled"));

        boolean enablePdfIssuesSummary = Boolean.parseBoolean(configuration.getString("zalrolinReport.pdf.issues.summary.enabled"));

        boolean enablePdfIssuesFull = Boolean.parseBoolean(configuration.getString("zalrolinReport.pdf.issues.full.enabled"));

        boolean enableExcelReport = Boolean.parseBoolean(configuration.getString("zalrolinReport.xlsx.summary.enabled"));

        boolean enableOdtCustomReport = Boolean.parseBoolean(configuration.getString("zalrolinReport.odt.enabled"));

        // Init mail params
        MailParams mailParams = new MailParams();
        mailParams.setPullRequest(projectPullRequestKey);
        mailParams.setBranch(projectBranch);
        mailParams.setEnablePdfExecutive(enablePdfExecutive);
        mailParams.setEnablePdfIssuesSummary(enablePdfIssuesSummary);
        mailParams.setEnablePdfIssuesFull(enablePdfIssuesFull);
        mailParams.setEnableExcelReport(enableExcelReport);
        mailParams.setEnableOdtCustomReport(enableOdtCustomReport);
        mailParams.setBaseUrl(_baseURL);
        mailParams.setProjectName(projectName);
        mailParams.setResource(projectKey);

        // Generate body message for email
        StringWriter writer = new StringWriter();
        // Same opening markup that generateMailHeader produces, written inline into a fresh
        // writer.
        writer.append("<html lang=\"en\">");
        writer.append("<head>");
        writer.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" charset=\"UTF-8\"/>");
        writer.append("</head>");
        writer.append("<body>");

        // Main message
        writer.append("<div class=\"text-center plugin-section-body\">");

        // Add project link to the body
        addBodyMessageWithProjectLink(mailParams, writer);

        // Set analysis date
        writer.append("<p>Analysis Date: ").append(projectDate).append("</p>");

        // A null quality gate shows "NOT COMPUTED" in place of a status and lists no conditions.
        QualityGate qualityGate = projectAnalysis.getQualityGate();
        if (qualityGate != null) {

            // Set quality gate status
            writer.append("<p>Quality Gate Status: <strong>").append(ReportUtils.getQualityGateStatus(qualityGate.getStatus().name())).append("</strong></p>");

            // Set failed conditions
            if ("ERROR".equals(qualityGate.getStatus().name())) {
                writer.append("<p>").append("Failed conditions:</p>");
                writer.append("<p>");

                // The post-task conditions are converted to OdtQualityGateCondition with the
                // English bundle before they are rendered.
                final List<OdtQualityGateCondition> conditions = ReportUtils.getPostTaskQualityGateConditions(qualityGate.getConditions(), bundleMessages, Locale.ENGLISH);
                writer.append("<ul>");
                appendQualityGateConditions(writer, conditions);
                writer.append("</ul>");

                writer.append("</p>");
            }

        } else {
            writer.append("<p>Quality Gate Status: NOT COMPUTED</p>");
        }

        // Append the links
        addReportLinksToBody(writer, mailParams);

        // The markup is complete here, because addReportLinksToBody closed the div, body and html
        // elements.
        return writer.toString();
    }

    /**
     * Date.toString output of the analysis date, or "" when the analysis is absent.
     */
    private static String getProjectDate(PostProjectAnalysisTask.ProjectAnalysis projectAnalysis) {
        Optional<Analysis> analysis = projectAnalysis.getAnalysis();
        return analysis.isPresent() ? analysis.get().getDate().toString() : "";
    }

    /**
     * Gives "" when there is no branch or the branch has no name, and that value is later used in
     * the link text and URLs.
     */
    private static String getProjectBranch(PostProjectAnalysisTask.ProjectAnalysis projectAnalysis) {
        Optional<Branch> branch = projectAnalysis.getBranch();
        return branch.isPresent() ? branch.get().getName().orElse("") : "";
    }

    /**
     * Conditions whose status equals "OK" are skipped; for the others, message "Coverage", value
     * "40", comparator "<" and threshold "80" render as "<li>Coverage: 40 < 80</li>", with no HTML
     * escaping.
     */
    private static void appendQualityGateConditions(StringWriter writer, List<OdtQualityGateCondition> conditions) {
        for (OdtQualityGateCondition condition : conditions) {
            if (!"OK".equals(condition.getStatus())) {
                writer.append("<li>");
                writer.append(condition.getMessage()).append(": ");
                writer.append(condition.getValue()).append(" ");
                writer.append(condition.getComparator()).append(" ");
                writer.append(condition.getThreshold());
                writer.append("</li>");
            }
        }
    }

    /**
     * Gets the mail params from request
     *
     * @param request the request
     * 
     * @return the mail params from request
     */
    public MailParams getMailParamsFromRequest(Request request) throws ZalrolinEmailException {

        // Only SonarQubeException is wrapped below; the ZalrolinEmailException instances thrown
        // inside the try pass through unchanged.
        try {
            // Obtain SonarQube client for the request
            final WsClient wsClient = ReportUtils.getWsClient(request);

            // Get user locale
            Locale userLocale = ReportWebService.getUserLocaleFromRequest(request);

            // Get SentMailRequest params
            SentMailRequest sentMailRequestParams = ParamUtils.getSentMailRequestParams(request);
            // All four values come from the request; emails is stored without being checked here.
            String resource = sentMailRequestParams.getResource();
            String branch = sentMailRequestParams.getBranch();
            String pullRequest = sentMailRequestParams.getPullRequest();
            String emails = sentMailRequestParams.getEmails();

            // Check if params are correct
            if (!ParamsUtils.hasValue(resource)) {
                LOGGER.debug("Resource param has not value, throwing error.");
                throw new ZalrolinEmailException(new Exception("'resource' param is not provided"));
            }

            // Branch and pull request are mutually exclusive; supplying both is rejected before
            // any lookup.
            if (ParamUtils.hasValue(branch) && ParamUtils.hasValue(pullRequest)) {
                LOGGER.debug("Branch and Pull Request provided, throwing error...");
                throw new ZalrolinEmailException(new Exception("You cannot use branch and pull request at once."));
            }

            // Create mailParams 
            MailParams mailParams = new MailParams();
            mailParams.setResource(resource);
            mailParams.setPullRequest(pullRequest);
            mailParams.setEmails(emails);
            mailParams.setWsClient(wsClient);
            mailParams.setUserLocale(userLocale);

            // Get SonarQube project
            LOGGER.debug("Getting SonarQube project for key ( {} )", resource);
            SonarQubeProjectManager sonarQubeProjectManager = SonarQubeManagerFactory.createSonarQubeProjectManager(wsClient, userLocale);
            // The project is fetched with the branch exactly as it was given, which may still be
            // empty at this point.
            SonarQubeProject sonarQubeProject = sonarQubeProjectManager.getSonarQubeProjectWithBasicInfo(resource, branch);
            LOGGER.debug("SonarQube project obtained.");

            // Get default branch if branch or pull request not provided
            if (!ParamsUtils.hasValue(branch) && !ParamUtils.hasValue(pullRequest)) {
                branch = sonarQubeProject.getMainBranch().getName();
                LOGGER.debug("No branch or pull request provided, we have use main branch ( {} )", branch);
            }

            // Get quality gate
            LOGGER.debug("Getting Quality Gate for SonarQube project...");
            // The quality gate is looked up with the resolved branch, or with the pull request
            // when one was given.
            Qualitygates.ProjectStatusResponse projectStatusResponse = sonarQubeProjectManager.getProjectStatusResponse(resource, branch, pullRequest);
            sonarQubeProject.setQualityGate(projectStatusResponse.getProjectStatus());
            LOGGER.debug("Quality Gate obtained.");

            // Check and validate pull request, if provided
            if (ParamUtils.hasValue(pullRequest)) {
                LOGGER.debug("Checking pull request value...");
                ProjectPullRequests.PullRequest validatedPullRequest = ParamUtils.validatePullRequest(sonarQubeProjectManager, resource, pullRequest);
                if (!ParamUtils.hasValue(validatedPullRequest)) {
                    throw new ZalrolinEmailException(new Exception("'pullRequest' param given, is not valid"));
                }
            }

            // Set values to MailParams object
            mailParams.setSonarQubeProject(sonarQubeProject);
            mailParams.setBranch(branch);
            mailParams.setProjectName(sonarQubeProject.getName());

            // Return mail params object
            return mailParams;

        } catch (SonarQubeException sqe) {
            // Only the message of the SonarQubeException is kept in the new exception; it is not
            // passed on as the cause.
            throw new ZalrolinEmailException(new Exception("Error trying to obtain SonarQube project, reason: " + sqe.getMessage()));
        }
    }

    /**
     * Render email body with mail params.
     *
     * @param mailParamsObject the mail params object
     * @param configuration the sonarQube configuration
     * 
     * @return the string with email body rendered
     */
    public String renderEmailBodyWithMailParams(final MailParams mailParamsObject, final Configuration configuration) {
        // getMailProperty gives false when a key is absent, so an unset setting hides its link.
        boolean enablePdfExecutive = getMailProperty(configuration, "zalrolinReport.pdf.summary.enabled");
        boolean enablePdfIssuesSummary = getMailProperty(configuration, "zalrolinReport.pdf.issues.summary.enabled");
        boolean enablePdfIssuesFull = getMailProperty(configuration, "zalrolinReport.pdf.issues.full.enabled");
        boolean enableExcelReport = getMailProperty(configuration, "zalrolinReport.xlsx.summary.enabled");
        boolean enableOdtCustomReport = getMailProperty(configuration, "zalrolinReport.odt.enabled");

        LOGGER.debug("Pdf Executive is {}", enablePdfExecutive);
        LOGGER.debug("Pdf Issues Summary is {}", enablePdfIssuesSummary);
        LOGGER.debug("Pdf Issues Full is {}", enablePdfIssuesFull);
        LOGGER.debug("Excel Report is {}", enableExcelReport);
        LOGGER.debug("Odt Custom Report is {}", enableOdtCustomReport);

        // Append report visibility
        mailParamsObject.setEnablePdfExecutive(enablePdfExecutive);
        mailParamsObject.setEnablePdfIssuesSummary(enablePdfIssuesSummary);
        mailParamsObject.setEnablePdfIssuesFull(enablePdfIssuesFull);
        mailParamsObject.setEnableExcelReport(enableExcelReport);
        mailParamsObject.setEnableOdtCustomReport(enableOdtCustomReport);

        // Generate email header
        StringWriter writer = generateMailHeader();

        // Append body header message
        addBodyMessageWithProjectLink(mailParamsObject, writer);

        // Append quality gate to body 
        addQualityGateToBody(writer, mailParamsObject);

        // Append links to body
        addReportLinksToBody(writer, mailParamsObject);

        return writer.toString();
    }

    /**
     * Adds the report links to body.
     *
     * @param writer the writer
     * @param mailParamsObject the mail params object
     */
    private void addReportLinksToBody(StringWriter writer, MailParams mailParamsObject) {
        String projectPullRequest = mailParamsObject.getPullRequest();
        String projectBranch = mailParamsObject.getBranch();
        // A pull request takes precedence, so when one is present the branch is ignored in every
        // URL.
        boolean providedPullRequest = ParamUtils.hasValue(mailParamsObject.getPullRequest());
        String baseURL = mailParamsObject.getBaseUrl();
        String projectKey = mailParamsObject.getResource();

        String executiveSummaryUrl;
        String issuesSummaryUrl;
        String fullIssuesUrl;
        String xlsxUrl;
        String openOfficeUrl;

        if (providedPullRequest) {
            LOGGER.debug("Generating url with pull request params");

            // For key "demo" and pull request "12", the executive link is baseURL +
            // "/api/zalrolin/report/pdf?resource=demo&pullRequest=12". The values are
            // concatenated as they are, without URL encoding.
            executiveSummaryUrl = baseURL + EXECUTIVE_REPORT_ENDPOINT + projectKey + URL_PULL_REQUEST_PARAM + projectPullRequest;
            issuesSummaryUrl = baseURL + ISSUES_BREAKDOWN_REPORT_ENDPOINT + projectKey + URL_PULL_REQUEST_PARAM + projectPullRequest;
            fullIssuesUrl = baseURL + FULL_ISSUES_BREAKDOWN_REPORT_ENDPOINT + projectKey + URL_PULL_REQUEST_PARAM + projectPullRequest;
            xlsxUrl = baseURL + XLSX_REPORT_ENDPOINT + projectKey + URL_PULL_REQUEST_PARAM + projectPullRequest;
            openOfficeUrl = baseURL + ODT_REPORT_ENDPOINT + projectKey + URL_PULL_REQUEST_PARAM + projectPullRequest;

        } else {
            LOGGER.debug("Generating url with branch params");

            // For key "demo" and branch "main", the Excel link is baseURL +
            // "/api/zalrolin/report/xlsx?resource=demo&branch=main".
            executiveSummaryUrl = baseURL + EXECUTIVE_REPORT_ENDPOINT + projectKey + URL_BRANCH_PARAM + projectBranch;
            issuesSummaryUrl = baseURL + ISSUES_BREAKDOWN_REPORT_ENDPOINT + projectKey + URL_BRANCH_PARAM + projectBranch;
            fullIssuesUrl = baseURL + FULL_ISSUES_BREAKDOWN_REPORT_ENDPOINT + projectKey + URL_BRANCH_PARAM + projectBranch;
            xlsxUrl = baseURL + XLSX_REPORT_ENDPOINT + projectKey + URL_BRANCH_PARAM + projectBranch;
            openOfficeUrl = baseURL + ODT_REPORT_ENDPOINT + projectKey + URL_BRANCH_PARAM + projectBranch;
        }

        boolean enablePdfExecutive = mailParamsObject.isEnablePdfExecutive();
        boolean enablePdfIssuesSummary = mailParamsObject.isEnablePdfIssuesSummary();
        boolean enablePdfIssuesFull = mailParamsObject.isEnablePdfIssuesFull();
        boolean enableExcelReport = mailParamsObject.isEnableExcelReport();
        boolean enableOdtCustomReport = mailParamsObject.isEnableOdtCustomReport();

        LOGGER.debug("--> enablePdfExecutive:      {}", enablePdfExecutive);
        LOGGER.debug("--> enablePdfIssuesSummary:  {}", enablePdfIssuesSummary);
        LOGGER.debug("--> enablePdfIssuesFull:     {}", enablePdfIssuesFull);
        LOGGER.debug("--> enableOdtCustomReport:   {}", enableOdtCustomReport);
        LOGGER.debug("--> enableExcelReport:       {}", enableExcelReport);

        LOGGER.debug("--> executiveSummaryUrl:  {}", executiveSummaryUrl);
        LOGGER.debug("--> issuesSummaryUrl:     {}", issuesSummaryUrl);
        LOGGER.debug("--> fullIssuesUrl:        {}", fullIssuesUrl);
        LOGGER.debug("--> xlsxUrl:              {}", xlsxUrl);
        LOGGER.debug("--> odtUrl:               {}", openOfficeUrl);

        // Add report download links
        writer.append("<p>Reports are ready to download:</p>");

        // Set report download links in HTML format (pdf, xlsx and odt)
        writer.append("<ul>");
        // Each enabled flag adds one list item; with every flag off the list is empty but still
        // written.
        if (enablePdfExecutive) {
            // escapeHtml turns "&" into "&amp;" inside the single-quoted href, which HTML readers
            // decode back to "&".
            writer.append(DOWNLOAD_LINK_HTML_PREFIX)
                    .append(escapeHtml(executiveSummaryUrl))
                    .append("' target='_blank'>PDF Executive Report</a></li>");
        }
        if (enablePdfIssuesSummary) {
            writer.append(DOWNLOAD_LINK_HTML_PREFIX)
                    .append(escapeHtml(issuesSummaryUrl))
                    .append("' target='_blank'>PDF Issues Breakdown Summary Report</a></li>");
        }
        if (enablePdfIssuesFull) {
            writer.append(DOWNLOAD_LINK_HTML_PREFIX)
                    .append(escapeHtml(fullIssuesUrl))
                    .append("' target='_blank'>PDF Issues Breakdown Full Report</a></li>");
        }
        if (enableExcelReport) {
            writer.append(DOWNLOAD_LINK_HTML_PREFIX)
                    .append(escapeHtml(xlsxUrl))
                    .append("' target='_blank'>Excel Report</a></li>");
        }
        if (enableOdtCustomReport) {
            writer.append(DOWNLOAD_LINK_HTML_PREFIX)
                    .append(escapeHtml(openOfficeUrl))
                    .append("' target='_blank'>ODT Custom Report</a></li>");
        }

        // The closing tags below end the div opened by the header, and body and html, so nothing
        // may be appended after this method.
        writer.append("</ul>");

        // Append notice and end of body
        writer.append("<p><em>Notice that you must be logged into SonarQube in order to download the report</em></p>");
        writer.append("<p>Thank you and best regards</p>");
        writer.append("</div>");
        writer.append("</body></html>");
    }

    /**
     * Generate mail header.
     *
     * @return the string writer with mail header
     */
    public StringWriter generateMailHeader() {
        LOGGER.debug("Generating mail header.");

        // Returns the writer with html, body and div left open; the caller must append the body
        // and then addReportLinksToBody to close them.
        StringWriter writer = new StringWriter();
        writer.append("<html lang=\"en\">");
        writer.append("<head>");
        writer.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\" charset=\"UTF-8\"/>");
        writer.append("</head>");
        writer.append("<body>");

        writer.append("<div class=\"text-center plugin-section-body\">");
        LOGGER.debug("Mail header has been generated successfully!");
        return writer;
    }

    /**
     * Adds the quality gate to body.
     *
     * @param writer the writer
     * @param mailParamsObject the mail params object
     */
    public void addQualityGateToBody(StringWriter writer, MailParams mailParamsObject) {
        // Requires a SonarQube project in mailParamsObject, as set by getMailParamsFromRequest,
        // and a non-null locale, because ResourceBundle.getBundle throws NullPointerException for
        // a null locale.
        SonarQubeProject project = mailParamsObject.getSonarQubeProject();
        Locale userLocale = mailParamsObject.getUserLocale();
        ResourceBundle bundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", userLocale);

        // Set analysis date
        writer.append("<p>Analysis Date: ").append(project.getLastAnalysis()).append("</p>");

        // This is the web-service ProjectStatus, not the post-task QualityGate, so its conditions
        // go through getProjectStatusResponseConditions.
        Qualitygates.ProjectStatusResponse.ProjectStatus qualityGate = project.getQualityGate();
        if (qualityGate != null) {
            LOGGER.debug("Setting project quality gate section");

            // Set quality gate status
            writer.append("<p>Quality Gate Status: <strong>").append(ReportUtils.getQualityGateStatus(qualityGate.getStatus().name())).append("</strong></p>");

            // Set failed conditions
            if ("ERROR".equals(qualityGate.getStatus().name())) {
                LOGGER.debug("Setting failed conditions at project");
                writer.append("<p>Failed conditions:</p>");
                writer.append("<p>");
                // The conditions are localized with the user's locale, unlike renderEmailBody,
                // which always uses English.
                final List<OdtQualityGateCondition> projectStatusResponseConditions = ReportUtils.getProjectStatusResponseConditions(qualityGate.getConditionsList(), bundle, userLocale);
                writer.append("<ul>");
                appendQualityGateConditions(writer, projectStatusResponseConditions);
                writer.append("</ul>");
                writer.append("</p>");
            }

        } else {
            // A project without a stored quality gate shows the same "NOT COMPUTED" line as the
            // post-task body.
            writer.append("<p>Quality Gate Status: NOT COMPUTED</p>");
        }
    }

    /**
     * Send email from handler.
     *
     * @param mailParamsObject the mail params object
     * @param messageBody the message body
     */
    public void sendEmailFromHandler(final MailParams mailParamsObject, final String messageBody) {

        // Use the plugin class loader while sending the email
        final ClassLoader oldContextCL = Thread.currentThread().getContextClassLoader();

        // Get params to send the email
        String recipients = mailParamsObject.getEmails();
        // The subject is computed before the send check, so the project and its quality gate must
        // be set even when nothing will be sent.
        String subject = getSubject(mailParamsObject);

        // Check email params
        LOGGER.debug("Email Settings Host: ({}), has value: ({})", host, !StringUtils.isBlank(host));
        LOGGER.debug("Email Settings Port: ({}), has value: ({})", port, !StringUtils.isBlank(port));
        LOGGER.debug("Email Settings Password has value: ({})", !StringUtils.isBlank(pass));
        LOGGER.debug("Email Settings Login: ({}), has value: ({})", login, !StringUtils.isBlank(login));
        LOGGER.debug("Email Settings From: ({}), has value: ({})", from, !StringUtils.isBlank(from));

        // Like send, nothing is sent when the recipients are blank or no host is configured.
        if (StringUtils.isNotBlank(recipients) && requiredParamsFound()) {
            // The plugin's class loader is installed only when a message will actually be built,
            // and the finally block below restores the previous one.
            Thread.currentThread().setContextClassLoader(MailService.class.getClassLoader());

            final Properties props = new Properties();
            props.setProperty("mail.smtp.host", host);
            props.setProperty("mail.smtp.port", port);
            props.setProperty("mail.user", StringUtils.defaultString(login));
            props.setProperty("mail.password", StringUtils.defaultString(pass));

            // The session setup matches send: SSL socket factory for "ssl", STARTTLS flags for
            // "starttls", and authentication for both.
            javax.mail.Session session = null;
            if (SECURE_SSL.equalsIgnoreCase(secure) || SECURE_STARTTLS.equalsIgnoreCase(secure)) {
                if (SECURE_SSL.equalsIgnoreCase(secure)) {
                    props.put("mail.smtp.socketFactory.port", port);
                    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                }
                props.put("mail.smtp.ssl.checkserveridentity", true);
                props.put("mail.smtp.auth", TRUE_VALUE);
                props.put("mail.smtp.ssl.protocols", "TLSv1.2");

                if (SECURE_STARTTLS.equalsIgnoreCase(secure)) {
                    props.put("mail.smtp.starttls.required", TRUE_VALUE);
                    props.put("mail.smtp.starttls.enable", TRUE_VALUE);
                }
                session = Session.getInstance(props,
                        new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(login, pass);
                    }
                });
            } else {
                session = Session.getInstance(props);
            }

            // As in send, a MessagingException is only logged, so the caller cannot tell a failed
            // delivery from a successful one.
            try {
                final MimeMessage message = new MimeMessage(session);
                message.setFrom(new InternetAddress(from));
                message.addRecipients(Message.RecipientType.TO, getRecipients(recipients));
                message.setSubject(emailPrefix + " " + subject);

                final Multipart multipart = new MimeMultipart();

                BodyPart messageBodyPart = new MimeBodyPart();

                messageBodyPart.setHeader("Content-Type", CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);

                messageBodyPart.setContent(messageBody, CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);

                multipart.addBodyPart(messageBodyPart);

                message.setContent(multipart, CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);

                // Register mailcap handlers
                CommandMap.setDefaultCommandMap(getMailCapCommandMap());

                // Send message
                Transport.send(message);
                LOGGER.debug("Report sent by mail to {}", recipients);

            } catch (final MessagingException meex) {
                LOGGER.error("Error sending email: {}", meex.getMessage(), meex);
            } finally {
                // Restore the previous context class loader
                Thread.currentThread().setContextClassLoader(oldContextCL);
            }
        }
    }

    /**
     * Gets the subject.
     *
     * @param mailParamsObject the mail params object
     * @return the subject
     */
    private String getSubject(MailParams mailParamsObject) {

        LOGGER.debug("Trying to obtain the subject...");
        String pullRequest = mailParamsObject.getPullRequest();
        String branch = mailParamsObject.getBranch();
        String projectName = mailParamsObject.getSonarQubeProject().getName();
        // Reads the project's quality gate status, so it needs a MailParams whose SonarQube
        // project has a quality gate set.
        String qualityGateStatus = mailParamsObject.getSonarQubeProject().getQualityGate().getStatus().name();

        // Generate subject
        String subject;
        // A pull request takes precedence over the branch, matching the choice made for the links
        // and the body.
        if (ParamsUtils.hasValue(pullRequest)) {
            LOGGER.debug("Subject will be printed with pull request {} and quality gate {}", pullRequest, qualityGateStatus);
            subject = getSubjectForPullRequest(projectName, pullRequest, qualityGateStatus);
        } else {
            LOGGER.debug("Subject will be printed with branch {} and quality gate {}", branch, qualityGateStatus);
            subject = getSubjectForBranch(projectName, branch, qualityGateStatus);
        }

        return subject;
    }

    /**
     * Gets the subject for branch.
     *
     * @param projectName the project name
     * @param branch the branch
     * @param qualityGateStatus the quality gate status
     * @return the subject for branch
     */
    protected static String getSubjectForBranch(String projectName, String branch, String qualityGateStatus) {
        // Project "Demo", branch "main" and status "OK" give "New analysis for Demo on Branch main
        // (OK)"; the status is trimmed first.
        return "New analysis for " + projectName + " on Branch " + branch + " (" + qualityGateStatus.trim() + ")";
    }

    /**
     * Gets the subject for pull request.
     *
     * @param projectName the project name
     * @param pullRequest the pull request
     * @param qualityGateStatus the quality gate status
     * @return the subject for pull request
     */
    protected static String getSubjectForPullRequest(String projectName, String pullRequest, String qualityGateStatus) {
        // Project "Demo", pull request "12" and status "ERROR" give "New analysis for Demo on Pull
        // Request 12 (ERROR)".
        return "New analysis for " + projectName + " on Pull Request " + pullRequest + " (" + qualityGateStatus.trim() + ")";
    }

    /**
     * Gets the mail property.
     *
     * @param configuration the configuration
     * @param key the key
     * 
     * @return true, if the property is enabled ("true") or false if the property is disabled
     */
    public static boolean getMailProperty(final Configuration configuration, final String key) {
        // An absent key gives false; a present value goes through Boolean.parseBoolean, so "TRUE"
        // gives true and "yes" gives false.
        boolean mailPropertyValue = false;

        Optional<String> property = configuration.get(key);
        if (property.isPresent()) {
            mailPropertyValue = Boolean.parseBoolean(property.get());
        }

        return mailPropertyValue;
    }

    /**
     * Adds the body message with project link.
     *
     * @param mailParamsObject the mail params object
     * @param writer the writer
     */
    private void addBodyMessageWithProjectLink(MailParams mailParamsObject, StringWriter writer) {
        String projectPullRequest = mailParamsObject.getPullRequest();
        String baseURL = mailParamsObject.getBaseUrl();
        String projectKey = mailParamsObject.getResource();
        String projectBranch = mailParamsObject.getBranch();
        String projectName = mailParamsObject.getProjectName();
        // A pull request takes precedence; the link points at the project dashboard with either
        // the pullRequest or the branch query fragment.
        if (ParamsUtils.hasValue(projectPullRequest)) {
            LOGGER.debug("Message about analysis will be printed for pull request {}", projectPullRequest);
            // For key "demo" and pull request "12" the href is the escaped base URL followed by
            // "/dashboard?id=demo&amp;pullRequest=12", and the visible text ends with " on Pull
            // Request 12".
            writer.append(ANALYSIS_HAS_FINISHED_STRING)
                    .append(ANCHOR_OPEN_TAG_STRING).append(escapeHtml(baseURL))
                    .append(DASHBOARD_ID_STRING).append(escapeHtml(projectKey))
                    .append(escapeHtml(URL_PULL_REQUEST_PARAM)).append(escapeHtml(projectPullRequest))
                    .append("\">")
                    .append(escapeHtml(projectName))
                    .append("</a>")
                    .append(ON_PULL_REQUEST_STRING)
                    .append(escapeHtml(projectPullRequest))
                    .append("</p>");
        } else {
            // Reached when there is no pull request, including renderEmailBody's "" key; an empty
            // branch name leaves "&branch=" with nothing after it.
            LOGGER.debug("Message about analysis will be printed for branch {}", projectBranch);
            writer.append(ANALYSIS_HAS_FINISHED_STRING)
                    .append(ANCHOR_OPEN_TAG_STRING).append(escapeHtml(baseURL))
                    .append(DASHBOARD_ID_STRING).append(escapeHtml(projectKey))
                    .append(escapeHtml(URL_BRANCH_PARAM)).append(escapeHtml(projectBranch))
                    .append("\">")
                    .append(escapeHtml(projectName))
                    .append("</a>")
                    .append(ON_BRANCH_STRING)
                    .append(escapeHtml(projectBranch))
                    .append("</p>");
        }
    }

    /**
     * commons-lang escapeHtml leaves apostrophes alone, so they are replaced by "&#39;" to keep
     * values from ending the single-quoted href; "O'Neil" becomes "O&#39;Neil", and null stays
     * null.
     */
    private static String escapeHtml(String value) {
        return value == null ? null : StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
    }
}
