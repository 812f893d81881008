package com.briratec.sonar.plugins.tcl.lexer;

import org.sonar.sslr.grammar.GrammarRuleKey;

/**
 * Command words the grammar recognises. The value is matched as a regular expression and joined
 * into the keyword alternation, so it is the plain word.
 */
public enum TclKeyword implements GrammarRuleKey {
  ARGS("args"),
  EVAL("eval"),
  EXPR("expr"),
  NAMESPACE("namespace"),
  PACKAGE("package"),
  PROC("proc"),
  PROVIDE("provide"),
  PUTS("puts"),
  REGEXP("regexp"),
  REGSUB("regsub"),
  SET("set"),
  VARIABLE("variable");

  private final String value;

  TclKeyword(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
