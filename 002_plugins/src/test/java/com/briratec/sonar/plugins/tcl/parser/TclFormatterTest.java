/*
 * Pins down the formatter's behaviour. Code blocks are reindented by nesting depth, braced data
 * blocks and the lines inside a multi-line quoted string keep their text, and the indent width
 * comes from a .linty/formatting.yml found from the file's path. Unparsable input is returned as
 * the same object, with lastFailure set.
 */
package com.briratec.sonar.plugins.tcl.parser;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TclFormatterTest {

  /**
   * All lines start at one depth; the braced value of "set d" is data, so its inner spacing must
   * survive formatting.
   */
  private static final String SOURCE = """
    namespace eval ns {
    proc f {x} {
    if {$x} {
    puts [list a \\
    b]
    } else {
    set d {
      keep
     as is
    }
    }
    }
    }
    """;

  @Test
  void reindents_code_blocks_and_leaves_data_blocks() {
    // With no path, the indent is two spaces per level. The continuation line "b]" is indented
    // like the command it continues, while the data lines "keep" and "as is" stay exactly as
    // written.
    assertThat(TclFormatter.format(SOURCE, null)).isEqualTo("""
      namespace eval ns {
        proc f {x} {
          if {$x} {
            puts [list a \\
            b]
          } else {
            set d {
        keep
       as is
      }
          }
        }
      }
      """);
    // A successful format leaves no failure message.
    assertThat(TclFormatter.lastFailure()).isNull();
  }

  @Test
  void lines_inside_a_multi_line_quoted_string_keep_their_text() {
    // The string's inner lines, including the empty one, keep their text, and the output gains a
    // final newline.
    assertThat(TclFormatter.format("proc f {} {\nputs \"a\n   b\n\n\"\n}", null))
      .isEqualTo("proc f {} {\n  puts \"a\n   b\n\n\"\n}\n");
  }

  @Test
  void indentation_comes_from_the_workspace_setting(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".linty"));
    // "indentation: 4" under the tcl section changes each level to four spaces.
    Files.writeString(dir.resolve(".linty/formatting.yml"), "tcl:\n  indentation: 4\n");

    assertThat(TclFormatter.format("proc f {} {\nputs x\n}", dir.resolve("a.tcl").toString()))
      .isEqualTo("proc f {} {\n    puts x\n}\n");
  }

  @Test
  void a_comment_line_in_the_tcl_section_keeps_the_indentation_setting(@TempDir Path dir) throws Exception {
    Files.createDirectories(dir.resolve(".linty"));
    // A comment line inside the tcl section must not stop the setting beneath it from being read.
    Files.writeString(dir.resolve(".linty/formatting.yml"), "tcl:\n# width of one level\n  indentation: 4\n");

    assertThat(TclFormatter.format("proc f {} {\nputs x\n}", dir.resolve("a.tcl").toString()))
      .isEqualTo("proc f {} {\n    puts x\n}\n");
  }

  @Test
  void unparsable_source_is_returned_unchanged() {
    String source = "proc f {} {\n\tputs x\n";

    // isSameAs asserts that the very same String instance is returned, not an equal copy.
    assertThat(TclFormatter.format(source, null)).isSameAs(source);
    assertThat(TclFormatter.lastFailure()).contains("Parse error");
  }
}
