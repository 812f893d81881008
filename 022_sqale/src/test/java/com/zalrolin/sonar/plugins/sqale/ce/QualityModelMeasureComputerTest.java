/*
 * Tests the compute-engine step that turns a component's open issues into debt minutes per quality
 * characteristic, per severity and per issue kind, and then into a development cost, a debt ratio,
 * a letter rating and a rating distribution. Issues are Mockito mocks built by issue(), the
 * component and settings come from context(), and results are read back with value(). File tests
 * feed issues directly, while the project test feeds child measures, which the computer sums. The
 * last test calls compute() instead of computeResource() and expects no debt measure at all
 * without a valid licence.
 */
package com.zalrolin.sonar.plugins.sqale.ce;

import com.zalrolin.sonar.plugins.sqale.QualityModelMetrics;
import com.zalrolin.sonar.plugins.sqale.QualityModelPluginTest;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.sonar.api.ce.measure.Component;
import org.sonar.api.ce.measure.Issue;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.ce.measure.test.TestComponent;
import org.sonar.api.ce.measure.test.TestMeasureComputerContext;
import org.sonar.api.ce.measure.test.TestMeasureComputerDefinitionContext;
import org.sonar.api.ce.measure.test.TestSettings;
import org.sonar.api.config.internal.MapSettings;
import org.sonar.api.rule.RuleKey;
import org.sonar.api.rules.Rule;
import org.sonar.api.rules.RuleFinder;
import org.sonar.api.rules.RuleType;
import org.sonar.api.utils.Duration;

import static com.zalrolin.sonar.plugins.sqale.QualityModelMetrics.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

class QualityModelMeasureComputerTest {

  /**
   * A fresh mock per test, because JUnit 5 builds a new instance for every test, so the rule
   * stubbed in one test does not reach the others. Unstubbed, findByKey returns null, so rules
   * give no tags.
   */
  private final RuleFinder ruleFinder = mock(RuleFinder.class);
  /**
   * Built on empty settings, so the issue-type switch the tests toggle must come from the
   * TestSettings built in context().
   */
  private final QualityModelMeasureComputer computer = new QualityModelMeasureComputer(ruleFinder, new MapSettings().asConfig());

  /** An issue as the compute engine hands it over: both issue interfaces at once. */
  static Issue issue(String severity, RuleType type, long minutes, String resolution, String rule, String... tags) {
    // The tags are stubbed on the older issue API below, so the mock must implement both
    // interfaces for the computer to read them from the same object.
    Issue issue = mock(Issue.class, withSettings().extraInterfaces(org.sonar.api.issue.Issue.class));
    when(issue.severity()).thenReturn(severity);
    when(issue.type()).thenReturn(type);
    when(issue.effort()).thenReturn(Duration.create(minutes));
    when(issue.resolution()).thenReturn(resolution);
    when(issue.ruleKey()).thenReturn(RuleKey.parse(rule));
    // Empty varargs give an empty tag list, not null; that is how the untagged issues are made.
    when(((org.sonar.api.issue.Issue) issue).tags()).thenReturn(Arrays.asList(tags));
    return issue;
  }

  /**
   * Switches the plugin on and sets the issue-type fallback on or off. Only a FILE gets file
   * attributes (Java, not a unit test); other types pass null. Passing the computer's own
   * definition makes the context check reads and writes against the metrics it declares.
   */
  static TestMeasureComputerContext context(MeasureComputer computer, Component.Type type, boolean issueTypeEnabled) {
    TestSettings settings = new TestSettings();
    settings.setValue("zalrolinSqale.enabled", "true");
    settings.setValue("zalrolinSqale.issue_type_enabled", String.valueOf(issueTypeEnabled));
    Component component = new TestComponent("project:key", type, type == Component.Type.FILE ? new TestComponent.FileAttributesImpl("java", false) : null);
    return new TestMeasureComputerContext(component, settings, computer.define(new TestMeasureComputerDefinitionContext()));
  }

  /**
   * Throws NullPointerException when the metric was not saved, so each isZero() assertion also
   * proves the computer writes a zero instead of leaving the measure out.
   */
  static long value(TestMeasureComputerContext context, org.sonar.api.measures.Metric<?> metric) {
    return context.getMeasure(metric.getKey()).getLongValue();
  }

