/*
 * Serves an HTML page from a SonarQube web service request. Each request reads the user's locale
 * and the server's public root URL, then asks the plugin's license checker which classpath
 * Velocity template to render. The result is written to the response as UTF-8. Each render call
 * builds its own Velocity engine and fills a context with localized messages, the base URL and a
 * license banner. The only state kept is the configuration used for the root URL.
 */
package com.zalrolin.sonar.plugins.project;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.project.utils.ProjectTagPluginUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class ProjectTagWebServiceRenderHandler implements RequestHandler {
  private static final Logger LOG = Loggers.get(ProjectTagWebServiceRenderHandler.class);

  public static final String ENCODING_UTF8 = "UTF-8";
  /**
   * Set at construction and read on each request to get the public root URL for links in the
   * templates.
   */
  private Configuration settings;
 
  public ProjectTagWebServiceRenderHandler(Configuration settings) {
    this.settings = settings;
  }

  @Override
  public void handle(Request request, Response response) {
        
    LOG.debug("Requesting project tag configuration page...");
     
    String gitLabReportPageAsString =  "";
    
    Locale locale = ProjectTagPluginUtils.getUserLocaleFromRequest(request);
    String baseUrl = ProjectTagPluginUtils.getPublicRootUrl(settings);
        
    // A valid license renders the configuration page; otherwise an invalid-license page is
    // rendered with the same locale and base URL.
    if (ProjectTagPlugin.getLicenseChecker().isValidLicense()) {
      LOG.debug("Se muestra plantilla");
      gitLabReportPageAsString = renderReportTemplate("/static/templates/autoModeConfigurationPage.vm", baseUrl, locale);
    } else {
      gitLabReportPageAsString = renderSimpleTemplate("/static/templates/invalidLicense.vm", baseUrl, locale);
    }
      
    
    // Try-with-resources closes the response stream after the write; an IOException is logged at
    // debug level and not rethrown.
    try(OutputStream output = response.stream().output()) {      
      output.write(gitLabReportPageAsString.getBytes(ENCODING_UTF8));
    } catch (IOException e) {
      LOG.debug("Couldn't read the html: ", e);
    }

    LOG.debug("Project Tag configuration rendered");
  }

  private String renderSimpleTemplate(String templateLocation, String baseUrl, Locale locale) {

    VelocityEngine ve = new VelocityEngine();
    // Templates load through the classpath resource loader, so templateLocation is a resource path
    // on the plugin's classpath, not a file-system path.
    ve.setProperty("resource.loader", "classpath");
    ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
    ve.init();
        
    Template t = ve.getTemplate(templateLocation, ENCODING_UTF8);
        
    VelocityContext context = new VelocityContext();
    t.setEncoding(ENCODING_UTF8);
    context.put("messages", getResourceBundle(locale));
    context.put("baseUrl", baseUrl);

    // The banner HTML is built from the shared license checker and the store button URL, in the
    // user's locale.
    context.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(ProjectTagPlugin.getLicenseChecker(), ProjectTagProperties.PAYPAL_BUTTON_URL, locale));

    StringWriter writer = new StringWriter();

    t.merge(context, writer);

    return writer.toString();
  }
    
  private String renderReportTemplate(String templateLocation, String baseUrl, Locale locale) {

    VelocityEngine ve = new VelocityEngine();
        
    ve.setProperty("resource.loader", "classpath");
    ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
    ve.init();
        
    Template t = ve.getTemplate(templateLocation, ENCODING_UTF8);
        
    VelocityContext context = new VelocityContext();
    t.setEncoding(ENCODING_UTF8);
    context.put("messages", getResourceBundle(locale));
    context.put("baseUrl", baseUrl);
    // Only the report template gets the Integer class itself, so the template can call its static
    // methods.
    context.put("Integer", Integer.class);
    context.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(ProjectTagPlugin.getLicenseChecker(), ProjectTagProperties.PAYPAL_BUTTON_URL, locale));

    StringWriter writer = new StringWriter();

    t.merge(context, writer);

    return writer.toString();
  }

  /**
   * Loads the plugin's message bundle for the locale; if no matching bundle exists,
   * ResourceBundle.getBundle throws MissingResourceException.
   */
  private ResourceBundle getResourceBundle(Locale locale) {
    return ResourceBundle.getBundle("org.sonar.l10n.zalrolinProjectTag", locale);
  }
}
