/*
 * Gathers everything one cwe_measures call needs into a single setter-filled object. It holds the
 * component and its branch or pull request, the CWE year, the metrics, the user's locale, the
 * web-service client and the server configuration. Every field starts null until set.
 */
package com.zalrolin.sonar.plugins.security.model.cwe;

import java.util.List;
import java.util.Locale;

import org.sonar.api.config.Configuration;
import org.sonarqube.ws.client.WsClient;

/**
 * The inputs of a cwe_measures request.
 */
public class CWEMeasureResponsesParams {
  private String resource;
  private String branch;
  private String pullRequest;
  /**
   * The year as text, not a number.
   */
  private String cweYear;
  /**
   * The metric keys to fetch. The list is stored as given, so the caller's later changes to it
   * show here.
   */
  private List<String> metricList;
  private Locale userLocale;
  private WsClient wsClient;
  /**
   * The server configuration, carried alongside the client and used for settings rather than
   * requests.
   */
  private Configuration configuration;

  public String getResource() { return resource; }
  public void setResource(String resource) { this.resource = resource; }
  public String getBranch() { return branch; }
  public void setBranch(String branch) { this.branch = branch; }
  public String getPullRequest() { return pullRequest; }
  public void setPullRequest(String pullRequest) { this.pullRequest = pullRequest; }
  public String getCweYear() { return cweYear; }
  public void setCweYear(String cweYear) { this.cweYear = cweYear; }
  public List<String> getMetricList() { return metricList; }
  public void setMetricList(List<String> metricList) { this.metricList = metricList; }
  public Locale getUserLocale() { return userLocale; }
  public void setUserLocale(Locale userLocale) { this.userLocale = userLocale; }
  public WsClient getWsClient() { return wsClient; }
  public void setWsClient(WsClient wsClient) { this.wsClient = wsClient; }
  public Configuration getConfiguration() { return configuration; }
  public void setConfiguration(Configuration configuration) { this.configuration = configuration; }
}