  @Test
  void file_debt_follows_issue_tags() {
    // Fallback off: an issue with no tag and no rule tags lands in no characteristic.
    TestMeasureComputerContext context = context(computer, Component.Type.FILE, false);
    context.addInputMeasure("ncloc", 10);
    // Traced: S1 gives maintainability 30 (MAJOR). S2 is a hotspot, so its 20 count as hotspot
    // debt, not as security issues. S3 is resolved and counts nowhere. S4 has no tags and the
    // fallback is off, so its 50 are dropped. S5 counts its 10 once, under changeability, though
    // it also carries reliability.
    context.setIssues(List.of(
      issue("MAJOR", RuleType.CODE_SMELL, 30, null, "java:S1", "maintainability"),
      issue("CRITICAL", RuleType.SECURITY_HOTSPOT, 20, null, "java:S2", "security"),
      issue("BLOCKER", RuleType.BUG, 100, "FIXED", "java:S3", "reliability"),
      issue("MAJOR", RuleType.BUG, 50, null, "java:S4"),
      issue("MINOR", RuleType.CODE_SMELL, 10, null, "java:S5", "bug", "changeability", "reliability")));

    computer.computeResource(context);

    assertThat(value(context, MAINTAINABILITY_INDEX)).isEqualTo(30);
    assertThat(value(context, MAINTAINABILITY_ISSUES_INDEX)).isEqualTo(30);
    assertThat(value(context, SECURITY_HOTSPOTS_INDEX)).isEqualTo(20);
    assertThat(value(context, SECURITY_ISSUES_INDEX)).isZero();
    assertThat(value(context, CHANGEABILITY_INDEX)).isEqualTo(10);
    assertThat(value(context, RELIABILITY_INDEX)).isZero();
    // 60 = issues 40 (30 + 10) plus hotspots 20; the dropped 50 and the resolved 100 are absent.
    assertThat(value(context, SQALE_INDEX_DEBT)).isEqualTo(60);
    assertThat(value(context, SQALE_ISSUES_INDEX_DEBT)).isEqualTo(40);
    assertThat(value(context, SQALE_HOTSPOTS_INDEX_DEBT)).isEqualTo(20);
    assertThat(value(context, SQALE_HOTSPOTS_INDEX_CRITICAL)).isEqualTo(20);
    assertThat(value(context, SQALE_INDEX_MAJOR)).isEqualTo(30);
    assertThat(value(context, SQALE_INDEX_BLOCKER)).isZero();
    // 10 lines of code at 30 minutes each give 300, the cost the ratio divides by.
    assertThat(value(context, SQALE_INDEX_DEVELOPMENT_COST)).isEqualTo(300);
    // 60 minutes of debt on 300 minutes of development: 20 %, rating D
    assertThat(context.getMeasure(SQALE_INDEX_RATIO.getKey()).getDoubleValue()).isEqualTo(20.0);
    // The ratio measure is in percent (20.0), while debtToRating takes a fraction, as
    // rating_thresholds shows.
    assertThat(context.getMeasure(SQALE_INDEX_RATING.getKey()).getIntValue()).isEqualTo(4);
    // A file counts itself once, in the bucket of its own rating.
    assertThat(context.getMeasure(SQALE_INDEX_D_DISTRIBUTION.getKey()).getIntValue()).isEqualTo(1);
    assertThat(context.getMeasure(SQALE_INDEX_A_DISTRIBUTION.getKey()).getIntValue()).isZero();
  }

