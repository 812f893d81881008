/*
 * Maps an OWASP year string to a new OwaspVulnerabilitiesManager for that edition. createInstance
 * scans the constructors array in order and uses the first entry whose year equals the request
 * exactly; any other string, such as "2019" or " 2021", falls back to a new Owasp2021. A null year
 * throws NullPointerException because equals is called on it.
 */
package com.zalrolin.sonar.plugins.security.owasp;

public class OwaspVulnerabilitiesFactory {

  public static final String OWASP_2017 = "2017";
  public static final String OWASP_2021 = "2021";

  private OwaspVulnerabilitiesFactory() {}

  /**
   * Adding an edition means adding an entry here; order matters only if two entries share a year.
   */
  private static final OwaspVulnerabilitiesConstructor[] constructors =
      new OwaspVulnerabilitiesConstructor[] {
        new OwaspVulnerabilitiesConstructor(OWASP_2017) {
          @Override
          public OwaspVulnerabilitiesManager createInstance() {
            return OwaspVulnerabilitiesFactory.createOwasp2017Manager();
          }
        },
        new OwaspVulnerabilitiesConstructor(OWASP_2021) {
          @Override
          public OwaspVulnerabilitiesManager createInstance() {
            return OwaspVulnerabilitiesFactory.createOwasp2021Manager();
          }
        },
      };

  public static OwaspVulnerabilitiesManager createInstance(final String owaspYear) {
    final var constructor = getConstructor(owaspYear);
    if (constructor == null) {
      return new Owasp2021();
    }

    return constructor.createInstance();
  }

  private static OwaspVulnerabilitiesConstructor getConstructor(final String owaspYear) {
    OwaspVulnerabilitiesConstructor owaspConstructor = null;
    for (final var constructor : constructors) {
      if (owaspYear.equals(constructor.getYear())) {
        owaspConstructor = constructor;
        break;
      }
    }
    return owaspConstructor;
  }

  private static OwaspVulnerabilitiesManager createOwasp2017Manager() {
    return new Owasp2017();
  }

  private static OwaspVulnerabilitiesManager createOwasp2021Manager() {
    return new Owasp2021();
  }

}
