/*
 * Holds one line of a time chart: a metric key, dates paired by index with values, and optional
 * line and fill colors that createAreaChart copies onto the plotted series.
 */
package com.zalrolin.sonar.plugins.sqale.utils;

import java.awt.Color;
import java.util.Date;
import java.util.List;

public class ChartSeries {

    private String metricKey;
    /**
     * Dates and values are read as x and y pairs by index, so both lists need the same length.
     */
    private List<Date> dates;
    private List<Number> values;
    private Color lineColor;
    private Color fillColor;

    /**
     * Leaves both colors null until the setters are called; the lists are stored as passed, not
     * copied.
     */
    public ChartSeries(String metricKey, List<Date> dates, List<Number> values) {
        this.metricKey = metricKey;
        this.dates = dates;
        this.values = values;
    }

    public ChartSeries(String metricKey, List<Date> dates, List<Number> values, Color lineColor, Color fillColor) {
        this.metricKey = metricKey;
        this.dates = dates;
        this.values = values;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
    }

    public String getMetricKey() {
        return metricKey;
    }

    public List<Date> getDates() {
        return dates;
    }

    public List<Number> getValues() {
        return values;
    }

    public void setMetricKey(String metricKey) {
        this.metricKey = metricKey;
    }

    public void setDates(List<Date> dates) {
        this.dates = dates;
    }

    public void setValues(List<Number> values) {
        this.values = values;
    }


    public Color getLineColor() {
        return lineColor;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = lineColor;
    }

    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }
}
