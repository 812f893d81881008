/*
 * Declares the eleven OWASP measures the plugin publishes: total and per-severity violation
 * counts, factor risk, violation density, rating, technical debt and weight. All of them share the
 * Security Assessment domain, are non-qualitative and use the worst direction, so a higher value
 * counts as worse. The static list, map and key list expose the same eleven metrics in the same
 * order, and the report handler requests measures through the key list, so a new metric has to be
 * added to all three to be both registered and shown. getMetrics hands the static list to the
 * platform.
 */
package com.zalrolin.sonar.plugins.security;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.measures.Metric;
import org.sonar.api.measures.Metric.ValueType;
import org.sonar.api.measures.Metrics;

public class OwaspSecurityMetrics implements Metrics {

	/**
	 * Domain label shared by every metric here, which groups them together in the measure views.
	 */
	public static final String DOMAIN = "Security Assessment";

	/**
	 * Total OWASP violations; the report handler treats this measure's presence as the sign that
	 * the project has OWASP data.
	 */
	public static final Metric OWASP_VIOLATIONS = new Metric.Builder("owaspviolations", "OWASP Violations", ValueType.INT)
			.setDescription("OWASP violations number")
			.setDirection(Metric.DIRECTION_WORST)
			.setQualitative(false)
			.setDomain(DOMAIN)
			.create();

	// OWASP violations
	public static final Metric OWASP_BLOCKER_VIOLATIONS = new Metric.Builder("owaspblockerviolations", "OWASP Blocker Violations", ValueType.INT)
			.setDescription("OWASP blocker violations number")
			.setDirection(Metric.DIRECTION_WORST)
			.setQualitative(false)
			.setDomain(DOMAIN)
			.create();

	public static final Metric OWASP_CRITICAL_VIOLATIONS = new Metric.Builder("owaspcriticalviolations", "OWASP Critical Violations", ValueType.INT)
			.setDescription("OWASP critical violations number")
			.setDirection(Metric.DIRECTION_WORST)
			.setQualitative(false)
			.setDomain(DOMAIN)
			.create();

			public static final Metric OWASP_MAJOR_VIOLATIONS = new Metric.Builder("owaspmajorviolations", "OWASP Major Violations", ValueType.INT)
			.setDescription("OWASP major violations number")
			.setDirection(Metric.DIRECTION_WORST)
			.setQualitative(false)
			.setDomain(DOMAIN)
			.create();

	public static final Metric OWASP_MINOR_VIOLATIONS = new Metric.Builder("owaspminorviolations", "OWASP Minor Violations", ValueType.INT)
			.setDescription("OWASP minor violations number")
			.setDirection(Metric.DIRECTION_WORST)
			.setQualitative(false)
			.setDomain(DOMAIN)
			.create();

			public static final Metric OWASP_INFO_VIOLATIONS = new Metric.Builder("owaspinfoviolations", "OWASP Info Violations", ValueType.INT)
			.setDescription("OWASP info violations number")
			.setDirection(Metric.DIRECTION_WORST)
			.setQualitative(false)
			.setDomain(DOMAIN)
			.create();
			
