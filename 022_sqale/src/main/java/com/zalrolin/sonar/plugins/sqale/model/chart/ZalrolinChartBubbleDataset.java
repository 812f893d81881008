/*
 * Carries one bubble chart dataset, made of a label, its points and four colours, set through
 * setters alone. With no getters, the values leave only by serialising the private fields, whose
 * names become the keys written.
 */
package com.zalrolin.sonar.plugins.sqale.model.chart;

import java.util.List;

/**
 * A bubble chart dataset; Gson writes its fields under the names the chart script reads.
 */
public class ZalrolinChartBubbleDataset {

  private String label;
  /**
   * Each point gives the debt, the business impact and the radius.
   */
  private List<ZalrolinChartBubbleCoordinates> data;
  private String borderColor;
  private String backgroundColor;
  private String hoverBackgroundColor;
  private String hoverBorderColor;

  public void setLabel(String label) {
    this.label = label;
  }

  public void setData(List<ZalrolinChartBubbleCoordinates> data) {
    this.data = data;
  }

  public void setBorderColor(String borderColor) {
    this.borderColor = borderColor;
  }

  public void setBackgroundColor(String backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setHoverBackgroundColor(String hoverBackgroundColor) {
    this.hoverBackgroundColor = hoverBackgroundColor;
  }

  public void setHoverBorderColor(String hoverBorderColor) {
    this.hoverBorderColor = hoverBorderColor;
  }
}
