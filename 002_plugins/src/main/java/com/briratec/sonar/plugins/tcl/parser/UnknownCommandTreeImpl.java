/*
 * Node for a command the grammar has no rule of its own for. The same list serves as both its
 * children and its elements, so a tree walk meets the words in the order held, the command name
 * first.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.List;

public class UnknownCommandTreeImpl extends TreeImpl implements UnknownCommandTree {

  /**
   * The list passed to the constructor is stored directly and not copied, so children and elements
   * return that same instance.
   */
  private final List<TclTree> elements;

  public UnknownCommandTreeImpl(List<TclTree> elements) {
    super(Kind.UNKNOWN_COMMAND);
    this.elements = elements;
  }

  @Override
  public void accept(DoubleDispatchVisitor visitor) {
    visitor.visitUnknownCommand(this);
  }

  @Override
  public Kind kind() {
    return Kind.UNKNOWN_COMMAND;
  }

  @Override
  protected Iterable<TclTree> children() {
    return elements;
  }

  @Override
  public List<TclTree> elements() {
    return elements;
  }
}
