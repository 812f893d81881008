/*
 * Checks the Project Tag web handlers with no licence installed, plus the configuration template,
 * which is rendered through a private method by reflection. The plugin is defined once beforehand
 * so the handlers find the licence checker that define sets.
 */
package com.zalrolin.sonar.plugins.project;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Locale;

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

class ProjectTagWebServiceTest {

    @BeforeAll
    static void defineThePlugin() {
        new ProjectTagPlugin().define(new PluginContextImpl.Builder()
                .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY))
                .build());
    }

    /**
     * Sends an empty SimpleGetRequest and collects what the handler writes to the response stream,
     * decoded as UTF-8.
     */
    private static String call(org.sonar.api.server.ws.RequestHandler handler) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Response response = mock(Response.class);
        Response.Stream stream = mock(Response.Stream.class);
        when(response.stream()).thenReturn(stream);
        when(stream.output()).thenReturn(out);
        handler.handle(new SimpleGetRequest(), response);
        return out.toString("UTF-8");
    }

    @Test
    void renderAnswersTheLicenceRefusalWithItsBanner() throws Exception {
        // With empty settings and no licence, the page is the refusal page with its banner and the
        // NO_LICENSE status.
        String html = call(new ProjectTagWebServiceRenderHandler(new MapSettings().asConfig()));

        assertThat(html).contains("zalrolin-license-banner", "NO_LICENSE", "Project Tag needs a valid licence.");
    }

    @Test
    void updateTagsAnswersTheLicenceRefusal() throws Exception {
        // The update handler writes its refusal as JSON to the stream rather than as HTML.
        assertThat(call(new ProjectTagWebServiceUpdateTagsHandler())).contains("\"status\":\"INVALID_LICENSE\"");
    }

    @Test
    void configurationPageRendersBehindTheGate() throws Exception {
        // The private renderer is called directly so the template is checked without passing the
        // licence gate.
        Method render = ProjectTagWebServiceRenderHandler.class.getDeclaredMethod("renderReportTemplate", String.class, String.class, Locale.class);
        render.setAccessible(true);

        // Renders the auto-mode template with /sonar and English as the other two arguments.
        String html = (String) render.invoke(new ProjectTagWebServiceRenderHandler(new MapSettings().asConfig()),
                "/static/templates/autoModeConfigurationPage.vm", "/sonar", Locale.ENGLISH);

        // The page must offer the update control and show the scanner flag for the tag property.
        assertThat(html).contains("zpt-update", "-Dzalrolin.project.tag=");
    }
}
