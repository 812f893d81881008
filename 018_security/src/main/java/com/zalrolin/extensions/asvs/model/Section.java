/*
 * A mutable section built through setters. The loader sets its code, localized name and ordinal,
 * then appends requirements to the list that getRequirements returns. setRequirements replaces
 * that list outright.
 */
package com.zalrolin.extensions.asvs.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An ASVS section (e.g. V2.1 Password Security) and its requirements.
 */
public class Section {
  private String name;
  private String shortCode;
  /**
   * Zero until set. The loader numbers sections from 1 within each chapter.
   */
  private int ordinal;
  private List<Requirement> requirements = new ArrayList<>();

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getShortCode() { return shortCode; }
  public void setShortCode(String shortCode) { this.shortCode = shortCode; }
  public int getOrdinal() { return ordinal; }
  public void setOrdinal(int ordinal) { this.ordinal = ordinal; }
  public List<Requirement> getRequirements() { return requirements; }
  public void setRequirements(List<Requirement> requirements) { this.requirements = requirements; }
}
