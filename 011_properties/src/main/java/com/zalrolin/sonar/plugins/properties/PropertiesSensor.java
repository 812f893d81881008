/*
 * Runs the properties analysis. execute selects the main-type files of the properties language and
 * builds a PropertyRule from each check listed by PropertiesRulesList. Each rule then scans every
 * file whose URI path does not contain "/target/". describe declares the sensor name and that
 * issues are created for the properties repository.
 */
package com.zalrolin.sonar.plugins.properties;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.FileSystem;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.Sensor;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.SensorDescriptor;

/**
 * This class is invoked by SonarQube in order to run the Properties analysis.
 * 
 * @Project Zalrolin::SonarQube::Properties
 * 
 */
public class PropertiesSensor implements Sensor {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesSensor.class);

	/**
	 * Load all rules contained in {@link PropertiesRulesList} class.
	 */
	private static List<PropertyRule> getPropertiesRules() {
		List<Class<?>> ruleClasses = PropertiesRulesList.getChecks();
		List<PropertyRule> propertyRules = new ArrayList<>();
		for (Class<?> ruleClass : ruleClasses) {
			try {
				// Each check is built through its public no-argument constructor and cast to
				// PropertyRule. loadRuleKey must run before scan so the rule can be matched
				// against the active rules.
				PropertyRule rule = (PropertyRule) ruleClass.getConstructor().newInstance();
				rule.loadRuleKey();
				propertyRules.add(rule);
				LOGGER.debug("{}: rule {} loaded", PropertiesConstants.PROPERTIES_SENSOR_NAME, rule.getRuleKey());
			} catch (InstantiationException | IllegalAccessException | InvocationTargetException
					| NoSuchMethodException e) {
				// A reflection failure skips only this check, so the sensor still runs the
				// remaining rules.
				LOGGER.error(PropertiesConstants.PROPERTIES_SENSOR_NAME + ": unable to load Property rule", e);
			}
		}

		return propertyRules;
	}

	@Override
	public void describe(SensorDescriptor descriptor) {
		descriptor.name(PropertiesConstants.PROPERTIES_SENSOR_NAME);
		descriptor.createIssuesForRuleRepositories(PropertiesConstants.REPOSITORY_KEY);
	}

	@Override
	public void execute(SensorContext sensorContext) {
		LOGGER.debug("{}: Scanning properties file...", PropertiesConstants.PROPERTIES_SENSOR_NAME);

		FileSystem fs = sensorContext.fileSystem();
		Iterable<InputFile> files = fs.inputFiles(fs.predicates().and(
				fs.predicates().hasLanguage(PropertiesConstants.LANGUAGE_KEY),
				fs.predicates().hasType(InputFile.Type.MAIN)));

		// Rules are instantiated afresh on each execute call, so no rule instance carries over
		// between analyses.
		List<PropertyRule> propertiesRules = getPropertiesRules();
		LOGGER.debug("{}: Properties files found: {}", PropertiesConstants.PROPERTIES_SENSOR_NAME, files);
		for (InputFile file : files) {
			// Ignore target folder and related files.
			if (!file.uri().getPath().contains("/target/")) {
				LOGGER.debug("{}: starting checks...", PropertiesConstants.PROPERTIES_SENSOR_NAME);
				for (PropertyRule rule : propertiesRules) {
					rule.scan(sensorContext, file);
				}
			}
		}
		LOGGER.debug("{}: properties checks done!", PropertiesConstants.PROPERTIES_SENSOR_NAME);
	}

}
