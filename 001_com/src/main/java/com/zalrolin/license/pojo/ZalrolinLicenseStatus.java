package com.zalrolin.license.pojo;

/**
 * Status of a plugin licence as the checker and the licence web service report it.
 */
public enum ZalrolinLicenseStatus {
  LICENSED,
  SUPPORTED,
  FREE_LICENSE,
  INVALID_LICENSE,
  EVALUATION_EXPIRED,
  LICENSE_EXPIRED,
  NO_LICENSE,
  EVALUATION
}
