/*
 * Tests an index of Tcl source texts, keyed by URI, that links each use of a proc or variable to
 * its definition and its other references. Each test feeds whole file texts through update,
 * sometimes calls resolve, then queries at with a character offset and compares the hits as
 * "uri@start" strings. The index is reached only through static calls and keeps files between
 * them. Because of that, clear removes both URIs after every test so files from one test cannot
 * leak into the next.
 */
package com.briratec.sonar.plugins.tcl.parser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TclRelationIndexTest {

  /**
   * Namespace util exports greet, declares the namespace variable greeting and has a proc that
   * pulls that variable in with a bare variable line.
   */
  private static final String LIB = """
    namespace eval util {
      namespace export greet
      variable greeting hello
      proc greet {who} {
        variable greeting
        return "$greeting $who"
      }
    }
    """;
  /**
   * A global total used inside proc add through global, followed by a call to greet through its
   * qualified name util::greet.
   */
  private static final String MAIN = """
    set total 0
    proc add {n} {
      global total
      set total [expr $total + $n]
    }
    add 2
    puts [util::greet world]
    """;
  /**
   * Appended to MAIN so that greet, reached through namespace import, must lead to the same proc
   * as the qualified call.
   */
  private static final String IMPORT = """
    namespace import util::*
    greet again
    """;

  @AfterEach
  void clear() {
    TclRelationIndex.remove("file:lib.tcl");
    TclRelationIndex.remove("file:main.tcl");
  }

  /**
   * Each hit becomes uri@offset, so assertions can be built straight from String.indexOf on the
   * test texts.
   */
  private static List<String> where(List<TclRelationIndex.Location> locations) {
    return locations.stream().map(l -> l.uri() + "@" + l.start()).toList();
  }

  @Test
  void proc_calls_lead_to_the_definition_in_another_file() {
    TclRelationIndex.update("file:lib.tcl", LIB, null, null, null);
    TclRelationIndex.update("file:main.tcl", MAIN, null, null, null);
    assertThat(TclRelationIndex.resolve()).isTrue();
    // The definition sits at the proc name, where "greet {who}" begins in "proc greet {who}".
    String definition = "file:lib.tcl@" + LIB.indexOf("greet {who}");

    // The offset lands on greet inside util::greet, after the namespace qualifier.
    TclRelationIndex.Result qualified = TclRelationIndex.at("file:main.tcl", MAIN.indexOf("greet world"));
    assertThat(where(qualified.definitions())).containsExactly(definition);

    String main = MAIN + IMPORT;
    // Updating an existing URI replaces its text; the offsets of MAIN's text stay valid because
    // IMPORT is only appended.
    TclRelationIndex.update("file:main.tcl", main, null, null, null);
    TclRelationIndex.Result imported = TclRelationIndex.at("file:main.tcl", main.indexOf("greet again"));
    assertThat(where(imported.definitions())).containsExactly(definition);
    // The imported call and the qualified call both show up as references of one proc.
    assertThat(where(imported.references())).contains("file:main.tcl@" + main.indexOf("greet world"));
  }

  @Test
  void global_and_namespace_variables_are_linked() {
    TclRelationIndex.update("file:lib.tcl", LIB, null, null, null);
    TclRelationIndex.update("file:main.tcl", MAIN, null, null, null);

    // Adding 1 skips the dollar sign, so the offset lies on the variable name itself.
    TclRelationIndex.Result total = TclRelationIndex.at("file:main.tcl", MAIN.indexOf("$total") + 1);
    TclRelationIndex.Result greeting = TclRelationIndex.at("file:lib.tcl", LIB.indexOf("$greeting") + 1);
    // "greeting\n" matches only the bare variable line inside the proc, because the namespace line
    // goes on with " hello".
    TclRelationIndex.Result declaration = TclRelationIndex.at("file:lib.tcl", LIB.indexOf("greeting\n"));

    // The first "total" in MAIN is the one in "set total 0".
    assertThat(where(total.definitions())).contains("file:main.tcl@" + MAIN.indexOf("total"));
    // MAIN mentions total four times: set total 0, global total, set total and $total.
    assertThat(total.references()).hasSizeGreaterThanOrEqualTo(4);
    // a use in the proc leads to its "variable" line, and that line to the namespace variable
    assertThat(where(greeting.definitions())).containsExactly("file:lib.tcl@" + LIB.indexOf("greeting\n"));
    assertThat(where(declaration.definitions())).containsExactly("file:lib.tcl@" + LIB.indexOf("greeting hello"));
  }

  @Test
  void a_unicode_space_inside_a_word_does_not_hang_the_index() {
    String text = "set total\u2003x 1\nputs $total\n";

    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> TclRelationIndex.update("file:main.tcl", text, null, null, null));
    // Non-empty span keys show the file was still indexed despite the odd whitespace.
    assertThat(TclRelationIndex.spanKeys("file:main.tcl")).isNotEmpty();
  }

  @Test
  void a_braced_value_of_variable_is_not_declared_as_a_variable() {
    String lib = "namespace eval util {\n  variable sizes {1 2} greeting\n}\n";
    TclRelationIndex.update("file:lib.tcl", lib, null, null, null);

    // In "variable sizes {1 2} greeting", the braced text is the value of sizes, so greeting after
    // it is still a declared name. Keys take the form var:::util::name.
    assertThat(TclRelationIndex.spanKeys("file:lib.tcl")).contains("var:::util::sizes", "var:::util::greeting")
      .noneMatch(key -> key.contains("1 2"));
  }

  @Test
  void removed_files_are_forgotten() {
    TclRelationIndex.update("file:lib.tcl", LIB, null, null, null);
    TclRelationIndex.update("file:main.tcl", MAIN, null, null, null);
    TclRelationIndex.remove("file:lib.tcl");

    // Once lib.tcl is gone, the qualified call no longer has a definition anywhere.
    assertThat(TclRelationIndex.at("file:main.tcl", MAIN.indexOf("greet world")).definitions()).isEmpty();
    assertThat(TclRelationIndex.spanKeys("file:lib.tcl")).isEmpty();
  }
}
