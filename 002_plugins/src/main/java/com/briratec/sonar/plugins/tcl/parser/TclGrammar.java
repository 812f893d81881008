/*
 * Defines the typed SSLR grammar for Tcl scripts: each method registers a nonterminal under a
 * TclLexer rule key and says how the TreeFactory turns its matched parts into a tree node. Parsing
 * starts at SCRIPT_FILE, which holds a sequence of commands and terminators. Each command is
 * either a recognised keyword command or a generic list of words, and words break down into
 * strings, blocks, variable references and literal fragments. Terminals come from rules TclLexer
 * registers, so the trailing spacing each token consumes decides where words and commands end.
 * Every firstOf is an ordered choice, so alternative order matters.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.lexer.TclKeyword;
import com.briratec.sonar.plugins.tcl.lexer.TclPunctuator;
import com.briratec.sonar.plugins.tcl.lexer.TclTokenType;
import com.briratec.sonar.plugins.tcl.model.InternalSyntaxToken;
import com.sonar.sslr.api.typed.GrammarBuilder;

import java.util.List;

/**
 * A grammar for TCL language.
 */
public class TclGrammar {
  /**
   * Records rule definitions and ties each nonterminal to its rule key; the same builder must be
   * the one the parser is created with.
   */
  private final GrammarBuilder<InternalSyntaxToken> grammarBuilder;
  /**
   * Receives the matched parts of each rule and builds the corresponding tree node.
   */
  private final TreeFactory treeFactory;

  public TclGrammar(GrammarBuilder<InternalSyntaxToken> grammarBuilder, TreeFactory treeFactory) {
    this.grammarBuilder = grammarBuilder;
    this.treeFactory = treeFactory;
  }

  /**
   * Accepts an empty pair of brackets because the body is optional. The closing bracket rule
   * consumes no trailing spacing, so text glued after it, as in a bracket block followed directly
   * by letters, stays in the same bare word.
   */
  public BracketsBlockTree BRACKETS_BLOCK() {
    return grammarBuilder.<BracketsBlockTree>nonterminal(TclLexer.BRACKETS_BLOCK).is(
      treeFactory.newBracketsBlockTree(
        grammarBuilder.token(TclPunctuator.LEFT_BRACKET),
        grammarBuilder.optional(COMMANDS_AND_TERMINATORS()),
        grammarBuilder.token(TclPunctuator.RIGHT_BRACKET)
      )
    );
  }

  /**
   * Each repetition is either a command with an optional terminator or a lone terminator, so
   * consecutive semicolons or extra line endings parse without an empty command; at least one item
   * is required, which is why callers wrap this rule in optional.
   */
  public CommandsAndTerminatorsTree COMMANDS_AND_TERMINATORS() {
    return grammarBuilder.<CommandsAndTerminatorsTree>nonterminal(TclLexer.COMMANDS_AND_TERMINATORS).is(
      treeFactory.newCommandsAndTerminators(
        grammarBuilder.oneOrMore(
          grammarBuilder.firstOf(
            treeFactory.newTuple1(
              grammarBuilder.firstOf(COMMAND(), UNKNOWN_COMMAND()),
              grammarBuilder.optional(TERMINATOR())
            ),
            TERMINATOR()
          )
        )
      )
    );
  }

  /**
   * COMMENT is tried first, then the keyword commands in this order. Any keyword command that
   * fails, for example one missing its required words, makes this rule fail so the caller falls
   * back to UNKNOWN_COMMAND.
   */
  public TclTree COMMAND() {
    return grammarBuilder.<TclTree>nonterminal(TclLexer.COMMAND).is(
      grammarBuilder.firstOf(
        grammarBuilder.token(TclLexer.COMMENT),
        EXPR(),
        NAMESPACE_EVAL(),
        PACKAGE_PROVIDE(),
        PROC(),
        PUTS(),
        REGEXP(),
        REGSUB(),
        SET(),
        VARIABLE()
      )
    );
  }

  public ArgumentExpansionTree ARGUMENT_EXPANSION() {
    return grammarBuilder.<ArgumentExpansionTree>nonterminal(TclLexer.ARGUMENT_EXPANSION).is(
      treeFactory.newArgumentExpansionTree(
        grammarBuilder.token(TclLexer.EXPANSION_PREFIX),
        EXPANSION_VALUE()
      )
    );
  }

