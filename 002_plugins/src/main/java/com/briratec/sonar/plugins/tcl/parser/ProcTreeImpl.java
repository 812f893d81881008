/*
 * Immutable node for a proc definition: the keyword, the name, the argument tree and the braced
 * body, reported as children in that order.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;

public class ProcTreeImpl extends TreeImpl implements ProcTree {

  private final SyntaxToken procKeyword;
  private final NameTree name;
  /**
   * A single tree instead of a list, so the whole argument specification counts as one child.
   */
  private final TclTree arguments;
  private final CurlyBracesBlockTree body;

  public ProcTreeImpl(SyntaxToken procKeyword, NameTree name, TclTree arguments, CurlyBracesBlockTree body) {
    super(Kind.PROC);
    this.procKeyword = procKeyword;
    this.name = name;
    this.arguments = arguments;
    this.body = body;
  }

  @Override
  public void accept(DoubleDispatchVisitor v) {
    v.visitProc(this);
  }

  @Override
  public Kind kind() {
    return Kind.PROC;
  }

  @Override
  protected Iterable<TclTree> children() {
    return Iterables.concat(
      Collections.singleton(procKeyword),
      Collections.singleton(name),
      Collections.singleton(arguments),
      Collections.singleton(body));
  }

  @Override
  public SyntaxToken procKeyword() {
    return procKeyword;
  }

  @Override
  public NameTree name() {
    return name;
  }

  @Override
  public TclTree arguments() {
    return arguments;
  }

  /**
   * Returns the very block given to the constructor. CurlyBracesBlockTreeImpl checks parent.body()
   * == this, and when that holds it parses bodies up to 256 KiB instead of the 64 KiB used for
   * other nested blocks.
   */
  @Override
  public CurlyBracesBlockTree body() {
    return body;
  }

  @Override
  public String humanReadableKind() {
    return "proc";
  }

}
