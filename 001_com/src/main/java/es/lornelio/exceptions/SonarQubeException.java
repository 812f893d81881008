package es.lornelio.exceptions;

/**
 * Checked error of a call to the SonarQube web API.
 */
public class SonarQubeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SonarQubeException(final String message) {
		super(message);
	}

	public SonarQubeException(final Throwable cause) {
		super(cause);
	}

	public SonarQubeException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
