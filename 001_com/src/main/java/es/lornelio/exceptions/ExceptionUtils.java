/*
 * Turns a web-service HttpException into a SonarQubeException whose message comes from the
 * response. A 403 yields the forbidden subtype, and a JSON error body yields its messages joined
 * by commas. Anything else falls back to the raw body or to the exception's own message.
 */
package es.lornelio.exceptions;

import com.google.gson.Gson;

import es.lornelio.api.SonarQubeError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.HttpException;

public class ExceptionUtils {

	private static final int FORBIDDEN_CODE = 403;
	private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionUtils.class);

	private ExceptionUtils() {
	}

	public static SonarQubeException getSonarQubeException(final HttpException exception) {
		LOGGER.debug("Getting SonarQube exception...");
		final StringBuilder builder = new StringBuilder();
		// The status check runs first, so the body of a 403 is never parsed.
		if (FORBIDDEN_CODE == exception.code()) {
			LOGGER.debug("SonarQube exception is ofr Forbidden, returning SonarQube Forbidden exception...");
			return new SonarQubeForbiddenException(exception);
		}
		if (null != exception.content() && !exception.content().isEmpty()) {
			try {
				LOGGER.debug("Trying to parse exception content -> {}", exception.content());
				SonarQubeError error = new Gson().fromJson(exception.content(), SonarQubeError.class);
				if (null != error.getErrors()) {
					// For error messages a and b the builder holds a,b, at this point and the trim
					// below leaves a,b; an empty or absent errors list leaves the message empty.
					error.getErrors().forEach(message -> builder.append(message.getMsg()).append(","));
				}
			} catch (Exception ex) {
				LOGGER.error("An error occurred parsing exception content, reason -> {}", ex.getMessage());
				LOGGER.debug("An error occurred parsing exception content. Return SonarQube Exception with all content",
						ex);
				// Content that cannot be parsed is used verbatim as the message.
				builder.append(exception.content());
			}
		} else {
			LOGGER.debug("Exception content has no value, returning exception message...");
			builder.append(exception.getMessage());
		}
		// Drop the trailing separator left by the error list
		if (builder.toString().endsWith(",")) {
			builder.setLength(builder.length() - 1);
		}
		return new SonarQubeException(builder.toString(), exception);
	}

}
