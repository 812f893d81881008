/*
 * Renders Velocity templates loaded from the classpath into strings, or prepares a context that
 * callers merge themselves. Each public entry point builds a fresh VelocityContext, loads the
 * message bundle named by ParamUtils.L10N_PREFIX plus "zalrolinSecurity" for the given locale, and
 * stores values under ParamUtils key names that the templates read; two of them also add the
 * license banner. Every template lookup creates and initializes a new engine, so no engine state
 * is shared between calls.
 */
package com.zalrolin.sonar.plugins.security.util;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.security.SecurityPlugin;

import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class TemplateUtils {

	public static final String UTF_8 = "UTF-8";

	private TemplateUtils() {
	}

	/**
	 * Returns the merged text; template is a classpath resource name, and baseUrl is handed to the
	 * template unchanged.
	 */
	public static String renderSimpleTemplate(String template, String baseUrl, Locale locale) {
		VelocityContext context = new VelocityContext();
		Template velocityTemplate = getTemplate(template);
		// Changes the JVM-wide default locale before the bundle lookup; ResourceBundle falls back
		// to the default locale's bundle when none matches the requested one, so an unmatched
		// locale resolves toward English rather than the host's own default.
		Locale.setDefault(Locale.ENGLISH);
		ResourceBundle i18n = ResourceBundle.getBundle(ParamUtils.L10N_PREFIX + "zalrolinSecurity", locale);
		String banner = ZalrolinLicenseTemplate.getHtmlBanner(
				SecurityPlugin.getLicenseChecker(),
				"https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=BUTTON_ID_PLACEHOLDER",
				locale);
		context.put(ParamUtils.BANNER_PARAM, banner);
		context.put(ParamUtils.I18N_PARAM, i18n);
		context.put(ParamUtils.BASE_URL_PARAM, baseUrl);
		StringWriter writer = new StringWriter();
		velocityTemplate.merge(context, writer);

		return writer.toString();
	}

	public static String renderErrorTemplate(String template, String errorMessage, Locale locale) {
		VelocityContext context = new VelocityContext();
		Template velocityTemplate = getTemplate(template);
		Locale.setDefault(Locale.ENGLISH);
		ResourceBundle i18n = ResourceBundle.getBundle(ParamUtils.L10N_PREFIX + "zalrolinSecurity", locale);
		context.put(ParamUtils.I18N_PARAM, i18n);
		context.put(ParamUtils.ERROR_MESSAGE_PARAM, errorMessage);
		StringWriter writer = new StringWriter();
		velocityTemplate.merge(context, writer);

		return writer.toString();
	}

	/**
	 * Unlike the render methods it loads no template and returns the context itself; templates get
	 * the measure keys both as a key set and, with their values, through the map.
	 */
	public static VelocityContext getInitialParams(Map<String, String> measures, String resource, String baseUrl, Locale locale) {
		VelocityContext context = new VelocityContext();
		Locale.setDefault(Locale.ENGLISH);
		ResourceBundle i18n = ResourceBundle.getBundle(ParamUtils.L10N_PREFIX + "zalrolinSecurity", locale);
		context.put(ParamUtils.I18N_PARAM, i18n);
		context.put(ParamUtils.RESOURCE_PARAM_KEY, resource);
		context.put(ParamUtils.MEASURE_KEYS_PARAM, measures.keySet());
		context.put(ParamUtils.MEASURE_MAP_PARAM, measures);
		context.put(ParamUtils.BASE_URL_PARAM, baseUrl);
		String banner = ZalrolinLicenseTemplate.getHtmlBanner(
				SecurityPlugin.getLicenseChecker(),
				"https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=BUTTON_ID_PLACEHOLDER",
				locale);
		context.put(ParamUtils.BANNER_PARAM, banner);
		context.put(ParamUtils.INTEGER_PARAM, Integer.class);

		return context;
	}

	public static Template getTemplate(String template) {
		Template result = getVelocityEngine().getTemplate(template, UTF_8);
		result.setEncoding(UTF_8);

		return result;
	}

	/**
	 * Only the classpath loader is configured, so template names resolve as classpath resource
	 * paths.
	 */
	private static VelocityEngine getVelocityEngine() {
		VelocityEngine velocityEngine = new VelocityEngine();
		velocityEngine.setProperty("resource.loaders", "classpath");
		velocityEngine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
		velocityEngine.init();

		return velocityEngine;
	}
}
