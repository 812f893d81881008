package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Whitespace-only formatter: the brace nesting of code blocks drives the indentation depth, but no
 * line is ever rejoined or re-wrapped. Lines inside multi-line brace blocks that are not code bodies,
 * and inside multi-line quoted strings, are treated as data and emitted untouched.
 *
 * <p>Tabs are converted to spaces, trailing whitespace is removed from re-indented lines and the
 * result ends with a newline.</p>
 */
public final class TclFormatter {

  /** Default indentation width when no workspace configuration is found or it is invalid. */
  static final int DEFAULT_INDENTATION = 2;

  /** Commands whose {@code {block}} arguments are treated as code (their lines are re-indented). */
  private static final Set<String> CONTROLS = Set.of(
    "if", "elseif", "else", "for", "foreach", "while", "switch", "eval", "catch", "try");

  /**
   * Per thread, so concurrent format calls on different threads do not overwrite each other's
   * failure reason.
   */
  private static final ThreadLocal<String> failure = new ThreadLocal<>();

  private TclFormatter() {
    // utility
  }

  /** The reason the most recent {@link #format} call on this thread failed, or null. */
  @Nullable
  public static String lastFailure() {
    return failure.get();
  }

  /**
   * Formats the given Tcl script. If the script cannot be parsed, the original source is returned
   * unchanged and the reason is recorded in {@link #lastFailure()}.
   *
   * @param filePath the file or directory used to find {@code .linty/formatting.yml}. May be
   *                 {@code null}; a default indentation is used in that case.
   */
  public static String format(@Nullable String source, @Nullable String filePath) {
    // Cleared first so a success that follows a failure reports null.
    failure.remove();
    if (source == null || source.isEmpty()) {
      // A null source becomes an empty string, and an empty source is returned without adding a
      // newline.
      return source == null ? "" : source;
    }
    // Kept so that a parse failure returns the input with its original newlines and tabs.
    String original = source;
    int indent = indentation(filePath);
    // Newlines and tabs are normalized before parsing, so token line numbers match the lines that
    // are split and re-indented later.
    source = normalizeNewlines(source).replace("\t", " ".repeat(indent));
    try {
      TclTree tree = TclParser.parseScript(source);
      return endWithNewline(indent(source, tree, indent));
    } catch (Exception ex) {
      failure.set(ex.toString());
      return original;
    }
  }

  /**
   * Indentation width from {@code .linty/formatting.yml} in {@code filePath} if it is a directory,
   * otherwise in its parent directory.
   */
  static int indentation(@Nullable String filePath) {
    if (filePath == null || filePath.isBlank()) {
      return DEFAULT_INDENTATION;
    }
    try {
      Path root = Path.of(filePath);
      if (!Files.isDirectory(root)) {
        // getParent returns null for a single-segment relative path; that case is handled below.
        root = root.getParent();
      }
      if (root == null) {
        return DEFAULT_INDENTATION;
      }
      Path config = root.resolve(".linty").resolve("formatting.yml");
      if (!Files.isRegularFile(config)) {
        return DEFAULT_INDENTATION;
      }
      return indentationValue(Files.readString(config));
    } catch (Exception ex) {
      return DEFAULT_INDENTATION;
    }
  }

  /**
   * Reads the {@code tcl:} → {@code indentation:} field from a {@code formatting.yml} body
   * without taking a YAML dependency. Only the first found value is considered. Invalid or missing
   * values fall back to {@link #DEFAULT_INDENTATION}.
   */
  static int indentationValue(@Nullable String yaml) {
    if (yaml == null) {
      return DEFAULT_INDENTATION;
    }
    String section = "";
    for (String raw : yaml.split("\\R")) {
      // A # only starts a comment when whitespace precedes it, so "indentation: 4#x" is left to
      // fail parsing and yields the default.
      String uncommented = raw.replaceFirst("\\s+#.*$", "");
      // An unindented line that is not a comment starts a new section named by the lowercased text
      // before its first colon. A line with no colon, or with a colon at position 0, clears the
      // section.
      if (!raw.isEmpty() && !Character.isWhitespace(raw.charAt(0)) && raw.charAt(0) != '#') {
        String trimmed = uncommented.strip();
        int colon = trimmed.indexOf(':');
        section = colon > 0 ? trimmed.substring(0, colon).strip().toLowerCase(Locale.ROOT) : "";
      } else if ("tcl".equals(section)) {
        String trimmed = uncommented.strip();
        if (trimmed.toLowerCase(Locale.ROOT).startsWith("indentation:")) {
          String value = trimmed.substring("indentation:".length()).strip();
          try {
            int parsed = Integer.parseInt(value);
            // "indentation: 4" gives 4. A value of zero or less, such as "indentation: 0", gives
            // 2.
            return parsed > 0 ? parsed : DEFAULT_INDENTATION;
          } catch (NumberFormatException ex) {
            return DEFAULT_INDENTATION;
          }
        }
      }
    }
    return DEFAULT_INDENTATION;
  }

