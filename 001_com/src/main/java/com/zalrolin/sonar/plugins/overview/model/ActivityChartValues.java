package com.zalrolin.sonar.plugins.overview.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Defines a data struct for the Activity Chart data
 */
public class ActivityChartValues {

    private List<Date> activityDates;
    private List<Number> activityNumbers;

    /**
     * Constructor
     */
    public ActivityChartValues() {
        // Both lists start empty rather than null. They are meant to be read in parallel by index:
        // date i goes with number i.
        this.activityDates = new ArrayList<>();
        this.activityNumbers = new ArrayList<>();
    }

    /**
     * @return the activityDates
     */
    public List<Date> getActivityDates() {
        return activityDates;
    }

    /**
     * @param activityDates the activityDates to set
     */
    public void setActivityDates(final List<Date> activityDates) {
        // The given list is stored as is, so later changes by the caller show through.
        this.activityDates = activityDates;
    }

    /**
     * @return the activityNumbers
     */
    public List<Number> getActivityNumbers() {
        return activityNumbers;
    }

    /**
     * @param activityNumbers the activityNumbers to set
     */
    public void setActivityNumbers(final List<Number> activityNumbers) {
        this.activityNumbers = activityNumbers;
    }
}
