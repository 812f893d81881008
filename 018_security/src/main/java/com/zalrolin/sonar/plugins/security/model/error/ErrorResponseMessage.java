package com.zalrolin.sonar.plugins.security.model.error;

/**
 * One error message, written by Gson as {"msg":..}.
 */
public class ErrorResponseMessage {
  private String msg;

  public String getMsg() { return msg; }
  public void setMsg(String msg) { this.msg = msg; }
}
