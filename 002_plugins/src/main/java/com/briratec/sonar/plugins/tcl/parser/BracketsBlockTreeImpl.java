/*
 * Represents a bracket block as its opening bracket, an optional command sequence and its closing
 * bracket. The fields serve the accessors, and children() lists them in source order. The kind and
 * rule key are BRACKET_BLOCK, and accept dispatches to visitBracketsBlock.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;

import org.jspecify.annotations.Nullable;

public class BracketsBlockTreeImpl extends TreeImpl implements BracketsBlockTree {

    private final SyntaxToken leftBracket;
    /**
     * Null when the block has no commands; children() then lists only the two brackets.
     */
    private final @Nullable CommandsAndTerminatorsTree commandsAndTerminators;
    private final SyntaxToken rightBracket;

    public BracketsBlockTreeImpl(SyntaxToken leftBracket, @Nullable CommandsAndTerminatorsTree commandsAndTerminators, SyntaxToken rightBracket) {
        super(Kind.BRACKET_BLOCK);
        this.leftBracket = leftBracket;
        this.commandsAndTerminators = commandsAndTerminators;
        this.rightBracket = rightBracket;
    }

    @Override
    public void accept(DoubleDispatchVisitor visitor) {
        visitor.visitBracketsBlock(this);
    }

    @Override
    public Kind kind() {
        return Kind.BRACKET_BLOCK;
    }

    @Override
    protected Iterable<TclTree> children() {
        // The brackets come first and last, so firstToken and lastToken, and with them line,
        // column, endLine and endColumn, span the whole block including its delimiters.
        return Iterables.concat(
            Collections.singleton(leftBracket),
            (commandsAndTerminators != null) ? Collections.singleton(commandsAndTerminators) : Collections.emptyList(),
            Collections.singleton(rightBracket)
        );
    }

    @Override
    public SyntaxToken leftBracket() {
        return leftBracket;
    }

    @Override
    @Nullable
    public CommandsAndTerminatorsTree commandsAndTerminators() {
        return commandsAndTerminators;
    }

    @Override
    public SyntaxToken rightBracket() {
        return rightBracket;
    }
}
