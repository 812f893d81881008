package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import org.jspecify.annotations.Nullable;

/**
 * Root of a parsed script; the end-of-file token is not exposed here.
 */
public interface ScriptFileTree extends TclTree {

  /**
   * Returns the file level commands and terminators.
   * Can be null in case there are no commands.
   */
  @Nullable
  CommandsAndTerminatorsTree commandsAndTerminators();
}
