/*
 * Turns Tcl source into a nested outline of named symbols with character-offset ranges. analyze
 * parses the script, then a Collector visitor walks the tree. Procs, namespace evals and
 * recognized declaration or control commands open a node that gathers the symbols found inside
 * them, while package and variable declarations become leaf nodes. The Collector keeps a stack of
 * open nodes whose top is the parent of each new symbol, so every successful open must be matched
 * by one close after its contents are scanned. When the walk ends, the mutable nodes are frozen
 * into immutable Symbol records.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

/**
 * Builds the Document Outline symbol tree by walking the Tcl tree.
 *
 * <p>Ranges come from CST token offsets. A selection range is clamped into its
 * enclosing range; when a selection has no extent, the enclosing range is reused.
 */
public final class TclOutline {

  /** Control-flow commands reported as outline symbols. */
  private static final Set<String> CONTROLS =
    Set.of(
      "if",
      "for",
      "foreach",
      "while",
      "switch"
    );

  private TclOutline() {
  }

  /** Analyzes source, returning {@code parsed=false} for invalid source. */
  public static Analysis analyze(String source) {
    // Empty or whitespace-only source counts as parsed with no symbols, and the parser is never
    // invoked.
    if (source == null || source.isBlank()) {
      return new Analysis(true, List.of());
    }
    try {
      // A fresh parser is built for each call, and any RuntimeException from parsing or walking
      // lands in the catch below.
      TclTree root = new TclParser(StandardCharsets.UTF_8).parse(source);
      Collector collector = new Collector(source);
      root.accept(collector);
      return new Analysis(true, collector.symbols());
    } catch (RuntimeException e) {
      // A failure is reported as a flag rather than thrown, and no partial outline is kept.
      return new Analysis(false, List.of());
    }
  }

  /** One document symbol in the outline returned by {@link #analyze(String)}. */
  public record Symbol(
    String name, String detail, String kind,
    int start, int end, int selectionStart, int selectionEnd,
    List<Symbol> children
  ) {
  }

  /** A script plus the outline symbols found in it. */
  public record Analysis(boolean parsed, List<Symbol> symbols) {
  }

  /** A half-open source range, in character offsets relative to the script. */
  private record Span(int start, int end) {
  }

  /** Visitor building the symbol tree. */
  private static final class Collector extends DoubleDispatchVisitor {

    /**
     * Kept to turn token line and column positions into offsets and to read a word's text.
     */
    private final String source;
    /**
     * Nodes still open, innermost on top; attach adds each new symbol to the top one.
     */
    private final Deque<Node> stack = new ArrayDeque<>();
    /**
     * Symbols added while no node was open, in source order.
     */
    private final List<Node> roots = new ArrayList<>();

    private Collector(String source) {
      this.source = source;
    }

    /**
     * Call only after the walk ends, because freezing copies each node's children as they are at
     * that moment.
     */
    private List<Symbol> symbols() {
      List<Symbol> out = new ArrayList<>();
      for (Node root : roots) {
        out.add(root.freeze());
      }
      return List.copyOf(out);
    }

    @Override
    public void visitProc(ProcTree tree) {
      // open fails when the name is blank or the proc has no token range; the body is still
      // scanned, so nested symbols attach to the enclosing parent instead.
      if (open(tree, tree.name(), "proc", simpleName(tree.name()), "proc")) {
        // Only the body is walked, so the name and argument list yield no symbols of their own.
        scan(tree.body());
        // Pops the node pushed by open, keeping the stack balanced.
        close();
      } else {
        scan(tree.body());
      }
    }

    @Override
    public void visitNamespaceEval(NamespaceEvalTree tree) {
      // Same shape as visitProc: symbols declared in the body nest under the namespace when it
      // could be opened.
      if (open(tree, tree.name(), "namespace", simpleName(tree.name()), "namespace")) {
        scan(tree.body());
        close();
      } else {
        scan(tree.body());
      }
    }

