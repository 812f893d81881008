package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.lexer.TclKeyword;
import com.briratec.sonar.plugins.tcl.lexer.TclPunctuator;
import com.briratec.sonar.plugins.tcl.lexer.TclTokenType;
import com.sonar.sslr.api.GenericTokenType;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.sonar.sslr.grammar.GrammarRuleKey;
import org.sonar.sslr.grammar.LexerlessGrammarBuilder;

public enum TclLexer implements GrammarRuleKey {
  ARGUMENT_EXPANSION,
  ARRAY_LEFT_PAREN,
  ARRAY_RIGHT_PAREN,
  ARRAY_VARIABLE,
  BACKSLASH_SUBSTITUTION,
  BACKSLASH_TOKEN,
  BARE_ELEMENT,
  BARE_LITERAL,
  BARE_WORD,
  BRACE_BACKSLASH,
  BRACE_PIECE,
  BRACE_TEXT,
  BRACED_VARIABLE,
  BRACED_VARIABLE_TOKEN,
  BRACKETS_BLOCK,
  COMMAND,
  COMMAND_ELEMENTS_FOR_BLOCK,
  COMMAND_ELEMENTS_FOR_REGEXP,
  COMMANDS_AND_TERMINATORS,
  COMMENT,
  CURLY_BRACES_BLOCK,
  DOLLAR,
  EOF,
  EXPANSION_PREFIX,
  EXPANSION_VALUE,
  EXPR,
  IDENTIFIER,
  IDENTIFIER_CHARS,
  IDENTIFIER_FRAGMENT,
  INDEX_ELEMENT,
  INDEX_ELEMENTS,
  INDEX_LITERAL,
  KEYWORD_FRAGMENT,
  LETTER_OR_DIGIT,
  NAME,
  NAMESPACE_EVAL,
  PACKAGE_PROVIDE,
  PARENTHESES_BLOCK,
  PROC,
  PUTS,
  REGEXP,
  REGSUB,
  REGEXP_EXPRESSION,
  SCRIPT_FILE,
  SET,
  SPACING,
  SPACING_WITHOUT_LINE_ENDINGS,
  STRING,
  STRING_ELEMENT,
  STRING_ELEMENTS,
  STRING_LITERAL,
  TERMINATOR,
  UNKNOWN_COMMAND,
  VAR_NAME,
  VARIABLE,
  VARIABLE_INTERPOLATION,
  WHITESPACE_GAP,
  WORD;

  public static LexerlessGrammarBuilder createGrammarBuilder() {
    LexerlessGrammarBuilder builder = LexerlessGrammarBuilder.create();
    punctuators(builder);
    keywords(builder);
    literals(builder);
    builder.setRootRule(SCRIPT_FILE);
    return builder;
  }

  private static void keywords(LexerlessGrammarBuilder b) {
    for (TclKeyword keyword : TclKeyword.values()) {
      b.rule(keyword)
        .is(b.regexp(keyword.getValue()), b.nextNot(LETTER_OR_DIGIT), SPACING_WITHOUT_LINE_ENDINGS);
    }

  }

  private static void punctuators(LexerlessGrammarBuilder b) {
    punctuatorSpaceWithoutLineEndings(b, TclPunctuator.DOUBLE_QUOTE, TclPunctuator.DOUBLE_QUOTE.getValue());
    punctuatorSpaceWithoutLineEndings(b, TclPunctuator.LEFT_BRACKET, TclPunctuator.LEFT_BRACKET.getValue());
    punctuatorSpaceWithoutLineEndings(b, TclPunctuator.LEFT_PARENTHESIS, TclPunctuator.LEFT_PARENTHESIS.getValue());
    // No space
    b.rule(TclPunctuator.RIGHT_BRACKET).is(TclPunctuator.RIGHT_BRACKET.getValue());
    punctuatorSpaceWithoutLineEndings(b, TclPunctuator.RIGHT_CURLY_BRACE, TclPunctuator.RIGHT_CURLY_BRACE.getValue());
    punctuatorSpaceWithoutLineEndings(b, TclPunctuator.RIGHT_PARENTHESIS, TclPunctuator.RIGHT_PARENTHESIS.getValue());
    // Followed by spacing, line endings included
    punctuator(b, TclPunctuator.LEFT_CURLY_BRACE, TclPunctuator.LEFT_CURLY_BRACE.getValue());
    punctuator(b, TclPunctuator.SEMICOLON, TclPunctuator.SEMICOLON.getValue());
  }

  private static void punctuator(LexerlessGrammarBuilder b, GrammarRuleKey ruleKey, String value) {
    b.rule(ruleKey).is(value, SPACING);
  }

  private static void punctuatorSpaceWithoutLineEndings(LexerlessGrammarBuilder b, GrammarRuleKey ruleKey, String value) {
    b.rule(ruleKey).is(value, SPACING_WITHOUT_LINE_ENDINGS);
  }

