/*
 * Runs the demo's main on the sample geometry script and checks the captured output.
 */
package com.briratec.sonar.plugins.tcl.example;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TclExampleTest {

  @Test
  void prints_outline_formatted_text_and_relations() throws Exception {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Standard output is redirected so that main's printing can be asserted. The finally block
    // restores it so a failure does not leave later tests writing into the buffer.
    System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    try {
      TclExample.main(new String[] {"examples/geometry.tcl", "describe"});
    } finally {
      System.setOut(stdout);
    }

    // The expected positions are the 1-based line:column pairs built by TclExample.position.
    assertThat(out.toString(StandardCharsets.UTF_8))
      .contains("namespace geometry (4:16-24:2)\n  variable pi (5:10-5:20)")
      .contains("  proc describe (15:6-23:2)\n    if if (17:1-21:2)\n")
      .contains("== Formatted\n# Sample script")
      .contains("\n  proc area {radius} {\n    variable pi\n")
      .contains("definition 15:6 describe\nreference 15:6 describe\nreference 28:17 describe\n");
  }
}
