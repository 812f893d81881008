package com.briratec.sonar.plugins.linty.language.trees;

/**
 * Exposes a tree element's token count, its start and end line and column, and its string form.
 */
public interface Tree {

  int numberOfTokens();

  int line();

  int column();

  int endLine();

  int endColumn();

  @Override
  String toString();

}
