/*
 * Each call first appends a text line of the path and parameters to requests, so tests can check
 * paging and query values. It then asks the function for an Answer and returns that status and
 * body, echoing the request's media type and sending no headers. Because any status can be
 * answered, tests can produce 403 and 404 error bodies.
 */
package es.lornelio.managers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.sonar.api.server.ws.LocalConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Test double of the server: answers each request with the status and body a function gives, and
 * records the requests.
 */
class LocalServer implements LocalConnector {

	/** Status and body of an answer. */
	static final class Answer {
		final int status;
		final byte[] body;

		Answer(final int status, final byte[] body) {
			this.status = status;
			this.body = body;
		}
	}

	private final Function<LocalRequest, Answer> answers;
	final List<String> requests = new ArrayList<>();

	LocalServer(final Function<LocalRequest, Answer> answers) {
		this.answers = answers;
	}

	static Answer ok(final com.google.protobuf.Message message) {
		// Status 200 with the message's protobuf bytes.
		return new Answer(200, message.toByteArray());
	}

	static Answer json(final int status, final String json) {
		return new Answer(status, json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	WsClient client() {
		return WsClientFactories.getLocal().newClient(this);
	}

	@Override
	public LocalResponse call(final LocalRequest request) {
		StringBuilder line = new StringBuilder(request.getPath());
		Map<String, String[]> params = request.getParameterMap();
		// Sorting by name keeps the recorded line the same whatever the map order, e.g.
		// "api/issues/search branch=main componentKeys=proj …", so tests can search it for
		// "key=value" text.
		params.keySet().stream().sorted().forEach(key -> line.append(' ').append(key).append('=').append(request.getParam(key)));
		requests.add(line.toString());
		Answer answer = answers.apply(request);
		return new LocalResponse() {
			@Override
			public int getStatus() {
				return answer.status;
			}

			@Override
			public String getMediaType() {
				return request.getMediaType();
			}

			@Override
			public byte[] getBytes() {
				return answer.body;
			}

			@Override
			public Collection<String> getHeaderNames() {
				return Collections.emptyList();
			}

			@Override
			public String getHeader(final String name) {
				return null;
			}
		};
	}
}
