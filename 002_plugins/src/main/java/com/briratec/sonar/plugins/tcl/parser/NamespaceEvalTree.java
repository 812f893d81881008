/*
 * Namespace eval command node that adds its namespace and eval keyword tokens to a name and a
 * body.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;

public interface NamespaceEvalTree extends CommandTree, WithNameTree, WithBodyTree {

  SyntaxToken namespaceKeyword();

  SyntaxToken evalKeyword();

}
