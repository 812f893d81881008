/*
 * Renders Velocity templates loaded from the classpath into UTF-8 strings. Every render starts
 * from the same base context, the license banner plus the localized message bundle under 'i18n';
 * the error page adds its message to it. Each getTemplate call builds and initializes a fresh
 * engine, so no engine state is shared between calls.
 */
package com.zalrolin.sonar.plugins.controlcenter.utils;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.controlcenter.ControlCenterPlugin;
import com.zalrolin.sonar.plugins.controlcenter.ControlCenterProperties;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TemplateUtils {

	private TemplateUtils() {
	}

	/**
	 * Renders a template that needs only the base context, such as the invalid-license page.
	 */
	public static String renderSimpleTemplate(String templatePath, Locale userLocale) {
		VelocityContext context = new VelocityContext(getRequiredParams(userLocale));
		Template template = getTemplate(templatePath);
		StringWriter sw = new StringWriter();
		template.merge(context, sw);
		return sw.toString();
	}

	public static Map<String, Object> getRequiredParams(Locale userLocale) {
		Map<String, Object> requiredParams = new HashMap<>();
		// No fallback to the JVM default locale: unsupported user locales get the base (English)
		// texts, and the JVM-wide default locale is left unchanged.
		ResourceBundle bundle = ResourceBundle.getBundle("org.sonar.l10n.zalrolinControlCenter", userLocale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
		// The banner is built anew from the plugin's license checker on each call.
		requiredParams.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(ControlCenterPlugin.getLicenseChecker(), ControlCenterProperties.PAYPAL_BUTTON_URL, userLocale));
		requiredParams.put("i18n", bundle);
		return requiredParams;
	}

	public static String renderErrorTemplate(String templatePath, String errorMessage, Locale userLocale) {
		VelocityContext context = new VelocityContext(getRequiredParams(userLocale));
		Template template = getTemplate(templatePath);
		// The message is added on top of the base entries and is available to the template as
		// 'errorMessage'.
		context.put("errorMessage", errorMessage);
		StringWriter sw = new StringWriter();
		template.merge(context, sw);
		return sw.toString();
	}

	public static Template getTemplate(String templatePath) {
		Template mainTemplate = getVelocityEngine().getTemplate(templatePath, "UTF-8");
		mainTemplate.setEncoding("UTF-8");
		return mainTemplate;
	}

	private static VelocityEngine getVelocityEngine() {
		VelocityEngine ve = new VelocityEngine();
		// Templates are looked up by classpath path, such as '/static/templates/error-page.vm'.
		ve.setProperty("resource.loaders", "classpath");
		ve.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		ve.init();
		return ve;
	}
}