  /**
   * 1-based source lines of the opening and closing braces of a block.
   */
  private record Span(int openLine, int closeLine) {
  }

  private static String indent(String source, TclTree tree, int indent) {
    // code blocks: their lines are re-indented by nesting depth
    List<Span> code = new ArrayList<>();
    // data blocks: multi-line blocks whose lines must be emitted untouched
    List<Span> data = new ArrayList<>();

    List<CurlyBracesBlockTree> bodies = new ArrayList<>();
    if (tree instanceof ScriptFileTree scriptFile) {
      walkCommands(scriptFile.commandsAndTerminators(), bodies);
    }
    for (CurlyBracesBlockTree body : bodies) {
      code.add(span(body));
    }
    // Single-line blocks are not recorded, since their line is re-indented as a whole.
    for (TclTree child : tree.allChildren(TclTree.Kind.CURLY_BRACES_BLOCK)) {
      if (child instanceof CurlyBracesBlockTree block && !contains(bodies, block)) {
        Span span = span(block);
        if (span.openLine() != span.closeLine()) {
          data.add(span);
        }
      }
    }
    // The lines after the first of a multi-line quoted string are part of its value, so they are
    // data too.
    for (TclTree child : tree.allChildren(TclTree.Kind.STRING)) {
      StringTree string = (StringTree) child;
      if (string.leftQuote().line() != string.rightQuote().line()) {
        data.add(new Span(string.leftQuote().line(), string.rightQuote().line()));
      }
    }

    List<String> lines = splitLines(source);
    StringBuilder out = new StringBuilder();
    for (int index = 0; index < lines.size(); index++) {
      if (index > 0) {
        out.append('\n');
      }
      int line = index + 1;
      String raw = lines.get(index);
      // The opening line of a data block is still re-indented. Only the lines after it, up to and
      // including the closing line, are copied raw.
      if (inside(data, line)) {
        out.append(raw);
        continue;
      }
      String content = trimTrailing(raw).stripLeading();
      if (content.isEmpty()) {
        // keep the line as an empty line so paragraphs survive the reindenting
        continue;
      }
      int level = openBlocks(code, line);
      // On "} else {" inside one body, level is 1, and both leadingCloses and closingBlocks are 1,
      // so the line gets depth 0. The min stops leading braces of data blocks from dedenting
      // further.
      int dedent = Math.min(leadingCloses(content), closingBlocks(code, line));
      out.append(" ".repeat(Math.max(0, level - dedent) * indent)).append(content);
    }
    return out.toString();
  }

  /**
   * Collects the code-block bodies, recursing into control-flow commands and embedded code bodies.
   * Only these bodies are re-indented; everything else is assumed to be data.
   */
  private static void walkCommands(@Nullable CommandsAndTerminatorsTree commands, List<CurlyBracesBlockTree> bodies) {
    if (commands == null) {
      return;
    }
    for (TreeFactory.Tuple<CommandTree, TerminatorTree> command : commands.commandsAndTerminators()) {
      // An entry can hold only a terminator, with no command.
      if (command.first() != null) {
        walkCommand(command.first(), bodies);
      }
    }
  }

  private static void walkCommand(CommandTree command, List<CurlyBracesBlockTree> bodies) {
    if (command instanceof WithBodyTree withBody) {
      mark(withBody.body(), bodies);
    }
    // For a control command, every brace-block argument is code and the other arguments are
    // searched for nested commands. The early return skips walkCode, which would treat those
    // blocks as data.
    if (command instanceof UnknownCommandTree unknown && CONTROLS.contains(commandName(unknown))) {
      for (TclTree element : unknown.elements()) {
        if (element instanceof CurlyBracesBlockTree block) {
          mark(block, bodies);
        } else {
          walkCode(element, bodies);
        }
      }
      return;
    }
    walkCode(command, bodies);
  }

