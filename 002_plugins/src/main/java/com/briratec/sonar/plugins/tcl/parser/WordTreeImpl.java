/*
 * Implements a multi-piece word node: its pieces serve as both its elements and its children, so
 * tree walks reach each piece, and visitors receive the word through visitWord.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.List;

public class WordTreeImpl extends TreeImpl implements WordTree {

  private final List<TclTree> elements;

  public WordTreeImpl(List<TclTree> elements) {
    super(TclTree.Kind.WORD);
    // Stores the given list itself; it is not copied.
    this.elements = elements;
  }

  @Override
  public void accept(DoubleDispatchVisitor visitor) {
    visitor.visitWord(this);
  }

  @Override
  public Kind kind() {
    return Kind.WORD;
  }

  @Override
  protected Iterable<TclTree> children() {
    return Iterables.concat(
      elements
    );
  }

  @Override
  public List<TclTree> elements() {
    return elements;
  }
}
