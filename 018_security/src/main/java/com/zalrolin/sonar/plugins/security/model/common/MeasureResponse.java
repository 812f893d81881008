/*
 * Holds a list of measure values. The list stays null until setMeasures is called.
 */
package com.zalrolin.sonar.plugins.security.model.common;

import java.util.List;

public class MeasureResponse {
  private List<MeasureResponseValue> measures;

  public List<MeasureResponseValue> getMeasures() {
    return measures;
  }

  public void setMeasures(List<MeasureResponseValue> measures) {
    this.measures = measures;
  }
}
