package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Index trees lie between the parentheses. name() gives "" when nameToken is null.
 */
public interface ArrayVariableTree extends TclTree {

    SyntaxToken dollar();

    /**
     * Array variable name token
     *
     * @return the token, or {@code null} when the name is empty e.g. {@code $(...)}
     */
    @Nullable
    SyntaxToken nameToken();

    String name();

    SyntaxToken leftParenthesis();

    List<TclTree> index();

    SyntaxToken rightParenthesis();
}
