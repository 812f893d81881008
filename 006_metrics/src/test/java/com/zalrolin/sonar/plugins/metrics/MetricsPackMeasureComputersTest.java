/*
 * Tests the measure computers of the metrics pack with SonarQube's test contexts. Every test
 * starts from settings that enable the plugin and set the development cost to 30 per line. context
 * builds a component of the requested type and a context from the computer's own definition, so
 * reads and writes are checked against the metrics the computer declares. Each test puts in input
 * measures, issues or child measures, calls compute, and reads the output metric. The last test
 * checks that define registers nine extensions and that MetricsPackMetrics lists ten metrics.
 */
package com.zalrolin.sonar.plugins.metrics;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.sonar.api.Plugin;
import org.sonar.api.SonarEdition;
import org.sonar.api.SonarQubeSide;
import org.sonar.api.ce.measure.Component;
import org.sonar.api.ce.measure.Issue;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.ce.measure.test.TestComponent;
import org.sonar.api.ce.measure.test.TestIssue;
import org.sonar.api.ce.measure.test.TestMeasureComputerContext;
import org.sonar.api.ce.measure.test.TestMeasureComputerDefinitionContext;
import org.sonar.api.ce.measure.test.TestSettings;
import org.sonar.api.internal.PluginContextImpl;
import org.sonar.api.internal.SonarRuntimeImpl;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.rule.RuleKey;
import org.sonar.api.rules.RuleType;
import org.sonar.api.utils.Duration;
import org.sonar.api.utils.Version;

class MetricsPackMeasureComputersTest {

  /**
   * An instance field, so JUnit's new instance per test resets any setting a test changes.
   */
  private final TestSettings settings = new TestSettings();

  MetricsPackMeasureComputersTest() {
    settings.setValue(MetricsPackPlugin.PLUGIN_ENABLED_PROPERTY, "true");
    // Cost per line of code. 200 lines at 30 give the 6000 checked below.
    settings.setValue("sonar.technicalDebt.developmentCost", "30");
  }

  private TestMeasureComputerContext context(MeasureComputer computer, Component.Type type) {
    // A file component is a Java file that is not a unit test; other types get no file attributes.
    Component component = new TestComponent("project", type, type == Component.Type.FILE ? new TestComponent.FileAttributesImpl("java", false) : null);
    return new TestMeasureComputerContext(component, settings, computer.define(new TestMeasureComputerDefinitionContext()));
  }

  /**
   * The key joins rule, severity and resolution so issues stay distinct. With no resolution the
   * status is OPEN, otherwise RESOLVED with that resolution. Effort is fixed at 5.
   */
  private static Issue issue(String rule, RuleType type, String severity, String resolution) {
    return new TestIssue.Builder().setKey(rule + severity + resolution).setRuleKey(RuleKey.parse(rule)).setType(type)
      .setSeverity(severity).setStatus(resolution == null ? "OPEN" : "RESOLVED").setResolution(resolution)
      .setEffort(Duration.create(5)).build();
  }

  @Test
  void ruleComplianceIndexWeighsIssuesBySeverity() {
    TestMeasureComputerContext ctx = context(new RuleComplianceIndexMeasureComputer(), Component.Type.PROJECT);
    ctx.addInputMeasure(CoreMetrics.NCLOC_KEY, 1000);
    ctx.addInputMeasure(CoreMetrics.BLOCKER_VIOLATIONS_KEY, 2);
    ctx.addInputMeasure(CoreMetrics.MAJOR_VIOLATIONS_KEY, 5);
    new RuleComplianceIndexMeasureComputer().compute(ctx);
    // The index is 100 minus 100 times the weighted issue count over the lines of code. 96.5 means
    // the default weights give 2 blockers and 5 majors a total of 35 across 1000 lines.
    assertThat(ctx.getMeasure("zalrolin_rules_compliance").getDoubleValue()).isEqualTo(96.5);
  }

  @Test
  void ruleComplianceIndexUsesConfiguredWeightsAndNeverGoesBelowZero() {
    // "1,5" uses a decimal comma and reads as 1.5. 10 blockers times 1.5 is 15 over 100 lines, and
    // 100 minus 15 gives 85.
    settings.setValue(MetricsPackPlugin.ISSUES_WEIGHT_PROPERTY_KEY, "INFO=0;MINOR=1;MAJOR=1;CRITICAL=1;BLOCKER=1,5");
    TestMeasureComputerContext ctx = context(new RuleComplianceIndexMeasureComputer(), Component.Type.PROJECT);
    ctx.addInputMeasure(CoreMetrics.NCLOC_KEY, 100);
    ctx.addInputMeasure(CoreMetrics.BLOCKER_VIOLATIONS_KEY, 10);
    new RuleComplianceIndexMeasureComputer().compute(ctx);
    assertThat(ctx.getMeasure("zalrolin_rules_compliance").getDoubleValue()).isEqualTo(85.0);
    TestMeasureComputerContext worse = context(new RuleComplianceIndexMeasureComputer(), Component.Type.PROJECT);
    // With zero lines and some blockers the expected index is 0, not a negative or undefined
    // value.
    worse.addInputMeasure(CoreMetrics.NCLOC_KEY, 0);
    worse.addInputMeasure(CoreMetrics.BLOCKER_VIOLATIONS_KEY, 3);
    new RuleComplianceIndexMeasureComputer().compute(worse);
    assertThat(worse.getMeasure("zalrolin_rules_compliance").getDoubleValue()).isZero();
  }

