/*
 * Renders classpath Velocity templates as UTF-8 into strings. The context always gets a localized
 * message bundle, and then either a license banner with the base URL or an error message. Every
 * render builds a fresh engine through getTemplate, so no engine state is shared between calls.
 */
package com.zalrolin.sonar.plugins.rating.utils;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;

import java.io.StringWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TemplateUtils {

  public static final String UTF_8 = "UTF-8";

  private TemplateUtils() {
  }

  public static String renderSimpleTemplate(String templateName, String baseUrl, Locale locale) {
    VelocityContext context = new VelocityContext();
    Template template = getTemplate(templateName);

    // No fallback to the JVM default locale, which is left unchanged: when locale has no bundle,
    // getBundle uses the base (English) bundle, not the host locale.
    ResourceBundle messages = ResourceBundle
      .getBundle(ParamUtils.L10N_PREFIX + "zalrolinRatingReport",
        locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));

    // The banner is built from the static license checker, which stays null until
    // initLicenseChecker has run.
    context.put(ParamUtils.BANNER_PARAM, ZalrolinLicenseTemplate
      .getHtmlBanner(RatingReportUtils.getLicenseChecker(),
        "https://store.vendor.example?pluginKey=sonarqube-rating-report&platform=sonarqube",
        locale));
    context.put(ParamUtils.MESSAGES_PARAM, messages);
    context.put(ParamUtils.BASE_URL_PARAM, baseUrl);

    StringWriter writer = new StringWriter();
    template.merge(context, writer);
    return writer.toString();
  }

  public static String renderErrorTemplate(String templateName, String errorMessage,
    Locale locale) {
    VelocityContext context = new VelocityContext();
    Template errorTemplate = getTemplate(templateName);

    // Uses the same bundle lookup as the simple template; if no bundle exists at all, getBundle
    // throws MissingResourceException.
    ResourceBundle messages = ResourceBundle
      .getBundle(ParamUtils.L10N_PREFIX + "zalrolinRatingReport",
        locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));

    context.put(ParamUtils.MESSAGES_PARAM, messages);
    // Error pages get only the messages and the error text, with no banner or base URL.
    context.put(ParamUtils.ERROR_MESSAGE_PARAM, errorMessage);

    StringWriter writer = new StringWriter();
    errorTemplate.merge(context, writer);
    return writer.toString();
  }

  public static Template getTemplate(String templateName) {
    // Each call creates and initializes a new engine, so loaded templates are not cached across
    // calls.
    Template template = getVelocityEngine().getTemplate(templateName, UTF_8);
    template.setEncoding(UTF_8);
    return template;
  }

  private static VelocityEngine getVelocityEngine() {
    VelocityEngine engine = new VelocityEngine();
    // Limits resource lookup to the classpath loader, so template names are resolved as classpath
    // resource paths.
    engine.setProperty("resource.loader", "classpath");
    engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
    engine.init();

    return engine;
  }
}
