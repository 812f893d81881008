package com.briratec.sonar.plugins.linty.language.issues.interfaces;

import java.io.File;

/**
 * Describes a span in a file by start and end line and column, with a message and a flag telling
 * whether it is a line location.
 */
public interface IssueLocationInterface {

  File file();

  String message();

  int startLine();

  int startColumn();

  int endLine();

  int endColumn();

  boolean isLineLocation();

}