  @Test
  void untagged_issues_fall_back_to_rule_tags_then_issue_type() {
    Rule rule = Rule.create("java", "S1");
    rule.setTags(new String[] {"efficiency"});
    // S1 has no issue tags, so its rule's tag decides, and its 15 minutes go to efficiency.
    when(ruleFinder.findByKey(RuleKey.of("java", "S1"))).thenReturn(rule);
    // Fallback on: S2's rule is not stubbed, so findByKey returns null and the BUG type sends 25
    // to reliability. The INFO code smell goes to maintainability and the vulnerability goes to
    // security issues.
    TestMeasureComputerContext context = context(computer, Component.Type.FILE, true);
    context.setIssues(List.of(
      issue("MINOR", RuleType.CODE_SMELL, 15, null, "java:S1"),
      issue("MAJOR", RuleType.BUG, 25, null, "java:S2"),
      issue("INFO", RuleType.CODE_SMELL, 5, null, "java:S3"),
      issue("BLOCKER", RuleType.VULNERABILITY, 40, null, "java:S4")));

    computer.computeResource(context);

    assertThat(value(context, EFFICIENCY_INDEX)).isEqualTo(15);
    assertThat(value(context, RELIABILITY_INDEX)).isEqualTo(25);
    assertThat(value(context, MAINTAINABILITY_INDEX)).isEqualTo(5);
    assertThat(value(context, SECURITY_ISSUES_INDEX)).isEqualTo(40);
    assertThat(value(context, SQALE_ISSUES_INDEX_BLOCKER)).isEqualTo(40);
    // 85 = 15 + 25 + 5 + 40.
    assertThat(value(context, SQALE_INDEX_DEBT)).isEqualTo(85);
    // no lines of code: no ratio, rating A
    assertThat(context.getMeasure(SQALE_INDEX_RATING.getKey()).getIntValue()).isEqualTo(1);
  }

  @Test
  void project_adds_up_its_children() {
    // No issues are set; a project's figures come from its children's measures.
    TestMeasureComputerContext context = context(computer, Component.Type.PROJECT, false);
    context.addInputMeasure("ncloc", 100);
    // Two children: 600 + 400 = 1000 reliability minutes. With no other characteristic measured,
    // that is also the total debt.
    context.addChildrenMeasures(RELIABILITY_INDEX.getKey(), 600L, 400L);
    context.addChildrenMeasures(SQALE_INDEX_MAJOR.getKey(), 1000L);
    context.addChildrenMeasures(SQALE_INDEX_A_DISTRIBUTION.getKey(), 1, 1);
    // The children report two files rated A and one rated E.
    context.addChildrenMeasures(SQALE_INDEX_E_DISTRIBUTION.getKey(), 1);

    computer.computeResource(context);

    assertThat(value(context, RELIABILITY_INDEX)).isEqualTo(1000);
    assertThat(value(context, SQALE_INDEX_DEBT)).isEqualTo(1000);
    assertThat(value(context, SQALE_INDEX_MAJOR)).isEqualTo(1000);
    // 1000 minutes on 3000: 33 %, rating D, but a project keeps its children's distribution
    assertThat(context.getMeasure(SQALE_INDEX_RATING.getKey()).getIntValue()).isEqualTo(4);
    assertThat(context.getMeasure(SQALE_INDEX_A_DISTRIBUTION.getKey()).getIntValue()).isEqualTo(2);
    assertThat(context.getMeasure(SQALE_INDEX_D_DISTRIBUTION.getKey()).getIntValue()).isZero();
    assertThat(context.getMeasure(SQALE_INDEX_E_DISTRIBUTION.getKey()).getIntValue()).isEqualTo(1);
  }

  @Test
  void rating_thresholds() {
    // Takes a fraction: below 0.05 is A (1), 0.05 is already B, 0.10 is C, 0.50 is still D, and
    // 0.51 is E (5).
    assertThat(QualityModelMeasureComputer.debtToRating(0.0499)).isEqualTo(1);
    assertThat(QualityModelMeasureComputer.debtToRating(0.05)).isEqualTo(2);
    assertThat(QualityModelMeasureComputer.debtToRating(0.10)).isEqualTo(3);
    assertThat(QualityModelMeasureComputer.debtToRating(0.50)).isEqualTo(4);
    assertThat(QualityModelMeasureComputer.debtToRating(0.51)).isEqualTo(5);
  }

  @Test
  void nothing_is_computed_without_a_valid_licence() {
    QualityModelPluginTest.define();
    TestMeasureComputerContext context = context(computer, Component.Type.FILE, true);
    context.setIssues(List.of(issue("MAJOR", RuleType.BUG, 25, null, "java:S2", "reliability")));

    // Unlike the computeResource() calls above, this path checks the licence, so even a tagged
    // issue yields no debt.
    computer.compute(context);

    assertThat(context.getMeasure(SQALE_INDEX_DEBT.getKey())).isNull();
  }
}
