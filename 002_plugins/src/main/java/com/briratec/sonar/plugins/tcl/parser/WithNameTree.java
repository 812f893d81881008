package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

/**
 * A command that declares a name.
 */
public interface WithNameTree extends TclTree {

  NameTree name();

  String humanReadableKind();

}
