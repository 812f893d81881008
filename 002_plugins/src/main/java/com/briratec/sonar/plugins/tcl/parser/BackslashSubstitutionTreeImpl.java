package com.briratec.sonar.plugins.tcl.parser;

import com.google.common.collect.Iterables;
import com.briratec.sonar.plugins.tcl.api.tree.DoubleDispatchVisitor;
import com.briratec.sonar.plugins.tcl.api.tree.SyntaxToken;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.model.TreeImpl;

import java.util.Collections;

public class BackslashSubstitutionTreeImpl extends TreeImpl implements BackslashSubstitutionTree {

    private static final int MAX_UNICODE = 0x10ffff;

    private final SyntaxToken token;

    public BackslashSubstitutionTreeImpl(SyntaxToken token) {
        super(Kind.BACKSLASH_SUBSTITUTION);
        this.token = token;
    }

    @Override
    public void accept(DoubleDispatchVisitor visitor) {
        visitor.visitBackslashSubstitution(this);
    }

    @Override
    public Kind kind() {
        return Kind.BACKSLASH_SUBSTITUTION;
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
    public String value() {
        String raw = token.text();
        if (raw.length() < 2 || raw.charAt(0) != '\\') {
            return raw;
        }
        char marker = raw.charAt(1);
        if (marker == 'a') {
            return "\u0007";
        } else if (marker == 'b') {
            return "\b";
        } else if (marker == 'f') {
            return "\f";
        } else if (marker == 'n') {
            return "\n";
        } else if (marker == 'r') {
            return "\r";
        } else if (marker == 't') {
            return "\t";
        } else if (marker == 'v') {
            return "\u000b";
        } else if (marker == '\\') {
            return "\\";
        } else if (marker == 'x' || marker == 'u' || marker == 'U') {
            return character(Integer.parseInt(raw.substring(2), 16));
        } else if (marker >= '0' && marker <= '7') {
            return character(Integer.parseInt(raw.substring(1), 8));
        }

        return raw.substring(1);
    }

    private static String character(int codePoint) {
        if (codePoint < 0 || codePoint > MAX_UNICODE) {
            return "";
        }
        return new String(Character.toChars(codePoint));
    }

}
