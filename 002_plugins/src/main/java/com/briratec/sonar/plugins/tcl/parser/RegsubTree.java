/*
 * Regsub command node: the regsub keyword token followed by its argument trees.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.List;

public interface RegsubTree extends CommandTree {

  SyntaxToken regsubKeyword();

  List<TclTree> arguments();

}
