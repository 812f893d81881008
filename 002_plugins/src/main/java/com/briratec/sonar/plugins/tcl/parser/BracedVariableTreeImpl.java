/*
 * Represents a braced variable reference backed by a single token. The token text is trimmed to
 * its inner name, which is matched against ARRAY_FORM to split out an array name and an index.
 * Nothing is cached, so name, arrayName and index recompute from the token text on every call.
 */
package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

public class BracedVariableTreeImpl extends TreeImpl implements BracedVariableTree {

    /**
     * Group 1 is the array name: letters, digits, underscores and runs of two or more colons,
     * possibly empty. Group 2 is everything up to the final closing parenthesis, with newlines
     * allowed by DOTALL. Matching is greedy, so a(b)(c) gives the index b)(c.
     */
    private static final Pattern ARRAY_FORM = Pattern.compile("^((?:[A-Za-z0-9_]|:{2,})*)\\((.*)\\)$", Pattern.DOTALL);

    private final SyntaxToken token;

    public BracedVariableTreeImpl(SyntaxToken token) {
        super(Kind.BRACED_VARIABLE);
        this.token = token;
    }

    @Override
    public void accept(DoubleDispatchVisitor visitor) {
        visitor.visitBracedVariable(this);
    }

    @Override
    public Kind kind() {
        return Kind.BRACED_VARIABLE;
    }

    @Override
    protected Iterable<TclTree> children() {
        return Iterables.concat(Collections.singleton(token));
    }

    @Override
    public SyntaxToken token() {
        return token;
    }

    @Override
    public String name() {
        String text = token.text();
        // Drops two leading characters and one trailing character; e.g. ${arr(i)} gives arr(i).
        return text.substring(2, text.length() - 1);
    }

    @Override
    @Nullable
    public String arrayName() {
        Matcher matcher = ARRAY_FORM.matcher(name());
        // E.g. arr(i) gives arr, (x) gives an empty string, and plain foo gives null.
        return matcher.matches() ? matcher.group(1) : null;
    }

    @Override
    @Nullable
    public String index() {
        Matcher matcher = ARRAY_FORM.matcher(name());
        // E.g. arr(i) gives i; a name that does not end in a closing parenthesis gives null.
        return matcher.matches() ? matcher.group(2) : null;
    }

}
