package com.zalrolin.extensions.asvs.managers;

import com.zalrolin.extensions.asvs.model.ASVS;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The ASVS standard as a whole.
 */
public final class ASVSManager {

  private ASVSManager() {
  }

  public static ASVS getASVS() {
    return ASVSData.get(Locale.ENGLISH);
  }

  /**
   * The CWE numbers of every requirement, in requirement order; a CWE used by several
   * requirements is listed each time.
   */
  public static List<Integer> getAllCweCodes() {
    return RequirementManager.getAllRequirements().stream()
        .flatMap(requirement -> requirement.getCwe().stream())
        .collect(Collectors.toList());
  }
}
