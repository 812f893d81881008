/*
 * Checks the action that re-tags SonarQube rules with the characteristic of the older quality
 * model, run through the private loadSqaleModel method against a FakeServer. The fake lists rule
 * repositories, answers rule lookups for a few keys and records each update with its tags. The
 * tests then compare what was sent with the count returned. A last test shows the public handler
 * refusing without a valid licence before any call is made.
 */
package com.zalrolin.sonar.plugins.sqale.handlers;

import com.zalrolin.sonar.plugins.sqale.FakeServer;
import com.zalrolin.sonar.plugins.sqale.QualityModelPluginTest;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;

import static org.assertj.core.api.Assertions.assertThat;

class LoadOldModelHandlerTest {

  /**
   * Builds the lookup answer for one rule: its key and its current tags.
   */
  private static Rules.ShowResponse rule(String key, String... tags) {
    return Rules.ShowResponse.newBuilder().setRule(Rules.Rule.newBuilder().setKey(key)
      .setTags(Rules.Tags.newBuilder().addAllTags(Arrays.asList(tags)))).build();
  }

  @Test
  void model_tags_each_rule_with_its_characteristic() throws Exception {
    Map<String, String> updates = new LinkedHashMap<>();
    FakeServer server = new FakeServer();
    // The model's rules are looked up in each listed repository, here Java and Python.
    server
      .answer("api/rules/repositories", "{\"repositories\":[{\"key\":\"java\",\"name\":\"Java\",\"language\":\"java\"},"
        + "{\"key\":\"python\",\"name\":\"Python\",\"language\":\"py\"}]}")
      .answer("api/rules/show", r -> {
        // Only these two rules exist; every other lookup gets null, and no update is sent for it.
        switch (r.getParam("key")) {
          case "java:S1166": return rule("java:S1166", "error-handling", "testability");
          case "python:S1481": return rule("python:S1481", "unused");
          default: return null;
        }
      })
      .answer("api/rules/update", r -> {
        updates.put(r.getParam("key"), r.getParam("tags"));
        return Rules.UpdateResponse.getDefaultInstance();
      });
    // loadSqaleModel is private, so it is reached by reflection; it returns the number of rules
    // updated.
    Method load = LoadOldModelHandler.class.getDeclaredMethod("loadSqaleModel", WsClient.class);
    load.setAccessible(true);

    // 2 means one update per rule found.
    int count = (Integer) load.invoke(new LoadOldModelHandler(), server.client());

    assertThat(count).isEqualTo(2);
    // a characteristic tag already on the rule gives way to the model's; a "squid" rule is found in every repository
    assertThat(updates).containsOnly(Map.entry("java:S1166", "error-handling,reliability"),
      Map.entry("python:S1481", "unused,maintainability"));
  }

  @Test
  void a_squid_rule_is_updated_once_when_the_server_lists_the_squid_repository() throws Exception {
    // A list, not a map, so a second update of the same key would show up.
    List<String> updates = new ArrayList<>();
    FakeServer server = new FakeServer();
    server
      .answer("api/rules/repositories", "{\"repositories\":[{\"key\":\"squid\",\"name\":\"SonarJava\",\"language\":\"java\"},"
        + "{\"key\":\"python\",\"name\":\"Python\",\"language\":\"py\"}]}")
      .answer("api/rules/show", r -> r.getParam("key").endsWith(":S1481") ? rule(r.getParam("key"), "unused") : null)
      .answer("api/rules/update", r -> {
        updates.add(r.getParam("key"));
        return Rules.UpdateResponse.getDefaultInstance();
      });
    Method load = LoadOldModelHandler.class.getDeclaredMethod("loadSqaleModel", WsClient.class);
    load.setAccessible(true);

    int count = (Integer) load.invoke(new LoadOldModelHandler(), server.client());

    // Each key appears once, so squid:S1481 is not updated a second time even though squid is
    // listed as a repository.
    assertThat(updates).containsExactlyInAnyOrder("squid:S1481", "python:S1481");
    assertThat(count).isEqualTo(2);
  }

  @Test
  void action_answers_the_licence_refusal_as_plain_json() throws Exception {
    QualityModelPluginTest.define();
    FakeServer server = new FakeServer();
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    // The refusal is plain JSON with a status field, and no rule call reaches the server.
    new LoadOldModelHandler().handle(server.request(), FakeServer.response(out));

    assertThat(out.toString(StandardCharsets.UTF_8)).isEqualTo("{\"status\":\"No valid license for SQALE plugin. Check your settings.\"}");
    assertThat(server.requests).isEmpty();
  }
}
