/*
 * Static formatting helpers for the report: locale-aware number, percent and date formats,
 * conversions between rating strings or values and the letters A to E, size classes from line
 * counts, work-duration decoding with an 8-hour day, and small logging and date-list helpers. Each
 * formatter getter returns a new instance, so a caller can change settings such as fraction digits
 * without affecting others.
 */
package com.zalrolin.sonar.plugins.sqale.utils;

import es.lornelio.utils.WorkDuration;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FormatUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FormatUtils.class);

    /**
     * Work hours per day, used both for decoding durations and by ChartUtils when turning minutes
     * into days.
     */
    public static final int HOURS_IN_DAY = 8;

    private FormatUtils() {
    }

    /**
     * Uses the JVM default locale and at most one fraction digit, so 2.36 prints as 2.4 in an
     * English locale.
     */
    public static NumberFormat getNumber() {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat;
    }

    public static NumberFormat getNumber(Locale locale) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat;
    }

    /**
     * Percent formats multiply by 100, so 0.1234 prints as 12.3% in an English locale.
     */
    public static NumberFormat getPercentage() {
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat;
    }

    public static NumberFormat getPercentage(Locale locale) {
        NumberFormat numberFormat = NumberFormat.getPercentInstance(locale);
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat;
    }

    public static DateFormat getDate() {
        return DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    public static DateFormat getDate(Locale locale) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    }

    /**
     * Only exact strings match: "1.0" to "4.0" give A to D, and anything else, including "1",
     * "5.0" or null, gives E.
     */
    public static String toRating(String x) {
        if ("1.0".equals(x)) {
            return "A";
        } else if ("2.0".equals(x)) {
            return "B";
        } else if ("3.0".equals(x)) {
            return "C";
        } else if ("4.0".equals(x)) {
            return "D";
        } else {
            return "E";
        }
    }

    /**
     * Reverses toRating for A to D; any other input, including lower case letters and null, maps
     * to 5.0.
     */
    public static double ratingToDouble(String rating) {
        if ("A".equals(rating)) {
            return 1.0;
        } else if ("B".equals(rating)) {
            return 2.0;
        } else if ("C".equals(rating)) {
            return 3.0;
        } else if ("D".equals(rating)) {
            return 4.0;
        } else {
            return 5.0;
        }
    }

    public static String doubleToRating(double rating) {
        // Math.round rounds halves up, so 2.4 gives B and 2.5 gives C, while values under 0.5 or
        // from 4.5 up give E.
        double roundedRating = Math.round(rating);
        if (roundedRating == 1.0) {
            return "A";
        } else if (roundedRating == 2.0) {
            return "B";
        } else if (roundedRating == 3.0) {
            return "C";
        } else if (roundedRating == 4.0) {
            return "D";
        } else {
            return "E";
        }
    }

    public static String toSizeRating(String ncloc) {

        // Accepts only whole numbers; a decimal string such as "1500.0", or null, throws
        // NumberFormatException. The bands are under 1000 XS, under 10000 S, under 100000 M, under
        // 500000 L and otherwise XL, so 1000 gives S.
        Long lines = Long.parseLong(ncloc);

        if (lines < 1000) {
            return "XS";
        } else if (lines >= 1000 && lines < 10000) {
            return "S";
        } else if (lines >= 10000 && lines < 100000) {
            return "M";
        } else if (lines >= 100000 && lines < 500000) {
            return "L";
        } else {
            return "XL";
        }
    }

    public static String toSizeRating(Double ncloc) {


        // Uses the same bands as the String version; a null argument throws on unboxing, and NaN
        // fails every comparison and lands in XL.
        if (ncloc < 1000) {
            return "XS";
        } else if (ncloc >= 1000 && ncloc < 10000) {
            return "S";
        } else if (ncloc >= 10000 && ncloc < 100000) {
            return "M";
        } else if (ncloc >= 100000 && ncloc < 500000) {
            return "L";
        } else {
            return "XL";
        }
    }

    /**
     * Decodes the given duration value, using HOURS_IN_DAY hours per day.
     * A plain "0" is treated as "0min".
     *
     * @param value the value
     * @return a WorkDuration object built by decoding the passed value
     */
    public static WorkDuration getDuration(String value) {
        if ("0".equals(value)) {
            value = "0min";
        }
        return WorkDuration.decode(value, FormatUtils.HOURS_IN_DAY);
    }


    /**
     * Logs at debug level only, one line per entry.
     */
    public static void printMeasuresMap(Map<String, String> measures) {
        for (Map.Entry<String, String> entry : measures.entrySet())
            LOGGER.debug("Measure key {} ... Value {}", entry.getKey(), entry.getValue());
    }


    /**
     * Dates are formatted with the default locale and time zone, and the output list keeps the
     * input order.
     */
    @NotNull
    public static List<String> getFormattedStringFromDates(List<Date> dates, String dateFormat) {
        // the formatter is created once, outside of the loop
        DateFormat df = new SimpleDateFormat(dateFormat);
        List<String> stringDates = new ArrayList<>();
        for (Date date : dates) {
            stringDates.add(df.format(date));
        }
        return stringDates;
    }

}
