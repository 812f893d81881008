package com.zalrolin.sonar.plugins.project;

import com.google.protobuf.Message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.server.ws.LocalConnector;

/**
 * Test double of the server's local connector: answers each web-API path with a message built in
 * the test and records every request.
 */
public class FakeLocalConnector implements LocalConnector {

    private final Map<String, byte[]> answers = new HashMap<>();
    public final List<LocalRequest> requests = new ArrayList<>();

    public FakeLocalConnector answer(String path, Message message) {
        answers.put(path, message.toByteArray());
        return this;
    }

    public FakeLocalConnector answer(String path, String json) {
        answers.put(path, json.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    @Override
    public LocalResponse call(LocalRequest request) {
        requests.add(request);
        byte[] body = answers.get(request.getPath());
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
