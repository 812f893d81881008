/*
 * Quoted string node: opening and closing quote tokens and the element trees between them.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.List;

public interface StringTree extends TclTree {

  SyntaxToken leftQuote();

  List<TclTree> elements();

  SyntaxToken rightQuote();
}
