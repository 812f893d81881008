/*
 * Builds and sends HTML notification mails that link to the four PDF security reports of a
 * project. One path serves the post-analysis task: renderEmailBody turns a ProjectAnalysis into a
 * body with a dashboard link, the analysis date, the quality gate status and its failed
 * conditions. The other path serves a web service: getMailParamsFromRequest reads the request into
 * MailParams, renderEmailBodyWithMailParams builds a shorter body, and sendEmailFromHandler sends
 * it under the plugin class loader. Both paths end in send, which builds a JavaMail session from
 * the SMTP fields copied in the constructor. Query values go through encodeParam, and text placed
 * in HTML goes through escapeHtml.
 */
package com.zalrolin.sonar.plugins.security.notification;

import com.zalrolin.sonar.plugins.security.SecurityWebService;
import com.zalrolin.sonar.plugins.security.model.MailQualityGateCondition;
import com.zalrolin.sonar.plugins.security.util.ParamUtils;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.ce.posttask.Analysis;
import org.sonar.api.ce.posttask.Branch;
import org.sonar.api.ce.posttask.PostProjectAnalysisTask;
import org.sonar.api.ce.posttask.QualityGate;
import org.sonar.api.config.EmailSettings;
import org.sonar.api.server.ws.Request;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;
import org.sonarqube.ws.client.WsClientFactories;

public class MailService {
    private static final Logger LOGGER = Loggers.get(MailService.class);

    private static final String TRUE_VALUE = "true";
    /**
     * Values of the secure-connection setting, compared ignoring case.
     */
    private static final String SECURE_SSL = "ssl";
    private static final String SECURE_STARTTLS = "starttls";

    /**
     * Used for the meta tag, the body part header and the message content type alike.
     */
    public static final String CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8 = "text/html; charset=UTF-8";
    /**
     * Both start with '&' because they always follow a '?resource=' or '?id=' query part.
     */
    public static final String URL_BRANCH_PARAM = "&branch=";
    public static final String URL_PULL_REQUEST_PARAM = "&pullRequest=";
    /**
     * Opens a list item whose href is single-quoted, which is why escapeHtml also replaces
     * apostrophes.
     */
    public static final String DOWNLOAD_LINK_HTML_PREFIX = "<li> <a href='";

    /**
     * Copied once in the constructor. All stay null when it receives null settings, and send then
     * does nothing because the host is blank.
     */
    private String host;
    private String port;
    private String login;
    private String pass;
    private String from;
    private String emailPrefix;
    private String secure;

    public MailService(EmailSettings mailSettings) {
        if (mailSettings != null) {
            this.host = mailSettings.getSmtpHost();
            this.port = Integer.toString(mailSettings.getSmtpPort());
            this.login = mailSettings.getSmtpUsername();
            this.pass = mailSettings.getSmtpPassword();
            this.from = mailSettings.getFrom();
            // Prefix and secure mode become empty instead of null, so the subject concatenation
            // and the equalsIgnoreCase checks need no null test.
            this.emailPrefix = mailSettings.getPrefix() == null ? "" : mailSettings.getPrefix();
            this.secure = mailSettings.getSecureConnection() == null ? "" : mailSettings.getSecureConnection();
        }
    }

    /**
     * Does nothing unless recipients is non-blank and a host is set. Errors while building or
     * sending, including a recipient that does not parse, are caught as MessagingException and
     * logged, not thrown to the caller.
     */
    public final void send(String recipients, String subject, String message) {
        LOGGER.debug("Email Settings Host: ({}), has value: ({})", this.host, !StringUtils.isBlank(this.host));
        LOGGER.debug("Email Settings Port: ({}), has value: ({})", this.port, !StringUtils.isBlank(this.port));
        LOGGER.debug("Email Settings Login: ({}), has value: ({})", this.login, !StringUtils.isBlank(this.login));
        LOGGER.debug("Email Settings Password has value: ({})", !StringUtils.isBlank(this.pass));
        LOGGER.debug("Email Settings From: ({}), has value: ({})", this.from, !StringUtils.isBlank(this.from));

        if (StringUtils.isNotBlank(recipients) && requiredParamsFound()) {
            MimeMessage msg;
            // Properties rejects null values, hence the null checks on login and password; the
            // host is non-blank at this point, and the port is set whenever the host is.
            Properties props = new Properties();
            props.setProperty("mail.smtp.host", this.host);
            props.setProperty("mail.smtp.port", this.port);
            if (this.login != null) {
                props.setProperty("mail.user", this.login);
            }
            if (this.pass != null) {
                props.setProperty("mail.password", this.pass);
            }

            Session session = null;
            // "ssl" and "starttls", in any case, both switch on authentication and TLSv1.2; only
            // "ssl" switches on the SSL socket factory. Any other value, including empty, opens a
            // session with no authenticator.
            if (SECURE_SSL.equalsIgnoreCase(this.secure) || SECURE_STARTTLS.equalsIgnoreCase(this.secure)) {
                if (SECURE_SSL.equalsIgnoreCase(this.secure)) {
                    props.put("mail.smtp.socketFactory.port", this.port);
                    props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                }
                // Both secure modes check the server identity against its certificate and require
                // SMTP authentication.
                props.put("mail.smtp.ssl.checkserveridentity", true);
                props.put("mail.smtp.auth", TRUE_VALUE);
                props.put("mail.smtp.ssl.protocols", "TLSv1.2");

                if (SECURE_STARTTLS.equalsIgnoreCase(this.secure)) {
                    props.put("mail.smtp.starttls.required", TRUE_VALUE);
                    props.put("mail.smtp.starttls.enable", TRUE_VALUE);
                }

                // The authenticator answers with the login and password fields as they are when
                // the session asks for them.
                session = Session.getInstance(props, new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(MailService.this.login, MailService.this.pass);
                    }
                });
            } else {
                session = Session.getInstance(props);
            }

