package com.briratec.sonar.plugins.tcl.api.tree;

/**
 * A leaf of the tree: one matched piece of source text. Lines are 1-based, columns 0-based; the end
 * position is just past the last character.
 */
public interface SyntaxToken extends TclTree {

  String text();

}
