package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.List;

/**
 * Any command the grammar has no own rule for; elements are its words, the command name first.
 */
public interface UnknownCommandTree extends CommandTree {

  List<TclTree> elements();

}
