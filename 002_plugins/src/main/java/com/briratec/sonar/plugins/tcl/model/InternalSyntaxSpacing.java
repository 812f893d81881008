/*
 * A TRIVIA-kind node that carries only a start and an end value, with no children, no grammar rule
 * key and an accept that does nothing, so visitors pass over it. It holds no tokens, so the line,
 * column, endLine and endColumn it inherits from TreeImpl all return -1.
 */
package com.briratec.sonar.plugins.tcl.model;

import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.Collections;

public class InternalSyntaxSpacing extends TreeImpl {

    private final int start;
    private final int end;

    public InternalSyntaxSpacing(int start, int end) {
        super(null);
        this.start = start;
        this.end = end;
    }

    @Override
    public TclTree.Kind kind() {
        return TclTree.Kind.TRIVIA;
    }

    @Override
    public boolean isLeaf() {
        // Being a leaf keeps TreeImpl.toString from calling children(), which is empty.
        return true;
    }

    @Override
    public Iterable<TclTree> children() {
        return Collections.emptyList();
    }

    @Override
    public void accept(DoubleDispatchVisitor visitor) {
        // Nothing to do
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

}
