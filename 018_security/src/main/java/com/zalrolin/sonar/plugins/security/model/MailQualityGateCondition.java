package com.zalrolin.sonar.plugins.security.model;

import java.util.ResourceBundle;

/**
 * A quality gate condition as the mail lists it. The message holds the metric key; getMessage
 * gives the metric's name from the bundle when the bundle has one.
 */
public class MailQualityGateCondition {
  private final ResourceBundle resourceBundle;
  private String type;
  private String message;
  private String value;
  private String status;
  private String comparator;
  private String threshold;

  public MailQualityGateCondition(ResourceBundle resourceBundle) {
    this.resourceBundle = resourceBundle;
  }

  public String getMessage() {
    String key = "metric." + message + ".name";
    return resourceBundle != null && resourceBundle.containsKey(key) ? resourceBundle.getString(key) : message;
  }

  public void setMessage(String message) { this.message = message; }
  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  public String getStatus() { return status; }
  public void setStatus(String status) { this.status = status; }
  public String getComparator() { return comparator; }
  public void setComparator(String comparator) { this.comparator = comparator; }
  public String getThreshold() { return threshold; }
  public void setThreshold(String threshold) { this.threshold = threshold; }
}
