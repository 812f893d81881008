/*
 * Carries the licence status, the remaining use days and the download info that the status web
 * service turns into JSON with Gson. The error message is set only through its setter, and Gson by
 * default leaves null fields out of the JSON it writes.
 */
package com.zalrolin.license.pojo;

import com.zalrolin.licenser.common.data.DownloadInfo;

/**
 * JSON answer of {@code api/<pluginKey>/license/status}. The field names are the JSON names.
 */
public class LicenseStatusResponse {

  private ZalrolinLicenseStatus licenseStatus;
  private long useRemainingDays;
  private DownloadInfo downloadInfo;
  private String errorMessage;

  /**
   * This no-argument constructor leaves every field at its default: a null status, zero days and
   * no download info.
   */
  public LicenseStatusResponse() {
  }

  public LicenseStatusResponse(ZalrolinLicenseStatus licenseStatus, long useRemainingDays, DownloadInfo downloadInfo) {
    this.licenseStatus = licenseStatus;
    this.useRemainingDays = useRemainingDays;
    this.downloadInfo = downloadInfo;
  }

  public ZalrolinLicenseStatus getLicenseStatus() {
    return licenseStatus;
  }

  public long getUseRemainingDays() {
    return useRemainingDays;
  }

  public DownloadInfo getDownloadInfo() {
    return downloadInfo;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void setErrorMessage(String errorMessage) {
    this.errorMessage = errorMessage;
  }
}
