package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.model.InternalSyntaxSpacing;
import com.briratec.sonar.plugins.tcl.model.InternalSyntaxToken;
import com.sonar.sslr.api.Rule;
import com.sonar.sslr.api.TokenType;
import com.sonar.sslr.api.Trivia;
import com.sonar.sslr.api.typed.Input;
import com.sonar.sslr.api.typed.NodeBuilder;

import java.util.List;

import org.sonar.sslr.grammar.GrammarRuleKey;

/**
 * Makes the tokens and lexer-rule nodes. A lexer rule stands for its first token, or for spacing
 * when it holds none.
 */
public class TclNodeBuilder implements NodeBuilder {

  @Override
  public Object createNonTerminal(GrammarRuleKey ruleKey, Rule rule, List<Object> children, int startIndex, int endIndex) {
    for (Object child : children) {
      if (child instanceof InternalSyntaxToken) {
        return child;
      }
    }
    return new InternalSyntaxSpacing(startIndex, endIndex);
  }

  @Override
  public Object createTerminal(Input input, int startIndex, int endIndex, List<Trivia> trivias, TokenType type) {
    // SSLR gives 1-based columns; tokens use 0-based ones.
    int[] start = input.lineAndColumnAt(startIndex);
    int[] end = input.lineAndColumnAt(endIndex);
    return new InternalSyntaxToken(input.substring(startIndex, endIndex), start[0], start[1] - 1, end[0], end[1] - 1, startIndex);
  }
}
