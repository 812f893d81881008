/*
 * Node for a parenthesized block that holds its two delimiter tokens and an optional inner command
 * sequence. CurlyBracesBlockTreeImpl parses its body lazily on first access, but here the inner
 * commands are supplied once at construction and are fixed after that.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;

import org.jspecify.annotations.Nullable;

public class ParenthesesBlockTreeImpl extends TreeImpl implements ParenthesesBlockTree {

  private final SyntaxToken leftParenthesis;
  /**
   * Null when the block has no inner commands. The getter returns this field unchanged, so the
   * null reaches callers.
   */
  @Nullable
  private final CommandsAndTerminatorsTree commandsAndTerminators;
  private final SyntaxToken rightParenthesis;

  public ParenthesesBlockTreeImpl(SyntaxToken leftParenthesis, @Nullable CommandsAndTerminatorsTree commandsAndTerminators, SyntaxToken rightParenthesis) {
    super(Kind.PARENTHESIS_BLOCK);
    this.leftParenthesis = leftParenthesis;
    this.commandsAndTerminators = commandsAndTerminators;
    this.rightParenthesis = rightParenthesis;
  }

  @Override
  public void accept(DoubleDispatchVisitor v) {
    v.visitParenthesesBlock(this);
  }

  @Override
  public Kind kind() {
    return Kind.PARENTHESIS_BLOCK;
  }

  /**
   * A null inner sequence is skipped instead of being emitted as a null child. An empty block
   * therefore yields just the two parentheses, two children instead of three.
   */
  @Override
  protected Iterable<TclTree> children() {
    return Iterables.concat(
      Collections.singleton(leftParenthesis),
      commandsAndTerminators != null ? Collections.singleton(commandsAndTerminators) : Collections.emptyList(),
      Collections.singleton(rightParenthesis));
  }

  @Override
  public SyntaxToken leftParenthesis() {
    return leftParenthesis;
  }

  @Nullable
  @Override
  public CommandsAndTerminatorsTree commandsAndTerminators() {
    return commandsAndTerminators;
  }

  @Override
  public SyntaxToken rightParenthesis() {
    return rightParenthesis;
  }

}
