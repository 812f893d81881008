/*
 * Stands in for the SonarQube host in tests by building a home and temp folder tree under a given
 * directory. It answers local web API calls by path suffix and records each call in order.
 * Requests it creates are mocks whose localConnector is this object, so code under test calls back
 * into it. It can also write plugin jars that carry only a manifest. Answer captures the status
 * and body a handler writes, so tests can read them back with text().
 */
package com.zalrolin.sonar.plugins.upm;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.sonar.api.server.ws.LocalConnector;
import org.sonar.api.server.ws.Request;
import org.sonar.api.server.ws.Response;
import org.sonar.api.utils.text.JsonWriter;
import org.sonar.api.utils.text.XmlWriter;
import org.sonarqube.ws.Users;

/** Test double of the host: a home and a temp folder, and the local web API calls UPM makes. */
class UpmTestHost implements LocalConnector {

  final Path home;
  final Path temp;
  /**
   * Each call is appended in arrival order, so tests can check which endpoints were hit and how
   * often.
   */
  final List<LocalRequest> calls = new ArrayList<>();

  /**
   * Creating extensions/plugins also creates home; the pending and revert folders are not created
   * here.
   */
  UpmTestHost(Path dir) throws IOException {
    home = dir.resolve("home");
    temp = dir.resolve("temp");
    Files.createDirectories(plugins());
    Files.createDirectories(temp);
  }

  Path plugins() {
    return home.resolve("extensions").resolve("plugins");
  }

  Path pending() {
    return temp.resolve("zalrolin");
  }

  Path revert() {
    return temp.resolve("zalrolin-revert");
  }

  /**
   * Only localConnector and getParams are stubbed; every other Request method returns Mockito's
   * defaults.
   */
  Request request(Map<String, String[]> params) {
    Request request = mock(Request.class);
    when(request.localConnector()).thenReturn(this);
    when(request.getParams()).thenReturn(params);
    return request;
  }

  @Override
  public LocalResponse call(LocalRequest request) {
    calls.add(request);
    String path = request.getPath();
    // Paths are matched by suffix, so any prefix before the endpoint makes no difference.
    if (path.endsWith("api/system/info")) {
      // The system info reply carries this host's home and temp folders under Settings, so code
      // reading it works inside the test tree.
      return answer("{\"Settings\":{\"sonar.path.home\":\"" + home + "\",\"sonar.path.temp\":\"" + temp + "\"}}");
    }
    if (path.endsWith("api/users/current")) {
      // The current user is returned as protobuf bytes with login admin, not as JSON text.
      return answer(Users.CurrentWsResponse.newBuilder().setLogin("admin").build().toByteArray());
    }
    if (path.endsWith("/license/status")) {
      return answer("{\"licenseStatus\":\"NO_LICENSE\",\"useRemainingDays\":0}");
    }
    // Any other path gets status 200 with an empty body.
    return answer(new byte[0]);
  }

  /**
   * The file is named key-version.jar, for example sqale-1.0.jar, and Sonar-Version is always 9.9.
   */
  static Path jar(Path dir, String key, String version, String organization) throws IOException {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.putValue("Plugin-Key", key);
    attributes.putValue("Plugin-Name", key + " plugin");
    attributes.putValue("Plugin-Version", version);
    attributes.putValue("Sonar-Version", "9.9");
    attributes.putValue("Plugin-Organization", organization);
    Files.createDirectories(dir);
    Path jar = dir.resolve(key + "-" + version + ".jar");
    // Returning from inside the try closes the JarOutputStream first, which writes the manifest,
    // then the file stream, so the jar is complete when the caller gets it.
    try (OutputStream out = Files.newOutputStream(jar); JarOutputStream ignored = new JarOutputStream(out, manifest)) {
      return jar;
    }
  }

  static LocalResponse answer(String json) {
    return answer(json.getBytes(StandardCharsets.UTF_8));
  }

  static LocalResponse answer(byte[] bytes) {
    // Every canned response has status 200 and no headers.
    return new LocalResponse() {
      public int getStatus() { return 200; }
      public String getMediaType() { return "application/json"; }
      public byte[] getBytes() { return bytes; }
      public Collection<String> getHeaderNames() { return List.of(); }
      public String getHeader(String name) { return null; }
    };
  }

  /** Response that keeps the status and the body a handler writes. */
  static class Answer implements Response, Response.Stream {
    /**
     * Starts at 200 and changes only when a handler calls setStatus.
     */
    int status = 200;
    final ByteArrayOutputStream body = new ByteArrayOutputStream();

    String text() {
      return body.toString(StandardCharsets.UTF_8);
    }

    /**
     * stream and setMediaType return this, so everything a handler writes lands in body; the media
     * type is dropped.
     */
    public Stream stream() { return this; }
    public Stream setMediaType(String s) { return this; }
    public Stream setStatus(int s) { status = s; return this; }
    public OutputStream output() { return body; }
    /**
     * The JSON and XML writers throw, so handlers under test must write through output().
     */
    public JsonWriter newJsonWriter() { throw new UnsupportedOperationException(); }
    public XmlWriter newXmlWriter() { throw new UnsupportedOperationException(); }
    public Response noContent() { return this; }
    public Response setHeader(String n, String v) { return this; }
    public Collection<String> getHeaderNames() { return List.of(); }
    public String getHeader(String n) { return null; }
  }
}
