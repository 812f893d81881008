/*
 * Carries the errors list. It has only a setter, so code fills it before it is serialised and
 * never reads it back.
 */
package com.zalrolin.sonar.plugins.controlcenter.model.error;

import java.util.List;

/**
 * Gson writes this as {"errors":[{"msg":"..."}]}.
 */
public class ErrorResponse {

    private List<ErrorResponseMessage> errors;

    public void setErrors(List<ErrorResponseMessage> errors) {
        this.errors = errors;
    }
}
