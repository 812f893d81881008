/*
 * Shared keys for template context entries and request parameters, plus a presence test for values
 * read from requests or configuration.
 */
package com.zalrolin.sonar.plugins.rating.utils;

public class ParamUtils {

  public static final String L10N_PREFIX = "org.sonar.l10n.";
  public static final String MESSAGES_PARAM = "messages";
  public static final String BANNER_PARAM = "banner";
  public static final String BASE_URL_PARAM = "baseUrl";
  public static final String ERROR_MESSAGE_PARAM = "errorMessage";
  public static final String PULL_REQUEST_PARAM_KEY = "pullRequest";
  public static final String BRANCH_PARAM_KEY = "branch";

  private ParamUtils() {
  }

  /**
   * Goes by toString, so a non-null object whose text is empty also counts as having no value.
   */
  public static boolean hasValue(Object o) {
    return o != null && !o.toString().isEmpty();
  }


}
