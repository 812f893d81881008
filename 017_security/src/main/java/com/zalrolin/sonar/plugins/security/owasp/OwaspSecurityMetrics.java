/*
 * Defines the eleven OWASP measures that the measure computer writes, all in one Security
 * Assessment domain, and exposes them both as a metric list for registration and as a list of
 * keys. Every metric is non-qualitative, and DIRECTION_WORST marks an increase in its value as a
 * worsening.
 */
package com.zalrolin.sonar.plugins.security.owasp;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.measures.Metric;
import org.sonar.api.measures.Metrics;

public class OwaspSecurityMetrics implements Metrics {

	public static final String DOMAIN = "Security Assessment";

	/**
	 * Integer counts, the total here and one for each severity below, filled for files and summed
	 * up the tree by the measure computer.
	 */
	public static final Metric OWASP_VIOLATIONS = new Metric.Builder("owaspviolations", "OWASP Violations", Metric.ValueType.INT)
			.setDescription("OWASP violations number").setDirection(Metric.DIRECTION_WORST).setQualitative(false).setDomain(DOMAIN)
			.create();

	public static final Metric OWASP_BLOCKER_VIOLATIONS = new Metric.Builder("owaspblockerviolations", "OWASP Blocker Violations", Metric.ValueType.INT)
			.setDescription("OWASP blocker violations number").setDirection(Metric.DIRECTION_WORST).setQualitative(false).setDomain(DOMAIN)
			.create();

	public static final Metric OWASP_CRITICAL_VIOLATIONS = new Metric.Builder("owaspcriticalviolations", "OWASP Critical Violations", Metric.ValueType.INT)
			.setDescription("OWASP critical violations number").setDirection(Metric.DIRECTION_WORST).setQualitative(false).setDomain(DOMAIN)
			.create();

	public static final Metric OWASP_MAJOR_VIOLATIONS = new Metric.Builder("owaspmajorviolations", "OWASP Major Violations", Metric.ValueType.INT)
			.setDescription("OWASP major violations number").setDirection(Metric.DIRECTION_WORST).setQualitative(false).setDomain(DOMAIN)
			.create();

	public static final Metric OWASP_MINOR_VIOLATIONS = new Metric.Builder("owaspminorviolations", "OWASP Minor Violations", Metric.ValueType.INT)
			.setDescription("OWASP minor violations number").setDirection(Metric.DIRECTION_WORST).setQualitative(false).setDomain(DOMAIN)
			.create();

	public static final Metric OWASP_INFO_VIOLATIONS = new Metric.Builder("owaspinfoviolations", "OWASP Info Violations", Metric.ValueType.INT)
			.setDescription("OWASP info violations number").setDirection(Metric.DIRECTION_WORST).setQualitative(false).setDomain(DOMAIN)
			.create();

	/**
	 * Factor risk and violations density are both stored as percentages.
	 */
	public static final Metric OWASP_FACTOR_RISK = new Metric.Builder("owaspfactorrisk", "OWASP Factor Risk", Metric.ValueType.PERCENT)
			.setDescription("OWASP Factor Risk").setDirection(Metric.DIRECTION_WORST).setQualitative(false).setDomain(DOMAIN)
			.create();

	public static final Metric OWASP_VIOLATIONS_DENSITY = new Metric.Builder("owaspviolationsdensity", "OWASP Violations Density", Metric.ValueType.PERCENT)
			.setDescription("OWASP Violations Density").setDirection(Metric.DIRECTION_WORST).setQualitative(false).setDomain(DOMAIN)
			.create();

	/**
	 * A RATING value type, stored as an integer and converted to and from letters by the measure
	 * computer.
	 */
	public static final Metric OWASP_RATING = new Metric.Builder("owasprating", "OWASP Rating", Metric.ValueType.RATING)
			.setDescription("OWASP Rating").setDirection(Metric.DIRECTION_WORST).setQualitative(false).setDomain(DOMAIN)
			.create();

	/**
	 * WORK_DUR values are durations in minutes; the measure computer sums them as longs across
	 * children.
	 */
	public static final Metric OWASP_TECHNICAL_DEBT = new Metric.Builder("owasptechnicaldebt", "OWASP Technical Debt", Metric.ValueType.WORK_DUR)
			.setDescription("OWASP Technical Debt").setDirection(Metric.DIRECTION_WORST).setQualitative(false).setDomain(DOMAIN)
			.create();

	/**
	 * A float weight: per-severity issue counts times their configured weights, summed over the
	 * subtree.
	 */
	public static final Metric OWASP_WEIGHT = new Metric.Builder("owaspweight", "OWASP Weight", Metric.ValueType.FLOAT)
			.setDescription("OWASP Weight").setDirection(Metric.DIRECTION_WORST).setQualitative(false).setDomain(DOMAIN)
			.create();

	/**
	 * Lists all eleven metrics; getMetricKeys names the same metrics in the same order, so both
	 * must change together when a metric is added or removed.
	 */
	public static List<Metric> getMetricsStatic() {
		return Arrays.asList(OWASP_VIOLATIONS, OWASP_FACTOR_RISK, OWASP_VIOLATIONS_DENSITY, OWASP_TECHNICAL_DEBT,
				OWASP_WEIGHT, OWASP_RATING, OWASP_BLOCKER_VIOLATIONS, OWASP_CRITICAL_VIOLATIONS, OWASP_MAJOR_VIOLATIONS,
				OWASP_MINOR_VIOLATIONS, OWASP_INFO_VIOLATIONS);
	}
	
	/**
	 * The keys of the same eleven metrics, in the order used by getMetricsStatic.
	 */
	public static List<String> getMetricKeys() {
		return Arrays.asList(OWASP_VIOLATIONS.getKey(), OWASP_FACTOR_RISK.getKey(), OWASP_VIOLATIONS_DENSITY.getKey(), OWASP_TECHNICAL_DEBT.getKey(),
				OWASP_WEIGHT.getKey(), OWASP_RATING.getKey(), OWASP_BLOCKER_VIOLATIONS.getKey(), OWASP_CRITICAL_VIOLATIONS.getKey(), OWASP_MAJOR_VIOLATIONS.getKey(),
				OWASP_MINOR_VIOLATIONS.getKey(), OWASP_INFO_VIOLATIONS.getKey());
	}

	/**
	 * The platform's Metrics entry point; it delegates to the static list, so registration and
	 * direct callers see the same metrics.
	 */
	@Override
	public final List<Metric> getMetrics() {
		return getMetricsStatic();
	}

	
}
