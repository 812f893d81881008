package com.zalrolin.sonar.plugins.security;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.server.ws.LocalConnector;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.Settings;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * The FakeSonarQube project "demo", whose rules search also answers by CWE (as api/rules/search?cwe= does):
 * its rules plus one rule, with no issues, for CWE 352 (CSRF) and 611 (XXE). Settings set in {@link #settings}
 * are answered by api/settings/values.
 */
class AsvsIsoHost implements LocalConnector {

  private final FakeSonarQube fake = new FakeSonarQube();
  final Map<String, String> settings = new HashMap<>();

  WsClient client() {
    return WsClientFactories.getLocal().newClient(this);
  }

  @Override
  public LocalResponse call(LocalRequest request) {
    if ("api/settings/values".equals(request.getPath())) {
      Settings.ValuesWsResponse.Builder values = Settings.ValuesWsResponse.newBuilder();
      Arrays.stream(request.getParam("keys").split(",")).filter(settings::containsKey)
          .forEach(key -> values.addSettings(Settings.Setting.newBuilder().setKey(key).setValue(settings.get(key))));
      return protobuf(values.build().toByteArray());
    }
    if (!"api/rules/search".equals(request.getPath()) || !request.hasParam("cwe")) {
      return fake.call(request);
    }
    List<String> cwes = Arrays.asList(request.getParam("cwe").split(","));
    Rules.SearchResponse.Builder response = Rules.SearchResponse.newBuilder();
    for (String[] rule : FakeSonarQube.RULES) {
      if (Arrays.stream(rule[4].split(",")).anyMatch(cwes::contains)) {
        response.addRules(Rules.Rule.newBuilder().setKey(rule[0]).setName(rule[1]));
      }
    }
    if (cwes.contains("352") || cwes.contains("611")) {
      response.addRules(Rules.Rule.newBuilder().setKey("java:S4502").setName("CSRF and XXE protections"));
    }
    return protobuf(response.build().toByteArray());
  }

  private static LocalResponse protobuf(byte[] body) {
    return new LocalResponse() {
      public int getStatus() { return 200; }
      public String getMediaType() { return "application/x-protobuf"; }
      public byte[] getBytes() { return body; }
      public Collection<String> getHeaderNames() { return Collections.emptyList(); }
      public String getHeader(String name) { return null; }
    };
  }
}
