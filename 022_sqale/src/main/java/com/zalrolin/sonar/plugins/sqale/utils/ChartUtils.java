/*
 * Renders report charts with XChart into BufferedImages: a bubble chart of debt against business
 * impact per file, and smoothed area charts of measure history. Both use the same styling: white
 * background, black border, Y axis from 0, right-aligned Y labels, 40pt title font, 18pt ticks,
 * 20pt axis titles and no legend. Both also format Y ticks with the given locale. createAreaChart
 * delegates setup to initAreaChart and then adds one series per ChartSeries.
 */
package com.zalrolin.sonar.plugins.sqale.utils;

import com.zalrolin.sonar.plugins.sqale.pdf.SqaleReportData;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.BubbleChart;
import org.knowm.xchart.BubbleChartBuilder;
import org.knowm.xchart.BubbleSeries;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.style.AxesChartStyler;
import org.knowm.xchart.style.BubbleStyler;
import org.knowm.xchart.style.XYStyler;
import org.knowm.xchart.style.colors.ChartColor;
import org.knowm.xchart.style.markers.SeriesMarkers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartUtils.class);

    /**
     * Blue pair applied to the bubble series; area charts use the colors carried by each
     * ChartSeries instead.
     */
    public static final Color LINE_COLOR_BLUE = new Color(100, 171, 215);
    public static final Color FILL_COLOR_BLUE = new Color(201, 226, 241);


    private ChartUtils() {
    }

    /**
     * Plots debt as X, business impact as Y and bubble size as the third value, labels the axes
     * from the resource bundle and leaves the title empty. A key missing from the bundle throws
     * MissingResourceException before any chart is built.
     */
    public static BufferedImage createBubbleChart(final int width, final int height, SqaleReportData data,
                                                  final Font contentFont, final Font titleFont,
                                                  ResourceBundle bundle, final Locale locale) {


        final String debtLabel = bundle.getString("sqale.bubbles.debt.label");
        final String weightedIssuesLabel = bundle.getString("sqale.bubbles.weighted.issues");

        LOGGER.debug("creating bubble chart...");
        BubbleChart chart = new BubbleChartBuilder().width(width).height(height).build();

        // Customize Chart
        chart.getStyler().setLocale(locale);
        chart.getStyler().setDefaultSeriesRenderStyle(BubbleSeries.BubbleSeriesRenderStyle.Round);
        chart.getStyler().setPlotBorderColor(ChartColor.BLACK.getColor());
        chart.getStyler().setPlotBackgroundColor(ChartColor.WHITE.getColor());
        chart.getStyler().setChartBackgroundColor(ChartColor.WHITE.getColor());
        chart.getStyler().setYAxisMin(0.0);
        chart.getStyler().setYAxisLabelAlignment(AxesChartStyler.TextAlignment.Right);

        chart.getStyler().setChartTitleFont(titleFont.deriveFont(Font.PLAIN).deriveFont(40f));
        chart.getStyler().setChartTitlePadding(40);

        chart.getStyler().setAxisTickLabelsFont(contentFont.deriveFont(Font.PLAIN).deriveFont(18f));
        chart.getStyler().setAxisTickLabelsColor(ChartColor.BLACK.getColor());

        chart.getStyler().setLegendVisible(false);
        chart.getStyler().setAxisTitleFont(contentFont.deriveFont(Font.PLAIN).deriveFont(20f));
        chart.setXAxisTitle(debtLabel);
        chart.setYAxisTitle(weightedIssuesLabel);
        chart.setTitle("");

        // fix axe Y label format
        NumberFormat numberFormat = es.lornelio.utils.FormatUtils.getNumber(locale);
        numberFormat.setMaximumFractionDigits(0);
        // Tick labels drop the fraction because longValue truncates before formatting, so 12345.9
        // prints as 12,345 in an English locale.
        chart.getStyler().setyAxisTickLabelsFormattingFunction(aDouble -> numberFormat.format(aDouble.longValue()));

        LOGGER.debug("... bubble chart initialized ...");

        try {

            // The three arrays are paired by position, so each of these separate file-name maps
            // must yield its files in the same order.
            Integer[] xSeries = data.getSqaleDebtPerFile().values().toArray(new Integer[]{});
            Integer[] ySeries = data.getBusinessImpactPerFile().values().toArray(new Integer[]{});
            Integer[] zSeries = data.getBubbleSizePerFile().values().toArray(new Integer[]{});

            BubbleSeries series = chart.addSeries("bubble", Arrays.stream(xSeries).mapToDouble(Number::doubleValue).toArray(), Arrays.stream(ySeries).mapToDouble(Number::doubleValue).toArray(), Arrays.stream(zSeries).mapToDouble(Number::doubleValue).toArray());
            series.setLineColor(LINE_COLOR_BLUE);
            series.setFillColor(FILL_COLOR_BLUE);

        } catch (Exception e) {
            // Any failure while adding the series is logged with its message at error level and
            // with the stack trace only at debug level, and an image is still returned without the
            // series.
            LOGGER.error("Error creating bubble chart, reason: {}", e.getMessage());
            LOGGER.debug("Error creating bubble chart", e);
        }

        LOGGER.debug("... generating buffered image from chart... ");
        return BitmapEncoder.getBufferedImage(chart);

    }

    /**
     * Each ChartSeries becomes one smooth, filled, marker-less series with an 8px line, named by
     * its metric key.
     */
    public static BufferedImage createAreaChart(final int width, final int height, List<ChartSeries> seriesList,
                                                final Font contentFont, final Font titleFont, final String title,
                                                final String xAxisTitle, final String yAxisTitle, final Locale locale) {


        LOGGER.debug("creating area chart for {}...", title);

        // Create Chart
        XYChart chart = initAreaChart(width, height, contentFont, titleFont, title, locale);

        chart.setXAxisTitle(xAxisTitle);
        chart.setYAxisTitle(yAxisTitle);

        LOGGER.debug("... area chart initialized ...");
        LOGGER.debug("... iterating data series ... size: {}", seriesList.size());
        // add one by one series setting the format.
        for (ChartSeries seriesData : seriesList) {
            XYSeries series = chart.addSeries(seriesData.getMetricKey(), seriesData.getDates(), seriesData.getValues());
            series.setMarker(SeriesMarkers.NONE);
            series.setLineColor(seriesData.getLineColor());
            series.setLineWidth(8);
            series.setSmooth(true);
            series.setFillColor(seriesData.getFillColor());
        }

        LOGGER.debug("... generating buffered image from chart... ");
        // Create BufferedImage from the Chart
        return BitmapEncoder.getBufferedImage(chart);
    }

    /**
     * Builds the styled XYChart for area charts; unlike the bubble chart it shows the given title,
     * and X-axis dates print as yyyy-MM-dd.
     */
    private static XYChart initAreaChart(final int width, final int height,
                                         final Font contentFont, final Font titleFont,
                                         final String title, final Locale locale) {

        XYChart chart = new XYChartBuilder().width(width).height(height).build();

        // Customize Chart
        chart.getStyler().setLocale(locale);
        chart.getStyler().setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Area);
        chart.getStyler().setPlotBorderColor(ChartColor.BLACK.getColor());
        chart.getStyler().setPlotBackgroundColor(ChartColor.WHITE.getColor());
        chart.getStyler().setChartBackgroundColor(ChartColor.WHITE.getColor());
        chart.getStyler().setYAxisMin(0.0);
        chart.getStyler().setYAxisLabelAlignment(AxesChartStyler.TextAlignment.Right);

        chart.getStyler().setChartTitleFont(titleFont.deriveFont(Font.PLAIN).deriveFont(40f));
        chart.getStyler().setChartTitlePadding(40);
        chart.getStyler().setAxisTitleFont(contentFont.deriveFont(Font.PLAIN).deriveFont(20f));
        chart.setTitle(title);

        // fix axe Y label format
        NumberFormat numberFormat = es.lornelio.utils.FormatUtils.getNumber(locale);
        numberFormat.setMaximumFractionDigits(0);
        // The minutes-to-days label formatter is installed only when the locale's format is a
        // DecimalFormat; otherwise XChart's default tick labels remain.
        if (numberFormat instanceof DecimalFormat) {
            // convert calendar minutes to workdays
            chart.getStyler().setyAxisTickLabelsFormattingFunction(aDouble -> {
                // for the 0 we just print 0, just for easy checks
                if (aDouble == 0) return "0";
                // Values are minutes divided by 60 and then by HOURS_IN_DAY using integer
                // division: 960 gives 16 and then 2, so "2d", and 500 gives 8 and then 1, so "1d".
                // Any value above 0 but under 480 shows "0d".
                return numberFormat.format((aDouble.longValue() / 60 / FormatUtils.HOURS_IN_DAY)) + "d";
            });
        }

        chart.getStyler().setAxisTickLabelsFont(contentFont.deriveFont(Font.PLAIN).deriveFont(18f));
        chart.getStyler().setAxisTickLabelsColor(ChartColor.BLACK.getColor());
        chart.getStyler().setDatePattern("yyyy-MM-dd");
        chart.getStyler().setLegendVisible(false);
        return chart;
    }
}
