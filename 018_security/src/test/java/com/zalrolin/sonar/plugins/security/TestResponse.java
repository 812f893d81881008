/*
 * Records a web-service handler's status, headers and streamed bytes in memory so tests can
 * inspect them after the handler returns.
 */
package com.zalrolin.sonar.plugins.security;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.text.JsonWriter;
import org.sonar.api.utils.text.XmlWriter;

/**
 * Captures what a web-service handler writes.
 */
public class TestResponse implements Response {
  /**
   * The same buffer backs both stream().output() and text().
   */
  public final ByteArrayOutputStream output = new ByteArrayOutputStream();
  public final Map<String, String> headers = new HashMap<>();
  /**
   * Starts at 200; noContent sets 204, and the stream's setStatus overwrites it with any value.
   */
  public int status = 200;

  public String text() {
    return output.toString(StandardCharsets.UTF_8);
  }

  /**
   * A handler that asks for a JSON or XML writer fails with this exception.
   */
  @Override public JsonWriter newJsonWriter() { throw new UnsupportedOperationException(); }
  @Override public XmlWriter newXmlWriter() { throw new UnsupportedOperationException(); }
  @Override public Response noContent() { status = 204; return this; }
  @Override public Response setHeader(String name, String value) { headers.put(name, value); return this; }
  @Override public Collection<String> getHeaderNames() { return headers.keySet(); }
  @Override public String getHeader(String name) { return headers.get(name); }

  @Override
  public Stream stream() {
    return new Stream() {
      // The media type is ignored and not recorded.
      @Override public Stream setMediaType(String s) { return this; }
      @Override public Stream setStatus(int i) { status = i; return this; }
      @Override public OutputStream output() { return output; }
    };
  }
}
