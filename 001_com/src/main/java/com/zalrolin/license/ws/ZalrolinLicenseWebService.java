/*
 * Registers one controller with a single status action under a path built from the plugin key.
 * Each request builds its answer from scratch and writes it as UTF-8 JSON. Whether a configuration
 * was passed in decides the answer: the licence checker's status, or a fixed free-licence answer.
 */
package com.zalrolin.license.ws;

import com.google.gson.Gson;
import com.zalrolin.license.pojo.LicenseStatusResponse;
import com.zalrolin.license.pojo.ZalrolinLicenseStatus;
import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import org.sonar.api.config.Configuration;
import org.sonar.api.server.ws.WebService;

/**
 * Serves {@code api/<pluginKey>/license/status}. A plugin built with a configuration answers its
 * checker's status; a free plugin answers {@link ZalrolinLicenseStatus#FREE_LICENSE}.
 */
public class ZalrolinLicenseWebService implements WebService {

  private final String pluginKey;
  private final Configuration configuration;

  public ZalrolinLicenseWebService(Configuration configuration, String pluginKey) {
    this.configuration = configuration;
    this.pluginKey = pluginKey;
  }

  public ZalrolinLicenseWebService(String pluginKey) {
    this(null, pluginKey);
  }

  @Override
  public void define(Context context) {
    NewController controller = context.createController("api/" + pluginKey + "/license")
      .setDescription("Licence of the " + pluginKey + " plugin");
    controller.createAction("status")
      .setDescription("Licence status of the plugin")
      .setSince("1.0")
      .setHandler((request, response) -> {
        // With a configuration, a new checker is built on every request, so the licence key
        // setting is read per call and not once at startup. The free answer has no download info,
        // so Gson omits that field.
        LicenseStatusResponse status = configuration == null
          ? new LicenseStatusResponse(ZalrolinLicenseStatus.FREE_LICENSE, 0L, null)
          : statusOf(new ZalrolinLicenseChecker(configuration, pluginKey));
        response.stream().setMediaType("application/json");
        response.stream().output().write(new Gson().toJson(status).getBytes(java.nio.charset.StandardCharsets.UTF_8));
      });
    // Ends the controller definition once its only action is in place.
    controller.done();
  }

  /**
   * Copies the checker's status, remaining days and download info into a response. The checker
   * shown here always reports 0 remaining days.
   */
  private static LicenseStatusResponse statusOf(ZalrolinLicenseChecker checker) {
    return new LicenseStatusResponse(checker.getLicenseStatus(), checker.getUseRemainingDays(), checker.getDownloadInfo());
  }
}
