/*
 * Supplies the node constructors that the typed ActionParser calls as grammar rules match, turning
 * tokens and sub-trees into Tcl tree nodes. Most methods only turn absent Optionals into nulls or
 * empty lists and pass the parts on to an implementation class. newCommandsAndTerminators flattens
 * a mixed list of terminators and command tuples into command-terminator pairs.
 * newCurlyBracesBlockTree reads the text through TclParser.currentSource, so it works only while
 * TclParser.parse is running. Tuple is the nullable pair that carries sub-results between grammar
 * rules.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.InternalSyntaxToken;
import com.sonar.sslr.api.typed.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class TreeFactory {
  private static <T,U> Tuple<T,U> newTuple(T first, U second) {
    return new Tuple<T,U>(first, second);
  }

  public ArgumentExpansionTree newArgumentExpansionTree(SyntaxToken threePs, TclTree word) {
    return new ArgumentExpansionTreeImpl(threePs, word);
  }

  /**
   * An absent name becomes null and an absent index an empty list; maybeGap is not stored in the
   * node.
   */
  public ArrayVariableTree newArrayVariableTree(SyntaxToken dollar, Optional<SyntaxToken> name, SyntaxToken leftParenthesis, Optional<TclTree> maybeGap, Optional<List<TclTree>> maybeIndex, SyntaxToken rightParenthesis) {
    return new ArrayVariableTreeImpl(dollar, name.isPresent() ? name.get() : null, leftParenthesis, maybeIndex.isPresent() ? maybeIndex.get() : Collections.emptyList(), rightParenthesis);
  }

  public BackslashSubstitutionTree newBackslashSubstitutionTree(SyntaxToken backslashAndAnything) {
    return new BackslashSubstitutionTreeImpl(backslashAndAnything);
  }

  /**
   * A word of a single piece is returned as that piece, so only words of two or more pieces become
   * WORD nodes; trailingSpacing is not kept.
   */
  public TclTree newBareWord(List<TclTree> elements, @Nullable TclTree trailingSpacing) {
    if (elements.size() == 1) {
      return elements.get(0);
    }
    return new WordTreeImpl(elements);
  }

  public BracedVariableTree newBracedVariableTree(SyntaxToken variable) {
    return new BracedVariableTreeImpl(variable);
  }

  public BracketsBlockTree newBracketsBlockTree(SyntaxToken lbrack, Optional<CommandsAndTerminatorsTree> maybeCommandsAndTerminators, SyntaxToken rbrack) {
    return new BracketsBlockTreeImpl(lbrack, maybeCommandsAndTerminators.isPresent() ? maybeCommandsAndTerminators.get() : null, rbrack);
  }

  /**
   * A bare TerminatorTree becomes a pair with a null command, and a command tuple becomes a pair
   * whose terminator is null when absent; items of any other shape are skipped.
   */
  public CommandsAndTerminatorsTree newCommandsAndTerminators(List<Object> items) {
    List<Tuple<CommandTree, TerminatorTree>> list = new ArrayList<>();
    for (Object anItem : items) {
      if (anItem instanceof TerminatorTree) {
        list.add(new Tuple(null, (TerminatorTree) anItem));
      } else if (((Tuple)anItem).first() instanceof CommandTree) {
        Tuple<CommandTree, Optional<TerminatorTree>> tree = (Tuple<CommandTree, Optional<TerminatorTree>>) anItem;
        list.add(new Tuple(tree.first(), tree.second().isPresent() ? tree.second().get() : null));
      }
    }


    return new CommandsAndTerminatorsTreeImpl(list);
  }

  public CurlyBracesBlockTree newCurlyBracesBlockTree(SyntaxToken lcurl, Optional<List<TclTree>> maybePieces, SyntaxToken rcurl) {
    // Throws IllegalStateException when no parse is running, since no source is then on the stack.
    var source = TclParser.currentSource();
    var openIndex = ((InternalSyntaxToken) lcurl).startIndex();
    var closeIndex = ((InternalSyntaxToken) rcurl).startIndex();
    // Both indexes must lie inside the text and point at a { and a later }; for {ab} at offset 0
    // the content passed on is [1, 3), and {} gives the empty [1, 1).
    if (openIndex < 0 || closeIndex <= openIndex || closeIndex >= source.length()
      || source.charAt(openIndex) != '{' || source.charAt(closeIndex) != '}') {
      // Failing here aborts the parse rather than building a block with wrong bounds.
      throw new IllegalStateException("Brace word is not bounded by matching braces");
    }
    return new CurlyBracesBlockTreeImpl(lcurl, rcurl, source, openIndex + 1, closeIndex);
  }

  public ExprTree newExprTree(SyntaxToken exprKeyword, List<TclTree> words){
    return new ExprTreeImpl(exprKeyword, words);
  }

  public IdentifierTree newIdentifierTree(SyntaxToken identifier) {
    return new IdentifierTreeImpl(identifier);
  }

  public NamespaceEvalTree newNamespaceEvalTree(
    SyntaxToken namespaceKeyword, SyntaxToken evalKeyword, NameTree name, CurlyBracesBlockTree body
  ) {
    return new NamespaceEvalTreeImpl(namespaceKeyword, evalKeyword, name, body);
  }

  public NameTree newNameTree(SyntaxToken identifier) {
    return new NameTreeImpl(identifier);
  }

  public PackageProvideTree newPackageProvideTree(
    SyntaxToken packageKeyword, SyntaxToken provideKeyword, NameTree name,
    Optional<List<TclTree>> maybeArguments
  ) {
    return new PackageProvideTreeImpl(
      packageKeyword, provideKeyword, name,
      maybeArguments.isPresent() ? maybeArguments.get() : Collections.emptyList()
    );
  }

  public ParenthesesBlockTree newParenthesisBlockTree(SyntaxToken lparen, Optional<CommandsAndTerminatorsTree> maybeCommandsAndTerminators, SyntaxToken rparen) {
    return new ParenthesesBlockTreeImpl(lparen, maybeCommandsAndTerminators.isPresent() ? maybeCommandsAndTerminators.get() : null, rparen);
  }

  public ProcTree newProcTree(
    SyntaxToken procKeyword, NameTree name, TclTree arguments, CurlyBracesBlockTree body
  ) {
    return new ProcTreeImpl(procKeyword, name, arguments, body);
  }

  public PutsTree newPutsTree(SyntaxToken putsKeyword, List<TclTree> words) {
    return new PutsTreeImpl(putsKeyword, words);
  }

  public RegexpTree newRegexpTree(SyntaxToken regexpKeyword, List<TclTree> words) {
    return new RegexpTreeImpl(regexpKeyword, words);
  }

  public RegsubTree newRegsubTree(SyntaxToken regsubKeyword, List<TclTree> words) {
    return new RegsubTreeImpl(regsubKeyword, words);
  }

  /**
   * The preceding tree is not stored, and a script with no commands gets a null commands part.
   */
  public ScriptFileTree newScriptFileTree(TclTree preceding, Optional<CommandsAndTerminatorsTree> maybeCommandsAndTerminators, SyntaxToken eof) {
    return new ScriptFileTreeImpl(maybeCommandsAndTerminators.isPresent() ? maybeCommandsAndTerminators.get() : null, eof);
  }

  public SetTree newSetTree(
    SyntaxToken setKeyword, NameTree variableName, List<TclTree> words
  ) {
    return new SetTreeImpl(setKeyword, variableName, words);
  }

  public StringTree newStringTree(SyntaxToken lquote, Optional<TclTree> maybeElement, Optional<List<TclTree>> maybeElements, SyntaxToken rquote) {
    return new StringTreeImpl(lquote, maybeElements.isPresent() ? maybeElements.get() : Collections.emptyList(), rquote);
  }

  /**
   * Returns the element itself; the trailing spacing is not kept.
   */
  public TclTree newStringElement(TclTree element, Optional<TclTree> trailingSpacing) {
    return element;
  }

  public TerminatorTree newTerminatorTree(SyntaxToken terminator) {
    return new TerminatorTreeImpl(terminator);
  }

  public UnknownCommandTree newUnknownCommandTree(List<TclTree> elements) {
    return new UnknownCommandTreeImpl(elements);
  }

  public VariableTree newVariableTree(
    SyntaxToken variableKeyword, NameTree variableName, List<TclTree> words
  ) {
    return new VariableTreeImpl(variableKeyword, variableName, words);
  }

  public VariableInterpolationTree newVariableInterpolationTree(SyntaxToken variable) {
    return new VariableInterpolationTreeImpl(variable);
  }

  public <T, U> Tuple<T, U> newTuple1(T t, U u) {
    return newTuple(t, u);
  }

  /**
   * Either side may be null, as newCommandsAndTerminators needs for pairs that lack a command or a
   * terminator.
   */
  public static class Tuple<T, U> {
    private final @Nullable T first;
    private final @Nullable U second;
    public Tuple(@Nullable T first, @Nullable U second) {
      this.first = first;
      this.second = second;
    }
    public @Nullable T first() { return this.first; }
    public @Nullable U second() { return this.second; }
  }
}
