package es.lornelio.exceptions;

import org.sonarqube.ws.client.HttpException;

/**
 * The server answered 403: the user lacks the permission the call needs.
 */
public class SonarQubeForbiddenException extends SonarQubeException {

	private static final long serialVersionUID = 1L;

	public SonarQubeForbiddenException(final HttpException exception) {
		super("Forbidden: insufficient privileges (" + exception.url() + ")", exception);
	}
}
