/*
 * Static helpers for encoding request values, joining numbers and checking whether a locale is
 * supported.
 */
package com.zalrolin.sonar.plugins.sqale.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

public class ParamUtils {

    private static final Logger LOG = Loggers.get(ParamUtils.class);

    private ParamUtils() {

    }

    public static String getEncodedValue(String value) {
        // URL-encode the value as UTF-8; on failure an empty string is returned
        String encodedParam = "";
        try {
            // Form encoding turns spaces into "+" and non-ASCII characters into UTF-8 percent
            // escapes, so "a b" gives "a+b".
            encodedParam = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            LOG.error("Error encoding value ({}), reason: {}. We return empty string...", value, e.getMessage());
            LOG.debug("Error encoding value ({}), reason: {}. We return empty string...", value, e);
        }
        return encodedParam;
    }

    public static String getCommaSeparatedValuesFromNumberList(List<Number> values) {
        // Joins with String.valueOf, so [1, 2.5] gives "1,2.5"; an empty list gives an empty
        // string, and a null element prints as "null".
        return Arrays.stream(values.toArray()).map(String::valueOf).collect(Collectors.joining(","));
    }

    public static boolean isLocaleSupported(Locale locale) {
        // Only the language is compared, so en_US and es_MX pass, while null or any other language
        // fails.
        return locale != null && (locale.getLanguage().equals("es") || locale.getLanguage().equals("en"));
    }
}