    @Override
    public void visitPackageProvide(PackageProvideTree tree) {
      // A leaf is never pushed, so anything found in its contents attaches to the current parent
      // as a sibling.
      addLeaf(
        tree,
        tree.name(),
        "package",
        simpleName(tree.name()),
        "package"
      );
      scanContents(tree);
    }

    @Override
    public void visitVariable(VariableTree tree) {
      // Like package provide, a variable is a leaf whose contents nest under the current parent.
      addLeaf(tree, tree.name(), "variable", simpleName(tree.name()), "variable");
      scanContents(tree);
    }

    @Override
    public void visitUnknownCommand(UnknownCommandTree tree) {
      // Commands the parser has no dedicated tree for are matched by their leading words here.
      Command command = recognize(tree);
      if (command == null) {
        scanContents(tree);
        return;
      }
      if (open(
        tree,
        command.selection(),
        command.kind(),
        command.name(),
        command.detail()
      )) {
        scanContents(tree);
        close();
      } else {
        scanContents(tree);
      }
    }

    /**
     * Walks every child of a TreeImpl; a tree of any other class is skipped and yields no symbols.
     */
    private void scanContents(TclTree tree) {
      if (tree instanceof TreeImpl impl) {
        for (TclTree child : impl.getChildren()) {
          scan(child);
        }
      }
    }

    /**
     * Recognizes a declaration or control command from its leading words, or returns
     * {@code null} when the command is not one.
     */
    private Command recognize(UnknownCommandTree tree) {
      List<TclTree> elements = tree.elements();
      if (elements.isEmpty()) {
        return null;
      }
      String head = wordText(elements.get(0));
      // An empty string when the command has a single word, so every check on the argument fails.
      String argument = elements.size() > 1 ? wordText(elements.get(1)) : "";
      // Checked first: a control command is named by its own keyword, such as if, with empty
      // detail and its first word as selection.
      if (CONTROLS.contains(head)) {
        return new Command(head, head, "", elements.get(0));
      }
      if ("constructor".equals(head)) {
        return new Command(
          "constructor",
          "constructor",
          "constructor",
          elements.get(0)
        );
      }
      // For example method ::a::run {} {} gives a method named run, selected on its name word.
      if ("method".equals(head) && elements.size() > 1) {
        return new Command(
          "method",
          simpleName(wordText(elements.get(1))),
          "method",
          elements.get(1)
        );
      }
      // Matches oo::class create, ::oo::class create or class create; oo::class create Foo gives
      // class Foo, and with no word after create no symbol is made.
      if (isClassCreate(head, argument)) {
        TclTree name = wordAfter(elements, "create");
        if (name == null) {
          return null;
        }
        return new Command(
          "class",
          simpleName(wordText(name)),
          "class",
          name
        );
      }
      // For example oo::define Foo {...} reports class Foo with detail oo::define, selected on the
      // name word.
      if (isDefine(head) && elements.size() > 1) {
        return new Command(
          "class",
          simpleName(argument),
          "oo::define",
          elements.get(1)
        );
      }
      // A -command option names the ensemble ahead of the word after create, so namespace ensemble
      // create -command ::a::b gives ensemble b.
      if ("namespace".equals(stripColons(head)) && "ensemble".equals(argument)) {
        TclTree name = wordAfter(elements, "-command");
        if (name == null) {
          name = wordAfter(elements, "create");
        }
        if (name == null) {
          return null;
        }
        return new Command(
          "ensemble",
          simpleName(wordText(name)),
          "namespace ensemble",
          name
        );
      }
      return null;
    }

    /**
     * Adds a container symbol and makes it the parent for what follows; when create rejects it,
     * nothing is pushed and false tells the caller not to call close.
     */
    private boolean open(
      TclTree rangeTree, TclTree selectionTree,
      String kind, String name, String detail
    ) {
      Node node = create(rangeTree, selectionTree, kind, name, detail);
      if (node == null) {
        return false;
      }
      attach(node);
      stack.push(node);
      return true;
    }

