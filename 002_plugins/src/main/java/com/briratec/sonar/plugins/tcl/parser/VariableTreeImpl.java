/*
 * Node for a variable command. It keeps the keyword token, the declared NameTree and any remaining
 * words, and exposes the name together with the label "variable" through WithNameTree.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;
import java.util.List;

public class VariableTreeImpl extends TreeImpl implements VariableTree {

  private final SyntaxToken variableKeyword;
  private final NameTree name;
  /**
   * The words after the name, for example the 0 in "variable count 0".
   */
  private final List<TclTree> words;

  public VariableTreeImpl(SyntaxToken variableKeyword, NameTree name, List<TclTree> words) {
    super(Kind.VARIABLE);
    this.variableKeyword = variableKeyword;
    this.name = name;
    this.words = words;
  }

  @Override
  public void accept(DoubleDispatchVisitor visitor) {
    visitor.visitVariable(this);
  }

  @Override
  public Kind kind() {
    return Kind.VARIABLE;
  }

  @Override
  protected Iterable<TclTree> children() {
    // The children come in source order, keyword, then name, then words, so a walk and any token
    // query follow the text. Iterables.concat builds a view over the three parts.
    return Iterables.concat(Collections.singleton(variableKeyword), Collections.singleton(name), words);
  }

  @Override
  public NameTree name() {
    return name;
  }

  @Override
  public String humanReadableKind() {
    // Fixed label used wherever a command's declared name is shown together with its kind.
    return "variable";
  }
}
