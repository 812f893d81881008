/*
 * Token categories available as grammar rule keys, alongside the keyword and punctuator enums.
 */
package com.briratec.sonar.plugins.tcl.lexer;

import org.sonar.sslr.grammar.GrammarRuleKey;

public enum TclTokenType implements GrammarRuleKey {
  IDENTIFIER,
  ANY_OTHER_CHARACTERS,
  ANY_CHARACTERS_FOR_STRING,
  KEYWORD,
  LINE_ENDING_COMMAND_TERMINATOR,
  VARIABLE_INTERPOLATION
}
