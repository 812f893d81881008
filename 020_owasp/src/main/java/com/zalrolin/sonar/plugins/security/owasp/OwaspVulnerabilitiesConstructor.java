/*
 * Pairs an OWASP year with a builder for its manager; the factory matches requests against
 * getYear.
 */
package com.zalrolin.sonar.plugins.security.owasp;

public abstract class OwaspVulnerabilitiesConstructor {

  private final String year;

  protected OwaspVulnerabilitiesConstructor(final String year) {
    this.year = year;
  }

  public String getYear() {
    return year;
  }

  public abstract OwaspVulnerabilitiesManager createInstance();

}