  @Test
  void ruleComplianceIndexFallsBackToDefaultWeightsOnAnUnusableSetting() {
    // A weight with no value and a weight that is not a number both count as unusable, and each
    // gives the same 96.5 as the default weights.
    for (String weights : new String[] {"INFO=0;MINOR=1;MAJOR=3;CRITICAL=5;BLOCKER", "INFO=0;MINOR=1;MAJOR=3;CRITICAL=5;BLOCKER=ten"}) {
      settings.setValue(MetricsPackPlugin.ISSUES_WEIGHT_PROPERTY_KEY, weights);
      TestMeasureComputerContext ctx = context(new RuleComplianceIndexMeasureComputer(), Component.Type.PROJECT);
      ctx.addInputMeasure(CoreMetrics.NCLOC_KEY, 1000);
      ctx.addInputMeasure(CoreMetrics.BLOCKER_VIOLATIONS_KEY, 2);
      ctx.addInputMeasure(CoreMetrics.MAJOR_VIOLATIONS_KEY, 5);
      new RuleComplianceIndexMeasureComputer().compute(ctx);
      assertThat(ctx.getMeasure("zalrolin_rules_compliance").getDoubleValue()).isEqualTo(96.5);
    }
  }

  @Test
  void disabledPluginComputesNothing() {
    // When the plugin is disabled no measure is written at all, not even zero.
    settings.setValue(MetricsPackPlugin.PLUGIN_ENABLED_PROPERTY, "false");
    TestMeasureComputerContext ctx = context(new LinesPerFileMeasureComputer(), Component.Type.PROJECT);
    ctx.addInputMeasure(CoreMetrics.NCLOC_KEY, 100);
    ctx.addInputMeasure(CoreMetrics.FILES_KEY, 4);
    new LinesPerFileMeasureComputer().compute(ctx);
    assertThat(ctx.getMeasure("zalrolin_ncloc_per_file")).isNull();
  }

  @Test
  void linesPerFileSkipsAProjectWithoutFiles() {
    TestMeasureComputerContext ctx = context(new LinesPerFileMeasureComputer(), Component.Type.PROJECT);
    ctx.addInputMeasure(CoreMetrics.NCLOC_KEY, 100);
    ctx.addInputMeasure(CoreMetrics.FILES_KEY, 4);
    new LinesPerFileMeasureComputer().compute(ctx);
    // 100 lines over 4 files gives 25.
    assertThat(ctx.getMeasure("zalrolin_ncloc_per_file").getDoubleValue()).isEqualTo(25.0);
    TestMeasureComputerContext empty = context(new LinesPerFileMeasureComputer(), Component.Type.PROJECT);
    empty.addInputMeasure(CoreMetrics.NCLOC_KEY, 0);
    empty.addInputMeasure(CoreMetrics.FILES_KEY, 0);
    new LinesPerFileMeasureComputer().compute(empty);
    // Zero files leaves the measure unset instead of dividing by zero.
    assertThat(empty.getMeasure("zalrolin_ncloc_per_file")).isNull();
  }

  @Test
  void developmentCostAndDebtRatioUseTheCostPerLine() {
    TestMeasureComputerContext cost = context(new DevelopmentCostMeasureComputer(), Component.Type.PROJECT);
    cost.addInputMeasure(CoreMetrics.NCLOC_KEY, 200);
    new DevelopmentCostMeasureComputer().compute(cost);
    // 200 lines times 30 gives 6000.
    assertThat(cost.getMeasure("zalrolin_estimated_development_cost").getLongValue()).isEqualTo(6000L);

    TestMeasureComputerContext ratio = context(new TechnicalDebtRatioMeasureComputer(), Component.Type.PROJECT);
    ratio.addInputMeasure(CoreMetrics.NCLOC_KEY, 200);
    ratio.addInputMeasure(CoreMetrics.TECHNICAL_DEBT_KEY, 300L);
    ratio.addInputMeasure(CoreMetrics.RELIABILITY_REMEDIATION_EFFORT_KEY, 120L);
    ratio.addInputMeasure(CoreMetrics.SECURITY_REMEDIATION_EFFORT_KEY, 60L);
    new TechnicalDebtRatioMeasureComputer().compute(ratio);
    // Debt 300, plus reliability 120, plus security 60, makes 480. 480 over the cost of 200 × 30 =
    // 6000 is 8%.
    assertThat(ratio.getMeasure("zalrolin_debt_ratio").getDoubleValue()).isEqualTo(8.0);
  }

