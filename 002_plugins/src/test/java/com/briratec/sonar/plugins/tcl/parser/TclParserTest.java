/*
 * Parses small Tcl sources with TclParser and checks the typed nodes built for them. The checks
 * cover which commands get their own node kind, how proc and namespace bodies become nested
 * scripts that keep file positions, and how the words and substitutions inside a command are
 * split.
 */
package com.briratec.sonar.plugins.tcl.parser;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.briratec.sonar.plugins.tcl.api.tree.TclTree;
import com.briratec.sonar.plugins.tcl.api.tree.TclTree.Kind;
import com.sonar.sslr.api.RecognitionException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;

class TclParserTest {

  private static List<CommandTree> commands(String source) {
    // The parse result is cast to ScriptFileTree, which these tests assume is the root type.
    return commands(((ScriptFileTree) new TclParser(StandardCharsets.UTF_8).parse(source)).commandsAndTerminators());
  }

  private static List<CommandTree> commands(CommandsAndTerminatorsTree tree) {
    // Keeps the first element of each tuple and drops nulls, which leaves only the commands.
    return tree.commandsAndTerminators().stream().map(TreeFactory.Tuple::first).filter(Objects::nonNull).toList();
  }

  private static List<Kind> kinds(List<? extends TclTree> trees) {
    return trees.stream().map(TclTree::kind).toList();
  }

  @Test
  void typed_commands_and_unknown_commands() {
    List<CommandTree> commands = commands("""
      # comment
      set x 1; puts $x
      expr {$x + 1}
      regexp {^a+$} $s m
      regsub -all a $s b r
      package provide demo 1.0
      variable count 0
      lappend l x
      set y
      """);

    // The comment line yields no command. Both "lappend" and the one-argument "set y" fall back to
    // UNKNOWN_COMMAND.
    assertThat(kinds(commands)).containsExactly(Kind.SET, Kind.PUTS, Kind.EXPR, Kind.REGEXP, Kind.REGSUB,
      Kind.PACKAGE_PROVIDE, Kind.VARIABLE, Kind.UNKNOWN_COMMAND, Kind.UNKNOWN_COMMAND);
    SetTree set = (SetTree) commands.get(0);
    assertThat(set.name().text()).isEqualTo("x");
    assertThat(set.firstToken().line()).isEqualTo(2);
    assertThat(set.firstToken().column()).isZero();
    assertThat(((PackageProvideTree) commands.get(5)).name().text()).isEqualTo("demo");
    assertThat(((VariableTree) commands.get(6)).name().text()).isEqualTo("count");
    // The three elements are the command name "lappend" and its two words.
    assertThat(((UnknownCommandTree) commands.get(7)).elements()).hasSize(3);
  }

  @Test
  void proc_and_namespace_bodies_are_parsed_as_scripts() {
    List<CommandTree> commands = commands("""
      namespace eval ns::inner {
        proc area {r {scale 1}} {
          set a [expr {$r * $r}]
          return $a
        }
        proc all args { puts $args }
      }
      """);

    NamespaceEvalTree namespace = (NamespaceEvalTree) commands.get(0);
    // For "ns::inner", the name node's name() gives the last segment.
    assertThat(namespace.name().name()).isEqualTo("inner");
    List<CommandTree> procs = commands(namespace.body().commandsAndTerminators());
    assertThat(kinds(procs)).containsExactly(Kind.PROC, Kind.PROC);
    ProcTree area = (ProcTree) procs.get(0);
    assertThat(area.name().text()).isEqualTo("area");
    assertThat(area.arguments().kind()).isEqualTo(Kind.CURLY_BRACES_BLOCK);
    // A bare args argument list is not wrapped in braces; its first token is the word "args"
    // itself.
    assertThat(((ProcTree) procs.get(1)).arguments().firstToken().text()).isEqualTo("args");
    List<CommandTree> body = commands(area.body().commandsAndTerminators());
    // return has no rule of its own, so it becomes an unknown command.
    assertThat(kinds(body)).containsExactly(Kind.SET, Kind.UNKNOWN_COMMAND);
    // tokens of a lazily parsed body keep their place in the file
    assertThat(body.get(0).firstToken().line()).isEqualTo(3);
    // Column 4 is the two-space indent at each of two nesting levels, counted from 0.
    assertThat(body.get(0).firstToken().column()).isEqualTo(4);
    // The parent chain runs from inside the lazily parsed body up to the enclosing namespace.
    assertThat(body.get(0).hasAncestor(Kind.NAMESPACE_EVAL)).isTrue();
  }

  @Test
  void words_brackets_and_substitutions() {
    SetTree set = (SetTree) commands("set v [list [string length \"a $b ${c} $d(k) \\n [e]\"] x$y {*}$z (p)]\n").get(0);

    BracketsBlockTree outer = (BracketsBlockTree) set.arguments().get(0);
    UnknownCommandTree list = (UnknownCommandTree) commands(outer.commandsAndTerminators()).get(0);
    // The words of list are the bare word, the nested command, "x$y", "{*}$z" and "(p)", in that
    // order.
    assertThat(kinds(list.elements())).containsExactly(Kind.IDENTIFIER, Kind.BRACKET_BLOCK, Kind.WORD,
      Kind.ARGUMENT_EXPANSION, Kind.PARENTHESIS_BLOCK);
    UnknownCommandTree length = (UnknownCommandTree) commands(((BracketsBlockTree) list.elements().get(1)).commandsAndTerminators()).get(0);
    StringTree string = (StringTree) length.elements().get(2);
    // The six string parts are "a " as plain text, then $b, ${c}, $d(k), \n and [e].
    assertThat(kinds(string.elements())).containsExactly(Kind.TOKEN, Kind.VARIABLE_INTERPOLATION,
      Kind.BRACED_VARIABLE, Kind.ARRAY_VARIABLE, Kind.BACKSLASH_SUBSTITUTION, Kind.BRACKET_BLOCK);
    assertThat(((ArrayVariableTree) string.elements().get(3)).name()).isEqualTo("d");
    // "x$y" splits into the literal x and the substitution $y.
    assertThat(kinds(((WordTree) list.elements().get(2)).elements())).containsExactly(Kind.IDENTIFIER, Kind.VARIABLE_INTERPOLATION);
  }

  @Test
  void unbalanced_brace_is_a_parse_error() {
    // A missing closing brace throws rather than returning a partial tree.
    assertThatThrownBy(() -> new TclParser(StandardCharsets.UTF_8).parse("proc f {} {\n  puts x\n"))
      .isInstanceOf(RecognitionException.class);
  }
}
