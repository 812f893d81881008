/*
 * Syntax-tree node for one command terminator. It wraps a single token, so a visitor goes through
 * visitTerminator and then, if it descends, reaches that token through visitToken.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;

public class TerminatorTreeImpl extends TreeImpl implements TerminatorTree {

  private final SyntaxToken terminator;

  public TerminatorTreeImpl(SyntaxToken terminator) {
    super(Kind.TERMINATOR);
    this.terminator = terminator;
  }

  @Override
  public void accept(DoubleDispatchVisitor visitor) {
    visitor.visitTerminator(this);
  }

  @Override
  public Kind kind() {
    return Kind.TERMINATOR;
  }

  /**
   * A single-element iterable, so scanChildren visits exactly the wrapped token and nothing else.
   */
  @Override
  protected Iterable<TclTree> children() {
    return Collections.singleton(terminator);
  }
}
