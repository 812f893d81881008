/*
 * Node for a single identifier token, with that token's text available directly.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

public interface IdentifierTree extends TclTree {

  SyntaxToken identifier();

  String text();

}
