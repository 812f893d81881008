package com.zalrolin.sonar.plugins.security.model.common;

/**
 * One measure in a measures answer, written by Gson as {"key":..,"value":..}.
 */
public class MeasureResponseValue {
  private String key;
  private String value;

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
}