  /**
   * The variable name is optional, so a dollar directly followed by an opening parenthesis is
   * still an array reference. INDEX_LITERAL stops at whitespace and at the closing parenthesis,
   * and each index element may absorb a following whitespace gap.
   */
  public ArrayVariableTree ARRAY_VARIABLE() {
    return grammarBuilder.<ArrayVariableTree>nonterminal(TclLexer.ARRAY_VARIABLE).is(
      treeFactory.newArrayVariableTree(
        grammarBuilder.token(TclLexer.DOLLAR),
        grammarBuilder.optional(grammarBuilder.token(TclLexer.VAR_NAME)),
        grammarBuilder.token(TclLexer.ARRAY_LEFT_PAREN),
        grammarBuilder.optional(grammarBuilder.token(TclLexer.WHITESPACE_GAP)),
        grammarBuilder.optional(INDEX_ELEMENTS()),
        grammarBuilder.token(TclLexer.ARRAY_RIGHT_PAREN)
      )
    );
  }

  public BackslashSubstitutionTree BACKSLASH_SUBSTITUTION() {
    return grammarBuilder.<BackslashSubstitutionTree>nonterminal(TclLexer.BACKSLASH_SUBSTITUTION).is(
      treeFactory.newBackslashSubstitutionTree(grammarBuilder.token(TclLexer.BACKSLASH_TOKEN))
    );
  }

  /**
   * VARIABLE_INTERPOLATION refuses a name followed by an opening parenthesis, so such a reference
   * is left to ARRAY_VARIABLE. IDENTIFIER_CHARS rejects keyword words, which then match
   * KEYWORD_FRAGMENT, and BARE_LITERAL takes the remaining characters other than spaces, brackets,
   * braces, parentheses, backslashes and semicolons.
   */
  public TclTree BARE_ELEMENT() {
    return grammarBuilder.<TclTree>nonterminal(TclLexer.BARE_ELEMENT).is(
      grammarBuilder.firstOf(
        BRACKETS_BLOCK(),
        BRACED_VARIABLE(),
        ARRAY_VARIABLE(),
        VARIABLE_INTERPOLATION(),
        BACKSLASH_SUBSTITUTION(),
        IDENTIFIER_FRAGMENT(),
        grammarBuilder.token(TclLexer.KEYWORD_FRAGMENT),
        grammarBuilder.token(TclLexer.BARE_LITERAL)
      )
    );
  }

  /**
   * The trailing spacing excludes line endings and may be empty, so a newline after the word is
   * left for TERMINATOR to end the command.
   */
  public TclTree BARE_WORD() {
    return grammarBuilder.<TclTree>nonterminal(TclLexer.BARE_WORD).is(
      treeFactory.newBareWord(
        grammarBuilder.oneOrMore(BARE_ELEMENT()),
        grammarBuilder.token(TclLexer.SPACING_WITHOUT_LINE_ENDINGS)
      )
    );
  }

  public BracedVariableTree BRACED_VARIABLE() {
    return grammarBuilder.<BracedVariableTree>nonterminal(TclLexer.BRACED_VARIABLE).is(
      treeFactory.newBracedVariableTree(grammarBuilder.token(TclLexer.BRACED_VARIABLE_TOKEN))
    );
  }

  /**
   * At least one word is required, so a keyword command with no following word fails its keyword
   * rule and the whole line is parsed by UNKNOWN_COMMAND instead.
   */
  public List<TclTree> COMMAND_ELEMENTS_FOR_BLOCK() {
    return grammarBuilder.<List<TclTree>>nonterminal(TclLexer.COMMAND_ELEMENTS_FOR_BLOCK).is(
      grammarBuilder.oneOrMore(WORD())
    );
  }

  /**
   * REGEXP_EXPRESSION is tried before WORD so a braced pattern without internal whitespace that is
   * followed by whitespace becomes one token instead of a CURLY_BRACES_BLOCK.
   */
  public List<TclTree> COMMAND_ELEMENTS_FOR_REGEXP() {
    return grammarBuilder.<List<TclTree>>nonterminal(TclLexer.COMMAND_ELEMENTS_FOR_REGEXP).is(
      grammarBuilder.oneOrMore(
        grammarBuilder.firstOf(
          grammarBuilder.token(TclLexer.REGEXP_EXPRESSION),
          WORD()
        )
      )
    );
  }


