package com.zalrolin.sonar.plugins.security.model;

/**
 * A success answer, written by Gson as {"code":200,"message":..}; the code is the HTTP status.
 */
public class SuccessResponse {
  private int code = 200;
  private String message;

  public int getCode() { return code; }
  public void setMessage(String message) { this.message = message; }
}
