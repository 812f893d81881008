/*
 * Declares one data-valued metric that holds binary ODT report content and hands it to the
 * platform through the Metrics interface.
 */
package com.zalrolin.sonar.plugins.report;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.measures.Metric;
import org.sonar.api.measures.Metrics;

public class ReportMetrics implements Metrics {
	public final static Metric ODT_REPORT = new Metric.Builder("zalrolinReport.odt_report", "ODT report binary data", Metric.ValueType.DATA).setDirection(Metric.DIRECTION_NONE)
			.setQualitative(false)
			.setDomain("zalrolin Report")
			.create();

	@Override
	public final List<Metric> getMetrics() {
		return getMetricsStatic();
	}

	/**
	 * Static so code without an instance can get the same one-element list.
	 */
	public static List<Metric> getMetricsStatic() {
		return Arrays.asList(ODT_REPORT);
	}
}
