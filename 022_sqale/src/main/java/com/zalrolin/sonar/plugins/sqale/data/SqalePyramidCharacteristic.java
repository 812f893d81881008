/*
 * Converts a remediation cost string into a WorkDuration through FormatUtils once, at
 * construction, and exposes that duration.
 */
package com.zalrolin.sonar.plugins.sqale.data;

import com.zalrolin.sonar.plugins.sqale.utils.FormatUtils;

import es.lornelio.utils.WorkDuration;

public class SqalePyramidCharacteristic {

  private WorkDuration duration;


  public SqalePyramidCharacteristic(String remdiationCost) {
    this.duration = FormatUtils.getDuration(remdiationCost);
  }

  public WorkDuration getDuration() {
    return duration;
  }

}
