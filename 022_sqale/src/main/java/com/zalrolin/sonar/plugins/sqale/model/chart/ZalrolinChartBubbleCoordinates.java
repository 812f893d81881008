package com.zalrolin.sonar.plugins.sqale.model.chart;

/**
 * One point of a bubble chart dataset: x is the debt, y the business impact, r the radius.
 */
public class ZalrolinChartBubbleCoordinates {

  private Integer x;
  private Integer y;
  private Integer r;

  public void setX(Integer x) {
    this.x = x;
  }

  public void setY(Integer y) {
    this.y = y;
  }

  public void setR(Integer r) {
    this.r = r;
  }
}
