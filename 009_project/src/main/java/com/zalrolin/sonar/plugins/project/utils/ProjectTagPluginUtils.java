package com.zalrolin.sonar.plugins.project.utils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class ProjectTagPluginUtils {
    private static final Logger LOG = Loggers.get(ProjectTagPluginUtils.class);
    private ProjectTagPluginUtils() {
        // Impide que la clase se instancie
    }

    /**
     * Returns sonar.web.context with trailing slashes removed, or an empty string when unset. E.g.
     * /sonar/ gives /sonar, so callers can append paths that start with /.
     */
    public static String getPublicRootUrl(Configuration settings) {
        StringBuilder publicRootUrl = new StringBuilder();

        String webPropContext = "sonar.web.context";
        if (settings.hasKey(webPropContext)) {
            publicRootUrl.append(settings.get(webPropContext).orElse("")
                    .replaceFirst("(\\/+)$", "")); // NOSONAR -> replaceFirst is used instead of replaceAll
        }

        // Remove a trailing slash
        if (publicRootUrl.toString().endsWith("/")) {
            publicRootUrl.setLength(publicRootUrl.length() - 1);
        }

        return publicRootUrl.toString();
    }

    /**
     * Keeps only the first two letters of the preferred range, e.g. "pt-BR,en;q=0.8" gives pt.
     * Without the header, or with a malformed one, it uses the JVM default locale.
     */
    public static Locale getUserLocaleFromRequest(Request request) {
        Locale locale = Locale.getDefault();

        Optional<String> acceptLanguage;
        acceptLanguage = request.header("Accept-Language");

        if (acceptLanguage.isPresent()) {
            LOG.debug("Accept-Language header: " + acceptLanguage);
            // parse sorts ranges by descending weight, so the first entry is the one with the
            // highest q.
            List<Locale.LanguageRange> list;
            try {
                list = Locale.LanguageRange.parse(acceptLanguage.get());
            } catch (IllegalArgumentException e) {
                LOG.debug("Invalid Accept-Language header, using default locale");
                list = Collections.emptyList();
            }
            if (!list.isEmpty()) {
                Locale.LanguageRange range = list.get(0);
                LOG.debug("Locale Language Range: " + range.getRange());

                // Ranges shorter than a language code (e.g. "*") keep the default locale
                if (range.getRange().length() >= 2) {
                    locale = new Locale(range.getRange().split("-")[0]);
                }
            }
        }
        LOG.debug("User locale language:  " + locale.getLanguage());
        LOG.debug("User locale country:  " + locale.getCountry());
        LOG.debug("User display language: " + locale.getDisplayLanguage());

        return locale;
    }
}
