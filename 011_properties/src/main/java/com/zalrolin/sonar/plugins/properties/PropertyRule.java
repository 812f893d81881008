package com.zalrolin.sonar.plugins.properties;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.batch.fs.InputFile;
import org.sonar.api.batch.sensor.SensorContext;
import org.sonar.api.batch.sensor.highlighting.NewHighlighting;
import org.sonar.api.batch.sensor.highlighting.TypeOfText;
import org.sonar.api.measures.CoreMetrics;
import org.sonar.api.measures.Metric;
import org.sonar.api.rule.RuleKey;
import org.sonar.api.utils.AnnotationUtils;
import org.sonar.check.Rule;

/**
 * Parent class to all properties rules.
 * 
 * @Project Zalrolin::SonarQube::Properties
 * 
 */
public abstract class PropertyRule {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(PropertyRule.class);

	/** Rule key, used for getting and logging purposes */
	protected String ruleKey;

	/**
	 * The 'master' children of this object will have to implement the whole
	 * logic of their rule in this method.
	 * 
	 * This will also be used for features like syntax highlighting for example.
	 * 
	 * @param context
	 *            of SonarQube
	 * @param file
	 *            to be scanned
	 */
	public abstract void scanFile(SensorContext context, InputFile file);

	/**
	 * If the rule needs to be stored as a substring or as a map, it is better
	 * to follow this pattern.
	 * <ul>
	 * <li>If not, return <code>null</code>
	 * </ul>
	 * 
	 * @return the rule content from the file scanned as Map
	 */
	public abstract Map<Integer, String> getFileMap();

	/**
	 * Load the key of the rule from the Rule annotation in each child
	 * implementing this class.
	 */
	public void loadRuleKey() {
		// Subclasses must carry @Rule, otherwise the annotation is null here.
		Rule ruleAnnotation = AnnotationUtils.getAnnotation(this, Rule.class);
		ruleKey = ruleAnnotation.key();
	}

	/**
	 * Returns the key of this rule.
	 */
	public String getRuleKey() {
		return ruleKey;
	}

	/**
	 * Method called by the sensor to scan a file and look for issues.
	 * <ul>
	 * <li>This method only works with 'File System Rules'.
	 * </ul>
	 * 
	 * @param context
	 *            of SonarQube
	 * @param file
	 *            to be scanned
	 */
	public void scan(SensorContext context, InputFile file) {
		// Only runs when this rule is active.
		if (context.activeRules().find(RuleKey.of(PropertiesConstants.REPOSITORY_KEY, ruleKey)) != null) {

			// File system based checks
			scanFile(context, file);

			// Used for syntax and semantic highlighting metrics.
			if (this.getFileMap() != null) {
				// Only rules whose getFileMap is non-null produce highlighting and
				// NCLOC/comment-line measures for the file.
				NewHighlighting highlighting = context.newHighlighting().onFile(file);

				// Highlighting lines and commented lines.
				final AtomicInteger nclocCounter = new AtomicInteger(0);
				// Atomic counters are used because locals changed inside the lambda must be
				// effectively final.
				final AtomicInteger commentLineCounter = new AtomicInteger(0);

				// The highlighting reuses the content of the file.
				this.getFileMap().forEach((k, v) -> {

					// A property line contains '=' and has more than one non-space character. "a="
					// counts, while "=" and " = " do not. A line starting with '#' is never a
					// property, even when it contains '='.
					boolean isProperty = !v.startsWith("#") && v.contains("=") && v.replace(" ", "").length() > 1;
					if (isProperty) {

						// Only the first piece is the key. Spaces are removed from it, so "my
						// key=v" highlights 5 columns starting at offset 0.
						String[] splittedValue = v.split("=");
						String propertyKey = splittedValue[0].replace(" ", "");

						LOGGER.debug("{}: Starting to highlight property with key ({}) on line ({})", ruleKey, propertyKey,
								k);
						highlighting.highlight(k.intValue(), 0, k.intValue(), propertyKey.length(), TypeOfText.KEYWORD);

						// "a=" splits into one piece, so no value is highlighted.
						if (splittedValue.length > 1) {
							// The value starts one column after the key length, past the '='.
							// "a=bc" highlights columns 2 to 4.
							highlighting.highlight(k, propertyKey.length() + 1, k, v.length(), TypeOfText.STRING);
						}
						// NCLOC counts only property lines, not blank or comment lines.
						nclocCounter.getAndIncrement();
						LOGGER.debug("{}: Property highlight done", ruleKey);
					}

					else if (v.startsWith("#")) {
						LOGGER.debug("{}: Starting to highlight comment on line ({}) and value ({})", ruleKey, k, v);
						// Only lines whose first character is '#' are comments, and the whole line
						// is highlighted.
						highlighting.highlight(file.selectLine(k), TypeOfText.COMMENT);
						commentLineCounter.getAndIncrement();
						LOGGER.debug("{}: Comment highlight done", ruleKey);
					}
				});

				// Saved once, after all ranges for the file are added.
				highlighting.save();

				// Save metrics - NCLOC and COMMENTLINES
				saveMetricOnFile(context, CoreMetrics.NCLOC, nclocCounter.get(), file);
				// Measures are saved per file by every active rule that returns a file map.
				saveMetricOnFile(context, CoreMetrics.COMMENT_LINES, commentLineCounter.get(), file);
			}
		}
	}

	/**
	 * Saves metrics from the Properties scan.
	 * 
	 * @param context
	 *            of SonarQube
	 * @param metric
	 *            to be saved
	 * @param  value Number of NCLOC or COMMENT_LINES
	 * @param file
	 *            to be scanned
	 */
	protected <T extends Serializable> void saveMetricOnFile(SensorContext context,
			Metric<T> metric, T value, InputFile file) {
		// The type parameter ties the value type to the metric, e.g. Integer for NCLOC.
		context.<T> newMeasure().withValue(value).forMetric(metric)
				.on(file).save();
	}

}
