/*
 * Wraps the errors list of a SonarQube error answer. The list is null until set.
 */
package es.lornelio.api;

import java.util.List;

/**
 * A SonarQube error answer: {"errors":[{"msg":...}]}.
 */
public class SonarQubeError {

	private List<SonarQubeErrorMessage> errors;

	public List<SonarQubeErrorMessage> getErrors() {
		return errors;
	}

	public void setErrors(final List<SonarQubeErrorMessage> errors) {
		this.errors = errors;
	}
}
