package es.lornelio.managers;

import org.sonarqube.ws.client.WsClient;

/**
 * Created by SonarQubeManagerFactory; no caller uses more than the client it holds.
 */
public class SonarQubeUserManager extends AbstractSonarQubeManager {

	public SonarQubeUserManager(final WsClient wsClient) {
		super(wsClient, null);
	}

	public SonarQubeUserManager(final String url, final String token) {
		super(url, token, null);
	}
}
