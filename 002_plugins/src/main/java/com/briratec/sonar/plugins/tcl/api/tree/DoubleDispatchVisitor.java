/*
 * Walks a Tcl syntax tree by double dispatch. scan hands a node its own accept, the node calls
 * back the visit method for its concrete type, and each default visit method calls scanChildren,
 * which passes every child back into scan. The walk is therefore depth-first, with each node seen
 * before its children and the children taken in the order getChildren returns them. A subclass
 * that overrides a visit method stops the descent below that node unless the override calls
 * scanChildren itself. Tokens end the recursion because visitToken does nothing.
 */
package com.briratec.sonar.plugins.tcl.api.tree;

import com.briratec.sonar.plugins.tcl.model.TreeImpl;
import com.briratec.sonar.plugins.tcl.parser.ArgumentExpansionTree;
import com.briratec.sonar.plugins.tcl.parser.ArrayVariableTree;
import com.briratec.sonar.plugins.tcl.parser.BackslashSubstitutionTree;
import com.briratec.sonar.plugins.tcl.parser.BracedVariableTree;
import com.briratec.sonar.plugins.tcl.parser.BracketsBlockTree;
import com.briratec.sonar.plugins.tcl.parser.CommandsAndTerminatorsTree;
import com.briratec.sonar.plugins.tcl.parser.CurlyBracesBlockTree;
import com.briratec.sonar.plugins.tcl.parser.ExprTree;
import com.briratec.sonar.plugins.tcl.parser.IdentifierTree;
import com.briratec.sonar.plugins.tcl.parser.NameTree;
import com.briratec.sonar.plugins.tcl.parser.NamespaceEvalTree;
import com.briratec.sonar.plugins.tcl.parser.PackageProvideTree;
import com.briratec.sonar.plugins.tcl.parser.ParenthesesBlockTree;
import com.briratec.sonar.plugins.tcl.parser.ProcTree;
import com.briratec.sonar.plugins.tcl.parser.PutsTree;
import com.briratec.sonar.plugins.tcl.parser.RegexpTree;
import com.briratec.sonar.plugins.tcl.parser.RegsubTree;
import com.briratec.sonar.plugins.tcl.parser.ScriptFileTree;
import com.briratec.sonar.plugins.tcl.parser.SetTree;
import com.briratec.sonar.plugins.tcl.parser.StringTree;
import com.briratec.sonar.plugins.tcl.parser.TerminatorTree;
import com.briratec.sonar.plugins.tcl.parser.UnknownCommandTree;
import com.briratec.sonar.plugins.tcl.parser.VariableInterpolationTree;
import com.briratec.sonar.plugins.tcl.parser.VariableTree;
import com.briratec.sonar.plugins.tcl.parser.WordTree;

import org.jspecify.annotations.Nullable;

/**
 * Visitor over the tree. Each visit method scans the node's children by default, so a subclass
 * overrides only the nodes it is interested in.
 */
public abstract class DoubleDispatchVisitor {

  /**
   * A null tree is skipped, so optional children can be passed in without a check.
   */
  protected void scan(@Nullable TclTree tree) {
    if (tree != null) {
      tree.accept(this);
    }
  }

  /**
   * Only TreeImpl nodes that are not leaves are descended into. A TclTree of any other class, and
   * a token, whose isLeaf is true, gets no child visits here.
   */
  protected void scanChildren(TclTree tree) {
    if (tree instanceof TreeImpl impl && !impl.isLeaf()) {
      for (TclTree child : impl.getChildren()) {
        scan(child);
      }
    }
  }

  /**
   * Every per-kind visit method below has this same default. Override one to act on that node
   * kind, and call scanChildren from the override to keep walking beneath it.
   */
  public void visitArgumentExpansion(ArgumentExpansionTree tree) {
    scanChildren(tree);
  }

  public void visitArrayVariable(ArrayVariableTree tree) {
    scanChildren(tree);
  }

  public void visitBackslashSubstitution(BackslashSubstitutionTree tree) {
    scanChildren(tree);
  }

  public void visitBracedVariable(BracedVariableTree tree) {
    scanChildren(tree);
  }

  public void visitBracketsBlock(BracketsBlockTree tree) {
    scanChildren(tree);
  }

  public void visitCommandsAndTerminators(CommandsAndTerminatorsTree tree) {
    scanChildren(tree);
  }

  public void visitCurlyBracesBlock(CurlyBracesBlockTree tree) {
    scanChildren(tree);
  }

  public void visitExpr(ExprTree tree) {
    scanChildren(tree);
  }

  public void visitIdentifier(IdentifierTree tree) {
    scanChildren(tree);
  }

  public void visitName(NameTree tree) {
    scanChildren(tree);
  }

  public void visitNamespaceEval(NamespaceEvalTree tree) {
    scanChildren(tree);
  }

  public void visitPackageProvide(PackageProvideTree tree) {
    scanChildren(tree);
  }

  public void visitParenthesesBlock(ParenthesesBlockTree tree) {
    scanChildren(tree);
  }

  public void visitProc(ProcTree tree) {
    scanChildren(tree);
  }

  public void visitPuts(PutsTree tree) {
    scanChildren(tree);
  }

  public void visitRegexp(RegexpTree tree) {
    scanChildren(tree);
  }

  public void visitRegsub(RegsubTree tree) {
    scanChildren(tree);
  }

  public void visitScriptFile(ScriptFileTree tree) {
    scanChildren(tree);
  }

  public void visitSet(SetTree tree) {
    scanChildren(tree);
  }

  public void visitString(StringTree tree) {
    scanChildren(tree);
  }

  public void visitTerminator(TerminatorTree tree) {
    scanChildren(tree);
  }

  public void visitUnknownCommand(UnknownCommandTree tree) {
    scanChildren(tree);
  }

  public void visitVariable(VariableTree tree) {
    scanChildren(tree);
  }

  public void visitVariableInterpolation(VariableInterpolationTree tree) {
    scanChildren(tree);
  }

  public void visitWord(WordTree tree) {
    scanChildren(tree);
  }

  /**
   * Tokens reach this method only through a parent's scanChildren, so a subclass that needs tokens
   * overrides it and must leave the parent visit methods descending.
   */
  public void visitToken(SyntaxToken token) {
    // a token has no children
  }

}
