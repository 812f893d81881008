/*
 * Syntax node for a set command: it keeps the keyword, the name and the remaining arguments,
 * dispatches to visitSet and labels itself "variable".
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;
import java.util.List;

public class SetTreeImpl extends TreeImpl implements SetTree {

  private final SyntaxToken setKeyword;
  private final NameTree name;
  private final List<TclTree> arguments;

  /**
   * The Kind.SET given to super matches what kind() returns.
   */
  public SetTreeImpl(SyntaxToken setKeyword, NameTree name, List<TclTree> arguments) {
    super(Kind.SET);
    this.setKeyword = setKeyword;
    this.name = name;
    this.arguments = arguments;
  }

  @Override
  public void accept(DoubleDispatchVisitor visitor) {
    visitor.visitSet(this);
  }

  @Override
  public Kind kind() {
    return Kind.SET;
  }

  @Override
  protected Iterable<TclTree> children() {
    // Children run keyword, then name, then each argument, so the name always sits between the
    // keyword and the first argument.
    return Iterables.concat(Collections.singleton(setKeyword), Collections.singleton(name), arguments);
  }

  @Override
  public SyntaxToken setKeyword() {
    return setKeyword;
  }

  @Override
  public NameTree name() {
    return name;
  }

  @Override
  public List<TclTree> arguments() {
    return arguments;
  }

  /**
   * Returns the same label for every set node, whatever its arguments.
   */
  @Override
  public String humanReadableKind() {
    return "variable";
  }
}
