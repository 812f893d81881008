/*
 * Declares the properties rule repository. define creates it, lets the Sonar annotation loader
 * declare each check class from PropertiesRulesList, then newRule looks each rule up again and
 * adds data from classpath resources. For a rule key K, the description comes from <base>/K.html
 * and the metadata from <base>/K.json, where the base path is read from ZalrolinProperties under
 * rules.resources.base.path. Missing resources are skipped silently, while unreadable ones raise
 * IllegalStateException. repository.done() runs only after every rule has its data.
 */
package com.zalrolin.sonar.plugins.properties;

import com.zalrolin.sonar.plugins.properties.config.ZalrolinProperties;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.io.Resources;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.sonar.api.rule.RuleStatus;
import org.sonar.api.rules.RuleType;
import org.sonar.api.server.debt.DebtRemediationFunction;
import org.sonar.api.server.rule.RulesDefinition;
import org.sonar.api.server.rule.RulesDefinitionAnnotationLoader;
import org.sonar.api.utils.AnnotationUtils;
import org.sonar.check.Rule;

/**
 * This is where we will actually define the rules.
 * <ul>
 * <li>Rules are declared from their annotations and completed with the
 * metadata of a JSON file and an HTML description.
 * </ul>
 * @Project Zalrolin::SonarQube::Properties
 * 
 */
public class PropertiesRulesDefinition implements RulesDefinition {

	/**
	 * Shared parser for the JSON metadata; JSON fields map by name onto RuleMetadata and
	 * Remediation.
	 */
	private final Gson gson = new Gson();

	private static void addHtmlDescription(NewRule rule, String ruleKey) {
		URL resource = PropertiesRulesDefinition.class.getResource(
				ZalrolinProperties.getProperty("rules.resources.base.path") + "/" + ruleKey + ".html");
		if (resource != null) {
			rule.setHtmlDescription(readResource(resource));
		}
	}

	private static String readResource(URL resource) {
		try {
			return Resources.toString(resource, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Failed to read: " + resource, e);
		}
	}

	/**
	 * Builds the rules.
	 * <ul>
	 * <li>Add the Properties repository (Adding the rule declaration);
	 * <li>Add all metadatas to the rule itself.
	 * </ul>
	 */
	@Override
	public void define(Context context) {
		NewRepository repository = context
				.createRepository(PropertiesConstants.REPOSITORY_KEY, PropertiesConstants.LANGUAGE_KEY)
				.setName(PropertiesConstants.REPOSITORY_NAME);

		List<Class<?>> ruleClasses = PropertiesRulesList.getChecks();
		RulesDefinitionAnnotationLoader annotationLoader = new RulesDefinitionAnnotationLoader();
		// Must precede the loop, because repository.rule(key) in newRule only finds rules the
		// loader has already declared.
		annotationLoader.load(repository, Iterables.toArray(ruleClasses, Class.class));

		for (Class<?> ruleClass : ruleClasses) {
			newRule(ruleClass, repository);
		}

		repository.done();
	}

	@VisibleForTesting
	protected void newRule(Class<?> ruleClass, NewRepository repository) {
		org.sonar.check.Rule annotation = AnnotationUtils.getAnnotation(ruleClass, org.sonar.check.Rule.class);
		if (annotation == null) {
			throw new IllegalArgumentException("No Rule annotation was found on " + ruleClass);
		}
		String ruleKey = annotation.key();
		// Rejects both null and empty keys, since StringUtils.isEmpty covers both.
		if (StringUtils.isEmpty(ruleKey)) {
			throw new IllegalArgumentException("No key is defined in Rule annotation of " + ruleClass);
		}
		NewRule newRule = repository.rule(ruleKey);
		if (newRule == null) {
			throw new IllegalStateException("No rule was created for " + ruleClass + " in " + repository.key());
		}

		// Adds properties rule metadata.
		ruleMetadata(newRule);
	}

	private void ruleMetadata(NewRule rule) {
		String ruleKey = rule.key();

		addHtmlDescription(rule, ruleKey);
		addMetadata(rule, ruleKey);
	}

	private void addMetadata(NewRule rule, String ruleKey) {
		URL resource = PropertiesRulesDefinition.class.getResource(
				ZalrolinProperties.getProperty("rules.resources.base.path") + "/" + ruleKey + ".json");
		if (resource != null) {
			RuleMetadata metadata = gson.fromJson(readResource(resource), RuleMetadata.class);
			// Severity and status are upper-cased with Locale.US, so JSON such as "minor" becomes
			// "MINOR" whatever the default locale is. The type is used as written, so it must
			// already match a RuleType constant name such as "BUG".
			rule.setSeverity(metadata.defaultSeverity.toUpperCase(Locale.US));
			rule.setName(metadata.title);
			if (metadata.tags != null) {
				rule.addTags(metadata.tags);
			}
			rule.setType(RuleType.valueOf(metadata.type));
			rule.setStatus(RuleStatus.valueOf(metadata.status.toUpperCase(Locale.US)));

			if (metadata.remediation != null) {
				// The gap description is copied from linearDesc whatever remediation function is
				// chosen.
				rule.setDebtRemediationFunction(metadata.remediation.remediationFunction(rule.debtRemediationFunctions()));
				rule.setGapDescription(metadata.remediation.linearDesc);
			}
		}
	}

	/**
	 * Target of the Gson mapping for the per-rule JSON file; remediation may be absent.
	 */
	private static class RuleMetadata {
		private String title;
		private String status;
		@Nullable
		private Remediation remediation;

		private String type;
		private String[] tags;
		private String defaultSeverity;
	}

	private static class Remediation {
		private String func;
		private String constantCost;
		private String linearDesc;
		private String linearOffset;
		private String linearFactor;

		public DebtRemediationFunction remediationFunction(DebtRemediationFunctions drf) {
			// Picks the function from func: any value starting with "Constant" uses constantCost,
			// exactly "Linear" uses linearFactor, and anything else uses linearFactor with
			// linearOffset. Each duration has "mn" rewritten to "min", so "5mn" becomes "5min".
			if (func.startsWith("Constant")) {
				return drf.constantPerIssue(constantCost.replace("mn", "min"));
			}
			if ("Linear".equals(func)) {
				return drf.linear(linearFactor.replace("mn", "min"));
			}
			return drf.linearWithOffset(linearFactor.replace("mn", "min"), linearOffset.replace("mn", "min"));
		}
	}

}
