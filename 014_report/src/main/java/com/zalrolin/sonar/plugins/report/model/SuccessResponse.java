package com.zalrolin.sonar.plugins.report.model;

/**
 * JSON body of a success answer (serialised with Gson); the code is the HTTP status.
 */
public class SuccessResponse {
    private int code = 200;
    private String message;

    public int getCode() {
        return code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
