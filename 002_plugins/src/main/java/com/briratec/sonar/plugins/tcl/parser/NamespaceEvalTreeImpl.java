/*
 * Node for a namespace eval command that holds the two keyword tokens, the namespace name and the
 * braced script body. Children are reported in that source order.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;

public class NamespaceEvalTreeImpl extends TreeImpl implements NamespaceEvalTree {

  private final SyntaxToken namespaceKeyword;
  private final SyntaxToken evalKeyword;
  private final NameTree name;
  private final CurlyBracesBlockTree body;

  public NamespaceEvalTreeImpl(SyntaxToken namespaceKeyword, SyntaxToken evalKeyword, NameTree name, CurlyBracesBlockTree body) {
    super(Kind.NAMESPACE_EVAL);
    this.namespaceKeyword = namespaceKeyword;
    this.evalKeyword = evalKeyword;
    this.name = name;
    this.body = body;
  }

  @Override
  public void accept(DoubleDispatchVisitor v) {
    v.visitNamespaceEval(this);
  }

  @Override
  public Kind kind() {
    return Kind.NAMESPACE_EVAL;
  }

  @Override
  protected Iterable<TclTree> children() {
    return Iterables.concat(
      Collections.singleton(namespaceKeyword),
      Collections.singleton(evalKeyword),
      Collections.singleton(name),
      Collections.singleton(body));
  }

  @Override
  public SyntaxToken namespaceKeyword() {
    return namespaceKeyword;
  }

  @Override
  public SyntaxToken evalKeyword() {
    return evalKeyword;
  }

  @Override
  public NameTree name() {
    return name;
  }

  /**
   * Returns the same block instance that was passed to the constructor. CurlyBracesBlockTreeImpl
   * compares its parent's body() to itself by identity, and when they match it interprets bodies
   * up to the 256 KiB limit instead of 64 KiB. Wrapping or replacing this value would drop
   * namespace bodies back to the smaller limit.
   */
  @Override
  public CurlyBracesBlockTree body() {
    return body;
  }

  @Override
  public String humanReadableKind() {
    return "namespace";
  }

}
