/*
 * Represents argument expansion as a prefix token plus the value tree it applies to. Both are
 * reachable through accessors and also as the two children, prefix then value. The rule key and
 * kind() are both ARGUMENT_EXPANSION, and accept dispatches to visitArgumentExpansion.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Arrays;

public class ArgumentExpansionTreeImpl extends TreeImpl implements ArgumentExpansionTree {

    private final SyntaxToken prefix;
    private final TclTree value;

    public ArgumentExpansionTreeImpl(SyntaxToken prefix, TclTree value) {
        super(Kind.ARGUMENT_EXPANSION);
        this.prefix = prefix;
        this.value = value;
    }

    @Override
    public void accept(DoubleDispatchVisitor visitor) {
        visitor.visitArgumentExpansion(this);
    }

    @Override
    public Kind kind() {
        return Kind.ARGUMENT_EXPANSION;
    }

    @Override
    protected Iterable<TclTree> children() {
        // The order matters: firstToken scans the prefix first, so the node starts at the prefix
        // and ends at the value's last token.
        return Iterables.concat(Arrays.asList(prefix, value));
    }

    @Override
    public SyntaxToken prefix() {
        return prefix;
    }

    @Override
    public TclTree value() {
        return value;
    }

}
