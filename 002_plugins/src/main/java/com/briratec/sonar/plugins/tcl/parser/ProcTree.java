/*
 * Procedure definition node that adds the proc keyword and an argument tree to a name and a body.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

public interface ProcTree extends CommandTree, WithNameTree, WithBodyTree {

  SyntaxToken procKeyword();

  TclTree arguments();

}
