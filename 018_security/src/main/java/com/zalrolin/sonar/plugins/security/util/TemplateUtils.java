/*
 * Renders Velocity templates from the classpath into HTML strings and builds the Velocity contexts
 * that report pages use. Each render method and getInitialParams loads the localized message
 * bundle with an English fallback and puts it under "i18n"; the page contexts also carry a license
 * banner. generateVelocityContext layers the report's branch or pull-request data on top of the
 * context from getInitialParams, so templates can read both the base keys and the choice-specific
 * ones. getTemplate builds and initializes a fresh engine on each call, so no engine state is
 * shared between renders.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.security.SecurityPlugin;
import com.zalrolin.sonar.plugins.security.model.ReportParams;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeManagerFactory;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.sonarqube.ws.client.WsClient;

public class TemplateUtils {

  /**
   * Encoding name used both to read the template file and to set the loaded template's encoding.
   */
  public static final String UTF_8 = "UTF-8";

  /**
   * When no bundle matches the requested locale, the lookup takes the base (English) bundle rather
   * than the JVM default locale's.
   */
  public static final ResourceBundle.Control ENGLISH_FALLBACK = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

  private TemplateUtils() {

  }

  /**
   * Merges the template with only the banner, the messages and baseUrl; no measures or project
   * data are present, so the template must not rely on those keys.
   */
  public static String renderSimpleTemplate(String template, String baseUrl, Locale userLocale) {

    VelocityContext context = new VelocityContext();
    Template t = getTemplate(template);
    ResourceBundle resourceBundleI18n = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity", userLocale, ENGLISH_FALLBACK);
    context.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(
        SecurityPlugin.getLicenseChecker(),
        "https://store.vendor.example?pluginKey=security-plugin&platform=sonarqube", userLocale));
    context.put("i18n", resourceBundleI18n);
    context.put("baseUrl", baseUrl);
    StringWriter out = new StringWriter();
    t.merge(context, out);
    return out.toString();
  }

  /**
   * Error-page variant with no banner: only the messages and the given text under "errorMessage".
   */
  public static String renderErrorTemplate(String template, String errorMessage, Locale userLocale) {

    VelocityContext context = new VelocityContext();
    Template t = getTemplate(template);
    ResourceBundle resourceBundleI18n = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity", userLocale, ENGLISH_FALLBACK);

    context.put("i18n", resourceBundleI18n);

    context.put("errorMessage", errorMessage);

    StringWriter out = new StringWriter();
    t.merge(context, out);
    return out.toString();
  }

  /**
   * The measure map goes in twice, its key set under "measureKeys" for iteration and the map
   * itself for lookups; an empty map yields an empty key set. The Integer class object lets
   * templates call static Integer methods.
   */
  public static VelocityContext getInitialParams(Map<String, String> measureMap, String resource, String baseUrl,
      Locale userLocale) {

    VelocityContext context = new VelocityContext();
    ResourceBundle resourceBundleI18n = ResourceBundle.getBundle("org.sonar.l10n.zalrolinSecurity", userLocale, ENGLISH_FALLBACK);

    context.put("i18n", resourceBundleI18n);
    context.put("resource", resource);
    context.put("measureKeys", measureMap.keySet());
    context.put("measureMap", measureMap);
    context.put("baseUrl", baseUrl);
    context.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(
        SecurityPlugin.getLicenseChecker(),
        "https://store.vendor.example?pluginKey=security-plugin&platform=sonarqube", userLocale));

    // Add the Class objects
    context.put("Integer", Integer.class);

    return context;
  }

  public static Template getTemplate(String template) {
    // The engine reads the file as UTF-8, and setEncoding repeats that on the returned template.
    Template result = getVelocityEngine().getTemplate(template, UTF_8);
    result.setEncoding(UTF_8);
    return result;
  }

  /**
   * Registers only the classpath loader, so template names are classpath resource paths; init runs
   * after the properties so the engine starts with them.
   */
  private static VelocityEngine getVelocityEngine() {
    VelocityEngine velocityEngine = new VelocityEngine();
    velocityEngine.setProperty("resource.loaders", "classpath");
    velocityEngine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());

    velocityEngine.init();
    return velocityEngine;
  }

  public static VelocityContext generateVelocityContext(ReportParams reportParams, Map<String, String> measureMap)
      throws SonarQubeException {

    try {

      // Get info
      String branch = reportParams.getBranch();
      String pullRequest = reportParams.getPullRequest();
      SonarQubeProject currentSonarQubeProject = reportParams.getSonarQubeProject();
      Locale userLocale = reportParams.getUserLocale();

      String resource = reportParams.getResource();
      String baseUrl = reportParams.getBaseUrl();
      WsClient wsClient = reportParams.getWsClient();

      // *** Velocity Template ***
      VelocityContext vc = new VelocityContext(getInitialParams(measureMap, resource, baseUrl, userLocale));
      // When the pull-request parameter has a value, the branch parameter is not read at all.
      boolean isPullRequest = ParamUtils.hasValue(pullRequest);

      if (isPullRequest) {
        // Fetches the project's pull requests through the web client, a call that can throw
        // SonarQubeException.
        vc.put("pullRequests", SonarQubeManagerFactory
            .createSonarQubeProjectManager(wsClient, userLocale).getPullRequestFromProject(resource));
        vc.put("selectedPullRequest", pullRequest);

      } else {

        // No PullRequest - Branches
        String selectedBranch = ParamUtils.getSelectedBranch(branch, currentSonarQubeProject);
        // selectedBranch comes from the request's branch and the project, chosen by ParamUtils.
        vc.put("branches", currentSonarQubeProject.getSonarQubeBranchList());
        vc.put("selectedBranch", selectedBranch);
        vc.put("mainBranch", currentSonarQubeProject.getMainBranch());
      }

      vc.put("sonarQubeProject", currentSonarQubeProject);
      // Set on both paths so templates can tell whether the pullRequests keys or the branches keys
      // are present.
      vc.put("isPullRequest", Boolean.valueOf(isPullRequest));

      return vc;

    } catch (SonarQubeException e) {
      // Rewraps with the method name as message while keeping the original exception as cause.
      throw new SonarQubeException("ERROR: generateVelocityContext failed.", e);
    }
  }

}
