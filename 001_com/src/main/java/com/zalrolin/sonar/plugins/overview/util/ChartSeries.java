package com.zalrolin.sonar.plugins.overview.util;

import java.awt.Color;
import java.util.Date;
import java.util.List;

/**
 * The fields stay package-visible, so code in this package may read them directly.
 */
@SuppressWarnings("java:S1104")
public class ChartSeries {
    /**
     * The metric key becomes the series name in the chart.
     */
    String metricKey;
    /**
     * Dates and values are index-aligned and ordered oldest first.
     * getDifferencialValueFromActivityPeriod treats the last entry as the latest.
     */
    List<Date> dates;
    List<Number> values;
    Color lineColor;
    Color fillColor;

    /**
     * Constructor
     *
     * @param metricKey String
     * @param dates List of dates
     * @param values List of values
     * @param lineColor {@link Color} Color for the line
     * @param fillColor {@link Color} Color for the fill
     */
    public ChartSeries(final String metricKey,
                       final List<Date> dates,
                       final List<Number> values,
                       final Color lineColor,
                       final Color fillColor) {
        // The lists are stored by reference, not copied.
        this.metricKey = metricKey;
        this.dates = dates;
        this.values = values;
        this.lineColor = lineColor;
        this.fillColor = fillColor;
    }

    /**
     * @return the metricKey
     */
    public String getMetricKey() {
        return metricKey;
    }

    /**
     * @return the dates
     */
    public List<Date> getDates() {
        return dates;
    }

    /**
     * @return the values
     */
    public List<Number> getValues() {
        return values;
    }

    /**
     * @return the lineColor
     */
    public Color getLineColor() {
        return lineColor;
    }

    /**
     * @return the fillColor
     */
    public Color getFillColor() {
        return fillColor;
    }

    /**
     * @param metricKey the metricKey to set
     */
    public void setMetricKey(final String metricKey) {
        this.metricKey = metricKey;
    }

    /**
     * @param dates the dates to set
     */
    public void setDates(final List<Date> dates) {
        this.dates = dates;
    }

    /**
     * @param values the values to set
     */
    public void setValues(final List<Number> values) {
        this.values = values;
    }

    /**
     * @param lineColor the lineColor to set
     */
    public void setLineColor(final Color lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * @param fillColor the fillColor to set
     */
    public void setFillColor(final Color fillColor) {
        this.fillColor = fillColor;
    }
}
