package com.zalrolin.extensions.asvs.model;

import java.util.List;

/**
 * The OWASP Application Security Verification Standard: its version and its chapters.
 */
public class ASVS {
  private final String version;
  private final List<Chapter> chapters;

  public ASVS(String version, List<Chapter> chapters) {
    this.version = version;
    this.chapters = chapters;
  }

  public String getVersion() { return version; }
  public List<Chapter> getChapters() { return chapters; }
}
