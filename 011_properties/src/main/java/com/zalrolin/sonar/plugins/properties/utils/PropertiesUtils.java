package com.zalrolin.sonar.plugins.properties.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;

public class PropertiesUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesUtils.class);

	private PropertiesUtils() {
		// Nothing to do here
	}

	/**
	 * Internal method to get the info of the file in a Map, facilitate the evaluation 1 row per line
	 * @param file    - Entry file
	 * @param context - external context
	 * @param ruleKey - Rule key used in the log messages
	 * @return Map Object with the file
	 */
	public static Map<Integer, String> getFileMap(final InputFile file, final SensorContext context, final String ruleKey) {
		try {
			// An AtomicInteger is used because the lambda cannot change a local int. Numbering
			// starts at 1, matching InputFile.selectLine.
			AtomicInteger lineNumber = new AtomicInteger(1);

			Map<Integer, String> lines = new HashMap<>();

			// Uses sonar.sourceEncoding, defaulting to UTF-8. Bytes that are invalid in that
			// charset raise an IOException, which returns the empty map below.
			final List<String> fileLines = Files.readAllLines(Paths.get(file.uri()), Charset.forName(context.config().get("sonar.sourceEncoding").orElse("UTF-8")));

			fileLines.forEach(l -> {
				// Strips Unicode "other" characters such as tabs and a byte order mark. Without
				// this, a leading mark would become part of the first key.
				String cleanLineString = l.replaceAll("\\p{C}", "");
				lines.put(lineNumber.getAndIncrement(), cleanLineString);
			});

			return lines;
		} catch (IOException e) {
			LOGGER.error("{}: Unable to load sh file", ruleKey, e);
			LOGGER.debug("{}: An error occurred loading file, we return empty map", ruleKey);
			return new HashMap<>();
		}
	}
}
