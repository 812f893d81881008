/*
 * Immutable node for a package provide command. It keeps both keyword tokens, the package name
 * node and the trailing arguments. It lists them as children in that source order, so tree walks
 * and visitors see them from left to right.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;
import java.util.List;

public class PackageProvideTreeImpl extends TreeImpl implements PackageProvideTree {

  private final SyntaxToken packageKeyword;
  private final SyntaxToken provideKeyword;
  /**
   * Package name node. As a NameTree, its name() yields the segment after the last ::, so a
   * qualified package name reduces to its final part.
   */
  private final NameTree name;
  /**
   * Everything that follows the name, stored as passed and not copied. If the list is empty,
   * children() reports only the two keywords and the name, three children in all.
   */
  private final List<TclTree> arguments;

  public PackageProvideTreeImpl(SyntaxToken packageKeyword, SyntaxToken provideKeyword, NameTree name, List<TclTree> arguments) {
    super(Kind.PACKAGE_PROVIDE);
    this.packageKeyword = packageKeyword;
    this.provideKeyword = provideKeyword;
    this.name = name;
    this.arguments = arguments;
  }

  @Override
  public void accept(DoubleDispatchVisitor v) {
    v.visitPackageProvide(this);
  }

  @Override
  public Kind kind() {
    return Kind.PACKAGE_PROVIDE;
  }

  @Override
  protected Iterable<TclTree> children() {
    return Iterables.concat(
      Collections.singleton(packageKeyword),
      Collections.singleton(provideKeyword),
      Collections.singleton(name),
      arguments);
  }

  @Override
  public SyntaxToken packageKeyword() {
    return packageKeyword;
  }

  @Override
  public SyntaxToken provideKeyword() {
    return provideKeyword;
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
   * Label for this command kind. The other command nodes here use "proc" and "namespace" in the
   * same role.
   */
  @Override
  public String humanReadableKind() {
    return "package";
  }

}
