package es.lornelio.utils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Number, percentage, date and rating formats shared by the managers and their callers.
 */
public final class FormatUtils {

	private static final String NO_VALUE = "-";

	private FormatUtils() {
	}

	public static NumberFormat getNumber() {
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(1);
		return numberFormat;
	}

	public static NumberFormat getNumber(final Locale locale) {
		NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
		numberFormat.setMaximumFractionDigits(1);
		return numberFormat;
	}

	public static NumberFormat getPercentage(final Locale locale) {
		NumberFormat numberFormat = NumberFormat.getPercentInstance(locale);
		numberFormat.setMaximumFractionDigits(1);
		return numberFormat;
	}

	public static DateFormat getDate(final Locale locale) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
	}

	/**
	 * A rating value as the server gives it ("1.0" to "5.0") to its letter.
	 */
	public static String toRating(final String value) {
		if ("1.0".equals(value)) {
			return "A";
		} else if ("2.0".equals(value)) {
			return "B";
		} else if ("3.0".equals(value)) {
			return "C";
		} else if ("4.0".equals(value)) {
			return "D";
		} else {
			return "E";
		}
	}

	/**
	 * A rating index (1 to 5) to its letter.
	 */
	public static String toRating(final Long value) {
		return toRating(value + ".0");
	}

	/**
	 * The percentage of projects passing their quality gate to a letter.
	 */
	public static String toHealthRating(final Long percentage) {
		if (percentage >= 80) {
			return "A";
		} else if (percentage >= 60) {
			return "B";
		} else if (percentage >= 40) {
			return "C";
		} else if (percentage >= 20) {
			return "D";
		} else {
			return "E";
		}
	}

	/**
	 * Lines of code to a size letter: XS below 1 000, S below 10 000, M below 100 000, L below
	 * 500 000, else XL.
	 */
	public static String toSizeRating(final double ncloc) {
		if (ncloc < 1000) {
			return "XS";
		} else if (ncloc < 10000) {
			return "S";
		} else if (ncloc < 100000) {
			return "M";
		} else if (ncloc < 500000) {
			return "L";
		} else {
			return "XL";
		}
	}

	/**
	 * Coverage percentage to a letter: A from 80 %, B from 70 %, C from 50 %, D from 30 %, else E.
	 */
	public static String toCoverageRating(final double coverage) {
		if (coverage >= 80) {
			return "A";
		} else if (coverage >= 70) {
			return "B";
		} else if (coverage >= 50) {
			return "C";
		} else if (coverage >= 30) {
			return "D";
		} else {
			return "E";
		}
	}

	/**
	 * Duplicated lines percentage to a letter: A below 3 %, B below 5 %, C below 10 %, D below
	 * 20 %, else E.
	 */
	public static String toDuplicationsRating(final double duplications) {
		if (duplications < 3) {
			return "A";
		} else if (duplications < 5) {
			return "B";
		} else if (duplications < 10) {
			return "C";
		} else if (duplications < 20) {
			return "D";
		} else {
			return "E";
		}
	}

	/**
	 * Formats raw project measures (project key to metric key to raw value) for display: counts as
	 * locale numbers, ratings as letters, and the derived sizeRating, coverage, duplications and
	 * duplicationsRating. A missing measure is shown as "-".
	 */
	public static Map<String, Map<String, String>> formatProjectMeasuresMap(
			final Map<String, Map<String, String>> projectMeasures, final Locale locale) {
		Map<String, Map<String, String>> result = new HashMap<>();
		NumberFormat number = getNumber(locale);
		projectMeasures.forEach((project, measures) -> {
			Map<String, String> formatted = new HashMap<>();
			measures.forEach((metric, value) -> {
				if (metric.endsWith("_rating")) {
					formatted.put(metric, toRating(value));
				} else if ("alert_status".equals(metric)) {
					formatted.put(metric, value);
				} else {
					formatted.put(metric, number.format(Double.parseDouble(value)));
				}
			});
			for (String count : new String[] { "ncloc", "bugs", "vulnerabilities", "security_hotspots", "code_smells" }) {
				formatted.putIfAbsent(count, NO_VALUE);
			}
			formatted.put("sizeRating", measures.containsKey("ncloc")
					? toSizeRating(Double.parseDouble(measures.get("ncloc"))) : NO_VALUE);
			double toCover = value(measures, "lines_to_cover") + value(measures, "conditions_to_cover");
			if (toCover > 0) {
				double uncovered = value(measures, "uncovered_lines") + value(measures, "uncovered_conditions");
				formatted.put("coverage", number.format((toCover - uncovered) * 100 / toCover) + "%");
			} else {
				formatted.put("coverage", NO_VALUE);
			}
			double lines = value(measures, "lines");
			if (lines > 0) {
				double duplications = value(measures, "duplicated_lines") * 100 / lines;
				formatted.put("duplications", number.format(duplications) + "%");
				formatted.put("duplicationsRating", toDuplicationsRating(duplications));
			} else {
				formatted.put("duplications", NO_VALUE);
				formatted.put("duplicationsRating", "A");
			}
			result.put(project, formatted);
		});
		return result;
	}

	private static double value(final Map<String, String> measures, final String metric) {
		String value = measures.get(metric);
		return value == null ? 0 : Double.parseDouble(value);
	}
}
