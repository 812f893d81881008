/*
 * A setter-filled holder passed through CWE Top 25 report generation. The caller fills in the
 * year, branch, project and project keys, and the finished CweReport is stored back in the same
 * object. Every field is null until set.
 */
package com.zalrolin.sonar.plugins.security.model;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.security.model.cwe.CweReport;

import java.util.List;

/**
 * Input of a CWE Top 25 report (year, branch, project and its project keys) and, once built, the
 * report itself.
 */
public class CWEParams {
  private String cweYear;
  private String branchName;
  private SonarQubeProject sonarQubeProject;
  /**
   * Stored as given, so later changes to the caller's list show here.
   */
  private List<String> projectKeys;
  /**
   * Null until the report has been built and set, so read it only after that step.
   */
  private CweReport cweReport;

  public String getCweYear() { return cweYear; }
  public void setCweYear(String cweYear) { this.cweYear = cweYear; }
  public String getBranchName() { return branchName; }
  public void setBranchName(String branchName) { this.branchName = branchName; }
  public SonarQubeProject getSonarQubeProject() { return sonarQubeProject; }
  public void setSonarQubeProject(SonarQubeProject sonarQubeProject) { this.sonarQubeProject = sonarQubeProject; }
  public List<String> getProjectKeys() { return projectKeys; }
  public void setProjectKeys(List<String> projectKeys) { this.projectKeys = projectKeys; }
  public CweReport getCweReport() { return cweReport; }
  public void setCweReport(CweReport cweReport) { this.cweReport = cweReport; }
}
