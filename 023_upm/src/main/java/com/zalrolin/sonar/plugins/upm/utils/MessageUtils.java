package com.zalrolin.sonar.plugins.upm.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.sonar.api.utils.log.Logger;
import org.sonar.api.utils.log.Loggers;

/**
 * Utility class for handling localized messages with internationalization support.
 * Provides methods to retrieve translated strings from resource bundles
 * based on the specified locale.
 */
public class MessageUtils {

	private static final Logger LOGGER = Loggers.get(MessageUtils.class);

	private static final ResourceBundle.Control ENGLISH_FALLBACK = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

	private Locale userLocale;

	/**
	 * @return the userLocale
	 */
	public Locale getUserLocale() {
		return this.userLocale;
	}

	/**
	 * The locale is stored as given, even if it is null. The English fallback is applied later, on
	 * each lookup.
	 */
	public MessageUtils(Locale locale) {
		this.userLocale = locale;
	}

	/**
	 * @param userLocale the userLocale to set; English is used when null
	 */
	public void setUserLocale(Locale userLocale) {
		if (userLocale == null) {
			this.userLocale = Locale.ENGLISH;
		} else {
			this.userLocale = userLocale;
		}
	}

	/**
	 * Retrieves the resource bundle for the current user locale.
	 * The user locale falls back to English when unset, and a locale without
	 * its own bundle gets the base (English) bundle.
	 * 
	 * @return ResourceBundle containing localized messages for the current user
	 *         locale
	 */
	private ResourceBundle getResourceBundle() {
		// Passing the field back through the setter turns a null locale into English before the
		// bundle is loaded.
		this.setUserLocale(this.userLocale);
		// The control skips the host locale, so a missing translation resolves to the base
		// (English) bundle, without changing the JVM default.
		return ResourceBundle.getBundle("org.sonar.l10n.zalrolinUniversalPluginManager", this.userLocale,
				ENGLISH_FALLBACK);
	}

	/**
	 * Retrieves a localized string value from the resource bundle using the provided key.
	 * If the key is not found in the resource bundle, returns a default message indicating
	 * that the key was not found.
	 * 
	 * @param key The resource bundle key to retrieve the localized string
	 * @return The localized string value if found, or a default error message if the key is missing
	 */
	public String getString(String key) {
		try {
			return this.getResourceBundle().getString(key);
		} catch (MissingResourceException e) {
			LOGGER.error("Error getting string with key ({}), error: {}", key, e.getMessage());
			LOGGER.debug("Error getting string with key ({})", key, e);
			return "Key not found.. (" + key + ")";
		}
	}
	
	/**
	 * Retrieves a localized string value from the resource bundle using the provided key and formats it with the given arguments.
	 * If the key is not found in the resource bundle, returns a default message indicating that the key was not found.
	 * Logs an error and debug message if a missing resource exception occurs.
	 * 
	 * @param key The resource bundle key used to retrieve the localized string
	 * @param args The arguments to be formatted with the localized string
	 * @return The formatted localized string, or a default message if the key is not found
	 */
	public String getString(String key, Object... args) {
		try {
			// Only a missing key is caught here. A malformed pattern makes MessageFormat throw
			// IllegalArgumentException to the caller, and single quotes in the text act as
			// escapes.
			return MessageFormat.format(this.getResourceBundle().getString(key), args);
		} catch (MissingResourceException e) {
			LOGGER.error("Error getting string with key ({}), error: {}", key, e.getMessage());
			LOGGER.debug("Error getting string with key ({})", key, e);
			return "Key not found.. (" + key + ")";
		}
	}
}
