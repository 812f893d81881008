/*
 * Immutable node for an expr command that keeps the keyword token and the argument list exactly as
 * the constructor received them. It hands both to visitors through visitExpr and to tree walks
 * through children().
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;
import java.util.List;

public class ExprTreeImpl extends TreeImpl implements ExprTree {

  private final SyntaxToken exprKeyword;
  private final List<TclTree> arguments;

  public ExprTreeImpl(SyntaxToken exprKeyword, List<TclTree> arguments) {
    super(Kind.EXPR);
    this.exprKeyword = exprKeyword;
    this.arguments = arguments;
  }

  @Override
  public void accept(DoubleDispatchVisitor v) {
    v.visitExpr(this);
  }

  @Override
  public Kind kind() {
    return Kind.EXPR;
  }

  /**
   * Children come in source order: the keyword first, then each argument in list order. The list
   * is stored without copying, so the children follow its current contents.
   */
  @Override
  protected Iterable<TclTree> children() {
    return Iterables.concat(
      Collections.singleton(exprKeyword),
      arguments);
  }

  @Override
  public SyntaxToken exprKeyword() {
    return exprKeyword;
  }

  @Override
  public List<TclTree> arguments() {
    return arguments;
  }

}
