/*
 * Holds a chapter's code and localized name. Its sections list starts empty and is filled in place
 * by the loader through getSections, which returns the live list rather than a copy.
 */
package com.zalrolin.extensions.asvs.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An ASVS chapter (e.g. V2 Authentication) and its sections.
 */
public class Chapter {
  private final ChapterShortCode shortCode;
  private final String name;
  private final List<Section> sections = new ArrayList<>();

  public Chapter(ChapterShortCode shortCode, String name) {
    this.shortCode = shortCode;
    this.name = name;
  }

  public ChapterShortCode getShortCode() { return shortCode; }
  public String getName() { return name; }
  public List<Section> getSections() { return sections; }
}
