package es.lornelio.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A work duration (technical debt) in minutes, written as SonarQube writes it: "1d 2h 30min".
 */
public final class WorkDuration {

	private static final int DEFAULT_HOURS_IN_DAY = 8;
	private static final Pattern PATTERN = Pattern.compile("\\s*(?:(\\d+)\\s*d)?\\s*(?:(\\d+)\\s*h)?\\s*(?:(\\d+)\\s*min)?\\s*");

	private final long minutes;
	private final int hoursInDay;

	private WorkDuration(final long minutes, final int hoursInDay) {
		this.minutes = minutes;
		this.hoursInDay = hoursInDay;
	}

	public static WorkDuration create(final long minutes) {
		return new WorkDuration(minutes, DEFAULT_HOURS_IN_DAY);
	}

	/**
	 * Reads a text such as "1d 2h 30min", a day being hoursInDay hours.
	 */
	public static WorkDuration decode(final String text, final int hoursInDay) {
		Matcher matcher = PATTERN.matcher(text);
		if (text.trim().isEmpty() || !matcher.matches()) {
			throw new IllegalArgumentException("Work duration is not valid: " + text);
		}
		long result = part(matcher.group(1)) * hoursInDay * 60 + part(matcher.group(2)) * 60 + part(matcher.group(3));
		return new WorkDuration(result, hoursInDay);
	}

	private static long part(final String group) {
		return group == null ? 0 : Long.parseLong(group);
	}

	public WorkDuration add(final WorkDuration other) {
		return new WorkDuration(minutes + other.minutes, hoursInDay);
	}

	public long toMinutes() {
		return minutes;
	}

	public String encode() {
		return encode(hoursInDay);
	}

	/**
	 * The duration as text, a day being hoursInDay hours; "0min" when it is zero.
	 */
	public String encode(final int hoursInDay) {
		long minutesInDay = (long) hoursInDay * 60;
		long days = minutes / minutesInDay;
		long hours = (minutes % minutesInDay) / 60;
		long mins = minutes % 60;
		StringBuilder text = new StringBuilder();
		if (days > 0) {
			text.append(days).append('d');
		}
		if (hours > 0) {
			text.append(text.length() > 0 ? " " : "").append(hours).append('h');
		}
		if (mins > 0 || text.length() == 0) {
			text.append(text.length() > 0 ? " " : "").append(mins).append("min");
		}
		return text.toString();
	}
}
