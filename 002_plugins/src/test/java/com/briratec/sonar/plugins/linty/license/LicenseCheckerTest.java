/*
 * Shows that LicenseChecker refuses a project in two cases, when no licence key is set and when
 * the key does not validate. Each case is checked through both check and checkFromVsCode.
 */
package com.briratec.sonar.plugins.linty.license;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.config.internal.MapSettings;

class LicenseCheckerTest {

  /**
   * Creates a sensor context rooted at the current directory whose settings also carry a fixed
   * sonar.core.id value.
   */
  private static SensorContextTester context(MapSettings settings) {
    SensorContextTester context = SensorContextTester.create(new File("."));
    context.setSettings(settings.setProperty("sonar.core.id", "server-1"));
    return context;
  }

  @Test
  void refuses_without_a_key() {
    LicenseChecker checker = new LicenseChecker(context(new MapSettings()), "tcl", false);

    assertThatThrownBy(checker::check).isInstanceOf(LicenseCheckerException.class).hasMessageContaining("license not found");
    // For the VS Code entry point, only the message is asserted, not the exception type.
    assertThatThrownBy(checker::checkFromVsCode).hasMessageContaining("license not found");
  }

  @Test
  void refuses_any_key() {
    // An arbitrary key, used only to reach the invalid-key path.
    LicenseChecker checker = new LicenseChecker(context(new MapSettings().setProperty("linty.license", "QUJDREVGR0g")), "tcl", false);

    assertThatThrownBy(checker::check).isInstanceOf(LicenseCheckerException.class).hasMessageContaining("license is invalid");
    assertThatThrownBy(checker::checkFromVsCode).hasMessageContaining("license is invalid");
  }
}
