/*
 * Serves a web-service request that emails a report about a resource. It checks the license and
 * builds email settings from the server configuration. It then reads mail parameters from the
 * request and sets their base URL to the server's public root URL. Finally it renders the body,
 * sends it and writes a success response. An invalid license, or any exception thrown along the
 * way, is written to the response as an error instead of propagating to the caller.
 */
package com.zalrolin.sonar.plugins.report.notification;

import com.zalrolin.sonar.plugins.report.ReportPlugin;
import com.zalrolin.sonar.plugins.report.model.ZalrolinEmailSettings;
import com.zalrolin.sonar.plugins.report.model.SuccessResponse;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import org.sonar.api.config.Configuration;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class MailNotificationHandler implements RequestHandler {

    private static final Logger LOGGER = Loggers.get(MailNotificationHandler.class);
    /**
     * Read on every request to build fresh email settings and passed again to body rendering, so
     * configuration changes apply to the next call and no mail state is kept between requests.
     */
    private final Configuration configuration;
    private final Server server;

    /**
     * Text placed in the success response once sending returns without throwing.
     */
    protected static final String MAIL_SENT_SUCCESS_RESPONSE_MESSAGE = "Mail sent";


    public MailNotificationHandler(final org.sonar.api.config.Configuration config, Server server) {
        this.configuration = config;
        this.server = server;
    }

    @Override
    public void handle(org.sonar.api.server.ws.Request req, Response response) throws Exception {

        try {

            // If license is valid
            LOGGER.debug("Checking zalrolin SonarQube Report Plugin license...");
            // The license is checked before the request is parsed, so an unlicensed call never
            // creates a MailService or reads mail parameters.
            if (ReportPlugin.getLicenseChecker().isValidLicense()) {

                // Init email service
                ZalrolinEmailSettings zalrolinEmailSettings = new ZalrolinEmailSettings(configuration);
                MailService mailService = new MailService(zalrolinEmailSettings);

                // Get mail params
                MailParams mailParams = mailService.getMailParamsFromRequest(req);
                // Overwrites any base URL set while parsing the request, so links in the rendered
                // body point at this server's public root.
                mailParams.setBaseUrl(server.getPublicRootUrl()); // Set base URL
                String resourceKey = mailParams.getResource();

                LOGGER.debug("License is valid, trying to generate email for ( {} )", resourceKey);

                // Send email
                String mailBody = mailService.renderEmailBodyWithMailParams(mailParams, configuration);
                mailService.sendEmailFromHandler(mailParams, mailBody);

                // Generate Success response
                LOGGER.debug("Mail Sent successfully!");
                SuccessResponse successResponse = new SuccessResponse();
                successResponse.setMessage(MAIL_SENT_SUCCESS_RESPONSE_MESSAGE);
                ReportUtils.setSuccessResponse(response, successResponse);

            } else {
                LOGGER.debug("The license to Report Plugin is not valid!");
                // The license checker is queried a second time here to append its current status
                // to the error detail.
                ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse("ERROR", "zalrolin Report License is not valid", "Error generating mail", "zalrolin Report License is not valid: " + ReportPlugin.getLicenseChecker().getLicenseStatus()));
            }

        } catch (Exception e) {
            // The catch covers parsing, rendering and sending failures; the stack trace is logged
            // only at debug level, while the error log and the response carry just the exception
            // message.
            LOGGER.debug("An error occurred trying to generate email", e);
            LOGGER.error("An error occurred trying to generate email, Reason -> {}", e.getMessage());
            ReportUtils.setErrorResponse(response, ReportUtils.getErrorResponse("ERROR", "Error generating mail", "Error generating mail", e.getMessage()));
        }
    }
}