    /**
     * Adds a symbol that never becomes a parent; a rejected one is dropped without notice.
     */
    private void addLeaf(
      TclTree rangeTree, TclTree selectionTree,
      String kind, String name, String detail
    ) {
      Node node = create(rangeTree, selectionTree, kind, name, detail);
      if (node != null) {
        attach(node);
      }
    }

    private Node create(
      TclTree rangeTree, TclTree selectionTree,
      String kind, String name, String detail
    ) {
      // simpleName returns null for blank names and for names ending in ::, such as Foo::, so
      // those are skipped here.
      if (name == null || name.isBlank()) {
        return null;
      }
      Span range = span(rangeTree);
      // A tree lacking either boundary token has no range, and a symbol cannot be placed without
      // one.
      if (range == null) {
        return null;
      }
      Span selection = span(selectionTree);
      return node(
        name,
        detail,
        kind,
        range,
        selection == null ? range : selection
      );
    }

    private void close() {
      stack.pop();
    }

    private void attach(Node node) {
      if (stack.isEmpty()) {
        roots.add(node);
      } else {
        stack.peek().children.add(node);
      }
    }

    /** A word's source text, trimmed and with one level of braces or quotes removed. */
    private String wordText(TclTree tree) {
      Span range = span(tree);
      // Out-of-bounds or inverted spans read as an empty word, which matches no keyword in
      // recognize.
      if (
        range == null
        || range.start() < 0
        || range.end() > source.length()
        || range.end() < range.start()
      ) {
        return "";
      }
      // For example {Foo} reads as Foo, and a quoted " a b " reads as a b after both trims.
      return unwrap(source.substring(range.start(), range.end()).trim());
    }

    /** A CST node's half-open source range, or {@code null} when it has no real extent. */
    private Span span(TclTree tree) {
      if (tree == null || tree.firstToken() == null || tree.lastToken() == null) {
        return null;
      }
      // The span runs from where the first token starts to where the last token ends, covering the
      // whole tree.
      int start = offset(
        tree.firstToken().line(),
        tree.firstToken().column()
      );
      int end = offset(tree.lastToken().endLine(), tree.lastToken().endColumn());
      if (start < 0 || end < start) {
        return null;
      }
      return new Span(start, end);
    }

    /**
     * Maps a one-based line and zero-based column to a character offset, so
     * {@code offset(2, 0)} is right after line 1's newline.
     */
    private int offset(int line, int column) {
      // Rescans from the start of the text on every call, so each lookup costs time in proportion
      // to the offset.
      int pos = 0;
      int current = 1;
      while (current < line && pos < source.length()) {
        char c = source.charAt(pos++);
        // \n, \r\n and a lone \r each end one line; for ab\r\ncd, offset(2, 1) moves past a, b, \r
        // and \n to position 4 and returns 5, the d.
        if (c == '\n') {
          current++;
        } else if (c == '\r') {
          if (pos < source.length() && source.charAt(pos) == '\n') {
            pos++;
          }
          current++;
        }
      }
      // A line past the end leaves pos at the text length, so the result can exceed it; a negative
      // column counts as zero.
      return pos + Math.max(0, column);
    }

    private TclTree wordAfter(List<TclTree> elements, String marker) {
      // Stops one short of the end so a marker in the last word finds no successor; the first
      // matching marker wins.
      for (int index = 0; index < elements.size() - 1; index++) {
        if (marker.equals(wordText(elements.get(index)))) {
          return elements.get(index + 1);
        }
      }
      return null;
    }
  }

  /** A recognized declaration command, fully described at the point it is found. */
  private record Command(String kind, String name, String detail, TclTree selection) {
  }

  /**
   * Leading colons on the head are ignored, but the second word must be exactly create.
   */
  private static boolean isClassCreate(String head, String argument) {
    String command = stripColons(head);
    return
      ("oo::class".equals(command) || "class".equals(command))
      && "create".equals(argument);
  }

