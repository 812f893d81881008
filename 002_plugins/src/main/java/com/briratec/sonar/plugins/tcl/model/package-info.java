@NullMarked
package com.briratec.sonar.plugins.tcl.model;

import org.jspecify.annotations.NullMarked;
