/*
 * Only the legend's visibility. display defaults to false, so the legend stays hidden unless set.
 */
package com.zalrolin.sonar.plugins.security.model;

/**
 * Chart.js legend settings.
 */
public class ZalrolinChartLegend {
    private boolean display;

    public boolean isDisplay() { return display; }
    public void setDisplay(boolean display) { this.display = display; }
}
