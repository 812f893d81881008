/*
 * Checks that the Rating Report render handler answers every request with its licence refusal page
 * when no licence is installed, whatever the Accept-Language header. The plugin is defined once
 * first so the handler finds the licence checker that define sets.
 */
package com.zalrolin.sonar.plugins.rating;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.impl.ws.SimpleGetRequest;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.utils.Version;
import org.sonar.api.server.ws.Response;

class RatingReportWebServiceRenderHandlerTest {

    /**
     * Runs once before the tests so the licence checker exists when the handler runs.
     */
    @BeforeAll
    static void defineThePlugin() {
        new RatingReportPlugin().define(new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .build());
    }

    @Test
    void renderAnswersTheLicenceRefusalWithItsBanner() throws Exception {
        // The response mock hands the handler a byte buffer as its output stream, so the page can
        // be read back.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Response response = mock(Response.class);
        Response.Stream stream = mock(Response.Stream.class);
        when(response.stream()).thenReturn(stream);
        when(stream.output()).thenReturn(out);

        // A project key is given so the request gets past parameter reading and reaches the
        // licence check.
        new RatingReportWebServiceRenderHandler(new MapSettings().asConfig())
                .handle(new SimpleGetRequest().setParam("projectKey", "my-project"), response);

        // The page must hold the banner, the NO_LICENSE status and the refusal text.
        assertThat(out.toString("UTF-8")).contains("zalrolin-license-banner", "NO_LICENSE", "The Rating Report needs a valid licence.");
    }

    @Test
    void renderAnswersWhateverTheAcceptLanguageHeader() throws Exception {
        // One header is a lone wildcard and the other has an empty entry between two languages;
        // neither may stop the refusal page from rendering.
        for (String acceptLanguage : new String[] {"*", "en-US,,fr"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Response response = mock(Response.class);
            Response.Stream stream = mock(Response.Stream.class);
            when(response.stream()).thenReturn(stream);
            when(stream.output()).thenReturn(out);

            // A new handler and response for each header value, so output from the first case
            // cannot pass the second.
            new RatingReportWebServiceRenderHandler(new MapSettings().asConfig())
                    .handle(new SimpleGetRequest().setHeader("Accept-Language", acceptLanguage).setParam("projectKey", "my-project"), response);

            assertThat(out.toString("UTF-8")).contains("The Rating Report needs a valid licence.");
        }
    }
}
