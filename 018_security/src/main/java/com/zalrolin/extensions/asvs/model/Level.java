package com.zalrolin.extensions.asvs.model;

/**
 * Whether a requirement applies at one ASVS level (L1, L2 or L3).
 */
public class Level {
  private final boolean required;

  public Level(boolean required) {
    this.required = required;
  }

  public boolean isRequired() { return required; }
}