  private static void literals(LexerlessGrammarBuilder b) {
    final var newLine = "(?:\\n|\\r\\n|\\r)";
    final var chars = "(?:\\\\(?:" + newLine + "))";
    final var space = "(?:\\p{Blank}|\\f|" + '\u000B' + "|" + chars + ")*+";
    final var space1 = "(?:\\s|" + chars + ")*+";
    final var space2 = "(?:\\s|" + chars + ")+";
    final var keywords = Arrays.stream(TclKeyword.values())
      .map(TclKeyword::getValue)
      .collect(Collectors.joining("\\b|")) + "\\b";
    final var startDollar = "\\$";
    final var varName = "(?:[A-Za-z0-9_]|:{2,})+";
    final var literalDollar = "\\$(?!(?:[A-Za-z0-9_]|\\{|::))";

    b.rule(SPACING_WITHOUT_LINE_ENDINGS).is(b.skippedTrivia(b.regexp(space)));
    b.rule(SPACING).is(b.skippedTrivia(b.regexp(space1)));
    b.rule(WHITESPACE_GAP).is(b.skippedTrivia(b.regexp(space2)));
    b.rule(COMMENT).is(b.commentTrivia(b.regexp("#[^\\n\\r]*+")), SPACING);
    b.rule(EOF).is(b.token(GenericTokenType.EOF, b.endOfInput()));
    // A trick to ensure keywords are followed by spacing and cannot appear just as a part of an identifier
    b.rule(LETTER_OR_DIGIT).is(b.regexp("[-_A-Za-z0-9]+"), SPACING_WITHOUT_LINE_ENDINGS);
    b.rule(IDENTIFIER_CHARS).is(b.regexp("(?!" + keywords + ")([a-zA-Z_\\d:]+)"));
    b.rule(TclTokenType.IDENTIFIER).is(IDENTIFIER_CHARS, SPACING_WITHOUT_LINE_ENDINGS);
    b.rule(KEYWORD_FRAGMENT).is(b.regexp(keywords));
    b.rule(VAR_NAME).is(b.regexp(varName));

    b.rule(DOLLAR).is("$");
    b.rule(ARRAY_LEFT_PAREN).is("(");
    b.rule(ARRAY_RIGHT_PAREN).is(")");

    b.rule(BRACE_TEXT).is(b.regexp("[^}{\\\\]+"));
    b.rule(BRACE_BACKSLASH).is(b.regexp("\\\\(?:\\r\\n|\\n|\\r|[^\\r\\n])"));

    b.rule(BARE_LITERAL).is(b.regexp("(?:[^ \\t\\n\\r\\f" + '\u000B' + "\\" + "$" + "\\[\\]{}()\\\\;]|" + literalDollar + ")+"));
    b.rule(STRING_LITERAL).is(b.regexp("(?:[^ \\t\\n\\r\\f" + '\u000B' + "\"" + "\\" + "$" + "\\[\\\\]|" + literalDollar + ")+"));
    b.rule(INDEX_LITERAL).is(b.regexp("(?:[^ \\t\\n\\r\\f" + '\u000B' + ")" + "\\" + "$" + "\\[\\\\]|" + literalDollar + ")+"));
    b.rule(TclTokenType.ANY_OTHER_CHARACTERS).is(BARE_LITERAL, SPACING_WITHOUT_LINE_ENDINGS);
    b.rule(REGEXP_EXPRESSION).is(b.regexp("\\{[^\\s]*\\}(?=\\s)"), SPACING_WITHOUT_LINE_ENDINGS);
    b.rule(TclTokenType.ANY_CHARACTERS_FOR_STRING).is(STRING_LITERAL, SPACING_WITHOUT_LINE_ENDINGS);
    b.rule(TclTokenType.KEYWORD).is(b.regexp(keywords), SPACING_WITHOUT_LINE_ENDINGS);
    b.rule(TclTokenType.LINE_ENDING_COMMAND_TERMINATOR).is(b.regexp(newLine), SPACING);

    b.rule(TclTokenType.VARIABLE_INTERPOLATION).is(
      b.regexp(startDollar + varName),
      b.nextNot(b.regexp("\\("))
    );
    b.rule(BRACED_VARIABLE_TOKEN).is(b.regexp("\\$\\{[^}]*}"));
    b.rule(EXPANSION_PREFIX).is(b.regexp("\\{\\*\\}(?=\\S)"));

    b.rule(BACKSLASH_TOKEN).is(b.regexp("\\\\(?:[abfnrtv\\\\]|[0-3][0-7]{0,2}|[4-7][0-7]?|x[0-9A-Fa-f]{1,2}|u[0-9A-Fa-f]{1,4}|U[0-9A-Fa-f]{1,8}|[^\\n\\r])"));
  }
}