  @Test
  void deadCodeCountsOpenIssuesOfTheListedRulesAndSumsChildren() {
    TestMeasureComputerContext file = context(new DeadCodeMeasureComputer(), Component.Type.FILE);
    // The expected 1 is the open S1481 issue; the fixed S1128 issue and the S100 issue are left
    // out.
    file.setIssues(Arrays.asList(issue("java:S1481", RuleType.CODE_SMELL, "MINOR", null),
      issue("java:S1128", RuleType.CODE_SMELL, "MINOR", "FIXED"),
      issue("java:S100", RuleType.CODE_SMELL, "MINOR", null)));
    new DeadCodeMeasureComputer().compute(file);
    assertThat(file.getMeasure("zalrolin_dead_code_issues").getIntValue()).isEqualTo(1);

    TestMeasureComputerContext project = context(new DeadCodeMeasureComputer(), Component.Type.PROJECT);
    // A project takes no issues of its own and sums its children's values, 2 + 3 = 5.
    project.addChildrenMeasures("zalrolin_dead_code_issues", 2, 3);
    new DeadCodeMeasureComputer().compute(project);
    assertThat(project.getMeasure("zalrolin_dead_code_issues").getIntValue()).isEqualTo(5);
  }

  @Test
  void deadCodeCountsAnIssueOnceWhenSeveralEntriesMatchIt() {
    // A bare rule key and a repository-qualified key both match java:S1481, yet the issue is
    // counted once.
    settings.setValue(MetricsPackPlugin.DEAD_CODE_RULES_PROPERTY_KEY, "S1481,java:S1481");
    TestMeasureComputerContext file = context(new DeadCodeMeasureComputer(), Component.Type.FILE);
    file.setIssues(Arrays.asList(issue("java:S1481", RuleType.CODE_SMELL, "MINOR", null)));
    new DeadCodeMeasureComputer().compute(file);
    assertThat(file.getMeasure("zalrolin_dead_code_issues").getIntValue()).isEqualTo(1);
  }

  @Test
  void vulnerabilitiesAreCountedBySeverity() {
    TestMeasureComputerContext file = context(new VulnerabilitiesBySeverityMeasureComputer(), Component.Type.FILE);
    // Two open blocker vulnerabilities count 2. The critical one is a false positive, so critical
    // stays 0, and the BUG is not a vulnerability.
    file.setIssues(Arrays.asList(issue("java:S2076", RuleType.VULNERABILITY, "BLOCKER", null),
      issue("java:S2077", RuleType.VULNERABILITY, "BLOCKER", null),
      issue("java:S2078", RuleType.VULNERABILITY, "CRITICAL", "FALSE-POSITIVE"),
      issue("java:S1481", RuleType.BUG, "CRITICAL", null)));
    new VulnerabilitiesBySeverityMeasureComputer().compute(file);
    assertThat(file.getMeasure("zalrolin_blocker_vulnerabilities").getIntValue()).isEqualTo(2);
    assertThat(file.getMeasure("zalrolin_critical_vulnerabilities").getIntValue()).isZero();

    TestMeasureComputerContext project = context(new VulnerabilitiesBySeverityMeasureComputer(), Component.Type.PROJECT);
    // At project level each severity sums its children, here 1 + 4 = 5.
    project.addChildrenMeasures("zalrolin_major_vulnerabilities", 1, 4);
    new VulnerabilitiesBySeverityMeasureComputer().compute(project);
    assertThat(project.getMeasure("zalrolin_major_vulnerabilities").getIntValue()).isEqualTo(5);
  }

  @Test
  void defineRegistersMetricsComputersAndLicenceService() {
    Plugin.Context ctx = new PluginContextImpl.Builder()
      .setSonarRuntime(SonarRuntimeImpl.forSonarQube(Version.create(9, 9), SonarQubeSide.SERVER, SonarEdition.COMMUNITY)).build();
    new MetricsPackPlugin().define(ctx);
    // The size is nine but only four classes are named, so five more extensions are registered,
    // among them the licence service.
    assertThat(ctx.getExtensions()).hasSize(9).contains(MetricsPackMetrics.class, DeadCodeMeasureComputer.class,
      RuleComplianceIndexMeasureComputer.class, VulnerabilitiesBySeverityMeasureComputer.class);
    assertThat(new MetricsPackMetrics().getMetrics()).hasSize(10);
  }
}
