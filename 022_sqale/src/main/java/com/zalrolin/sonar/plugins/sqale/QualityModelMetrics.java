/*
 * Declares the SQALE metric catalogue that the platform registers through the Metrics extension
 * point: fifty-four Metric constants built once in static initializers. The constants fall into
 * groups: remediation cost per quality characteristic, each repeated for issues and hotspots;
 * global debt totals, a debt ratio and a development cost; cost per severity for each of those
 * three sources; a rating with a per-letter file distribution; and a business impact figure.
 * getMetrics hands the platform the full list, and getMetricKeys returns the matching key strings
 * in the same order. Nothing here computes a value; other code must save measures against these
 * constants or keys.
 */
package com.zalrolin.sonar.plugins.sqale;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.sonar.api.measures.Metric;
import org.sonar.api.measures.Metrics;

/**
 * The platform instantiates this Metrics implementation and reads getMetrics to learn which
 * metrics exist. Every public static Metric field below is also written out by hand in both
 * getMetricsStatic and getMetricKeys. A new constant must be added to both arrays: one left out of
 * getMetricsStatic is never registered, and one left out of getMetricKeys is missing for any code
 * that looks metrics up by key.
 */
public class QualityModelMetrics implements Metrics {

	/**
	 * Every metric passes this string to setDomain, so all of them share one domain group on the
	 * platform; changing it regroups all fifty-four at once.
	 */
	public static final String DOMAIN = "SQALE";