  /**
   * Nesting is handled by recursing into CURLY_BRACES_BLOCK. BRACE_TEXT excludes braces and
   * backslashes, so an escaped brace is taken whole by BRACE_BACKSLASH and does not unbalance the
   * block: a block holding a, an escaped closing brace and b yields BRACE_TEXT, BRACE_BACKSLASH,
   * BRACE_TEXT before the real closing brace.
   */
  public TclTree BRACE_PIECE() {
    return grammarBuilder.<TclTree>nonterminal(TclLexer.BRACE_PIECE).is(
      grammarBuilder.firstOf(
        CURLY_BRACES_BLOCK(),
        grammarBuilder.token(TclLexer.BRACE_BACKSLASH),
        grammarBuilder.token(TclLexer.BRACE_TEXT)
      )
    );
  }

  /**
   * The content is zeroOrMore, so an empty pair of braces is accepted; the opening brace consumes
   * following spacing including line endings.
   */
  public CurlyBracesBlockTree CURLY_BRACES_BLOCK() {
    return grammarBuilder.<CurlyBracesBlockTree>nonterminal(TclLexer.CURLY_BRACES_BLOCK).is(
      treeFactory.newCurlyBracesBlockTree(
        grammarBuilder.token(TclPunctuator.LEFT_CURLY_BRACE),
        grammarBuilder.zeroOrMore(BRACE_PIECE()),
        grammarBuilder.token(TclPunctuator.RIGHT_CURLY_BRACE)
      )
    );
  }

  public TclTree EXPANSION_VALUE() {
    return grammarBuilder.<TclTree>nonterminal(TclLexer.EXPANSION_VALUE).is(
      grammarBuilder.firstOf(
        STRING(),
        CURLY_BRACES_BLOCK(),
        PARENTHESES_BLOCK(),
        BARE_WORD()
      )
    );
  }

  public ExprTree EXPR() {
    return grammarBuilder.<ExprTree>nonterminal(TclLexer.EXPR).is(
      treeFactory.newExprTree(
        grammarBuilder.token(TclKeyword.EXPR),
        COMMAND_ELEMENTS_FOR_BLOCK()
      )
    );
  }

  /**
   * Matches IDENTIFIER_CHARS plus trailing spacing, while IDENTIFIER_FRAGMENT below takes only the
   * characters and leaves spacing to the enclosing BARE_WORD.
   */
  public IdentifierTree IDENTIFIER() {
    return grammarBuilder.<IdentifierTree>nonterminal(TclLexer.IDENTIFIER).is(
      treeFactory.newIdentifierTree(grammarBuilder.token(TclTokenType.IDENTIFIER))
    );
  }

  public IdentifierTree IDENTIFIER_FRAGMENT() {
    return grammarBuilder.<IdentifierTree>nonterminal(TclLexer.IDENTIFIER_FRAGMENT).is(
      treeFactory.newIdentifierTree(grammarBuilder.token(TclLexer.IDENTIFIER_CHARS))
    );
  }

  public List<TclTree> INDEX_ELEMENTS() {
    return grammarBuilder.<List<TclTree>>nonterminal(TclLexer.INDEX_ELEMENTS).is(
      grammarBuilder.oneOrMore(INDEX_ELEMENT())
    );
  }

  public TclTree INDEX_ELEMENT() {
    return grammarBuilder.<TclTree>nonterminal(TclLexer.INDEX_ELEMENT).is(
      treeFactory.newStringElement(
        grammarBuilder.firstOf(
          BRACKETS_BLOCK(),
          BRACED_VARIABLE(),
          ARRAY_VARIABLE(),
          VARIABLE_INTERPOLATION(),
          BACKSLASH_SUBSTITUTION(),
          grammarBuilder.token(TclLexer.INDEX_LITERAL)
        ),
        grammarBuilder.optional(grammarBuilder.token(TclLexer.WHITESPACE_GAP))
      )
    );
  }

  /**
   * Built from the same token as IDENTIFIER, so a name can never be a word matching a keyword.
   */
  public NameTree NAME() {
    return grammarBuilder.<NameTree>nonterminal(TclLexer.NAME).is(
      treeFactory.newNameTree(grammarBuilder.token(TclTokenType.IDENTIFIER))
    );
  }

