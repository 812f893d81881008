/*
 * Checks the symbol tree that TclOutline builds: which commands become symbols, how they nest, and
 * the ranges they carry. It also checks that a source that fails to parse gives no outline at all.
 */
package com.briratec.sonar.plugins.tcl.parser;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;

class TclOutlineTest {

  /**
   * Renders symbols as "kind name [children]; ", recursing into children only when some exist, so
   * the whole hierarchy can be compared as one string.
   */
  private static String tree(List<TclOutline.Symbol> symbols) {
    StringBuilder out = new StringBuilder();
    for (TclOutline.Symbol symbol : symbols) {
      out.append(symbol.kind()).append(' ').append(symbol.name());
      if (!symbol.children().isEmpty()) {
        out.append(" [").append(tree(symbol.children())).append(']');
      }
      out.append("; ");
    }
    return out.toString();
  }

  @Test
  void nests_declarations_and_control_commands() {
    String source = """
      package provide demo 1.0
      namespace eval ::demo::shapes {
        variable count 0
        proc area {r} {
          foreach x {1 2} { if {$x} { puts $x } }
        }
      }
      oo::class create Circle {
        method radius {} { return 1 }
      }
      """;

    TclOutline.Analysis analysis = TclOutline.analyze(source);

    assertThat(analysis.parsed()).isTrue();
    // "package provide demo" yields "package demo", and the namespace is named after its last
    // segment, "shapes". Control commands such as foreach and if take their command word as the
    // name, oo::class create yields "class Circle", and puts and return give no symbol.
    assertThat(tree(analysis.symbols())).isEqualTo(
      "package demo; namespace shapes [variable count; proc area [foreach foreach [if if; ]; ]; ]; class Circle [method radius; ]; ");
    TclOutline.Symbol namespace = analysis.symbols().get(1);
    // The selection range covers the whole name "::demo::shapes", while the outer range spans the
    // command from "namespace eval" to its closing brace.
    assertThat(source.substring(namespace.selectionStart(), namespace.selectionEnd())).isEqualTo("::demo::shapes");
    assertThat(source.substring(namespace.start(), namespace.end())).startsWith("namespace eval").endsWith("}");
  }

  @Test
  void unparsable_source_gives_no_outline() {
    // A parse failure yields parsed false and an empty symbol list.
    assertThat(TclOutline.analyze("proc f {} {")).isEqualTo(new TclOutline.Analysis(false, List.of()));
  }
}
