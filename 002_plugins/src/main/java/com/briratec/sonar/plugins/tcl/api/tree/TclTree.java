/*
 * Contract shared by every Tcl syntax-tree node: its Kind, the accept entry point for
 * DoubleDispatchVisitor, its first and last tokens, and queries up the parent chain and down
 * through descendants, filtered by kind.
 */
package com.briratec.sonar.plugins.tcl.api.tree;

import com.briratec.sonar.plugins.linty.language.trees.Tree;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.sonar.sslr.grammar.GrammarRuleKey;

/**
 * A node of the Tcl syntax tree.
 */
public interface TclTree extends Tree {

  /**
   * Kind also implements GrammarRuleKey, so the same constants can serve as grammar rule keys.
   * TOKEN is the kind InternalSyntaxToken reports.
   */
  enum Kind implements GrammarRuleKey {
    ARGUMENT_EXPANSION,
    ARRAY_VARIABLE,
    BACKSLASH_SUBSTITUTION,
    BRACED_VARIABLE,
    BRACKET_BLOCK,
    COMMANDS_AND_TERMINATORS,
    CURLY_BRACES_BLOCK,
    EXPR,
    IDENTIFIER,
    NAME,
    NAMESPACE_EVAL,
    PACKAGE_PROVIDE,
    PARENTHESIS_BLOCK,
    PROC,
    PUTS,
    REGEXP,
    REGSUB,
    SCRIPT_FILE,
    SET,
    STRING,
    TERMINATOR,
    TOKEN,
    TRIVIA,
    UNKNOWN_COMMAND,
    VARIABLE,
    VARIABLE_INTERPOLATION,
    WORD
  }

  Kind kind();

  void accept(DoubleDispatchVisitor visitor);

  /**
   * Nullable, so callers must check for null before reading a position from the result.
   */
  @Nullable
  SyntaxToken firstToken();

  @Nullable
  SyntaxToken lastToken();

  boolean isOneOf(Kind... kinds);

  boolean isOneOf(Set<Kind> kinds);

  boolean is(Kind kind);

  TclTree parent();

  boolean hasAncestor(Kind kind);

  @Nullable
  TclTree ancestor(Kind kind);

  List<TclTree> allChildren(Kind kind);

  List<TclTree> allChildren(Set<Kind> kinds);

  /**
   * The second set names the node kinds whose subtrees the search leaves out.
   */
  List<TclTree> allChildren(Set<Kind> kinds, Set<Kind> branchesToExclude);

}
