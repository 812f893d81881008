/*
 * Empty marker interface; it declares no methods and requires nothing of implementers.
 */
package com.briratec.sonar.plugins.linty.language.checks;

public interface Check {}
