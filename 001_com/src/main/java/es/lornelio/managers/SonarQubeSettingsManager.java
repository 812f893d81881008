package es.lornelio.managers;

import es.lornelio.model.SonarQubeQualifier;
import es.lornelio.utils.ParamsUtils;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Settings;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.settings.ValuesRequest;

/**
 * Reads setting values (api/settings/values). A value that cannot be read comes back as null.
 */
public class SonarQubeSettingsManager extends AbstractSonarQubeManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeSettingsManager.class);

	public SonarQubeSettingsManager(final WsClient wsClient) {
		super(wsClient, null);
	}

	public SonarQubeSettingsManager(final String url, final String token) {
		super(url, token, null);
	}

	/**
	 * The global value of a setting.
	 */
	public String get(final String key) {
		return get(null, key, null);
	}

	/**
	 * The value of a setting for a project (its own value, else the global one).
	 */
	public String get(final String componentKey, final String key) {
		return get(componentKey, key, SonarQubeQualifier.PROJECT);
	}

	/**
	 * The value of a setting for a component of the given qualifier. When the component cannot
	 * carry the setting, the global value is read.
	 */
	public String get(final String componentKey, final String key, final SonarQubeQualifier qualifier) {
		if (ParamsUtils.hasValue(componentKey)) {
			try {
				return values(componentKey, key);
			} catch (HttpException e) {
				LOGGER.debug("Setting {} not readable on {} ({}), reading the global value", key, componentKey, qualifier);
			}
		}
		try {
			return values(null, key);
		} catch (HttpException e) {
			LOGGER.warn("Setting {} could not be read: {}", key, e.getMessage());
			return null;
		}
	}

	private String values(final String componentKey, final String key) {
		ValuesRequest request = new ValuesRequest().setKeys(Collections.singletonList(key));
		if (componentKey != null) {
			request.setComponent(componentKey);
		}
		for (Settings.Setting setting : wsClient.settings().values(request).getSettingsList()) {
			if (key.equals(setting.getKey())) {
				if (setting.hasValue()) {
					return setting.getValue();
				} else if (setting.hasValues()) {
					return String.join(",", setting.getValues().getValuesList());
				}
			}
		}
		// an unset setting reads as "": the footer logo callers call isEmpty() on it
		return "";
	}
}
