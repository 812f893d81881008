/*
 * Checks UpdateCenterLoader.loadPlugins against an update-center properties file written to a
 * JUnit temp folder and passed as a file URI, with the server version given as text. One test
 * covers choosing a version for the server; the other covers a source that cannot be read.
 */
package com.zalrolin.sonar.plugins.upm;

import static org.assertj.core.api.Assertions.assertThat;

import com.zalrolin.sonar.plugins.upm.loaders.UpdateCenterLoader;
import com.zalrolin.sonar.plugins.upm.pojo.SonarQubePlugin;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCenterLoaderTest {

  @TempDir
  Path dir;

  @Test
  void picks_the_newest_version_made_for_this_server() throws Exception {
    // The temp folder is managed by JUnit, so the file needs no cleanup.
    Path file = dir.resolve("update-center.properties");
    // 1.10.0 is expected over 1.9.0, so versions are not ranked as plain text, where 1.10.0 would
    // sort before 1.9.0; 2.0.0 only lists 10.0 and so does not fit 9.9.8.100196.
    Files.writeString(file, String.join("\n",
      "zalrolinSqale.name=Quality model",
      "zalrolinSqale.organization=zalrolin",
      "zalrolinSqale.versions=1.9.0,1.10.0,2.0.0",
      "zalrolinSqale.1.9.0.sqVersions=[9.9.8.100196]",
      "zalrolinSqale.1.9.0.downloadUrl=http://host/sqale-1.9.0.jar",
      "zalrolinSqale.1.10.0.sqVersions=[9.8,LATEST]",
      "zalrolinSqale.1.10.0.downloadUrl=http://host/sqale-1.10.0.jar",
      "zalrolinSqale.2.0.0.sqVersions=[10.0]",
      "zalrolinSqale.2.0.0.downloadUrl=http://host/sqale-2.0.0.jar",
      "other.versions=1.0",
      "other.1.0.sqVersions=9.9"));

    Map<String, SonarQubePlugin> plugins = UpdateCenterLoader.loadPlugins(file.toUri().toString(), "9.9.8.100196");

    SonarQubePlugin sqale = plugins.get("zalrolinSqale");
    assertThat(sqale.getVersion()).isEqualTo("1.10.0");
    assertThat(sqale.getDownloadUrl()).isEqualTo("http://host/sqale-1.10.0.jar");
    // The last version is the newest listed, 2.0.0, even though it does not fit this server.
    assertThat(sqale.getLastVersion()).isEqualTo("2.0.0");
    assertThat(sqale.getOrganizationName()).isEqualTo("zalrolin");
    // "9.9" is not the exact server version, so the plugin has no version for this server
    assertThat(plugins.get("other").getVersion()).isEmpty();
  }

  @Test
  void unreadable_update_center_gives_the_timeout_marker() {
    // The URI points at a file that is never created, so reading fails; the loader is expected to
    // return a map holding only the TIMEOUT_PARAM key rather than throw.
    Map<String, SonarQubePlugin> plugins = UpdateCenterLoader.loadPlugins(dir.resolve("missing").toUri().toString(), "9.9.8.100196");

    assertThat(plugins).containsOnlyKeys(UpdateCenterLoader.TIMEOUT_PARAM);
  }
}
