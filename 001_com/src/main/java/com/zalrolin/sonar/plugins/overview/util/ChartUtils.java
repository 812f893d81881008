package com.zalrolin.sonar.plugins.overview.util;

import com.zalrolin.sonar.plugins.overview.pdf.OverviewReportEngine;

import es.lornelio.utils.FormatUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.style.AxesChartStyler;
import org.knowm.xchart.style.colors.ChartColor;
import org.knowm.xchart.style.markers.SeriesMarkers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chart utils to create area charts
 */
public class ChartUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartUtils.class);

    /**
     * Common colors for the area charts
     */
    public static final Color LINE_COLOR_BLUE = new Color(100, 171, 215);
    /**
     * Each line colour pairs with a lighter fill of the same hue for the area below the line.
     */
    public static final Color FILL_COLOR_BLUE = new Color(201, 226, 241);
    public static final Color LINE_COLOR_GREEN = new Color(100, 184, 88);
    public static final Color FILL_COLOR_GREEN = new Color(195, 227, 200);
    public static final Color LINE_COLOR_RED = new Color(207, 104, 106);
    public static final Color FILL_COLOR_RED = new Color(243, 217, 218);

    /**
     * Private constructor 
     */
    private ChartUtils() {
        super();
    }

    /**
     * Create an area chart
     * 
     * @param width Integer width of the image
     * @param height Integer height of the image
     * @param series List of series to set
     * @param tickLabelFont {@link Font} for the tick labels
     * @param titleFont {@link Font} for the title
     * @param title String Chart title
     * @param locale {@link Locale} User locale
     * @return {@link BufferedImage} to convert later on SVG
     */
    @SuppressWarnings("java:S2259")
    public static BufferedImage createAreaChart(final int width,
                                                final int height,
                                                final List<ChartSeries> series,
                                                final Font tickLabelFont,
                                                final Font titleFont,
                                                final String title,
                                                final Locale locale) {
        LOGGER.debug("creating area chart for {}...", title);

        // Create Chart
        XYChart chart = new XYChartBuilder().width(width).height(height).build();

        // Set locale
        chart.getStyler().setLocale(locale);

        // Styling
        chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Area);
        // The chart background and plot background are both white, and only the plot border is
        // drawn black.
        chart.getStyler().setPlotBorderColor(ChartColor.BLACK.getColor());
        chart.getStyler().setPlotBackgroundColor(ChartColor.WHITE.getColor());
        chart.getStyler().setChartBackgroundColor(ChartColor.WHITE.getColor());
        // The Y axis is pinned at zero so every area fills down to a common baseline.
        chart.getStyler().setYAxisMin(0.0d);
        chart.getStyler().setYAxisLabelAlignment(AxesChartStyler.TextAlignment.Right);

        // ChartTitle
        chart.getStyler().setChartTitleFont(titleFont.deriveFont(Font.PLAIN).deriveFont(40f));
        // Title padding and font size are in pixels of the bitmap, so they scale with width and
        // height.
        chart.getStyler().setChartTitlePadding(40);
        chart.setTitle(title);

        // Set number format
        NumberFormat numberFormat = FormatUtils.getNumber(locale);
        numberFormat.setMaximumFractionDigits(0);

        // Only a DecimalFormat exposes a pattern for the Y axis. For any other NumberFormat the
        // chart keeps its own axis pattern.
        if (numberFormat instanceof DecimalFormat) {
            // Setting max amount of decimals only works if we detect that we have a
            // DecimalFormat
            numberFormat.setMaximumFractionDigits(2);
            // Up to two decimals are allowed here, so a locale pattern like "#,##0.##" is applied
            // with that locale's separators.
            chart.getStyler().setYAxisDecimalPattern(((DecimalFormat) numberFormat).toPattern());
        }

        // TickLabels
        chart.getStyler().setAxisTickLabelsFont(tickLabelFont.deriveFont(Font.PLAIN).deriveFont(18f));
        chart.getStyler().setAxisTickLabelsColor(ChartColor.BLACK.getColor());
        // The date pattern is fixed and does not depend on the locale.
        chart.getStyler().setDatePattern("yyyy-MM-dd");
        chart.getStyler().setLegendVisible(false);

        // Series
        for (ChartSeries serie : series) {

            // The dates and values must line up one to one, and each metric key must be distinct
            // within a single chart.
            XYSeries areaSeries = chart.addSeries(serie.getMetricKey(), serie.getDates(), serie.getValues());

            areaSeries.setMarker(SeriesMarkers.NONE);
            areaSeries.setLineColor(serie.getLineColor());
            // The line width is large because the bitmap is rendered at full size and scaled down
            // later.
            areaSeries.setLineWidth((float) 8.0);
            areaSeries.setSmooth(true);
            areaSeries.setFillColor(serie.getFillColor());
        }
        LOGGER.debug("chart for {} was created!", title);
        return BitmapEncoder.getBufferedImage(chart);
    }

    /**
     * Calculate the amount of a selected period
     * @param activityPeriod {@link OverviewReportEngine.ActivityPeriod} selected
     * @param fromDate      {@link Date} from which date to get the value
     * @param chartSerie    {@link ChartSeries} instance with data of dates/values
     * @return               {@link Number} Selected period value
     */
    public static Number getDifferencialValueFromActivityPeriod(final OverviewReportEngine.ActivityPeriod activityPeriod,
            final Date fromDate, final ChartSeries chartSerie) {
        Number valueActivityPeriod;
        final List<Date> dates = chartSerie.getDates();
        final List<Number> values = chartSerie.getValues();

        // Check if we have any date
        if (dates.isEmpty()) {
            // With no data points the result is a Long zero. When a point is found the result is a
            // Double.
            return 0l;
        }

        // Get 6 months / 1 month ago
        Calendar calendar = Calendar.getInstance();
        // The period is measured back from the latest data point, not from today.
        calendar.setTime(dates.get(dates.size() - 1));

        // For any period not handled below, the baseline is the first date. Because the match
        // below is strictly after, the first later point is then the second entry.
        Date fromValue = dates.get(0);
        if (OverviewReportEngine.ActivityPeriod.LAST_SIX_MONTHS.equals(activityPeriod)) {
            calendar.add(Calendar.MONTH, -6);
            fromValue = calendar.getTime();
        } else if (OverviewReportEngine.ActivityPeriod.LAST_MONTH.equals(activityPeriod)) {
            calendar.add(Calendar.MONTH, -1);
            fromValue = calendar.getTime();
        } else if (OverviewReportEngine.ActivityPeriod.DATE.equals(activityPeriod)) {
            // use the proposed date
            calendar.setTime(fromDate);
            fromValue = calendar.getTime();
        }

        // This stays zero when no date falls strictly after the baseline.
        valueActivityPeriod = 0l;
        for (int i = 0; i < dates.size(); i++) {
            final Date date = dates.get(i);
            final Number value = values.get(i);

            // Get the first element after the date that we have
            // because between weeks and months perhaps is not the same value
            // so we need to pick the first after the date that we need
            if (date.after(fromValue)) {
                LOGGER.trace("Differential value: {} - {} = {}", value.doubleValue(),
                        values.get(values.size() - 1).doubleValue(),
                        values.get(values.size() - 1).doubleValue() - value.doubleValue());
                valueActivityPeriod = values.get(values.size() - 1).doubleValue() - value.doubleValue();
                break;
            }
        }

        return valueActivityPeriod;
    }

}
