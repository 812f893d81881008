/*
 * Error body for failed requests; Gson serializes its errors list, which the handler sets to one
 * entry.
 */
package com.zalrolin.sonar.plugins.sqale.model.errors;

import java.util.List;

public class ErrorResponse {

    private List<ErrorResponseValue> errors;

    public List<ErrorResponseValue> getErrors() {
        return errors;
    }

    public void setErrors(List<ErrorResponseValue> errors) {
        this.errors = errors;
    }
}
