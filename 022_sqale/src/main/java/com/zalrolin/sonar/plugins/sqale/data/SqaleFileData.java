/*
 * Mutable holder for one named resource's business impact, bubble size and debt values, exposed
 * through plain getters and setters.
 */
package com.zalrolin.sonar.plugins.sqale.data;

public class SqaleFileData {

  private String name;
  private Integer businessImpact;
  private Integer bubbleSize;
  private Integer debt;

  /**
   * The three numbers start at zero rather than null, so each getter returns 0 until its setter is
   * called.
   */
  public SqaleFileData(String name) {
    this.name = name;
    this.bubbleSize = 0;
    this.businessImpact = 0;
    this.debt = 0;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Integer getBusinessImpact() {
    return businessImpact;
  }

  public void setBusinessImpact(Integer businessImpact) {
    this.businessImpact = businessImpact;
  }

  public Integer getBubbleSize() {
    return bubbleSize;
  }

  public void setBubbleSize(Integer bubbleSize) {
    this.bubbleSize = bubbleSize;
  }

  public Integer getDebt() {
    return debt;
  }

  public void setDebt(Integer debt) {
    this.debt = debt;
  }
}
