package com.zalrolin.license.templates;

import com.zalrolin.license.utils.ZalrolinLicenseChecker;
import java.util.Locale;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * The licence banner that the plugin pages show: empty for a valid licence, otherwise a notice
 * with the licence status and a link to buy one.
 */
public final class ZalrolinLicenseTemplate {

  private ZalrolinLicenseTemplate() {
  }

  public static String getHtmlBanner(ZalrolinLicenseChecker checker, String buyUrl, Locale locale) {
    if (checker != null && checker.isValidLicense()) {
      return "";
    }
    boolean spanish = locale != null && "es".equals(locale.getLanguage());
    String status = checker == null ? "NO_LICENSE" : checker.getLicenseStatus().name();
    String text = spanish
      ? "Este plugin no tiene una licencia v&aacute;lida (" + status + "). Introduzca una clave de licencia en la configuraci&oacute;n."
      : "This plugin has no valid licence (" + status + "). Enter a licence key in the settings.";
    String buy = spanish ? "Comprar una licencia" : "Buy a licence";
    return "<div class=\"zalrolin-license-banner alert alert-warning\">" + text
      + " <a href=\"" + StringEscapeUtils.escapeHtml4(buyUrl) + "\" target=\"_blank\">" + buy + "</a></div>";
  }
}
