/*
 * Checks the business impact sum through the private computeBusinessImpact, reached by reflection.
 * It also checks that compute writes no measure once define() has installed the refusing licence
 * checker. Every context holds 1 blocker, 2 critical and 4 minor issues, and the severity weights
 * come from the setting named in context().
 */
package com.zalrolin.sonar.plugins.sqale.ce;

import com.zalrolin.sonar.plugins.sqale.QualityModelMetrics;
import com.zalrolin.sonar.plugins.sqale.QualityModelPluginTest;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.sonar.api.ce.measure.Component;
import org.sonar.api.ce.measure.MeasureComputer.MeasureComputerContext;
import org.sonar.api.ce.measure.test.TestMeasureComputerContext;
import org.sonar.api.ce.measure.test.TestSettings;

import static org.assertj.core.api.Assertions.assertThat;

class BusinessImpactMeasureComputerTest {

  private final BusinessImpactMeasureComputer computer = new BusinessImpactMeasureComputer();

  private TestMeasureComputerContext context(String weights) {
    TestMeasureComputerContext context = QualityModelMeasureComputerTest.context(computer, Component.Type.PROJECT, false);
    // Null leaves the setting unset, so the default weights apply.
    if (weights != null) {
      ((TestSettings) context.getSettings()).setValue("zalrolinSqale.busines_impact", weights);
    }
    context.addInputMeasure("blocker_violations", 1);
    context.addInputMeasure("critical_violations", 2);
    context.addInputMeasure("minor_violations", 4);
    return context;
  }

  /** The sum that compute() writes once the licence is valid. */
  private int businessImpact(MeasureComputerContext context) throws Exception {
    Method method = BusinessImpactMeasureComputer.class.getDeclaredMethod("computeBusinessImpact", MeasureComputerContext.class);
    method.setAccessible(true);
    return (Integer) method.invoke(computer, context);
  }

  @Test
  void impact_weighs_issue_counts_by_severity() throws Exception {
    // The default weights are 5000 for blocker, 500 for critical and 1 for minor, so 5000 + 1000 +
    // 4 = 6004; the custom pattern gives 1x5 + 2x4 + 4x2 = 21.
    assertThat(businessImpact(context(null))).isEqualTo(5000 + 2 * 500 + 4);
    assertThat(businessImpact(context("INFO=1;MINOR=2;MAJOR=3;CRITICAL=4;BLOCKER=5"))).isEqualTo(5 + 8 + 8);
    // a pattern that leaves out a severity is replaced by the default weights
    assertThat(businessImpact(context("MINOR=2;MAJOR=3;CRITICAL=4;BLOCKER=5"))).isEqualTo(6004);
  }

  @Test
  void nothing_is_written_without_a_valid_licence() {
    // Installs the refusing checker statically before compute runs.
    QualityModelPluginTest.define();
    TestMeasureComputerContext context = context(null);

    computer.compute(context);

    // The impact measure is absent, so getMeasure returns null.
    assertThat(context.getMeasure(QualityModelMetrics.SQALE_BUSINESS_IMPACT.getKey())).isNull();
  }
}
