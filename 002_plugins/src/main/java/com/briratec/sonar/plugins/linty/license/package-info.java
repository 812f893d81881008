/**
 * Applies JSpecify null-marking to this package, so unannotated types mean non-null.
 */
@NullMarked
package com.briratec.sonar.plugins.linty.license;

import org.jspecify.annotations.NullMarked;
