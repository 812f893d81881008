package com.zalrolin.sonar.plugins.sqale.data;

/**
 * One rule repository of api/rules/repositories, read by Gson.
 */
public class Repository {

  private String key;

  public String getKey() {
    return key;
  }
}
