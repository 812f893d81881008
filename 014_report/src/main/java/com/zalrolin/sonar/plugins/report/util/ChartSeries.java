/*
 * Mutable data holder for one area-chart series: a metric key used as the series name, parallel
 * date and value lists, and the line and fill colors that ChartUtils.createAreaChart applies.
 */
package com.zalrolin.sonar.plugins.report.util;

import java.awt.Color;
import java.util.Date;
import java.util.List;

public class ChartSeries {

	/**
	 * The fields are package-private, and the lists are stored as the references given, not
	 * copied.
	 */
	String metricKey;
	/**
	 * Dates and values are paired by index, so both lists need the same length.
	 */
	List<Date> dates;
	List<Number> values;
	Color lineColor;
	Color fillColor;

	public ChartSeries(final String metricKey, final List<Date> dates, final List<Number> values,
			final Color lineColor, final Color fillColor) {
		super();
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

	public Color getLineColor() {
		return lineColor;
	}

	public Color getFillColor() {
		return fillColor;
	}

	public void setMetricKey(final String metricKey) {
		this.metricKey = metricKey;
	}

	public void setDates(final List<Date> dates) {
		this.dates = dates;
	}

	public void setValues(final List<Number> values) {
		this.values = values;
	}

	public void setLineColor(final Color lineColor) {
		this.lineColor = lineColor;
	}

	public void setFillColor(final Color fillColor) {
		this.fillColor = fillColor;
	}

}
