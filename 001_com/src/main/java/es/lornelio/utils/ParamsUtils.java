package es.lornelio.utils;

import es.lornelio.model.SonarQubeQualifier;

/**
 * Parameter helpers.
 */
public final class ParamsUtils {

	private ParamsUtils() {
	}

	/**
	 * True when the text is neither null nor blank.
	 */
	public static boolean hasValue(final String value) {
		return value != null && !value.trim().isEmpty();
	}

	/**
	 * The qualifier of a server qualifier code: TRK, APP, VW or SVW; null for any other.
	 */
	public static SonarQubeQualifier getSonarQubeQualifierByResponseQualifier(final String qualifier) {
		if ("TRK".equals(qualifier)) {
			return SonarQubeQualifier.PROJECT;
		} else if ("APP".equals(qualifier)) {
			return SonarQubeQualifier.APPLICATION;
		} else if ("VW".equals(qualifier) || "SVW".equals(qualifier)) {
			return SonarQubeQualifier.PORTFOLIO;
		}
		return null;
	}
}
