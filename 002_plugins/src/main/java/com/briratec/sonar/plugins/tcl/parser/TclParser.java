/*
 * Parses Tcl source into a tree whose nodes link back to their parents. Each parse pushes its
 * source text onto a per-thread stack for the length of the call, so tree-building actions run
 * during that parse can read it through currentSource, and nested parses each see their own text.
 * parseScript also reuses parser instances from a per-thread pool.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.annotations.VisibleForTesting;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;
import com.sonar.sslr.api.typed.ActionParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

import org.sonar.sslr.grammar.GrammarRuleKey;

public class TclParser extends ActionParser<TclTree> {

  /**
   * A parser is off this deque while it runs, so a parseScript call made during another parse on
   * the same thread gets a different instance.
   */
  private static final ThreadLocal<Deque<TclParser>> SCRIPT_PARSERS =
    ThreadLocal.withInitial(ArrayDeque::new);
  private static final ThreadLocal<Deque<String>> SOURCES =
    ThreadLocal.withInitial(ArrayDeque::new);

  private final Charset charset;

  public TclParser(Charset charset) {
    super(
      charset,
      TclLexer.createGrammarBuilder(),
      TclGrammar.class,
      new TreeFactory(),
      new TclNodeBuilder(),
      TclLexer.SCRIPT_FILE);
    this.charset = charset;
  }

  @VisibleForTesting
  public TclParser(Charset charset, GrammarRuleKey rootRuleKey) {
    super(
      charset,
      TclLexer.createGrammarBuilder(),
      TclGrammar.class,
      new TreeFactory(),
      new TclNodeBuilder(),
      rootRuleKey);
    this.charset = charset;
  }

  public static ActionParser<TclTree> createParser(Charset charset) {
    return new TclParser(charset);
  }

  /** Parses a script with a parser reused from a per-thread pool. */
  static TclTree parseScript(String source) {
    Deque<TclParser> parsers = SCRIPT_PARSERS.get();
    TclParser parser = parsers.pollFirst();
    if (parser == null) {
      parser = new TclParser(StandardCharsets.UTF_8);
    }
    try {
      return parser.parse(source);
    } finally {
      // Returned in finally so a failed parse does not lose the instance.
      parsers.addFirst(parser);
    }
  }

  /**
   * Valid only while parse is running on this thread; otherwise it throws.
   */
  static String currentSource() {
    String source = SOURCES.get().peek();
    if (source == null) {
      throw new IllegalStateException("No Tcl source is being parsed");
    }
    return source;
  }

  /**
   * Sets the parent of every non-null descendant; recursion depth grows with the depth of the
   * tree.
   */
  private static TclTree createParentLink(TreeImpl parent) {
    if (!parent.isLeaf()) {
      for (TclTree nextTree : parent.getChildren()) {
        var next = (TreeImpl) nextTree;
        if (next != null) {
          next.setParent(parent);
          createParentLink(next);
        }
      }
    }
    return parent;
  }

  @Override
  public TclTree parse(File file){
    try{
      // Decoded with this parser's charset and then parsed as text; an IOException is rethrown
      // unchecked.
      var source = new String(Files.readAllBytes(file.toPath()), charset);
      return parse(source);
    } catch (IOException e){
      throw new RuntimeException(e);
    }
  }

  @Override
  public TclTree parse(String source) {
    // Pushed before the superclass parse so factory actions can reach the text, and popped in
    // finally so a failed parse leaves the stack as it was.
    SOURCES.get().push(source);
    try {
      return createParentLink((TreeImpl) super.parse(source));
    } finally {
      SOURCES.get().pop();
    }
  }


}
