/*
 * Fetches a rule from api/rules/show in two forms. getRule returns the protobuf Rules.Rule from
 * the typed client, and getSonarRule maps the JSON answer onto SonarRule with Gson. Both turn an
 * HttpException into a SonarQubeException through ExceptionUtils, except that getSonarRule answers
 * a 404 with a rule that holds only the asked key.
 */
package es.lornelio.managers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import es.lornelio.api.SonarRule;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;

import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.GetRequest;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsResponse;
import org.sonarqube.ws.client.rules.ShowRequest;

/**
 * Rule details (api/rules/show).
 */
public class SonarQubeRuleManager extends AbstractSonarQubeManager {

	/**
	 * Status that getSonarRule answers with a key-only rule instead of an exception.
	 */
	private static final int NOT_FOUND = 404;

	public SonarQubeRuleManager(final WsClient wsClient) {
		super(wsClient, null);
	}

	public SonarQubeRuleManager(final String url, final String token) {
		super(url, token, null);
	}

	public Rules.Rule getRule(final String ruleKey) throws SonarQubeException {
		try {
			// An unknown key fails here as a SonarQubeException; only getSonarRule tolerates it.
			return wsClient.rules().show(new ShowRequest().setKey(ruleKey)).getRule();
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}

	/**
	 * The rule read from the JSON answer. A rule the server no longer knows comes back with only its
	 * key, so its severity is empty.
	 */
	public SonarRule getSonarRule(final String ruleKey) throws SonarQubeException {
		// failIfNotSuccessful raises HttpException on an error status so the catch below can
		// inspect the code, and try-with-resources closes the response.
		try (WsResponse response = wsClient.wsConnector()
				.call(new GetRequest("api/rules/show").setParam("key", ruleKey)).failIfNotSuccessful()) {
			// The answer nests the rule under "rule", and only that object is mapped.
			JsonObject rule = new Gson().fromJson(response.content(), JsonObject.class).getAsJsonObject("rule");
			return new Gson().fromJson(rule, SonarRule.class);
		} catch (HttpException e) {
			if (e.code() == NOT_FOUND) {
				SonarRule rule = new SonarRule();
				rule.setKey(ruleKey);
				return rule;
			}
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}
}
