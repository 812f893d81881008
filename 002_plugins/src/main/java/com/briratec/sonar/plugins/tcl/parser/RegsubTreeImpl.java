/*
 * Syntax node for a regsub command: it holds the keyword token and the argument trees, reports the
 * REGSUB kind and hands itself to a visitor's visitRegsub.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;
import java.util.List;

public class RegsubTreeImpl extends TreeImpl implements RegsubTree {

  private final SyntaxToken regsubpKeyword;
  private final List<TclTree> arguments;

  /**
   * The Kind.REGSUB passed to super is also what kind() returns, so the two must change together.
   */
  public RegsubTreeImpl(SyntaxToken regsubpKeyword, List<TclTree> arguments) {
    super(Kind.REGSUB);
    this.regsubpKeyword = regsubpKeyword;
    this.arguments = arguments;
  }

  @Override
  public void accept(DoubleDispatchVisitor visitor) {
    visitor.visitRegsub(this);
  }

  @Override
  public Kind kind() {
    return Kind.REGSUB;
  }

  @Override
  protected Iterable<TclTree> children() {
    // The keyword comes first, then each argument in list order.
    return Iterables.concat(Collections.singleton(regsubpKeyword), arguments);
  }

  @Override
  public SyntaxToken regsubKeyword() {
    return regsubpKeyword;
  }

  @Override
  public List<TclTree> arguments() {
    return arguments;
  }
}
