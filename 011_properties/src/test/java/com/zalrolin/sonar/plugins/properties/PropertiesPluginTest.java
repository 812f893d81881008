/*
 * Runs PropertiesSensor on a real temporary properties file and checks the duplicated-key issues,
 * the line measures, the rule metadata and the extensions that PropertiesPlugin registers.
 */
package com.zalrolin.sonar.plugins.properties;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.fs.internal.TestInputFileBuilder;
import org.sonar.api.batch.rule.internal.ActiveRulesBuilder;
import org.sonar.api.batch.rule.internal.NewActiveRule;
import org.sonar.api.batch.sensor.internal.SensorContextTester;
import org.sonar.api.batch.sensor.issue.Issue;
import org.sonar.api.batch.sensor.issue.IssueLocation;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.rule.RuleKey;
import org.sonar.api.rules.RuleType;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.utils.Version;

class PropertiesPluginTest {

  @TempDir
  Path baseDir;

  /**
   * Writes the content to app.properties, builds an input file with its metadata, adds it to a
   * fresh sensor context, optionally activates BG001 and runs the sensor.
   */
  private SensorContextTester analyse(String content, boolean activateBg001) throws IOException {
    Path path = baseDir.resolve("app.properties");
    Files.write(path, content.getBytes(StandardCharsets.UTF_8));
    InputFile file = TestInputFileBuilder.create("module", baseDir.toFile(), path.toFile())
      .setLanguage(PropertiesConstants.LANGUAGE_KEY).setType(InputFile.Type.MAIN)
      .setCharset(StandardCharsets.UTF_8).initMetadata(content).build();
    SensorContextTester context = SensorContextTester.create(baseDir);
    context.fileSystem().add(file);
    if (activateBg001) {
      context.setActiveRules(new ActiveRulesBuilder()
        .addRule(new NewActiveRule.Builder().setRuleKey(RuleKey.of("properties", "BG001")).build()).build());
    }
    new PropertiesSensor().execute(context);
    return context;
  }

  @Test
  void duplicatedKeyRaisesBg001OnItsLastOccurrenceWithAFlow() throws IOException {
    // Lines: 1 comment, 2 url=a, 3 timeout=10, 4 url=b, 5 timeout=20, 6 url=c, 7 name=x; both
    // duplicated keys are reported on their last line, 5 and 6, and name is unique.
    SensorContextTester context = analyse("# settings\nurl=a\ntimeout=10\nurl=b\ntimeout=20\nurl=c\nname=x\n", true);

    // Issues are sorted by start line because their order in the context is not fixed.
    List<Issue> issues = context.allIssues().stream()
      .sorted((a, b) -> a.primaryLocation().textRange().start().line() - b.primaryLocation().textRange().start().line())
      .collect(Collectors.toList());
    assertThat(issues).hasSize(2);
    Issue timeout = issues.get(0);
    assertThat(timeout.ruleKey()).isEqualTo(RuleKey.of("properties", "BG001"));
    assertThat(timeout.primaryLocation().message()).isEqualTo("Remove the duplicated key \"timeout\".");
    assertThat(timeout.primaryLocation().textRange().start().line()).isEqualTo(5);
    Issue url = issues.get(1);
    assertThat(url.primaryLocation().textRange().start().line()).isEqualTo(6);
    assertThat(url.flows().get(0).locations()).extracting(IssueLocation::message)
      .containsExactly("Duplicate Key", "Duplicate Key", "Main Property Key");
    assertThat(url.flows().get(0).locations()).extracting(l -> l.textRange().start().line()).containsExactly(6, 4, 2);
    assertThat(context.measure("module:app.properties", "ncloc").value()).isEqualTo(6);
    assertThat(context.measure("module:app.properties", "comment_lines").value()).isEqualTo(1);
  }

  @Test
  void aCommentedOutPropertyCountsAsACommentLine() throws IOException {
    // A commented-out property counts as a comment line, not as code, so ncloc stays at 1.
    SensorContextTester context = analyse("#url=old\nurl=new\n", true);

    assertThat(context.measure("module:app.properties", "ncloc").value()).isEqualTo(1);
    assertThat(context.measure("module:app.properties", "comment_lines").value()).isEqualTo(1);
  }

  @Test
  void inactiveRuleRaisesNothing() throws IOException {
    // Without the active rule, even an obvious duplicate raises no issue.
    assertThat(analyse("a=1\na=2\n", false).allIssues()).isEmpty();
  }

  @Test
  void rulesDefinitionTakesMetadataFromResources() {
    // Name, type, severity, description and base effort must all come from the rule's resource
    // files.
    RulesDefinition.Context context = new RulesDefinition.Context();
    new PropertiesRulesDefinition().define(context);
    RulesDefinition.Rule rule = context.repository("properties").rule("BG001");
    assertThat(rule.name()).isEqualTo("Property keys should not be duplicated");
    assertThat(rule.type()).isEqualTo(RuleType.BUG);
    assertThat(rule.severity()).isEqualTo("MAJOR");
    assertThat(rule.htmlDescription()).contains("only the last value is used");
    assertThat(rule.debtRemediationFunction().baseEffort()).isEqualTo("5min");
  }

  @Test
  void defineRegistersLanguageRulesProfileSensorAndLicenceService() {
    Plugin.Context context = new PluginContextImpl.Builder()
      .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY)).build();
    new PropertiesPlugin().define(context);
    // Five in all: the four classes named here and one more, the licence service.
    assertThat(context.getExtensions()).hasSize(5).contains(PropertiesLanguage.class, PropertiesProfile.class,
      PropertiesSensor.class, PropertiesRulesDefinition.class);
  }
}
