/*
 * Reads the server version and splits dotted version strings into numbers. The static parsers work
 * on any such string, not only on the answer of getSonarQubeVersion.
 */
package es.lornelio.managers;

import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;

import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;

/**
 * Server information.
 */
public class SonarQubeServerManager extends AbstractSonarQubeManager {

	public SonarQubeServerManager(final WsClient wsClient) {
		super(wsClient, null);
	}

	public SonarQubeServerManager(final String url, final String token) {
		super(url, token, null);
	}

	/**
	 * The server version, e.g. "9.9.8.100196" (api/server/version).
	 */
	public String getSonarQubeVersion() throws SonarQubeException {
		try {
			return wsClient.server().version().trim();
		} catch (HttpException e) {
			throw ExceptionUtils.getSonarQubeException(e);
		}
	}

	public static int getMajorVersion(final String version) {
		return versionPart(version, 0);
	}

	public static int getMinorVersion(final String version) {
		return versionPart(version, 1);
	}

	private static int versionPart(final String version, final int index) {
		String[] parts = version.split("\\.");
		// Only the leading digits of a part count, and a part beyond the end gives 0:
		// "9.9.8.100196" gives major 9 and minor 9, and "10-RC" gives major 10 and minor 0. A part
		// that starts with a non-digit becomes "", and Integer.parseInt then throws
		// NumberFormatException.
		return parts.length > index ? Integer.parseInt(parts[index].replaceAll("\\D.*", "")) : 0;
	}
}
