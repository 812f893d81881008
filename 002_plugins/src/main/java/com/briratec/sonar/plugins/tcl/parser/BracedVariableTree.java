/*
 * Node for a braced variable token; arrayName and index are null unless the name has array form.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import org.jspecify.annotations.Nullable;

public interface BracedVariableTree extends TclTree {

    SyntaxToken token();

    String name();

    @Nullable
    String arrayName();

    @Nullable
    String index();
}
