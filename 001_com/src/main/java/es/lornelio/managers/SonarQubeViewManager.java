/*
 * Reads a portfolio definition from api/views/show and maps the JSON answer onto SonarQubeView
 * with Gson. A key without a value is rejected before any call is made, and an HttpException
 * becomes a SonarQubeException.
 */
package es.lornelio.managers;

import com.google.gson.Gson;

import es.lornelio.api.views.SonarQubeView;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.ParamsUtils;

import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.views.ShowRequest;

/**
 * Portfolio definitions (api/views/show, on editions that have portfolios).
 */
public class SonarQubeViewManager extends AbstractSonarQubeManager {

	public SonarQubeViewManager(final WsClient wsClient) {
		super(wsClient, null);
	}

	public SonarQubeView getSonarQubeView(final String key) throws SonarQubeException {
		// This check raises IllegalArgumentException, not SonarQubeException, so callers that
		// catch only the latter will not see it.
		if (!ParamsUtils.hasValue(key)) {
			throw new IllegalArgumentException("A portfolio key is needed");
		}
		try {
			return new Gson().fromJson(wsClient.views().show(new ShowRequest().setKey(key)), SonarQubeView.class);
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}
}
