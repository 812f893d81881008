/*
 * This is an in-memory response for handler tests. The JSON and XML writers, the stream output and
 * the status and header setters all write to public fields that tests read back. Response and its
 * Stream view are the same object, so stream() returns this.
 */
package com.zalrolin.sonar.plugins.report;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.text.JsonWriter;
import org.sonar.api.utils.text.XmlWriter;

/**
 * A web-service response that keeps status, headers and body in memory.
 */
public class TestResponse implements Response, Response.Stream {
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();
    public final Map<String, String> headers = new HashMap<>();
    /**
     * The status starts at 200, so a handler that never sets one reads as a success. noContent
     * changes it to 204.
     */
    public int status = 200;

    public String text() {
        // The collected bytes are decoded as UTF-8, the same charset the JSON and XML writers
        // encode with.
        return body.toString(StandardCharsets.UTF_8);
    }

    @Override
    public JsonWriter newJsonWriter() {
        return JsonWriter.of(new OutputStreamWriter(body, StandardCharsets.UTF_8));
    }

    @Override
    public XmlWriter newXmlWriter() {
        return XmlWriter.of(new OutputStreamWriter(body, StandardCharsets.UTF_8));
    }

    @Override
    public Response noContent() {
        status = 204;
        return this;
    }

    @Override
    public Response setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    @Override
    public Collection<String> getHeaderNames() {
        return headers.keySet();
    }

    @Override
    public String getHeader(String name) {
        return headers.get(name);
    }

    @Override
    public Stream stream() {
        return this;
    }

    @Override
    public Stream setMediaType(String s) {
        // The media type is stored as the Content-Type header, which tests read from headers.
        headers.put("Content-Type", s);
        return this;
    }

    @Override
    public Stream setStatus(int httpStatus) {
        status = httpStatus;
        return this;
    }

    @Override
    public OutputStream output() {
        return body;
    }
}
