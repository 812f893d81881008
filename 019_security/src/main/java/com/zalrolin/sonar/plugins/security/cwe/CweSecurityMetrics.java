/*
 * Declares the plugin's eleven CWE measures as shared static Metric constants, all created at
 * class load. Every metric uses the same domain, worst-direction and non-qualitative settings, and
 * they differ only in key, name, description and value type. Two static methods expose the metrics
 * and their keys in one fixed order, and getMetrics returns that metric list through SonarQube's
 * Metrics interface.
 */
package com.zalrolin.sonar.plugins.security.cwe;

import java.util.Arrays;
import java.util.List;

import org.sonar.api.measures.Metric;
import org.sonar.api.measures.Metrics;

public class CweSecurityMetrics implements Metrics {

    /**
     * Domain string shared by every metric below, so all of them are grouped under one heading.
     */
    public static final String DOMAIN = "Security Assessment";

    // Metrics
    public static final Metric CWE_VIOLATIONS = new Metric.Builder("cweviolations", "CWE issues", Metric.ValueType.INT)
        .setDescription("CWE issues number")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    /**
     * One INT counter per severity, from blocker down to info; together with the total above,
     * these are the plain issue counts.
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
     * PERCENT type, unlike the INT counters; with DIRECTION_WORST a higher percentage reads as
     * worse.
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
     * RATING type, so the value is stored as a rating rather than a count.
     */
    public static final Metric CWE_RATING = new Metric.Builder("cwerating", "CWE Rating", Metric.ValueType.RATING)
        .setDescription("CWE Rating")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    /**
     * WORK_DUR type holds an effort duration rather than a number of issues.
     */
    public static final Metric CWE_TECHNICAL_DEBT = new Metric.Builder("cwetechnicaldebt", "CWE Technical Debt", Metric.ValueType.WORK_DUR)
        .setDescription("CWE Technical Debt")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();

    /**
     * FLOAT type allows fractional weights.
     */
    public static final Metric CWE_WEIGHT = new Metric.Builder("cweweight", "CWE Weight", Metric.ValueType.FLOAT)
        .setDescription("CWE Weight")
        .setDirection(Metric.DIRECTION_WORST)
        .setQualitative(false)
        .setDomain(DOMAIN)
        .create();


    /**
     * The order differs from the declaration order: the total comes first, then the five derived
     * metrics, then the five severity counts.
     */
    public static List<Metric> getMetricsStatic() {
        // Arrays.asList returns a fixed-size list, so callers that try to add or remove elements
        // get an UnsupportedOperationException.
        return Arrays.asList(
            CWE_VIOLATIONS,
            CWE_FACTOR_RISK,
            CWE_VIOLATIONS_DENSITY,
            CWE_TECHNICAL_DEBT,
            CWE_WEIGHT,
            CWE_RATING,
            CWE_BLOCKER_VIOLATIONS,
            CWE_CRITICAL_VIOLATIONS,
            CWE_MAJOR_VIOLATIONS,
            CWE_MINOR_VIOLATIONS,
            CWE_INFO_VIOLATIONS
            );
    }

    /**
     * Keys follow exactly the same order as getMetricsStatic, so a metric added to one list must
     * also be added to the other, or key-based lookups will miss it.
     */
    public static List<String> getMetricKeys() {
        return Arrays.asList(
            CWE_VIOLATIONS.getKey(),
            CWE_FACTOR_RISK.getKey(),
            CWE_VIOLATIONS_DENSITY.getKey(),
            CWE_TECHNICAL_DEBT.getKey(),
            CWE_WEIGHT.getKey(),
            CWE_RATING.getKey(),
            CWE_BLOCKER_VIOLATIONS.getKey(),
            CWE_CRITICAL_VIOLATIONS.getKey(),
            CWE_MAJOR_VIOLATIONS.getKey(),
            CWE_MINOR_VIOLATIONS.getKey(),
            CWE_INFO_VIOLATIONS.getKey()
            );
    }

    /**
     * Final, so a subclass cannot change the metric list returned to the platform.
     */
    @Override
    public final List<Metric> getMetrics() {
        // Delegates to the static list so that the instance view and the static view always match.
        return getMetricsStatic();
    }
}
