/*
 * Regexp command node: the regexp keyword token followed by its argument trees.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.List;

public interface RegexpTree extends CommandTree {

  SyntaxToken regexpKeyword();

  List<TclTree> arguments();

}
