package com.zalrolin.sonar.plugins.properties;

import com.zalrolin.sonar.plugins.properties.checks.BG001DuplicatedKeysCheck;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * List that aggregates all custom properties rules.
 *
 * @Project Zalrolin::SonarQube::Properties
 *
 */
public final class PropertiesRulesList {

	/** Constructor */
	private PropertiesRulesList() {
		// Nothing to do here
	}

	/**
	 * All rules for internal use. Order doesn't matter.
	 */
	public static List<Class<?>> getChecks() {
		// Main and test checks are concatenated. The result cannot be modified, and ImmutableList
		// rejects null entries.
		return ImmutableList.<Class<?>> builder().addAll(getFileSystemChecks())
				.addAll(getFileSystemTestsChecks()).build();
	}

	/**
	 * Properties rules (Only "files" rules exist for now on Properties).
	 * Ordering doesn't matter.
	 */
	public static List<Class<?>> getFileSystemChecks() {
		// Each class here must extend PropertyRule, have a public no-argument constructor and
		// carry a @Rule key.
		return Collections.<Class<?>> singletonList(BG001DuplicatedKeysCheck.class);
	}

	/** Does not support test sources */
	public static List<Class<?>> getFileSystemTestsChecks() {
		// Empty, so getChecks returns only the main-file checks.
		return Collections.emptyList();
	}

}