  public NamespaceEvalTree NAMESPACE_EVAL() {
    return grammarBuilder.<NamespaceEvalTree>nonterminal(TclLexer.NAMESPACE_EVAL).is(
      treeFactory.newNamespaceEvalTree(
        grammarBuilder.token(TclKeyword.NAMESPACE),
        grammarBuilder.token(TclKeyword.EVAL),
        NAME(),
        CURLY_BRACES_BLOCK()
      )
    );
  }

  /**
   * The trailing words are optional here, unlike SET and VARIABLE, so a provide with only a name
   * still matches.
   */
  public PackageProvideTree PACKAGE_PROVIDE() {
    return grammarBuilder.<PackageProvideTree>nonterminal(TclLexer.PACKAGE_PROVIDE).is(
      treeFactory.newPackageProvideTree(
        grammarBuilder.token(TclKeyword.PACKAGE),
        grammarBuilder.token(TclKeyword.PROVIDE),
        NAME(),
        grammarBuilder.optional(COMMAND_ELEMENTS_FOR_BLOCK())
      )
    );
  }

  public ParenthesesBlockTree PARENTHESES_BLOCK() {
    return grammarBuilder.<ParenthesesBlockTree>nonterminal(TclLexer.PARENTHESES_BLOCK).is(
      treeFactory.newParenthesisBlockTree(
        grammarBuilder.token(TclPunctuator.LEFT_PARENTHESIS),
        grammarBuilder.optional(COMMANDS_AND_TERMINATORS()),
        grammarBuilder.token(TclPunctuator.RIGHT_PARENTHESIS)
      )
    );
  }

  /**
   * The two-block form is tried first; if the argument position is the ARGS keyword rather than a
   * braced list, that attempt fails and the second alternative matches.
   */
  public ProcTree PROC() {
    return grammarBuilder.<ProcTree>nonterminal(TclLexer.PROC).is(
      grammarBuilder.firstOf(
        // Proc with multiple args
        treeFactory.newProcTree(
          grammarBuilder.token(TclKeyword.PROC),
          NAME(),
          CURLY_BRACES_BLOCK(),
          CURLY_BRACES_BLOCK()
        ),
        // Proc with args
        treeFactory.newProcTree(
          grammarBuilder.token(TclKeyword.PROC),
          NAME(),
          grammarBuilder.token(TclKeyword.ARGS),
          CURLY_BRACES_BLOCK()
        )
      )
    );
  }

  public PutsTree PUTS() {
    return grammarBuilder.<PutsTree>nonterminal(TclLexer.PUTS).is(
      treeFactory.newPutsTree(
        grammarBuilder.token(TclKeyword.PUTS),
        COMMAND_ELEMENTS_FOR_BLOCK()
      )
    );
  }

  public RegexpTree REGEXP() {
    return grammarBuilder.<RegexpTree>nonterminal(TclLexer.REGEXP).is(
      treeFactory.newRegexpTree(
        grammarBuilder.token(TclKeyword.REGEXP),
        COMMAND_ELEMENTS_FOR_REGEXP()
      )
    );
  }

  public RegsubTree REGSUB() {
    return grammarBuilder.<RegsubTree>nonterminal(TclLexer.REGSUB).is(
      treeFactory.newRegsubTree(
        grammarBuilder.token(TclKeyword.REGSUB),
        COMMAND_ELEMENTS_FOR_REGEXP()
      )
    );
  }

  /**
   * The leading SPACING token absorbs whitespace and line endings before the first command, and
   * the body is optional, so an empty or blank file yields just spacing and EOF.
   */
  public ScriptFileTree SCRIPT_FILE() {
    return grammarBuilder.<ScriptFileTree>nonterminal(TclLexer.SCRIPT_FILE).is(
      treeFactory.newScriptFileTree(
        grammarBuilder.token(TclLexer.SPACING),
        grammarBuilder.optional(COMMANDS_AND_TERMINATORS()),
        grammarBuilder.token(TclLexer.EOF)
      )
    );
  }

  /**
   * Needs a name and at least one more word, so a SET keyword followed only by a name does not
   * match and is parsed as an unknown command.
   */
  public SetTree SET() {
    return grammarBuilder.<SetTree>nonterminal(TclLexer.SET).is(
      treeFactory.newSetTree(
        grammarBuilder.token(TclKeyword.SET),
        NAME(),
        COMMAND_ELEMENTS_FOR_BLOCK()
      )
    );
  }

