/*
 * Builds a MeasureResponse with one key/value entry for each requested metric key, in the order
 * the keys are given, taking each value from the supplied map.
 */
package com.zalrolin.sonar.plugins.sqale.utils;

import com.zalrolin.sonar.plugins.sqale.model.responses.MeasureResponse;
import com.zalrolin.sonar.plugins.sqale.model.responses.MetricsResponseValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MeasuresUtils {

    /**
     * Private constructor stops this static helper from being instantiated.
     */
    private MeasuresUtils() {
    }

    public static MeasureResponse generateMeasureResponseValues(Map<String, String> metricsMap, List<String> metricKeys) {
        final MeasureResponse measureResponse = new MeasureResponse();
        final List<MetricsResponseValue> metrics = new ArrayList<>();
        for (String metricKey : metricKeys) {
            // A key missing from the map still gets an entry, valued ParamUtils.NO_VALUE; a key
            // repeated in metricKeys yields repeated entries.
            String metricValue = metricsMap.getOrDefault(metricKey, ParamUtils.NO_VALUE);
            MetricsResponseValue metricsResponseValue = new MetricsResponseValue();
            metricsResponseValue.setKey(metricKey);
            metricsResponseValue.setValue(metricValue);
            metrics.add(metricsResponseValue);
        }
        measureResponse.setMetrics(metrics);
        return measureResponse;
    }
}
