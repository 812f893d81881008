/*
 * Node for an expanded argument: a prefix token and the value tree.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

public interface ArgumentExpansionTree extends TclTree {

    SyntaxToken prefix();

    TclTree value();

}