  /**
   * The opening quote consumes only blanks, so the optional WHITESPACE_GAP takes any line endings
   * that follow it; STRING_LITERAL stops at quotes, whitespace, dollars, brackets and backslashes,
   * letting the other element kinds handle those.
   */
  public StringTree STRING() {
    return grammarBuilder.<StringTree>nonterminal(TclLexer.STRING).is(
      treeFactory.newStringTree(
        grammarBuilder.token(TclPunctuator.DOUBLE_QUOTE),
        grammarBuilder.optional(grammarBuilder.token(TclLexer.WHITESPACE_GAP)),
        grammarBuilder.optional(STRING_ELEMENTS()),
        grammarBuilder.token(TclPunctuator.DOUBLE_QUOTE)
      )
    );
  }

  public TclTree STRING_ELEMENT() {
    return grammarBuilder.<TclTree>nonterminal(TclLexer.STRING_ELEMENT).is(
      treeFactory.newStringElement(
        grammarBuilder.firstOf(
          BRACKETS_BLOCK(),
          BRACED_VARIABLE(),
          ARRAY_VARIABLE(),
          VARIABLE_INTERPOLATION(),
          BACKSLASH_SUBSTITUTION(),
          grammarBuilder.token(TclLexer.STRING_LITERAL)
        ),
        grammarBuilder.optional(grammarBuilder.token(TclLexer.WHITESPACE_GAP))
      )
    );
  }

  public List<TclTree> STRING_ELEMENTS() {
    return grammarBuilder.<List<TclTree>>nonterminal(TclLexer.STRING_ELEMENTS).is(
      grammarBuilder.oneOrMore(STRING_ELEMENT())
    );
  }

  /**
   * A line-ending terminator is followed by SPACING, so several blank lines are absorbed by a
   * single terminator.
   */
  public TerminatorTree TERMINATOR() {
    return grammarBuilder.<TerminatorTree>nonterminal(TclLexer.TERMINATOR).is(
      treeFactory.newTerminatorTree(
        grammarBuilder.firstOf(
          grammarBuilder.token(TclPunctuator.SEMICOLON),
          grammarBuilder.token(TclTokenType.LINE_ENDING_COMMAND_TERMINATOR)
        )
      )
    );
  }

  /**
   * Fallback for any command not matched by COMMAND; it keeps the raw words so parsing continues
   * past unrecognised commands.
   */
  public UnknownCommandTree UNKNOWN_COMMAND() {
    return grammarBuilder.<UnknownCommandTree>nonterminal(TclLexer.UNKNOWN_COMMAND).is(
      treeFactory.newUnknownCommandTree(
        COMMAND_ELEMENTS_FOR_BLOCK()
      )
    );
  }

  public VariableTree VARIABLE() {
    return grammarBuilder.<VariableTree>nonterminal(TclLexer.VARIABLE).is(
      treeFactory.newVariableTree(
        grammarBuilder.token(TclKeyword.VARIABLE),
        NAME(),
        COMMAND_ELEMENTS_FOR_BLOCK()
      )
    );
  }

  public VariableInterpolationTree VARIABLE_INTERPOLATION() {
    return grammarBuilder.<VariableInterpolationTree>nonterminal(TclLexer.VARIABLE_INTERPOLATION).is(
      treeFactory.newVariableInterpolationTree(
        grammarBuilder.token(TclTokenType.VARIABLE_INTERPOLATION)
      )
    );
  }

  /**
   * ARGUMENT_EXPANSION comes first because its prefix would otherwise parse as a braces block. The
   * prefix must be followed by a non-space, so the expansion marker glued to a variable is an
   * expansion, but the same marker followed by a space falls through to CURLY_BRACES_BLOCK
   * containing a star.
   */
  public TclTree WORD() {
    return grammarBuilder.<TclTree>nonterminal(TclLexer.WORD).is(
      grammarBuilder.firstOf(
        ARGUMENT_EXPANSION(),
        STRING(),
        CURLY_BRACES_BLOCK(),
        PARENTHESES_BLOCK(),
        BARE_WORD()
      )
    );
  }
}
