/*
 * Node for a brace-delimited block: a left brace, an optional command sequence (null if absent)
 * and a right brace.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import org.jspecify.annotations.Nullable;

public interface CurlyBracesBlockTree extends TclTree {

    SyntaxToken leftCurlyBrace();

    @Nullable
    CommandsAndTerminatorsTree commandsAndTerminators();

    SyntaxToken rightCurlyBrace();

}
