package com.zalrolin.sonar.plugins.upm.pojo;

/**
 * Day, month name and year on which a plugin licence ends, as the plugin cards show it.
 */
public class LicenseExpiresDate {

    private int day;
    private String month;
    private int year;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
