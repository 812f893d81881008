/*
 * Immutable node for a puts command that keeps the keyword token and the argument list as given.
 * It dispatches to visitPuts, and its children are the keyword followed by the arguments.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;
import java.util.List;

public class PutsTreeImpl extends TreeImpl implements PutsTree {

  private final SyntaxToken putsKeyword;
  private final List<TclTree> arguments;

  public PutsTreeImpl(SyntaxToken putsKeyword, List<TclTree> arguments) {
    super(Kind.PUTS);
    this.putsKeyword = putsKeyword;
    this.arguments = arguments;
  }

  @Override
  public void accept(DoubleDispatchVisitor v) {
    v.visitPuts(this);
  }

  @Override
  public Kind kind() {
    return Kind.PUTS;
  }

  /**
   * Source order: the keyword first, then the arguments in list order. An empty list leaves the
   * keyword as the only child.
   */
  @Override
  protected Iterable<TclTree> children() {
    return Iterables.concat(
      Collections.singleton(putsKeyword),
      arguments);
  }

  @Override
  public SyntaxToken putsKeyword() {
    return putsKeyword;
  }

  @Override
  public List<TclTree> arguments() {
    return arguments;
  }

}
