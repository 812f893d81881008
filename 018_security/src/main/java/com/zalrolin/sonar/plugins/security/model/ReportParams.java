/*
 * A setter-filled carrier for one page or PDF request. It holds the component key, the branch or
 * pull request, the base URL, the resolved project, the user's locale and a ready WsClient. Every
 * field stays null until set.
 */
package com.zalrolin.sonar.plugins.security.model;

import es.lornelio.api.SonarQubeProject;

import java.util.Locale;

import org.sonarqube.ws.client.WsClient;

/**
 * What a page or PDF request is about: the resource, branch or pull request, and how to reach the
 * server.
 */
public class ReportParams {
  private String resource;
  private String branch;
  private String pullRequest;
  /**
   * Held as plain text beside wsClient, which carries its own connection to the server.
   */
  private String baseUrl;
  private SonarQubeProject sonarQubeProject;
  /**
   * The language of the output follows this value, whatever the JVM default locale is.
   */
  private Locale userLocale;
  private WsClient wsClient;

  public String getResource() { return resource; }
  public void setResource(String resource) { this.resource = resource; }
  public String getBranch() { return branch; }
  public void setBranch(String branch) { this.branch = branch; }
  public String getPullRequest() { return pullRequest; }
  public void setPullRequest(String pullRequest) { this.pullRequest = pullRequest; }
  public String getBaseUrl() { return baseUrl; }
  public void setBaseUrl(String baseUrl) { this.baseUrl = baseUrl; }
  public SonarQubeProject getSonarQubeProject() { return sonarQubeProject; }
  public void setSonarQubeProject(SonarQubeProject sonarQubeProject) { this.sonarQubeProject = sonarQubeProject; }
  public Locale getUserLocale() { return userLocale; }
  public void setUserLocale(Locale userLocale) { this.userLocale = userLocale; }
  public WsClient getWsClient() { return wsClient; }
  public void setWsClient(WsClient wsClient) { this.wsClient = wsClient; }
}