            try {
                msg = new MimeMessage(session);
                msg.setFrom(new InternetAddress(this.from));
                msg.addRecipients(Message.RecipientType.TO, getRecipients(recipients));
                // With the prefix '[SQ]' the subject reads '[SQ] New analysis ...'; with an empty
                // prefix it starts with a space.
                msg.setSubject(this.emailPrefix + " " + subject);

                // The HTML body is the single part of a multipart message.
                Multipart multipart = new MimeMultipart();
                BodyPart attachment = new MimeBodyPart();
                attachment.setHeader("Content-Type", CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);
                attachment.setContent(message, CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);
                multipart.addBodyPart(attachment);
                msg.setContent(multipart, CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8);

                // Register content handlers for the mail MIME types
                MailcapCommandMap mailcap =  (MailcapCommandMap) CommandMap.getDefaultCommandMap();
                // JavaMail looks up the writers for the multipart and text/html parts in the
                // default command map when the message is written out, so these entries are
                // registered before Transport.send.
                mailcap.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
                mailcap.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
                mailcap.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
                mailcap.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
                mailcap.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
                CommandMap.setDefaultCommandMap(mailcap);

                // Connects with the session properties, authenticating when mail.smtp.auth is set,
                // and sends to every TO address.
                Transport.send(msg);
                LOGGER.debug("Report sent by mail to {}", recipients);
            } catch (MessagingException e) {
                LOGGER.error("Error sending email: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Only the host is checked; port, login and sender are not.
     */
    protected boolean requiredParamsFound() {
        if (StringUtils.isBlank(this.host)) {
            LOGGER.warn("Email Settings Host is empty, we cannot send zalrolin Security report links via email");
            return false;
        }
        return true;
    }

    /**
     * Splits on commas only. String.split drops trailing empty pieces, so 'a@x,' yields one
     * address. Each piece is parsed by InternetAddress, and one that does not parse throws
     * AddressException, which send catches as a MessagingException.
     */
    protected InternetAddress[] getRecipients(String recipients) throws AddressException {
        String[] strRecipients = recipients.split(",");
        InternetAddress[] internetAddresses = new InternetAddress[strRecipients.length];
        for (int i = 0; i < strRecipients.length; i++) {
            internetAddresses[i] = new InternetAddress(strRecipients[i]);
        }
        return internetAddresses;
    }

    /**
     * baseUrl is expected without a trailing slash, as MailNotificationPostTask passes it, because
     * every path appended to it starts with '/'.
     */
    public String renderEmailBody(PostProjectAnalysisTask.ProjectAnalysis projectAnalysis, Settings settings, String baseUrl) {
        // English bundle, used only to word the failed quality gate conditions.
        ResourceBundle resourceBundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity", Locale.ENGLISH);
        Map<String, String> scannerContextProps = projectAnalysis.getScannerContext().getProperties();
        boolean isPullRequest = scannerContextProps.containsKey(MailNotificationPostTask.PULL_REQUEST_CONTEXT_KEY);

        String analysisName = projectAnalysis.getProject().getName();
        String projectKey = projectAnalysis.getProject().getKey();
        // Date.toString of the analysis date, or empty without an analysis; the branch is empty
        // when absent or unnamed.
        String analysisDate = getProjectDate(projectAnalysis);
        String projectBranch = getProjectBranch(projectAnalysis);
        String pullRequestId = scannerContextProps.getOrDefault(MailNotificationPostTask.PULL_REQUEST_CONTEXT_KEY, "");

        LOGGER.debug("Report notification properties:");
        LOGGER.debug("--> project name:               {}", analysisName);
        LOGGER.debug("--> project key:                {}", projectKey);
        LOGGER.debug("--> project date:               {}", analysisDate);
        LOGGER.debug("--> project branch:             {}", projectBranch);
        LOGGER.debug("--> project Pull Request:       {}", pullRequestId);
        LOGGER.debug("--> sonar host url:             {}", settings.getString("sonar.host.url"));
        LOGGER.debug("--> sonar server base:          {}", settings.getString("sonar.core.serverBaseURL"));
        LOGGER.debug("--> sonar web context:          {}", settings.getString("sonar.web.context"));

        StringWriter msg = new StringWriter();
        msg.append("<html lang=\"en\">");
        msg.append("<head>");
        msg.append("<meta http-equiv=\"content-type\" content=\""+ CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8 +"\" charset=\"UTF-8\"/>");
        msg.append("</head>");
        msg.append("<body>");
        msg.append("<div class=\"text-center plugin-section-body\">");

        String owaspAsvsReportUrl;
        String cweReportUrl;
        String isoReportUrl;
        String owaspTopReportUrl;
        // E.g. the key 'my:proj' and the branch 'feature/x y' give
        // 'resource=my%3Aproj&branch=feature%2Fx+y' in every link.
        String encodedKey = encodeParam(projectKey);
        if (isPullRequest) {
            String encodedPullRequest = encodeParam(pullRequestId);
            owaspAsvsReportUrl = baseUrl + "/api/zalrolin/security/asvs_pdf?resource=" + encodedKey + URL_PULL_REQUEST_PARAM + encodedPullRequest;
            cweReportUrl = baseUrl + "/api/zalrolin/security/cwe_pdf?resource=" + encodedKey + URL_PULL_REQUEST_PARAM + encodedPullRequest;
            isoReportUrl = baseUrl + "/api/zalrolin/security/iso_5055_pdf?resource=" + encodedKey + URL_PULL_REQUEST_PARAM + encodedPullRequest;
            owaspTopReportUrl = baseUrl + "/api/zalrolin/security/owasp_pdf?resource=" + encodedKey + URL_PULL_REQUEST_PARAM + encodedPullRequest;
            String dashboardUrl = baseUrl + "/dashboard?id=" + encodedKey + URL_PULL_REQUEST_PARAM + encodedPullRequest;
            // escapeHtml turns each '&' of the URL into '&amp;', which the mail client reads back
            // as '&' inside the href.
            msg.append("A new analysis has finished for <a href=\"").append(escapeHtml(dashboardUrl)).append("\">")
                    .append(escapeHtml(analysisName)).append("</a> on Pull Request ").append(escapeHtml(pullRequestId));
        } else {
            String encodedBranch = encodeParam(projectBranch);
            owaspAsvsReportUrl = baseUrl + "/api/zalrolin/security/asvs_pdf?resource=" + encodedKey + URL_BRANCH_PARAM + encodedBranch;
            cweReportUrl = baseUrl + "/api/zalrolin/security/cwe_pdf?resource=" + encodedKey + URL_BRANCH_PARAM + encodedBranch;
            isoReportUrl = baseUrl + "/api/zalrolin/security/iso_5055_pdf?resource=" + encodedKey + URL_BRANCH_PARAM + encodedBranch;
            owaspTopReportUrl = baseUrl + "/api/zalrolin/security/owasp_pdf?resource=" + encodedKey + URL_BRANCH_PARAM + encodedBranch;
            String dashboardUrl = baseUrl + "/dashboard?id=" + encodedKey + URL_BRANCH_PARAM + encodedBranch;
            msg.append("A new analysis has finished for <a href=\"").append(escapeHtml(dashboardUrl)).append("\">")
                    .append(escapeHtml(analysisName)).append("</a> on branch ").append(escapeHtml(projectBranch));
        }

        LOGGER.debug("--> owaspAsvsReportUrl:      {}", owaspAsvsReportUrl);
        LOGGER.debug("--> cweReportUrl:      {}", cweReportUrl);
        LOGGER.debug("--> isoReportUrl:      {}", isoReportUrl);
        LOGGER.debug("--> owaspTopReportUrl:      {}", owaspTopReportUrl);

        msg.append("<p>Analysis Date: ").append(analysisDate).append("</p>");

        QualityGate qualityGate = projectAnalysis.getQualityGate();
        if (qualityGate != null) {
            msg.append("<p>Quality Gate Status: <strong>").append(SecurityPluginUtils.getQualityGateStatus(qualityGate.getStatus().name())).append("</strong></p>");
            // Only an ERROR gate lists conditions, and appendQualityGateConditions keeps just
            // those whose status is not OK.
            if ("ERROR".equals(qualityGate.getStatus().name())) {
                msg.append("<p>Failed conditions:</p>");
                msg.append("<p>");
                List<MailQualityGateCondition> conditions = SecurityPluginUtils.getPostTaskQualityGateConditions(qualityGate.getConditions(),
                        resourceBundle, Locale.ENGLISH);
                msg.append("<ul>");
                appendQualityGateConditions(msg, conditions);
                msg.append("</ul>");
                msg.append("</p>");
            }
        } else {
            msg.append("<p>Quality Gate Status: NOT COMPUTED</p>");
        }
        // The same four reports, in the same order, as in renderEmailBodyWithMailParams.
        msg.append("<p>Security Reports are ready to download:</p>");
        msg.append("<ul>");
        msg.append(DOWNLOAD_LINK_HTML_PREFIX).append(escapeHtml(owaspAsvsReportUrl)).append("' target='_blank'>PDF OWASP ASVS Report</a></li>");
        msg.append(DOWNLOAD_LINK_HTML_PREFIX).append(escapeHtml(cweReportUrl)).append("' target='_blank'>PDF CWE/SANS Report</a></li>");
        msg.append(DOWNLOAD_LINK_HTML_PREFIX).append(escapeHtml(isoReportUrl)).append("' target='_blank'>PDF ISO 5055 Report</a></li>");
        msg.append(DOWNLOAD_LINK_HTML_PREFIX).append(escapeHtml(owaspTopReportUrl)).append("' target='_blank'>PDF OWASP TOP 10 Report</a></li>");
        msg.append("</ul>");
        msg.append("<p><em>Notice that you must be logged into SonarQube in order to download the report</em></p>");
        msg.append("<p>Thank you and best regards</p>");

        msg.append("</div>");
        msg.append("</body></html>");
        return msg.toString();
    }

    /**
     * The mail action's parameters. The project name, and the main branch when neither branch nor
     * pull request is given, come from the server.
     */
    public MailParams getMailParamsFromRequest(Request request) throws SonarQubeException {
        // resource, branch and pullRequest are null when the request lacks them.
        String resource = ParamUtils.getRequestParam(request, "resource", null);
        String branch = ParamUtils.getRequestParam(request, "branch", null);
        String pullRequest = ParamUtils.getRequestParam(request, "pullRequest", null);
        // A request with both a branch and a pull request is rejected before any server call.
        if (ParamUtils.hasValue(branch) && ParamUtils.hasValue(pullRequest)) {
            throw new IllegalArgumentException("Either branch or pull request can be provided, not both");
        }
        // Looks up the project through a web service client on the request's local connector, in
        // the user's locale, to get its name and branch.
        SonarQubeProject project = SonarQubeManagerFactory.createSonarQubeProjectManager(
                WsClientFactories.getLocal().newClient(request.localConnector()), SecurityWebService.getUserLocaleFromRequest(request))
                .getSonarQubeProjectWithBasicInfo(resource, branch, pullRequest);
        MailParams params = new MailParams();
        params.setResource(resource);
        params.setProjectName(project.getName());
        params.setPullRequest(pullRequest);
        // For a pull request the branch is cleared, so getMailReference and the links use the pull
        // request; otherwise the branch comes from the project lookup, not directly from the
        // request.
        params.setBranch(ParamUtils.hasValue(pullRequest) ? null : project.getBranchName());
        // Comma-separated recipient list, split later by getRecipients.
        params.setEmails(ParamUtils.getRequestParam(request, "emails", null));
        return params;
    }

    /**
     * The mail asked for through the web service: the dashboard link and the four PDF report links
     * of the resource, on its pull request or else its branch.
     */
    public String renderEmailBodyWithMailParams(MailParams params) {
        // reference is the shared '&pullRequest=...' or '&branch=...' suffix of the dashboard link
        // and all four report links.
        boolean isPullRequest = ParamUtils.hasValue(params.getPullRequest());
        String reference = isPullRequest ? URL_PULL_REQUEST_PARAM + encodeParam(params.getPullRequest())
                : URL_BRANCH_PARAM + encodeParam(params.getBranch());
        // getMailParamsFromRequest does not set the base URL, so it has to be put on params before
        // this call; removeEnd drops at most one trailing slash.
        String baseUrl = StringUtils.removeEnd(params.getBaseUrl(), "/");
        String reportQuery = "?resource=" + encodeParam(params.getResource()) + reference;
        StringWriter msg = new StringWriter();
        msg.append("<html lang=\"en\"><head>");
        msg.append("<meta http-equiv=\"content-type\" content=\""+ CONTENT_TYPE_TEXT_HTML_CHARSET_UTF_8 +"\" charset=\"UTF-8\"/>");
        msg.append("</head><body><div class=\"text-center plugin-section-body\">");
        msg.append("<p>Security Reports of <a href=\"").append(escapeHtml(baseUrl + "/dashboard?id=" + encodeParam(params.getResource()) + reference))
                .append("\">").append(escapeHtml(params.getProjectName())).append("</a> ").append(escapeHtml(getMailReference(params)))
                .append(" are ready to download:</p>");
        msg.append("<ul>");
        // Pairs of URL path segment and link label; the labels are fixed text and are appended
        // unescaped.
        String[][] reports = {{"asvs_pdf", "PDF OWASP ASVS Report"}, {"cwe_pdf", "PDF CWE/SANS Report"},
                {"iso_5055_pdf", "PDF ISO 5055 Report"}, {"owasp_pdf", "PDF OWASP TOP 10 Report"}};
        for (String[] report : reports) {
            msg.append(DOWNLOAD_LINK_HTML_PREFIX).append(escapeHtml(baseUrl + "/api/zalrolin/security/" + report[0] + reportQuery))
                    .append("' target='_blank'>").append(report[1]).append("</a></li>");
        }
        msg.append("</ul>");
        msg.append("<p><em>Notice that you must be logged into SonarQube in order to download the report</em></p>");
        msg.append("<p>Thank you and best regards</p>");
        msg.append("</div></body></html>");
        return msg.toString();
    }

    /**
     * Sends the mail to the request's recipients through send, with the plugin's class loader as
     * the context class loader so that JavaMail finds its handlers inside the web server.
     */
    public void sendEmailFromHandler(MailParams params, String messageBody) {
        // Saved so that the finally block puts the caller's class loader back even if send throws.
        ClassLoader oldContextCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(MailService.class.getClassLoader());
        try {
            // E.g. 'Security Reports of Demo on branch main'; send then prepends the configured
            // prefix.
            send(params.getEmails(), "Security Reports of " + params.getProjectName() + " " + getMailReference(params), messageBody);
        } finally {
            Thread.currentThread().setContextClassLoader(oldContextCL);
        }
    }

    /**
     * A pull request with a value takes precedence; otherwise the text names the branch.
     */
    private static String getMailReference(MailParams params) {
        return ParamUtils.hasValue(params.getPullRequest()) ? "on Pull Request " + params.getPullRequest() : "on branch " + params.getBranch();
    }

    /**
     * For a condition with message Coverage, value 45.0, comparator LT and threshold 80, the item
     * reads 'Coverage: 45.0 LT 80'.
     */
    private void appendQualityGateConditions(StringWriter msg, List<MailQualityGateCondition> conditions) {
        for (MailQualityGateCondition c : conditions) {
            if (!"OK".equals(c.getStatus())) {
                msg.append("<li>");
                msg.append(c.getMessage());
                msg.append(": ");
                msg.append(c.getValue());
                msg.append(" ");
                msg.append(c.getComparator());
                msg.append(" ");
                msg.append(c.getThreshold());
                msg.append("</li>");
            }
        }
    }

    /**
     * commons-lang escapeHtml leaves apostrophes as they are, but the download links use
     * single-quoted href attributes. Replacing them keeps a value such as "O'Neil" (becoming
     * "O&#39;Neil") from closing the attribute.
     */
    private static String escapeHtml(String value) {
        return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
    }

    /**
     * The JVM must support UTF-8, so the catch only satisfies the checked exception. URLEncoder
     * turns a space into '+' and '/' into '%2F'.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String getProjectDate(PostProjectAnalysisTask.ProjectAnalysis projectAnalysis) {
        Optional<Analysis> analysisOptional = projectAnalysis.getAnalysis();
        return analysisOptional.isPresent() ? analysisOptional.get().getDate().toString() : "";
    }

    /**
     * Same rule as the branch in MailNotificationPostTask: an absent or unnamed branch gives an
     * empty string.
     */
    private static String getProjectBranch(PostProjectAnalysisTask.ProjectAnalysis projectAnalysis) {
        Optional<Branch> branchOptional = projectAnalysis.getBranch();
        return branchOptional.isPresent() ? branchOptional.get().getName().orElse("") : "";
    }
}
