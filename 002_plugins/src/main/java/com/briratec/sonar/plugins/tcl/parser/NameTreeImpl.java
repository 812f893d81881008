/*
 * Node for a name token that may be namespace-qualified. text() gives the full token text, and
 * name() gives the part after the last :: separator. The token is the only child.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Arrays;
import java.util.Collections;

public class NameTreeImpl extends TreeImpl implements NameTree {

  private final SyntaxToken identifier;

  public NameTreeImpl(SyntaxToken identifier) {
    super(Kind.NAME);
    this.identifier = identifier;
  }

  @Override
  public void accept(DoubleDispatchVisitor v) {
    v.visitName(this);
  }

  @Override
  public Kind kind() {
    return Kind.NAME;
  }

  @Override
  protected Iterable<TclTree> children() {
    return Iterables.concat(
      Collections.singleton(identifier));
  }

  @Override
  public SyntaxToken identifier() {
    return identifier;
  }

  @Override
  public String text() {
    return identifier.text();
  }

  /**
   * Splits on :: and keeps the last piece by always reducing to the second operand, so "a::b::c"
   * gives "c" and "plain" gives "plain". String.split drops trailing empty strings, so "a::" gives
   * "a", and "::" produces an empty array, so the result is null.
   */
  @Override
  public String name() {
    return Arrays.stream(text().split("::")).reduce((first, last) -> last).orElse(null);
  }

}