  private static boolean isDefine(String head) {
    String command = stripColons(head);
    return "oo::define".equals(command) || "define".equals(command);
  }

  /**
   * Removes leading :: pairs only, so ::oo::class becomes oo::class and :::x becomes :x; null
   * becomes the empty string.
   */
  private static String stripColons(String text) {
    if (text == null) {
      return "";
    }
    int index = 0;
    while (
      index + 1 < text.length()
      && text.charAt(index) == ':'
      && text.charAt(index + 1) == ':'
    ) {
      index += 2;
    }
    return text.substring(index);
  }

  /**
   * Prefers the name tree's own name and falls back to collapsing its full text when that is null
   * or blank.
   */
  private static String simpleName(NameTree name) {
    if (name == null) {
      return null;
    }
    String simple = name.name();
    return simple == null || simple.isBlank() ? simpleName(name.text()) : simple;
  }

  /** A namespace-qualified word collapses to its bare name ({@code Foo::bar} to {@code bar}). */
  private static String simpleName(String text) {
    if (text == null) {
      return null;
    }
    String trimmed = text.trim();
    if (trimmed.isEmpty()) {
      return null;
    }
    // Takes the part after the last ::, so a::b::c gives c.
    int index = trimmed.lastIndexOf("::");
    String simple = index < 0 ? trimmed : trimmed.substring(index + 2);
    return simple.isBlank() ? null : simple;
  }

  /** Strips one level of surrounding braces or quotes from a word's text. */
  private static String unwrap(String text) {
    // Only a matching pair of ends counts, so {a" or a lone { is returned unchanged.
    if (
      text.length() >= 2
      && (
        (text.startsWith("{") && text.endsWith("}"))
        || (text.startsWith("\"") && text.endsWith("\""))
      )
    ) {
      return text.substring(1, text.length() - 1).trim();
    }
    return text;
  }

  /**
   * For range [10, 40) and selection [5, 12), the selection start is raised to give [10, 12).
   */
  private static Node node(
    String name, String detail, String kind, Span range, Span selection
  ) {
    int selectedStart = selection.start();
    int selectedEnd = selection.end();
    if (selectedStart < range.start()) {
      selectedStart = range.start();
    }
    if (selectedEnd > range.end()) {
      selectedEnd = range.end();
    }
    // A selection whose end falls before its start becomes empty at its start.
    if (selectedEnd < selectedStart) {
      selectedEnd = selectedStart;
    }
    // A null detail is stored as an empty string, so frozen symbols carry a non-null detail.
    return new Node(
      name,
      detail == null ? "" : detail,
      kind,
      range.start(),
      range.end(),
      selectedStart,
      selectedEnd
    );
  }

  /** Mutable accumulator for one symbol while its subtree is still being walked. */
  private static final class Node {

    private final String name;
    private final String detail;
    private final String kind;
    private final int start;
    private final int end;
    private final int selectionStart;
    private final int selectionEnd;
    /**
     * Filled by attach only while this node is on top of the Collector's stack.
     */
    private final List<Node> children = new ArrayList<>();

    private Node(
      String name, String detail, String kind,
      int start, int end, int selectionStart, int selectionEnd
    ) {
      this.name = name;
      this.detail = detail;
      this.kind = kind;
      this.start = start;
      this.end = end;
      this.selectionStart = selectionStart;
      this.selectionEnd = selectionEnd;
    }

    /**
     * Recursively turns the subtree into immutable Symbols, keeping children in the order they
     * were attached.
     */
    private Symbol freeze() {
      List<Symbol> frozen = new ArrayList<>();
      for (Node child : children) {
        frozen.add(child.freeze());
      }
      return new Symbol(
        name,
        detail,
        kind,
        start,
        end,
        selectionStart,
        selectionEnd,
        List.copyOf(frozen)
      );
    }
  }
}
