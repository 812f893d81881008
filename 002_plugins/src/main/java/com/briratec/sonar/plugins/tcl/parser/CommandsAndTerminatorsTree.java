/*
 * Node for a sequence of commands, each paired with its terminator in a TreeFactory tuple.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.List;

public interface CommandsAndTerminatorsTree extends TclTree {

    List<TreeFactory.Tuple<CommandTree, TerminatorTree>> commandsAndTerminators();

}
