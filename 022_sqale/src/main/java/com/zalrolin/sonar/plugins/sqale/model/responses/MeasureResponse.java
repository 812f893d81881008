/*
 * Success body that Gson serializes to JSON, holding the metric values built from the fetched
 * measures.
 */
package com.zalrolin.sonar.plugins.sqale.model.responses;

import java.util.List;

public class MeasureResponse {

    private List<MetricsResponseValue> metrics;

    public List<MetricsResponseValue> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<MetricsResponseValue> metrics) {
        this.metrics = metrics;
    }
}
