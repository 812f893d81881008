package es.lornelio.test;

import com.google.protobuf.Message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.sonar.api.server.ws.LocalConnector;

/**
 * Test double of the server's local connector, shared by the plugins' tests: answers each web-API
 * path with a message or JSON built in the test (or a function of the request) and records every
 * request. An unknown path, or a function answering null, answers 404.
 */
public class FakeLocalConnector implements LocalConnector {

    private final Map<String, Function<LocalRequest, byte[]>> answers = new HashMap<>();
    public final List<LocalRequest> requests = new ArrayList<>();

    public FakeLocalConnector answer(String path, Message message) {
        answers.put(path, request -> message.toByteArray());
        return this;
    }

    public FakeLocalConnector answer(String path, String json) {
        answers.put(path, request -> json.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** Answers with the message or the text (JSON) made from the request. */
    public FakeLocalConnector answer(String path, Function<LocalRequest, ?> answer) {
        answers.put(path, request -> {
            Object body = answer.apply(request);
            return body == null ? null
                    : body instanceof Message ? ((Message) body).toByteArray() : body.toString().getBytes(StandardCharsets.UTF_8);
        });
        return this;
    }

    @Override
    public LocalResponse call(LocalRequest request) {
        requests.add(request);
        Function<LocalRequest, byte[]> answer = answers.get(request.getPath());
        byte[] body = answer == null ? null : answer.apply(request);
        return new LocalResponse() {
            @Override
            public int getStatus() {
                return body == null ? 404 : 200;
            }

            @Override
            public String getMediaType() {
                return request.getMediaType();
            }

            @Override
            public byte[] getBytes() {
                return body == null ? "{\"errors\":[{\"msg\":\"not found\"}]}".getBytes(StandardCharsets.UTF_8) : body;
            }

            @Override
            public Collection<String> getHeaderNames() {
                return Collections.emptyList();
            }

            @Override
            public String getHeader(String name) {
                return null;
            }
        };
    }
}
