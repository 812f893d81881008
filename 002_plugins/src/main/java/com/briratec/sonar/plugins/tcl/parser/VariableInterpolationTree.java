package com.briratec.sonar.plugins.tcl.parser;

import com.briratec.sonar.plugins.tcl.api.tree.TclTree;

/**
 * A plain variable substitution such as {@code $name} or {@code $ns::name}.
 */
public interface VariableInterpolationTree extends TclTree {
}
