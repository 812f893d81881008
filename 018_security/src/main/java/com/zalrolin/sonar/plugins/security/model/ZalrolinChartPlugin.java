/*
 * Wraps only the legend settings and nests them under a legend field inside the options' plugins.
 */
package com.zalrolin.sonar.plugins.security.model;

public class ZalrolinChartPlugin {
    private ZalrolinChartLegend legend;

    public ZalrolinChartLegend getLegend() {
        return legend;
    }

    public void setLegend(ZalrolinChartLegend legend) {
        this.legend = legend;
    }
}
