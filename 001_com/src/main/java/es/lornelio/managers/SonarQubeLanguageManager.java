/*
 * Lists the languages a SonarQube instance supports. It calls the languages list service, maps the
 * JSON string onto SonarQubeLanguagesResponse with Gson and returns its language list, turning any
 * failure into a SonarQubeException.
 */
package es.lornelio.managers;

import com.google.gson.Gson;

import es.lornelio.api.SonarQubeLanguage;
import es.lornelio.api.SonarQubeLanguagesResponse;
import es.lornelio.exceptions.SonarQubeException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.languages.ListRequest;

public class SonarQubeLanguageManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeLanguageManager.class);
	private final WsClient wsClient;

	public SonarQubeLanguageManager(final WsClient wsClient) {
		this.wsClient = wsClient;
	}

	public SonarQubeLanguageManager(final String url, final String token) {
		this.wsClient = WsClientFactories.getDefault()
				.newClient(HttpConnector.newBuilder().url(url).token(token).build());
	}

	// API METHODS

	protected List<SonarQubeLanguage> getInstanceLanguages(final WsClient wsClient) throws SonarQubeException {
		// Builds a second manager around the passed client, so this instance's own client is not
		// used.
		return new SonarQubeLanguageManager(wsClient).getInstanceLanguages();
	}

	public List<SonarQubeLanguage> getInstanceLanguages() throws SonarQubeException {
		LOGGER.debug("Getting all instance languages...");
		try {
			LOGGER.debug("Calling API to obtain results...");
			String response = this.wsClient.languages().list(new ListRequest());
			SonarQubeLanguagesResponse languagesResult = new Gson().fromJson(response, SonarQubeLanguagesResponse.class);
			LOGGER.debug("Results obtained...");
			LOGGER.debug("Getting all instance languages finish...");
			// If the JSON has no languages key, Gson leaves the field null, so null can come back
			// instead of an empty list.
			return languagesResult.getLanguages();
		} catch (Exception e) {
			LOGGER.error("An error occurred getting all instance languages.");
			throw new SonarQubeException(e);
		}
	}

}
