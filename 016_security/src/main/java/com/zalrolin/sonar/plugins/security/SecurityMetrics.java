/*
 * Declares eleven SonarQube metrics under one shared domain and hands them to the platform through
 * the Metrics extension point's getMetrics. The same eleven constants are exposed three ways: as a
 * list, as a map keyed by metric key, and as a list of keys, each built fresh on every call. All
 * three methods list the metrics by hand in the same order, so adding or removing a metric means
 * editing all three or they fall out of step.
 */
package com.zalrolin.sonar.plugins.security;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sonar.api.measures.Metric;
import org.sonar.api.measures.Metrics;

/**
 * This class defines the Measures to be displayed on SonarQube
 */
public class SecurityMetrics implements Metrics {

    /**
     * Shared domain set on every metric below so they are grouped together; changing it moves all
     * eleven at once.
     */
    public static final String DOMAIN = "Security Assessment";

    /**
     * Total violation count as an integer; every metric here uses DIRECTION_WORST, so a rising
     * value is shown as getting worse, and none is qualitative.
     */
    public static final Metric OWASP_VIOLATIONS = new Metric.Builder("owaspviolations", "OWASP Violations", Metric.ValueType.INT)
            .setDescription("OWASP violations number")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false).setDomain(DOMAIN)
            .create();

    /**
     * The five severity counts, from blocker to info, repeat the total's builder settings and
     * differ only in key, name and description.
     */
    public static final Metric OWASP_BLOCKER_VIOLATIONS = new Metric.Builder("owaspblockerviolations", "OWASP Blocker Violations", Metric.ValueType.INT)
            .setDescription("OWASP blocker violations number")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false).setDomain(DOMAIN)
            .create();

    public static final Metric OWASP_CRITICAL_VIOLATIONS = new Metric.Builder("owaspcriticalviolations", "OWASP Critical Violations", Metric.ValueType.INT)
            .setDescription("OWASP critical violations number")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false).setDomain(DOMAIN)
            .create();

    public static final Metric OWASP_MAJOR_VIOLATIONS = new Metric.Builder("owaspmajorviolations", "OWASP Major Violations", Metric.ValueType.INT)
            .setDescription("OWASP major violations number")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false).setDomain(DOMAIN)
            .create();

    public static final Metric OWASP_MINOR_VIOLATIONS = new Metric.Builder("owaspminorviolations", "OWASP Minor Violations", Metric.ValueType.INT)
            .setDescription("OWASP minor violations number")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false).setDomain(DOMAIN)
            .create();

    public static final Metric OWASP_INFO_VIOLATIONS = new Metric.Builder("owaspinfoviolations", "OWASP Info Violations", Metric.ValueType.INT)
            .setDescription("OWASP info violations number")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false).setDomain(DOMAIN)
            .create();

    /**
     * Typed as PERCENT, so the platform formats its value as a percentage rather than a count.
     */
    public static final Metric OWASP_FACTOR_RISK = new Metric.Builder("owaspfactorrisk", "OWASP Factor Risk", Metric.ValueType.PERCENT)
            .setDescription("OWASP Factor Risk")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false).setDomain(DOMAIN)
            .create();

    public static final Metric OWASP_VIOLATIONS_DENSITY = new Metric.Builder("owaspviolationsdensity", "OWASP Violations Density", Metric.ValueType.PERCENT)
            .setDescription("OWASP Violations Density")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false).setDomain(DOMAIN)
            .create();

    /**
     * RATING type, which the platform shows as a letter grade rather than a raw number.
     */
    public static final Metric OWASP_RATING = new Metric.Builder("owasprating", "OWASP Rating", Metric.ValueType.RATING)
            .setDescription("OWASP Rating")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false).setDomain(DOMAIN)
            .create();

    /**
     * WORK_DUR type, so the value is held as a work duration and displayed as effort time.
     */
    public static final Metric OWASP_TECHNICAL_DEBT = new Metric.Builder("owasptechnicaldebt", "OWASP Technical Debt", Metric.ValueType.WORK_DUR)
            .setDescription("OWASP Technical Debt")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false).setDomain(DOMAIN)
            .create();

    public static final Metric OWASP_WEIGHT = new Metric.Builder("owaspweight", "OWASP Weight", Metric.ValueType.FLOAT)
            .setDescription("OWASP Weight")
            .setDirection(Metric.DIRECTION_WORST)
            .setQualitative(false).setDomain(DOMAIN)
            .create();

    /**
     * Arrays.asList gives a fixed-size list over a new array, so callers can read or replace
     * entries but cannot add or remove them.
     */
    public static List<Metric> getMetricsStatic() {
        return Arrays.asList(OWASP_VIOLATIONS, OWASP_FACTOR_RISK, OWASP_VIOLATIONS_DENSITY, OWASP_TECHNICAL_DEBT, OWASP_WEIGHT,
                OWASP_RATING, OWASP_BLOCKER_VIOLATIONS, OWASP_CRITICAL_VIOLATIONS, OWASP_MAJOR_VIOLATIONS, OWASP_MINOR_VIOLATIONS,
                OWASP_INFO_VIOLATIONS);
    }

    /**
     * Builds a new mutable HashMap on each call, for looking a metric up from its key string; the
     * eleven keys all differ, so no put overwrites another, and iteration order does not follow
     * the order of the puts.
     */
    public static Map<String, Metric> getMetricsStaticMap() {
        Map<String, Metric> map = new HashMap<>();
        map.put(OWASP_VIOLATIONS.key(), OWASP_VIOLATIONS);
        map.put(OWASP_FACTOR_RISK.key(), OWASP_FACTOR_RISK);
        map.put(OWASP_VIOLATIONS_DENSITY.key(), OWASP_VIOLATIONS_DENSITY);
        map.put(OWASP_TECHNICAL_DEBT.key(), OWASP_TECHNICAL_DEBT);
        map.put(OWASP_WEIGHT.key(), OWASP_WEIGHT);
        map.put(OWASP_RATING.key(), OWASP_RATING);
        map.put(OWASP_BLOCKER_VIOLATIONS.key(), OWASP_BLOCKER_VIOLATIONS);
        map.put(OWASP_CRITICAL_VIOLATIONS.key(), OWASP_CRITICAL_VIOLATIONS);
        map.put(OWASP_MAJOR_VIOLATIONS.key(), OWASP_MAJOR_VIOLATIONS);
        map.put(OWASP_MINOR_VIOLATIONS.key(), OWASP_MINOR_VIOLATIONS);
        map.put(OWASP_INFO_VIOLATIONS.key(), OWASP_INFO_VIOLATIONS);

        return map;
    }

    /**
     * Same eleven metrics in the same order as getMetricsStatic, reduced to their key strings.
     */
    public static List<String> getMetricKeys() {
        return Arrays.asList(OWASP_VIOLATIONS.getKey(), OWASP_FACTOR_RISK.getKey(), OWASP_VIOLATIONS_DENSITY.getKey(), OWASP_TECHNICAL_DEBT.getKey(),
                OWASP_WEIGHT.getKey(), OWASP_RATING.getKey(), OWASP_BLOCKER_VIOLATIONS.getKey(), OWASP_CRITICAL_VIOLATIONS.getKey(),
                OWASP_MAJOR_VIOLATIONS.getKey(), OWASP_MINOR_VIOLATIONS.getKey(), OWASP_INFO_VIOLATIONS.getKey());
    }

    /**
     * Called by the platform to learn which metrics the plugin declares; final, so subclasses
     * cannot change the set it reports.
     */
    @Override
    public final List<Metric> getMetrics() {
        return getMetricsStatic();
    }
}
