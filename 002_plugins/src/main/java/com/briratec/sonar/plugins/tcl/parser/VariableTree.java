package com.briratec.sonar.plugins.tcl.parser;

/**
 * The "variable" command with a name and a value.
 */
public interface VariableTree extends CommandTree, WithNameTree {
}
