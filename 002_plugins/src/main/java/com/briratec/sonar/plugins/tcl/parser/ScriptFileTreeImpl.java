/*
 * Root node of a parsed script: it holds the optional file-level commands and the end-of-file
 * token, and its children list them in that order. TclFormatter's indent starts from this node's
 * commandsAndTerminators to collect the code bodies it re-indents.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;

import org.jspecify.annotations.Nullable;

public class ScriptFileTreeImpl extends TreeImpl implements ScriptFileTree {
  @Nullable
  private final CommandsAndTerminatorsTree commandsAndTerminators;
  /**
   * No accessor exposes eof; it is reached only through children().
   */
  private final SyntaxToken eof;

  public ScriptFileTreeImpl(@Nullable CommandsAndTerminatorsTree commandsAndTerminators, SyntaxToken eof) {
    super(ScriptFileTree.Kind.SCRIPT_FILE);
    this.commandsAndTerminators = commandsAndTerminators;
    this.eof = eof;
  }

  @Override
  public void accept(DoubleDispatchVisitor visitor) {
    visitor.visitScriptFile(this);
  }

  @Override
  public Kind kind() {
    return Kind.SCRIPT_FILE;
  }

  @Override
  protected Iterable<TclTree> children() {
    // A null commandsAndTerminators adds nothing rather than a null child, so an empty file yields
    // just the eof token.
    return Iterables.concat(
      commandsAndTerminators != null ? Collections.singleton(commandsAndTerminators) : Collections.emptyList(),
      Collections.singleton(eof));
  }

  @Override
  @Nullable
  public CommandsAndTerminatorsTree commandsAndTerminators() {
    return commandsAndTerminators;
  }
}
