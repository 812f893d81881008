package com.zalrolin.license.utils;

import com.zalrolin.license.pojo.ZalrolinLicenseStatus;
import com.zalrolin.licenser.common.data.DownloadInfo;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.config.Configuration;

/**
 * Licence check of a plugin. The key is read from the setting {@code <pluginKey>.license_cert.secured}.
 * No key can be verified here: without a key the status is {@link ZalrolinLicenseStatus#NO_LICENSE},
 * with any key it is {@link ZalrolinLicenseStatus#INVALID_LICENSE}. No trial is granted.
 */
public class ZalrolinLicenseChecker {

  private static final Logger LOGGER = LoggerFactory.getLogger(ZalrolinLicenseChecker.class);
  public static final String LICENSE_KEY_SUFFIX = ".license_cert.secured";

  private final String productKey;
  private final ZalrolinLicenseStatus licenseStatus;
  private final DownloadInfo downloadInfo = new DownloadInfo();

  public ZalrolinLicenseChecker(Configuration configuration, String pluginKey) {
    this(pluginKey, configuration.get(pluginKey + LICENSE_KEY_SUFFIX).orElse(""), null);
  }

  public ZalrolinLicenseChecker(String productKey, String licenseKey, String serverId) {
    this.productKey = productKey;
    this.licenseStatus = StringUtils.isBlank(licenseKey) ? ZalrolinLicenseStatus.NO_LICENSE : ZalrolinLicenseStatus.INVALID_LICENSE;
  }

  public boolean isValidLicense() {
    return licenseStatus == ZalrolinLicenseStatus.LICENSED || licenseStatus == ZalrolinLicenseStatus.SUPPORTED;
  }

  public boolean isEvaluationLicense() {
    return licenseStatus == ZalrolinLicenseStatus.EVALUATION;
  }

  public ZalrolinLicenseStatus getLicenseStatus() {
    return licenseStatus;
  }

  public Long getEvaluationDays() {
    return 0L;
  }

  public long getUseRemainingDays() {
    return 0L;
  }

  public DownloadInfo getDownloadInfo() {
    return downloadInfo;
  }

  public String getLicensedServerId() {
    return null;
  }

  public void printLicenseStatusInfo() {
    LOGGER.info("{} license status: {}", productKey, licenseStatus);
  }
}
