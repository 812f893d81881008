/*
 * Parses the bundled pipe-separated ASVS text into a tree of chapters, sections and requirements,
 * and caches one tree per language in static fields. get picks the cached tree and calls load only
 * on first use. load reads the file top to bottom, adding each section to the latest chapter and
 * each requirement to the latest section. The order of lines in the file therefore decides the
 * shape of the tree.
 */
package com.zalrolin.extensions.asvs.managers;

import com.zalrolin.extensions.asvs.model.ASVS;
import com.zalrolin.extensions.asvs.model.Chapter;
import com.zalrolin.extensions.asvs.model.ChapterShortCode;
import com.zalrolin.extensions.asvs.model.Requirement;
import com.zalrolin.extensions.asvs.model.Section;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Reads the ASVS data file (asvs.txt beside this package) once per language: English, or Spanish
 * for an "es" locale.
 */
final class ASVSData {

  private static final String DATA_FILE = "/com/zalrolin/extensions/asvs/asvs.txt";
  private static ASVS english;
  private static ASVS spanish;

  private ASVSData() {
  }

  /**
   * Synchronized so that two first calls cannot both load. A null locale, or any language other
   * than "es", gets English. Every caller shares the one cached tree and its mutable lists.
   */
  static synchronized ASVS get(Locale locale) {
    boolean es = locale != null && "es".equals(locale.getLanguage());
    if (es) {
      spanish = spanish == null ? load(true) : spanish;
      return spanish;
    }
    english = english == null ? load(false) : english;
    return english;
  }

  private static ASVS load(boolean es) {
    String version = "";
    List<Chapter> chapters = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        Objects.requireNonNull(ASVSData.class.getResourceAsStream(DATA_FILE)), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        // The -1 limit keeps trailing empty fields. For example, "2.1.1|1||Text|Texto" still gives
        // five fields, with f[2] empty, so the requirement has no CWEs.
        String[] f = line.split("\\|", -1);
        String code = f[0];
        if ("version".equals(code)) {
          version = f[1];
        } else if (f.length == 3 && !code.contains(".")) {
          chapters.add(new Chapter(ChapterShortCode.valueOf(code), es ? f[2] : f[1]));
        } else if (f.length == 3) {
          List<Section> sections = chapters.get(chapters.size() - 1).getSections();
          Section section = new Section();
          section.setShortCode(code);
          section.setName(es ? f[2] : f[1]);
          section.setOrdinal(sections.size() + 1);
          sections.add(section);
        } else {
          List<Section> sections = chapters.get(chapters.size() - 1).getSections();
          List<Integer> cwe = f[2].isEmpty() ? Collections.emptyList()
              : Arrays.stream(f[2].split(",")).map(Integer::valueOf).collect(Collectors.toList());
          // Requirement lines carry the lowest level in f[1], the CWEs in f[2] and the texts in
          // f[3] and f[4]. A requirement line that comes before any chapter or section fails on
          // get(-1).
          sections.get(sections.size() - 1).getRequirements()
              .add(new Requirement(code, es ? f[4] : f[3], cwe, Integer.parseInt(f[1])));
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Unable to read " + DATA_FILE, e);
    }
    return new ASVS(version, chapters);
  }
}