    /**
     * Stored as a percentage; the report reads its raw value and grades it against the configured
     * factor-risk thresholds.
     */
    public static final Metric OWASP_FACTOR_RISK = new Metric.Builder("owaspfactorrisk", "OWASP Factor Risk", ValueType.PERCENT)
            .setDescription("OWASP Factor Risk")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false)
            .setDomain(DOMAIN)
            .create();

    public static final Metric OWASP_VIOLATIONS_DENSITY = new Metric.Builder("owaspviolationsdensity", "OWASP Violations Density", ValueType.PERCENT)
            .setDescription("OWASP Violations Density")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false)
            .setDomain(DOMAIN)
            .create();

	/**
	 * Rating type, so the value is stored as a rating level rather than as a count.
	 */
	public static final Metric OWASP_RATING = new Metric.Builder("owasprating", "OWASP Rating", ValueType.RATING)
            .setDescription("OWASP Rating")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false)
            .setDomain(DOMAIN)
            .create();
            
     /**
      * Work-duration type, so the value is an effort duration.
      */
     public static final Metric OWASP_TECHNICAL_DEBT = new Metric.Builder("owasptechnicaldebt", "OWASP Technical Debt", ValueType.WORK_DUR)
            .setDescription("OWASP Technical Debt")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false)
            .setDomain(DOMAIN)
            .create();

	/**
	 * Float type, so a weighted sum of issues can be stored without rounding.
	 */
	public static final Metric OWASP_WEIGHT = new Metric.Builder("owaspweight", "OWASP Weight", ValueType.FLOAT)
            .setDescription("OWASP Weight")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false)
            .setDomain(DOMAIN)
            .create();

    /**
     * A new fixed-size list is built on every call, so callers cannot add or remove entries.
     */
    public static List<Metric> getMetricsStatic() {
        return Arrays.asList(
                OWASP_VIOLATIONS,
                OWASP_FACTOR_RISK,
                OWASP_VIOLATIONS_DENSITY,
                OWASP_TECHNICAL_DEBT,
				OWASP_WEIGHT,
				OWASP_RATING,
				OWASP_BLOCKER_VIOLATIONS,
				OWASP_CRITICAL_VIOLATIONS,
				OWASP_MAJOR_VIOLATIONS,
				OWASP_MINOR_VIOLATIONS,
				OWASP_INFO_VIOLATIONS
                );
    }

	/**
	 * A fresh mutable map keyed by metric key; keys are unique, so each of the eleven metrics
	 * appears once and iteration order is not defined.
	 */
	public static Map<String, Metric> getMetricsStaticMap(){
		Map<String, Metric> metrics = new HashMap<>();
		metrics.put(OWASP_VIOLATIONS.key(), OWASP_VIOLATIONS);
		metrics.put(OWASP_FACTOR_RISK.key(), OWASP_FACTOR_RISK);
		metrics.put(OWASP_VIOLATIONS_DENSITY.key(), OWASP_VIOLATIONS_DENSITY);
		metrics.put(OWASP_TECHNICAL_DEBT.key(), OWASP_TECHNICAL_DEBT);
		metrics.put(OWASP_WEIGHT.key(), OWASP_WEIGHT);
		metrics.put(OWASP_RATING.key(), OWASP_RATING);
		metrics.put(OWASP_BLOCKER_VIOLATIONS.key(), OWASP_BLOCKER_VIOLATIONS);
		metrics.put(OWASP_CRITICAL_VIOLATIONS.key(), OWASP_CRITICAL_VIOLATIONS);
		metrics.put(OWASP_MAJOR_VIOLATIONS.key(), OWASP_MAJOR_VIOLATIONS);
		metrics.put(OWASP_MINOR_VIOLATIONS.key(), OWASP_MINOR_VIOLATIONS);
		metrics.put(OWASP_INFO_VIOLATIONS.key(), OWASP_INFO_VIOLATIONS);
		return metrics;
	}

	/**
	 * Keys in the same order as the static list, passed by the report handler when it requests the
	 * project's measures.
	 */
	public static List<String> getMetricKeys(){
		return Arrays.asList(
			OWASP_VIOLATIONS.getKey(), 
			OWASP_FACTOR_RISK.getKey(), 
			OWASP_VIOLATIONS_DENSITY.getKey(), 
			OWASP_TECHNICAL_DEBT.getKey(), 
			OWASP_WEIGHT.getKey(), 
			OWASP_RATING.getKey(),
			OWASP_BLOCKER_VIOLATIONS.getKey(), 
			OWASP_CRITICAL_VIOLATIONS.getKey(), 
			OWASP_MAJOR_VIOLATIONS.getKey(), 
			OWASP_MINOR_VIOLATIONS.getKey(), 
			OWASP_INFO_VIOLATIONS.getKey()			
		);
	}

    @Override
    public final List<Metric> getMetrics() {
        return OwaspSecurityMetrics.getMetricsStatic();
    }
}
