/*
 * Represents an array variable reference as a dollar token, an optional name token, a left
 * parenthesis, index trees and a right parenthesis. These are kept as fields for the accessors,
 * and children() flattens them in that order for TreeImpl's searches and positions. The kind and
 * rule key are ARRAY_VARIABLE, and accept dispatches to visitArrayVariable.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class ArrayVariableTreeImpl extends TreeImpl implements ArrayVariableTree {

    private final SyntaxToken dollar;
    /**
     * Null for an empty name such as $(...); both children() and name() handle that case.
     */
    private final @Nullable SyntaxToken nameToken;
    private final SyntaxToken leftParenthesis;
    /**
     * May hold several trees; the list is stored without copying.
     */
    private final List<TclTree> index;
    private final SyntaxToken rightParenthesis;

    public ArrayVariableTreeImpl(SyntaxToken dollar, @Nullable SyntaxToken nameToken, SyntaxToken leftParenthesis, List<TclTree> index, SyntaxToken rightParenthesis) {
        super(Kind.ARRAY_VARIABLE);
        this.dollar = dollar;
        this.nameToken = nameToken;
        this.leftParenthesis = leftParenthesis;
        this.index = index;
        this.rightParenthesis = rightParenthesis;
    }

    @Override
    public void accept(DoubleDispatchVisitor visitor) {
        visitor.visitArrayVariable(this);
    }

    @Override
    public Kind kind() {
        return Kind.ARRAY_VARIABLE;
    }

    @Override
    protected Iterable<TclTree> children() {
        // Builds a new list on each call in source order and leaves out a null name, so
        // getChildren never sees it; e.g. $(i) gives [$, (, i, )] and $a(i) gives [$, a, (, i, )].
        List<TclTree> children = new ArrayList<>();
        children.add(dollar);
        if (nameToken != null) {
            children.add(nameToken);
        }
        children.add(leftParenthesis);
        children.addAll(index);
        children.add(rightParenthesis);

        return children;
    }

    @Override
    public SyntaxToken dollar() {
        return dollar;
    }

    @Override
    @Nullable
    public SyntaxToken nameToken() {
        return nameToken;
    }

    @Override
    public String name() {
        // The empty string keeps name() non-null when the name token is absent.
        return nameToken == null ? "" : nameToken.text();
    }

    @Override
    public SyntaxToken leftParenthesis() {
        return leftParenthesis;
    }

    @Override
    public List<TclTree> index() {
        return index;
    }

    @Override
    public SyntaxToken rightParenthesis() {
        return rightParenthesis;
    }
}