	/**
	 * First of nine per-characteristic remediation costs that follow the same pattern: key
	 * sqale_index_<characteristic>, WORK_DUR value type, direction -1 and non-qualitative. A
	 * negative direction tells the platform that a rising value is a worsening, so a drop from 120
	 * to 90 counts as an improvement. The key string, not the field name, identifies the metric in
	 * stored measures and in getMetricKeys.
	 */
	public static final Metric<Serializable> REUSABILITY_INDEX = new Metric.Builder(
			"sqale_index_reusability", "Reusability",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Reusability Remediation Cost").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> PORTABILITY_INDEX = new Metric.Builder(
			"sqale_index_portability", "Portability",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Portability Remediation Cost").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> MAINTAINABILITY_INDEX = new Metric.Builder(
			"sqale_index_maintainability", "Maintainability",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Maintainability Remediation Cost").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SECURITY_INDEX = new Metric.Builder(
			"sqale_index_security", "Security",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Security Remediation Cost").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> USABILITY_INDEX = new Metric.Builder(
			"sqale_index_usability", "Usability",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Usability Remediation Cost").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> EFFICIENCY_INDEX = new Metric.Builder(
			"sqale_index_efficiency", "Efficiency",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Efficiency Remediation Cost").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> CHANGEABILITY_INDEX = new Metric.Builder(
			"sqale_index_changeability", "Changeability",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Changeability Remediation Cost").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> RELIABILITY_INDEX = new Metric.Builder(
			"sqale_index_reliability", "Reliability",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Reliability Remediation Cost").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> TESTABILITY_INDEX = new Metric.Builder(
			"sqale_index_testability", "Testability",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Testability Remediation Cost").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	/**
	 * The nine constants from here to TESTABILITY_ISSUES_INDEX repeat the per-characteristic set
	 * under the sqale_issues_index_ key prefix. Each name ends in "(issues)" so it can be told
	 * apart from the plain index in listings that show only names. The other settings match the
	 * plain index, so both versions are read the same way and can be compared directly.
	 */
	public static final Metric<Serializable> REUSABILITY_ISSUES_INDEX = new Metric.Builder(
			"sqale_issues_index_reusability", "Reusability (issues)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Reusability Remediation Cost for issues").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> PORTABILITY_ISSUES_INDEX = new Metric.Builder(
			"sqale_issues_index_portability", "Portability (issues)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Portability Remediation Cost for issues").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> MAINTAINABILITY_ISSUES_INDEX = new Metric.Builder(
			"sqale_issues_index_maintainability", "Maintainability (issues)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Maintainability Remediation Cost for issues").setDirection(
			-1).setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SECURITY_ISSUES_INDEX = new Metric.Builder(
			"sqale_issues_index_security", "Security (issues)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Security Remediation Cost for issues").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> USABILITY_ISSUES_INDEX = new Metric.Builder(
			"sqale_issues_index_usability", "Usability (issues)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Usability Remediation Cost for issues").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> EFFICIENCY_ISSUES_INDEX = new Metric.Builder(
			"sqale_issues_index_efficiency", "Efficiency (issues)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Efficiency Remediation Cost for issues").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> CHANGEABILITY_ISSUES_INDEX = new Metric.Builder(
			"sqale_issues_index_changeability", "Changeability (issues)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Changeability Remediation Cost for issues").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> RELIABILITY_ISSUES_INDEX = new Metric.Builder(
			"sqale_issues_index_reliability", "Reliability (issues)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Reliability Remediation Cost for issues").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> TESTABILITY_ISSUES_INDEX = new Metric.Builder(
			"sqale_issues_index_testability", "Testability (issues)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Testability Remediation Cost for issues").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	/**
	 * The nine hotspots constants form the third copy of the per-characteristic set, under the
	 * sqale_hotspots_index_ key prefix. Name, key and description all carry the word hotspots;
	 * keys must stay distinct from the plain and issues variants, or two fields would claim one
	 * key.
	 */
	public static final Metric<Serializable> REUSABILITY_HOTSPOTS_INDEX = new Metric.Builder(
			"sqale_hotspots_index_reusability", "Reusability (hotspots)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Reusability Remediation Cost for hotspots").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> PORTABILITY_HOTSPOTS_INDEX = new Metric.Builder(
			"sqale_hotspots_index_portability", "Portability (hotspots)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Portability Remediation Cost for hotspots").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> MAINTAINABILITY_HOTSPOTS_INDEX = new Metric.Builder(
			"sqale_hotspots_index_maintainability",
			"Maintainability (hotspots)", Metric.ValueType.WORK_DUR)
			.setDescription(
					"SQALE Maintainability Remediation Cost for hotspots")
			.setDirection(-1).setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SECURITY_HOTSPOTS_INDEX = new Metric.Builder(
			"sqale_hotspots_index_security", "Security (hotspots)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Security Remediation Cost for hotspots").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> USABILITY_HOTSPOTS_INDEX = new Metric.Builder(
			"sqale_hotspots_index_usability", "Usability (hotspots)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Usability Remediation Cost for hotspots").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> EFFICIENCY_HOTSPOTS_INDEX = new Metric.Builder(
			"sqale_hotspots_index_efficiency", "Efficiency (hotspots)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Efficiency Remediation Cost for hotspots").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> CHANGEABILITY_HOTSPOTS_INDEX = new Metric.Builder(
			"sqale_hotspots_index_changeability", "Changeability (hotspots)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Changeability Remediation Cost for hotspots").setDirection(
			-1).setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> RELIABILITY_HOTSPOTS_INDEX = new Metric.Builder(
			"sqale_hotspots_index_reliability", "Reliability (hotspots)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Reliability Remediation Cost for hotspots").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> TESTABILITY_HOTSPOTS_INDEX = new Metric.Builder(
			"sqale_hotspots_index_testability", "Testability (hotspots)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Testability Remediation Cost for hotspots").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	/**
	 * Overall debt in work duration for the plain source. The issues and hotspots totals below use
	 * the same name with a suffix and the same type, so these three match the three
	 * per-characteristic groups one to one.
	 */
	public static final Metric<Serializable> SQALE_INDEX_DEBT = new Metric.Builder(
			"sqale_index_debt", "SQALE Technical Debt",
			Metric.ValueType.WORK_DUR).setDescription("SQALE Global Index")
			.setDirection(-1).setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_ISSUES_INDEX_DEBT = new Metric.Builder(
			"sqale_issues_index_debt", "SQALE Technical Debt (issues)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Global Index on issues").setDirection(-1).setQualitative(
			false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_HOTSPOTS_INDEX_DEBT = new Metric.Builder(
			"sqale_hotspots_index_debt", "SQALE Technical Debt (hotspots)",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Global Index on hotspots").setDirection(-1).setQualitative(
			false).setDomain(DOMAIN).create();

	/**
	 * SQALE_INDEX_RATIO is the only PERCENT metric in this class. Its direction is also -1, so a
	 * smaller share of debt reads as better. Its value comes from outside this class; nothing here
	 * ties it to the debt or development cost constants.
	 */
	public static final Metric<Serializable> SQALE_INDEX_RATIO = new Metric.Builder(
			"sqale_index_ratio", "SQALE Technical Debt Ratio",
			Metric.ValueType.PERCENT).setDescription("SQALE Ratio")
			.setDirection(-1).setQualitative(false).setDomain(DOMAIN).create();

	/**
	 * Development cost shares the WORK_DUR type with the debt totals, so both are stored in the
	 * same duration unit. This constant also has direction -1, which means a higher cost is shown
	 * as a worsening like every other metric here.
	 */
	public static final Metric<Serializable> SQALE_INDEX_DEVELOPMENT_COST = new Metric.Builder(
			"sqale_index_development_cost", "SQALE Development Cost",
			Metric.ValueType.WORK_DUR).setDescription("SQALE Development Cost")
			.setDirection(-1).setQualitative(false).setDomain(DOMAIN).create();

	/**
	 * Five severity constants, blocker to info, hold the plain-source cost split by issue
	 * severity. The same five are repeated for issues and for hotspots below, giving fifteen
	 * severity metrics in total. Each suffix appears in three keys, for example sqale_index_major,
	 * sqale_issues_index_major and sqale_hotspots_index_major.
	 */
	public static final Metric<Serializable> SQALE_INDEX_BLOCKER = new Metric.Builder(
			"sqale_index_blocker", "SQALE Blocker Index",
			Metric.ValueType.WORK_DUR).setDescription("SQALE Index for blocker")
			.setDirection(-1).setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_INDEX_CRITICAL = new Metric.Builder(
			"sqale_index_critical", "SQALE Critical Index",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Index for critical").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_INDEX_MAJOR = new Metric.Builder(
			"sqale_index_major", "SQALE Major Index",
			Metric.ValueType.WORK_DUR).setDescription("SQALE Index for major")
			.setDirection(-1).setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_INDEX_MINOR = new Metric.Builder(
			"sqale_index_minor", "SQALE Minor Index",
			Metric.ValueType.WORK_DUR).setDescription("SQALE Index for minor")
			.setDirection(-1).setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_INDEX_INFO = new Metric.Builder(
			"sqale_index_info", "SQALE Info Index", Metric.ValueType.WORK_DUR)
			.setDescription("SQALE Index for info").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	/**
	 * The issues-source severity split: the same five levels and settings as the plain severity
	 * constants, under the sqale_issues_index_ key prefix.
	 */
	public static final Metric<Serializable> SQALE_ISSUES_INDEX_BLOCKER = new Metric.Builder(
			"sqale_issues_index_blocker", "SQALE Blocker Index Issues",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Index for blocker issues").setDirection(-1).setQualitative(
			false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_ISSUES_INDEX_CRITICAL = new Metric.Builder(
			"sqale_issues_index_critical", "SQALE Critical Index Issues",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Index for critical issues").setDirection(-1).setQualitative(
			false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_ISSUES_INDEX_MAJOR = new Metric.Builder(
			"sqale_issues_index_major", "SQALE Major Index Issues",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Index for major issues").setDirection(-1).setQualitative(
			false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_ISSUES_INDEX_MINOR = new Metric.Builder(
			"sqale_issues_index_minor", "SQALE Minor Index Issues",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Index for minor issues").setDirection(-1).setQualitative(
			false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_ISSUES_INDEX_INFO = new Metric.Builder(
			"sqale_issues_index_info", "SQALE Info Index Issues",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Index for info issues").setDirection(-1).setQualitative(
			false).setDomain(DOMAIN).create();

	/**
	 * The hotspots-source severity split, closing the set of fifteen; its display names end in
	 * "hotspots" in lower case, unlike the "Issues" suffix above.
	 */
	public static final Metric<Serializable> SQALE_HOTSPOTS_INDEX_BLOCKER = new Metric.Builder(
			"sqale_hotspots_index_blocker", "SQALE Blocker Index hotspots",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Index for blocker hotspots").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_HOTSPOTS_INDEX_CRITICAL = new Metric.Builder(
			"sqale_hotspots_index_critical", "SQALE Critical Index hotspots",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Index for critical hotspots").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_HOTSPOTS_INDEX_MAJOR = new Metric.Builder(
			"sqale_hotspots_index_major", "SQALE Major Index hotspots",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Index for major hotspots").setDirection(-1).setQualitative(
			false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_HOTSPOTS_INDEX_MINOR = new Metric.Builder(
			"sqale_hotspots_index_minor", "SQALE Minor Index hotspots",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Index for minor hotspots").setDirection(-1).setQualitative(
			false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_HOTSPOTS_INDEX_INFO = new Metric.Builder(
			"sqale_hotspots_index_info", "SQALE Info Index hotspots",
			Metric.ValueType.WORK_DUR).setDescription(
			"SQALE Index for info hotspots").setDirection(-1).setQualitative(
			false).setDomain(DOMAIN).create();

	/**
	 * SQALE_INDEX_RATING is the only RATING metric in this class. It is still marked
	 * non-qualitative with direction -1; the letter value itself must be computed elsewhere.
	 */
	public static final Metric<Serializable> SQALE_INDEX_RATING = new Metric.Builder(
			"sqale_index_rating", "SQALE Index Rating", Metric.ValueType.RATING)
			.setDescription("SQALE Index Rating").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	/**
	 * Five INT constants, A to E, one per rating letter; going by their descriptions they count
	 * files per rating. Each one is a separate metric rather than a single distribution-typed
	 * value, so all five need their own entry in both lists below.
	 */
	public static final Metric<Serializable> SQALE_INDEX_A_DISTRIBUTION = new Metric.Builder(
			"sqale_index_a_distribution", "SQALE Distribution Rating A",
			Metric.ValueType.INT).setDescription(
			"SQALE Files Distribution Rating A").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_INDEX_B_DISTRIBUTION = new Metric.Builder(
			"sqale_index_b_distribution", "SQALE Distribution Rating B",
			Metric.ValueType.INT).setDescription(
			"SQALE Files Distribution Rating B").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_INDEX_C_DISTRIBUTION = new Metric.Builder(
			"sqale_index_c_distribution", "SQALE Distribution Rating C",
			Metric.ValueType.INT).setDescription(
			"SQALE Files Distribution Rating C").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_INDEX_D_DISTRIBUTION = new Metric.Builder(
			"sqale_index_d_distribution", "SQALE Distribution Rating D",
			Metric.ValueType.INT).setDescription(
			"SQALE Files Distribution Rating D").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	public static final Metric<Serializable> SQALE_INDEX_E_DISTRIBUTION = new Metric.Builder(
			"sqale_index_e_distribution", "SQALE Distribution Rating E",
			Metric.ValueType.INT).setDescription(
			"SQALE Files Distribution Rating E").setDirection(-1)
			.setQualitative(false).setDomain(DOMAIN).create();

	/**
	 * SQALE_BUSINESS_IMPACT is a plain INT with direction -1, so a larger number reads as worse.
	 * It is the last constant and the last entry in both lists.
	 */
	public static final Metric<Serializable> SQALE_BUSINESS_IMPACT = new Metric.Builder(
			"sqale_business_impact", "SQALE Business Impact",
			Metric.ValueType.INT).setDescription("SQALE Business Impact")
			.setDirection(-1).setQualitative(false).setDomain(DOMAIN).create();

	/**
	 * The platform calls this instance method through the Metrics interface; it is final and just
	 * hands over the static list, so code without an instance can call getMetricsStatic and get
	 * the same fifty-four metrics.
	 */
	public final List<Metric> getMetrics() {
		// Delegating keeps a single list of metrics: registration through getMetrics and direct
		// static callers cannot drift apart.
		return getMetricsStatic();
	}

	/**
	 * Builds the registration list. Static fields are set during class initialization, before any
	 * static method can run, so every element is non-null when this array is read.
	 */
	public static List<Metric> getMetricsStatic() {
		// Arrays.asList over a new array gives a fixed-size list: add or remove throws
		// UnsupportedOperationException, while set only changes this call's copy. The order is
		// per-characteristic plain, issues and hotspots, then ratio, the three debts, development
		// cost, severities, distributions, rating and business impact; getMetricKeys repeats this
		// exact order, so index i in both lists names the same metric.
		return Arrays.asList(new Metric[] { REUSABILITY_INDEX,
				PORTABILITY_INDEX, MAINTAINABILITY_INDEX, SECURITY_INDEX,
				USABILITY_INDEX, EFFICIENCY_INDEX, CHANGEABILITY_INDEX,
				RELIABILITY_INDEX, TESTABILITY_INDEX, REUSABILITY_ISSUES_INDEX,
				PORTABILITY_ISSUES_INDEX, MAINTAINABILITY_ISSUES_INDEX,
				SECURITY_ISSUES_INDEX, USABILITY_ISSUES_INDEX,
				EFFICIENCY_ISSUES_INDEX, CHANGEABILITY_ISSUES_INDEX,
				RELIABILITY_ISSUES_INDEX, TESTABILITY_ISSUES_INDEX,
				REUSABILITY_HOTSPOTS_INDEX, PORTABILITY_HOTSPOTS_INDEX,
				MAINTAINABILITY_HOTSPOTS_INDEX, SECURITY_HOTSPOTS_INDEX,
				USABILITY_HOTSPOTS_INDEX, EFFICIENCY_HOTSPOTS_INDEX,
				CHANGEABILITY_HOTSPOTS_INDEX, RELIABILITY_HOTSPOTS_INDEX,
				TESTABILITY_HOTSPOTS_INDEX, SQALE_INDEX_RATIO,
				SQALE_INDEX_DEBT, SQALE_ISSUES_INDEX_DEBT,
				SQALE_HOTSPOTS_INDEX_DEBT, SQALE_INDEX_DEVELOPMENT_COST,
				SQALE_INDEX_BLOCKER, SQALE_INDEX_CRITICAL, SQALE_INDEX_MAJOR,
				SQALE_INDEX_MINOR, SQALE_INDEX_INFO, SQALE_ISSUES_INDEX_BLOCKER,
				SQALE_ISSUES_INDEX_CRITICAL, SQALE_ISSUES_INDEX_MAJOR,
				SQALE_ISSUES_INDEX_MINOR, SQALE_ISSUES_INDEX_INFO,
				SQALE_HOTSPOTS_INDEX_BLOCKER, SQALE_HOTSPOTS_INDEX_CRITICAL,
				SQALE_HOTSPOTS_INDEX_MAJOR, SQALE_HOTSPOTS_INDEX_MINOR,
				SQALE_HOTSPOTS_INDEX_INFO, SQALE_INDEX_A_DISTRIBUTION,
				SQALE_INDEX_B_DISTRIBUTION, SQALE_INDEX_C_DISTRIBUTION,
				SQALE_INDEX_D_DISTRIBUTION, SQALE_INDEX_E_DISTRIBUTION,
				SQALE_INDEX_RATING, SQALE_BUSINESS_IMPACT });
	}

	/**
	 * Returns the fifty-four key strings in the same order as getMetricsStatic. Because each key
	 * is read from its Metric constant through getKey, a key changed in a builder call shows up
	 * here automatically, but a constant added above appears only if also listed in this array.
	 */
	public static List<String> getMetricKeys() {
		// Each getKey call reads the key the builder received, for example
		// SQALE_INDEX_RATIO.getKey() gives "sqale_index_ratio". The list is fixed-size like the
		// metrics list, and a new array is built on every call, so callers may keep or edit their
		// copy without affecting later calls.
		return Arrays.asList(new String[] { REUSABILITY_INDEX.getKey(),
				PORTABILITY_INDEX.getKey(), MAINTAINABILITY_INDEX.getKey(),
				SECURITY_INDEX.getKey(), USABILITY_INDEX.getKey(),
				EFFICIENCY_INDEX.getKey(), CHANGEABILITY_INDEX.getKey(),
				RELIABILITY_INDEX.getKey(), TESTABILITY_INDEX.getKey(),
				REUSABILITY_ISSUES_INDEX.getKey(),
				PORTABILITY_ISSUES_INDEX.getKey(),
				MAINTAINABILITY_ISSUES_INDEX.getKey(),
				SECURITY_ISSUES_INDEX.getKey(),
				USABILITY_ISSUES_INDEX.getKey(),
				EFFICIENCY_ISSUES_INDEX.getKey(),
				CHANGEABILITY_ISSUES_INDEX.getKey(),
				RELIABILITY_ISSUES_INDEX.getKey(),
				TESTABILITY_ISSUES_INDEX.getKey(),
				REUSABILITY_HOTSPOTS_INDEX.getKey(),
				PORTABILITY_HOTSPOTS_INDEX.getKey(),
				MAINTAINABILITY_HOTSPOTS_INDEX.getKey(),
				SECURITY_HOTSPOTS_INDEX.getKey(),
				USABILITY_HOTSPOTS_INDEX.getKey(),
				EFFICIENCY_HOTSPOTS_INDEX.getKey(),
				CHANGEABILITY_HOTSPOTS_INDEX.getKey(),
				RELIABILITY_HOTSPOTS_INDEX.getKey(),
				TESTABILITY_HOTSPOTS_INDEX.getKey(),
				SQALE_INDEX_RATIO.getKey(), SQALE_INDEX_DEBT.getKey(),
				SQALE_ISSUES_INDEX_DEBT.getKey(),
				SQALE_HOTSPOTS_INDEX_DEBT.getKey(),
				SQALE_INDEX_DEVELOPMENT_COST.getKey(),
				SQALE_INDEX_BLOCKER.getKey(), SQALE_INDEX_CRITICAL.getKey(),
				SQALE_INDEX_MAJOR.getKey(), SQALE_INDEX_MINOR.getKey(),
				SQALE_INDEX_INFO.getKey(), SQALE_ISSUES_INDEX_BLOCKER.getKey(),
				SQALE_ISSUES_INDEX_CRITICAL.getKey(),
				SQALE_ISSUES_INDEX_MAJOR.getKey(),
				SQALE_ISSUES_INDEX_MINOR.getKey(),
				SQALE_ISSUES_INDEX_INFO.getKey(),
				SQALE_HOTSPOTS_INDEX_BLOCKER.getKey(),
				SQALE_HOTSPOTS_INDEX_CRITICAL.getKey(),
				SQALE_HOTSPOTS_INDEX_MAJOR.getKey(),
				SQALE_HOTSPOTS_INDEX_MINOR.getKey(),
				SQALE_HOTSPOTS_INDEX_INFO.getKey(),
				SQALE_INDEX_A_DISTRIBUTION.getKey(),
				SQALE_INDEX_B_DISTRIBUTION.getKey(),
				SQALE_INDEX_C_DISTRIBUTION.getKey(),
				SQALE_INDEX_D_DISTRIBUTION.getKey(),
				SQALE_INDEX_E_DISTRIBUTION.getKey(),
				SQALE_INDEX_RATING.getKey(), SQALE_BUSINESS_IMPACT.getKey() });
	}
}
