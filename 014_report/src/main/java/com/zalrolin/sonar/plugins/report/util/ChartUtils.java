/*
 * Renders area charts to in-memory images with XChart. Both public methods first build a styled,
 * empty chart through initAreaChart, which sets the locale, white backgrounds, a Y axis starting
 * at zero, the title, number and date label formats and a hidden legend. createAreaChart then adds
 * one smoothed, filled series per ChartSeries. BitmapEncoder finally rasterizes the chart at the
 * requested pixel size. The class keeps no state apart from its color constants.
 */
package com.zalrolin.sonar.plugins.report.util;

import es.lornelio.utils.FormatUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.style.AxesChartStyler;
import org.knowm.xchart.style.XYStyler;
import org.knowm.xchart.style.colors.ChartColor;
import org.knowm.xchart.style.markers.SeriesMarkers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ChartUtils.class);

	/**
	 * Each color pair matches a strong line color with a pale fill of the same hue, for use as a
	 * ChartSeries pair.
	 */
	public static final Color LINE_COLOR_BLUE = new Color(100, 171, 215);
	public static final Color FILL_COLOR_BLUE = new Color(201, 226, 241);

	public static final Color LINE_COLOR_GREEN = new Color(100, 184, 88);
	public static final Color FILL_COLOR_GREEN = new Color(195, 227, 200);

	public static final Color LINE_COLOR_RED = new Color(207, 104, 106);
	public static final Color FILL_COLOR_RED = new Color(243, 217, 218);

	private ChartUtils() {
		super();
	}

	/**
	 * Series are added in list order, and each metric key becomes the series name, so keys should
	 * be distinct. An empty list renders axes and title only.
	 */
	public static BufferedImage createAreaChart(final int width, final int height, final List<ChartSeries> cSeriesList,
			final Font axisLabelFont, final Font titleFont, final String title, final Locale locale) {
		LOGGER.debug("creating area chart for {}...", title);
		final XYChart chart = initAreaChart(width, height, axisLabelFont, titleFont, title, locale);
		LOGGER.debug("... area chart initialized ...");
		LOGGER.debug("... iterating data series ... size: {}", cSeriesList.size());
		for (final ChartSeries cSeries : cSeriesList) {
			final XYSeries series = chart.addSeries(cSeries.getMetricKey(), cSeries.getDates(), cSeries.getValues());
			series.setMarker(SeriesMarkers.NONE);
			series.setLineColor(cSeries.getLineColor());
			// The wide line, like the 40 and 18 point fonts, is sized for a large bitmap that is
			// later scaled down.
			series.setLineWidth(8);
			series.setSmooth(true);
			series.setFillColor(cSeries.getFillColor());
		}
		LOGGER.debug("... generating buffered image from chart... ");
		return BitmapEncoder.getBufferedImage(chart);
	}

	/**
	 * Gives the same styling with no series, for when there is no history to plot.
	 */
	public static BufferedImage createAreaChartEmpty(final int width, final int height, final Font axisLabelFont,
			final Font titleFont, final String title, final Locale locale) {
		LOGGER.debug("creating area chart for {}...", title);
		final XYChart chart = initAreaChart(width, height, axisLabelFont, titleFont, title, locale);
		LOGGER.debug("empty chart for {} was created!", title);
		return BitmapEncoder.getBufferedImage(chart);
	}

	private static XYChart initAreaChart(final int width, final int height, final Font axisLabelFont,
			final Font titleFont, final String title, final Locale locale) {
		// Create Chart
		final XYChart chart = new XYChartBuilder().width(width).height(height).build();
		final XYStyler styler = chart.getStyler();
		styler.setLocale(locale);
		styler.setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Area);
		// Customize Chart
		styler.setPlotBorderColor(ChartColor.BLACK.getColor());
		styler.setPlotBackgroundColor(ChartColor.WHITE.getColor());
		styler.setChartBackgroundColor(ChartColor.WHITE.getColor());
		// Pinning the axis minimum at zero keeps small changes from looking like large swings.
		styler.setYAxisMin(0d);
		styler.setYAxisLabelAlignment(AxesChartStyler.TextAlignment.Right);
		// Title
		styler.setChartTitleFont(titleFont.deriveFont(Font.PLAIN).deriveFont(40f));
		styler.setChartTitlePadding(40);
		chart.setTitle(title);
		// The limit of zero fraction digits is replaced by two when the format is a DecimalFormat,
		// and its pattern then drives the Y labels. A non-decimal format leaves the XChart default
		// pattern.
		final NumberFormat nf = FormatUtils.getNumber(locale);
		nf.setMaximumFractionDigits(0);
		if (nf instanceof DecimalFormat) {
			nf.setMaximumFractionDigits(2);
			styler.setYAxisDecimalPattern(((DecimalFormat) nf).toPattern());
		}
		// Axis Tick Labels
		styler.setAxisTickLabelsFont(axisLabelFont.deriveFont(Font.PLAIN).deriveFont(18f));
		styler.setAxisTickLabelsColor(ChartColor.BLACK.getColor());
		// Date tick labels use year-month-day form, whatever the locale is.
		styler.setDatePattern("yyyy-MM-dd");
		// The legend is hidden, so series are told apart only by color.
		styler.setLegendVisible(false);
		return chart;
	}
}
