package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;
import com.sonar.sslr.api.RecognitionException;

import java.util.Collections;

import org.jspecify.annotations.Nullable;

/**
 * A braced block whose body is parsed as a Tcl script only on demand and within size limits;
 * otherwise it has no commands child.
 */
public class CurlyBracesBlockTreeImpl extends TreeImpl implements CurlyBracesBlockTree {

  /**
   * Body size limit for interpreting a {@code {...}} block as a script when it is neither a
   * procedure body nor a namespace eval script and has a parent.
   */
  private static final int MAX_ORDINARY_BODY = 64 * 1024;

  /**
   * Body size limit for procedure bodies and namespace eval scripts; no larger body is ever
   * interpreted as a script.
   */
  private static final int MAX_INTERPRETED_BODY = 256 * 1024;

  private final SyntaxToken leftCurlyBrace;
  private final SyntaxToken rightCurlyBrace;
  private final String source;
  private final int bodyFrom;
  private final int bodyTo;
  /**
   * Set before parsing starts, so a parse that throws is never retried and later calls return the
   * cached null.
   */
  private boolean resolved = false;
  @Nullable
  private CommandsAndTerminatorsTree commandsAndTerminators;

  public CurlyBracesBlockTreeImpl(SyntaxToken leftCurlyBrace, SyntaxToken rightCurlyBrace, String source, int bodyFrom, int bodyTo) {
    super(Kind.CURLY_BRACES_BLOCK);
    this.leftCurlyBrace = leftCurlyBrace;
    this.rightCurlyBrace = rightCurlyBrace;
    this.source = source;
    this.bodyFrom = bodyFrom;
    this.bodyTo = bodyTo;
  }

  @Override
  public void accept(DoubleDispatchVisitor v) {
    v.visitCurlyBracesBlock(this);
  }

  @Override
  public Kind kind() {
    return Kind.CURLY_BRACES_BLOCK;
  }

  @Override
  protected Iterable<TclTree> children() {
    // Walking the children triggers the lazy parse of the body.
    CommandsAndTerminatorsTree commands = commandsAndTerminators();
    return Iterables.concat(
      Collections.singleton(leftCurlyBrace),
      commands != null ? Collections.singleton(commands) : Collections.emptyList(),
      Collections.singleton(rightCurlyBrace));
  }

  @Override
  public SyntaxToken leftCurlyBrace() {
    return leftCurlyBrace;
  }

  /**
   * Resolves the body lazily on first access and keeps the result.
   */
  @Nullable
  @Override
  public CommandsAndTerminatorsTree commandsAndTerminators() {
    // The outcome depends on parent() at first access and is then cached, so the block must be
    // linked to its parent before anything reads its commands or children.
    if (!resolved) {
      resolved = true;
      commandsAndTerminators = interpretBody();
    }
    return commandsAndTerminators;
  }

  @Nullable
  private CommandsAndTerminatorsTree interpretBody() {
    int length = bodyTo - bodyFrom;
    // An empty body such as {} never yields a commands child.
    if (length == 0 || !interpretAsScript(length)) {
      return null;
    }
    // Pad the body with line breaks and spaces up to the left curly brace position so that the
    // parsed tokens keep their original line and column.
    String script = "\n".repeat(Math.max(0, leftCurlyBrace.line() - 1)) +
      " ".repeat(Math.max(0, leftCurlyBrace.column() + 1)) +
      source.substring(bodyFrom, bodyTo);
    try {
      ScriptFileTree parsed = (ScriptFileTree) TclParser.parseScript(script);
      return parsed.commandsAndTerminators();
    } catch (RecognitionException e) {
      return null;
    }
  }

  private boolean interpretAsScript(int length) {
    if (length > MAX_INTERPRETED_BODY) {
      return false;
    }
    TclTree parent = parent();
    // The identity check gives the larger limit only to the body block itself, not to other braced
    // arguments of the same command, such as a proc argument list.
    if (parent instanceof ProcTree && ((ProcTree) parent).body() == this) {
      return true;
    }
    if (parent instanceof NamespaceEvalTree && ((NamespaceEvalTree) parent).body() == this) {
      return true;
    }
    // A block with no parent may reach 256 KiB; any other block is limited to 64 KiB.
    return parent == null || length <= MAX_ORDINARY_BODY;
  }

  @Override
  public SyntaxToken rightCurlyBrace() {
    return rightCurlyBrace;
  }

}
