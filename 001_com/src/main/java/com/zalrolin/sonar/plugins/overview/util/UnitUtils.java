package com.zalrolin.sonar.plugins.overview.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Useful methods to change numeric values using units
 * kMGTPE
 */
public class UnitUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(UnitUtils.class);

    private static final String DOT_CHARACTER = ".";
    private static final String COMMA_CHARACTER = ",";
    private static final char DOT_CHAR = '.';
    /**
     * The non-breaking space is the grouping separator in some locales, such as French.
     */
    private static final char NBSP_CHAR = 0x00A0;
    public static final char COMMA_CHAR = ',';
    private Locale userLocale;

    /**
     * Constructor
     * 
     * @param locale {@link Locale} User locale
     */
    public UnitUtils(final Locale locale) {
        // The locale is cloned so this instance may replace it with English without touching the
        // caller's object.
        this.userLocale = (Locale) locale.clone();
    }

    /**
     * Calculates the number saving a measurement unit
     * like 2400 -> 2.4 k
     * @param numberString String with the number as a String
     * @return String with a human readable number
     */
    public String numberWithUnit(final String numberString) {
        // We need to keep initial numberString to get any error from
        // the format
        String numberWithoutSymbols = numberString;

        try {
            // The English fallback is stored in the field, so it stays in effect for later calls
            // on this instance.
            if (!isLocaleSupported(userLocale)) {
                LOGGER.warn("NumberWithUnit: User locale ({}) not supported, we use english locale...", userLocale);
                userLocale = new Locale("en");
            }

            // Normalize value getting rid of unnecesary symbols (thousands separators, decimals and
            // non-breaking spaces); values that are not numbers, like '-', end in the catch block
            numberWithoutSymbols = getNumberWithoutSymbols(numberString);

            // Defensive programming, if number is null return a "-"
            if (numberWithoutSymbols == null) {
                return "-";
            }

            // Convert to long to manage more digits
            long number = Long.parseLong(numberWithoutSymbols);

            // Only values of -1000 or below are made positive. Other negative values reach the next
            // check unchanged and are returned as plain digits.
            if (number <= -1000) {
                number *= -1;
            }
            if (number < 1000) {
                return "" + number;
            }

            // exp counts thousands: 2400 gives log(2400)/log(1000) = 1.13, so exp 1. "kMGTPE"
            // covers exp 1 to 6, which spans the whole long range.
            int exp = (int) (Math.log(number) / Math.log(1000));
            if (number / Math.pow(1000, exp) >= 999.95) {
                exp++;
            }
            // Example: 2400 / 1000 = 2.4 gives "2.4 k", or "2,4 k" in a comma-decimal locale.
            String answer = String.format(userLocale, "%.1f %c", number / Math.pow(1000, exp), "kMGTPE".charAt(exp - 1));

            // Check if the initial number was a negative number and put the minus symbol in front of it
            if (Long.parseLong(numberWithoutSymbols) <= -1000) {
                answer = "-" + answer;
            }

            return answer;

        } catch (NumberFormatException e) {
            // Catch potential errors due to the numbers given
            LOGGER.error("Error calculating number unit from ({}), reason -> {}", numberWithoutSymbols, e.getMessage());
            LOGGER.debug("Error calculating number unit from ({})", numberWithoutSymbols, e);
            return numberString;
        }
    }

    /**
     * Checks if the locale is supported, means that the current locale is available in the Java JDK implementation
     * @param userLocale {@link Locale} we are using
     * @return          Boolean with the response if we have the proper locale in the Java implementation
     */
    private boolean isLocaleSupported(final Locale userLocale) {
        // If locale is null, it doesn't exists
        if (userLocale == null) {
            return false;
        }
        // Get the fully available locales in the JRE
        List<Locale> listOfLocales = Arrays.stream(NumberFormat.getAvailableLocales()).collect(Collectors.toList());

        // The match is exact against the JRE list, so a locale with an unlisted variant counts as
        // unsupported.
        return listOfLocales.contains(userLocale);
    }

    /**
     * Removes thousands separators, non-breaking spaces and the decimal part from the number
     * 
     * @param string String to format
     * @return String formatted without those characters, so we can transform it into a number
     */
    public String getNumberWithoutSymbols(final String string) {
        if (!isLocaleSupported(userLocale)) {
            LOGGER.warn("GetNumberWithoutSymbols: User locale ({}) not supported, we use english locale...", userLocale);
            userLocale = new Locale("en");
        }

        String localizedString = string;
        // Null values are returned as they are
        if (localizedString == null) {
            return null;
        }

        // Strings without a dot, comma or non-breaking space are returned untouched, apart from
        // the locale fallback.
        if (localizedString.contains(DOT_CHARACTER) || localizedString.contains(COMMA_CHARACTER)
                || localizedString.contains(String.valueOf(NBSP_CHAR))) {
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(userLocale);
            // Get rid of non breaking space from the number before parsing
            localizedString = localizedString.replace(String.valueOf(NBSP_CHAR), "");

            // The decimal separator is taken from the locale. Example: in German, "1.234,5"
            // becomes "1234".
            if (format.getDecimalFormatSymbols().getDecimalSeparator() == COMMA_CHAR) {
                // Get rid of dots because we have the comma as the decimal separator
                localizedString = localizedString.replace(DOT_CHARACTER, "").replace(String.valueOf(NBSP_CHAR), "");
                // Drop the decimal part after the comma
                if (localizedString.contains(COMMA_CHARACTER)) {
                    localizedString = localizedString.substring(0, localizedString.indexOf(COMMA_CHARACTER));
                    localizedString = localizedString.replace(COMMA_CHARACTER, "");
                }
            } else if (format.getDecimalFormatSymbols().getDecimalSeparator() == DOT_CHAR) {
                // Dot is the decimal separator
                // Get rid of commas which are separators
                localizedString = localizedString.replace(COMMA_CHARACTER, "");

                // In case that we get a long number, marked like 390,099.88888
                // We need to drop the decimal part
                if (localizedString.contains(DOT_CHARACTER)) {
                    // Example: in English, "390,099.888" becomes "390099", because the fraction is
                    // truncated, not rounded.
                    localizedString = localizedString.substring(0, localizedString.indexOf(DOT_CHARACTER));
                    localizedString = localizedString.replace(DOT_CHARACTER, "");
                }
            }
        }
        return localizedString;
    }
}
