/*
 * Single-character punctuators of Tcl, each tied to its literal text so that grammar rules can
 * refer to a constant rather than to a string.
 */
package com.briratec.sonar.plugins.tcl.lexer;

import org.sonar.sslr.grammar.GrammarRuleKey;

public enum TclPunctuator implements GrammarRuleKey {
  DOUBLE_QUOTE("\""),
  LEFT_BRACKET("["),
  RIGHT_BRACKET("]"),
  LEFT_CURLY_BRACE("{"),
  RIGHT_CURLY_BRACE("}"),
  LEFT_PARENTHESIS("("),
  RIGHT_PARENTHESIS(")"),
  SEMICOLON(";");

  private final String value;

  TclPunctuator(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
