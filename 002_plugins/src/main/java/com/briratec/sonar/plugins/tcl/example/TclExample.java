/*
 * Command-line demo of the Tcl library. It reads a UTF-8 file, builds its outline and its
 * formatted text, and exits with 1 if the outline reports a parse failure. Otherwise it prints the
 * symbol tree, the formatted source and, when a second argument is given, the definitions and
 * references of that name. The relations step indexes the source once under the file's URI, then
 * queries that same URI at each whole-word occurrence and merges the answers into sets ordered by
 * position.
 */
package com.briratec.sonar.plugins.tcl.example;

import com.briratec.sonar.plugins.tcl.parser.TclFormatter;
import com.briratec.sonar.plugins.tcl.parser.TclOutline;
import com.briratec.sonar.plugins.tcl.parser.TclRelationIndex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Example caller of the library: prints a Tcl file's outline, its formatted text and the
 * definitions and references of a name.
 *
 * <p>Usage: {@code TclExample <file.tcl> [name]}. Exits with 1 when the file does not parse.</p>
 */
public final class TclExample {

  /**
   * Used as the TreeSet comparator, so two locations with the same start and end count as one.
   * Answers gathered from different occurrences therefore merge without duplicates.
   */
  private static final Comparator<TclRelationIndex.Location> BY_START =
    Comparator.comparingInt(TclRelationIndex.Location::start).thenComparingInt(TclRelationIndex.Location::end);

  private TclExample() {
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("usage: TclExample <file.tcl> [name]");
      // A missing file argument exits with 2, kept apart from the exit code 1 used for a parse
      // failure.
      System.exit(2);
    }
    Path file = Path.of(args[0]);
    String source = Files.readString(file, StandardCharsets.UTF_8);

    TclOutline.Analysis analysis = TclOutline.analyze(source);
    // Formatting runs before the parse check so that lastFailure holds this file's message when it
    // is printed. The absolute path is what the formatter uses to find the workspace
    // .linty/formatting.yml.
    String formatted = TclFormatter.format(source, file.toAbsolutePath().toString());
    if (!analysis.parsed()) {
      System.out.println("Parse error in " + file + ": " + TclFormatter.lastFailure());
      System.exit(1);
    }

    System.out.println("== Outline");
    printOutline(source, analysis.symbols(), "");
    System.out.println("== Formatted");
    System.out.print(formatted);
    if (args.length > 1) {
      printRelations(file.toUri().toString(), source, args[1]);
    }
  }

  private static void printOutline(String source, List<TclOutline.Symbol> symbols, String indent) {
    for (TclOutline.Symbol symbol : symbols) {
      System.out.println(indent + symbol.kind() + " " + symbol.name() + " (" + position(source, symbol.selectionStart())
        + "-" + position(source, symbol.end()) + ")");
      // Recursion adds two spaces per nesting level, so children print indented under their
      // parent.
      printOutline(source, symbol.children(), indent + "  ");
    }
  }

  /**
   * Asks the index at each whole-word occurrence of the name and joins the answers. The index leaves
   * out the definition under the caret, so a definition shows once another occurrence names it.
   */
  private static void printRelations(String uri, String source, String name) {
    System.out.println("== Relations of " + name);
    // The source has to be indexed under this URI before any call to at with the same URI.
    TclRelationIndex.update(uri, source, null, null, null);
    Set<TclRelationIndex.Location> definitions = new TreeSet<>(BY_START);
    Set<TclRelationIndex.Location> references = new TreeSet<>(BY_START);
    // Each search restarts at at + 1, so overlapping occurrences are found as well.
    for (int at = source.indexOf(name); at >= 0; at = source.indexOf(name, at + 1)) {
      int end = at + name.length();
      // Because && binds tighter than ||, the occurrence is skipped when either neighbour is a
      // letter, digit or underscore. For name "area", the match inside "areas" is skipped, while
      // "::area" counts because ':' is not a name character.
      if (at > 0 && isNameChar(source.charAt(at - 1)) || end < source.length() && isNameChar(source.charAt(end))) {
        continue;
      }
      TclRelationIndex.Result result = TclRelationIndex.at(uri, at);
      definitions.addAll(result.definitions());
      references.addAll(result.references());
    }
    // "not found" depends only on references; the definitions set is still printed afterwards.
    if (references.isEmpty()) {
      System.out.println("not found");
    }
    print("definition", source, definitions);
    print("reference", source, references);
  }

  private static void print(String label, String source, Set<TclRelationIndex.Location> locations) {
    for (TclRelationIndex.Location location : locations) {
      System.out.println(label + " " + position(source, location.start()) + " "
        + source.substring(location.start(), location.end()));
    }
  }

  private static boolean isNameChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  /** 1-based line and column of a character offset. */
  private static String position(String source, int offset) {
    // Counts the newlines before offset. For "ab\ncd" at offset 4, line becomes 2 and lineStart 3,
    // which gives "2:2". The length bound keeps an offset past the end from throwing.
    int line = 1;
    int lineStart = 0;
    for (int i = 0; i < offset && i < source.length(); i++) {
      if (source.charAt(i) == '\n') {
        line++;
        lineStart = i + 1;
      }
    }
    return line + ":" + (offset - lineStart + 1);
  }
}
