/*
 * Base for the syntax-tree nodes: each subclass supplies children() and kind(), and the shared
 * logic here derives positions, searches and text from them. getChildren caches the non-null
 * children on first use. firstToken and lastToken walk that cached list, and line, column, endLine
 * and endColumn are built on those two. The parent link is set from outside through setParent and
 * drives hasAncestor and ancestor. allChildren recurses through children() directly while toString
 * uses getChildren; both cast each node to TreeImpl, so every node in a tree must extend this
 * class.
 */
package com.briratec.sonar.plugins.tcl.model;

import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.sonar.sslr.grammar.GrammarRuleKey;

public abstract class TreeImpl implements TclTree {

    /**
     * Subclasses pass their own Kind here, so it matches kind() for them; InternalSyntaxSpacing
     * passes null.
     */
    protected @Nullable GrammarRuleKey grammarRuleKey;
    private @Nullable TclTree parent;
    /**
     * Null until the first getChildren call, then holds the non-null children in order.
     */
    private List<TclTree> children;

    protected TreeImpl(@Nullable GrammarRuleKey grammarRuleKey) {
        this.grammarRuleKey = grammarRuleKey;
    }

    @Override
    public @Nullable SyntaxToken firstToken() {
        // Left-to-right scan that skips children holding no tokens; if no child yields a token,
        // the result is null.
        for (var tree : getChildren()) {
            var first = tree.firstToken();
            if (first != null) {
                return first;
            }
        }

        return null;
    }

    @Override
    public @Nullable SyntaxToken lastToken() {
        List<TclTree> trees = getChildren();
        // Right-to-left scan, so the last child that holds a token wins; e.g. children [a,
        // tokenless, b] give b's last token.
        for (int index = trees.size() - 1; index >= 0; index--) {
            var last = trees.get(index).lastToken();
            if (last != null) {
                return last;
            }
        }

        return null;
    }

    @Override
    public int numberOfTokens() {
        // Counts TOKEN-kind descendants at any depth, not this node itself.
        return allChildren(TclTree.Kind.TOKEN).size();
    }

    @Override
    public int line() {
        SyntaxToken firstSyntaxToken = firstToken();
        if (firstSyntaxToken == null) {
            // -1 marks a node without tokens, e.g. InternalSyntaxSpacing, whose children are
            // empty.
            return -1;
        }
        return firstSyntaxToken.line();
    }

    @Override
    public int column() {
        SyntaxToken firstSyntaxToken = firstToken();
        if (firstSyntaxToken == null) {
            return -1;
        }
        return firstSyntaxToken.column();
    }

    @Override
    public int endLine() {
        SyntaxToken lastSyntaxToken = lastToken();
        if (lastSyntaxToken == null) {
            return -1;
        }
        return lastSyntaxToken.endLine();
    }

    @Override
    public int endColumn() {
        SyntaxToken lastSyntaxToken = lastToken();
        if (lastSyntaxToken == null) {
            return -1;
        }
        return lastSyntaxToken.endColumn();
    }

    @Override
    public final boolean isOneOf(TclTree.Kind... kinds) {
        // Set.of throws IllegalArgumentException on a repeated kind and NullPointerException on a
        // null one.
        return isOneOf(Set.of(kinds));
    }

    @Override
    public final boolean isOneOf(Set<TclTree.Kind> kinds) {
        return kinds.contains(kind());
    }

    @Override
    public final boolean is(TclTree.Kind kind) {
        return isOneOf(kind);
    }

    @Override
    public TclTree parent() {
        return parent;
    }

    /**
     * No constructor here sets the parent; until this is called, parent() is null and hasAncestor
     * and ancestor find nothing.
     */
    public void setParent(TclTree parent) {
        this.parent = parent;
    }

    @Override
    public boolean hasAncestor(TclTree.Kind kind) {
        // Tests the parent first and then recurses upward, so this node's own kind is never
        // checked.
        if (parent() != null) {
            if (parent().is(kind)) {
                return true;
            }
            return parent().hasAncestor(kind);
        }
        return false;
    }

    @Override
    public @Nullable TclTree ancestor(TclTree.Kind kind) {
        // Returns the nearest matching ancestor, or null once the walk passes the root.
        if (parent() != null) {
            if (parent().is(kind)) {
                return parent;
            }
            return parent().ancestor(kind);
        }
        return null;
    }

    protected abstract Iterable<TclTree> children();

    @Override
    public List<TclTree> allChildren(TclTree.Kind kind) {
        return allChildren(Set.of(kind));
    }

    @Override
    public List<TclTree> allChildren(Set<TclTree.Kind> kinds) {
        return allChildren(kinds, Set.of());
    }

    @Override
    public List<TclTree> allChildren(Set<TclTree.Kind> kinds, Set<TclTree.Kind> branchesToExclude) {
        List<TclTree> allChildren = new ArrayList<>();
        allChildren(this, kinds, branchesToExclude, allChildren);
        return allChildren;
    }

    /**
     * Depth-first and pre-order: a matching child is added before its subtree, so results follow
     * source order. Exclusion only stops the descent, so an excluded-kind child that matches kinds
     * is still added. E.g. kinds {TOKEN} with exclusion {BRACKET_BLOCK} collects only the tokens
     * outside bracket blocks.
     */
    private void allChildren(TreeImpl tree, Set<TclTree.Kind> kinds, Set<TclTree.Kind> branchesToExclude, List<TclTree> allChildren) {
        tree.children().forEach(child -> {
            if (child != null) {
                if (child.isOneOf(kinds)) {
                    allChildren.add(child);
                }
                if (!branchesToExclude.contains(child.kind())) {
                    ((TreeImpl) child).allChildren(((TreeImpl) child), kinds, branchesToExclude, allChildren);
                }
            }
        });
    }

    public List<TclTree> getChildren() {
        // Built once; later calls return the same mutable list, so anything children() would
        // return later is not seen.
        if (children == null) {
            children = new ArrayList<>();
            children().forEach(child -> {
                if (child != null) {
                    children.add(child);
                }
            });
        }
        return children;
    }

    /**
     * Leaves are not descended into by toString; InternalSyntaxSpacing overrides this.
     */
    public boolean isLeaf() {
        return false;
    }

    public @Nullable GrammarRuleKey getGrammarRuleKey() {
        return grammarRuleKey;
    }

    @Override
    public String toString() {
        return toString(this, new StringBuilder());
    }

    /**
     * Joins, with no separators, the lower-cased text of every TOKEN-kind node in pre-order; e.g.
     * tokens Set and X give "setx". One builder is passed through the recursion, and each level
     * returns its full contents so far.
     */
    private String toString(TclTree tree, StringBuilder builder) {
        if (tree.is(Kind.TOKEN)) {
            builder.append(tree.firstToken().text().toLowerCase());
        }
        if (!((TreeImpl) tree).isLeaf()) {
            for (var value : ((TreeImpl) tree).getChildren()) {
                TreeImpl nextTree = (TreeImpl) value;
                toString(nextTree, builder);
            }
        }
        return String.valueOf(builder);
    }
}
