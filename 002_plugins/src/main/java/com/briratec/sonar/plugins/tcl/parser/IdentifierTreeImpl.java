/*
 * Node wrapping one identifier token, which is also its only child. Its text is read straight from
 * that token.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;

public class IdentifierTreeImpl extends TreeImpl implements IdentifierTree {

  private final SyntaxToken identifier;

  public IdentifierTreeImpl(SyntaxToken identifier) {
    super(Kind.IDENTIFIER);
    this.identifier = identifier;
  }

  @Override
  public void accept(DoubleDispatchVisitor v) {
    v.visitIdentifier(this);
  }

  @Override
  public Kind kind() {
    return Kind.IDENTIFIER;
  }

  /**
   * Concatenating a single singleton yields the identifier token exactly once.
   */
  @Override
  protected Iterable<TclTree> children() {
    return Iterables.concat(
      Collections.singleton(identifier)
    );
  }

  @Override
  public SyntaxToken identifier() {
    return identifier;
  }

  /**
   * Returns the whole token text without splitting. NameTreeImpl adds namespace splitting on top
   * of the same text.
   */
  @Override
  public String text() {
    return identifier.text();
  }

}
