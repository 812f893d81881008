/*
 * An identifier that can also report the last segment of a namespace-qualified name.
 */
package com.briratec.sonar.plugins.tcl.parser;

import org.jspecify.annotations.Nullable;

public interface NameTree extends IdentifierTree {

  @Nullable
  String name();

}
