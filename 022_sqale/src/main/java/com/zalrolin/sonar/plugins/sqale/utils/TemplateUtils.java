package com.zalrolin.sonar.plugins.sqale.utils;

import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.sonar.plugins.sqale.QualityModelPlugin;

import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.sonar.api.server.ws.Request;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * The type Template utils.
 */
public final class TemplateUtils {
    private static final Logger LOG = Loggers.get(TemplateUtils.class);

    private TemplateUtils() {
    }

    /**
     * Init template template.
     *
     * @param templatePath the template path
     * @return the template
     */
    public static Template initTemplate(String templatePath) {
        // A new engine is built on each call. The classpath loader resolves templatePath against
        // the classpath, and the template is read as UTF-8.
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loaders", "classpath");
        ve.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        ve.init();
        Template template = ve.getTemplate(templatePath, "UTF-8");
        template.setEncoding("UTF-8");
        return template;
    }

    /**
     * Init velocity context velocity context.
     *
     * @param locale  the locale
     * @param baseUrl the base url
     * @return the velocity context
     */
    public static VelocityContext initVelocityContext(Locale locale, String baseUrl) {
        VelocityContext ctx = new VelocityContext();
        // No fallback to the JVM default locale, which is left unchanged: a missing translation
        // resolves to the base (English) bundle.
        //We retrieve the correspondent bundles given the supplied locale
        ctx.put("i18n", ResourceBundle.getBundle("org.sonar.l10n.zalrolinSqale", locale,
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT)));
        ctx.put("baseUrl", baseUrl);
        ctx.put("banner", ZalrolinLicenseTemplate.getHtmlBanner(QualityModelPlugin.getLicenseChecker(), "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID", locale));
        ctx.put("expirationDate", LicenseUtils.getLicenseExpirationDate(locale));
        return ctx;
    }

    /**
     * Render simple template string.
     *
     * @param name    the name
     * @param baseUrl the base url
     * @param locale  the locale
     * @return the string
     */
    public static String renderSimpleTemplate(String name, String baseUrl, Locale locale) {
        Template template = initTemplate(name);
        VelocityContext ctx = initVelocityContext(locale, baseUrl);
        StringWriter writer = new StringWriter();
        template.merge(ctx, writer);
        return writer.toString();
    }

    /**
     * Gets user locale from request.
     *
     * @param request the request
     * @return the user locale from request
     */
    public static Locale getUserLocaleFromRequest(Request request) {
        // Without a usable header, the JVM default locale is returned.
        Locale defaultLocale = Locale.getDefault();
        Optional<String> acceptLanguage = request.header("Accept-Language");
        if (acceptLanguage.isPresent()) {
            LOG.debug("Accept-Language header: " + acceptLanguage);
            try {
                // parse orders ranges by descending weight, so the first one is the most preferred.
                List<Locale.LanguageRange> ranges = Locale.LanguageRange.parse(acceptLanguage.get());
                if (!ranges.isEmpty()) {
                    Locale.LanguageRange range = ranges.get(0);
                    LOG.debug("Locale Language Range: " + range.getRange());
                    // Keeps only the language subtag, e.g. "es-ES" gives "es" with no country. A
                    // "*" range is shorter than two characters and keeps the default locale.
                    if (range.getRange().length() >= 2) {
                        defaultLocale = new Locale(range.getRange().split("-")[0]);
                    }
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                LOG.debug("Unusable Accept-Language header, using default locale");
            }
        }
        LOG.debug("User locale language:  " + defaultLocale.getLanguage());
        LOG.debug("User locale country:  " + defaultLocale.getCountry());
        LOG.debug("User display language: " + defaultLocale.getDisplayLanguage());
        return defaultLocale;
    }
}
