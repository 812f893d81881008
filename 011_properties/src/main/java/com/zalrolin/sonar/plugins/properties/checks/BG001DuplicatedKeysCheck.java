/*
 * Reports each property key that appears on more than one line of a properties file as a single
 * issue. scanFile loads the file through PropertiesUtils.getFileMap as a map from line number to
 * text, keeps that map in fileMap, groups repeated keys with getDuplicatedPropertiesKeysList and
 * passes each group to createIssueOnFile. The issue is placed on the last occurrence visited. Its
 * flow lists the repeated lines from highest to lowest and ends at the first occurrence.
 */
package com.zalrolin.sonar.plugins.properties.checks;

import com.zalrolin.sonar.plugins.properties.PropertyRule;
import com.zalrolin.sonar.plugins.properties.model.DuplicatePropertyKey;
import com.zalrolin.sonar.plugins.properties.utils.PropertiesUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.issue.NewIssue;
import org.sonar.api.batch.sensor.issue.NewIssueLocation;
import org.sonar.api.rule.RuleKey;
import org.sonar.check.Rule;

@Rule(key = "BG001")
public class BG001DuplicatedKeysCheck extends PropertyRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(BG001DuplicatedKeysCheck.class);
	/**
	 * Replaced on every scanFile call, so getFileMap returns the map of the file scanned most
	 * recently.
	 */
	private Map<Integer, String> fileMap;

	@Override
	public void scanFile(SensorContext context, InputFile file) {

		String filename = file.filename();
		LOGGER.debug("{}: analyzing {}", ruleKey, filename);

		fileMap = PropertiesUtils.getFileMap(file, context, ruleKey);

		// The map is empty for a file with no lines or one that could not be read, so nothing is
		// reported.
		if (fileMap.isEmpty()) {
			return;
		}

		List<DuplicatePropertyKey> duplicatesList = getDuplicatedPropertiesKeysList(fileMap);

		duplicatesList.forEach(k -> {
			LOGGER.debug("{}: {} Duplicated key ({}) found, reporting issue", ruleKey, filename, k.getPropertyKey());
			createIssueOnFile(context, file, ruleKey, "Remove the duplicated key \"" + k.getPropertyKey() + "\".", k.getIssueLine(), k.getDuplicatePropertiesLines(), k.getMainPropertyKeyLine());

		});
		LOGGER.debug("{}: Finish rule analyze file... {}", ruleKey, filename);

	}

	@Override
	public Map<Integer, String> getFileMap() {
		return fileMap;
	}

	/**
	 * Get the duplicated Properties keys
	 * @param map - Map with the file
	 * @return - list of duplicated properties.
	 */
	private List<DuplicatePropertyKey> getDuplicatedPropertiesKeysList(Map<Integer, String> map) {
		Map<String, Integer> firstPropertyLine = new HashMap<>();
		Map<String, DuplicatePropertyKey> duplicatePropertyKeys = new HashMap<>();

		map.forEach((l, w) -> {
			// Only lines that hold "=" and do not begin with "#" count, so a line with leading
			// spaces before "#" is still treated as a property.
			if (!w.startsWith("#") && w.contains("=")) {
				// The key is the raw text before the first "=", with no trimming, so "a=1" and "a
				// =1" give different keys.
				final String propertyKey = w.substring(0, w.indexOf("="));

				// For a first occurrence this new object is thrown away, because only repeated
				// keys are put into duplicatePropertyKeys.
				DuplicatePropertyKey currentProperty = duplicatePropertyKeys.getOrDefault(propertyKey, new DuplicatePropertyKey());

				currentProperty.setPropertyKey(propertyKey);
				// Overwritten on each occurrence, so the issue line ends as the last occurrence
				// visited.
				currentProperty.setIssueLine(l);

				if (firstPropertyLine.containsKey(propertyKey)) {
					if (currentProperty.getDuplicatePropertiesLines() == null) {
						currentProperty.setDuplicatePropertiesLines(new ArrayList<>(Collections.singletonList(l)));
					} else {
						currentProperty.getDuplicatePropertiesLines().add(l);
					}
					currentProperty.setMainPropertyKeyLine(firstPropertyLine.get(propertyKey));
					duplicatePropertyKeys.put(propertyKey, currentProperty);
				} else {
					firstPropertyLine.put(propertyKey, l);
				}

			}
		});

		List<DuplicatePropertyKey> propertiesList = new ArrayList<>();

		duplicatePropertyKeys.forEach(
				(p, p1) -> propertiesList.add(p1));

		return propertiesList;
	}

	/**
	 * Create an issue on the specified line
	 * @param context - Context of the analysis
	 * @param file    - File evaluated
	 * @param rule    - Rule trigger
	 * @param message - message that description the issue analyze
	 * @param line    - The line with the problem
	 */
	private void createIssueOnFile(SensorContext context, InputFile file, String rule, String message, int line, List<Integer> otherDuplicatedPropertyKeyLines, int mainDuplicatedPropertyKeyLine) {

		LOGGER.debug("{}: issue on line: {}", rule, line);
		// The rule key is built under the "properties" repository, using the key the caller passes
		// in.
		NewIssue issue = context.newIssue().forRule(RuleKey.of("properties", rule));
		NewIssueLocation location = issue.newLocation().on(file).at(file.selectLine(line)).message(message);
		issue.at(location);
		if (otherDuplicatedPropertyKeyLines != null) {
			List<NewIssueLocation> flowLocations = new ArrayList<>();
			otherDuplicatedPropertyKeyLines.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList()).forEach(l -> {
				NewIssueLocation locCurrent = issue.newLocation().on(file).at(file.selectLine(l)).message("Duplicate Key");
				flowLocations.add(locCurrent);
			});
			NewIssueLocation locCurrent = issue.newLocation().on(file).at(file.selectLine(mainDuplicatedPropertyKeyLine)).message("Main Property Key");
			flowLocations.add(locCurrent);

			issue.addFlow(flowLocations);
		}
		issue.save();
	}
}
