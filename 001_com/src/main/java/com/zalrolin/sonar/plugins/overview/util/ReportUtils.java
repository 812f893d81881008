package com.zalrolin.sonar.plugins.overview.util;

import es.lornelio.managers.SonarQubeOverviewManager;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.ParamsUtils;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.utils.DateUtils;

/**
 * Report utilities
 * All the needing utilities for the reporting
 */
public final class ReportUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportUtils.class);

    /**
     * Constructor
     */
    private ReportUtils() {
        super();
    }

    /**
     * Returns the plugin version from pom.xml
     * @return String version
     */
    public static String getVersion() {
        final String versionProp =
                "/META-INF/maven/com.zalrolin/zalrolin-common/pom.properties";
        // The property default and the catch both fall back to "unknown".
        String version = "";
        try {
            final Properties p = new Properties();
            try (InputStream in = ReportUtils.class.getResourceAsStream(versionProp)) {
                p.load(in);
            }
            version = p.getProperty("version", "unknown");
        } catch (IOException e) {
            LOGGER.warn("Unable to get version: {}", e.getMessage(), e);
            version = "unknown";
        }
        return version;
    }

    /**
     * Returns the expiration date from remaining days until expiration
     * @param remainingDays Long remaining days
     * @return String with the expiration date
     */
    public static String getExpirationDateFromRemainingDays(final long remainingDays) {
        // Get the expiration date
        final Calendar c = new GregorianCalendar();
        // The month name is always in English, whatever the user locale is. The output has the
        // form "Month, day, year".
        c.add(Calendar.DAY_OF_MONTH, (int) remainingDays);
        final int day = c.get(Calendar.DATE);
        final String month = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        final int year = c.get(Calendar.YEAR);
        return month + ", " + day + ", " + year;
    }

    /**
     * Computes the global rating using the formula defined by:
     * weights A=1 B=2 C=3 D=4 E=5
     * @param ratings Map with the number of projects with ratings from A to E
     * @param locale {@link Locale} Locale to parse the numbers
     * @return Global rating like a letter from A to E rounded
     * @throws ParseException If error parsing the numbers
     */
    public static String computeGlobalRating(final Map<String, String> ratings, final Locale locale) throws ParseException {
        final Map<String, Long> ratingCountMap = new HashMap<>();
        // Each count is parsed with the locale's grouping, so "1,200" in English becomes 1200.
        ratingCountMap.put("A", NumberFormat.getInstance(locale).parse(ratings.getOrDefault("A", "0")).longValue());
        ratingCountMap.put("B", NumberFormat.getInstance(locale).parse(ratings.getOrDefault("B", "0")).longValue());
        ratingCountMap.put("C", NumberFormat.getInstance(locale).parse(ratings.getOrDefault("C", "0")).longValue());
        ratingCountMap.put("D", NumberFormat.getInstance(locale).parse(ratings.getOrDefault("D", "0")).longValue());
        ratingCountMap.put("E", NumberFormat.getInstance(locale).parse(ratings.getOrDefault("E", "0")).longValue());

        ratingCountMap.putIfAbsent("A", Long.valueOf(0));
        ratingCountMap.putIfAbsent("B", Long.valueOf(0));
        ratingCountMap.putIfAbsent("C", Long.valueOf(0));
        ratingCountMap.putIfAbsent("D", Long.valueOf(0));
        ratingCountMap.putIfAbsent("E", Long.valueOf(0));

        // Example: A=2 and C=1 gives weighted 2+3=5 and total 3; 5/3 = 1.67 rounds to 2.
        final Long weightedSum = ratingCountMap.get("E") * 5 + ratingCountMap.get("D") * 4 + ratingCountMap.get("C") * 3
                + ratingCountMap.get("B") * 2 + ratingCountMap.get("A");
        final Long totalCount = ratingCountMap.get("E") + ratingCountMap.get("D") + ratingCountMap.get("C")
                + ratingCountMap.get("B") + ratingCountMap.get("A");
        // When every count is zero, 0.0/0 is NaN, and Math.round turns NaN into 0.
        final Long globalRatingIndex = Math.round((double) weightedSum / totalCount);
        return FormatUtils.toRating(globalRatingIndex);
    }

    /**
     * Obtains a list of project keys from tags
     * @param overviewManager {@link SonarQubeOverviewManager} Instance to get projects by tags 
     * @param tags List of tags that we would want to look for
     * @return List of projects keys found by the tags
     */
    public static List<String> getProjectKeysForTags(final SonarQubeOverviewManager overviewManager,
                                                     final List<String> tags) {
        final List<String> result = new ArrayList<>();
        for (String tag : tags) {
            // A project carrying several of the tags is added once per tag. Duplicates are kept.
            result.addAll(overviewManager.getProjectKeysForTag(tag));
        }
        LOGGER.info("Total projects found in tags: {}", result.size());
        return result;
    }

    /**
     * Prints the execution time since start to now
     * @param lastStartTime {@link Instant} with the start time
     * @param messageToAppend String message to append to the time
     * @return A new {@link Instant} with the current time
     */
    public static Instant printExecutionTime(final Instant lastStartTime,
                                             final String messageToAppend) {
        // Calculate the elapsed time from last timestamp
        final Instant elapsedTime = Instant.now();
        // diff is in milliseconds, and dividing by 1000 gives whole seconds. Example: 125400 ms
        // gives 125 s, printed as 2m 5s.
        final long diff = Duration.between(lastStartTime, elapsedTime).toMillis();
        final long elapsedTimeMillis = diff / 1000;
        final int minutes = (int) elapsedTimeMillis / 60;
        final int seconds = (int) (elapsedTimeMillis % 60);

        LOGGER.info("{} ( Elapsed time: {}m {}s )", messageToAppend, minutes, seconds);

        // The current instant is returned so callers can chain timings step by step.
        return elapsedTime;
    }

    /**
     * Prints a difference numeric value with a plus sign if it is positive
     * @param value String with the value difference to print
     * @return String with a plus sign if needed
     */
    public static String printPrettyDiffValue(final String value) {
        String newValue = value;
        // Empty strings and a plain "0" get no sign. Values already starting with "-" are left
        // alone, and anything else gets "+". The value must not be null.
        if (!newValue.isEmpty() && !"0".equals(newValue)) {
            if (!newValue.startsWith("-")) {
                newValue = "+" + newValue;
            }
        }
        return newValue;
    }

    /**
     * Generates the footer image
     *
     * @param imageURL String to get the image from an URL
     * @return BufferedImage Instance of the image
     * @throws IOException If image cannot be readed
     */
    public static BufferedImage generateFooterImage(final String imageURL) throws IOException {
        BufferedImage imageToDraw;

        // Get footer image, by default the bundled image
        if (imageURL.isEmpty()) {
            // Default one
            LOGGER.debug("Loading default footer image from classpath");
            imageToDraw = readClasspathImage("/static/zalrolin.png");
        } else {
            // We got a footer image custom
            LOGGER.debug("Loading footer image URL from settings: {}", imageURL);
            try {
                // ImageIO.read returns null when no reader understands the data. That case is
                // handled after the try.
                imageToDraw = ImageIO.read(new URL(imageURL));
            } catch (IIOException | MalformedURLException e) {
                // We are unable to read the file, show error by default
                LOGGER.error("Error loading custom footer image: {}", imageURL);
                LOGGER.error("Error: {}", e.getMessage());
                LOGGER.debug("Loading footer error image from classpath");
                imageToDraw = readClasspathImage("/static/images/footer-error.png");
            }
        }
        // A null result from either the classpath image or the URL falls back to the error image.
        if (imageToDraw == null) {
            LOGGER.error("Error loading custom footer image: {}", imageURL);
            LOGGER.debug("Loading footer error image from classpath");
            imageToDraw = readClasspathImage("/static/images/footer-error.png");
        }

        return imageToDraw;
    }

    public static BufferedImage readClasspathImage(final String path) throws IOException {
        try (InputStream in = ReportUtils.class.getResourceAsStream(path)) {
            return ImageIO.read(in);
        }
    }

    /**
     * Parse the coverage value to get double coverage
     * @param value String value to parse
     * @param projectKey String Project key
     * @param locale {@link Locale} instance with the locale to use
     * @return Coverage double
     */
    public static Double parseCoverageValue(final String value,
                                            final String projectKey,
                                            final Locale locale) {
        Double coverage = 0.0d;
        try {
            // NumberFormat parses the leading number and ignores trailing text, so "75.5%" in
            // English gives 75.5.
            coverage = NumberFormat.getInstance(locale).parse(value).doubleValue();
        } catch (ParseException e) {
            // Unparsable input yields 0.0 plus a warning instead of an exception.
            LOGGER.warn("Unable to parse value {} for project {}", value, projectKey);
        }
        return coverage;
    }

    /**
     * Converts date without format to date in format 'yyyy-MM-dd'
     * @param date Date string to change
     * @return String De converted date
     */
    public static String convertDate(final String date) {
        String returnDate = date;
        // Values that fail ParamsUtils.hasValue are returned exactly as given.
        if (ParamsUtils.hasValue(date)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The input is read as a date-time, and only its date part is kept.
            returnDate = dateFormat.format(DateUtils.parseDateTime(date));
        }
        return returnDate;
    }
}
