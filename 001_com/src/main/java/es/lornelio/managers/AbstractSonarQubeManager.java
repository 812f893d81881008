package es.lornelio.managers;

import java.util.Locale;

import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * The client (and, where used, the locale) a manager calls the web API with.
 */
abstract class AbstractSonarQubeManager {

	/** Largest page size the search services accept. */
	protected static final int PAGE_SIZE = 500;
	/** Searches stop at this many results (p * ps). */
	protected static final int MAX_RESULTS = 10000;

	protected final WsClient wsClient;
	protected final Locale locale;

	protected AbstractSonarQubeManager(final WsClient wsClient, final Locale locale) {
		this.wsClient = wsClient;
		this.locale = locale;
	}

	protected AbstractSonarQubeManager(final String url, final String token, final Locale locale) {
		this(WsClientFactories.getDefault().newClient(HttpConnector.newBuilder().url(url).token(token).build()), locale);
	}

	/** True when a page after page p exists for the given total. */
	protected static boolean hasNextPage(final int p, final long total) {
		return (long) p * PAGE_SIZE < total && (long) (p + 1) * PAGE_SIZE <= MAX_RESULTS;
	}
}
