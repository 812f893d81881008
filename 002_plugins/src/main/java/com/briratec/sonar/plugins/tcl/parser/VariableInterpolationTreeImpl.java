/*
 * Node for a plain $name substitution. It wraps the single token matched for the variable, and
 * that token is its only child during a tree walk.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;

public class VariableInterpolationTreeImpl extends TreeImpl implements VariableInterpolationTree {

  private final SyntaxToken variable;

  public VariableInterpolationTreeImpl(SyntaxToken variable) {
    super(Kind.VARIABLE_INTERPOLATION);
    this.variable = variable;
  }

  @Override
  public void accept(DoubleDispatchVisitor visitor) {
    visitor.visitVariableInterpolation(this);
  }

  @Override
  public Kind kind() {
    return Kind.VARIABLE_INTERPOLATION;
  }

  /**
   * Only the variable token is returned, so the walk visits this node and then that one token.
   */
  @Override
  protected Iterable<TclTree> children() {
    return Collections.singleton(variable);
  }
}
