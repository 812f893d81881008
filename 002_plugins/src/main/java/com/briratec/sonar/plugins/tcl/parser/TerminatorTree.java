package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

/**
 * A command terminator: a semicolon or a line ending.
 */
public interface TerminatorTree extends TclTree {
}
