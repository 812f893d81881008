/*
 * Turns a map of raw measure strings, keyed by quality-model metric keys, into debt figures for a
 * stacked pyramid view with eight characteristic layers and five severity layers, each wrapped in
 * a SqalePyramidCharacteristic. The constructor reads every layer once, logs it, and stores two
 * minute totals: one across the characteristics and one across the severities. All later getters
 * derive their results from those stored layers and totals: single-layer and running durations as
 * encoded strings, and single-layer and running shares of the matching total as percentages.
 * Running figures stack in a fixed order, testability first and reusability last for
 * characteristics, blocker first and info last for severities.
 */
package com.zalrolin.sonar.plugins.sqale.data;

import com.zalrolin.sonar.plugins.sqale.QualityModelMetrics;

import java.util.Map;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * No method here reassigns a layer or a total after construction, so every getter works from one
 * snapshot of the measures passed in.
 */
public class SqalePyramidData {
    /**
     * Used only for the debug trace written while the constructor reads the layers.
     */
    private final static Logger LOG = Loggers.get(SqalePyramidData.class);

    /**
     * Characteristic layers; the getters stack them as testability, reliability, changeability,
     * efficiency, security, maintainability, portability, reusability, which is not the order they
     * are declared in.
     */
    private SqalePyramidCharacteristic reusability;
    private SqalePyramidCharacteristic portability;
    private SqalePyramidCharacteristic maintainability;
    private SqalePyramidCharacteristic security;
    private SqalePyramidCharacteristic efficiency;
    private SqalePyramidCharacteristic changeability;
    private SqalePyramidCharacteristic reliability;
    private SqalePyramidCharacteristic testability;

    /**
     * Severity layers, stacked blocker, critical, major, minor, info by the running getters.
     */
    private SqalePyramidCharacteristic blocker;
    private SqalePyramidCharacteristic critical;
    private SqalePyramidCharacteristic major;
    private SqalePyramidCharacteristic minor;
    private SqalePyramidCharacteristic info;

    /**
     * Sum in minutes of the eight characteristic durations, and the divisor of every
     * characteristic percentage.
     */
    private Long totalDebtMinutes;
    /**
     * Sum in minutes of the five severity durations, and the divisor of every severity percentage;
     * it is computed separately from totalDebtMinutes, and nothing here requires the two to agree.
     */
    private Long severityTotalDebtInMinutes;

