/*
 * Package provide command node: the package and provide keyword tokens, a name from WithNameTree,
 * and any remaining argument trees.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.List;

public interface PackageProvideTree extends CommandTree, WithNameTree {

  SyntaxToken packageKeyword();

  SyntaxToken provideKeyword();

  List<TclTree> arguments();

}
