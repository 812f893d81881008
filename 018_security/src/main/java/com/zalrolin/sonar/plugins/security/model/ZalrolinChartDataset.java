/*
 * One series of chart values. In Chart.js, a backgroundColor list colours each value by its
 * position, so it lines up with data entry for entry.
 */
package com.zalrolin.sonar.plugins.security.model;

import java.util.List;

/**
 * One Chart.js dataset: the values and their colours.
 */
public class ZalrolinChartDataset {
    private List<Integer> data;
    private List<String> backgroundColor;

    public List<Integer> getData() { return data; }
    public void setData(List<Integer> data) { this.data = data; }
    public List<String> getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(List<String> backgroundColor) { this.backgroundColor = backgroundColor; }
}
