package es.lornelio.managers;

import org.sonarqube.ws.client.WsClient;

/**
 * Created by SonarQubeManagerFactory; no caller uses more than the client it holds.
 */
public class SonarQubePermissionsManager extends AbstractSonarQubeManager {

	public SonarQubePermissionsManager(final WsClient wsClient) {
		super(wsClient, null);
	}

	public SonarQubePermissionsManager(final String url, final String token) {
		super(url, token, null);
	}
}