    /**
     * Layers are built, then logged, then summed, and the totals at the end read every field, so
     * all thirteen must be assigned before that point. The map is only read with get, so a missing
     * key passes null on to SqalePyramidCharacteristic, which decides how to handle it.
     */
    public SqalePyramidData(Map<String, String> measures) {

        // Each layer is built from the raw string stored under its metric's key, with no checking
        // of that string in this class.
        this.reusability = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.REUSABILITY_INDEX.getKey()));

        this.portability = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.PORTABILITY_INDEX.getKey()));

        this.maintainability = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.MAINTAINABILITY_INDEX.getKey()));

        this.security = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.SECURITY_INDEX.getKey()));

        this.efficiency = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.EFFICIENCY_INDEX.getKey()));

        this.changeability = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.CHANGEABILITY_INDEX.getKey()));

        this.reliability = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.RELIABILITY_INDEX.getKey()));

        this.testability = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.TESTABILITY_INDEX.getKey()));

        // Java evaluates arguments before the call, so encode and toMinutes run here even when
        // debug output is off. Each line shows the encoded form followed by the minute count.
        LOG.debug("Reusability duration:      {} ( {} )",
                this.reusability.getDuration().encode(), this.reusability.getDuration().toMinutes());

        LOG.debug("Portability duration:      {} ( {} )",
                this.portability.getDuration().encode(), this.portability.getDuration().toMinutes());

        LOG.debug("Maintainability duration:  {} ( {} )",
                this.maintainability.getDuration().encode(), this.maintainability.getDuration().toMinutes());

        LOG.debug("Security duration:         {} ( {} )",
                this.security.getDuration().encode(), this.security.getDuration().toMinutes());

        LOG.debug("Efficiency duration:       {} ( {} )",
                this.efficiency.getDuration().encode(), this.efficiency.getDuration().toMinutes());

        LOG.debug("Changeability duration:    {} ( {} )",
                this.changeability.getDuration().encode(), this.changeability.getDuration().toMinutes());

        LOG.debug("Reliability duration:      {} ( {} )",
                this.reliability.getDuration().encode(), this.reliability.getDuration().toMinutes());

        LOG.debug("Testability duration:      {} ( {} )",
                this.testability.getDuration().encode(), this.testability.getDuration().toMinutes());


        // Severity layers are filled the same way as the characteristics, from the per-severity
        // index keys.
        this.blocker = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.SQALE_INDEX_BLOCKER.getKey()));

        this.critical = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.SQALE_INDEX_CRITICAL.getKey()));

        this.major = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.SQALE_INDEX_MAJOR.getKey()));

        this.minor = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.SQALE_INDEX_MINOR.getKey()));

        this.info = new SqalePyramidCharacteristic(
                measures.get(QualityModelMetrics.SQALE_INDEX_INFO.getKey()));

        LOG.debug("Blocker duration:  {} ( {} )",
                this.blocker.getDuration().encode(), this.blocker.getDuration().toMinutes());

        LOG.debug("Critical duration: {} ( {} )",
                this.critical.getDuration().encode(), this.critical.getDuration().toMinutes());

        LOG.debug("Major duration:    {} ( {} )",
                this.major.getDuration().encode(), this.major.getDuration().toMinutes());

        LOG.debug("Minor duration:    {} ( {} )",
                this.minor.getDuration().encode(), this.minor.getDuration().toMinutes());

        LOG.debug("Info duration:     {} ( {} )",
                this.info.getDuration().encode(), this.info.getDuration().toMinutes());


        // Calculate total time to fix all issues, by severity.
        this.severityTotalDebtInMinutes = blocker.getDuration().toMinutes()
                + critical.getDuration().toMinutes()
                + major.getDuration().toMinutes()
                + minor.getDuration().toMinutes()
                + info.getDuration().toMinutes();

        // Calculate total time to fix all issues, by characteristic.
        this.totalDebtMinutes = reusability.getDuration().toMinutes()
                + portability.getDuration().toMinutes()
                + maintainability.getDuration().toMinutes()
                + security.getDuration().toMinutes()
                + efficiency.getDuration().toMinutes()
                + changeability.getDuration().toMinutes()
                + reliability.getDuration().toMinutes()
                + testability.getDuration().toMinutes();

    }

    /**
     * Layer getters return the stored objects themselves rather than copies made here, so callers
     * see the same instances the totals were computed from.
     */
    public SqalePyramidCharacteristic getReliability() {
        return reliability;
    }

    public SqalePyramidCharacteristic getReusability() {
        return reusability;
    }

    public SqalePyramidCharacteristic getPortability() {
        return portability;
    }

    public SqalePyramidCharacteristic getMaintainability() {
        return maintainability;
    }

    public SqalePyramidCharacteristic getSecurity() {
        return security;
    }

    public SqalePyramidCharacteristic getEfficiency() {
        return efficiency;
    }

    public SqalePyramidCharacteristic getChangeability() {
        return changeability;
    }

    public SqalePyramidCharacteristic getTestability() {
        return testability;
    }

    /**
     * Bottom of the characteristic stack: testability alone, encoded.
     */
    public String getTestabilityTotal() {
        return this.testability.getDuration().encode();
    }

    /**
     * Each Total getter adds the layers from testability up to and including its own, giving the
     * running duration at that level of the pyramid. The sum is rebuilt on every call rather than
     * cached.
     */
    public String getReliabilityTotal() {
        return this.testability.getDuration().add(this.reliability.getDuration()).encode();
    }

    public String getChangeabilityTotal() {
        return this.testability.getDuration().add(this.reliability.getDuration())
                .add(this.changeability.getDuration()).encode();
    }

    public String getEfficiencyTotal() {
        return this.testability.getDuration().add(this.reliability.getDuration())
                .add(this.changeability.getDuration())
                .add(this.efficiency.getDuration())
                .encode();
    }

    /**
     * Five layers deep: testability through security.
     */
    public String getSecurityTotal() {
        return this.testability.getDuration().add(this.reliability.getDuration())
                .add(this.changeability.getDuration())
                .add(this.efficiency.getDuration())
                .add(this.security.getDuration())
                .encode();
    }

    public String getMaintainabilityTotal() {
        return this.testability.getDuration().add(this.reliability.getDuration())
                .add(this.changeability.getDuration())
                .add(this.efficiency.getDuration())
                .add(this.security.getDuration())
                .add(this.maintainability.getDuration())
                .encode();
    }

    public String getPortabilityTotal() {
        return this.testability.getDuration().add(this.reliability.getDuration())
                .add(this.changeability.getDuration())
                .add(this.efficiency.getDuration())
                .add(this.security.getDuration())
                .add(this.maintainability.getDuration())
                .add(this.portability.getDuration())
                .encode();
    }

    /**
     * Top of the stack, covering the same eight layers that totalDebtMinutes sums, but combined
     * with add and returned in encoded form rather than as minutes.
     */
    public String getReusabilityTotal() {
        return this.testability.getDuration().add(this.reliability.getDuration())
                .add(this.changeability.getDuration())
                .add(this.efficiency.getDuration())
                .add(this.security.getDuration())
                .add(this.maintainability.getDuration())
                .add(this.portability.getDuration())
                .add(this.reusability.getDuration())
                .encode();
    }

    /**
     * Value fixed in the constructor; it is not recomputed from the layers.
     */
    public Long getTotalDebtInMinutes() {
        return totalDebtMinutes;
    }

    /**
     * The cast makes the division floating-point: 30 testability minutes out of 300 gives 30.0 /
     * 300 * 100 = 10.0, where integer division would give 0. With a zero total, a zero part yields
     * NaN and a positive part yields Infinity.
     */
    public Double getTestabilityPercentage() {
        return (double) this.testability.getDuration().toMinutes() / this.totalDebtMinutes.longValue() * 100;
    }

    /**
     * Testability is the first layer, so its running share equals its own share.
     */
    public Double getTestabilityPercentageAccumulated() {
        return (double) this.testability.getDuration().toMinutes() / this.totalDebtMinutes.longValue() * 100;
    }

    public Double getReliabilityPercentage() {
        return (double) this.reliability.getDuration().toMinutes() / this.totalDebtMinutes.longValue() * 100;
    }

    /**
     * Running share: the single-layer percentages added up to this layer. Example: testability 30
     * and reliability 60 out of 300 minutes give 10.0 + 20.0 = 30.0.
     */
    public Double getReliabilityPercentageAccumulated() {
        return getTestabilityPercentage() + getReliabilityPercentage();
    }

    public Double getChangeabilityPercentage() {
        return (double) this.changeability.getDuration().toMinutes() / this.totalDebtMinutes.longValue() * 100;
    }

    /**
     * Each further Accumulated getter extends the previous sum by one layer, in the same order the
     * Total getters use.
     */
    public Double getChangeabilityPercentageAccumulated() {
        return getTestabilityPercentage() + getReliabilityPercentage() + getChangeabilityPercentage();
    }

    public Double getEfficiencyPercentage() {
        return (double) this.efficiency.getDuration().toMinutes() / this.totalDebtMinutes.longValue() * 100;
    }

    public Double getEfficiencyPercentageAccumulated() {
        return getTestabilityPercentage() + getReliabilityPercentage() + getChangeabilityPercentage() + getEfficiencyPercentage();
    }

    public Double getSecurityPercentage() {
        return (double) this.security.getDuration().toMinutes() / this.totalDebtMinutes.longValue() * 100;
    }

    public Double getSecurityPercentageAccumulated() {
        return getTestabilityPercentage() + getReliabilityPercentage() + getChangeabilityPercentage() + getEfficiencyPercentage()
                + getSecurityPercentage();
    }

    public Double getMaintainabilityPercentage() {
        return (double) this.maintainability.getDuration().toMinutes() / this.totalDebtMinutes.longValue() * 100;
    }

    public Double getMaintainabilityPercentageAccumulated() {
        return getTestabilityPercentage() + getReliabilityPercentage() + getChangeabilityPercentage() + getEfficiencyPercentage()
                + getSecurityPercentage() + getMaintainabilityPercentage();
    }

    public Double getPortabilityPercentage() {
        return (double) this.portability.getDuration().toMinutes() / this.totalDebtMinutes.longValue() * 100;
    }

    /**
     * Seven layers: everything except reusability.
     */
    public Double getPortabilityPercentageAccumulated() {
        return getTestabilityPercentage() + getReliabilityPercentage() + getChangeabilityPercentage() + getEfficiencyPercentage()
                + getSecurityPercentage() + getMaintainabilityPercentage() + getPortabilityPercentage();
    }

    public Double getReusabilityPercentage() {
        return (double) this.reusability.getDuration().toMinutes() / this.totalDebtMinutes.longValue() * 100;
    }

    /**
     * Adds all eight shares; because totalDebtMinutes is exactly the sum of these eight minute
     * counts, the result comes to 100 apart from floating-point rounding whenever the total is
     * non-zero.
     */
    public Double getReusabilityPercentageAccumulated() {
        return getTestabilityPercentage() + getReliabilityPercentage() + getChangeabilityPercentage() + getEfficiencyPercentage()
                + getSecurityPercentage() + getMaintainabilityPercentage() + getPortabilityPercentage() + getReusabilityPercentage();
    }

    /**
     * Bottom of the severity stack: blocker alone, encoded.
     */
    public String getBlockerTotal() {
        return this.blocker.getDuration().encode();
    }

    /**
     * Severity running totals work like the characteristic ones: each adds the layers from blocker
     * down to its own.
     */
    public String getCriticalTotal() {
        return this.blocker.getDuration().add(this.critical.getDuration()).encode();
    }

    public String getMajorTotal() {
        return this.blocker.getDuration().add(this.critical.getDuration())
                .add(this.major.getDuration()).encode();
    }

    public String getMinorTotal() {
        return this.blocker.getDuration().add(this.critical.getDuration())
                .add(this.major.getDuration()).add(this.minor.getDuration()).encode();
    }

    /**
     * All five severities added, the same layers that severityTotalDebtInMinutes sums in minutes.
     */
    public String getInfoTotal() {
        return this.blocker.getDuration().add(this.critical.getDuration())
                .add(this.major.getDuration()).add(this.minor.getDuration()).add(this.info.getDuration()).encode();
    }

    /**
     * Value fixed in the constructor, separate from getTotalDebtInMinutes.
     */
    public Long getSeverityTotalDebtInMinutes() {
        return severityTotalDebtInMinutes;
    }

    /**
     * Divides by the severity total rather than the characteristic total: 120 blocker minutes out
     * of 480 gives 25.0. A zero total gives NaN or Infinity, as with the characteristic
     * percentages.
     */
    public Double getBlockerPercentage() {
        return (double) this.blocker.getDuration().toMinutes() / this.severityTotalDebtInMinutes.longValue() * 100;
    }

    public Double getCriticalPercentage() {
        return (double) this.critical.getDuration().toMinutes() / this.severityTotalDebtInMinutes.longValue() * 100;
    }

    public Double getMajorPercentage() {
        return (double) this.major.getDuration().toMinutes() / this.severityTotalDebtInMinutes.longValue() * 100;
    }

    public Double getMinorPercentage() {
        return (double) this.minor.getDuration().toMinutes() / this.severityTotalDebtInMinutes.longValue() * 100;
    }

    public Double getInfoPercentage() {
        return (double) this.info.getDuration().toMinutes() / this.severityTotalDebtInMinutes.longValue() * 100;
    }

    /**
     * Blocker is the first layer, so its running share is its own share.
     */
    public Double getBlockerPercentageAccumulated() {
        return getBlockerPercentage();
    }

    public Double getCriticalPercentageAccumulated() {
        // Example: blocker 120 and critical 60 out of 480 minutes give 25.0 + 12.5 = 37.5.
        return getBlockerPercentage() + getCriticalPercentage();
    }

    public Double getMajorPercentageAccumulated() {
        return getBlockerPercentage() + getCriticalPercentage() + getMajorPercentage();
    }

    public Double getMinorPercentageAccumulated() {
        return getBlockerPercentage() + getCriticalPercentage() + getMajorPercentage() + getMinorPercentage();
    }

    /**
     * Adds all five severity shares, reaching 100 apart from rounding whenever the severity total
     * is non-zero.
     */
    public Double getInfoPercentageAccumulated() {
        return getBlockerPercentage() + getCriticalPercentage() + getMajorPercentage() + getMinorPercentage() + getInfoPercentage();
    }

}
