@NullMarked
package com.briratec.sonar.plugins.linty.language.issues.interfaces;

import org.jspecify.annotations.NullMarked;
