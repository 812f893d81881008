/*
 * Static factory that builds each security report manager from a web service client and a locale,
 * passing both straight to that manager's constructor; it keeps no state, so every call returns a
 * new manager.
 */
package es.lornelio.security.manager;

import java.util.Locale;

import org.sonarqube.ws.client.WsClient;

/**
 * Creates the security report managers.
 */
public final class SecurityManagerFactory {

  /**
   * Private so the class is used only through its static methods.
   */
  private SecurityManagerFactory() {
  }

  public static OwaspManager createOwaspManager(WsClient wsClient, Locale locale) {
    return new OwaspManager(wsClient, locale);
  }

  public static CweTop25Manager createCweManager(WsClient wsClient, Locale locale) {
    return new CweTop25Manager(wsClient, locale);
  }

  public static ISO5055Manager createISO5055Manager(WsClient wsClient, Locale locale) {
    return new ISO5055Manager(wsClient, locale);
  }
}
