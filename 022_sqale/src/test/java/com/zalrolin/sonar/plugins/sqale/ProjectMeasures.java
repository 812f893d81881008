/*
 * Builds the raw measure map that FakeServer.project serves for the demo project.
 */
package com.zalrolin.sonar.plugins.sqale;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.zalrolin.sonar.plugins.sqale.QualityModelMetrics.*;

/** Raw SQALE measures of the test project, in minutes: 2 days of debt on 1000 lines. */
public final class ProjectMeasures {

  private ProjectMeasures() {
  }

  public static Map<String, String> raw() {
    // Insertion order is kept, and the puts below overwrite zeros in place, so measures are served
    // in metric order.
    Map<String, String> m = new LinkedHashMap<>();
    // the measure computer writes every SQALE measure, zeros included
    getMetricKeys().forEach(k -> m.put(k, "0"));
    m.put("ncloc", "1000");
    // Total debt is 960 = 840 from issues + 120 from hotspots, which is 2 days of 8 hours.
    m.put(SQALE_INDEX_DEBT.getKey(), "960");
    m.put(SQALE_ISSUES_INDEX_DEBT.getKey(), "840");
    m.put(SQALE_HOTSPOTS_INDEX_DEBT.getKey(), "120");
    m.put(SQALE_INDEX_DEVELOPMENT_COST.getKey(), "30000");
    // The ratio 960 / 30000 = 0.032 is held as the percentage 3.2.
    m.put(SQALE_INDEX_RATIO.getKey(), "3.2");
    m.put(SQALE_INDEX_RATING.getKey(), "1");
    m.put(RELIABILITY_INDEX.getKey(), "480");
    m.put(MAINTAINABILITY_INDEX.getKey(), "360");
    m.put(SECURITY_INDEX.getKey(), "120");
    m.put(SECURITY_HOTSPOTS_INDEX.getKey(), "120");
    m.put(SQALE_INDEX_MAJOR.getKey(), "600");
    m.put(SQALE_INDEX_MINOR.getKey(), "360");
    m.put(SQALE_INDEX_A_DISTRIBUTION.getKey(), "3");
    m.put(SQALE_INDEX_E_DISTRIBUTION.getKey(), "1");
    m.put(SQALE_BUSINESS_IMPACT.getKey(), "5054");
    return m;
  }
}
