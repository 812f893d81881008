/*
 * Syntax node for a quoted string: it keeps both quote tokens and the elements between them, and
 * dispatches to visitString. TclFormatter compares the two quotes' lines and leaves every line
 * after the first of a multi-line string untouched as data.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;
import java.util.List;

public class StringTreeImpl extends TreeImpl implements StringTree {

  private final SyntaxToken leftQuote;
  private final List<TclTree> elements;
  private final SyntaxToken rightQuote;

  /**
   * The Kind.STRING given to super matches what kind() returns.
   */
  public StringTreeImpl(SyntaxToken leftQuote, List<TclTree> elements, SyntaxToken rightQuote) {
    super(Kind.STRING);
    this.leftQuote = leftQuote;
    this.elements = elements;
    this.rightQuote = rightQuote;
  }

  @Override
  public void accept(DoubleDispatchVisitor visitor) {
    visitor.visitString(this);
  }

  @Override
  public Kind kind() {
    return Kind.STRING;
  }

  @Override
  protected Iterable<TclTree> children() {
    // The quotes bracket the elements, so an empty string still yields two children: the left and
    // the right quote.
    return Iterables.concat(Collections.singleton(leftQuote), elements, Collections.singleton(rightQuote));
  }

  @Override
  public SyntaxToken leftQuote() {
    return leftQuote;
  }

  @Override
  public List<TclTree> elements() {
    return elements;
  }

  @Override
  public SyntaxToken rightQuote() {
    return rightQuote;
  }
}
