package com.zalrolin.sonar.plugins.report;

import com.google.protobuf.Message;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.sonar.api.server.ws.LocalConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * Test double of the server's web API: answers each path with a protobuf message or a JSON text
 * built by the test; an unknown path answers 404.
 */
public class FakeSonarQube implements LocalConnector {

    private final Map<String, Function<LocalRequest, Object>> routes = new HashMap<>();
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public FakeSonarQube on(String path, Function<LocalRequest, Object> answer) {
        routes.put(path, answer);
        return this;
    }

    public FakeSonarQube on(String path, Object answer) {
        return on(path, r -> answer);
    }

    public WsClient client() {
        return WsClientFactories.getLocal().newClient(this);
    }

    @Override
    public LocalResponse call(LocalRequest request) {
        calls.add(request.getPath() + " " + request.getParameterMap().keySet());
        Function<LocalRequest, Object> route = routes.get(request.getPath());
        Object answer = route == null ? null : route.apply(request);
        if (answer == null) {
            return response(404, "application/json", ("{\"errors\":[{\"msg\":\"Unknown url: " + request.getPath() + "\"}]}").getBytes(StandardCharsets.UTF_8));
        }
        if (answer instanceof Message) {
            return response(200, "application/x-protobuf", ((Message) answer).toByteArray());
        }
        return response(200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static LocalResponse response(int status, String mediaType, byte[] bytes) {
        return new LocalResponse() {
            @Override
            public int getStatus() {
                return status;
            }

            @Override
            public String getMediaType() {
                return mediaType;
            }

            @Override
            public byte[] getBytes() {
                return bytes;
            }

            @Override
            public java.util.Collection<String> getHeaderNames() {
                return Collections.emptyList();
            }

            @Override
            public String getHeader(String name) {
                return null;
            }
        };
    }
}
