/*
 * Immutable node for a regexp command that keeps the keyword token and the argument list as given.
 * It dispatches to visitRegexp and exposes both through its getters and children().
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;
import java.util.List;

public class RegexpTreeImpl extends TreeImpl implements RegexpTree {

  private final SyntaxToken regexpKeyword;
  private final List<TclTree> arguments;

  public RegexpTreeImpl(SyntaxToken regexpKeyword, List<TclTree> arguments) {
    super(Kind.REGEXP);
    this.regexpKeyword = regexpKeyword;
    this.arguments = arguments;
  }

  @Override
  public void accept(DoubleDispatchVisitor v) {
    v.visitRegexp(this);
  }

  @Override
  public Kind kind() {
    return Kind.REGEXP;
  }

  /**
   * The keyword comes first, then each argument in list order. The list is not copied, so the
   * children follow its current contents.
   */
  @Override
  protected Iterable<TclTree> children() {
    return Iterables.concat(
      Collections.singleton(regexpKeyword),
      arguments);
  }

  @Override
  public SyntaxToken regexpKeyword() {
    return regexpKeyword;
  }

  @Override
  public List<TclTree> arguments() {
    return arguments;
  }

}
