package com.zalrolin.extensions.asvs.managers;

import com.zalrolin.extensions.asvs.model.Chapter;

import java.util.List;
import java.util.Locale;

/**
 * The ASVS chapters, V1 to V14, in the user's language.
 */
public final class ChapterManager {

  private ChapterManager() {
  }

  public static List<Chapter> getAllChapters(Locale locale) {
    return ASVSData.get(locale).getChapters();
  }
}
