package com.briratec.sonar.plugins.linty.language.visitors;

/**
 * Declares no methods, so it serves only as a shared type for visitors.
 */
public interface Visitor {}
