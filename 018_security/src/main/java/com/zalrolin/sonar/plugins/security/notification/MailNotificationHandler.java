/*
 * Handles a SonarQube web service request that builds and sends an HTML email, but only when the
 * plugin's license check passes. handle reads mail parameters from the request through
 * MailService, sets their base URL from the server, renders the body, sends it and writes a
 * success message. An invalid license or any thrown exception produces an error response instead.
 * Configuration and server are kept from construction, while new settings and a new MailService
 * are built on each call.
 */
package com.zalrolin.sonar.plugins.security.notification;

import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.model.ZalrolinEmailSettings;
import com.zalrolin.sonar.plugins.security.model.SuccessResponse;
import com.zalrolin.sonar.plugins.security.model.error.ErrorResponseMessage;
import com.zalrolin.sonar.plugins.security.util.SecurityPluginUtils;

import org.sonar.api.config.Configuration;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class MailNotificationHandler implements RequestHandler {
  private static final Logger LOGGER = Loggers.get(MailNotificationHandler.class);

  private final Configuration configuration;
  private final Server server;

  /**
   * Message text placed in the success response after the mail is sent.
   */
  protected static final String MAIL_SENT_SUCCESS_RESPONSE = "Mail sent";

  /**
   * Returned for every caught exception; the exception's own message goes only to the logs.
   */
  public static final String GENERIC_GENERATE_MAIL_ERROR_MESSAGE = "Error generating mail";
  public static final String INVALID_LICENSE_ERROR_MESSAGE =
      "zalrolin Report License is not valid";

  public MailNotificationHandler(Configuration configuration, Server server) {
    this.configuration = configuration;
    this.server = server;
  }

  /**
   * Handles the request
   *
   * @param request Wrapper of the HTTP servlet request
   * @param response Wrapper of the HTTP servlet response
   */
  @Override
  @SuppressWarnings("deprecation")
  public void handle(Request request, Response response) throws Exception {

    try {
      LOGGER.debug("Checking zalrolin SonarQube Security Plugin license...");
      // The license is checked before any request parameter is read, so a failed check skips
      // building the mail entirely.
      if (SecurityPlugin.getLicenseChecker().isValidLicense()) {
        ZalrolinEmailSettings zalrolinEmailSettings =
            new ZalrolinEmailSettings(this.configuration);
        MailService mailService = new MailService(zalrolinEmailSettings);
        MailParams params = mailService.getMailParamsFromRequest(request);

        // base url from the server public root url
        params.setBaseUrl(this.server.getPublicRootUrl());
        String resource = params.getResource();
        LOGGER.debug("License is valid, trying to generate email for ( {} )", resource);
        // Rendering must come before sending, because the send call takes the rendered HTML body.
        String htmlEmailReplyBody = mailService.renderEmailBodyWithMailParams(params);
        mailService.sendEmailFromHandler(params, htmlEmailReplyBody);
        LOGGER.debug("Mail Sent successfully!");
        SuccessResponse successResponse = new SuccessResponse();
        successResponse.setMessage(MAIL_SENT_SUCCESS_RESPONSE);
        SecurityPluginUtils.setSuccessResponse(response, successResponse);
      } else {
        LOGGER.debug("The license to Security Plugin is not valid!");
        ErrorResponseMessage responseMessage = new ErrorResponseMessage();
        responseMessage.setMsg(INVALID_LICENSE_ERROR_MESSAGE);
        SecurityPluginUtils.setErrorResponse(response, responseMessage);
      }
    } catch (Exception e) {
      // The stack trace is logged only at debug level; the error level records just the message.
      LOGGER.debug("An error occurred trying to generate email", e);
      LOGGER.error("An error occurred trying to generate email, Reason -> {}", e.getMessage());
      ErrorResponseMessage errorResponseMessage = new ErrorResponseMessage();
      errorResponseMessage.setMsg(GENERIC_GENERATE_MAIL_ERROR_MESSAGE);
      // Both failure paths use the same error response writer and differ only in the message text.
      SecurityPluginUtils.setErrorResponse(response, errorResponseMessage);
    }
  }
}
