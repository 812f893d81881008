/*
 * Parenthesized block node whose inner commands may be absent, so callers must handle a null
 * result from commandsAndTerminators.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import org.jspecify.annotations.Nullable;

public interface ParenthesesBlockTree extends TclTree {

  SyntaxToken leftParenthesis();

  @Nullable
  CommandsAndTerminatorsTree commandsAndTerminators();

  SyntaxToken rightParenthesis();

}
