/*
 * Derives the web context path from configuration and holds one static license checker shared by
 * the plugin. initLicenseChecker must run before getLicenseChecker returns a non-null checker, and
 * destroyLicenseChecker clears it again.
 */
package com.zalrolin.sonar.plugins.rating.utils;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;

import org.sonar.api.Plugin;
import org.sonar.api.config.Configuration;

public class RatingReportUtils {

  private static ZalrolinLicenseChecker licenseChecker;

  private RatingReportUtils() {
  }

  public static String getPublicRootUrl(Configuration configuration) {
    StringBuilder stringBuilder = new StringBuilder();
    String sonarUrl = "sonar.web.context";
    if (configuration.hasKey(sonarUrl)) {
      stringBuilder.append(configuration.get(sonarUrl).orElse(""));
    }

    // Only one trailing slash is removed: "/sonar/" becomes "/sonar". A missing key gives an empty
    // string.
    if (stringBuilder.toString().endsWith("/")) {
      stringBuilder.setLength(stringBuilder.length() - 1);
    }

    return stringBuilder.toString();
  }

  public static void initLicenseChecker(Plugin.Context context) {
    licenseChecker =
      new ZalrolinLicenseChecker(context.getBootConfiguration(), "zalrolinRatingReport");
  }

  public static ZalrolinLicenseChecker getLicenseChecker() {
    return licenseChecker;
  }

  protected static void destroyLicenseChecker() {
    RatingReportUtils.licenseChecker = null;
  }
}
