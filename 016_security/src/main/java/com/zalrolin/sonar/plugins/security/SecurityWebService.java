/*
 * Registers a SonarQube web service controller at api/zalrolin/security with three actions,
 * described as two HTML report pages and one PDF report. Each action gets its own handler, built
 * from the configuration and server passed to the constructor. Every action takes a required
 * resource key and an optional branch. The static helper turns a request's Accept-Language header
 * into a language-only Locale.
 */
package com.zalrolin.sonar.plugins.security;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.sonar.api.config.Configuration;
import org.sonar.api.platform.Server;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class SecurityWebService implements WebService {

  private static final Logger LOG = Loggers.get(SecurityWebService.class);

  /**
   * Not read here; only passed on to each action handler when the actions are defined.
   */
  private org.sonar.api.config.Configuration settings;
  private Server server;

  public SecurityWebService(Configuration settings, Server server) {
    this.settings = settings;
    this.server = server;
  }

  @Override
  public void define(Context context) {
    // Action keys are appended to this path, for example "api/zalrolin/security/owasp_pdf".
    NewController controller = context.createController("api/zalrolin/security");
    controller.setDescription("Security Assessment Web Service");
    controller.setSince("6.7");

    defineResourcesAction(controller);

    controller.done();
  }

  private void defineResourcesAction(NewController controller) {

    String paramBranch = "branch";
    String paramBranchDescription = "The Project Branch to retrieve information from";

    NewAction action = controller.createAction("owasp_report")
        .setDescription("Security Assessment OWASP Report HTML Page")
        .setSince("7.9")
        .setHandler(new OwaspPageActionHandler(settings, server));
    // Every action declares the same two parameters: resource is mandatory and branch may be left
    // out.
    action.createParam("resource").setDescription("Resource key").setRequired(true);
    action.createParam(paramBranch).setDescription(paramBranchDescription).setRequired(false);

    action = controller.createAction("owasp_pdf")
        .setDescription("Security Assessment OWASP PDF Report")
        .setSince("7.9")
        .setHandler(new OwaspPdfActionHandler(settings, server));
    action.createParam("resource").setDescription("Resource key").setRequired(true);
    action.createParam(paramBranch).setDescription(paramBranchDescription).setRequired(false);

    action = controller.createAction("cwe_report")
        .setDescription("Security Assessment CWE Report HTML Page")
        .setSince("7.9")
        .setHandler(new CwePageActionHandler(settings, server));
    action.createParam("resource").setDescription("Resource key").setRequired(true);
    action.createParam(paramBranch).setDescription(paramBranchDescription).setRequired(false);

  }

  /**
   * Starts from the JVM default locale and replaces it only when the header yields a usable first
   * range. Locale.LanguageRange.parse sorts ranges by descending weight and lowercases them. For
   * "fr-CH, fr;q=0.9, en;q=0.8" the first range is "fr-ch", splitting on "-" gives "fr", and the
   * result has language fr and no country. A malformed header makes parse throw
   * IllegalArgumentException, which is not caught here.
   */
  public static Locale getUserLocaleFromRequest(Request request) {
    Locale locale = Locale.getDefault();
    Optional<String> acceptedLanguages = request.header("Accept-Language");

    if (acceptedLanguages.isPresent()) {
      LOG.debug("Accept-Language header: " + acceptedLanguages);
      List<Locale.LanguageRange> languageRanges = Locale.LanguageRange.parse(acceptedLanguages.get());
      if (!languageRanges.isEmpty()) {
        Locale.LanguageRange languageRange = languageRanges.get(0);
        LOG.debug("Locale Language Range: " + languageRange.getRange());
        // Wildcard ranges such as "*" carry no language code
        if (languageRange.getRange().length() >= 2) {
          // Only the primary language subtag is kept, so the country logged below is empty on this
          // path.
          locale = new Locale(languageRange.getRange().split("-")[0]);
        }
      }
    }

    LOG.debug("User locale language:  " + locale.getLanguage());
    LOG.debug("User locale country:  " + locale.getCountry());
    LOG.debug("User display language: " + locale.getDisplayLanguage());

    return locale;
  }

}
