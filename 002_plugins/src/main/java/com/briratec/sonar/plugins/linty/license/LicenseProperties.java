package com.briratec.sonar.plugins.linty.license;

import java.util.List;

public final class LicenseProperties {

  /** Language keys whose lines of code count toward the licence. */
  public static final List<String> LANGUAGES = List.of("tcl");

  private LicenseProperties() {
  }

}
