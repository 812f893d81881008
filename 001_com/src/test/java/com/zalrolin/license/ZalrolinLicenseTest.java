/*
 * Checks what the licence code reports in two cases. With empty settings the checker reports no
 * licence. With a key the test expects to be refused, held in the secured-certificate property, it
 * reports an invalid licence with zero remaining days, and the HTML banner carries that status and
 * the link passed in. The second test defines each web service into a fresh context and finds its
 * status action under api/<key>/license. It then runs the handler against mocked response objects
 * whose stream writes into a byte buffer, so the JSON answer can be read back as text.
 */
package com.zalrolin.license;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zalrolin.license.pojo.ZalrolinLicenseStatus;
import com.zalrolin.license.templates.ZalrolinLicenseTemplate;
import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import com.zalrolin.license.ws.ZalrolinLicenseWebService;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.Response;
import org.sonar.api.server.ws.WebService;

class ZalrolinLicenseTest {

  @Test
  void checkerRefusesWithoutKeyAndWithAKey() {
    ZalrolinLicenseChecker none = new ZalrolinLicenseChecker(new MapSettings().asConfig(), "zalrolinReport");
    assertThat(none.getLicenseStatus()).isEqualTo(ZalrolinLicenseStatus.NO_LICENSE);
    assertThat(none.isValidLicense()).isFalse();
    assertThat(none.isEvaluationLicense()).isFalse();

    MapSettings settings = new MapSettings().setProperty("zalrolinReport.license_cert.secured", "ABCD-1234");
    ZalrolinLicenseChecker withKey = new ZalrolinLicenseChecker(settings.asConfig(), "zalrolinReport");
    assertThat(withKey.getLicenseStatus()).isEqualTo(ZalrolinLicenseStatus.INVALID_LICENSE);
    assertThat(withKey.isValidLicense()).isFalse();
    assertThat(withKey.isEvaluationLicense()).isFalse();
    assertThat(withKey.getUseRemainingDays()).isZero();

    // An empty key given straight to the three-argument constructor is expected to read as no
    // licence, not as an invalid one.
    assertThat(new ZalrolinLicenseChecker("product", "", "org").getLicenseStatus()).isEqualTo(ZalrolinLicenseStatus.NO_LICENSE);
    assertThat(ZalrolinLicenseTemplate.getHtmlBanner(withKey, "https://buy", Locale.ENGLISH)).contains("INVALID_LICENSE", "https://buy");
  }

  @Test
  void statusActionAnswersTheCheckersStatusOrFreeLicence() throws Exception {
    assertThat(status(new ZalrolinLicenseWebService(new MapSettings().asConfig(), "zalrolinSqale"), "zalrolinSqale"))
      .contains("\"licenseStatus\":\"NO_LICENSE\"");
    // The single-argument service is built without any settings and is expected to answer a free
    // licence.
    assertThat(status(new ZalrolinLicenseWebService("zalrolinMetricsPack"), "zalrolinMetricsPack"))
      .contains("\"licenseStatus\":\"FREE_LICENSE\"");
  }

  private static String status(WebService ws, String key) throws Exception {
    WebService.Context context = new WebService.Context();
    ws.define(context);
    WebService.Action action = context.controller("api/" + key + "/license").action("status");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Response response = mock(Response.class);
    Response.Stream stream = mock(Response.Stream.class);
    // Both stubs are needed so that whatever the handler writes through response.stream().output()
    // lands in out; an unstubbed Mockito mock returns null there.
    when(response.stream()).thenReturn(stream);
    when(stream.output()).thenReturn(out);
    action.handler().handle(mock(Request.class), response);
    return out.toString(StandardCharsets.UTF_8);
  }
}
