/**
 * Applies JSpecify's non-null default to every type usage in this package.
 */
@NullMarked
package com.briratec.sonar.plugins.linty.language.trees;

import org.jspecify.annotations.NullMarked;
