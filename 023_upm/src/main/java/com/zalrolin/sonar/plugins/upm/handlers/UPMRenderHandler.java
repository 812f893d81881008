/*
 * Serves the main manager page by writing the rendered template to the response as UTF-8. A
 * rendering failure is logged and reported through a non-standard status code instead of an
 * exception.
 */
package com.zalrolin.sonar.plugins.upm.handlers;

import com.zalrolin.sonar.plugins.upm.utils.TemplateUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class UPMRenderHandler implements RequestHandler {

    private static final Logger LOG = Loggers.get(UPMRenderHandler.class);
    /**
     * Status set when the page cannot be produced. It lies outside the standard HTTP range, so
     * clients must check for it explicitly.
     */
    private static final int ERROR_CODE = 600;

    private final Configuration settings;

    public UPMRenderHandler(Configuration settings) {
        this.settings = settings;
    }

    @Override
    public void handle(Request request, Response response) {
        LOG.debug("Requesting Universal Plugin Manager page...");

        try {
            OutputStream outputStream = response.stream().output();
            outputStream.write(TemplateUtils.renderTemplate(request, settings).getBytes(StandardCharsets.UTF_8));

        } catch (IOException e) {

            LOG.error("Couldn't read the html: {}", e.getMessage());
            LOG.debug("Couldn't read the html: ", e);
            // The exception is swallowed, so the closing debug message below is logged even when
            // rendering failed.
            response.stream().setStatus(ERROR_CODE);
        }

        LOG.debug("Universal Plugin Manager rendered");
    }
}
