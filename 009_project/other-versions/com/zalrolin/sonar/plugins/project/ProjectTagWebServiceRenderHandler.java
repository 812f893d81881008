/*
 * Serves the HTML page for the render action by reading the caller's locale and the server's
 * context path, checking the plugin license, and rendering one of two Velocity templates loaded
 * from the classpath. A valid license selects the configuration page, whose context also carries
 * the Integer class. Otherwise the invalid-license page gets only the messages bundle and base
 * URL. The result is written to the response as UTF-8 bytes. Each render builds and initializes
 * its own Velocity engine, so requests share no template state.
 */
package com.zalrolin.sonar.plugins.project;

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
     * Server configuration, used only to derive the base URL handed to the templates.
     */
    private Configuration settings;

    public ProjectTagWebServiceRenderHandler(Configuration configuration) {
        super();
        this.settings = configuration;
    }

    @Override
    public void handle(Request request, Response response) {
        LOG.debug("Requesting project tag configuration page...");
        String renderedHtml = "";
        
            
        Locale userLocale = ProjectTagPluginUtils.getUserLocaleFromRequest(request);
        // Context path with all trailing slashes removed, e.g. sonar.web.context /sonar/ gives
        // /sonar; empty when the key is not set.
        String baseUrl = ProjectTagPluginUtils.getPublicRootUrl(settings);
        // Reads the static checker that ProjectTagPlugin.define creates.
        if(ProjectTagPlugin.getLicenseChecker().isValidLicense())
        {
            LOG.debug("Se muestra plantilla");
            // Render configuration page
            renderedHtml = renderReportTemplate("/static/templates/autoModeConfigurationPage.vm", baseUrl, userLocale);
        }
        else
        {
            renderedHtml= renderSimpleTemplate("/static/templates/invalidLicense.vm", baseUrl,userLocale);
        }
            
        

        // Try-with-resources closes the response stream even when writing fails; an IOException is
        // logged at debug level and not rethrown.
        try (OutputStream output = response.stream().output()) {
            output.write(renderedHtml.getBytes(ENCODING_UTF8));
        } catch (IOException e) {
            LOG.debug("Couldn't read the html: ", e);
        }

        LOG.debug("Project Tag configuration rendered");
    }

    private String renderSimpleTemplate(String templateName, String baseUrl, Locale userLocale) {

        VelocityEngine ve = new VelocityEngine();
        // Selects the classpath loader so names such as /static/templates/invalidLicense.vm
        // resolve as classpath resources.
        ve.setProperty("resource.loader", "classpath");
        ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        ve.init();

        Template template = ve.getTemplate(templateName, ENCODING_UTF8);

        VelocityContext vc = new VelocityContext();
        template.setEncoding(ENCODING_UTF8);

        // Remplazar valores en la plantilla
        
        vc.put("messages", getResourceBundle(userLocale));
        vc.put("baseUrl", baseUrl);

        StringWriter sw = new StringWriter();
        // Merging resolves the template's references against the context into the writer, so the
        // returned string is the whole page.
        template.merge(vc, sw);

        return sw.toString();
    }

    private String renderReportTemplate(String templateName, String baseUrl, Locale userLocale) {
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loader", "classpath");
        ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        ve.init();

        Template template = ve.getTemplate(templateName, ENCODING_UTF8);

        VelocityContext vc = new VelocityContext();
        template.setEncoding(ENCODING_UTF8);

     
        vc.put("messages", getResourceBundle(userLocale));

        vc.put("baseUrl", baseUrl);

        // Puts the Integer class itself into the context under the name Integer, the one entry
        // renderSimpleTemplate does not add.
        vc.put("Integer", java.lang.Integer.class);
   

        StringWriter sw = new StringWriter();
        template.merge(vc, sw);

        return sw.toString();
    }

    /**
     * Falls back by ResourceBundle rules: for locale fr it tries zalrolinProjectTag_fr, then the
     * default locale, then the base bundle. If none exists it throws MissingResourceException.
     */
    private ResourceBundle getResourceBundle(Locale locale) {
        return ResourceBundle.getBundle("org.sonar.l10n.zalrolinProjectTag", locale);
    }

   
}
