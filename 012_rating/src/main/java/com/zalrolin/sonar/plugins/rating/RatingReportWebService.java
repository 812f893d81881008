/*
 * Declares the web service controller with its one "render" action and that action's parameters.
 * It also supplies a helper that turns a request's Accept-Language header into a locale. The
 * action's handler gets the same Configuration this class was built with. The render handler calls
 * the locale helper before anything else, so the error and invalid-license pages use the same
 * language as the report.
 */
package com.zalrolin.sonar.plugins.rating;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.WebService;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class RatingReportWebService implements WebService {

    private static final Logger LOGGER = Loggers.get(RatingReportWebService.class);

    private final Configuration settings;

    public RatingReportWebService(Configuration settings) {
        this.settings = settings;
    }

    @Override
    public void define(Context context) {
        // With the action below, the page is served at this controller path followed by /render.
        NewController controller = context.createController("api/zalrolin/rating/report");
        controller.setDescription("Rating Report Web Service");
        controller.setSince("6.7");
        defineResourcesAction(controller);
        controller.done();
    }

    /**
     * Only projectKey is marked required. Branch and pullRequest are optional, which is why the
     * handler checks isPresent before reading them.
     */
    private void defineResourcesAction(NewController controller) {
        NewAction action = controller.createAction("render")
                .setDescription("Render report page")
                .setSince("6.7")
                .setHandler(new RatingReportWebServiceRenderHandler(settings));
        action.createParam("projectKey")
                .setRequired(true)
                .setDescription("The project key");
        action.createParam("branch")
                .setRequired(false)
                .setDescription("The branch key");
        action.createParam("pullRequest")
                .setRequired(false)
                .setDescription("The pull request key");
    }

    /**
     * Returns the locale of the user requesting the page.
     *
     * @param request the user request
     *
     * @return Locale the user locale
     */
    public static Locale getUserLocaleFromRequest(Request request) {
        // Starts from the JVM default locale. That locale is returned unchanged when the header is
        // missing or cannot be parsed, yields no ranges, or its first range is "*" or shorter than
        // two characters.
        Locale userLocale = Locale.getDefault();

        // Select the default value for the user (just in case it does not have a valid header).
        Optional<String> userAgentHeaderLocaleParam = request.header("Accept-Language");
        if (userAgentHeaderLocaleParam.isPresent()) {
            LOGGER.debug("Accept-Language header: " + userAgentHeaderLocaleParam);
            List<Locale.LanguageRange> languageRanges;
            try {
                // Parsing orders ranges by descending weight. For "fr-CA,en;q=0.8" the first range
                // is "fr-ca", so the result below becomes a locale with language "fr" and no
                // country.
                languageRanges = Locale.LanguageRange.parse(userAgentHeaderLocaleParam.get());
            } catch (IllegalArgumentException e) {
                LOGGER.debug("Invalid Accept-Language header, using default locale");
                // A malformed header is treated like an absent one rather than failing the
                // request.
                languageRanges = Collections.emptyList();
            }

            if (!languageRanges.isEmpty()) {
                // The most preferred is the first in the list
                Locale.LanguageRange mostPreferredLanguageRange = languageRanges.get(0);
                LOGGER.debug("Locale Language Range: " + mostPreferredLanguageRange.getRange());

                // Only the language subtag is kept; the country is dropped
                if (mostPreferredLanguageRange.getRange().length() >= 2 && !mostPreferredLanguageRange.getRange().startsWith("*")) {
                    userLocale = new Locale(mostPreferredLanguageRange.getRange().split("-")[0]);
                }
            }
        }

        LOGGER.debug("User locale language:  " + userLocale.getLanguage());
        LOGGER.debug("User locale country:  " + userLocale.getCountry());
        LOGGER.debug("User display language: " + userLocale.getDisplayLanguage());

        return userLocale;
    }
}
