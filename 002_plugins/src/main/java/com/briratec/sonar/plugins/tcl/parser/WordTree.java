/*
 * Declares a word node made of several adjacent pieces.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.List;

public interface WordTree extends TclTree {
  List<TclTree> elements();
}
