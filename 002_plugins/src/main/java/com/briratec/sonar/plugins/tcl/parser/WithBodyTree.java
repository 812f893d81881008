package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

/**
 * A command whose braced argument is a script body.
 */
public interface WithBodyTree extends TclTree {

  CurlyBracesBlockTree body();

}
