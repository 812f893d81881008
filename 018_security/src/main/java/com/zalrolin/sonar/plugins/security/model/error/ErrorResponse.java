package com.zalrolin.sonar.plugins.security.model.error;

import java.util.List;

/**
 * An error answer, written by Gson as {"errors":[{"msg":..}]}.
 */
public class ErrorResponse {
  private List<ErrorResponseMessage> errors;

  public List<ErrorResponseMessage> getErrors() { return errors; }
  public void setErrors(List<ErrorResponseMessage> errors) { this.errors = errors; }
}
