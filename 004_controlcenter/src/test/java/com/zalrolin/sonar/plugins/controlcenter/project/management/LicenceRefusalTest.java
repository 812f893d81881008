/*
 * Runs the project management request handlers while no licence is set and checks how they refuse.
 * The plugin is defined once before all tests, with a context that carries no settings. call
 * builds a GET request with componentKeys and tags, gives it a fake local connector and a mocked
 * response, captures what the handler writes and returns it decoded as UTF-8. Page handlers answer
 * with a banner in HTML, while the bulk tagging handler answers with a JSON errors body.
 */
package com.zalrolin.sonar.plugins.controlcenter.project.management;

import es.lornelio.test.FakeLocalConnector;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalrolin.sonar.plugins.controlcenter.ControlCenterPlugin;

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
import org.sonar.api.server.ws.LocalConnector;
import org.sonar.api.server.ws.RequestHandler;
import org.sonar.api.server.ws.Response;

class LicenceRefusalTest {

    @BeforeAll
    static void defineThePlugin() {
        new ControlCenterPlugin().define(new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .build());
    }

    /**
     * Sends the request without any Accept-Language header.
     */
    private static String call(RequestHandler handler) throws Exception {
        return call(handler, null);
    }

    private static String call(RequestHandler handler, String acceptLanguage) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only stream().output() is wired, to the byte buffer, so output written by any other
        // route is not captured.
        Response response = mock(Response.class);
        Response.Stream stream = mock(Response.Stream.class);
        when(response.stream()).thenReturn(stream);
        when(stream.output()).thenReturn(out);
        // Overriding localConnector hands the handler a fake connector, so any web service call it
        // makes stays inside the test.
        SimpleGetRequest request = new SimpleGetRequest() {
            @Override
            public LocalConnector localConnector() {
                return new FakeLocalConnector();
            }
        };
        // Null means the header is left out entirely, which is a different case from sending an
        // empty value.
        if (acceptLanguage != null) {
            request.setHeader("Accept-Language", acceptLanguage);
        }
        // setParam returns the request, so both parameters are chained on before the call; every
        // handler gets the same two parameters.
        handler.handle(request.setParam("componentKeys", "a").setParam("tags", "t"), response);
        return out.toString("UTF-8");
    }

    @Test
    void pageActionsAnswerTheRefusalWithTheBanner() throws Exception {
        assertThat(call(new ProjectManagementHandler(new MapSettings().asConfig())))
                .contains("zalrolin-license-banner", "NO_LICENSE", "needs a valid licence");
        assertThat(call(new ProjectManagementFilterTableHandler(new MapSettings().asConfig())))
                .contains("zalrolin-license-banner", "needs a valid licence");
        assertThat(call(new ProjectManagementRefreshSummaryCardHandler()))
                .contains("zalrolin-license-banner", "needs a valid licence");
    }

    @Test
    void pagesAnswerWhateverTheAcceptLanguageHeader() throws Exception {
        // "*" and "en-US,,fr", which contains an empty entry, must still produce the English
        // refusal text.
        assertThat(call(new ProjectManagementHandler(new MapSettings().asConfig()), "*"))
                .contains("needs a valid licence");
        assertThat(call(new ProjectManagementRefreshSummaryCardHandler(), "en-US,,fr"))
                .contains("needs a valid licence");
    }

    @Test
    void bulkTaggingAnswersTheRefusal() throws Exception {
        // An exact match: one message wrapped in errors, in the shape ErrorResponse and
        // ErrorResponseMessage produce.
        assertThat(call(new ProjectManagementBulkTagsHandler()))
                .isEqualTo("{\"errors\":[{\"msg\":\"License key is not valid or has expired.\"}]}");
    }
}
