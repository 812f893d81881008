package com.briratec.sonar.plugins.linty.language.issues.interfaces;

import com.briratec.sonar.plugins.linty.language.checks.Check;

import java.io.File;

import org.jspecify.annotations.Nullable;

/**
 * Describes one reported issue: the check that raised it, its file, line and message, plus a
 * nullable cost and an overload that takes a cost and returns an IssueInterface.
 */
public interface IssueInterface {

  Check check();

  File file();

  @Nullable Double cost();

  IssueInterface cost(double cost);

  int line();

  String message();

}
