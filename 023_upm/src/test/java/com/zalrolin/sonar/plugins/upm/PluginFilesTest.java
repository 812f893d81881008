/*
 * Runs the install, upload, uninstall and revert handlers on a temporary SonarQube home where
 * plugin foo 1.0 is installed. The tests check which jars end up in the plugins folder and in the
 * two side folders that UpmTestHost exposes as pending and revert. Install and uninstall move the
 * replaced jar into revert and record the changed jar in pending, and revert puts the plugins
 * folder back and empties both. A failed install or a refused upload must leave the plugins folder
 * as it was.
 */
package com.zalrolin.sonar.plugins.upm;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.sonar.plugins.upm.handlers.UPMInstallHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMRevertHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMUninstallHandler;
import com.zalrolin.sonar.plugins.upm.handlers.UPMUploadHandler;
import com.zalrolin.sonar.plugins.upm.utils.PluginInstallerCache;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonar.api.config.Configuration;
import org.sonar.api.config.internal.MapSettings;

/** Install, upload, uninstall and revert on a temporary SonarQube home and temp folder. */
class PluginFilesTest {

  @TempDir
  Path dir;

  private UpmTestHost host;
  private final Configuration settings = new MapSettings().asConfig();

  @BeforeEach
  void setUp() throws Exception {
    // The installer cache is static, so clearing it keeps earlier tests' jars from counting here.
    PluginInstallerCache.clearAllMaps();
    host = new UpmTestHost(dir);
    UpmTestHost.jar(host.plugins(), "foo", "1.0", "acme");
  }

  @Test
  void install_from_url_replaces_the_installed_version() throws Exception {
    // foo 1.1 is built outside the plugins folder and offered by file URI.
    String url = UpmTestHost.jar(dir.resolve("download"), "foo", "1.1", "acme").toUri().toString();
    UpmTestHost.Answer answer = new UpmTestHost.Answer();

    new UPMInstallHandler(settings).handle(host.request(Map.of("downloadUrl", new String[] {url})), answer);

    // The old jar leaves the plugins folder for revert. For pending, contains only asks that the
    // new jar be among its jars.
    assertThat(names(host.plugins())).containsExactly("foo-1.1.jar");
    assertThat(names(host.revert())).containsExactly("foo-1.0.jar");
    assertThat(names(host.pending())).contains("foo-1.1.jar");
    // The answer names the plugin, its key and both versions.
    assertThat(answer.text()).contains("foo plugin (foo) 1.1 - replaces 1.0");
  }

  @Test
  void install_from_a_malformed_url_is_reported_as_failed() throws Exception {
    UpmTestHost.Answer answer = new UpmTestHost.Answer();

    // An empty URL cannot be downloaded, so the status is 500 and nothing is moved.
    new UPMInstallHandler(settings).handle(host.request(Map.of("downloadUrl", new String[] {""})), answer);

    assertThat(answer.status).isEqualTo(500);
    assertThat(names(host.plugins())).containsExactly("foo-1.0.jar");
  }

  @Test
  void upload_installs_the_jar() throws Exception {
    byte[] jar = Files.readAllBytes(UpmTestHost.jar(dir.resolve("upload"), "bar", "2.0", "acme"));
    UpmTestHost.Answer answer = new UpmTestHost.Answer();

    // The upload parameter carries the jar as Base64 text.
    new UPMUploadHandler(settings).handle(host.request(Map.of("sonarQubePlugin", new String[] {Base64.getEncoder().encodeToString(jar)})), answer);

    assertThat(answer.status).isEqualTo(200);
    assertThat(names(host.plugins())).containsExactlyInAnyOrder("foo-1.0.jar", "bar-2.0.jar");
    // Only the uploaded jar is pending; foo was left untouched.
    assertThat(names(host.pending())).containsExactly("bar-2.0.jar");
  }

  @Test
  void upload_of_a_file_that_is_no_plugin_is_refused() throws Exception {
    String text = Base64.getEncoder().encodeToString("just some text".getBytes());
    UpmTestHost.Answer answer = new UpmTestHost.Answer();

    new UPMUploadHandler(settings).handle(host.request(Map.of("sonarQubePlugin", new String[] {text})), answer);

    // Text that is no plugin jar is refused with status 600 before any folder is written, so
    // pending is never created.
    assertThat(answer.status).isEqualTo(600);
    assertThat(names(host.plugins())).containsExactly("foo-1.0.jar");
    assertThat(host.pending()).doesNotExist();
  }

  @Test
  void uninstall_moves_the_jar_out_of_the_plugins_folder() throws Exception {
    UpmTestHost.Answer answer = new UpmTestHost.Answer();

    // Uninstall is by plugin key.
    new UPMUninstallHandler(settings).handle(host.request(Map.of("pluginKey", new String[] {"foo"})), answer);

    assertThat(names(host.plugins())).isEmpty();
    assertThat(names(host.revert())).containsExactly("foo-1.0.jar");
    // The jar leaves plugins for revert, and pending records it too.
    assertThat(names(host.pending())).containsExactly("foo-1.0.jar");
    assertThat(answer.text()).contains("1 plugin(s) uninstalled");
  }

  @Test
  void revert_restores_the_plugins_folder() throws Exception {
    // Installs 1.1 first so there is something to revert.
    String url = UpmTestHost.jar(dir.resolve("download"), "foo", "1.1", "acme").toUri().toString();
    new UPMInstallHandler(settings).handle(host.request(Map.of("downloadUrl", new String[] {url})), new UpmTestHost.Answer());
    UpmTestHost.Answer answer = new UpmTestHost.Answer();

    new UPMRevertHandler(settings).handle(host.request(Map.of()), answer);

    // foo 1.0 is back, and both side folders are emptied.
    assertThat(names(host.plugins())).containsExactly("foo-1.0.jar");
    assertThat(names(host.pending())).isEmpty();
    assertThat(names(host.revert())).isEmpty();
    // The answer no longer reports 1.1 replacing 1.0.
    assertThat(answer.text()).doesNotContain("replaces");
  }

  private static String[] names(Path folder) {
    // File.list gives null when the folder does not exist, so an absent folder counts as empty;
    // only .jar names are kept.
    String[] names = folder.toFile().list((File d, String name) -> name.endsWith(".jar"));
    return names == null ? new String[0] : names;
  }
}
