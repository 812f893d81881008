/*
 * Builds a built-in quality profile named "Properties Checks" (the PROPERTIES_PROFILE_NAME value)
 * for the properties language. It activates, in the properties repository, every class from
 * PropertiesRulesList.getChecks under its Rule annotation key.
 */
package com.zalrolin.sonar.plugins.properties;

import org.sonar.api.server.profile.BuiltInQualityProfilesDefinition;
import org.sonar.api.utils.AnnotationUtils;
import org.sonar.check.Rule;

public class PropertiesProfile implements BuiltInQualityProfilesDefinition {

	@Override
	public void define(Context context) {
		NewBuiltInQualityProfile profile = context.createBuiltInQualityProfile("Properties Checks",
				PropertiesConstants.LANGUAGE_KEY);
		for (Class<?> check : PropertiesRulesList.getChecks()) {
			Rule annotation = AnnotationUtils.getAnnotation(check, Rule.class);
			profile.activateRule(PropertiesConstants.REPOSITORY_KEY, annotation.key());
		}
		profile.done();
	}
}
