/**
 * Types in this package are non-null unless annotated as nullable.
 */
@NullMarked
package com.briratec.sonar.plugins.tcl.parser;

import org.jspecify.annotations.NullMarked;
