/*
 * Holds the error type, message, step and reason of one error answer. It has setters only, so its
 * values leave the object through field serialisation, and unset fields stay null.
 */
package com.zalrolin.sonar.plugins.report.model;

/**
 * JSON body of an error answer (serialised with Gson).
 */
public class ErrorResponse {
    private String errorType;
    private String message;
    private String step;
    private String reason;

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
