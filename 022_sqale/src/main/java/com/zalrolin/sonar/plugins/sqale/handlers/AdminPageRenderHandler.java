/*
 * Serves the SQALE admin page as a web service request handler. On every request it checks the
 * plugin license and picks one of two Velocity templates. It renders that template with the public
 * root URL and the caller's locale. It then writes the result to the response as UTF-8 bytes and
 * logs the elapsed time at debug level.
 */
package com.zalrolin.sonar.plugins.sqale.handlers;

import com.zalrolin.sonar.plugins.sqale.QualityModelPlugin;
import com.zalrolin.sonar.plugins.sqale.utils.SettingsUtils;
import com.zalrolin.sonar.plugins.sqale.utils.TemplateUtils;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 *
 * Main sqape admin dispatcher page
 *
 */
public class AdminPageRenderHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(AdminPageRenderHandler.class);

    /**
     * Used only to resolve the public root URL that the templates need in order to build their
     * links.
     */
    private final Configuration configuration;

    public AdminPageRenderHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void handle(Request request, Response response) throws Exception {

        LOG.debug("Requested admin page for SQALE");

        Instant timestamp = Instant.now();

        String page = "";

        Locale userLocale = TemplateUtils.getUserLocaleFromRequest(request);

        String rootUrl = SettingsUtils.getPublicRootUrl(configuration);

        // The license is checked on each request rather than once at construction, so every call
        // follows whatever the checker reports at that moment.
        if (QualityModelPlugin.getLicenseChecker().isValidLicense()) {

            page = TemplateUtils.renderSimpleTemplate("/static/templates/page/sqaleAdmin.vm", rootUrl, userLocale);

        } else {

            page = TemplateUtils.renderSimpleTemplate("/static/templates/page/invalidLicense.vm", rootUrl, userLocale);
        }

        response.stream().output().write(page.getBytes(StandardCharsets.UTF_8));

        long millis = Duration.between(timestamp, Instant.now()).toMillis();

        // Integer division truncates the elapsed time, so any render under one second logs as 0 s
        // (for example, 999 ms gives 0).
        LOG.debug("SQALE admin page generated ( Elapsed time: {} s )", millis / 1000);

    }
}