  /** Marks a block as code and recurses into the commands it contains. */
  private static void mark(CurlyBracesBlockTree block, List<CurlyBracesBlockTree> bodies) {
    // A block can be reached both as a WithBodyTree body and through walking, so it is added only
    // once.
    if (!contains(bodies, block)) {
      bodies.add(block);
    }
    walkCommands(block.commandsAndTerminators(), bodies);
  }

  private static void walkCode(TclTree tree, List<CurlyBracesBlockTree> bodies) {
    if (!(tree instanceof TreeImpl)) {
      return;
    }
    for (TclTree child : ((TreeImpl) tree).getChildren()) {
      if (child instanceof CurlyBracesBlockTree) {
        // skip: brace blocks outside control commands and bodies are data
      } else if (child instanceof BracketsBlockTree brackets) {
        walkCommands(brackets.commandsAndTerminators(), bodies);
      } else if (child instanceof ParenthesesBlockTree parentheses) {
        walkCommands(parentheses.commandsAndTerminators(), bodies);
      } else if (child instanceof CommandTree nested) {
        walkCommand(nested, bodies);
      } else {
        walkCode(child, bodies);
      }
    }
  }

  private static String commandName(UnknownCommandTree command) {
    if (command.elements().isEmpty()) {
      return "";
    }
    SyntaxToken token = command.elements().get(0).firstToken();
    return token == null ? "" : token.text();
  }

  /** Identity (not value) containment check. */
  private static boolean contains(List<CurlyBracesBlockTree> bodies, CurlyBracesBlockTree block) {
    for (CurlyBracesBlockTree body : bodies) {
      if (body == block) {
        return true;
      }
    }
    return false;
  }

  private static Span span(CurlyBracesBlockTree block) {
    return new Span(
      block.leftCurlyBrace().line(),
      block.rightCurlyBrace().line());
  }

  private static int openBlocks(List<Span> spans, int line) {
    int count = 0;
    for (Span span : spans) {
      // A block counts on its closing line but not on its opening line. The closing line is then
      // corrected by the dedent.
      if (span.openLine() < line && span.closeLine() >= line) {
        count++;
      }
    }
    return count;
  }

  private static int closingBlocks(List<Span> spans, int line) {
    int count = 0;
    for (Span span : spans) {
      if (span.openLine() < line && span.closeLine() == line) {
        count++;
      }
    }
    return count;
  }

  private static boolean inside(List<Span> spans, int line) {
    for (Span span : spans) {
      if (span.openLine() < line && line <= span.closeLine()) {
        return true;
      }
    }
    return false;
  }

  /** Counts the closing braces at the start of a line, skipping the spaces between them. */
  private static int leadingCloses(String content) {
    int count = 0;
    int index = 0;
    while (index < content.length() && content.charAt(index) == '}') {
      count++;
      index++;
      // Only spaces are skipped between braces, so "} }" counts 2. Tabs are already spaces at this
      // point.
      while (index < content.length() && content.charAt(index) == ' ') {
        index++;
      }
    }
    return count;
  }

  private static String trimTrailing(String line) {
    int end = line.length();
    while (end > 0 && (line.charAt(end - 1) == ' ' || line.charAt(end - 1) == '\t')) {
      end--;
    }
    return line.substring(0, end);
  }

  private static List<String> splitLines(String source) {
    // One trailing newline is dropped so that splitting does not produce an extra empty last line.
    // The -1 limit keeps any further empty lines: "a\n\n" gives ["a", ""].
    String body = source.endsWith("\n") ? source.substring(0, source.length() - 1) : source;
    if (body.isEmpty()) {
      return List.of();
    }
    return List.of(body.split("\n", -1));
  }

  private static String normalizeNewlines(String source) {
    // \r\n is replaced first so that it becomes one newline, not two.
    return source.replace("\r\n", "\n").replace('\r', '\n');
  }

  private static String endWithNewline(String source) {
    // An empty result stays empty.
    if (!source.isEmpty() && !source.endsWith("\n")) {
      return source + "\n";
    }
    return source;
  }
}
