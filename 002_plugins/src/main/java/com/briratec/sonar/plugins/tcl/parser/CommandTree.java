/*
 * Marker type for a command node; adds nothing to TclTree.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

public interface CommandTree extends TclTree {

}
