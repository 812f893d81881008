/*
 * Declares the plugin's ten custom metrics in one display domain and returns them from getMetrics
 * so the platform registers them. The measure computers refer to these metrics only through
 * getKey(), so each key must match what a computer declares as output. Each stored value must also
 * fit the type set here: a double for the percent and float metrics, a long for the work duration,
 * and an int for the counts.
 */
package com.zalrolin.sonar.plugins.metrics;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.sonar.api.measures.Metric;
import org.sonar.api.measures.Metrics;

public class MetricsPackMetrics implements Metrics {
    /**
     * Domain name shared by every metric below, so that they are shown together as one group.
     */
    public static final String DOMAIN = "Metrics Pack";

    /**
     * Direction 1 marks higher values as better. This is the only metric here with that direction,
     * since an index of 100 means no weighted issues.
     */
    public static final Metric<Serializable> RULES_COMPLIANCE_INDEX = new Metric.Builder("zalrolin_rules_compliance", "Rules Compliance Index", Metric.ValueType.PERCENT)
            .setDescription("Rules Compliance Index")
            .setDirection(1)
            .setQualitative(true)
            .setDomain(MetricsPackMetrics.DOMAIN)
            .create();

    /**
     * Float type, because the average is usually fractional, e.g. 150.5.
     */
    public static final Metric<Serializable> NCLOC_PER_FILE = new Metric.Builder("zalrolin_ncloc_per_file", "Lines of code per file", Metric.ValueType.FLOAT)
            .setDescription("Lines of code per file")
            .setDirection(-1)
            .setQualitative(false)
            .setDomain(MetricsPackMetrics.DOMAIN)
            .create();

    /**
     * Work-duration type, matching the long product of lines of code and per-line cost that the
     * development cost computer adds.
     */
    public static final Metric<Serializable> DEVELOPMENT_COST = new Metric.Builder("zalrolin_estimated_development_cost", "Estimated development cost", Metric.ValueType.WORK_DUR)
            .setDescription("Estimated development cost based on lines of code")
            .setDirection(-1)
            .setQualitative(false)
            .setDomain(MetricsPackMetrics.DOMAIN)
            .create();

    /**
     * Percentage of the total development cost taken up by debt plus reliability and security
     * effort, so lower is better.
     */
    public static final Metric<Serializable> DEBT_RATIO = new Metric.Builder("zalrolin_debt_ratio", "Debt Ratio", Metric.ValueType.PERCENT)
            .setDescription("Debt ratio based on lines of code and remediation effort")
            .setDirection(-1)
            .setQualitative(true)
            .setDomain(MetricsPackMetrics.DOMAIN)
            .create();

    /**
     * Integer count that is summed from files up to their parent components.
     */
    public static final Metric<Serializable> DEAD_CODE_ISSUES = new Metric.Builder("zalrolin_dead_code_issues", "Dead Code Issues", Metric.ValueType.INT)
            .setDescription("Dead code issues based on rules for unused members, methods, classes, ...")
            .setDirection(-1)
            .setQualitative(true)
            .setDomain(MetricsPackMetrics.DOMAIN)
            .create();

    /**
     * The five severity counts share one shape and differ only in key, name and description.
     */
    public static final Metric<Serializable> BLOCKER_VULNERABILITIES = new Metric.Builder("zalrolin_blocker_vulnerabilities", "Blocker vulnerabilities", Metric.ValueType.INT)
            .setDescription("Vulnerabilities with blocker severity")
            .setDirection(-1)
            .setQualitative(true)
            .setDomain(MetricsPackMetrics.DOMAIN)
            .create();

    public static final Metric<Serializable> CRITICAL_VULNERABILITIES = new Metric.Builder("zalrolin_critical_vulnerabilities", "Critical vulnerabilities", Metric.ValueType.INT)
            .setDescription("Vulnerabilities with critical severity")
            .setDirection(-1)
            .setQualitative(true)
            .setDomain(MetricsPackMetrics.DOMAIN)
            .create();

    public static final Metric<Serializable> MAJOR_VULNERABILITIES = new Metric.Builder("zalrolin_major_vulnerabilities", "Major vulnerabilities", Metric.ValueType.INT)
            .setDescription("Vulnerabilities with major severity")
            .setDirection(-1)
            .setQualitative(true)
            .setDomain(MetricsPackMetrics.DOMAIN)
            .create();

    public static final Metric<Serializable> MINOR_VULNERABILITIES = new Metric.Builder("zalrolin_minor_vulnerabilities", "Minor vulnerabilities", Metric.ValueType.INT)
            .setDescription("Vulnerabilities with minor severity")
            .setDirection(-1)
            .setQualitative(true)
            .setDomain(MetricsPackMetrics.DOMAIN)
            .create();

    public static final Metric<Serializable> INFO_VULNERABILITIES = new Metric.Builder("zalrolin_info_vulnerabilities", "Info vulnerabilities", Metric.ValueType.INT)
            .setDescription("Vulnerabilities with info severity")
            .setDirection(-1)
            .setQualitative(true)
            .setDomain(MetricsPackMetrics.DOMAIN)
            .create();

    /**
     * Returns a fixed-size list. A metric left out of this list is not registered, even if it is
     * declared above.
     */
    @Override
    public final List<Metric> getMetrics() {
        return Arrays.asList(RULES_COMPLIANCE_INDEX,
                NCLOC_PER_FILE,
                DEVELOPMENT_COST,
                DEBT_RATIO,
                DEAD_CODE_ISSUES,
                BLOCKER_VULNERABILITIES, CRITICAL_VULNERABILITIES, MAJOR_VULNERABILITIES, MINOR_VULNERABILITIES, INFO_VULNERABILITIES);
    }
}
