/*
 * Describes one chart by its type, data and options. Because ZalrolinChartType carries a Gson
 * name, serializing this with Gson yields a JSON object with type, data and options keys and a
 * lowercase type value.
 */
package com.zalrolin.sonar.plugins.security.model;

public class ZalrolinChart {
    private ZalrolinChartType type;
    private ZalrolinChartData data;
    private ZalrolinChartOptions options;

    public ZalrolinChartType getType() {
        return type;
    }

    public void setType(ZalrolinChartType type) {
        this.type = type;
    }

    public ZalrolinChartData getData() {
        return data;
    }

    public void setData(ZalrolinChartData data) {
        this.data = data;
    }

    public ZalrolinChartOptions getOptions() {
        return options;
    }

    public void setOptions(ZalrolinChartOptions options) {
        this.options = options;
    }
}
