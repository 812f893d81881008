package com.zalrolin.sonar.plugins.security.model;

import org.sonar.api.config.Configuration;
import org.sonar.api.config.EmailSettings;

/**
 * The server's email settings (General > Email) read from the configuration a web service is given,
 * for MailService. Only the SMTP settings are read; the server base URL comes with the request.
 */
public class ZalrolinEmailSettings extends EmailSettings {

  public ZalrolinEmailSettings(Configuration configuration) {
    super(configuration, null);
  }
}
