/*
 * Represents a run of commands, each paired with its terminator in a TreeFactory tuple. It exposes
 * both the tuple list and a flat sequence of children. The kind and rule key are
 * COMMANDS_AND_TERMINATORS, and accept dispatches to visitCommandsAndTerminators.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.ArrayList;
import java.util.List;

public class CommandsAndTerminatorsTreeImpl extends TreeImpl implements CommandsAndTerminatorsTree {

    /**
     * Stored without copying.
     */
    private final List<TreeFactory.Tuple<CommandTree, TerminatorTree>> commandsAndTerminators;

    public CommandsAndTerminatorsTreeImpl(List<TreeFactory.Tuple<CommandTree, TerminatorTree>> commandsAndTerminators) {
        super(Kind.COMMANDS_AND_TERMINATORS);
        this.commandsAndTerminators = commandsAndTerminators;
    }

    @Override
    public void accept(DoubleDispatchVisitor visitor) {
        visitor.visitCommandsAndTerminators(this);
    }

    @Override
    public Kind kind() {
        return Kind.COMMANDS_AND_TERMINATORS;
    }

    @Override
    protected Iterable<TclTree> children() {
        List<TclTree> trees = new ArrayList<>();

        // Flattens the tuples in order, command before terminator, and skips whichever side is
        // null; e.g. [(c1, t1), (c2, null)] gives [c1, t1, c2].
        commandsAndTerminators.forEach(i -> {
            if (i.first() != null) {
                trees.add(i.first());
            }
            if (i.second() != null) {
                trees.add(i.second());
            }
        });

        return Iterables.concat(trees);
    }

    @Override
    public List<TreeFactory.Tuple<CommandTree, TerminatorTree>> commandsAndTerminators() {
        return commandsAndTerminators;
    }
}
