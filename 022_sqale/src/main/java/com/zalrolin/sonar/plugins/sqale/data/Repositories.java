package com.zalrolin.sonar.plugins.sqale.data;

/**
 * The answer of api/rules/repositories, read by Gson.
 */
public class Repositories {

  private Repository[] repositories;

  public Repository[] getRepositories() {
    return repositories;
  }

  public void setRepositories(Repository[] repositories) {
    this.repositories = repositories;
  }
}
