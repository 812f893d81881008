/*
 * Node for a backslash-escape token; value() gives the substituted text.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

public interface BackslashSubstitutionTree extends TclTree {

    SyntaxToken token();

    String value();
}
