/*
 * Flattens the English ASVS into one list of requirements, chapter by chapter and section by
 * section, in file order. Each call builds a new list over the shared cached requirement objects.
 */
package com.zalrolin.extensions.asvs.managers;

import com.zalrolin.extensions.asvs.model.Requirement;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * All ASVS requirements.
 */
public final class RequirementManager {

  private RequirementManager() {
  }

  public static List<Requirement> getAllRequirements() {
    return ASVSData.get(Locale.ENGLISH).getChapters().stream()
        .flatMap(chapter -> chapter.getSections().stream())
        .flatMap(section -> section.getRequirements().stream())
        .collect(Collectors.toList());
  }
}
