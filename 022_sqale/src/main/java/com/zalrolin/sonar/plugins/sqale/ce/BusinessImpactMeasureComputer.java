/*
 * Computes a per-component business impact measure in the compute engine. It reads the five
 * issue-count measures by severity, multiplies each by a weight taken from the business impact
 * setting, and stores the sum as the plugin's business impact metric. The work happens only when
 * the enabled setting is true and the shared license checker reports a valid license. Otherwise it
 * logs a message and adds no measure.
 */
package com.zalrolin.sonar.plugins.sqale.ce;

import com.zalrolin.sonar.plugins.sqale.QualityModelMetrics;
import com.zalrolin.sonar.plugins.sqale.QualityModelPlugin;
import com.zalrolin.sonar.plugins.sqale.QualityModelPluginProperties;
import com.zalrolin.sonar.plugins.sqale.utils.SettingsUtils;

import java.util.HashMap;
import java.util.Map;

import org.sonar.api.ce.measure.Measure;
import org.sonar.api.ce.measure.MeasureComputer;
import org.sonar.api.ce.measure.Settings;
import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class BusinessImpactMeasureComputer implements MeasureComputer {
  private static final Logger LOG = Loggers.get(BusinessImpactMeasureComputer.class);

  @Override
  public MeasureComputerDefinition define(MeasureComputerDefinitionContext defContext) {
    // Declaring the five violation counts as inputs lets compute read them. The single output key
    // is the only metric this computer may add.
    return defContext.newDefinitionBuilder()
      .setInputMetrics(new String[]{"blocker_violations", "critical_violations", "major_violations", "minor_violations", "info_violations"})
      .setOutputMetrics(new String[]{QualityModelMetrics.SQALE_BUSINESS_IMPACT.getKey()})
      .build();
  }

  @Override
  public void compute(MeasureComputerContext context) {
    // parseBoolean returns false for null or any text other than "true" (case ignored), so a
    // missing value disables the computation.
    boolean enabled = Boolean.parseBoolean(context.getSettings().getString(QualityModelPluginProperties.ENABLED));
    LOG.debug("Running SQALE plugin to compute business impact...");
    if (enabled) {
      // Depends on QualityModelPlugin.define having already set the static checker.
      if(QualityModelPlugin.getLicenseChecker().isValidLicense()) {
        Integer businessImpact = computeBusinessImpact(context);
        context.addMeasure(QualityModelMetrics.SQALE_BUSINESS_IMPACT.getKey(), businessImpact.intValue());
      }else{
        LOG.error("SQALE plugin is enabled but license status is not valid");
      }
    } else {
      LOG.warn("SQALE plugin is disabled.");
    }
  }

  /**
   * With the default weights, 2 blocker, 1 critical and 3 major issues give 2*5000 + 1*500 + 3*50
   * = 10650. Missing measures count as zero.
   */
  private Integer computeBusinessImpact(MeasureComputerContext context) {
    Measure blockerMeasure = context.getMeasure("blocker_violations");
    Measure criticalMeasure = context.getMeasure("critical_violations");
    Measure majorMeasure = context.getMeasure("major_violations");
    Measure minorMeasure = context.getMeasure("minor_violations");
    Measure infoMeasure = context.getMeasure("info_violations");

    Map<String, Integer> businessImpactWeights = getBusinessImpactWeights(context.getSettings());

    Integer blockerImpact = getIntValueForMeasureOrZeroIfNull(blockerMeasure) * businessImpactWeights.get("BLOCKER").intValue();
    Integer criticalImpact = getIntValueForMeasureOrZeroIfNull(criticalMeasure) * businessImpactWeights.get("CRITICAL").intValue();
    Integer majorImpact = getIntValueForMeasureOrZeroIfNull(majorMeasure) * businessImpactWeights.get("MAJOR").intValue();
    Integer minorImpact = getIntValueForMeasureOrZeroIfNull(minorMeasure) * businessImpactWeights.get("MINOR").intValue();
    Integer infoImpact = getIntValueForMeasureOrZeroIfNull(infoMeasure) * businessImpactWeights.get("INFO").intValue();

    return Integer.valueOf(blockerImpact.intValue() + criticalImpact.intValue() + majorImpact.intValue() + minorImpact.intValue() + infoImpact.intValue());
  }

  /**
   * The stored setting replaces the built-in default only when it is non-null and contains all
   * five severity names. In any other case, including null settings, the default string is used.
   * Each parsed value goes through Integer.valueOf, so a non-numeric weight throws
   * NumberFormatException.
   */
  public Map<String, Integer> getBusinessImpactWeights(Settings settings) {
    String weightsString = "INFO=0;MINOR=1;MAJOR=50;CRITICAL=500;BLOCKER=5000";
    if (settings == null) {
      LOG.warn("Unable to load settings: Using default business impact issue weights");
    } else {
      String string = settings.getString(QualityModelPluginProperties.BUSINESS_IMPACT);
      if ((string != null) && (string.contains("INFO")) && (string.contains("MINOR")) && (string.contains("MAJOR")) &&
        (string.contains("CRITICAL")) && (string.contains("BLOCKER"))) {
        weightsString = string;
      } else {
        LOG.warn("Invalid business impact weights pattern: Using default weights");
      }
    }

    Map<String, Integer> weights = new HashMap<>();
    for (Map.Entry<?, ?> entry : SettingsUtils.parsePropertiesString(weightsString).entrySet()) {
      weights.put(String.valueOf(entry.getKey()), Integer.valueOf(String.valueOf(entry.getValue())));
    }

    LOG.debug("Business Impact Weights: " + weightsString);

    return weights;
  }

  /**
   * A null measure counts as zero issues, so a severity without a measure adds nothing to the sum.
   */
  public int getIntValueForMeasureOrZeroIfNull(Measure measure) {
    if (measure == null) {
      return 0;
    } else {
      return measure.getIntValue();
    }
  }

}
