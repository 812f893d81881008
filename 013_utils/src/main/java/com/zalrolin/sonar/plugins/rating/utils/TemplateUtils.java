/*
 * Renders Velocity templates from the classpath into HTML strings. Each render builds a fresh
 * engine, loads the template as UTF-8, fills a context with the localized message bundle plus
 * either a banner and base URL or an error message, and merges it into a string.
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
	private TemplateUtils() {
		
	}
	
	/**
	 * Used both to read the template file and as the template's encoding.
	 */
	public static final String UTF_8 = "UTF-8";
	/**
	 * Exposes the context keys banner, messages and baseUrl to the template.
	 */
	public static String renderSimpleTemplate(String templatePath, String baseUrl, Locale locale) {
		VelocityContext context = new VelocityContext();
		Template template = getTemplate(templatePath);
		
	    // Makes English the fallback bundle when the requested locale has none
	    Locale.setDefault(Locale.ENGLISH);
	    
	    ResourceBundle bundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinRatingReport", locale);
	    context.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(RatingReportUtils.getLicenseChecker(), "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=PAYPAL_BUTTON_ID", locale));
	    context.put("messages", bundle);
	    context.put("baseUrl", baseUrl);

	    StringWriter writer = new StringWriter();
	    template.merge(context, writer);
	    return writer.toString();
	}
	
	/**
	 * Exposes only messages and errorMessage, so the template must not reference banner or
	 * baseUrl.
	 */
	public static String renderErrorTemplate(String templatePath, String errorMessage, Locale locale) {
		VelocityContext context = new VelocityContext();
		Template template = getTemplate(templatePath);
		
	    // Changes the JVM-wide default locale, which also affects unrelated code.
	    Locale.setDefault(Locale.ENGLISH);
	    
	    ResourceBundle bundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinRatingReport", locale);
	    context.put("messages", bundle);
	    context.put("errorMessage", errorMessage);

	    StringWriter writer = new StringWriter();
	    template.merge(context, writer);
	    return writer.toString();
	}

	/**
	 * A new engine is created per call, so no engine state is shared between renders.
	 */
	public static Template getTemplate(String path) {
		Template t = getVelocityEngine().getTemplate(path, UTF_8);
		t.setEncoding(UTF_8);
		return t;
	}

	private static VelocityEngine getVelocityEngine() {
		VelocityEngine e = new VelocityEngine();
		// Resolves template paths against classpath roots rather than the filesystem.
		e.setProperty("resource.loader", "classpath");
		e.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
		// The engine must be initialised before any template is requested.
		e.init();
		return e;
	}

}
