/*
 * Turns the license checker's remaining days into an expiry date: today plus that many days, shown
 * as the localized month name, then the day, then the year, separated by ", ".
 */
package com.zalrolin.sonar.plugins.sqale.utils;

import com.zalrolin.sonar.plugins.sqale.QualityModelPlugin;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class LicenseUtils {

    private LicenseUtils() {

    }

    public static String getLicenseExpirationDate(Locale locale) {

        Calendar calendar = new GregorianCalendar();
        // The cast to int drops any fractional part of the remaining days before they are added.
        calendar.add(Calendar.DATE, (int)QualityModelPlugin.getLicenseChecker().getUseRemainingDays());
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, locale) + ", " +
                calendar.get(Calendar.DAY_OF_MONTH) + ", " + calendar.get(Calendar.YEAR);
    }

}
