/*
 * Creates each SonarQube manager through static methods. Most managers have a pair: one variant
 * wraps a WsClient the caller already has, so several managers can share it, and the other passes
 * a URL and token on to the manager's own constructor. The methods hold no state and only call the
 * matching constructor. Issue, measure, overview and project managers also take a Locale, and only
 * the overview creators declare SonarQubeException.
 */
package es.lornelio.managers;

import es.lornelio.exceptions.SonarQubeException;

import java.util.Locale;

import org.sonarqube.ws.client.WsClient;

public class SonarQubeManagerFactory {

	/**
	 * Private, so the class serves only as a holder of static factory methods.
	 */
	private SonarQubeManagerFactory() {
	}

	/**
	 * Shares the given client, whose connector's base URL becomes the root of every custom
	 * request.
	 */
	public static SonarQubeCustomRequestManager createSonarQubeCustomRequestManager(final WsClient wsClient) {
		return new SonarQubeCustomRequestManager(wsClient);
	}

	/**
	 * The manager builds its own client from these two values, separate from any other manager's
	 * client.
	 */
	public static SonarQubeCustomRequestManager createSonarQubeCustomRequestManager(final String url,
			final String token) {
		return new SonarQubeCustomRequestManager(url, token);
	}

	public static SonarQubeHotspotManager createSonarQubeHotspotManager(final WsClient wsClient) {
		return new SonarQubeHotspotManager(wsClient);
	}

	public static SonarQubeHotspotManager createSonarQubeHotspotManager(final String url, final String token) {
		return new SonarQubeHotspotManager(url, token);
	}

	/**
	 * The Locale is passed straight to the issue manager along with the client.
	 */
	public static SonarQubeIssueManager createSonarQubeIssueManager(final WsClient wsClient, final Locale locale) {
		return new SonarQubeIssueManager(wsClient, locale);
	}

	public static SonarQubeIssueManager createSonarQubeIssueManager(final String url, final String token,
			final Locale locale) {
		return new SonarQubeIssueManager(url, token, locale);
	}

	public static SonarQubeMeasureManager createSonarQubeMeasureManager(final WsClient wsClient, final Locale locale) {
		return new SonarQubeMeasureManager(wsClient, locale);
	}

	public static SonarQubeMeasureManager createSonarQubeMeasureManager(final String url, final String token,
			final Locale locale) {
		return new SonarQubeMeasureManager(url, token, locale);
	}

	public static SonarQubeMetricManager createSonarQubeMetricManager(final WsClient wsClient) {
		return new SonarQubeMetricManager(wsClient);
	}

	public static SonarQubeMetricManager createSonarQubeMetricManager(final String url, final String token) {
		return new SonarQubeMetricManager(url, token);
	}

	/**
	 * Any SonarQubeException thrown by the overview manager's constructor reaches the caller
	 * unchanged.
	 */
	public static SonarQubeOverviewManager createSonarQubeOverviewManager(final WsClient wsClient, final Locale locale)
			throws SonarQubeException {
		return new SonarQubeOverviewManager(wsClient, locale);
	}

	public static SonarQubeOverviewManager createSonarQubeOverviewManager(final String url, final String token,
			final Locale locale) throws SonarQubeException {
		return new SonarQubeOverviewManager(url, token, locale);
	}

	/**
	 * Same shape as the issue and measure creators: a shared client plus a Locale.
	 */
	public static SonarQubeProjectManager createSonarQubeProjectManager(final WsClient wsClient, final Locale locale) {
		return new SonarQubeProjectManager(wsClient, locale);
	}

	public static SonarQubeProjectManager createSonarQubeProjectManager(final String url, final String token,
			final Locale locale) {
		return new SonarQubeProjectManager(url, token, locale);
	}

	/**
	 * Quality profile, rule and metric managers also come as a client variant and a URL-and-token
	 * variant, without a Locale.
	 */
	public static SonarQubeQualityProfileManager createSonarQubeQualityProfileManager(final WsClient wsClient) {
		return new SonarQubeQualityProfileManager(wsClient);
	}

	public static SonarQubeQualityProfileManager createSonarQubeQualityProfileManager(final String url,
			final String token) {
		return new SonarQubeQualityProfileManager(url, token);
	}

	public static SonarQubeRuleManager createSonarQubeRuleManager(final WsClient wsClient) {
		return new SonarQubeRuleManager(wsClient);
	}

	public static SonarQubeRuleManager createSonarQubeRuleManager(final String url, final String token) {
		return new SonarQubeRuleManager(url, token);
	}

	/**
	 * Server, settings, user and admin managers are created from only a client, or only a URL and
	 * token.
	 */
	public static SonarQubeServerManager createSonarQubeServerManager(final WsClient wsClient) {
		return new SonarQubeServerManager(wsClient);
	}

	public static SonarQubeServerManager createSonarQubeServerManager(final String url, final String token) {
		return new SonarQubeServerManager(url, token);
	}

	public static SonarQubeSettingsManager createSonarQubeSettingsManager(final WsClient wsClient) {
		return new SonarQubeSettingsManager(wsClient);
	}

	public static SonarQubeSettingsManager createSonarQubeSettingsManager(final String url, final String token) {
		return new SonarQubeSettingsManager(url, token);
	}

	public static SonarQubeUserManager createSonarQubeUserManager(final WsClient wsClient) {
		return new SonarQubeUserManager(wsClient);
	}

	public static SonarQubeUserManager createSonarQubeUserManager(final String url, final String token) {
		return new SonarQubeUserManager(url, token);
	}

	public static SonarQubeAdminManager createSonarQubeAdminManager(final WsClient wsClient) {
		return new SonarQubeAdminManager(wsClient);
	}

	public static SonarQubeAdminManager createSonarQubeAdminManager(final String url, final String token) {
		return new SonarQubeAdminManager(url, token);
	}

	/**
	 * The language manager made here exposes getInstanceLanguages, which returns the instance's
	 * supported languages or throws SonarQubeException.
	 */
	public static SonarQubeLanguageManager createSonarQubeLanguageManager(final WsClient wsClient) {
		return new SonarQubeLanguageManager(wsClient);
	}

	public static SonarQubeLanguageManager createSonarQubeLanguageManager(final String url, final String token) {
		return new SonarQubeLanguageManager(url, token);
	}

	/**
	 * The tag manager pair mirrors the language pair: no Locale and no checked exception declared.
	 */
	public static SonarQubeTagManager createSonarQubeTagManager(final WsClient wsClient) {
		return new SonarQubeTagManager(wsClient);
	}

	public static SonarQubeTagManager createSonarQubeTagManager(final String url, final String token) {
		return new SonarQubeTagManager(url, token);
	}

	/**
	 * The URL-and-token variant hands both strings to the permissions manager unchanged.
	 */
	public static SonarQubePermissionsManager createSonarQubePermissionsManager(final WsClient wsClient) {
		return new SonarQubePermissionsManager(wsClient);
	}

	public static SonarQubePermissionsManager createSonarQubePermissionsManager(final String url, final String token) {
		return new SonarQubePermissionsManager(url, token);
	}

	/**
	 * Unlike every other manager here, the view manager has only a WsClient creator, so a caller
	 * holding just a URL and token must build a WsClient first to use this factory.
	 */
	public static SonarQubeViewManager createSonarQubeViewManager(final WsClient wsClient) {
		return new SonarQubeViewManager(wsClient);
	}
}
