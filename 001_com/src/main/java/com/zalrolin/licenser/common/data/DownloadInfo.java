package com.zalrolin.licenser.common.data;

import java.util.Date;

/**
 * Data carried by a verified licence: who holds it and until when. Nothing here verifies a licence,
 * so no instance ever holds values.
 */
public class DownloadInfo {

  private String customerCompany;
  private Date licenseEndDate;

  public String getCustomerCompany() {
    return customerCompany;
  }

  public Date getLicenseEndDate() {
    return licenseEndDate;
  }
}
