package com.zalrolin.sonar.plugins.security.util;

/**
 * A work duration in minutes, written as days, hours and minutes (e.g. "2d 3h").
 */
public class Duration {

    private final org.sonar.api.utils.Duration duration;

    private Duration(long minutes) {
        this.duration = org.sonar.api.utils.Duration.create(minutes);
    }

    public static Duration create(long minutes) {
        return new Duration(minutes);
    }

    public String encode(int hoursInDay) {
        return duration.encode(hoursInDay);
    }
}
