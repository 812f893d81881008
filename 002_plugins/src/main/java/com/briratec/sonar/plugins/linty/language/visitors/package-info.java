@NullMarked
package com.briratec.sonar.plugins.linty.language.visitors;

import org.jspecify.annotations.NullMarked;
