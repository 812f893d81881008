/*
 * Unchecked exception that carries a message and, optionally, the cause that led to it.
 */
package com.briratec.utils;

public class LintyException extends RuntimeException {

  public LintyException(String message) {
    super(message);
  }

  public LintyException(String message, Throwable cause) {
    super(message, cause);
  }

}
