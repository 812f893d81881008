/*
 * Set command node: the keyword token plus its argument trees, with the name supplied through
 * WithNameTree.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.List;

public interface SetTree extends CommandTree, WithNameTree {
SyntaxToken setKeyword();

List<TclTree> arguments();
}
