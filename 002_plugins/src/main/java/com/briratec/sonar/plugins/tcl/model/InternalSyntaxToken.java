/*
 * Leaf of the syntax tree holding one matched piece of source text. It stores its 1-based line,
 * its 0-based columns and its character offset, and it answers every tree query from those values
 * alone. Because isLeaf is true and children is empty, tree walks stop here, and firstToken and
 * lastToken return the token itself, which is where the same queries on parent nodes end.
 */
package com.briratec.sonar.plugins.tcl.model;

import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.Collections;

/**
 * A token with its text, its start and end position and its character offset in the parsed
 * source.
 */
public class InternalSyntaxToken extends TreeImpl implements SyntaxToken {

  private final String text;
  private final int line;
  private final int column;
  private final int endLine;
  private final int endColumn;
  /**
   * Character offset of the token's first character in the parsed source, taken from the same
   * startIndex that yields the line and column.
   */
  private final int startIndex;

  public InternalSyntaxToken(String text, int line, int column, int endLine, int endColumn, int startIndex) {
    super(TclTree.Kind.TOKEN);
    this.text = text;
    this.line = line;
    this.column = column;
    this.endLine = endLine;
    this.endColumn = endColumn;
    this.startIndex = startIndex;
  }

  @Override
  public TclTree.Kind kind() {
    return TclTree.Kind.TOKEN;
  }

  @Override
  public void accept(DoubleDispatchVisitor visitor) {
    visitor.visitToken(this);
  }

  /**
   * Returning true keeps DoubleDispatchVisitor.scanChildren from descending into a token.
   */
  @Override
  public boolean isLeaf() {
    return true;
  }

  @Override
  protected Iterable<TclTree> children() {
    return Collections.emptyList();
  }

  @Override
  public SyntaxToken firstToken() {
    return this;
  }

  @Override
  public SyntaxToken lastToken() {
    return this;
  }

  /**
   * A token counts as exactly one token, the base case when counting the tokens of a subtree.
   */
  @Override
  public int numberOfTokens() {
    return 1;
  }

  @Override
  public String text() {
    return text;
  }

  @Override
  public int line() {
    return line;
  }

  @Override
  public int column() {
    return column;
  }

  @Override
  public int endLine() {
    return endLine;
  }

  @Override
  public int endColumn() {
    return endColumn;
  }

  public int startIndex() {
    return startIndex;
  }
}
