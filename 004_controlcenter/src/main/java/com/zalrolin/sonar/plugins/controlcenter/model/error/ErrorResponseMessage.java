/*
 * One entry of the errors list, holding a msg string set through its only setter.
 */
package com.zalrolin.sonar.plugins.controlcenter.model.error;

public class ErrorResponseMessage {

    private String msg;

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
