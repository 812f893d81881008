/*
 * Holds one requirement with its CWE numbers and its lowest ASVS level, and derives the level
 * flags from that number. A lowestLevel of 2 gives getLevel1 false and getLevel2 true. Each getter
 * builds a new Level on every call.
 */
package com.zalrolin.extensions.asvs.model;

import java.util.List;

/**
 * An ASVS requirement (e.g. V2.1.1): its description, the CWEs it maps to and its levels.
 */
public class Requirement {
  private final String shortCode;
  private final String description;
  private final List<Integer> cwe;
  private final int lowestLevel;

  public Requirement(String shortCode, String description, List<Integer> cwe, int lowestLevel) {
    this.shortCode = shortCode;
    this.description = description;
    this.cwe = cwe;
    this.lowestLevel = lowestLevel;
  }

  public String getShortCode() { return shortCode; }
  public String getDescription() { return description; }
  public List<Integer> getCwe() { return cwe; }
  public Level getLevel1() { return new Level(lowestLevel <= 1); }
  public Level getLevel2() { return new Level(lowestLevel <= 2); }
  /**
   * True for any lowestLevel, even one above 3.
   */
  public Level getLevel3() { return new Level(true); }
}
