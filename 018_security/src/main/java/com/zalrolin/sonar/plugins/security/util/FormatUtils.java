/*
 * Builds number, percentage and date formatters and maps rating strings and sizes to letter
 * grades. Each formatter method returns a new instance on every call, so callers never share
 * formatter state. Methods without a Locale use the JVM default locale, and the other overloads
 * use the locale they are given.
 */
package com.zalrolin.sonar.plugins.security.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 
 * Formatting helpers for numbers, percentages, dates and ratings
 *
 */
public final class FormatUtils {

    /**
     * Private so that the class, which has only static members, cannot be instantiated.
     */
    private FormatUtils() {
    }

    /**
     * Caps output at one fraction digit, so 2.46 formats as "2.5" and 3.0 as "3".
     */
    public static NumberFormat getNumber() {
        final NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(1);
        return formatter;
    }

    public static NumberFormat getNumber(final Locale locale) {
        final NumberFormat formatter = NumberFormat.getNumberInstance(locale);
        formatter.setMaximumFractionDigits(1);
        return formatter;
    }

    /**
     * A percent formatter multiplies by 100 before formatting, so 0.1234 becomes "12.3%" in an
     * English locale.
     */
    public static NumberFormat getPercentage() {
        final NumberFormat formatter = NumberFormat.getPercentInstance();
        formatter.setMaximumFractionDigits(1);
        return formatter;
    }

    public static NumberFormat getPercentage(final Locale locale) {
        final NumberFormat formatter = NumberFormat.getPercentInstance(locale);
        formatter.setMaximumFractionDigits(1);
        return formatter;
    }

    public static DateFormat getDate() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    public static DateFormat getDate(final Locale locale) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    }

    /**
     * Only exact text matches, so "1" or null falls through to "E", as does any unknown value.
     */
    public static String toRating(final String rating) {
        if ("1.0".equals(rating)) {
            return "A";
        } else if ("2.0".equals(rating)) {
            return "B";
        } else if ("3.0".equals(rating)) {
            return "C";
        } else if ("4.0".equals(rating)) {
            return "D";
        } else {
            return "E";
        }
    }

    /**
     * Reverses toRating, and any other input, null included, gives 5.
     */
    public static double ratingToDouble(final String rating) {
        if ("A".equals(rating)) {
            return 1;
        } else if ("B".equals(rating)) {
            return 2;
        } else if ("C".equals(rating)) {
            return 3;
        } else if ("D".equals(rating)) {
            return 4;
        } else {
            //else rating E
            return 5;
        }
    }

    /**
     * Parses the whole string as a long, so "25000" gives "M", while null or "2.5e4" throws
     * NumberFormatException.
     */
    public static String toSizeRating(final String size) {
        final Long sizeValue = Long.parseLong(size);
        if (sizeValue < 1000) {
            return "XS";
        } else if (sizeValue >= 1000 && sizeValue < 10000) {
            return "S";
        } else if (sizeValue >= 10000 && sizeValue < 100000) {
            return "M";
        } else if (sizeValue >= 100000 && sizeValue < 500000) {
            return "L";
        } else {
            return "XL";
        }
    }

    /**
     * Uses the same bounds as the String overload, so 999.9 is "XS", and a null argument throws
     * NullPointerException when it is unboxed.
     */
    public static String toSizeRating(final Double size) {
        if (size < 1000) {
            return "XS";
        } else if (size >= 1000 && size < 10000) {
            return "S";
        } else if (size >= 10000 && size < 100000) {
            return "M";
        } else if (size >= 100000 && size < 500000) {
            return "L";
        } else {
            return "XL";
        }
    }

}
