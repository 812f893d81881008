/*
 * Declares the eleven CWE measures of the plugin, all in one domain: integer counts per severity
 * plus percent, rating, work-duration and float aggregates. It hands them out three ways: as a
 * list through the platform's Metrics extension point and its static twin, as a map from metric
 * key to metric, and as a list of bare keys. Every metric is built once at class load and shared
 * by all callers. The three accessors list the same eleven entries in the same order, so a metric
 * added here must be added to each of them to appear everywhere.
 */
package com.zalrolin.sonar.plugins.security;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.measures.Metric;
import org.sonar.api.measures.Metrics;

/**
 * Sonar Measures
 *
 */
public class CweSecurityMetrics implements Metrics {

    /**
     * Shared domain name under which every metric below is grouped; changing it regroups all
     * eleven at once.
     */
    public static final String DOMAIN = "Security Assessment";

    /**
     * Total count of CWE issues; DIRECTION_WORST marks higher values as worse, and every metric in
     * this class uses it.
     */
    public static final Metric CWE_VIOLATIONS = new Metric.Builder("cweviolations", "CWE issues", Metric.ValueType.INT)
        .setDescription("CWE issues number")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    /**
     * The five severity counters, blocker through info, share the same shape and differ only in
     * key, label and description.
     */
    public static final Metric CWE_BLOCKER_VIOLATIONS = new Metric.Builder("cweblockerviolations", "CWE Blocker Issues", Metric.ValueType.INT)
        .setDescription("CWE blocker issues number")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    public static final Metric CWE_CRITICAL_VIOLATIONS = new Metric.Builder("cwecriticalviolations", "CWE Critical Issues", Metric.ValueType.INT)
        .setDescription("CWE critical issues number")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    public static final Metric CWE_MAJOR_VIOLATIONS = new Metric.Builder("cwemajorviolations", "CWE Major Issues", Metric.ValueType.INT)
        .setDescription("CWE major issues number")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    public static final Metric CWE_MINOR_VIOLATIONS = new Metric.Builder("cweminorviolations", "CWE Minor Issues", Metric.ValueType.INT)
        .setDescription("CWE minor issues number")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    public static final Metric CWE_INFO_VIOLATIONS = new Metric.Builder("cweinfoviolations", "CWE Info Issues", Metric.ValueType.INT)
        .setDescription("CWE info issues number")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    /**
     * Factor risk and density are PERCENT values rather than counts, so they hold decimals.
     */
    public static final Metric CWE_FACTOR_RISK = new Metric.Builder("cwefactorrisk", "CWE Factor Risk", Metric.ValueType.PERCENT)
        .setDescription("CWE Factor Risk")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    public static final Metric CWE_VIOLATIONS_DENSITY = new Metric.Builder("cweviolationsdensity", "CWE Issues Density", Metric.ValueType.PERCENT)
        .setDescription("CWE Issues Density")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    /**
     * The RATING type stores a grade as a number, which the platform shows as a letter.
     */
    public static final Metric CWE_RATING = new Metric.Builder("cwerating", "CWE Rating", Metric.ValueType.RATING)
        .setDescription("CWE Rating")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    /**
     * WORK_DUR holds effort as a duration in minutes.
     */
    public static final Metric CWE_TECHNICAL_DEBT = new Metric.Builder("cwetechnicaldebt", "CWE Technical Debt", Metric.ValueType.WORK_DUR)
        .setDescription("CWE Technical Debt")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    /**
     * A plain FLOAT aggregate, with no percent or duration meaning attached.
     */
    public static final Metric CWE_WEIGHT = new Metric.Builder("cweweight", "CWE Weight", Metric.ValueType.FLOAT)
        .setDescription("CWE Weight")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    /**
     * Delegates to the static list so that platform registration and static callers see the same
     * metrics; final keeps subclasses from returning a different set.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public final List<Metric> getMetrics() {
        return getMetricsStatic();
    }

    @SuppressWarnings("rawtypes")
    public static List<Metric> getMetricsStatic() {
        // Arrays.asList gives a fixed-size list: callers can replace entries but cannot add or
        // remove them.
        return Arrays.asList(CWE_VIOLATIONS,
                CWE_FACTOR_RISK,
                CWE_VIOLATIONS_DENSITY,
                CWE_TECHNICAL_DEBT,
                CWE_WEIGHT,
                CWE_RATING,
                CWE_BLOCKER_VIOLATIONS,
                CWE_CRITICAL_VIOLATIONS,
                CWE_MAJOR_VIOLATIONS,
                CWE_MINOR_VIOLATIONS,
                CWE_INFO_VIOLATIONS);
    }

    @SuppressWarnings("rawtypes")
    public static Map<String, Metric> getMetricsStaticMap() {
        // A fresh HashMap is built on every call, so callers may change the returned map without
        // affecting later calls. Lookup is by the key string given to each builder, e.g.
        // "cwerating" maps to CWE_RATING.
        Map<String, Metric> m = new HashMap<String, Metric>();
        m.put(CWE_VIOLATIONS.key(), CWE_VIOLATIONS);
        m.put(CWE_FACTOR_RISK.key(), CWE_FACTOR_RISK);
        m.put(CWE_VIOLATIONS_DENSITY.key(), CWE_VIOLATIONS_DENSITY);
        m.put(CWE_TECHNICAL_DEBT.key(), CWE_TECHNICAL_DEBT);
        m.put(CWE_WEIGHT.key(), CWE_WEIGHT);
        m.put(CWE_RATING.key(), CWE_RATING);
        m.put(CWE_BLOCKER_VIOLATIONS.key(), CWE_BLOCKER_VIOLATIONS);
        m.put(CWE_CRITICAL_VIOLATIONS.key(), CWE_CRITICAL_VIOLATIONS);
        m.put(CWE_MAJOR_VIOLATIONS.key(), CWE_MAJOR_VIOLATIONS);
        m.put(CWE_MINOR_VIOLATIONS.key(), CWE_MINOR_VIOLATIONS);
        m.put(CWE_INFO_VIOLATIONS.key(), CWE_INFO_VIOLATIONS);
        return m;
    }

    public static List<String> getMetricKeys() {
        // Uses the same order as getMetricsStatic, so the key at index i here belongs to the i-th
        // metric there.
        return Arrays.asList(CWE_VIOLATIONS.getKey(),
                CWE_FACTOR_RISK.getKey(),
                CWE_VIOLATIONS_DENSITY.getKey(),
                CWE_TECHNICAL_DEBT.getKey(),
                CWE_WEIGHT.getKey(),
                CWE_RATING.getKey(),
                CWE_BLOCKER_VIOLATIONS.getKey(),
                CWE_CRITICAL_VIOLATIONS.getKey(),
                CWE_MAJOR_VIOLATIONS.getKey(),
                CWE_MINOR_VIOLATIONS.getKey(),
                CWE_INFO_VIOLATIONS.getKey());
    }
}
