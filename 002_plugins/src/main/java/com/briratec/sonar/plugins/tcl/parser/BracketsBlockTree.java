/*
 * Node for a bracket block: a left bracket, an optional command sequence (null if absent) and a
 * right bracket.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import org.jspecify.annotations.Nullable;

public interface BracketsBlockTree extends TclTree {

    SyntaxToken leftBracket();

    @Nullable
    CommandsAndTerminatorsTree commandsAndTerminators();

    SyntaxToken rightBracket();

}
